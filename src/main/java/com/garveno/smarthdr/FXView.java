/*
 * A zoomable, pannable image view that asks the native ImageLib to render a region of the loaded
 * image into a view-sized bitmap, which onDraw then paints. The bitmap is created in
 * onSizeChanged. Every redraw goes through renderImage, which chooses the image kind from mode,
 * falls back when a render fails, and reports the kind shown to hdr. Touch input changes the
 * shared zoom and offsetX/offsetY state: a one-finger drag pans, a pinch zooms, a double tap
 * toggles zoom, and a fast release starts a fling that steps through posted Runnables. Each path
 * clamps the offsets to the same image-pixel bounds before it re-renders.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class FXView extends android.support.v7.widget.AppCompatImageView
{
    // stati del tocco
    private static final int TOUCH_NONE = 0;
    /**
     * DRAG is set on ACTION_DOWN and PINCH by onScaleBegin. Panning runs only in DRAG and zooming
     * only in PINCH, so once a pinch starts, finger moves stop panning until the next ACTION_DOWN.
     */
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_PINCH = 2;

    float zoom;                        	// fattore di zoom (dal valore minimo a quello massimo)
    float offsetX, offsetY;       		// offset (x,y) in pixel dell'immagine, limitato ai bordi dell'immagine
    float minScale, midScale, maxScale;	// valori min, medio e max dello zoom

    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    /**
     * Holds one of the TOUCH_* values. onScaleBegin also checks for the value 4, which nothing in
     * this class assigns.
     */
    int touchState;
    /**
     * lastPoint is the previous move position, used for per-event deltas; downPoint stays at the
     * ACTION_DOWN position so a release can be tested as a tap.
     */
    PointF lastPoint;
    PointF downPoint;

    /**
     * True when a non-default mode fell back to showDefaultImage; onDraw then skips painting the
     * bitmap, which may hold an old frame.
     */
    boolean defaultShown;
    SmartHDR hdr;
    Bitmap bitmap;
    /**
     * Set by onLongPress and cleared on ACTION_UP, which also restores the current image.
     */
    boolean longPressed;
    /**
     * Chooses which native image renderImage shows; initView starts it at DefaultImage.
     */
    ImageType mode;
    /**
     * Event times in milliseconds from MotionEvent.getEventTime; the gap between the last two
     * moves gives flingSpeed, and the gap since the last move decides on release whether a fling
     * starts.
     */
    long downTime, lastEventTime, prevEventTime;

    //=== variables relative to animations
    private float animDeltaX;
    /**
     * Fling state: the offsets at the start of the animation and the total image-pixel distance to
     * subtract from them along the interpolated curve.
     */
    private float animDeltaY;
    private float animStartX;
    private float animStartY;
    private Interpolator interpolator;
    private long animStartTime;
    private long animEndTime;
    long animDuration;

    /**
     * Holds the last screen-pixel delta briefly, then the same move converted to image pixels; the
     * fling uses that converted value.
     */
    float lastDx;
    float lastDy;
    /**
     * Magnitude of the last drag velocity, in screen pixels per millisecond; 0 when two moves
     * share a timestamp.
     */
    double flingSpeed;
    /**
     * While true, touch handling, double tap and pinch zoom leave zoom and offsets untouched.
     */
    boolean locked;

    boolean unusedFlag;

    public FXView(Context context) {
        super(context);

        hdr = null;
        bitmap = null;
        longPressed = false;
        touchState = TOUCH_NONE;
        // Placeholder zoom limits until resetTransform derives midScale and maxScale from the
        // bitmap and image sizes.
        minScale=1.0f;
        midScale=1.0f;
        maxScale=2.0f;
        lastPoint = new PointF();
        downPoint = new PointF();

        locked = false;

        animDuration = 150;
        unusedFlag = false;
        int w, h;
        w = getWidth();
        h = getHeight();
        // Runs after the fields above are set; it also sets mode, zoom and offsets, so those
        // values come from initView.
        initView(context);
    }

    public FXView(Context context, AttributeSet attrs) {
        super(context, attrs);

        hdr = null;
        bitmap = null;
        longPressed = false;
        touchState = TOUCH_NONE;
        minScale=1.0f;
        midScale=1.0f;
        maxScale=2.0f;
        lastPoint = new PointF();
        downPoint = new PointF();

        locked = false;

        animDuration = 150;
        unusedFlag = false;

        int w, h;
        w = getWidth();
        h = getHeight();
        initView(context);
    }

    public void setHdr(SmartHDR hdr) {
        this.hdr = hdr;
    }

    public void setMode(ImageType mode) {
        this.mode = mode;
        // Changing mode renders at once with quality 1, so the view reflects the new mode without
        // waiting for a touch.
        renderImage(1);
    }

    /**
     * Renders the image kind selected by mode and tells hdr which kind ended up visible. Original
     * and current images fall back to the default image; the effect image falls back first to
     * current, then to default. For example, in EffectImage mode with no effect result,
     * showEffectImage returns false, and if showCurrentImage succeeds hdr receives CurrentImage.
     * hdr is dereferenced without a null check, so setHdr must come first.
     */
    public void renderImage(int quality) {
        // Cleared on every render so a fallback from an earlier call doesn't keep hiding the
        // bitmap.
        defaultShown = false;
        if(mode == ImageType.DefaultImage) {
            showDefaultImage();
            hdr.onImageKindChanged(ImageType.DefaultImage);
        }
        else if (mode == ImageType.OriginalImage) {
            if(!showOriginalImage(quality)) {
                showDefaultImage();
                hdr.onImageKindChanged(ImageType.DefaultImage);
            }
            else{
                hdr.onImageKindChanged(ImageType.OriginalImage);
            }
        }
        else if (mode == ImageType.CurrentImage) {
            if(!showCurrentImage(quality)) {
                showDefaultImage();
                hdr.onImageKindChanged(ImageType.DefaultImage);
            }
            else{
                hdr.onImageKindChanged(ImageType.CurrentImage);
            }
        }
        else if (mode == ImageType.EffectImage) {
            if(!showEffectImage(quality)) {
                if(!showCurrentImage(quality)) {
                    showDefaultImage();
                    hdr.onImageKindChanged(ImageType.DefaultImage);
                }
                else{
                    hdr.onImageKindChanged(ImageType.CurrentImage);
                }
            }
            else{
                hdr.onImageKindChanged(ImageType.EffectImage);
            }
        }
    }

    /**
     * Returns 0 when no bitmap exists yet, before the first onSizeChanged.
     */
    public int getBitmapWidth()
    {
        int width = 0;
        if (bitmap!=null)
        {
            width = bitmap.getWidth();
        }
        return width;
    }

    public int getBitmapHeight()
    {
        int height = 0;
        if (bitmap!=null)
        {
            height = bitmap.getHeight();
        }
        return height;
    }

    /**
     * One frame of a fling. It moves the offsets along a decelerating curve, clamps each axis to
     * the image bounds, renders, and posts itself again until time runs out or both axes hit a
     * bound.
     */
    private void stepAnimation()
    {
        // A new ACTION_DOWN sets DRAG, so the next posted step returns without reposting, which
        // stops the fling under the finger.
        if(touchState == TOUCH_DRAG) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Fraction of the duration elapsed; it can pass 1.0 on the last frame, which ends the loop
        // below.
        float percentTime = (float) (currentTime - animStartTime)
                / (float) (animEndTime - animStartTime);

        float percentDistance = interpolator.getInterpolation(percentTime);

        float currentDeltaX = (percentDistance * animDeltaX);
        float currentDeltaY = (percentDistance * animDeltaY);

        // Scale from image pixels to bitmap pixels when the whole image fits; for a 4000x3000
        // image in a 1000x1000 bitmap it is min(0.25, 0.333) = 0.25.
        float viewImageScalingProduct = Math.min((float)getBitmapWidth() / (float)ImageLib.GetImageWidth(),
                (float)getBitmapHeight() / (float)ImageLib.GetImageHeight());

        float stepLimitX, stepLimitY;

        float targetX, targetY;
        boolean doneX = false, doneY = false;

        // limiti dell'offset: meta' dell'eccedenza dell'immagine rispetto all'area visibile
        stepLimitX = (((float)getBitmapWidth() *(1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageWidth()) / 2.0f;
        // When the visible area is wider than the image the bound is 0 and the image stays
        // centred. In the 4000x3000 example at zoom 2 the visible width is 1000/(2*0.25) = 2000
        // image pixels, giving offsetX in [-1000, 1000].
        if(stepLimitX>0.0f) stepLimitX = 0.0f;
        float stepLimitXmax = -stepLimitX;
        stepLimitY = (((float)getBitmapHeight() * (1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageHeight()) / 2.0f;
        if(stepLimitY>0.0f) stepLimitY = 0.0f;
        float stepLimitYmax = -stepLimitY;

        // An axis counts as done only when it is clamped; an axis still inside its bounds keeps
        // the animation going.
        targetX = animStartX - currentDeltaX;
        if(animStartX - currentDeltaX < stepLimitX) {
            targetX = stepLimitX;
            doneX = true;
        }
        else if(animStartX - currentDeltaX > stepLimitXmax) {
            targetX = stepLimitXmax;
            doneX = true;
        }
        else {
            doneX = false;
        }

        targetY = animStartY - currentDeltaY;
        if(animStartY - currentDeltaY < stepLimitY)
        {
            targetY = stepLimitY;
            doneY = true;
        }
        else if(animStartY - currentDeltaY > stepLimitYmax){
            targetY = stepLimitYmax;
            doneY = true;
        }
        else {
            doneY = false;
        }

        offsetX = targetX;
        offsetY = targetY;

        // Filter mode 0 is used while the image moves, and mode 2 once it settles at the end of
        // the fling.
        ImageLib.SetRenderingFilter(0);
        if(hdr!=null) renderImage(3);

        // prosegue finche' almeno un asse si muove e il tempo non e' scaduto
        if((!doneX || !doneY) && (percentTime<1.0f))
        {
            // Posting instead of looping lets each frame reach the screen and lets touch events
            // arrive between frames.
            post(new Runnable() {
                @Override
                public void run() {
                    stepAnimation();
                }
            });
        }
        else
        {
            // Final frame re-rendered with filter mode 2; this happens on timeout or when both
            // axes are clamped.
            ImageLib.SetRenderingFilter(2);
            renderImage(3);
        }
    }

    /**
     * Starts a fling that moves the offsets by up to (vx, vy) image pixels over duration
     * milliseconds, with the first step posted to the UI thread.
     */
    public void startAnimation(float vx, float vy, long duration)
    {
        interpolator = new DecelerateInterpolator();

        animStartTime = System.currentTimeMillis();
        animEndTime = animStartTime + duration;

        animDeltaX = vx;
        animDeltaY = vy;
        // The path is measured from the offsets at fling start, not re-read each frame.
        animStartX = offsetX;
        animStartY = offsetY;

        ImageLib.SetRenderingFilter(0);

        post(new Runnable()
        {
            @Override
            public void run()
            {
                stepAnimation();
            }
        });

    }

    public interface ViewListener{
    }

    ViewListener listener = null;

    /**
     * The three show*Image methods share one pattern: render the region at the current offsets and
     * zoom into the bitmap at view size, invalidate on success so onDraw paints it, and return
     * false without any native call when the bitmap is missing or recycled.
     */
    public boolean showOriginalImage(int quality) {
        if(bitmap==null || bitmap.isRecycled()) return false;
        int width = getWidth();
        int height = getHeight();
        boolean success;
        // Type 0 is passed unchanged to the native call.
        success = ImageLib.GetImageRegion(0, offsetX, offsetY, zoom, bitmap, width, height, quality);
        if(success) {
            AppLogger.logInfo("FXView.ShowOriginalImage()", "rendering ok");
            // Without invalidate the newly filled pixels would not be drawn until some other
            // redraw.
            invalidate();
            return true;
        }
        AppLogger.logInfo("FXView.ShowOriginalImage()","rendering failed");
        return false;
    }

    public boolean showEffectImage(int quality) {
        if(bitmap==null || bitmap.isRecycled()) return false;
        int width = getWidth();
        int height = getHeight();
        boolean success;
        success = ImageLib.GetEffectImageRegion(offsetX, offsetY, zoom, bitmap, width, height, quality);
        if(success) {
            AppLogger.logInfo("FXView.ShowEffectImage()", "rendering ok");
            invalidate();
            return true;
        }
        AppLogger.logInfo("FXView.ShowEffectImage()","rendering failed");
        return false;
    }

    public boolean showCurrentImage(int quality) {
        if(bitmap==null || bitmap.isRecycled()) return false;
        int width = getWidth();
        int height = getHeight();
        boolean success;
        success = ImageLib.GetCurrentImageRegion(offsetX, offsetY, zoom, bitmap, width, height, quality);
        if(success) {
            AppLogger.logInfo("FXView.ShowCurrentImage()", "rendering ok");
            invalidate();
            return true;
        }
        AppLogger.logInfo("FXView.ShowCurrentImage()","rendering failed");
        return false;
    }

    /**
     * Renders nothing; it only marks whether onDraw should hide the bitmap, and always returns
     * true so callers treat it as the final fallback.
     */
    public boolean showDefaultImage() {
        AppLogger.logInfo("FXView.ShowDefaultImage()","");
        if(mode == ImageType.DefaultImage)
            defaultShown = false;
        else
            defaultShown = true;
        invalidate();
        return true;
    }

    /**
     * Centres the image at zoom 1 and derives midScale as the zoom where one image pixel covers
     * one view pixel (1/s), with maxScale twice that. With s = 0.25 this gives mid 4 and max 8.
     * With no bitmap it keeps 1 and 2.
     */
    void resetTransform() {
        offsetY = 0.0f;
        offsetX = 0.0f;
        zoom = 1.0f;

        if (bitmap!=null)
        {
            float viewImageScalingProduct;
            float _localmidscale = 1.0f;

            viewImageScalingProduct = Math.min((float)getBitmapWidth() / (float)ImageLib.GetImageWidth(),
                    (float)getBitmapHeight() / (float)ImageLib.GetImageHeight());

            //// zoom medio: un pixel dell'immagine per pixel della view
            _localmidscale = (1.0f / viewImageScalingProduct);
            // A bitmap larger than the image gives 1/s below 1, for example s = 2 gives 0.5, so
            // mid becomes 2 and max 4 instead.
            if(_localmidscale < 1.0f)
                _localmidscale = 2.0f;

            this.midScale = _localmidscale;
            this.maxScale = 2*_localmidscale;
            AppLogger.logInfo("ResetViewTransform()", "mid_scale " + midScale + " max_scale " + maxScale );

        }
        else
        {
            AppLogger.logInfo("ResetViewTransform()", "bitmap nullo");
            midScale = 1.0f;
            maxScale = 2.0f;
        }

        // The reset offsets and zoom are shown at once.
        renderImage(1);
    }

    /**
     * Paints the rendered bitmap at the origin, unscaled, because the native render already
     * produced it at view size. Nothing is drawn in default mode or after a fallback to the
     * default image.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String message = "onDraw() called - view width " + getWidth() + " view height " + getHeight();
        AppLogger.logInfo("FXView.onDraw()", message );

        if(mode == ImageType.DefaultImage || defaultShown == true){
            return;
        }

        if (null == this.bitmap) {
            return;
        }

        canvas.save();


        canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, null);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        String eventMessage = "onMeasure() - " +
                " w " + MeasureSpec.getSize(widthMeasureSpec) +
                " h + " + MeasureSpec.getSize(heightMeasureSpec);

        AppLogger.logInfo("FXView", eventMessage);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A long press shows the unedited image at quality 0: the current image if an effect
         * result exists, otherwise the original image. ACTION_UP switches back.
         */
        @Override
        public void onLongPress(MotionEvent event)
        {
            longPressed = true;
            if(ImageLib.IsEffectImageAvailable())
                showCurrentImage(0);
            else
                showOriginalImage(0);
        }

        /**
         * Toggles between minScale and midScale, then re-clamps the offsets for the new zoom and
         * renders with the at-rest filter.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if(locked) return super.onDoubleTap(event);

            if(bitmap==null || bitmap.isRecycled()) return true;

            float x = event.getX();
            float y = event.getY();

            // Goes to midScale when zoom is closer to minScale or above midScale, and otherwise to
            // minScale. With min 1 and mid 4: zoom 1 goes to 4, zoom 4 goes to 1, zoom 3 goes to
            // 1, and zoom 6 goes to 4.
            if (    (Math.abs(zoom - minScale) < Math.abs(zoom - midScale)) || (zoom > midScale) )
            {
                zoom = midScale;
            }
            else
            {
                zoom = minScale;
            }

            float viewImageScalingProduct;

            viewImageScalingProduct = Math.min((float)getBitmapWidth() / (float)ImageLib.GetImageWidth(),
                    (float)getBitmapHeight() / (float)ImageLib.GetImageHeight());

            float stepLimitX, stepLimitY;

            // The bounds shrink as zoom drops, so an offset valid at the old zoom may fall outside
            // them and is pulled back below.
            stepLimitX = (((float)getBitmapWidth() * (1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageWidth()) / 2.0f;
            if(stepLimitX>0.0f) stepLimitX = 0.0f;
            float stepLimitXmax = -stepLimitX;
            stepLimitY = (((float)getBitmapHeight() * (1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageHeight()) / 2.0f;
            if(stepLimitY>0.0f) stepLimitY = 0.0f;
            float stepLimitYmax = -stepLimitY;

            if(offsetX<stepLimitX) offsetX = stepLimitX;
            else if(offsetX>stepLimitXmax) offsetX = stepLimitXmax;

            if(offsetY<stepLimitY) offsetY = stepLimitY;
            else if(offsetY>stepLimitYmax) offsetY = stepLimitYmax;

            ImageLib.SetRenderingFilter(2);
            renderImage(2);


            Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

            return true;
        }
    }


    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        /**
         * Multiplies zoom by the detector's per-event factor, clamps it to [minScale, maxScale],
         * re-clamps the offsets to the new bounds and renders with the in-motion filter.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            if(locked) return super.onScale(detector);
            if(bitmap == null || bitmap.isRecycled()) return super.onScale(detector);

            float mScaleFactor = detector.getScaleFactor();

            // Only scales after onScaleBegin has switched the state to PINCH.
            if (touchState == TOUCH_PINCH)
            {
                AppLogger.logInfo("onScale()", "mScaleFactor " + mScaleFactor + " zoom_scale " + zoom);
                float oldzoom = zoom;
                // The factor compounds across events; for example 1.5 and then 1.5 from zoom 1
                // gives 2.25, which maxScale 2 caps at 2.
                zoom *= mScaleFactor;

                if (zoom > maxScale)
                {
                    zoom = maxScale;
                }
                else if (zoom < minScale) {
                    zoom = minScale;
                }

                float viewImageScalingProduct;

                viewImageScalingProduct = Math.min((float)getBitmapWidth() / (float)ImageLib.GetImageWidth(),
                        (float)getBitmapHeight() / (float)ImageLib.GetImageHeight());
                // translations - calcolo effettivo
                float stepLimitX, stepLimitY;

                stepLimitX = (((float)getBitmapWidth() * (1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageWidth()) / 2.0f;
                if(stepLimitX>0.0f) stepLimitX = 0.0f;
                float stepLimitXmax = -stepLimitX;
                stepLimitY = (((float)getBitmapHeight() * (1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageHeight()) / 2.0f;
                if(stepLimitY>0.0f) stepLimitY = 0.0f;
                float stepLimitYmax = -stepLimitY;

                // Zooming out widens the visible area and can leave the old offset outside the new
                // bounds, so it is clamped.
                if(offsetX<stepLimitX) offsetX = stepLimitX;
                else if(offsetX>stepLimitXmax) offsetX = stepLimitXmax;

                if(offsetY<stepLimitY) offsetY = stepLimitY;
                else if(offsetY>stepLimitYmax) offsetY = stepLimitYmax;

                ImageLib.SetRenderingFilter(0);
                if(hdr!=null) renderImage(2);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // lo stato 4 non viene sostituito dal pinch
            if (touchState != 4)
                touchState = TOUCH_PINCH;

            return true;
        }
    }


    //=============================================================================================
    //
    void initView(Context context)
    {
        // Builds the gesture detectors and the touch listener and resets zoom, offsets, timing and
        // mode. Clickable is needed for performClick on taps.
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        locked = false;
        mode = ImageType.DefaultImage;
        this.offsetX = this.offsetY = 0.0f;
        zoom = 1.0f;

        flingSpeed = 0.0f;
        lastEventTime = prevEventTime = downTime = 0;
        defaultShown = false;

        // The view's layer uses software rendering when hardware acceleration is on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if(isHardwareAccelerated()) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true while locked or without a bitmap consumes the event, so neither
                // detector sees it.
                if(locked){
                    return true;
                }
                if(bitmap == null || bitmap.isRecycled()) {
                    return true;
                }

                // Both detectors run before the switch, so onScaleBegin can set PINCH before this
                // same event's move handling checks for DRAG.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);

                PointF curr = new PointF(event.getX(), event.getY());
                int action = event.getAction();

                // The switch compares the raw getAction() value, so pointer-index bits are part of
                // the comparison.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastPoint.set(curr);
                        downPoint.set(lastPoint);
                        // Every new touch enters DRAG, which also stops a running fling at its
                        // next step.
                        touchState = TOUCH_DRAG;

                        lastDx = lastDy = 0.0f;
                        lastEventTime = prevEventTime = downTime = event.getEventTime();
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        if (touchState == TOUCH_DRAG) {

                            float dx = curr.x - lastPoint.x;
                            float dy = curr.y - lastPoint.y;
                            // A move with no displacement leaves timing and speed unchanged, so
                            // flingSpeed keeps the last real movement.
                            if(dx==0.0f && dy==0.0f)
                            {
                                break;
                            }
                            prevEventTime = lastEventTime;
                            lastEventTime = event.getEventTime();

                            lastDx = dx;
                            lastDy = dy;

                            // delta_t is in milliseconds, so flingSpeed is in screen pixels per
                            // millisecond; for example 16 px over 8 ms gives 2.0.
                            long delta_t = lastEventTime - prevEventTime;
                            if(delta_t==0)
                            {
                                flingSpeed = 0.0;
                            }
                            else
                            {
                                double speed_x = ((double)dx)/((double)delta_t);
                                double speed_y = ((double)dy)/((double)delta_t);
                                flingSpeed = Math.sqrt( (speed_x*speed_x) + (speed_y*speed_y) );
                            }
                            lastPoint.set(curr.x, curr.y);

                            float viewImageScalingProduct;
                            float realMove_x, realMove_y;

                            viewImageScalingProduct = Math.min((float) getBitmapWidth() / (float) ImageLib.GetImageWidth(),
                                    (float) getBitmapHeight() / (float) ImageLib.GetImageHeight());

                            // Converts screen pixels to image pixels with an extra 0.7 factor, so
                            // the image moves somewhat faster than the finger. With dx 14, zoom 2
                            // and s 0.25: 14 / (2 * 0.175) = 40 image pixels.
                            realMove_x = dx / (zoom * (0.7f * viewImageScalingProduct));
                            realMove_y = dy / (zoom * (0.7f * viewImageScalingProduct));

                            lastDx = realMove_x;
                            lastDy = realMove_y;

                            // translations - calcolo effettivo

                            float stepLimitX, stepLimitY;
                            // Same bounds as in stepAnimation, computed at the current zoom.
                            stepLimitX = (((float)getBitmapWidth() *(1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageWidth()) / 2.0f;
                            if(stepLimitX>0.0f) stepLimitX = 0.0f;
                            float stepLimitXmax = -stepLimitX;
                            stepLimitY = (((float)getBitmapHeight() * (1.0f/ (zoom*viewImageScalingProduct)))-(float)ImageLib.GetImageHeight()) / 2.0f;
                            if(stepLimitY>0.0f) stepLimitY = 0.0f;
                            float stepLimitYmax = -stepLimitY;

                            // The offset moves opposite to the finger delta, and a move past a
                            // bound stops at the bound rather than being rejected.
                            if(offsetX-realMove_x <stepLimitX) offsetX = stepLimitX;
                            else if(offsetX-realMove_x>stepLimitXmax) offsetX = stepLimitXmax;
                            else offsetX -= realMove_x;

                            if(offsetY-realMove_y<stepLimitY) offsetY = stepLimitY;
                            else if(offsetY-realMove_y>stepLimitYmax) offsetY = stepLimitYmax;
                            else offsetY -= realMove_y;

                            ImageLib.SetRenderingFilter(0);
                            if(hdr!=null) renderImage(3);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        // Restores the current image after a long press; renderImage below then
                        // redraws according to mode.
                        if(longPressed) {
                            showCurrentImage(0);
                            longPressed = false;
                        }

                        int xDiff = (int) Math.abs(curr.x - downPoint.x);
                        int yDiff = (int) Math.abs(curr.y - downPoint.y);
                        // A release within 3 screen pixels of the down point on both axes counts
                        // as a click.
                        if(xDiff<3 && yDiff<3)
                            performClick();
                        // A fling starts only from a drag, never from a pinch, and only when the
                        // last speed exceeded 0.8 px/ms and that move is under 100 ms old, so a
                        // finger held still before lifting stops the image. Distance is
                        // lastDx * 15 * flingSpeed / 4.
                        // Example: 50 image px at 2.0 gives 375 image px over 500 ms.
                        if(touchState == TOUCH_DRAG && flingSpeed>0.8 && event.getEventTime() - lastEventTime < 100)
                        {
                            float speed_x, speed_y;
                            // Clearing the state here lets the posted animation steps run;
                            // stepAnimation returns at once while in DRAG.
                            touchState = TOUCH_NONE;
                            ImageLib.SetRenderingFilter(0);
                            speed_x = (float)(lastDx * 15.0f * flingSpeed);
                            speed_y = (float)(lastDy * 15.0f * flingSpeed);
                            // The two halvings together make up the division by 4 in the distance
                            // above.
                            startAnimation((speed_x*0.5f)/2.0f, (speed_y*0.5f)/2.0f, 500);
                        }
                        else
                        {
                            ImageLib.SetRenderingFilter(2);
                        }
                        // Runs whether or not a fling started; the quality-1 render happens at
                        // once and the fling frames follow.
                        touchState = TOUCH_NONE;
                        renderImage(1);
                        break;

                    case MotionEvent.ACTION_POINTER_UP: {
                        // Lifting one finger of a pinch ends all gesture state; the remaining
                        // finger neither pans nor zooms until a new ACTION_DOWN.
                        touchState = TOUCH_NONE;
                    }
                }

                return true;
            }
        });
    }

    /**
     * Keeps the bitmap the same size as the view. A bitmap of the wrong size is recycled and
     * replaced by a new ARGB_8888 one, and an unchanged size returns early without re-rendering.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int bitmapWidth;
        int bitmapHeight;

        String eventMessage = "w " + w + " h " + h +
                " oldw " + oldw + " oldh " + oldh;
        AppLogger.logInfo("FXView.onSizeChanged()", eventMessage);

        // Zero sizes occur before layout; no bitmap is made for them.
        if ((w <= 0) || (h <= 0)) {
            return;
        }

        //// creare un bitmap che abbia dimensioni (w,h) pari alle dimensioni della view
        bitmapWidth = w;
        bitmapHeight = h;

        if (bitmap != null)
        {
            if(bitmap.getWidth()!=w || bitmap.getHeight() != h)
                bitmap.recycle();
            else return;
        }

        long createBmpStartTime = System.currentTimeMillis();
        long createBmpDuration = 0;
        long createBmpStartElapsedTime = System.nanoTime();


        // The new bitmap is blank until renderImage fills it.
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        long createBmpEndElapsedTime = System.nanoTime();
        long createBmpEndTime = System.currentTimeMillis();

        createBmpDuration = (createBmpEndElapsedTime - createBmpStartElapsedTime) / 1000000L;
        AppLogger.logInfo("FXView.onSizeChanged()", "createBitmap() duration (ms) " + createBmpDuration + " duration1 " + (createBmpEndTime - createBmpStartTime));

        boolean is_bitmap_mutable = bitmap.isMutable();
        // Any exception from the first render is only logged, so a failed render still leaves a
        // usable bitmap.
        try {
            renderImage(1);
        }
        catch (Exception ex) {
            AppLogger.logInfo("FXView.onSizeChanged()", AppUtils.stackTraceToString(ex));
        }

        AppLogger.logInfo("FXView.onSizeChanged()", "creating bitmap "
                + bitmapWidth
                + " x "
                + bitmapHeight
                + " mutable "
                + is_bitmap_mutable
                + " byte_count " + 0);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
    }
}

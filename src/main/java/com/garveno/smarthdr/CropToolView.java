/*
 * Shows an image through a fit-to-view matrix and draws a crop overlay on it: a dimmed selection
 * rectangle, corner and edge handle bitmaps, and rule-of-thirds lines. The selection and the limit
 * it must stay within are held by a CropSelector in view coordinates; touch events are forwarded
 * to it, and each move redraws the view. setCropDrawable installs and fits an image, after which
 * the first onDraw sets the selection and limit to the whole displayed image. Rotation, resizing
 * and the aspect-ratio presets rebuild the image matrix and map the selection and limit through
 * it, so they stay on the same area of the image.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * This class draws the crop UI over the image and lets the user move the crop selection by touch.
 */
public class CropToolView extends AppCompatImageView implements View.OnTouchListener {
	Bitmap cornerUpperLeft = null;
	Bitmap cornerUpperRight = null;
	Bitmap cornerLowerLeft = null;
	Bitmap cornerLowerRight = null;
	Bitmap handleVertical = null;
	Bitmap handleHorizontal = null;
	CropSelector cropHandler = null;
	Paint paint = new Paint();
	/**
	 * Stays false until onDraw has set the selection and limit to the image's displayed bounds; a
	 * new image or a configuration change clears it again.
	 */
	boolean boundsInitialized = false;
	/**
	 * Running total of rotateBy calls; refitCrop replays it after refitting the image to a new
	 * view size.
	 */
	private int rotationDegrees = 0;

	public CropToolView(Context context) {
		super(context);
		initialize(context);
	}


	public CropToolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}


	/**
	 * Scales the drawable uniformly so its relatively larger side fills the view, then centers it.
	 * Width and height are halved on both sides, so the ratios are unchanged. Example: a 1200x600
	 * image in an 800x800 view gives ratios 1.5 and 0.75 and a scale of 0.667. The image becomes
	 * 800x400 with a vertical offset of 400 - 300*0.667 = 200.
	 */
	Matrix createFitMatrix() {
		Matrix m;
		Rect bounds;
		float width;
		float height;
		float vWidth;
		float vHeight;
		float scale;

		m = new Matrix();
		bounds = getDrawable().getBounds();
		width = getDrawable().getIntrinsicWidth() / 2.0f;
		height = getDrawable().getIntrinsicHeight() / 2.0f;
		vWidth = getWidth() / 2.0f;
		vHeight = getHeight() / 2.0f;
		scale = 1.0f / Math.max(width / vWidth, height / vHeight);
		// Scaling, then moving the scaled center onto the view's center, maps x to s*x + vW - w*s;
		// this holds for s=1 too. With w=1000, vW=500 and s=0.5 the offset is 0.
		m.setScale(scale, scale);
		m.postTranslate(vWidth - width * scale, vHeight - height * scale);

		return m;
	}


	/**
	 * Ratio is width over height. The selection is reshaped by scaling only its horizontal span
	 * about its center. If the handler is enabled, the selection is then shrunk uniformly to fit
	 * the limit and shifted inside it.
	 */
	void applyAspectRatio(float ratio) {
		float centerX;
		float scale;
		RectF s = cropHandler.getSelection();

		// Adjust ratio of selection
		centerX = (s.left + s.right) * 0.5f;
		// Example: a 600x400 selection has ratio 1.5, so a ratio of 1.0 gives a scale of 0.667 and
		// a width of 400 about the same center.
		scale = ratio / (s.width() / s.height());
		s.left = ((s.left - centerX) * scale) + centerX;
		s.right = ((s.right - centerX) * scale) + centerX;
		cropHandler.setSelection(s);

		// Check if the selection needs scaling
		if(cropHandler.isEnabled()) {
			RectF limit;
			float lWidth;
			float lHeight;
			float crop;
			float offX = 0.0f;
			float offY = 0.0f;

			limit = cropHandler.getLimit();
			lWidth = limit.width();
			lHeight = limit.height();

			// Scale to size
			crop = Math.max(s.width() / lWidth, s.height() / lHeight);
			if((s.width() > lWidth) || (s.height() > lHeight)) {
				float cX = (s.left + s.right) * 0.5f;
				float cY = (s.top + s.bottom) * 0.5f;

				scale = 1.0f / crop;
				// Adding 0.5 before the int cast rounds each edge to the nearest whole pixel.
				s.left = (int) (((s.left - cX) * scale) + cX + 0.5f);
				s.right = (int) (((s.right - cX) * scale) + cX + 0.5f);
				s.top = (int) (((s.top - cY) * scale) + cY + 0.5f);
				s.bottom = (int) (((s.bottom - cY) * scale) + cY + 0.5f);
				cropHandler.setSelection(s);
			}

			// Move into limit
			if(s.left < limit.left) {
				offX = limit.left - s.left;
			} else if(s.right > limit.right) {
				offX = limit.right - s.right;
			}

			if(s.top < limit.top) {
				offY = limit.top - s.top;
			} else if(s.bottom > limit.bottom) {
				offY = limit.bottom - s.bottom;
			}

			s.left += offX;
			s.right += offX;
			s.top += offY;
			s.bottom += offY;
			cropHandler.setSelection(s);
		}

		invalidate();
	}


	void setRotationDegrees(int degrees) {
		rotationDegrees = degrees;
	}


	/**
	 * Rotates the current matrix about the displayed image's center. It then rescales about the
	 * rotated image's center so its bounding box fits the view width, or the height if the width
	 * fit would overflow. With offset false, the selection and limit are mapped through the new
	 * matrix as given, so they must already be in image coordinates, as refitCrop leaves them.
	 */
	void rotateImage(int rotation,
					 boolean offset) {
		Matrix currentMatrix = new Matrix(getImageMatrix());
		Matrix m = new Matrix(currentMatrix);
		Rect bounds = getDrawable().getBounds();
		float centerX;
		float centerY;

		RectF r = new RectF(bounds);
		m.mapRect(r);
		centerX = (r.right + r.left) * 0.5f;
		centerY = (r.bottom + r.top) * 0.5f;
		m.postRotate(rotation, centerX, centerY);

		float vWidth = getWidth();
		float vHeight = getHeight();
		r.set(bounds);
		m.mapRect(r);
		float cWidth = r.width();
		float cHeight = r.height();
		// Example in an 800x800 view: a 500x1000 box first gets 800/500 = 1.6, but 1.6*1000 = 1600
		// overflows, so the scale becomes 800/1000 = 0.8.
		float scale = vWidth / r.width();

		if((scale * r.height()) > vHeight) {
			scale = vHeight / r.height();
		}

		m.postScale(scale, scale, (r.right + r.left) * 0.5f, (r.bottom + r.top) * 0.5f);

		setImageMatrix(m);

		// Re-center the crop
		if(offset) {
			Matrix invMat = new Matrix();

			// currentMatrix is the matrix from before the rotation, so its inverse takes the
			// on-screen selection back to image pixels before m places it in the new view
			// position.
			currentMatrix.invert(invMat);
			r = new RectF(cropHandler.getSelection());
			invMat.mapRect(r);
			m.mapRect(r);
			cropHandler.setSelection(r);

			// The limit becomes the whole rotated image, not the previous limit.
			r = new RectF(bounds);
			m.mapRect(r);
			cropHandler.setLimit(r);
		} else {
			r = new RectF(cropHandler.getSelection());
			m.mapRect(r);
			cropHandler.setSelection(r);

			r = new RectF(cropHandler.getLimit());
			m.mapRect(r);
			cropHandler.setLimit(r);
		}
	}


	/**
	 * Called from both constructors. cropHandler and the handle bitmaps are used without null
	 * checks by onDraw, onTouch and the crop methods, so this must run first.
	 */
	void initialize(Context context) {
		// Setup graphics
		cornerUpperLeft = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_ul);
		cornerUpperRight = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_ur);
		cornerLowerLeft = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_ll);
		cornerLowerRight = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_lr);
		handleHorizontal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_h);
		handleVertical = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.crop_v);

		// Setup touch handler
		this.setOnTouchListener(this);

		// Create handler
		cropHandler = new CropSelector(context);
	}


	/**
	 * The drawable must be set before createFitMatrix reads its size. Clearing boundsInitialized
	 * makes the next onDraw reset the selection and limit to the newly fitted image.
	 */
	void setCropDrawable(Drawable drawable) {
		setImageDrawable(drawable);
		cropHandler.reset();
		setRotationDegrees(0);
		setImageMatrix(createFitMatrix());
		boundsInitialized = false;
	}


	void refitCrop() {
		// Without an image there is nothing to fit; setCropDrawable fits it when one is set.
		if(getDrawable() == null) {
			return;
		}
		// Refit the scaling of the crop drawing after the control resizes.
		Matrix invMat = new Matrix(getImageMatrix());
		RectF r;
		// A selection of zero or negative area is not mapped, so only the matrix is refitted.
		boolean valid = (cropHandler.getSelection().width() * cropHandler.getSelection().height()) > 0.0f;

		// Check if we have a valid region selected
		if(valid) {
			// Convert from view coordinates to image coordinates
			getImageMatrix().invert(invMat);

			r = new RectF(cropHandler.getSelection());
			invMat.mapRect(r);
			cropHandler.setSelection(r);

			r = new RectF(cropHandler.getLimit());
			invMat.mapRect(r);
			cropHandler.setLimit(r);
		}

		setImageMatrix(createFitMatrix());

		// After refit, convert back from image coordinates to view coordinates
		if(valid) {
			rotateImage(rotationDegrees, false);
		}
	}


	/**
	 * Java's % keeps the sign, so the total stays within -359..359. For example, -90 stays -90,
	 * while -90 then -270 gives -360 % 360 = 0.
	 */
	void rotateBy(int degrees,
				  boolean offset) {
		rotationDegrees += degrees;
		rotationDegrees %= 360;
		rotateImage(degrees, offset);
	}


	/**
	 * Maps the drawable bounds through the current matrix so the selection and limit cover exactly
	 * the displayed image. Each ratio preset calls this first, so it starts from the whole image
	 * rather than the previous crop.
	 */
	void resetCropToImage() {
		Matrix m = getImageMatrix();
		Rect r = getDrawable().getBounds();
		RectF rect = new RectF(r);

		m.mapRect(rect);
		cropHandler.setSelection(rect);
		cropHandler.setLimit(rect);
		invalidate();
	}


	/**
	 * Presets pass width over height, so 3:2 is 1.5 and 9:16 yields a selection taller than it is
	 * wide.
	 */
	void applyRatio3To2() {
		resetCropToImage();
		applyAspectRatio(1.5f);
	}


	void applyRatio5To4() {
		resetCropToImage();
		applyAspectRatio(1.25f);
	}


	void applyRatio1To1() {
		resetCropToImage();
		applyAspectRatio(1.0f);
	}


	void applyRatio16To9() {
		resetCropToImage();
		applyAspectRatio(16.0f / 9.0f);
	}


	void applyRatio9To16() {
		resetCropToImage();
		applyAspectRatio(9.0f / 16.0f);
	}


	int getRotationDegrees() {
		return rotationDegrees;
	}


	/**
	 * Returns a copy in view coordinates, so callers can change it without moving the on-screen
	 * selection.
	 */
	RectF getCropRect() {
		return new RectF(cropHandler.getSelection());
	}


	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLogger.logInfo("com.garveno.CropToolView.onConfigurationChanged()", "");
		// Matrix scaling makes the view use the matrices set by the crop methods. Clearing the
		// flag makes the next draw reset the selection to the whole image.
		setScaleType(ImageView.ScaleType.MATRIX);
		boundsInitialized = false;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(getDrawable() == null) {
			return;
		}

		// On the first draw after a new image or configuration change, the selection and limit
		// cover the displayed image. Enabling the handler here is what turns on applyAspectRatio's
		// fit-to-limit step.
		if(!boundsInitialized) {
			Rect r = getDrawable().getBounds();
			Matrix m = getImageMatrix();
			RectF rect = new RectF(r);

			m.mapRect(rect);
			cropHandler.setSelection(rect);
			cropHandler.setLimit(rect);
			cropHandler.setEnabled(true);
			boundsInitialized = true;
		}

		// Draw a translucent rect over the image
		canvas.save();

		paint.setColor(ContextCompat.getColor(getContext(), R.color.dim));
		canvas.drawRect(cropHandler.getSelection(), paint);

		// Draw handles
		final float density = getContext().getResources().getDisplayMetrics().density;

		// Reset clears the dim color so the handle bitmaps are drawn without tint.
		paint.reset();
		RectF crop = cropHandler.getSelection();

		int width = getWidth();
		int height = getHeight();
		int bmpWidth;
		int bmpHeight;
		int halfBmpWidth;
		int halfBmpHeight;

		// Each handle is centered on its anchor: corners at the selection's corners, horizontal
		// bars at the middle of the top and bottom edges, and vertical bars at the middle of the
		// left and right edges. All four corners use the upper-left bitmap's density-scaled size.
		bmpWidth = cornerUpperLeft.getScaledWidth(getContext().getResources().getDisplayMetrics());
		bmpHeight = cornerUpperLeft.getScaledHeight(getContext().getResources().getDisplayMetrics());
		halfBmpWidth = bmpWidth / 2;
		halfBmpHeight = bmpHeight / 2;

		Matrix handleMatrix = new Matrix();

		handleMatrix.postTranslate(crop.left - halfBmpWidth, crop.top - halfBmpHeight);
		canvas.drawBitmap(cornerUpperLeft, handleMatrix, paint);
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.right - halfBmpWidth, crop.top - halfBmpHeight);
		canvas.drawBitmap(cornerUpperRight, handleMatrix, paint);
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.left - halfBmpWidth, crop.bottom - halfBmpHeight);
		canvas.drawBitmap(cornerLowerLeft, handleMatrix, paint);
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.right - halfBmpWidth, crop.bottom - halfBmpHeight);
		canvas.drawBitmap(cornerLowerRight, handleMatrix, paint);

		bmpWidth = handleHorizontal.getScaledWidth(getContext().getResources().getDisplayMetrics());
		bmpHeight = handleHorizontal.getScaledHeight(getContext().getResources().getDisplayMetrics());
		halfBmpWidth = bmpWidth / 2;
		halfBmpHeight = bmpHeight / 2;
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.centerX() - halfBmpWidth, crop.top - halfBmpHeight);
		canvas.drawBitmap(handleHorizontal, handleMatrix, paint);
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.centerX() - halfBmpWidth, crop.bottom - halfBmpHeight);
		canvas.drawBitmap(handleHorizontal, handleMatrix, paint);

		bmpWidth = handleVertical.getScaledWidth(getContext().getResources().getDisplayMetrics());
		bmpHeight = handleVertical.getScaledHeight(getContext().getResources().getDisplayMetrics());
		halfBmpWidth = bmpWidth / 2;
		halfBmpHeight = bmpHeight / 2;
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.left - halfBmpWidth, crop.centerY() - halfBmpHeight);
		canvas.drawBitmap(handleVertical, handleMatrix, paint);
		handleMatrix.reset();

		handleMatrix.postTranslate(crop.right - halfBmpWidth, crop.centerY() - halfBmpHeight);
		canvas.drawBitmap(handleVertical, handleMatrix, paint);

		// Draw lines
		paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
		// Grid lines sit at one and two thirds of the selection's height and width, with the
		// offsets truncated to whole pixels.
		canvas.drawLine(crop.left, crop.top + (int)(crop.height() * 1.0f / 3.0f), crop.right, crop.top + (int)(crop.height() * 1.0f / 3.0f), paint);
		canvas.drawLine(crop.left, crop.top + (int)(crop.height() * 2.0f / 3.0f), crop.right, crop.top + (int)(crop.height() * 2.0f / 3.0f), paint);
		canvas.drawLine(crop.left + (int)(crop.width() * 1.0f / 3.0f), crop.top, crop.left + (int)(crop.width() * 1.0f / 3.0f), crop.bottom, paint);
		canvas.drawLine(crop.left + (int)(crop.width() * 2.0f / 3.0f), crop.top, crop.left + (int)(crop.width() * 2.0f / 3.0f), crop.bottom, paint);

		canvas.restore();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	public void onSizeChanged(int w,
							  int h,
							  int oldw,
							  int oldh) {
		// getWidth and getHeight already report the new size here, and createFitMatrix reads them.
		refitCrop();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	
	/**
	 * Pointers are tracked by id. A down starts that pointer's touch, each move drags every
	 * pointer present and redraws, an up ends that pointer, and a cancel clears all touches.
	 * Returning true consumes every event so the rest of the gesture keeps arriving here.
	 */
	@Override
	public boolean onTouch(View v,
						   MotionEvent event) {
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			cropHandler.beginTouch(event.getPointerId(event.getActionIndex()), new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex())));
			break;
		case MotionEvent.ACTION_MOVE:
			for(int i = 0; i < event.getPointerCount(); ++i) {
				cropHandler.dragHandle(event.getPointerId(i), new PointF(event.getX(i), event.getY(i)));
			}

			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			cropHandler.endTouch(event.getPointerId(event.getActionIndex()), new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex())));
			break;
		case MotionEvent.ACTION_CANCEL:
			cropHandler.clearTouches();
			break;
		}

		return true;
	}
}

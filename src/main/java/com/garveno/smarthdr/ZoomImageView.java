/*
 * Draws the bitmap a second time on top of the normal image, scaled about the bitmap centre by
 * zoomScale. While the scale is below 1.2, each draw schedules a step that raises it and
 * invalidates the view, so drawing itself drives the animation.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view that slowly zooms its bitmap in, up to 1.2 times its size.
 */
public class ZoomImageView extends AppCompatImageView {
	float zoomScale = 1;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// The drawable must be a BitmapDrawable; any other type throws ClassCastException.
		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		// Scaling a copy leaves the view's own image matrix unchanged.
		Matrix m = new Matrix(getImageMatrix());
		m.preScale(zoomScale, zoomScale, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
		canvas.drawBitmap(bitmap, m, null);
		canvas.restore();

		if (zoomScale < 1.20f) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// At 0.00015 every 10 ms, the 0.2 rise takes about 1334 steps, so at least
					// about 13 seconds, and longer if frames lag.
					zoomScale += 0.00015;
					if (zoomScale > 1.20f) {
						// The clamp makes the last frame exactly 1.2, and onDraw then stops
						// scheduling steps.
						zoomScale = 1.20f;
					}
					invalidate();
				}
			}, 10);
		}
	}
}

/*
 * Serializable so it can travel as an intent extra, as SmartHDR reads it; the defaults describe
 * the whole image with no rotation.
 */
package com.garveno.smarthdr;

import android.graphics.RectF;

import java.io.Serializable;

/** The crop, as fractions 0..1 of the unrotated image, and the rotation in degrees. */
class ImageRegion implements Serializable {
	private float left = 0, top = 0, right = 1, bottom = 1;
	private int orientation = 0;

	void setRect(RectF rect) {
		left = rect.left;
		top = rect.top;
		right = rect.right;
		bottom = rect.bottom;
	}

	RectF getRect() {
		// Returns a new RectF on each call, so callers may change it without touching this region.
		return new RectF(left, top, right, bottom);
	}

	void setOrientation(int degrees) {
		orientation = degrees;
	}

	int getOrientation() {
		return orientation;
	}
}

/*
 * Image helpers that check a content uri and redraw a drawable at a new size with the Android
 * graphics classes.
 */
package com.garveno.smarthdr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

class ImageUtils {
	/** True when the uri opens and its content decodes as an image. */
	static boolean verifyUri(Context context, Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding reads the header without allocating pixels, so checking a large
			// photo stays cheap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			// An undecodable stream leaves no positive size, so the result is false; open or read
			// errors are caught below and also give false.
			return options.outWidth > 0 && options.outHeight > 0;
		} catch (Exception e) {
			AppLogger.logInfo("ImageUtils.verifyUri()", e.toString());
			return false;
		}
	}

	/** The drawable drawn at width x height. */
	static Drawable scaleDrawable(Context context, Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The drawable is stretched over the whole bitmap, so a different aspect ratio distorts
		// it.
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new android.graphics.Canvas(bitmap));
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}

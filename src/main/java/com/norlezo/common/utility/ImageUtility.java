/*
 * Makes rounded-corner copies of bitmaps by drawing a rounded mask on a new canvas and compositing
 * the source through it.
 */
package com.norlezo.common.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers.
 */
public class ImageUtility {

	/**
	 * Returns a copy of the bitmap with its corners rounded to the given radius in pixels; the
	 * cut-off corners are transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps an alpha channel for the transparent corners; the source bitmap is only
		// read.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		// draw the rounded shape, then keep only the part of the bitmap that falls inside it
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the bitmap's pixels only where the mask is already drawn, weighted by the
		// mask's alpha, so the antialiased edge gives smooth corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}

/*
 * Draws one bitmap over the map, centred on the geographic point given at construction. Each draw
 * converts that point to screen pixels, so the image follows the map as it pans.
 */
package com.belvilia.myweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a weather image (radar or satellite) over the map. The image covers the map as it was
 * when centred on the given point, and FetchAgent has already scaled it back up to the map's
 * pixels, so it is drawn at its own size centred on that point, with the user's overlayAlpha.
 */
public class WeatherOverlay extends Overlay {

	private Bitmap image;
	private GeoPoint center;
	private Paint paint = new Paint();

	public WeatherOverlay(BitmapDrawable image, GeoPoint center) {
		this.image = image.getBitmap();
		this.center = center;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// there is no shadow to draw, and nothing when the image did not load
		if (shadow || image == null || center == null) {
			return;
		}
		Point point = mapView.getProjection().toPixels(center, null);

		// The alpha is read on every draw, so a changed setting shows at the next redraw.
		paint.setAlpha(MyWxMobileApp.overlayAlpha);
		// Subtracting half the size centres the bitmap on the point: a 400x300 image at pixel
		// (500, 200) has its top-left corner at (300, 50).
		canvas.drawBitmap(image, point.x - image.getWidth() / 2, point.y - image.getHeight() / 2, paint);
	}
}

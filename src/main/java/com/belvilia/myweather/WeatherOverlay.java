package com.belvilia.myweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws a weather image (radar or satellite) over the map. The image was requested for the map
 * as it was when centred on the given point, at 1/weatherLayerScaleDown of the map's pixels, so
 * it is drawn scaled back up and centred on that point, with the user's overlayAlpha.
 */
public class WeatherOverlay extends Overlay {

	private Bitmap image;
	private GeoPoint center;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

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
		int width = image.getWidth() * MyWxMobileApp.weatherLayerScaleDown;
		int height = image.getHeight() * MyWxMobileApp.weatherLayerScaleDown;
		Rect bounds = new Rect(point.x - width / 2, point.y - height / 2, point.x - width / 2 + width, point.y - height / 2 + height);

		paint.setAlpha(MyWxMobileApp.overlayAlpha);
		canvas.drawBitmap(image, null, bounds, paint);
	}
}

// Stand-in for the Google Maps v1 add-on's Overlay, written for this project from its callers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map. MapView draws its overlays in list order, each first with
 * shadow true and then with shadow false. Touches go to the overlays from last to first; a tap
 * that no overlay consumed in onTouchEvent is offered to onTap the same way.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

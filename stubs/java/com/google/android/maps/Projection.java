// Stand-in for the Google Maps v1 add-on's Projection, written for this project from its callers.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between map points and pixels of a MapView for its current centre and zoom.
 */
public interface Projection {

	GeoPoint fromPixels(int x, int y);

	Point toPixels(GeoPoint in, Point out);
}

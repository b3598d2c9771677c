// Stand-in for the Google Maps v1 add-on's MapController, written for this project from its callers.
package com.google.android.maps;

/**
 * Moves the map of one MapView.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Returns the zoom level that was set, after clamping to the levels the map has.
	 */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}

// Stand-in for the Google Maps v1 add-on's OverlayItem, written for this project from its callers.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One pin of an ItemizedOverlay. Without a marker of its own, the overlay's default marker is used.
 */
public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;

	Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}

// Stand-in for the Google Maps v1 add-on's ItemizedOverlay, written for this project from its callers.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the marker of each item at its point. A tap on a marker reaches onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;

	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Anchors the drawable at its bottom centre and returns it.
	 */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again through size() and createItem(i).
	 */
	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++) {
			fresh.add(createItem(i));
		}
		synchronized (items) {
			items.clear();
			items.addAll(fresh);
		}
	}

	public final Item getItem(int position) {
		synchronized (items) {
			return items.get(position);
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * hitX and hitY are relative to the item's point.
	 */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	/**
	 * The first item whose marker holds the tapped pixel gets onTap(index).
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		List<Item> snapshot;
		synchronized (items) {
			snapshot = new ArrayList<Item>(items);
		}
		Point pt = new Point();
		for (int i = 0; i < snapshot.size(); i++) {
			Item item = snapshot.get(i);
			projection.toPixels(item.getPoint(), pt);
			if (hitTest(item, markerOf(item), tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws nothing in the shadow pass; the real ItemizedOverlay also draws a skewed shadow of
		// each marker when shadow is true.
		if (shadow) {
			return;
		}
		Projection projection = mapView.getProjection();
		List<Item> snapshot;
		synchronized (items) {
			snapshot = new ArrayList<Item>(items);
		}
		Point pt = new Point();
		for (Item item : snapshot) {
			projection.toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		return item.marker != null ? item.marker : defaultMarker;
	}
}

// Stand-in for the Google Maps v1 add-on's MapView, written for this project from its callers.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: a flat background with the overlays drawn over it. It keeps a centre and a zoom
 * level, and its Projection is Web Mercator with 256 px tiles (the world is 256 * 2^zoom pixels
 * wide). Dragging pans the centre; a tap is offered to the overlays' onTap(GeoPoint, MapView).
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private static final int ROAD_COLOR = 0xFFF2EFE9;
	private static final int SATELLITE_COLOR = 0xFF2F3B33;

	private final List<Overlay> overlays = new ArrayList<Overlay>();

	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;
	private boolean satellite;

	// The names mMap, mConverter, mController and mZoomHelper are cleared by reflection in
	// WxCRadarActivity.onDestroy.
	private Object mMap;
	private Object mZoomHelper;
	private MapController mController = new MapController(this);
	private Projection mConverter = new MercatorProjection();

	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;
	private boolean tapCandidate;

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapView(Context context, String apiKey) {
		// apiKey is ignored; the real MapView needs a valid key before it loads any map tiles.
		this(context, null, 0);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mConverter;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * The plain map has no street view layer, so this changes nothing.
	 */
	public void setStreetView(boolean on) {
	}

	/**
	 * The plain map shows no zoom buttons, so this changes nothing.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	void setCenter(GeoPoint point) {
		center = point;
		postInvalidate();
	}

	int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		postInvalidate();
		return zoom;
	}

	/**
	 * No child is laid out, so views added to this map get no size or place; the real MapView
	 * positions them by its MapView.LayoutParams.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(satellite ? SATELLITE_COLOR : ROAD_COLOR);
		List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
		for (Overlay overlay : snapshot) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Overlays see the event first, last one first; if one returns true, the map does nothing else
	 * with it. Otherwise a drag past the touch slop pans the map, and a release without a drag is
	 * a tap at that pixel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> snapshot = new ArrayList<Overlay>(overlays);
		for (int i = snapshot.size() - 1; i >= 0; i--) {
			if (snapshot.get(i).onTouchEvent(event, this)) {
				tapCandidate = false;
				invalidate();
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			tapCandidate = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				dragging = true;
				tapCandidate = false;
			}
			if (dragging) {
				int dx = (int) (lastX - x);
				int dy = (int) (lastY - y);
				setCenter(mConverter.fromPixels(getWidth() / 2 + dx, getHeight() / 2 + dy));
				lastX -= dx;
				lastY -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (tapCandidate) {
				GeoPoint p = mConverter.fromPixels((int) x, (int) y);
				for (int i = snapshot.size() - 1; i >= 0; i--) {
					if (snapshot.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			tapCandidate = false;
			dragging = false;
			break;
		// A second finger only ends the tap; nothing zooms here, while the real MapView zooms on a
		// double tap or a pinch.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			tapCandidate = false;
			break;
		}
		return true;
	}

	private class MercatorProjection implements Projection {

		private double worldSize() {
			return 256.0 * (1L << zoom);
		}

		private double worldX(GeoPoint p, double size) {
			return (p.getLongitudeE6() / 1E6 / 360.0 + 0.5) * size;
		}

		private double worldY(GeoPoint p, double size) {
			double lat = Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1E6));
			double rad = Math.toRadians(lat);
			return (0.5 - Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI)) * size;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			GeoPoint c = center;
			double wx = worldX(c, size) + x - getWidth() / 2.0;
			double wy = worldY(c, size) + y - getHeight() / 2.0;
			double lon = (wx / size - 0.5) * 360.0;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double size = worldSize();
			GeoPoint c = center;
			out.x = (int) Math.round(worldX(in, size) - worldX(c, size) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in, size) - worldY(c, size) + getHeight() / 2.0);
			return out;
		}
	}
}

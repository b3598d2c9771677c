/*
 * Adds long-press detection to a MapView. A press held for 500 ms without the map moving reports
 * the map coordinate under the finger to an OnLongpressListener. Each touch-down arms a new Timer,
 * and a move, a lift, a second pointer or drag mode cancels it. toggleInDragMode lets callers
 * suspend detection while dragging and for 750 ms after a drag ends.
 */
package com.norlezo.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

public class NSMapView extends MapView {
	
	/**
	 * How long, in milliseconds, a press must last before the listener fires.
	 */
	static final int LONGPRESS_THRESHOLD = 500;
	private boolean inDragMode;
	/**
	 * When drag mode last ended, in milliseconds from System.currentTimeMillis.
	 */
	private long lastInDragMode;
	/**
	 * Replaced on every armed press, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer longpressTimer = new Timer();
	private GeoPoint lastMapCenter;
	private OnLongpressListener longpressListener;
	
	public interface OnLongpressListener { 
		public abstract void onLongpress(MapView view, GeoPoint longpressLocation); 
	}
	
	public NSMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NSMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public NSMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	public void setOnLongpressListener(OnLongpressListener listener) {
		longpressListener = listener;
	}
	
	public void toggleInDragMode(boolean newDragMode) {
		if (newDragMode) {
			if (longpressTimer != null)
		        longpressTimer.cancel();
			inDragMode = newDragMode;
		} else {
			lastInDragMode = System.currentTimeMillis();
			inDragMode = newDragMode;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.handleLongpress(event);
		
	    return super.onTouchEvent(event);
	}
	
	private void handleLongpress(final MotionEvent event) {
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			// For example, a drag that ends at t=1000 blocks new presses until after t=1750.
			if (!inDragMode && 750 < System.currentTimeMillis()-lastInDragMode) {
				// cancel any existing timers
				if (longpressTimer != null)
					longpressTimer.cancel();
				
				longpressTimer = new Timer();
				// The event is recycled once dispatched, so its point is kept; the timer's thread
				// hands the press to the UI thread.
				final int x = (int)event.getX(), y = (int)event.getY();
				longpressTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						post(new Runnable() {
							public void run() {
								GeoPoint longpressLocation = getProjection().fromPixels(x, y);
								if (longpressListener != null)
									longpressListener.onLongpress(NSMapView.this, longpressLocation);
							}
						});
					}
				}, LONGPRESS_THRESHOLD);
				
				// Remembered so that any map movement before the timer fires can be detected.
				lastMapCenter = getMapCenter();
			}
		}
		
		if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
			// A move that shifts the map center, or any move in drag mode, cancels the timer.
			// Finger jitter that leaves the center unchanged does not.
			if (!getMapCenter().equals(lastMapCenter) || inDragMode)
				longpressTimer.cancel();
			lastMapCenter = getMapCenter();
		}
		
		if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
			longpressTimer.cancel();
		}
		
		// A second pointer, as in a pinch zoom, cancels the pending press.
		if (event.getPointerCount() > 1)
			longpressTimer.cancel();
		
	}
}

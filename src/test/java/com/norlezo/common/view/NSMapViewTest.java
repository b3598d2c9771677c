/*
 * Puts an NSMapView in an activity and sends a touch down that is never released. It then waits
 * for the long-press listener, which records its thread and the point it was given.
 */
package com.norlezo.common.view;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * A press held past the threshold reaches the long-press listener, on the UI thread, with the
 * map point under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class NSMapViewTest {

	@Test
	public void longpressReachesTheListenerOnTheUiThread() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NSMapView map = new NSMapView(activity, "key");
		activity.setContentView(map);
		final List<Object> calls = new ArrayList<Object>();
		map.setOnLongpressListener(new NSMapView.OnLongpressListener() {
			public void onLongpress(MapView view, GeoPoint longpressLocation) {
				calls.add(Thread.currentThread());
				calls.add(longpressLocation);
			}
		});

		// A down at pixel (100, 200) with no matching up, so the press stays held.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0);
		map.dispatchTouchEvent(down);
		down.recycle();
		// The long press may need real time to pass or a posted task to run, so the loop sleeps
		// and runs the main looper's waiting tasks, giving up after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (calls.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}

		assertEquals(2, calls.size());
		assertSame(Looper.getMainLooper().getThread(), calls.get(0));
		// The point given is the projection of the touched pixel.
		assertEquals(map.getProjection().fromPixels(100, 200), calls.get(1));
	}
}

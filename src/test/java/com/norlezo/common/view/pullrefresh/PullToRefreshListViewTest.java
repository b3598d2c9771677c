/*
 * Runs PullToRefreshListView's refresh on Robolectric's paused main looper. The test advances the
 * looper's clock to see the header stay and then hide once the listener stops being busy.
 */
package com.norlezo.common.view.pullrefresh;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The refresh protocol: beginPullDownRefresh calls doRefresh, the loading header shows while
 * isBusy, then it hides and refreshFinished is called once.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private static class Listener implements RefreshListener {
		List<String> calls = new ArrayList<String>();
		int busyChecksLeft = 3;

		public void doRefresh() {
			calls.add("doRefresh()");
		}

		public void doRefresh(boolean fullRefresh) {
			calls.add("doRefresh(" + fullRefresh + ")");
		}

		public void refreshFinished() {
			calls.add("refreshFinished");
		}

		public boolean isBusy() {
			// Post-decrement gives true for 3, 2 and 1, then false from 0 on, so three busy
			// answers come before the first idle one.
			return busyChecksLeft-- > 0;
		}
	}

	@Test
	public void beginRefreshShowsHeaderUntilNoLongerBusy() {
		PullToRefreshListView view = new PullToRefreshListView(RuntimeEnvironment.getApplication(), null);
		Listener listener = new Listener();
		view.setOnPullDownRefreshAction(listener);
		// The view holds an inner ListView with the platform list id.
		assertTrue(view.findViewById(android.R.id.list) instanceof ListView);

		// The doRefresh(false) call and the header showing both happen at once, before any looper
		// time passes.
		view.beginPullDownRefresh(false);
		View header = view.getChildAt(0);
		assertEquals("doRefresh(false)", listener.calls.get(0));
		assertEquals(View.VISIBLE, header.getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// At 300 ms the listener is still answering busy, so the header stays and refreshFinished
		// has not been called yet.
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(1, listener.calls.size());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, header.getVisibility());
		assertEquals(2, listener.calls.size());
		assertEquals("refreshFinished", listener.calls.get(1));
	}
}

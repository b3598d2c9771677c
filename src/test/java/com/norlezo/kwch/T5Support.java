package com.norlezo.kwch;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.view.IconView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Shared steps of the alerts, AdPay and deals job tests: start the app against the server
 * replacement, tap a tab or a More-grid icon, wait for the background loads, and read rows.
 */
class T5Support {

	static final long WAIT_MILLIS = 30000;

	/** The app started from the launcher, with its first display loaded. */
	static LaunchActivity launch() throws Exception {
		StubServer.start();
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
		return activity;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			ShadowLooper.idleMainLooper();
			Boolean done;
			try {
				done = condition.call();
			} catch (RuntimeException e) {
				done = false;
			}
			if (Boolean.TRUE.equals(done)) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
	}

	/** MainActivity drops a manual push that follows another within a second. */
	static void pauseBetweenTaps() throws Exception {
		long end = System.currentTimeMillis() + 1100;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(30);
		}
	}

	/** Taps the tab-bar icon (or, after "More", the grid icon) that carries the label. */
	static void tapIcon(Activity activity, String label) throws Exception {
		ShadowLooper.idleMainLooper();
		IconView icon = null;
		for (View v : views(activity.getWindow().getDecorView(), IconView.class)) {
			if (label.equals(((IconView) v).getLabel())) {
				icon = (IconView) v;
			}
		}
		assertNotNull("icon " + label, icon);
		icon.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens a display of the More grid the way the user does: More tab, then its icon. */
	static void openFromMore(Activity activity, String label) throws Exception {
		tapIcon(activity, "More");
		tapIcon(activity, label);
	}

	/** The fragment now on top of the display container. */
	static Fragment top(Activity activity) {
		return StartExample.rootDisplay(activity);
	}

	/** Waits for a fragment of the class on top, with its view made. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T waitForTop(final Activity activity, final Class<T> type) throws Exception {
		waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = top(activity);
				return type.isInstance(f) && f.getView() != null;
			}
		});
		return (T) top(activity);
	}

	/** Lays the list out and waits until its adapter has at least min rows. */
	static ListView waitForRows(final ListView list, final int min) throws Exception {
		waitFor("list rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= min;
			}
		});
		layout(list);
		return list;
	}

	static void layout(View view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Texts of the TextViews with the id in each row the adapter makes (null where a row has none). */
	static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(textId);
			texts.add(t == null ? null : String.valueOf(t.getText()));
		}
		return texts;
	}

	/** Taps the row at position the way the ListView reports a tap. */
	static void tapRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** The HTML last loaded into the web views under the view (the story and ad pages). */
	static String webHtml(View root) {
		StringBuilder html = new StringBuilder();
		for (View v : views(root, WebView.class)) {
			ShadowWebView.LoadDataWithBaseURL load = Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			if (load != null) {
				html.append(load.data);
			}
		}
		return html.toString();
	}

	static List<View> views(View root, Class<?> type) {
		List<View> found = new ArrayList<View>();
		collect(root, type, found);
		return found;
	}

	private static void collect(View v, Class<?> type, List<View> found) {
		if (type.isInstance(v)) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, found);
			}
		}
	}
}

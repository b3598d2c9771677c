package com.norlezo.kwch;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.norlezo.common.view.IconView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Shared steps of the story, share and MultiCat job tests: start the app against the server
 * replacement, tap icons, wait for background loads, lay out views and read web pages.
 */
class T2Support {

	static final long WAIT_MILLIS = 30000;

	static LaunchActivity launch() throws Exception {
		StubServer.start();
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
		layout(activity);
		return activity;
	}

	/** Runs the main looper (its clock moving with real time) until the condition holds. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			idle();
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

	/** MainActivity drops a manual push within a second of the last one. */
	static void pauseBetweenTaps() throws Exception {
		long end = System.currentTimeMillis() + 1100;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(30);
		}
	}

	/** Runs what is due on the main looper, its clock moved on by 30 ms. */
	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
	}

	static void tapIcon(Activity activity, String label) throws Exception {
		pauseBetweenTaps();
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

	/** Waits for a fragment of the class on top of the display container, with its view. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T waitForTop(final Activity activity, final Class<T> type) throws Exception {
		waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = StartExample.rootDisplay(activity);
				return type.isInstance(f) && f.getView() != null;
			}
		});
		layout(activity);
		return (T) StartExample.rootDisplay(activity);
	}

	static ListView waitForRows(final Activity activity, final ListView list, final int min) throws Exception {
		waitFor("list rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= min;
			}
		});
		layout(activity);
		return list;
	}

	static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ShadowLooper.idleMainLooper();
	}

	static List<View> views(View root, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(root)) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	static WebView webView(View root) {
		return (WebView) views(root, WebView.class).get(0);
	}

	/** The HTML last loaded into the first web view under root ("" before any). */
	static String html(View root) {
		ShadowWebView.LoadDataWithBaseURL load = Shadows.shadowOf(webView(root)).getLastLoadDataWithBaseURL();
		return load == null ? "" : load.data;
	}

	/**
	 * Runs the step while the content host answers 503 to RSS requests whose query contains
	 * part (the feed server being down for them); other requests are answered as before.
	 */
	static void whileFeedsFail(final String part, Callable<Void> step) throws Exception {
		final ContentServer content = new ContentServer();
		StubServer.register("feeds.alerts-host.example", "/rss/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if (String.valueOf(ex.getRequestURI().getRawQuery()).contains(part)) {
					StubServer.send(ex, 503, "text/plain", "Service Unavailable");
				} else {
					content.handle(ex);
				}
			}
		});
		try {
			step.call();
		} finally {
			StubServer.register("feeds.alerts-host.example", "/rss/", content);
		}
	}

	/** The latest alert dialog once it shows (not a progress dialog). */
	static AlertDialog waitForDialog(final String title) throws Exception {
		waitFor("dialog " + title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf(d).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}

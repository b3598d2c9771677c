package com.norlezo.kwch;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.norlezo.common.view.IconView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Launching, tapping and waiting shared by MediaJobTest, UgcJobTest and FeedbackJobTest. */
final class T3Support {

	interface Condition {
		boolean met() throws Exception;
	}

	private T3Support() {
	}

	/** Starts the server replacement and the app, and waits for the first display. */
	static LaunchActivity launch() throws Exception {
		StubServer.start();
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
		return activity;
	}

	/** Runs the main looper (background work runs on its own threads) until the condition holds. */
	static void idleUntil(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.met()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void idleFor(long millis) throws Exception {
		final long end = System.currentTimeMillis() + millis;
		idleUntil("time", new Condition() {
			public boolean met() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** The top display once it is of this type and has its view. */
	static <T extends Fragment> T waitForTop(final LaunchActivity activity, final Class<T> type) throws Exception {
		idleUntil(type.getSimpleName(), new Condition() {
			public boolean met() {
				Fragment top = StartExample.rootDisplay(activity);
				return type.isInstance(top) && top.getView() != null;
			}
		});
		return type.cast(StartExample.rootDisplay(activity));
	}

	/** Taps the More tab, then the icon of the More grid with this label. */
	static <T extends Fragment> T openFromMore(LaunchActivity activity, String label, Class<T> type) throws Exception {
		tapIcon(activity, "More");
		tapIcon(activity, label);
		return waitForTop(activity, type);
	}

	/**
	 * Taps the tab or grid icon with this label and waits for the display it opens. Taps are a
	 * second apart, as the app drops a second push within 1000 ms.
	 */
	static void tapIcon(final LaunchActivity activity, String label) throws Exception {
		idleFor(1100);
		final Fragment before = StartExample.rootDisplay(activity);
		IconView icon = find(activity.getWindow().getDecorView(), IconView.class, label);
		assertNotNull("icon " + label, icon);
		assertTrue(icon.performClick());
		idleUntil(label, new Condition() {
			public boolean met() {
				Fragment top = StartExample.rootDisplay(activity);
				return top != before && top.getView() != null;
			}
		});
	}

	/** The first shown view of this class in the tree (for icons: with this label). */
	static <T extends View> T find(View v, Class<T> type, String label) {
		if (type.isInstance(v) && v.isShown() && (label == null || label.equals(((IconView) v).getLabel()))) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The alert dialog with this title, once it shows. */
	static AlertDialog dialog(final String title) throws Exception {
		idleUntil("dialog " + title, new Condition() {
			public boolean met() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf(d).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}
}

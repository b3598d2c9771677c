package com.norlezo.kwch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.view.IconView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Shared steps of the weather, radar and locations job tests: start the app against the server
 * replacement, tap tabs, wait for background loads, read list rows and dialogs.
 */
class T4Support {

	static final long WAIT_MILLIS = 30000;

	static LaunchActivity launch() throws Exception {
		StubServer.start();
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
		return activity;
	}

	/** Runs the main looper until the condition holds. */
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

	/** Lets the second of two taps through MainActivity's one-second double-tap guard. */
	static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(30);
		}
	}

	static void tapIcon(Activity activity, String label) throws Exception {
		idle(1100);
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

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T waitForTop(final Activity activity, final Class<T> type) throws Exception {
		waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = StartExample.rootDisplay(activity);
				return type.isInstance(f) && f.getView() != null;
			}
		});
		return (T) StartExample.rootDisplay(activity);
	}

	/** The row view the adapter makes for a position. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		TextView t = (TextView) parent.findViewById(id);
		return t == null ? null : String.valueOf(t.getText());
	}

	/** Texts of the TextViews with the id in each row (null where a row has none). */
	static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(text(row(list, i), textId));
		}
		return texts;
	}

	static void tapRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** Waits for a shown alert dialog with the title, and returns it. */
	static AlertDialog waitForAlert(final String title) throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		waitFor("dialog " + title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				if (d != null && d.isShowing() && title.equals(String.valueOf(Shadows.shadowOf(d).getTitle()))) {
					found[0] = d;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}

	/** The latest plain dialog (not an AlertDialog) shown, such as a search result list. */
	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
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
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), type, found);
			}
		}
	}
}

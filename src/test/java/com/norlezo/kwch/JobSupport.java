/*
 * Gives the job tests one way to drive the app under Robolectric. launch() brings up the stub
 * server and the launch activity. Every wait after that is a polling loop: it moves the main
 * looper on in 30 ms steps while real time passes, so the app's background fetches on their own
 * threads can finish and post back. Taps go through pauseBetweenTaps first, and the finders walk
 * the view tree recursively to reach icons, rows, dialogs and web view HTML. waitFor is the shared
 * core, and whileFeedsFail swaps the stub server's RSS handler for one step and always puts a
 * plain ContentServer back.
 */
package com.norlezo.kwch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.view.IconView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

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
 * Shared steps of the job tests: start the app against the server replacement, run the main
 * looper while the app's background tasks fetch, tap tabs, icons and rows as the user does, and
 * read what the screen shows (rows, dialogs, web pages).
 */
final class JobSupport {

	/**
	 * Wall-clock limit of 60 s for waitFor; looper time does not count against it, so a condition
	 * still false after a minute fails with a "timed out waiting for" assertion.
	 */
	static final long WAIT_MILLIS = 60000;

	private JobSupport() {
	}

	/** The app started from the launcher, with its first display loaded. */
	static LaunchActivity launch() throws Exception {
		// The stub server must be up before the activity is built, because setup() takes the
		// activity through create and resume, and its first fetches can start right away.
		StubServer.start();
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		// Fails the test rather than handing back an activity whose first display has not appeared
		// within StartExample.START_TIMEOUT_MILLIS.
		assertTrue("first display loaded", StartExample.idleUntilFirstDisplay(activity, StartExample.START_TIMEOUT_MILLIS));
		return activity;
	}

	/** Runs what is due on the main looper, its clock moved on by 30 ms (background work runs on threads of its own). */
	private static void idle() {
		// Moving the clock is what lets delayed posts come due; a post delayed by 1000 ms needs
		// about 34 calls before it runs.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper, its clock moving with real time, for a while. */
	static void idleFor(long millis) throws InterruptedException {
		// Each pass runs the looper, then sleeps 30 ms, so looper time and wall time advance
		// roughly together; the do/while makes at least one pass even when millis is 0 or
		// negative.
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			Thread.sleep(30);
		} while (System.currentTimeMillis() < end);
	}

	/** MainActivity drops a manual push within a second of the last one (delayMultitouch). */
	static void pauseBetweenTaps() throws InterruptedException {
		// 1100 ms clears the one-second window with 100 ms to spare on both clocks, because
		// idleFor moves both.
		idleFor(1100);
	}

	/**
	 * Shows display as Android restores it while the manifest is still to be loaded: once the
	 * launch's own load is over (so that it sets no manifest in the meantime), the manifest is
	 * dropped and display is put in place for displayId.
	 */
	static <T extends Fragment> T restoreBeforeManifest(Activity activity, T display, String displayId) throws Exception {
		// Waiting first matters: a launch load still running could set the manifest again after it
		// is cleared below.
		waitForLoad(activity);
		// The field is found by name through reflection, so renaming it in the application class
		// breaks this only at run time.
		ReflectionHelpers.setField(activity.getApplication(), "mAppManifest", null);
		Bundle args = new Bundle();
		args.putString("DisplayID", displayId);
		display.setArguments(args);
		FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
		fragments.beginTransaction().replace(R.id.displayViewContainer, display).commit();
		// Runs the replace now, so the fragment's view exists when this returns rather than after
		// a later looper pass.
		fragments.executePendingTransactions();
		return display;
	}

	/** Waits until the manifest load that MainActivity last started (at launch, or a reload) has ended. */
	static void waitForLoad(final Activity activity) throws Exception {
		waitFor("manifest load done", new Callable<Boolean>() {
			public Boolean call() {
				// Reads the activity's private "task" field; while it is still null, getStatus
				// throws NullPointerException, which waitFor counts as not done yet. Only the most
				// recently stored task is checked.
				return ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(activity, "task")).getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	/** Runs the main looper until the condition holds (a RuntimeException counts as not yet). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is taken once, before the first pass.
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			idle();
			Boolean done;
			try {
				// Conditions often read views or fields that do not exist yet and throw; only
				// RuntimeException becomes another pass, while a checked exception from call()
				// still ends the test.
				done = condition.call();
			} catch (RuntimeException e) {
				done = false;
			}
			// A null result counts as false instead of throwing on unboxing.
			if (Boolean.TRUE.equals(done)) {
				return;
			}
			// The deadline is checked only after a failed check, so a condition that holds on the
			// last pass still returns normally.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(30);
		}
	}

	/** Waits for a fragment of the class on top of the display container, with its view, and lays it out. */
	static <T extends Fragment> T waitForTop(final Activity activity, final Class<T> type) throws Exception {
		waitFor(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Fragment top = StartExample.rootDisplay(activity);
				// Requiring a view waits past the transaction until onCreateView has run, so
				// callers can use findViewById at once.
				return type.isInstance(top) && top.getView() != null;
			}
		});
		// Gives the views a real size before callers read rows and visibilities from them.
		layOut(activity.getWindow().getDecorView());
		// Read again because the Callable cannot hand out its value; the looper does not run in
		// between, so this is the fragment that just passed the check.
		return type.cast(StartExample.rootDisplay(activity));
	}

	/**
	 * Taps the shown tab or grid icon with this label a second after the last tap, and waits for
	 * the display it opens.
	 */
	static void tapIcon(final Activity activity, String label) throws Exception {
		pauseBetweenTaps();
		// Kept so the wait below can tell the new display from the old one by identity.
		final Fragment before = StartExample.rootDisplay(activity);
		IconView icon = shownIcon(activity.getWindow().getDecorView(), label);
		assertNotNull("icon " + label, icon);
		// performClick returns false when the icon has no click listener, so a dead icon fails
		// here instead of timing out.
		assertTrue(icon.performClick());
		waitFor(label, new Callable<Boolean>() {
			public Boolean call() {
				Fragment top = StartExample.rootDisplay(activity);
				// Any other top fragment with a view ends the wait; its type is not checked, which
				// is why openFromMore follows up with waitForTop.
				return top != before && top.getView() != null;
			}
		});
	}

	/** Opens a display of the More grid the way the user does: the More tab, then its icon. */
	static <T extends Fragment> T openFromMore(Activity activity, String label, Class<T> type) throws Exception {
		// The More tab comes first because grid icons are found only while shown; each tapIcon
		// does its own pause.
		tapIcon(activity, "More");
		tapIcon(activity, label);
		return waitForTop(activity, type);
	}

	/** The first shown icon under the view with this label, or null. */
	static IconView shownIcon(View view, String label) {
		// isShown requires the view and all its ancestors to be visible, so an icon with the same
		// label in a hidden tab is skipped. The search is depth-first, and the first match in
		// child order wins.
		if (view instanceof IconView && label.equals(((IconView) view).getLabel()) && view.isShown()) {
			return (IconView) view;
		}
		// The loop condition doubles as the type check: for a view that is not a group it ends at
		// once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			IconView icon = shownIcon(((ViewGroup) view).getChildAt(i), label);
			if (icon != null) {
				return icon;
			}
		}
		return null;
	}

	static void tap(View view) {
		assertTrue("tapped", view.performClick());
		// Unlike tapIcon there is no pause and no wait; only what is already due on the looper
		// runs, so a tap that starts background work needs a waitFor after it.
		ShadowLooper.idleMainLooper();
	}

	/** The hardware back key. */
	static void pressBackKey(Activity activity) {
		// Calls the activity's onKeyDown directly with the down event only; no key-up is ever
		// sent.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** The title in the nav bar. */
	static String navTitle(Activity activity) {
		// Null when the window has no nav_title view.
		return text(activity.getWindow().getDecorView(), R.id.nav_title);
	}

	/** Lays the window the view is in out at 480 x 800. */
	static void layOut(View view) {
		View root = view.getRootView();
		// EXACTLY specs force this size whatever the layout asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Runs the posts made during measure and layout.
		ShadowLooper.idleMainLooper();
	}

	/** The views of the class under root (root included), in order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order, depth-first: a parent comes before its children, and children come in index
		// order. A root with WebView A and a group holding WebView C gives [A, C].
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The text of the TextView with the id under parent (null where there is none). */
	static String text(View parent, int id) {
		// Throws ClassCastException if the id belongs to a view that is not a TextView.
		TextView text = (TextView) parent.findViewById(id);
		return text == null ? null : String.valueOf(text.getText());
	}

	/** The row view the adapter makes for a position. */
	static View row(ListView list, int position) {
		// Builds a fresh row each call with no convertView, so it is not the view on screen;
		// clicks on it reach only what the adapter wires into it.
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of the TextView with the id in the row the adapter makes for a position (null where it has none). */
	static String rowText(ListView list, int position, int textId) {
		return text(row(list, position), textId);
	}

	/** Texts of the TextViews with the id in each row the adapter makes (null where a row has none). */
	static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		// Every row is built anew through row(), one per adapter position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(rowText(list, i, textId));
		}
		return texts;
	}

	/** Waits until the list's adapter has at least min rows, and lays the list out. */
	static ListView waitForRows(final ListView list, final int min) throws Exception {
		waitFor("list rows", new Callable<Boolean>() {
			public Boolean call() {
				// A list with no adapter yet counts as not ready, rather than throwing.
				return list.getAdapter() != null && list.getAdapter().getCount() >= min;
			}
		});
		layOut(list);
		return list;
	}

	/** Taps the row at position, a second after the last tap, the way the ListView reports a tap. */
	static void tapRow(ListView list, int position) throws Exception {
		pauseBetweenTaps();
		// Goes through performItemClick, so the list's item click listener runs with the row view,
		// the position and the adapter's id, as on a real tap.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** The latest alert dialog still showing (not a progress dialog), or null. */
	static AlertDialog shownDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it has to be ruled out here. If the latest dialog
		// has been dismissed, the result is null even when an older dialog still shows.
		return (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) ? dialog : null;
	}

	/** Waits for a shown alert dialog with the title, and returns it. */
	static AlertDialog waitForDialog(final String title) throws Exception {
		// A one-element array lets the anonymous Callable store what it found, since the locals it
		// captures must be final.
		final AlertDialog[] found = new AlertDialog[1];
		waitFor("dialog " + title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = shownDialog();
				// Only an exact title match counts; a different dialog shown instead keeps the
				// wait going until the timeout.
				if (dialog != null && title.equals(dialogTitle(dialog))) {
					found[0] = dialog;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	static String dialogTitle(AlertDialog dialog) {
		// String.valueOf turns a missing title into the text "null" rather than null.
		return String.valueOf(Shadows.shadowOf(dialog).getTitle());
	}

	static String dialogMessage(AlertDialog dialog) {
		return String.valueOf(Shadows.shadowOf(dialog).getMessage());
	}

	/** Types the text into the search box and presses the keyboard's search key. */
	static void search(EditText box, String text) {
		box.setText(text);
		// Runs the box's editor action as the keyboard's search key would; the looper is not run,
		// so whatever the action posts still needs a wait or an idle.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The list of the latest plain dialog shown (search results, countries). */
	static ListView searchDialogList() {
		// Takes the latest dialog of any kind, so call it only while the search or country dialog
		// is the last one shown.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.search_item_list);
	}

	/** Waits until the weather provider has loaded the saved locations' current conditions. */
	static void waitForWeatherConditions(final NorleZoApp app) throws Exception {
		waitFor("conditions loaded", new Callable<Boolean>() {
			public Boolean call() {
				// An AsyncTask reports FINISHED only once onPostExecute or onCancelled has run, so
				// whatever the task applies on the main thread is already in place.
				return app.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	/** The first web view under root, or null. */
	static WebView webView(View root) {
		List<WebView> webViews = views(root, WebView.class);
		// The first in pre-order, as views() returns them.
		return webViews.isEmpty() ? null : webViews.get(0);
	}

	/** The HTML last loaded into the web views under root, one after another ("" before any). */
	static String html(View root) {
		StringBuilder html = new StringBuilder();
		for (WebView webView : views(root, WebView.class)) {
			// Only loadDataWithBaseURL calls are recorded here; pages loaded any other way add
			// nothing.
			ShadowWebView.LoadDataWithBaseURL load = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL();
			if (load != null) {
				// Pages are joined with no separator, so a contains check can match across the
				// boundary of two pages.
				html.append(load.data);
			}
		}
		return html.toString();
	}

	/** Waits for the story pager's page at index to show the title, and returns the page. */
	static View waitForStoryPage(final StoryActivity story, final int index, final String title) throws Exception {
		waitFor("story page " + index, new Callable<Boolean>() {
			public Boolean call() {
				// Before the pager has made the page, findViewWithTag gives null; views() returns
				// an empty list for a null root, so html is "" and the check stays false.
				return html(story.getView().findViewWithTag("storyView_" + index)).contains(title);
			}
		});
		return story.getView().findViewWithTag("storyView_" + index);
	}

	/**
	 * Runs the step while the content host answers 503 to RSS requests whose query contains
	 * part (the feed server being down for them); other requests are answered as before.
	 */
	static void whileFeedsFail(final String part, Callable<Void> step) throws Exception {
		// Answers every request that is not failed, and is also the handler put back afterwards.
		final ContentServer content = new ContentServer();
		StubServer.register("feeds.alerts-host.example", "/rss/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// String.valueOf keeps a request with no query from throwing here.
				if (String.valueOf(exchange.getRequestURI().getRawQuery()).contains(part)) {
					StubServer.send(exchange, 503, "text/plain", "Service Unavailable");
				} else {
					content.handle(exchange);
				}
			}
		});
		try {
			step.call();
		} finally {
			// Inside finally, so the failing handler never outlives the step, even when the step
			// throws.
			StubServer.register("feeds.alerts-host.example", "/rss/", content);
		}
	}
}

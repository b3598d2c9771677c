/*
 * Covers the story list and story detail screens against the stub feed server. Each test starts
 * the app through JobSupport.launch, waits for the wanted fragment to be on top, and then drives
 * taps, touches or link loads. Link taps go through tapLink, which calls the web view client
 * directly and then idles the main looper so dialogs and started activities are present before the
 * assertions. The last test swaps the feed host's handler for a slow failing one and puts the
 * normal content handler back in a finally block, so later tests see the usual feeds.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.MediaPlayerActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.ContentServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The story list (J3): the News tab lists its RSS channel from the server replacement and a
 * pull-down reloads it. The story detail (J4): a tapped row opens the story pager with the item
 * fetched from the server, the arrows move between stories, A+ enlarges the text for later
 * stories too, and the story's links open the phone, browser, player or an error for unknown
 * displays. Display modes: rows that open the browser, stories shown as their web page. A feed
 * the server fails shows "No items available" or the "Issue loading story" page. A story opened
 * by its address answers its audio link with an error and a stream link with the player. A story
 * left before its download fails ends quietly.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryJobTest {

	@Test
	public void newsListShowsChannelAndPullDownReloadsIt() throws Exception {
		// launch returns once the app is up; the list is then awaited as the top fragment.
		LaunchActivity activity = JobSupport.launch();
		final StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
		final ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
		// The News channel served by the stub server has four items.
		assertEquals(4, rows.getAdapter().getCount());
		View first = JobSupport.row(rows, 0);
		assertEquals("Storm damage across south Wichita", JobSupport.text(first, R.id.item_title));
		assertTrue(JobSupport.text(first, R.id.item_tease).startsWith("Crews spent the day clearing trees"));
		// the story without a feed thumbnail still shows one (the branding default thumb)
		assertEquals(View.VISIBLE, JobSupport.row(rows, 3).findViewById(R.id.item_image).getVisibility());
		// The "no items" view is hidden whenever the adapter has rows.
		assertEquals(View.GONE, list.getView().findViewById(R.id.no_items_available).getVisibility());

		// once the first load is done, pull the list down past the header height and let go
		PullToRefreshListView pull = (PullToRefreshListView) list.getView().findViewById(R.id.pull_to_refresh_list);
		// The first child of the pull list is its header. It is GONE when no load is running, so
		// waiting for GONE makes sure the pull below starts only after the first load has
		// finished.
		final View header = pull.getChildAt(0);
		JobSupport.waitFor("first load done", new Callable<Boolean>() {
			public Boolean call() {
				return header.getVisibility() == View.GONE;
			}
		});
		final ListAdapter before = rows.getAdapter();
		// All four events share downTime t and have increasing event times 50 ms apart, so the
		// list sees them as one gesture.
		long t = SystemClock.uptimeMillis();
		// step is 100 dp in pixels, so the pull goes past the header height at any density; for
		// example, at density 1.5 step is 150 px and the finger moves from y 10 to 85 and then to
		// 160 before it is lifted.
		float step = 100 * activity.getResources().getDisplayMetrics().density;
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + step / 2, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + step, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + step, 0));
		// Right after the release the header is shown with its loading text, before the reload
		// completes.
		assertEquals(View.VISIBLE, header.getVisibility());
		assertTrue(allText(pull).contains("Loading..."));
		JobSupport.waitFor("list reloaded", new Callable<Boolean>() {
			public Boolean call() {
				// A finished reload is detected by a new adapter instance that again has 4 rows,
				// with the header hidden once more.
				return rows.getAdapter() != before && rows.getAdapter().getCount() == 4 && header.getVisibility() == View.GONE;
			}
		});
		// (?s) lets .* cross the newlines that allText puts between views; the stamp must be a
		// four-digit year, two-digit month and day, then hours and minutes with AM or PM.
		assertTrue(allText(pull).matches("(?s).*Last Updated: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M.*"));
	}

	@Test
	public void storyOpensFromListAndMovesWithArrowsAndFontSize() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
		// Row index 1 is the second story.
		JobSupport.tapRow((ListView) list.getView().findViewById(android.R.id.list), 1);

		final StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		// The title is matched as it appears in the page HTML, with the apostrophe escaped as an
		// entity.
		final View page1 = JobSupport.waitForStoryPage(story, 1, "City council approves next year&#39;s budget");
		String html = JobSupport.html(page1);
		assertTrue(html, html.contains("By Marcus Lee"));
		assertTrue(html.contains("two new fire trucks"));
		assertTrue(html.contains("council-budget.png"));
		// The shown index is 1-based: page 1 displays "2" of a total of "4".
		assertEquals("2", JobSupport.text(story.getView(), R.id.navTextCurrentIdx));
		assertEquals("4", JobSupport.text(story.getView(), R.id.navTextTotalStories));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.branding_share_btn).getVisibility());
		// While a story is open the share button shows and the tab bar is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.main_tabbar).getVisibility());
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		// The application's sharable item follows the story now shown.
		assertEquals("n1002", ((RssChannelItem) app.getSharableItem()).getGuid());

		// A+ : the page's script enlarges the text and the size is kept for the next stories
		story.getView().findViewById(R.id.plusFontContainer).performClick();
		// A+ loads a javascript: URL into the current page's web view with 5 as its argument.
		assertEquals("javascript:adjustFont(5);", Shadows.shadowOf(JobSupport.webView(page1)).getLastLoadedUrl());
		// The resulting size, 21, is saved in preferences; the default of -1 would show that
		// nothing was saved.
		assertEquals(21, activity.getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE).getInt("DefaultStoryFontSize", -1));

		story.getView().findViewById(R.id.rightArrowContainer).performClick();
		// Lays the view out after the page change so that the index text and the next page are
		// read from the updated layout.
		JobSupport.layOut(story.getView());
		assertEquals("3", JobSupport.text(story.getView(), R.id.navTextCurrentIdx));
		assertEquals("n1003", ((RssChannelItem) app.getSharableItem()).getGuid());
		View page3 = JobSupport.waitForStoryPage(story, 3, "Library extends summer reading hours");
		// A page opened after the change is written with the saved size in its HTML.
		assertTrue(JobSupport.html(page3).contains("font-size: 21px"));
		story.getView().findViewById(R.id.leftArrowContainer).performClick();
		// The left arrow goes back to the second story.
		assertEquals("2", JobSupport.text(story.getView(), R.id.navTextCurrentIdx));
	}

	@Test
	public void storyLinksOpenPhoneBrowserPlayerOrDisplayNotFound() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		// the phone is on Wi-Fi, so stories link the high-quality video
		ConnectivityManager cm = (ConnectivityManager) activity.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network becomes the active one, so the story HTML carries the
		// high-quality video link.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		// The type name is also set by reflection, so code that reads the network's type name gets
		// WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
		StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
		JobSupport.tapRow((ListView) list.getView().findViewById(android.R.id.list), 0);
		StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		View page = JobSupport.waitForStoryPage(story, 0, "Storm damage across south Wichita");
		String html = JobSupport.html(page);
		assertTrue(html.contains("href=\"tel:3165550110\""));
		String video = "idvideo://feeds.alerts-host.example/media/storm-damage-high.mp4";
		// The video link uses the idvideo scheme in the HTML; the player later gets it as plain
		// http.
		assertTrue(html, html.contains("<a href=\"" + video + "\""));
		WebView web = JobSupport.webView(page);

		// tapLink returns true when the client handled the link itself rather than letting the web
		// view load it.
		assertTrue(tapLink(web, "tel:3165550110"));
		// A tel link becomes an ACTION_VIEW intent whose data is the same tel URI.
		Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:3165550110", dial.getDataString());

		String tips = "http://feeds.alerts-host.example/web/storm-safety.html";
		assertTrue(html.contains(tips));
		// An ordinary http link leaves the app as an ACTION_VIEW intent carrying the URL
		// unchanged.
		assertTrue(tapLink(web, tips));
		Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(tips, browser.getDataString());

		assertTrue(tapLink(web, "app://display?id=no_such_display"));
		AlertDialog notFound = JobSupport.waitForDialog("Display not found");
		assertEquals("The display that was linked to was not found in the app.", JobSupport.dialogMessage(notFound));
		notFound.dismiss();

		// Play Video opens the player with the story's video
		JobSupport.pauseBetweenTaps();
		// The video link opens the player fragment in the app instead of starting an outside
		// activity.
		assertTrue(tapLink(web, video));
		MediaPlayerActivity player = JobSupport.waitForTop(activity, MediaPlayerActivity.class);
		// The player's MediaUrl argument is the link with the idvideo scheme replaced by http.
		assertEquals("http://feeds.alerts-host.example/media/storm-damage-high.mp4", player.getArguments().getString("MediaUrl"));
	}

	@Test
	public void browserAndWebPageModesFromMoreNews() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		// The displays are reached through the More tab and then the More News group.
		JobSupport.tapIcon(activity, "More");
		JobSupport.tapIcon(activity, "More News");
		// Sports Scores: no thumbnails, popout rows that open the story page in the browser
		JobSupport.tapIcon(activity, "Sports Scores");
		StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
		ListView rows = JobSupport.waitForRows((ListView) list.getView().findViewById(android.R.id.list), 3);
		View row = rows.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.item_image).getVisibility());
		// The accessory image must come from the popout_icon resource, which marks rows that open
		// outside the app.
		assertEquals(R.drawable.popout_icon, Shadows.shadowOf(((ImageView) row.findViewById(R.id.item_accessory)).getDrawable()).getCreatedFromResId());
		JobSupport.pauseBetweenTaps();
		// Clicking the row starts an ACTION_VIEW intent for the story's web page instead of
		// opening the story pager.
		rows.performItemClick(row, 0, 0);
		Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://feeds.alerts-host.example/web/story-s2001.html", browser.getDataString());

		// Politics: the story opens as its web page inside the app, without font buttons
		JobSupport.pauseBetweenTaps();
		// The back button returns to the More News group so that Politics can be tapped.
		activity.findViewById(R.id.nav_back_btn).performClick();
		JobSupport.tapIcon(activity, "Politics");
		list = JobSupport.waitForTop(activity, StoryListActivity.class);
		JobSupport.tapRow(JobSupport.waitForRows((ListView) list.getView().findViewById(android.R.id.list), 3), 0);
		final StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		JobSupport.waitFor("story web page", new Callable<Boolean>() {
			public Boolean call() {
				// Pages in the pager are tagged storyView_ plus their index; in this mode the
				// page's web view loads the story URL itself rather than rendered HTML.
				View page = story.getView().findViewWithTag("storyView_0");
				return "http://feeds.alerts-host.example/web/story-p3001.html".equals(
						Shadows.shadowOf(JobSupport.webView(page)).getLastLoadedUrl());
			}
		});
		// This mode hides the font size controls.
		assertEquals(View.GONE, story.getView().findViewById(R.id.fontText).getVisibility());

		// two stories on, the first story's page is gone and so is its web view's loading entry
		story.getView().findViewById(R.id.rightArrowContainer).performClick();
		// Two moves right bring the pager to index 2, so only pages 1 and 2 remain.
		story.getView().findViewById(R.id.rightArrowContainer).performClick();
		JobSupport.waitFor("second and third story web pages", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until both remaining pages have loaded a URL before checking what was
				// removed.
				return Shadows.shadowOf(JobSupport.webView(story.getView().findViewWithTag("storyView_1"))).getLastLoadedUrl() != null
						&& Shadows.shadowOf(JobSupport.webView(story.getView().findViewWithTag("storyView_2"))).getLastLoadedUrl() != null;
			}
		});
		// Page 0 is no longer in the view tree.
		assertEquals(null, story.getView().findViewWithTag("storyView_0"));
		// The private loadItems map on the story fragment, read by reflection, has one entry per
		// remaining page, 2 in all, so the left page's entry was removed along with it.
		assertEquals(2, ((Map<?, ?>) ReflectionHelpers.getField(story, "loadItems")).size());
	}

	@Test
	public void storyOpenedByUrlAnswersAudioAndStreamLinks() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		JobSupport.waitForTop(activity, StoryListActivity.class);
		// an alert's story: no channel is loaded for it
		TreeMap<String, String> params = new TreeMap<String, String>();
		// A story opened by its StoryURL, with no channel list behind it; the item query names the
		// story.
		params.put("StoryURL", "http://feeds.alerts-host.example/rss/channel.ashx?channel=news&item=n1003");
		// pushDisplayType puts the Story display on top with the given parameters.
		activity.pushDisplayType("Story", params, null, true, true);
		final StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		String audio = "idaudio://feeds.alerts-host.example/media/festival-report.mp3";
		JobSupport.waitFor("story page", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the fetched HTML with its idaudio link is in the page.
				return JobSupport.html(story.getView()).contains("idaudio:");
			}
		});
		assertTrue(JobSupport.html(story.getView()).contains(audio));
		WebView web = JobSupport.webView(story.getView());
		assertTrue(tapLink(web, audio));
		AlertDialog error = JobSupport.waitForDialog("Playback Error");
		// The message ends with a newline, so the comparison must include it.
		assertEquals("Unable to locate the audio file.\n", JobSupport.dialogMessage(error));
		error.dismiss();

		JobSupport.pauseBetweenTaps();
		// An rtsp link is passed to the player as it is, with its scheme kept.
		assertTrue(tapLink(web, "rtsp://feeds.alerts-host.example/live/news"));
		MediaPlayerActivity player = JobSupport.waitForTop(activity, MediaPlayerActivity.class);
		assertEquals("rtsp://feeds.alerts-host.example/live/news", player.getArguments().getString("MediaUrl"));
	}

	@Test
	public void feedFailuresShowNoItemsAndIssueLoadingStory() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		// Inside this block the politics channel request fails, so the list ends with its "no
		// items" text showing instead of rows.
		JobSupport.whileFeedsFail("channel=politics", new Callable<Void>() {
			public Void call() throws Exception {
				JobSupport.tapIcon(activity, "More");
				JobSupport.tapIcon(activity, "Election 2030");
				final StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
				JobSupport.waitFor("no items text", new Callable<Boolean>() {
					public Boolean call() {
						return list.getView().findViewById(R.id.no_items_available).getVisibility() == View.VISIBLE;
					}
				});
				assertEquals("No items available", JobSupport.text(list.getView(), R.id.no_items_available));
				return null;
			}
		});
		// Inside this block only item requests fail, so the News list still loads its 4 rows while
		// the story page for row 3 shows the loading-issue text.
		JobSupport.whileFeedsFail("item=", new Callable<Void>() {
			public Void call() throws Exception {
				JobSupport.tapIcon(activity, "News");
				StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
				JobSupport.tapRow(JobSupport.waitForRows((ListView) list.getView().findViewById(android.R.id.list), 4), 3);
				String html = JobSupport.html(JobSupport.waitForStoryPage(JobSupport.waitForTop(activity, StoryActivity.class), 3, "Issue loading story"));
				assertTrue(html.contains("attempt to refresh the data by clicking the menu button and choosing Refresh Data."));
				return null;
			}
		});
	}

	@Test
	public void storyLeftBeforeItsFailedDownloadEndsDoesNotCrash() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		// Kept both to serve the non-item requests while the slow handler is in place and to
		// restore the normal handler afterwards.
		final ContentServer content = new ContentServer();
		// the feed host is slow to fail the story items
		StubServer.register("feeds.alerts-host.example", "/rss/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// getRawQuery returns null when there is no query; String.valueOf makes that
				// "null" so the contains check cannot throw.
				if (String.valueOf(exchange.getRequestURI().getRawQuery()).contains("item=")) {
					try {
						// Holds the item request for 2.5 s before answering 503, long enough for
						// the story to be left first; an interrupt only cuts the wait short.
						Thread.sleep(2500);
					} catch (InterruptedException e) {
					}
					StubServer.send(exchange, 503, "text/plain", "Service Unavailable");
				} else {
					content.handle(exchange);
				}
			}
		});
		// A copy-on-write list, because the handler may add from other threads while the test
		// thread reads it.
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the default handler so that an exception on any thread without its own handler
		// is recorded instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
			JobSupport.tapRow((ListView) list.getView().findViewById(android.R.id.list), 1);
			final StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
			// Back is pressed while the item request is still held by the server.
			JobSupport.pressBackKey(activity);
			JobSupport.waitFor("story left", new Callable<Boolean>() {
				public Boolean call() {
					// The fragment has no activity once it has been removed.
					return story.getActivity() == null;
				}
			});
			// 3.5 s is more than the server's 2.5 s delay, so the failed download finishes after
			// the story is gone.
			JobSupport.idleFor(3500);
			// Comparing with an empty list prints any recorded throwables if the assertion fails.
			assertEquals(Collections.<Throwable>emptyList(), crashes);
		} finally {
			// Both the previous handler and the feed host's normal handler are restored even when
			// an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
			StubServer.register("feeds.alerts-host.example", "/rss/", content);
		}
	}

	private static boolean tapLink(WebView web, String url) {
		// Calls the client's shouldOverrideUrlLoading directly, as the web view would for a tapped
		// link; the looper is then idled so posted dialogs and activity starts happen before the
		// caller asserts.
		boolean handled = Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		ShadowLooper.idleMainLooper();
		return handled;
	}

	private static String allText(View root) {
		StringBuilder sb = new StringBuilder();
		// Joins the text of every TextView under root, one per line, so callers can search the
		// whole header at once.
		for (TextView text : JobSupport.views(root, TextView.class)) {
			sb.append(text.getText()).append('\n');
		}
		return sb.toString();
	}
}

/*
 * Checks the sectioned-news display end to end through the running app. Each test launches the
 * app, reaches the Sections display and works on its list: it reads section headers from the
 * adapter's disabled rows, taps headers, rows and navigation buttons, and waits for the next
 * display to reach the top. The private helpers share one rule: the full Sections list has exactly
 * 8 rows, so opening it and coming back to it both wait for that count. The last test turns to
 * displays whose DisplayID is missing, and to the sort screen restored before the manifest.
 */
package com.norlezo.kwch;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.AdPayMenuActivity;
import com.norlezo.common.display.MultiCatActivity;
import com.norlezo.common.display.SortActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.display.UGCActivity;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Sectioned news (J7): the Sections tab shows each child channel under a header (highlighted or
 * menu colour) with up to its LoadCount stories, "More" for the whole channel, and the photo
 * teaser that opens the upload screen; a row opens the story. Sort lists the channel sections
 * only (the teaser keeps its place), arrows reorder them and Save keeps the new order. A channel
 * the server has no stories for gets no section. Sections, a story list or an AdPay menu for a
 * display the manifest lacks, and Sort restored before the manifest loads, list nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiCatJobTest {

	/**
	 * The 8 rows are laid out as: Sports header at 0, its three stories at 1–3, Politics header at
	 * 4, two of its stories at 5–6, and the photo teaser at 7. The test relies on those positions
	 * throughout.
	 */
	@Test
	public void sectionsShowChannelsTeaserMoreAndStories() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		ListView list = openSections(activity);
		// Only disabled adapter rows count as headers, so this order covers both channel headers
		// and the teaser.
		assertEquals(Arrays.asList("Sports", "Politics", "Send Us Your Photos"), headers(list));
		// Sports: highlighted, all 3 stories, no More; Politics: menu colour, 2 of 3 and More
		assertEquals(8, list.getAdapter().getCount());
		View sports = JobSupport.row(list, 0);
		View politics = JobSupport.row(list, 4);
		assertEquals(0xFFCC0000, ((ColorDrawable) sports.getBackground()).getColor());
		assertEquals(0xFF336699, ((ColorDrawable) politics.getBackground()).getColor());
		assertEquals(View.GONE, sports.findViewById(R.id.header_more_btn).getVisibility());
		assertEquals("Home team rallies late for a win", JobSupport.text(JobSupport.row(list, 1), R.id.item_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_sort_btn).getVisibility());

		JobSupport.pauseBetweenTaps();
		// More opens the whole Politics channel, so that list waits for 3 rows where Sections
		// showed only 2.
		politics.findViewById(R.id.header_more_btn).performClick();
		StoryListActivity channel = JobSupport.waitForTop(activity, StoryListActivity.class);
		assertEquals("politics", channel.getArguments().getString("ChannelID"));
		JobSupport.waitForRows((ListView) channel.getView().findViewById(android.R.id.list), 3);

		// Going back rebuilds the Sections display, so the list is fetched again rather than
		// reusing the old ListView.
		list = back(activity);
		JobSupport.pauseBetweenTaps();
		// Row 7 is the teaser header, which is clicked as a view because it is a disabled adapter
		// row.
		JobSupport.row(list, 7).performClick();
		JobSupport.waitForTop(activity, UGCActivity.class);

		list = back(activity);
		// Row 6 is the second Politics story: the header is at 4, the first story at 5, so the
		// index inside the channel is 1, which ChannelItemIndex reports as "1".
		JobSupport.tapRow(list, 6);
		StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		assertEquals("politics", story.getArguments().getString("ChannelID"));
		assertEquals("1", story.getArguments().getString("ChannelItemIndex"));
		JobSupport.waitForStoryPage(story, 1, "County commission sets date");
	}

	/**
	 * The sort list has only two rows, so the first row hides its up arrow and the last hides its
	 * down arrow. Moving Sports down swaps the two rows. Save stores the channel IDs joined by
	 * '|'.
	 */
	@Test
	public void sortReordersChannelSectionsAndSaveKeepsIt() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		openSections(activity);
		JobSupport.pauseBetweenTaps();
		activity.findViewById(R.id.nav_sort_btn).performClick();
		SortActivity sort = JobSupport.waitForTop(activity, SortActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_save_btn).getVisibility());
		ListView rows = (ListView) sort.getView().findViewById(R.id.item_list);
		// the photo teaser is not offered for sorting
		assertEquals(Arrays.asList("Sports", "Politics"), texts(rows, R.id.item_text));
		View first = rows.getChildAt(0);
		assertEquals(View.GONE, first.findViewById(R.id.sort_up_btn).getVisibility());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.sort_down_btn).getVisibility());

		first.findViewById(R.id.sort_down_btn).performClick();
		// texts() reads the child views, so the list is laid out again after the click before
		// reading it.
		JobSupport.layOut(rows);
		assertEquals(Arrays.asList("Politics", "Sports"), texts(rows, R.id.item_text));
		activity.findViewById(R.id.nav_save_btn).performClick();
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		assertEquals("politics|sports", app.getDisplayOrder("sections"));

		// The teaser is not sortable, so it stays last after the reorder.
		assertEquals(Arrays.asList("Politics", "Sports", "Send Us Your Photos"), headers(back(activity)));
	}

	/**
	 * While every feed request matching "channel=sports" fails, only Politics is listed. Its
	 * header, its two stories and the teaser add up to the 4 rows waited for.
	 */
	@Test
	public void channelWithoutStoriesIsLeftOut() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		JobSupport.whileFeedsFail("channel=sports", new Callable<Void>() {
			public Void call() throws Exception {
				JobSupport.tapIcon(activity, "Sections");
				MultiCatActivity sections = JobSupport.waitForTop(activity, MultiCatActivity.class);
				ListView list = JobSupport.waitForRows((ListView) sections.getView().findViewById(android.R.id.list), 4);
				assertEquals(Arrays.asList("Politics", "Send Us Your Photos"), headers(list));
				return null;
			}
		});
	}

	/**
	 * The same TreeMap is reused for all three pushes, so StoryList and AdPayMenu also carry the
	 * unknown DisplayID, and StoryList additionally gets ChannelID "news".
	 */
	@Test
	public void unknownDisplaysAndSortBeforeTheManifestListNothing() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		// Waits for the launch display before pushing, so each waitForTop below sees the newly
		// pushed display.
		JobSupport.waitForTop(activity, StoryListActivity.class);
		// displays whose DisplayID the manifest does not have: empty lists that a pull leaves alone
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("DisplayID", "no_such_display");
		activity.pushDisplayType("MultiCat", params, null, true, true);
		pullFindsNothing(JobSupport.waitForTop(activity, MultiCatActivity.class).getView());
		params.put("ChannelID", "news");
		activity.pushDisplayType("StoryList", params, null, true, true);
		pullFindsNothing(JobSupport.waitForTop(activity, StoryListActivity.class).getView());
		activity.pushDisplayType("AdPayMenu", params, null, true, true);
		pullFindsNothing(JobSupport.waitForTop(activity, AdPayMenuActivity.class).getView());

		// the sort screen restored while the manifest is still to be loaded
		SortActivity sort = JobSupport.restoreBeforeManifest(activity, new SortActivity(), "sections");
		assertEquals(0, ((ListView) sort.getView().findViewById(R.id.item_list)).getAdapter().getCount());
		// the reload Sort asked for ends within this test
		JobSupport.waitForLoad(activity);
		JobSupport.idleFor(500);
	}

	/** Pulls the list under root down past its header and lets go: no refresh starts. */
	private static void pullFindsNothing(View root) throws Exception {
		PullToRefreshListView pull = (PullToRefreshListView) root.findViewById(R.id.pull_to_refresh_list);
		float step = 100 * root.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + step / 2, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + step, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 10 + step, 0));
		JobSupport.idleFor(500);
		// Child 0 of the pull view must still be GONE half a second after release, which shows
		// that no refresh was started.
		assertEquals(View.GONE, pull.getChildAt(0).getVisibility());
		assertEquals(0, ((ListView) root.findViewById(android.R.id.list)).getCount());
	}

	/**
	 * Taps the Sections tab icon and returns that display's list once its 8 rows are there.
	 */
	private static ListView openSections(LaunchActivity activity) throws Exception {
		JobSupport.tapIcon(activity, "Sections");
		return sectionList(activity);
	}

	/**
	 * Only suits the full two-channel data. With fewer rows the wait for 8 would not be met.
	 */
	private static ListView sectionList(LaunchActivity activity) throws Exception {
		MultiCatActivity sections = JobSupport.waitForTop(activity, MultiCatActivity.class);
		return JobSupport.waitForRows((ListView) sections.getView().findViewById(android.R.id.list), 8);
	}

	/**
	 * The pause comes before the nav back tap so that it is not dropped as a second tap too close
	 * to the previous one.
	 */
	private static ListView back(LaunchActivity activity) throws Exception {
		JobSupport.pauseBetweenTaps();
		activity.findViewById(R.id.nav_back_btn).performClick();
		return sectionList(activity);
	}

	/**
	 * Walks every adapter position, not just the visible children, and takes header_text from each
	 * disabled row.
	 */
	private static List<String> headers(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (!list.getAdapter().isEnabled(i)) {
				titles.add(JobSupport.text(JobSupport.row(list, i), R.id.header_text));
			}
		}
		return titles;
	}

	/**
	 * Reads only the child views currently laid out, which is enough for the two-row sort list.
	 */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(JobSupport.text(list.getChildAt(i), id));
		}
		return texts;
	}
}

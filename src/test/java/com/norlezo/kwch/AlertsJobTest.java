/*
 * Robolectric tests of the alerts inbox and alert setup, driven through JobSupport against the
 * stub server. The inbox test opens an alert that has a story and one that has a display,
 * returning to the inbox in between. The setup test toggles row checkboxes, taps Update and polls
 * the server's stored XML through waitForSaved until the Selected values match. It then reopens
 * Setup to see the saved states come back. Finally it shrinks the list with layOutRows so a scroll
 * leaves rows off screen, and checks that Update keeps the states of every row, not only the rows
 * shown. checked() reads only laid-out children, so waitForSetupRows first asserts that every item
 * has a child.
 */
package com.norlezo.kwch;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.AlertsSetupActivity;
import com.norlezo.common.display.AppAlertsActivity;
import com.norlezo.common.display.MultiCatActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.model.AlertSetupDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * App alerts (J15): the inbox lists the server's unexpired alerts, an alert with full contents
 * opens as a story, another one opens its display. Alert setup (J16): Setup lists the alert
 * sources with their state, Update saves the checked state on the server (also of the rows a
 * scroll shows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertsJobTest {

	@Test
	public void inboxListsUnexpiredAlertsAndOpensThem() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		AppAlertsActivity alerts = JobSupport.openFromMore(activity, "Alerts", AppAlertsActivity.class);
		// Waits for rows to appear before their texts are read.
		ListView list = JobSupport.waitForRows((ListView) alerts.getView().findViewById(android.R.id.list), 1);
		// alert 5004 expired an hour ago and is dropped
		assertEquals(Arrays.asList("Severe thunderstorm warning for Sedgwick County until 7 PM",
				"City council approves downtown budget", "Shockers advance to the conference final"),
				JobSupport.rowTexts(list, R.id.item_text));
		// Setup is offered on the inbox. In Setup itself the button is hidden and Update is shown
		// instead.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.setup_btn).getVisibility());

		// The first row is the alert with full contents, so it opens a StoryActivity.
		JobSupport.tapRow(list, 0);
		final StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		// The story page loads asynchronously, so its body text is awaited before the headline is
		// checked.
		JobSupport.waitFor("alert story page", new Callable<Boolean>() {
			public Boolean call() {
				return JobSupport.html(story.getView()).contains("Wind gusts up to 70 mph");
			}
		});
		assertTrue(JobSupport.html(story.getView()).contains("Severe thunderstorm warning for Sedgwick County"));

		// Done leads back to the inbox; an alert without a story opens its display
		activity.findViewById(R.id.branding_done_btn).performClick();
		alerts = JobSupport.waitForTop(activity, AppAlertsActivity.class);
		// Waits for all three rows, because the third row is tapped next.
		list = JobSupport.waitForRows((ListView) alerts.getView().findViewById(android.R.id.list), 3);
		// The third alert has no story of its own, so it opens its display, "sections".
		JobSupport.tapRow(list, 2);
		MultiCatActivity sections = JobSupport.waitForTop(activity, MultiCatActivity.class);
		assertEquals("sections", sections.getArguments().getString("DisplayID"));
		// its channels load before the test ends (a load left running would post into the next test)
		JobSupport.waitForRows((ListView) sections.getView().findViewById(android.R.id.list), 8);
	}

	@Test
	public void setupShowsSourcesAndUpdateSavesChoices() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		JobSupport.openFromMore(activity, "Alerts", AppAlertsActivity.class);

		// A pause separates the Setup tap from the tap that opened the inbox.
		JobSupport.pauseBetweenTaps();
		activity.findViewById(R.id.setup_btn).performClick();
		ListView list = waitForSetupRows(activity);
		assertEquals(Arrays.asList("Breaking News", "Severe Weather", "School Closings", "Sports Scores"),
				JobSupport.rowTexts(list, R.id.item_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.update_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.setup_btn).getVisibility());
		// These are the starting states the stub server holds: the first two sources are on.
		assertEquals(Arrays.asList(true, true, false, false), checked(list));

		// the user turns Breaking News off and School Closings on, then taps Update
		((CheckBox) list.getChildAt(0).findViewById(R.id.alert_setup_checkbox)).performClick();
		((CheckBox) list.getChildAt(2).findViewById(R.id.alert_setup_checkbox)).performClick();
		// Update posts off the UI thread, so the server state is polled next rather than read at
		// once.
		activity.findViewById(R.id.update_btn).performClick();

		// the choices reach the server (posted off the UI thread); back to the inbox and into
		// Setup again, the list comes back with them
		waitForSaved(activity, "false,true,true,false,");
		activity.findViewById(R.id.nav_back_btn).performClick();
		JobSupport.waitForTop(activity, AppAlertsActivity.class);
		JobSupport.pauseBetweenTaps();
		activity.findViewById(R.id.setup_btn).performClick();
		// Setup is built again here, so its checkboxes must come back with the saved choices.
		list = waitForSetupRows(activity);
		assertEquals(Arrays.asList(false, true, true, false), checked(list));

		// on a screen two rows high the user scrolls to the last two rows, turns Sports Scores on
		// and taps Update: only Sports Scores changes
		layOutRows(list, 2);
		// setSelection(2) makes the third row the first one shown. The second layout pass then
		// lays out rows 2 and 3 as the two children.
		list.setSelection(2);
		layOutRows(list, 2);
		assertEquals(2, list.getFirstVisiblePosition());
		((CheckBox) list.getChildAt(1).findViewById(R.id.alert_setup_checkbox)).performClick();
		// Update must keep the states of the rows scrolled out of view. The adapter's item list
		// holds all four, which is why it is read below instead of checked().
		activity.findViewById(R.id.update_btn).performClick();
		List<Boolean> enabled = new ArrayList<Boolean>();
		for (AlertSetupDetail detail : ((AlertsSetupActivity.ActivityAdapter) list.getAdapter()).getItemList()) {
			enabled.add(detail.isAlertsEnabled());
		}
		assertEquals(Arrays.asList(false, true, true, true), enabled);
		waitForSaved(activity, "false,true,true,true,");
	}

	/** Waits until the server holds these Selected values, in order, for the alert sources. */
	private static void waitForSaved(final LaunchActivity activity, final String selected) throws Exception {
		// Polls the server, since the save happens on another thread.
		JobSupport.waitFor("choices saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The \A delimiter makes next() return the whole stream as one string.
				String xml = new Scanner(((NorleZoApp) activity.getApplication()).getDataSource()
						.retrieveAlertSetupDetailList(), "UTF-8").useDelimiter("\\A").next();
				// Each stretch of text up to a Selected element becomes its value and a comma. For
				// example, "...<Selected>false</Selected>...<Selected>true</Selected>..." becomes
				// "false,true," followed by the trailing text, which is why startsWith is used.
				return xml.replaceAll("(?s).*?<Selected>(\\w+)</Selected>", "$1,").startsWith(selected);
			}
		});
	}

	/** Lays the list out as high as this many of its 50 px rows. */
	private static void layOutRows(ListView list, int rows) {
		// EXACTLY specs force a width of 480 and a height of rows times 50. For rows = 2 that
		// gives 100 px, room for two 50 px rows, and layout then places the children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(rows * 50, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, rows * 50);
	}

	private static ListView waitForSetupRows(final LaunchActivity activity) throws Exception {
		final AlertsSetupActivity setup = JobSupport.waitForTop(activity, AlertsSetupActivity.class);
		ListView list = JobSupport.waitForRows((ListView) setup.getView().findViewById(R.id.alerts_setup_listview), 1);
		assertEquals(View.GONE, setup.getView().findViewById(R.id.no_items_available).getVisibility());
		// Every item must have its own child view, because checked() reads states from the
		// children only.
		assertEquals(list.getAdapter().getCount(), list.getChildCount());
		return list;
	}

	private static List<Boolean> checked(ListView list) {
		// Reads laid-out children only, so after a scroll it reports just the rows on screen.
		List<Boolean> states = new ArrayList<Boolean>();
		for (int i = 0; i < list.getChildCount(); i++) {
			states.add(((CheckBox) list.getChildAt(i).findViewById(R.id.alert_setup_checkbox)).isChecked());
		}
		return states;
	}
}

/*
 * Robolectric tests that launch the app against the stub server and check weather wherever it
 * appears: the Weather tab's city list, the Local menu's weather section, and the alternate
 * details display, which is pushed straight through the display manager. Each test launches
 * through JobSupport, waits for the expected fragment to reach the top and for its rows to fill,
 * then compares the shown temperatures with WeatherServer.temperature for each location's
 * coordinates. City taps are checked through the next intent the activity started. The stub server
 * is started before every test so that each launch's requests reach it.
 */
package com.norlezo.kwch;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.BelviLiaActivity;
import com.norlezo.common.display.BelviLiaAlternateActivity;
import com.norlezo.common.display.MenuActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.display.WxCRadarActivity;
import com.norlezo.common.model.Location;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J11: weather for the saved locations (manifest locked + default cities) on the Weather tab, in
 * the Local menu's weather section, and in the alternate details display with its alert story.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherJobTest {

	@Before
	public void startServer() {
		StubServer.start();
	}

	/**
	 * Asserts that a shown temperature ("72˚") is the one the weather server reports for the
	 * location in the current hour (or the one before, when the hour turned during the test).
	 */
	static void assertServerTemp(Location location, String shown) {
		// A shown value matches if it equals the server's rounded temperature for the hour holding
		// now or the hour holding now minus five minutes. At 10:02 those are the 10:00 and 9:00
		// hours; at 10:30 both are 10:00.
		long now = System.currentTimeMillis();
		// Drops the trailing degree mark, so "72˚" becomes "72" and can be compared with the
		// rounded number as a string.
		String degrees = shown.substring(0, shown.length() - 1);
		boolean match = false;
		// Runs exactly twice, with t = now and then t = now - 300000.
		for (long t = now; t >= now - 300000L; t -= 300000L) {
			// Truncates epoch milliseconds to a whole hour.
			long hour = t - t % 3600000L;
			// OR-accumulates, so one matching hour is enough.
			match |= degrees.equals(String.valueOf(Math.round(WeatherServer.temperature(location.getLatitude(), location.getLongitude(), hour))));
		}
		assertTrue(location.getCity() + " shows " + shown, match);
	}

	/** Taps the tab; returns the list of the display it opens once every city there shows its temperature. */
	private static ListView citiesWithTemperatures(LaunchActivity activity, String tab, Class<? extends Fragment> type, int listId)
			throws Exception {
		// The tab is found by its label.
		JobSupport.tapIcon(activity, tab);
		// The list is taken only after the tapped display's fragment is on top, so the view
		// already exists.
		final ListView list = (ListView) JobSupport.waitForTop(activity, type).getView().findViewById(listId);
		// Polls until no row still shows the "--˚" placeholder, meaning every city's conditions
		// have arrived.
		JobSupport.waitFor("temperatures", new Callable<Boolean>() {
			public Boolean call() {
				return !JobSupport.rowTexts(list, R.id.item_temperature).contains("--\u02DA");
			}
		});
		return list;
	}

	@Test
	public void weatherTabListsCitiesWithTempsAlertsAndOpensRadar() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		// Returns only once all three rows have temperatures, so the assertions below do not race
		// the loads.
		ListView list = citiesWithTemperatures(activity, "Weather", BelviLiaActivity.class, R.id.cities_list);

		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Salina, KS"), JobSupport.rowTexts(list, R.id.item_text));
		View first = JobSupport.row(list, 0);
		assertEquals("Current Weather", JobSupport.text(first, R.id.header_text));
		assertEquals("Edit", JobSupport.text(first, R.id.header_more_btn));
		// Row i is checked against app.getLocations().get(i), which relies on the list keeping the
		// saved locations' order.
		for (int i = 0; i < 3; i++) {
			Location location = app.getLocations().get(i);
			View row = JobSupport.row(list, i);
			assertServerTemp(location, JobSupport.text(row, R.id.item_temperature));
			// Whether the icon should show comes from the stub server's own alert rule for the
			// same coordinates.
			boolean alert = WeatherServer.hasAlert(location.getLatitude(), location.getLongitude());
			assertEquals(location.getCity(), alert ? View.VISIBLE : View.GONE, row.findViewById(R.id.alert_icon).getVisibility());
			if (alert) {
				// The icon's text is the alert count, and the stub gives a single alert.
				assertEquals("1", JobSupport.text(row, R.id.alert_icon));
			}
		}

		// The tap goes to the row's city_item view, not to the row itself; row 1 is Hutchinson.
		JobSupport.row(list, 1).findViewById(R.id.city_item).performClick();
		// Hutchinson is saved location 1, so the radar intent must carry index "1" and its id.
		Intent radar = radarStarted(activity, "1", "KSHUTC");
		assertEquals("Radar", radar.getStringExtra("OverlayType"));
		assertEquals("Radar", radar.getStringExtra("DisplayName"));
	}

	@Test
	public void menuWeatherSectionShowsCitiesAndOpensRadar() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		// Waits on the menu list in the same way, since its weather rows fill asynchronously too.
		ListView list = citiesWithTemperatures(activity, "Local", MenuActivity.class, R.id.menu_item_list);

		// UGC tease, "Current Weather" with Edit and the 3 cities, "More Weather" with the other children.
		assertEquals(8, list.getAdapter().getCount());
		// Row 0 is the video tease, which carries only a header_text.
		assertEquals("Send Us Your Video", JobSupport.rowText(list, 0, R.id.header_text));
		assertEquals("Current Weather", JobSupport.rowText(list, 1, R.id.header_text));
		assertEquals("Edit", JobSupport.rowText(list, 1, R.id.header_more_btn));
		// Header rows 0, 1 and 5 have no item_text and give null, so the cities sit at rows 2 to 4
		// and the other weather children at rows 6 and 7.
		assertEquals(Arrays.asList(null, null, "Wichita, KS", "Hutchinson, KS", "Salina, KS", null, "Video", "Storm Safety"),
				JobSupport.rowTexts(list, R.id.item_text));
		assertEquals("More Weather", JobSupport.rowText(list, 5, R.id.header_text));
		// Row 4 is Salina, saved location 2, two rows past its list index because of the two
		// leading header rows.
		assertServerTemp(app.getLocations().get(2), JobSupport.rowText(list, 4, R.id.item_temperature));

		// Unlike the tab list, the menu row is tapped as a whole.
		JobSupport.tapRow(list, 4);
		radarStarted(activity, "2", "KSSALI");
	}

	/** The radar activity a city tap started, for the location at this index. */
	private static Intent radarStarted(LaunchActivity activity, String index, String locationId) {
		// Takes the oldest started intent that has not yet been read; if nothing was started, the
		// calls below fail on null.
		Intent radar = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(WxCRadarActivity.class.getName(), radar.getComponent().getClassName());
		// The index and location id travel as string extras.
		assertEquals(index, radar.getStringExtra("LocationIdx"));
		assertEquals(locationId, radar.getStringExtra("LocationID"));
		return radar;
	}

	@Test
	public void alternateDetailsShowAlertCurrentForecastAndAlertStory() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		// What a city row pushes when the maps library is missing.
		HashMap<String, String> params = new HashMap<String, String>();
		// KSWICH is Wichita, saved location 0, which the temperature check at row 3 relies on.
		params.put("LocationID", "KSWICH");
		// The display is pushed under the manifest id of the weather display, as a city row would
		// do it.
		app.getDisplayManager().pushDisplayType("BelviLiaAlt", params, app.getAppManifest().findDisplayID("weather"), true);
		BelviLiaAlternateActivity alt = JobSupport.waitForTop(activity, BelviLiaAlternateActivity.class);
		final ListView list = (ListView) alt.getView().findViewById(android.R.id.list);
		// Waits until both the current conditions at row 3 and the first forecast day at row 5 are
		// filled, because they load separately.
		JobSupport.waitFor("conditions", new Callable<Boolean>() {
			public Boolean call() {
				return JobSupport.rowText(list, 3, R.id.wxc_temp_txt) != null
						&& JobSupport.rowText(list, 5, R.id.wxc_day_txt) != null;
			}
		});

		// 11 rows: Alerts header, alert row, Current Weather header, conditions row, Forecast
		// header, then six forecast days at rows 5 to 10.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Alerts", JobSupport.rowText(list, 0, R.id.header_text));
		View alerts = JobSupport.row(list, 1);
		String alertName = JobSupport.text(alerts, R.id.alert_txt).trim();
		// The alert name is one of a fixed set of names the stub produces; it is kept so it can be
		// compared with the story's title.
		assertTrue(alertName, alertName.matches("(Winter Storm Warning|Wind Chill Advisory|Heat Advisory|Severe Thunderstorm Watch|Wind Advisory)"));
		// The expiry shows as "Ends MM/dd/yyyy hh:mm AM/PM".
		assertTrue(JobSupport.text(alerts, R.id.alert_expire_txt).matches("Ends \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M"));
		assertEquals("Current Weather", JobSupport.rowText(list, 2, R.id.header_text));
		View current = JobSupport.row(list, 3);
		assertServerTemp(app.getLocations().get(0), JobSupport.text(current, R.id.wxc_temp_txt));
		assertEquals("Feels Like:", JobSupport.text(current, R.id.wxc_feelslike_lbl));
		// Wind is either "Calm" or one to three compass letters and a speed, as in "NNW 12 mph".
		assertTrue(JobSupport.text(current, R.id.wxc_wind_txt).matches("Calm|[NESW]{1,3} \\d+ mph"));
		assertTrue(JobSupport.text(current, R.id.wxc_pressure_txt).matches("\\d+ mb (rising|falling)"));
		assertEquals("Forecast", JobSupport.rowText(list, 4, R.id.header_text));
		// Checks only the low temperatures, which may be negative.
		for (int i = 5; i < 11; i++) {
			assertTrue(JobSupport.rowText(list, i, R.id.wxc_lotemp_txt).matches("-?\\d+"));
		}

		// Paces this tap after the earlier ones of the launch.
		JobSupport.pauseBetweenTaps();
		((android.view.ViewGroup) alerts.findViewById(R.id.alertcontainer)).getChildAt(0).performClick();
		// The first child of the alert container opens the alert as a story, whose arguments are
		// read below.
		StoryActivity story = JobSupport.waitForTop(activity, StoryActivity.class);
		Bundle args = story.getArguments();
		assertEquals(alertName, args.getString("StoryTitle"));
		// The story body keeps the alert's paragraphs joined with double line breaks.
		assertTrue(args.getString("StoryText"), args.getString("StoryText").contains("<br><br>- Temperatures near"));
		// The date string holds an issued line and an expiry line separated by a newline.
		assertTrue(args.getString("DateString"), args.getString("DateString").matches("Issued: .+\nExpires: .+"));
	}

	@Test
	public void alternateDetailsLoadLocationsAndShowPulledRefresh() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		NorleZoApp app = (NorleZoApp) activity.getApplication();
		// opened before the app has its locations list: the saved locations are loaded for it
		ReflectionHelpers.setField(app, "mLocations", null);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("LocationID", "KSHUTC");
		app.getDisplayManager().pushDisplayType("BelviLiaAlt", params, app.getAppManifest().findDisplayID("weather"), true);
		BelviLiaAlternateActivity alt = JobSupport.waitForTop(activity, BelviLiaAlternateActivity.class);
		ListView list = (ListView) alt.getView().findViewById(android.R.id.list);
		// Waits through the app rather than through the rows, because the list here is filled only
		// after the locations reload.
		JobSupport.waitForWeatherConditions(app);
		// The lookup by id works only if the locations were reloaded; the row is then checked
		// against that location.
		assertServerTemp(app.findLocationByID("KSHUTC"), JobSupport.rowText(list, 3, R.id.wxc_temp_txt));

		// pulled down: the list shows the adapter that the refreshed conditions update
		((PullToRefreshListView) alt.getView().findViewById(R.id.pull_to_refresh_list)).beginPullDownRefresh(true);
		// A one-element array, so the anonymous observer can set a flag the polling callable
		// reads.
		final boolean[] updated = new boolean[1];
		// The observer is registered on the adapter the list holds after the pull begins; the wait
		// succeeds only if the refreshed conditions notify that same adapter.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				updated[0] = true;
			}
		});
		// Polls until the adapter has reported a change at least once.
		JobSupport.waitFor("refreshed conditions shown", new Callable<Boolean>() {
			public Boolean call() {
				return updated[0];
			}
		});
	}
}

/*
 * Runs the location jobs end to end against the stub server. Each test launches the app and
 * reaches Edit Locations or Find a City by tapping as the user does. It then drives search, add,
 * sort and delete, and checks three views of the result: the rows the adapter makes, the ids
 * NSDatabase reads back, and the app's in-memory locations. Adding, sorting and deleting are
 * refused while the weather provider's conditions task runs. So the tests call
 * waitForWeatherConditions before such steps, and check the refusal dialogs where they don't wait.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.BelviLiaActivity;
import com.norlezo.common.display.ManageLocationsActivity;
import com.norlezo.common.display.MenuActivity;
import com.norlezo.common.display.SearchLocationActivity;
import com.norlezo.common.model.AlertSetupDetail;
import com.norlezo.common.model.Location;
import com.norlezo.common.network.NSDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J13: Edit Locations (search the station's city service, add, sort, delete, alert city) reached
 * from the Weather tab and the Local menu; J14: Find a City over the local location database.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationsJobTest {

	/**
	 * Each test sets these before the helpers below use them: app before saved(), list and search
	 * before rows() and searchFor().
	 */
	private NorleZoApp app;
	private ListView list;
	private EditText search;

	@Before
	public void startServer() {
		// Started before every test; JobSupport.launch starts it again as part of the launch.
		StubServer.start();
	}

	/** Taps the tab and its weather section's Edit button; returns Edit Locations once loaded. */
	private ManageLocationsActivity openEditLocations(LaunchActivity activity, String tab, Class<? extends Fragment> type,
			int listId, int headerRow) throws Exception {
		JobSupport.tapIcon(activity, tab);
		// headerRow is the row whose header holds the Edit button: 0 in the Weather tab's city
		// list, 1 in the Local menu.
		ListView cities = (ListView) JobSupport.waitForTop(activity, type).getView().findViewById(listId);
		// The Edit button's tap comes a second after the tab's, like every other tap here.
		JobSupport.pauseBetweenTaps();
		// The button is taken from a freshly built header row, so it carries the listener the
		// adapter gives it.
		JobSupport.row(cities, headerRow).findViewById(R.id.header_more_btn).performClick();
		ManageLocationsActivity editor = JobSupport.waitForTop(activity, ManageLocationsActivity.class);
		list = (ListView) editor.getView().findViewById(R.id.item_list);
		search = (EditText) editor.getView().findViewById(R.id.loc_search_text);
		// The editor starts from a finished conditions load, so its first add or delete is not
		// refused.
		JobSupport.waitForWeatherConditions(app);
		return editor;
	}

	private List<String> rows() {
		return JobSupport.rowTexts(list, R.id.item_text);
	}

	private List<String> saved() {
		List<String> ids = new ArrayList<String>();
		// A fresh NSDatabase on every call reads what was saved, not the app's in-memory list, so
		// order and deletes are checked as persisted.
		NSDatabase db = new NSDatabase(app);
		for (Location l : db.retrieveLocations()) {
			ids.add(l.getLocationID());
		}
		return ids;
	}

	private void searchFor(String text) {
		JobSupport.search(search, text);
	}

	private ListView results() {
		return JobSupport.searchDialogList();
	}

	@Test
	public void editLocationsSearchesAddsSortsAndDeletes() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		app = (NorleZoApp) activity.getApplication();
		ManageLocationsActivity editor = openEditLocations(activity, "Weather", BelviLiaActivity.class, R.id.cities_list, 0);
		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Salina, KS"), rows());
		// Row 0 shows the padlock and the others show the delete button, which is why the delete
		// taps below use row 1.
		assertEquals(R.drawable.icon_padlock, Shadows.shadowOf(JobSupport.row(list, 0).findViewById(R.id.item_accessory).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.delete_normal_btn, Shadows.shadowOf(JobSupport.row(list, 1).findViewById(R.id.item_accessory).getBackground()).getCreatedFromResId());

		search.setText("Ne");
		// The hardware Enter key, not the search helper; with two letters the search stops at the
		// three-character minimum.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Please enter at least 3 characters of the city's name.", JobSupport.dialogMessage(JobSupport.waitForDialog("Minimum Character Entry")));

		searchFor("Newt");
		assertEquals(Arrays.asList("Newton, KS"), JobSupport.rowTexts(results(), R.id.item_text));
		// Picking the only result adds Newton; this starts the conditions load for the new city.
		results().performItemClick(JobSupport.row(results(), 0), 0, 0);
		// The new city's conditions are loading: no other search until they are in.
		searchFor("Salina");
		JobSupport.waitForDialog("Unable to add new cities");
		// The new city is appended at the end, and the saved ids follow the same order.
		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Salina, KS", "Newton, KS"), rows());
		assertEquals(Arrays.asList("KSWICH", "KSHUTC", "KSSALI", "KSNEWT"), saved());

		JobSupport.waitForWeatherConditions(app);
		// Once the load is in, the new city at index 3 holds its current conditions.
		assertTrue(app.getLocations().get(3).getLocationData().containsKey("WxCurrentConditions"));
		searchFor("Salina");
		// Salina is already listed, so picking it only shows the duplicate dialog.
		JobSupport.tapRow(results(), 0);
		AlertDialog duplicate = JobSupport.waitForDialog("Cannot Add Location");
		assertEquals("This location is already being shown in your cities list.", JobSupport.dialogMessage(duplicate));
		searchFor("Zzz");
		JobSupport.waitForDialog("No Results Found");
		// Neither the duplicate nor the empty search added anything.
		assertEquals(4, app.getLocations().size());

		// Moving row 3 up swaps Newton and Salina, both on screen and in the database.
		JobSupport.row(list, 3).findViewById(R.id.sort_up_btn).performClick();
		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Newton, KS", "Salina, KS"), rows());
		assertEquals(Arrays.asList("KSWICH", "KSHUTC", "KSNEWT", "KSSALI"), saved());
		// The saved change reloads the weather list's conditions: no delete meanwhile.
		JobSupport.row(list, 1).findViewById(R.id.item_accessory).performClick();
		JobSupport.waitForDialog("Cannot Delete Location");

		JobSupport.waitForWeatherConditions(app);
		// The same tap, now that the conditions are in, asks to confirm and names the city.
		JobSupport.row(list, 1).findViewById(R.id.item_accessory).performClick();
		AlertDialog delete = JobSupport.waitForDialog("Delete Location?");
		assertEquals("Are you sure you want to delete location 'Hutchinson, KS'?", JobSupport.dialogMessage(delete));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted before the rows and saved ids are read.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Wichita, KS", "Newton, KS", "Salina, KS"), rows());
		assertEquals(Arrays.asList("KSWICH", "KSNEWT", "KSSALI"), saved());

		// Searching within another country.
		editor.getView().findViewById(R.id.country_btn).performClick();
		ListView countries = JobSupport.searchDialogList();
		// The adapter's getItem takes a country code and returns a position, used below as the row
		// index.
		ManageLocationsActivity.CountryAdapter byCode = (ManageLocationsActivity.CountryAdapter) countries.getAdapter();
		// US is checked as the current search country.
		assertEquals(View.VISIBLE, JobSupport.row(countries, byCode.getItem("US")).findViewById(R.id.checkmark).getVisibility());
		JobSupport.tapRow(countries, byCode.getItem("CA"));
		// Picking Canada changes the box's hint and stores the code under "WeatherSearchCountry".
		assertEquals("Searching within Canada", String.valueOf(search.getHint()));
		assertEquals("CA", app.getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE).getString("WeatherSearchCountry", null));
		JobSupport.waitForWeatherConditions(app);
		// The same helper now searches Canadian cities.
		searchFor("Win");
		assertEquals(Arrays.asList("Winnipeg, MB"), JobSupport.rowTexts(results(), R.id.item_text));
	}

	/** The weather alert city the station's server holds for this device. */
	private String serverAlertCity() {
		// The first detail of type "BelviLia" carries the alert city as its condition; null when
		// the server holds none.
		for (AlertSetupDetail detail : app.retrieveServerAlerts()) {
			if ("BelviLia".equals(detail.getType())) {
				return detail.getCondition();
			}
		}
		return null;
	}

	private void waitForServerAlertCity(final String city) throws Exception {
		// Polls the server until it holds the city, then requires the app's value and the saved
		// preference to agree with it.
		JobSupport.waitFor("server alert city " + city, new Callable<Boolean>() {
			public Boolean call() {
				return city.equals(serverAlertCity());
			}
		});
		assertEquals(city, app.getWeatherAlertCity());
		assertEquals(city, app.getSharedPreferences("NS_AppManifest_cookie", Context.MODE_PRIVATE).getString("WeatherAlertCity", null));
	}

	@Test
	public void alertCityPickedSavedAndMovedWhenDeleted() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		app = (NorleZoApp) activity.getApplication();
		// At launch the alert city is Wichita, the locked first row.
		assertEquals("KSWICH", app.getWeatherAlertCity());
		ManageLocationsActivity editor = openEditLocations(activity, "Local", MenuActivity.class, R.id.menu_item_list, 1);

		// Alert-city mode: Save shows, the search box hides, and the checkmark marks the current
		// alert city.
		editor.getView().findViewById(R.id.notificationCityBtn).performClick();
		View save = activity.findViewById(R.id.nav_save_btn);
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals(View.GONE, editor.getView().findViewById(R.id.searchcontainer).getVisibility());
		assertEquals(View.VISIBLE, JobSupport.row(list, 0).findViewById(R.id.checkmark).getVisibility());
		assertEquals(View.GONE, JobSupport.row(list, 1).findViewById(R.id.checkmark).getVisibility());
		// The tap only moves the checkmark; nothing reaches the server until Save.
		JobSupport.tapRow(list, 1);
		assertEquals(View.GONE, JobSupport.row(list, 0).findViewById(R.id.checkmark).getVisibility());
		assertEquals(View.VISIBLE, JobSupport.row(list, 1).findViewById(R.id.checkmark).getVisibility());
		save.performClick();
		waitForServerAlertCity("KSHUTC");
		// After the save, the screen leaves alert-city mode.
		assertEquals(View.GONE, save.getVisibility());
		assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.searchcontainer).getVisibility());

		// Deleting the alert city hands the alerts to the locked city.
		JobSupport.row(list, 1).findViewById(R.id.item_accessory).performClick();
		JobSupport.waitForDialog("Delete Location?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The server and the app both fall back to Wichita.
		waitForServerAlertCity("KSWICH");
		assertEquals(Arrays.asList("Wichita, KS", "Salina, KS"), rows());
	}

	/**
	 * Puts the city table the app ships in its database (absent from the sources) in place before
	 * the start: the cities of the station's city list.
	 */
	@Test
	public void findACitySearchesLocalDatabaseAndAddsPick() throws Exception {
		final LaunchActivity activity = JobSupport.launch();
		app = (NorleZoApp) activity.getApplication();
		SearchLocationActivity finder = JobSupport.openFromMore(activity, "Find a City", SearchLocationActivity.class);
		list = (ListView) finder.getView().findViewById(R.id.item_list);
		search = (EditText) finder.getView().findViewById(R.id.loc_search_text);
		View searchButton = finder.getView().findViewById(R.id.search_btn);

		// Two letters start no search, so the list never gets an adapter.
		search.setText("Do");
		searchButton.performClick();
		assertNull("fewer than 3 letters: no search", list.getAdapter());

		search.setText("Zzz");
		searchButton.performClick();
		// No match gives a single "No Results" row that cannot be tapped.
		assertEquals(Arrays.asList("No Results"), rows());
		assertFalse(list.getAdapter().isEnabled(0));

		search.setText("Kan");
		searchButton.performClick();
		assertEquals(Arrays.asList("Kansas City, KS", "Kansas City, MO"), rows());
		// Picking Kansas City, MO appends it as the fourth saved city.
		JobSupport.tapRow(list, 1);
		assertEquals("MOKANS", app.getLocations().get(3).getLocationID());
		assertEquals(Arrays.asList("KSWICH", "KSHUTC", "KSSALI", "MOKANS"), saved());
		// After a pick, the finder leaves the top of the display stack.
		JobSupport.waitFor("search closed", new Callable<Boolean>() {
			public Boolean call() {
				return !(StartExample.rootDisplay(activity) instanceof SearchLocationActivity);
			}
		});
		JobSupport.waitForWeatherConditions(app);
		// The picked city's conditions load like those of a city added in Edit Locations.
		assertTrue(app.getLocations().get(3).getLocationData().containsKey("WxCurrentConditions"));
	}
}

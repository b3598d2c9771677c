package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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

	private NorleZoApp app;
	private ListView list;
	private EditText search;

	@Before
	public void startServer() {
		StubServer.start();
	}

	private void waitForConditionsLoaded() throws Exception {
		T4Support.waitFor("conditions loaded", new Callable<Boolean>() {
			public Boolean call() {
				return app.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	private void edit(ManageLocationsActivity editor) throws Exception {
		list = (ListView) editor.getView().findViewById(R.id.item_list);
		search = (EditText) editor.getView().findViewById(R.id.loc_search_text);
		waitForConditionsLoaded();
	}

	private List<String> rows() {
		return T4Support.rowTexts(list, R.id.item_text);
	}

	private List<String> saved() {
		List<String> ids = new ArrayList<String>();
		NSDatabase db = new NSDatabase(app);
		for (Location l : db.retrieveLocations()) {
			ids.add(l.getLocationID());
		}
		return ids;
	}

	private void searchFor(String text) {
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private ListView results() {
		return (ListView) T4Support.latestDialog().findViewById(R.id.search_item_list);
	}

	@Test
	public void editLocationsSearchesAddsSortsAndDeletes() throws Exception {
		LaunchActivity activity = T4Support.launch();
		app = (NorleZoApp) activity.getApplication();
		T4Support.tapIcon(activity, "Weather");
		BelviLiaActivity weather = T4Support.waitForTop(activity, BelviLiaActivity.class);
		ListView cities = (ListView) weather.getView().findViewById(R.id.cities_list);
		T4Support.idle(1100);
		T4Support.row(cities, 0).findViewById(R.id.header_more_btn).performClick();
		ManageLocationsActivity editor = T4Support.waitForTop(activity, ManageLocationsActivity.class);
		edit(editor);
		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Salina, KS"), rows());
		assertEquals(R.drawable.icon_padlock, Shadows.shadowOf(T4Support.row(list, 0).findViewById(R.id.item_accessory).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.delete_normal_btn, Shadows.shadowOf(T4Support.row(list, 1).findViewById(R.id.item_accessory).getBackground()).getCreatedFromResId());

		search.setText("Ne");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Please enter at least 3 characters of the city's name.", T4Support.message(T4Support.waitForAlert("Minimum Character Entry")));

		searchFor("Newt");
		assertEquals(Arrays.asList("Newton, KS"), T4Support.rowTexts(results(), R.id.item_text));
		results().performItemClick(T4Support.row(results(), 0), 0, 0);
		// The new city's conditions are loading: no other search until they are in.
		searchFor("Salina");
		T4Support.waitForAlert("Unable to add new cities");
		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Salina, KS", "Newton, KS"), rows());
		assertEquals(Arrays.asList("KSWICH", "KSHUTC", "KSSALI", "KSNEWT"), saved());

		waitForConditionsLoaded();
		assertTrue(app.getLocations().get(3).getLocationData().containsKey("WxCurrentConditions"));
		searchFor("Salina");
		T4Support.tapRow(results(), 0);
		AlertDialog duplicate = T4Support.waitForAlert("Cannot Add Location");
		assertEquals("This location is already being shown in your cities list.", T4Support.message(duplicate));
		searchFor("Zzz");
		T4Support.waitForAlert("No Results Found");
		assertEquals(4, app.getLocations().size());

		T4Support.row(list, 3).findViewById(R.id.sort_up_btn).performClick();
		assertEquals(Arrays.asList("Wichita, KS", "Hutchinson, KS", "Newton, KS", "Salina, KS"), rows());
		assertEquals(Arrays.asList("KSWICH", "KSHUTC", "KSNEWT", "KSSALI"), saved());
		// The saved change reloads the weather list's conditions: no delete meanwhile.
		T4Support.row(list, 1).findViewById(R.id.item_accessory).performClick();
		T4Support.waitForAlert("Cannot Delete Location");

		waitForConditionsLoaded();
		T4Support.row(list, 1).findViewById(R.id.item_accessory).performClick();
		AlertDialog delete = T4Support.waitForAlert("Delete Location?");
		assertEquals("Are you sure you want to delete location 'Hutchinson, KS'?", T4Support.message(delete));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Wichita, KS", "Newton, KS", "Salina, KS"), rows());
		assertEquals(Arrays.asList("KSWICH", "KSNEWT", "KSSALI"), saved());

		// Searching within another country.
		editor.getView().findViewById(R.id.country_btn).performClick();
		ListView countries = (ListView) T4Support.latestDialog().findViewById(R.id.search_item_list);
		ManageLocationsActivity.CountryAdapter byCode = (ManageLocationsActivity.CountryAdapter) countries.getAdapter();
		assertEquals(View.VISIBLE, T4Support.row(countries, byCode.getItem("US")).findViewById(R.id.checkmark).getVisibility());
		T4Support.tapRow(countries, byCode.getItem("CA"));
		assertEquals("Searching within Canada", String.valueOf(search.getHint()));
		assertEquals("CA", app.getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE).getString("WeatherSearchCountry", null));
		waitForConditionsLoaded();
		searchFor("Win");
		assertEquals(Arrays.asList("Winnipeg, MB"), T4Support.rowTexts(results(), R.id.item_text));
	}

	/** The weather alert city the station's server holds for this device. */
	private String serverAlertCity() {
		for (AlertSetupDetail detail : app.retrieveServerAlerts()) {
			if ("BelviLia".equals(detail.getType())) {
				return detail.getCondition();
			}
		}
		return null;
	}

	private void waitForServerAlertCity(final String city) throws Exception {
		T4Support.waitFor("server alert city " + city, new Callable<Boolean>() {
			public Boolean call() {
				return city.equals(serverAlertCity());
			}
		});
		assertEquals(city, app.getWeatherAlertCity());
		assertEquals(city, app.getSharedPreferences("NS_AppManifest_cookie", Context.MODE_PRIVATE).getString("WeatherAlertCity", null));
	}

	@Test
	public void alertCityPickedSavedAndMovedWhenDeleted() throws Exception {
		LaunchActivity activity = T4Support.launch();
		app = (NorleZoApp) activity.getApplication();
		assertEquals("KSWICH", app.getWeatherAlertCity());
		T4Support.tapIcon(activity, "Local");
		MenuActivity menu = T4Support.waitForTop(activity, MenuActivity.class);
		ListView menuList = (ListView) menu.getView().findViewById(R.id.menu_item_list);
		T4Support.idle(1100);
		T4Support.row(menuList, 1).findViewById(R.id.header_more_btn).performClick();
		ManageLocationsActivity editor = T4Support.waitForTop(activity, ManageLocationsActivity.class);
		edit(editor);

		editor.getView().findViewById(R.id.notificationCityBtn).performClick();
		View save = activity.findViewById(R.id.nav_save_btn);
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals(View.GONE, editor.getView().findViewById(R.id.searchcontainer).getVisibility());
		assertEquals(View.VISIBLE, T4Support.row(list, 0).findViewById(R.id.checkmark).getVisibility());
		assertEquals(View.GONE, T4Support.row(list, 1).findViewById(R.id.checkmark).getVisibility());
		T4Support.tapRow(list, 1);
		assertEquals(View.GONE, T4Support.row(list, 0).findViewById(R.id.checkmark).getVisibility());
		assertEquals(View.VISIBLE, T4Support.row(list, 1).findViewById(R.id.checkmark).getVisibility());
		save.performClick();
		waitForServerAlertCity("KSHUTC");
		assertEquals(View.GONE, save.getVisibility());
		assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.searchcontainer).getVisibility());

		// Deleting the alert city hands the alerts to the locked city.
		T4Support.row(list, 1).findViewById(R.id.item_accessory).performClick();
		T4Support.waitForAlert("Delete Location?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForServerAlertCity("KSWICH");
		assertEquals(Arrays.asList("Wichita, KS", "Salina, KS"), rows());
	}

	/**
	 * Puts the city table the app ships in its database (absent from the sources) in place before
	 * the start: the cities of the station's city list.
	 */
	@Test
	public void findACitySearchesLocalDatabaseAndAddsPick() throws Exception {
		final LaunchActivity activity = T4Support.launch();
		app = (NorleZoApp) activity.getApplication();
		T4Support.tapIcon(activity, "More");
		T4Support.tapIcon(activity, "Find a City");
		SearchLocationActivity finder = T4Support.waitForTop(activity, SearchLocationActivity.class);
		list = (ListView) finder.getView().findViewById(R.id.item_list);
		search = (EditText) finder.getView().findViewById(R.id.loc_search_text);
		View searchButton = finder.getView().findViewById(R.id.search_btn);

		search.setText("Do");
		searchButton.performClick();
		assertNull("fewer than 3 letters: no search", list.getAdapter());

		search.setText("Zzz");
		searchButton.performClick();
		assertEquals(Arrays.asList("No Results"), rows());
		assertFalse(list.getAdapter().isEnabled(0));

		search.setText("Kan");
		searchButton.performClick();
		assertEquals(Arrays.asList("Kansas City, KS", "Kansas City, MO"), rows());
		T4Support.idle(1100);
		T4Support.tapRow(list, 1);
		assertEquals("MOKANS", app.getLocations().get(3).getLocationID());
		assertEquals(Arrays.asList("KSWICH", "KSHUTC", "KSSALI", "MOKANS"), saved());
		T4Support.waitFor("search closed", new Callable<Boolean>() {
			public Boolean call() {
				return !(StartExample.rootDisplay(activity) instanceof SearchLocationActivity);
			}
		});
		waitForConditionsLoaded();
		assertTrue(app.getLocations().get(3).getLocationData().containsKey("WxCurrentConditions"));
	}
}

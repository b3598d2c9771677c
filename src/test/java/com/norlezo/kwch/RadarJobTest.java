/*
 * Exercises the weather radar screen against stub feed and weather servers. openRadar launches the
 * app, taps a Weather-tab city and builds the radar activity from the Intent that tap started. It
 * stores the app, the activity and its map in fields that layer, pins, card and timestamp read
 * afterwards, so every UI test must call it first. The remaining tests drive the map with
 * synthetic touches, the options menu through onMenuItemSelected, and the cities pane through its
 * buttons and search box. Static MyWxMobileApp settings and server handlers changed by a test are
 * put back in finally blocks.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.belvilia.myweather.FetchAgent;
import com.belvilia.myweather.MyWxMobileApp;
import com.belvilia.myweather.WeatherOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.display.BelviLiaActivity;
import com.norlezo.common.display.WxCRadarActivity;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.model.Location;
import com.norlezo.common.network.DataCache;
import com.norlezo.common.network.WeatherProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import stubserver.StubServer;
import stubserver.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J12: the radar map opened from a Weather-tab city: weather layer with time stamp, pins and
 * city card, the loop, panning, long-press to add the nearest city, the cities pane (search, add,
 * delete, sort) and the options menu (layer, contrast, map type, units).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarJobTest {

	/**
	 * A time stamp such as "Mon 09:05 AM": three word characters, a two-digit hour and minute, and
	 * AM or PM.
	 */
	private static final String TIME = "\\w{3} \\d\\d:\\d\\d [AP]M";

	/**
	 * These are set by openRadar and shared by the helpers below. menu is set only by the
	 * options-menu test, for select().
	 */
	private NorleZoApp app;
	private WxCRadarActivity radar;
	private MapView map;
	private Menu menu;

	@Before
	public void startServer() {
		StubServer.start();
	}

	/** Weather tab, tap the city row, and the radar activity the tap started. */
	private void openRadar(int row) throws Exception {
		LaunchActivity activity = JobSupport.launch();
		app = (NorleZoApp) activity.getApplication();
		JobSupport.tapIcon(activity, "Weather");
		BelviLiaActivity weather = JobSupport.waitForTop(activity, BelviLiaActivity.class);
		ListView list = (ListView) weather.getView().findViewById(R.id.cities_list);
		JobSupport.row(list, row).findViewById(R.id.city_item).performClick();
		// Robolectric records the Intent that the city tap started instead of running it. setup()
		// then takes the radar activity through its creation and resume calls.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		radar = Robolectric.buildActivity(WxCRadarActivity.class, intent).setup().get();
		map = (MapView) radar.findViewById(R.id.nsMapview);
		// Any weather layer will do here, as no earlier one is given.
		waitForLayer(null);
		// The weather pane opens collapsed; a tap on its pull-up handle shows the city card.
		View handle = radar.findViewById(R.id.pull_up_img_container);
		// Down and up at the same time and point make a tap on the handle.
		long now = SystemClock.uptimeMillis();
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		// The card index equals the tapped row, since cards follow the order of the app's
		// locations.
		waitForCard(row, app.getLocations().get(row).getFormattedName());
		JobSupport.waitForWeatherConditions(app);
	}

	/** Waits for a weather layer other than the given one, with its time stamp. */
	private WeatherOverlay waitForLayer(final WeatherOverlay previous) throws Exception {
		JobSupport.waitFor("weather layer", new Callable<Boolean>() {
			public Boolean call() {
				WeatherOverlay layer = layer();
				return layer != null && layer != previous && timestamp().matches(TIME);
			}
		});
		return layer();
	}

	private WeatherOverlay layer() {
		// Iterates over a copy, so changes to the map's overlay list made during the loop cannot
		// disturb it. Returns the first WeatherOverlay found, or null if there is none.
		for (Overlay o : new ArrayList<Overlay>(map.getOverlays())) {
			if (o instanceof WeatherOverlay) {
				return (WeatherOverlay) o;
			}
		}
		return null;
	}

	/** Number of pins: the overlay drawn after the weather layer. */
	private int pins() {
		List<Overlay> overlays = map.getOverlays();
		// Assumes the last overlay is an ItemizedOverlay. Any other overlay there makes the cast
		// fail.
		return ((com.google.android.maps.ItemizedOverlay<?>) overlays.get(overlays.size() - 1)).size();
	}

	private String timestamp() {
		return JobSupport.text(radar.getWindow().getDecorView(), R.id.play_bar_timestamp);
	}

	private View card(int idx) {
		// Pages are tagged "pageView_" plus the location index, so card(3) finds "pageView_3".
		// findViewWithTag returns null while no such page exists.
		return ((ViewPager) radar.findViewById(R.id.cityWeatherContentPager)).findViewWithTag("pageView_" + idx);
	}

	private void waitForCard(final int idx, final String name) throws Exception {
		JobSupport.waitFor("card " + name, new Callable<Boolean>() {
			public Boolean call() {
				// The card counts as ready once it shows the name and a whole-number temperature
				// with a degree sign, as in "72°".
				return name.equals(JobSupport.text(card(idx), R.id.locationName))
						&& JobSupport.text(card(idx), R.id.currentTemp).matches("-?\\d+\u00B0");
			}
		});
	}

	/**
	 * Every synthetic event uses the current uptime as both down time and event time.
	 */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Row 1 opens Hutchinson, and the three saved cities give 3 pins. Play first shows the padded
	 * "Loading..." text. The loop is accepted once three distinct time stamps have appeared.
	 */
	@Test
	public void radarShowsLayerPinsAndCardThenLoops() throws Exception {
		openRadar(1);
		Location hutchinson = app.getLocations().get(1);
		assertEquals(3, pins());
		WeatherJobTest.assertServerTemp(hutchinson, JobSupport.text(card(1), R.id.currentTemp));
		assertEquals(R.drawable.wxc_radar_legend, Shadows.shadowOf(radar.findViewById(R.id.radar_legend).getBackground()).getCreatedFromResId());

		radar.findViewById(R.id.play_button).performClick();
		assertEquals("Loading...     ", timestamp());
		final File cacheDir = app.getDataCache().getCacheDir();
		final List<String> shown = new ArrayList<String>();
		JobSupport.waitFor("loop frames", new Callable<Boolean>() {
			public Boolean call() {
				String t = timestamp();
				if (t.matches(TIME) && !shown.contains(t)) {
					shown.add(t);
				}
				return shown.size() >= 3;
			}
		});
		// The newest 9 radar frames were saved and are shown in turn.
		assertTrue(new File(cacheDir, DataCache.cacheFileName("RadarImage_8")).exists());
		assertFalse(new File(cacheDir, DataCache.cacheFileName("RadarImage_9")).exists());
		// The second click stops the loop. The time stamp is read after 300 ms and must be
		// unchanged 1200 ms later.
		radar.findViewById(R.id.play_button).performClick();
		JobSupport.idleFor(300);
		String stopped = timestamp();
		JobSupport.idleFor(1200);
		assertEquals(stopped, timestamp());

		// Refresh: a new layer and every city's weather again; the button shows pressed meanwhile.
		final View refresh = radar.findViewById(R.id.refresh_button);
		WeatherOverlay beforeRefresh = layer();
		refresh.performClick();
		assertEquals(R.drawable.wxc_refresh_pressed_button, Shadows.shadowOf(refresh.getBackground()).getCreatedFromResId());
		waitForLayer(beforeRefresh);
		JobSupport.waitFor("refresh done", new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(refresh.getBackground()).getCreatedFromResId() == R.drawable.wxc_refresh_button;
			}
		});
	}

	/**
	 * The test covers three long presses. The first adds Newton as city 3 with a fourth pin and
	 * moves to its page. The second, 50 px left and 30 px below the Newton pin, is refused with no
	 * new pin or location. The third is held for three real seconds on El Dorado while refresh has
	 * cleared the layers; it still adds city 4, and a fifth pin appears once a layer is back.
	 */
	@Test
	public void panAndLongPressAddNearestCityOnceOnly() throws Exception {
		openRadar(0);
		// Pan north (finger dragged down) until Newton, north of Wichita, is in view; the layer reloads.
		GeoPoint newton = new GeoPoint(38046700, -97345000);
		WeatherOverlay before = layer();
		int x = map.getWidth() / 2 + 60;
		// At most five drags are made, each starting at a tenth of the height and going down by
		// half the height. With a height of 800, each drag runs from y 80 to 480.
		for (int i = 0; i < 5 && map.getProjection().toPixels(newton, null).y < map.getHeight() / 3; i++) {
			int from = map.getHeight() / 10;
			touch(MotionEvent.ACTION_DOWN, x, from);
			touch(MotionEvent.ACTION_MOVE, x, from + 20);
			touch(MotionEvent.ACTION_MOVE, x, from + map.getHeight() / 2);
			touch(MotionEvent.ACTION_UP, x, from + map.getHeight() / 2);
		}
		assertTrue(map.getProjection().toPixels(newton, null).y >= map.getHeight() / 3);
		assertNotSame(before, waitForLayer(before));

		Point p = map.getProjection().toPixels(newton, null);
		// The finger stays down until the Newton card has appeared, which makes this a long press.
		// Lifting it earlier would not count as one.
		touch(MotionEvent.ACTION_DOWN, p.x, p.y);
		waitForCard(3, "Newton, KS");
		touch(MotionEvent.ACTION_UP, p.x, p.y);
		assertEquals("KSNEWT", app.getLocations().get(3).getLocationID());
		assertEquals(4, pins());
		assertEquals(3, ((ViewPager) radar.findViewById(R.id.cityWeatherContentPager)).getCurrentItem());

		// Again beside the new Newton pin (the map is now centred on it).
		JobSupport.waitForWeatherConditions(app);
		JobSupport.idleFor(800);
		p = map.getProjection().toPixels(newton, null);
		touch(MotionEvent.ACTION_DOWN, p.x - 50, p.y + 30);
		AlertDialog refused = JobSupport.waitForDialog("Cannot Add Location");
		touch(MotionEvent.ACTION_UP, p.x - 50, p.y + 30);
		assertEquals("Same weather location exists in your cities list", JobSupport.dialogMessage(refused));
		assertEquals(4, app.getLocations().size());
		assertEquals(4, pins());

		// Refresh while the loop plays clears the layers; a long press on El Dorado before they are back.
		JobSupport.idleFor(800);
		radar.findViewById(R.id.play_button).performClick();
		radar.findViewById(R.id.refresh_button).performClick();
		p = map.getProjection().toPixels(new GeoPoint(37817200, -96862300), null);
		touch(MotionEvent.ACTION_DOWN, p.x, p.y);
		// A real sleep, so the press lasts three seconds of wall time while the refresh runs.
		Thread.sleep(3000);
		touch(MotionEvent.ACTION_UP, p.x, p.y);
		waitForCard(4, "El Dorado, KS");
		waitForLayer(null);
		assertEquals(5, pins());
	}

	@Test
	public void tileFetchKeepsAnUnscaledTileAndRefusesABodyThatIsNoImage() throws Exception {
		// weatherLayerScaleDown is static, so it is forced to 1 for one fetch and restored in
		// finally for later tests. A body that is no image must raise IOException, otherwise
		// fail() ends the test.
		FetchAgent fetch = new FetchAgent();
		int scale = MyWxMobileApp.weatherLayerScaleDown;
		MyWxMobileApp.weatherLayerScaleDown = 1;
		try {
			assertFalse(fetch.loadBitmap("http://feeds.alerts-host.example/img/defaultthumb.png?w=80&h=60").isRecycled());
		} finally {
			MyWxMobileApp.weatherLayerScaleDown = scale;
		}
		try {
			fetch.loadBitmap("http://feeds.alerts-host.example/web/station-info.html");
			fail("no image");
		} catch (IOException expected) {
		}
	}

	/**
	 * The test covers the cities pane from search to sort. "Do" has only 2 characters, below the
	 * minimum of 3, so it is refused. The Dodge result becomes city 3, giving 4 rows and 4 pins,
	 * and a search made while its conditions load is refused.
	 */
	@Test
	public void citiesPaneSearchesAddsDeletesAndSorts() throws Exception {
		openRadar(0);
		radar.findViewById(R.id.cities_button).performClick();
		View pane = radar.findViewById(R.id.citiesListContainer);
		ListView list = (ListView) pane.findViewById(R.id.item_list);
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals("Wichita, KS", JobSupport.rowText(list, 0, R.id.item_text));
		assertEquals(View.GONE, JobSupport.row(list, 0).findViewById(R.id.item_accessory).getVisibility());

		EditText search = (EditText) pane.findViewById(R.id.loc_search_text);
		search.setText("Do");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Please enter at least 3 characters of the city's name.", JobSupport.dialogMessage(JobSupport.waitForDialog("Minimum Character Entry")));

		JobSupport.search(search, "Dodge");
		ListView results = JobSupport.searchDialogList();
		assertEquals("Dodge City, KS", JobSupport.rowText(results, 0, R.id.item_text));
		results.performItemClick(JobSupport.row(results, 0), 0, 0);
		// Its conditions are still loading: no further search yet.
		JobSupport.search(search, "Salina");
		JobSupport.waitForDialog("Unable to add new cities");
		assertEquals("Dodge City, KS", app.getLocations().get(3).getFormattedName());
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(4, pins());

		JobSupport.waitForWeatherConditions(app);
		// The search box still holds "Salina", already city 2, so picking its first result is
		// refused and the count stays at 4.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		JobSupport.tapRow(JobSupport.searchDialogList(), 0);
		assertEquals("This location is already being shown in your cities list.", JobSupport.dialogMessage(JobSupport.waitForDialog("Cannot Add Location")));
		assertEquals(4, app.getLocations().size());

		// Salina (row 2) selected, then Hutchinson before it deleted: Salina stays selected, now page 1.
		JobSupport.row(list, 2).findViewById(R.id.item_text).performClick();
		// The cities button is pressed again before the delete accessory of row 1 is tapped.
		radar.findViewById(R.id.cities_button).performClick();
		JobSupport.row(list, 1).findViewById(R.id.item_accessory).performClick();
		AlertDialog delete = JobSupport.waitForDialog("Delete Location?");
		assertEquals("Are you sure you want to delete location 'Hutchinson, KS'?", JobSupport.dialogMessage(delete));
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks so that the deletion has reached the list, the pins
		// and the pager.
		ShadowLooper.idleMainLooper();
		// After deleting Hutchinson, Wichita, Salina and Dodge City remain, so Salina moves from
		// page 2 to page 1. Moving Dodge City (row 2) up then gives the asserted order.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(3, pins());
		assertEquals(1, ((ViewPager) radar.findViewById(R.id.cityWeatherContentPager)).getCurrentItem());

		JobSupport.row(list, 2).findViewById(R.id.sort_up_btn).performClick();
		List<String> order = JobSupport.rowTexts(list, R.id.item_text);
		assertEquals("[Wichita, KS, Dodge City, KS, Salina, KS]", order.toString());
		assertEquals("KSDODG", app.getLocations().get(1).getLocationID());
		// The pins follow the new order.
		List<Overlay> overlays = map.getOverlays();
		GeoPoint pin = ((com.google.android.maps.ItemizedOverlay<?>) overlays.get(overlays.size() - 1)).getItem(1).getPoint();
		// Pin latitudes are in microdegrees, so dividing by 1E6 allows comparison in degrees
		// within 0.001.
		assertEquals(app.getLocations().get(1).getLatitude(), pin.getLatitudeE6() / 1E6, 0.001);
	}

	@Test
	public void alertDetailsShowTimesGivenWithAnOffset() throws Exception {
		openRadar(0);
		WxAlerts alerts = new WxAlerts();
		// The alert times carry a -06:00 offset. The details pattern fixes only the year and the
		// digit layout, so the assertion holds in any time zone.
		alerts.parse(new ByteArrayInputStream(("<alerts><alert key=\"1\" name=\"Wind Advisory\" textid=\"t1\""
				+ " issue-utc=\"2026-12-16T09:00-06:00\" expire-utc=\"2026-12-16T15:00-06:00\"/>"
				+ "<texts><text id=\"t1\">Winds.</text></texts></alerts>").getBytes("UTF-8")));
		// The parsed alerts are put straight into location 0's data under "WxAlerts", where the
		// card's alerts view reads them.
		app.getLocations().get(0).getLocationData().put("WxAlerts", alerts);
		card(0).findViewById(R.id.alertsContent).performClick();
		View details = radar.findViewById(R.id.weatherDetailsContainer);
		assertTrue(JobSupport.text(details, R.id.alert_issued_txt).matches("Issued \\d\\d/\\d\\d/2026 \\d\\d:\\d\\d [AP]M"));
		assertTrue(JobSupport.text(details, R.id.alert_expire_txt).matches("Expires \\d\\d/\\d\\d/2026 \\d\\d:\\d\\d [AP]M"));
	}

	@Test
	public void refreshEndsWhileANewCityLoadsForLong() throws Exception {
		openRadar(0);
		final WeatherServer weather = new WeatherServer();
		// Every forecast request is held for 15 seconds before the normal weather handler answers.
		// The finally block re-registers the plain handler, so later tests get undelayed answers.
		StubServer.register("api.forecastfeed.example", "/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getRawQuery().contains("datatype=forecast")) {
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
					}
				}
				weather.handle(exchange);
			}
		});
		try {
			radar.findViewById(R.id.cities_button).performClick();
			JobSupport.search((EditText) radar.findViewById(R.id.loc_search_text), "Dodge");
			ListView results = JobSupport.searchDialogList();
			results.performItemClick(JobSupport.row(results, 0), 0, 0);
			final View refresh = radar.findViewById(R.id.refresh_button);
			refresh.performClick();
			// Ten seconds on Dodge City's forecast, then the refresh gives up and may be pressed again.
			JobSupport.waitFor("refresh ended", new Callable<Boolean>() {
				public Boolean call() {
					return Shadows.shadowOf(refresh.getBackground()).getCreatedFromResId() == R.drawable.wxc_refresh_button;
				}
			});
			JobSupport.waitForWeatherConditions(app);
		} finally {
			StubServer.register("api.forecastfeed.example", "/", weather);
		}
	}

	/** A choice in the radar's options menu, as the window reports it. */
	private void select(int id) {
		radar.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	@Test
	public void optionsMenuChangesLayerContrastMapTypeAndUnits() throws Exception {
		openRadar(0);
		// A PopupMenu is used only to obtain a Menu instance. The activity's create and prepare
		// callbacks fill it and set item visibility, and select() then looks items up in it.
		menu = new PopupMenu(radar, map).getMenu();
		radar.onCreateOptionsMenu(menu);
		radar.onPrepareOptionsMenu(menu);
		assertTrue("radar layer offered to a US station", menu.findItem(R.id.radarOpt).isVisible());

		WeatherOverlay radarLayer = layer();
		select(R.id.satelliteOpt);
		waitForLayer(radarLayer);
		// Choosing satellite installs a new layer, stores overlay id "1" in NorleZoPrefs and swaps
		// the legend drawable.
		assertEquals("1", radar.getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE).getString("WeatherCachedOverlayId", null));
		assertEquals(R.drawable.wxc_clouds_legend, Shadows.shadowOf(radar.findViewById(R.id.radar_legend).getBackground()).getCreatedFromResId());

		select(R.id.highContrastOpt);
		// Contrast choices set the static overlayAlpha directly: 190 for high and 100 for medium.
		assertEquals(190, MyWxMobileApp.overlayAlpha);
		select(R.id.mediumContrastOpt);
		assertEquals(100, MyWxMobileApp.overlayAlpha);

		select(R.id.roadMapOpt);
		assertFalse(map.isSatellite());
		select(R.id.hybridMapOpt);
		assertTrue(map.isSatellite());

		// This is the stored reading before any unit change, taken as the reference for both unit
		// checks.
		double fahrenheit = ((WxCurrentConditions) app.getLocations().get(0).getLocationData().get("WxCurrentConditions")).get(0).getTemperature();
		select(R.id.metricUnitsOpt);
		ShadowLooper.idleMainLooper();
		try {
			assertEquals("metric", radar.getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE).getString("wxUnitType", null));
			// Math.round returns a long, so the expected text has no decimals; a converted value
			// of 9.6 would read "10°".
			assertEquals(Math.round(WeatherProvider.convertFahrenheitToCelsius(fahrenheit)) + "\u00B0", JobSupport.text(card(0), R.id.currentTemp));
		} finally {
			// English units are restored in finally, because unitType is static and the choice is
			// also stored in the preferences.
			select(R.id.englishUnitsOpt);
		}
		ShadowLooper.idleMainLooper();
		assertEquals("english", MyWxMobileApp.unitType);
		assertEquals(Math.round(fahrenheit) + "\u00B0", JobSupport.text(card(0), R.id.currentTemp));
	}
}

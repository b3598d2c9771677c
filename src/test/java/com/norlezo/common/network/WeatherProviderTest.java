/*
 * Runs WeatherProvider updates against StubServer, which is started once for the class, and
 * WeatherIconManager lookups under a chosen clock zone. setUp gives each test an initialized app
 * with an auth token. Each update test then calls updateCurrentConditionsOnSameThread and checks
 * which keys are left in the Location's data map. Tests that change JVM-wide defaults (locale,
 * cookie handler, time zone) put them back in finally blocks so later tests are not affected.
 */
package com.norlezo.common.network;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.model.Location;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubserver.StationServices;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * WeatherProvider's updates of a location against the weather server replacement, and the icons
 * WeatherIconManager picks by the hour.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

	private NorleZoApp mApp;

	@BeforeClass
	public static void startServer() {
		// Static, so the server is up before the first setUp and is shared by every test.
		StubServer.start();
	}

	@Before
	public void setUp() {
		mApp = (NorleZoApp) RuntimeEnvironment.getApplication();
		mApp.initialize("63", null);
		// The token is made from the same "63" passed to initialize above, and it is set before
		// any test updates a location.
		mApp.getWeatherProvider().setWxCAuthToken(StationServices.passkeyFor("63", "test-device"));
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location();
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void feedsAreAskedForWithDecimalPointsWhateverTheLocale() throws Exception {
		// The query of each request as it is sent.
		final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
		CookieHandler cookies = CookieHandler.getDefault();
		// java.net's HTTP connections ask the default CookieHandler for cookies with each
		// request's URI before sending, so this handler sees each request of the update and
		// records its query. It adds no cookies and drops any it is given.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				queries.add(uri.getRawQuery());
				return Collections.emptyMap();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		Locale locale = Locale.getDefault();
		try {
			// German formatting writes a decimal comma, so a coordinate formatted with the default
			// locale would read 37,687200 and fail the check below.
			Locale.setDefault(Locale.GERMANY);
			Location wichita = location(37.6872, -97.3301);
			mApp.getWeatherProvider().updateCurrentConditionsOnSameThread(mApp, wichita);
			assertNotNull(wichita.getLocationData().get("WxHourly"));
		} finally {
			Locale.setDefault(locale);
			CookieHandler.setDefault(cookies);
		}
		// One update sends four requests. Each must carry the coordinates with a point and six
		// decimals, with "&" on both sides so they stand as whole parameters.
		assertEquals(4, queries.size());
		for (String query : queries) {
			assertTrue(query, query.contains("&lat=37.687200&lon=-97.330100&"));
		}
	}

	@Test
	public void alertsThatAreNoLongerIssuedAreDropped() {
		// The server issues alerts at Wichita and none at Hutchinson.
		Location location = location(37.6872, -97.3301);
		mApp.getWeatherProvider().updateCurrentConditionsOnSameThread(mApp, location);
		assertNotNull(location.getLocationData().get("WxAlerts"));

		location.setLatitude(38.0608);
		location.setLongitude(-97.9298);
		// The same Location is updated again at the new place, so an alerts key kept from the
		// first update would fail the next check.
		mApp.getWeatherProvider().updateCurrentConditionsOnSameThread(mApp, location);
		assertFalse(location.getLocationData().containsKey("WxAlerts"));
		// Current conditions are present, so the second update did run and only the alerts went
		// away.
		assertNotNull(location.getLocationData().get("WxCurrentConditions"));
	}

	@Test
	public void numericIconsAreNightIconsAtTwoInTheMorning() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone where it is now two o'clock at night
			int offset = (int) ((26 - System.currentTimeMillis() / 3600000L % 24) % 24);
			// Offsets above 12 become negative, so the zone stays within GMT-11 to GMT+12. For
			// example, h = 13 gives 13, which turns into -11 and "GMT-11:00", while 6 gives
			// "GMT+06:00".
			TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
			assertEquals(R.drawable.wxc_clear_night, WeatherIconManager.getSmallIcon("1"));
			assertEquals(R.drawable.wxc_clear_large_night, WeatherIconManager.getLargeIconSelect(1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}

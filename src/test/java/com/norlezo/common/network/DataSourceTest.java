/*
 * Integration tests of DataSource against a StubServer started once for the class, with the
 * Robolectric application initialized before each test. Most tests fetch the manifest first to
 * open a session. The tests check the session dates and their round trip through the preferences
 * MainActivity writes, and conditional fetches that return null when nothing changed. They also
 * check null or code 0 on failure, alert choices and chunked uploads that the server keeps, and
 * that DataCache writes no file when a fetch brings nothing.
 */
package com.norlezo.common.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AppManifest;
import com.norlezo.common.feed.manifest.ads.AdResponse;
import com.norlezo.common.model.AlertSetupDetail;
import com.norlezo.common.model.ServiceResponse;
import com.norlezo.common.model.UGCUpload;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import stubserver.StationServices;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DataSource against the server replacement: the session a manifest answer carries and its
 * restoring from the preferences MainActivity writes, conditional requests answered "not
 * modified" (null), failed fetches, and the station services that keep what is sent to them;
 * and what DataCache keeps when a fetch brings nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	private static final String APP_ID = "63";
	private NorleZoApp mApp;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		mApp = (NorleZoApp) RuntimeEnvironment.getApplication();
		mApp.initialize(APP_ID, null);
	}

	private static String deviceId() {
		// Random on every call, so tests do not share a device ID.
		return "test-device-" + Long.toHexString(new Random().nextLong());
	}

	@Test
	public void sessionIsTakenFromTheManifestAnswerAndRestoredFromPreferences() throws Exception {
		String deviceId = deviceId();
		DataSource source = new DataSource(mApp);
		// A new DataSource has no session yet, so it counts as expired.
		assertTrue(source.isCookieExpired());

		long before = System.currentTimeMillis();
		InputStream is = source.retrieveManifest(deviceId, APP_ID, false, false);
		assertNotNull(is);
		AppManifest manifest = AppManifest.parse(is);
		assertNotNull(manifest.findDisplayID("news"));

		assertTrue(source.getCookie().startsWith(StationServices.SESSION_COOKIE + "="));
		assertFalse(source.isCookieExpired());
		long expires = source.getExpiresDate().toMillis(false);
		// The expiry must be at least SESSION_SECONDS after the request started, with 2000 ms
		// allowed for rounding to whole seconds.
		assertTrue(expires >= before + StationServices.SESSION_SECONDS * 1000L - 2000);
		// Truncated to whole seconds, the precision an HTTP date carries; for example, 1234567 ms
		// becomes 1234000.
		long manifestMillis = StubServer.data("station/manifest-" + APP_ID + ".xml").lastModified() / 1000 * 1000;
		assertEquals(manifestMillis, source.getLastModifiedDate().toMillis(false));
		// The cached date is when the answer arrived, so it cannot be earlier than the start, less
		// a second of rounding.
		assertTrue(source.getCachedDate().toMillis(false) >= before - 1000);
		String passkey = mApp.getWeatherProvider().getWxCAuthToken();
		// The passkey the server derives from app and device must reach the weather provider's
		// auth token.
		assertEquals(StationServices.passkeyFor(APP_ID, deviceId), passkey);

		// Saved the way MainActivity.setPreferenceValues does, then read back by a new session.
		SharedPreferences prefs = mApp.getSharedPreferences("NS_AppManifest_cookie", Context.MODE_PRIVATE);
		prefs.edit()
				.putString("cookie", source.getCookie())
				.putString("cached_date", source.getCachedDate().format3339(false))
				.putString("last_modified", source.getLastModifiedDate().format3339(false))
				.putString("expiration", source.getExpiresDate().format3339(false))
				.putString("x-belvilia-authtoken", passkey)
				.commit();
		// Cleared so the later check proves loadSessionVariables puts the token back from the
		// preferences.
		mApp.getWeatherProvider().setWxCAuthToken(null);

		DataSource restored = new DataSource(mApp);
		restored.loadSessionVariables(prefs);
		assertEquals(source.getCookie(), restored.getCookie());
		assertFalse(restored.isCookieExpired());
		// Compared to the second, so a dropped millisecond part in the saved text does not fail
		// the check.
		assertEquals(expires / 1000, restored.getExpiresDate().toMillis(false) / 1000);
		assertEquals(manifestMillis, restored.getLastModifiedDate().toMillis(false));
		// No ad strategy was fetched or saved, so its date stays unset.
		assertNull(restored.getAdStrategyLastModDate());
		assertEquals(passkey, mApp.getWeatherProvider().getWxCAuthToken());
	}

	@Test
	public void unchangedManifestAndAdStrategyComeBackAsNull() throws Exception {
		String deviceId = deviceId();
		DataSource source = new DataSource(mApp);
		// With the third argument true the fetch is conditional, yet it still returns the manifest
		// because no last-modified date is known yet.
		InputStream is = source.retrieveManifest(deviceId, APP_ID, true, false);
		assertNotNull(is);
		is.close();
		String cookie = source.getCookie();

		assertNull(source.retrieveManifest(deviceId, APP_ID, true, true));
		// Not modified still renews the session it was sent.
		assertEquals(cookie, source.getCookie());
		assertFalse(source.isCookieExpired());
		// Without the condition the manifest comes again.
		is = source.retrieveManifest(deviceId, APP_ID, false, true);
		assertNotNull(is);
		is.close();

		is = source.retrieveAdStrategy(deviceId, APP_ID, false);
		assertNotNull(is);
		is.close();
		assertNotNull(source.getAdStrategyLastModDate());
		// The ad strategy follows the same rule: the unconditional fetch records its own date, and
		// a conditional fetch after it returns null.
		assertNull(source.retrieveAdStrategy(deviceId, APP_ID, true));
	}

	@Test
	public void failedFetchesGiveNull() throws Exception {
		DataSource source = new DataSource(mApp);
		assertNull(source.retrieveManifest(deviceId(), "9999", false, false));
		// A failed manifest fetch sets neither a cookie nor a cached date.
		assertTrue(source.isCookieExpired());
		assertNull(source.getCachedDate());
		assertNull(source.retrieveAdStrategy(deviceId(), "9999", false));
		assertNull(source.retrieveFeed(DataSource.SERVICES_HOST + "nothing.ashx?app=" + APP_ID, false));

		AdResponse ad = source.requestAd("http://unknown-host.invalid/ad?zone=1");
		// An unreachable host is reported as response code 0 rather than thrown.
		assertEquals(0, ad.getResponseCode());
	}

	@Test
	public void alertChoicesArePostedAndListedBack() throws Exception {
		DataSource source = new DataSource(mApp);
		source.retrieveManifest(deviceId(), APP_ID, false, false).close();

		List<AlertSetupDetail> choices = ServiceResponse.parse(source.retrieveAlertSetupDetailList()).getResult().getAlertSetupDetailList();
		AlertSetupDetail first = choices.get(0);
		// Flipping the first choice's flag lets the check below tell a saved list from an
		// unchanged one.
		boolean wanted = !first.isAlertsEnabled();
		first.setAlertsEnabled(wanted);
		source.saveAlertPreferences(choices);

		// The post runs on a thread of its own.
		boolean saved = false;
		// Polls up to 50 times at 100 ms, about five seconds, until the first listed choice has
		// the same id and the flipped flag.
		for (int tries = 0; tries < 50 && !saved; tries++) {
			Thread.sleep(100);
			List<AlertSetupDetail> listed = ServiceResponse.parse(source.retrieveAlertSetupDetailList()).getResult().getAlertSetupDetailList();
			saved = listed.get(0).getId().equals(first.getId()) && listed.get(0).isAlertsEnabled() == wanted;
		}
		assertTrue(saved);
	}

	@Test
	public void ugcUploadIsAssembledFromItsChunks() throws Exception {
		DataSource source = new DataSource(mApp);
		source.retrieveManifest(deviceId(), APP_ID, false, false).close();

		// Two full chunks plus 1234 bytes, so the expected count is 3 and the last chunk is
		// partial. Seed 7 makes the bytes the same on every run.
		byte[] media = new byte[StationServices.UGC_CHUNK_SIZE * 2 + 1234];
		new Random(7).nextBytes(media);
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("Name", "Pat Viewer");
		params.put("Title", "Hail on Main");
		params.put("MimeType", "image/jpeg");
		params.put("MediaType", "image");
		params.put("GeoLat", 37.6872d);
		params.put("GeoLon", -97.3301d);
		params.put("uploadSize", String.valueOf(media.length));

		UGCUpload upload = source.uploadUGC(params);
		assertNotNull(upload);
		assertEquals(3, upload.getChunkCount().intValue());
		byte[] buffer = new byte[upload.getChunkSize()];
		for (int i = 0; i < upload.getChunkCount(); i++) {
			int from = i * upload.getChunkSize();
			// Only what remains is copied for the last chunk: chunk 2 starts at twice the chunk
			// size and copies 1234 bytes. The count passed with the reused buffer says how many of
			// its bytes belong to this chunk.
			int count = Math.min(buffer.length, media.length - from);
			System.arraycopy(media, from, buffer, 0, count);
			source.uploadUGCChunk(upload, i, buffer, count);
		}
		source.finishUGC(upload);

		// finishUGC must have joined the chunks into a file named after the upload's session ID,
		// in the temporary directory checked here.
		File kept = new File(System.getProperty("java.io.tmpdir") + "/stub-ugc", upload.getmSessionID() + ".jpg");
		byte[] got = new byte[(int) kept.length()];
		FileInputStream in = new FileInputStream(kept);
		try {
			// A single read must fill the whole file, and the bytes must match exactly, which
			// checks both the chunk order and the short last chunk.
			assertEquals(got.length, in.read(got));
		} finally {
			in.close();
		}
		assertArrayEquals(media, got);
	}

	private void assertNotCached(String name) {
		// Builds the path with DataCache.cacheFileName, so this looks for the exact file a fetch
		// for that key would have written.
		assertFalse(name, new File(mApp.getDataCache().getCacheDir(), DataCache.cacheFileName(name)).exists());
	}

	@Test
	public void fetchesThatBringNothingGiveNullAndLeaveNothingCached() throws Exception {
		DataCache cache = mApp.getDataCache();
		String story = "http://feeds.alerts-host.example/rss/channel.ashx?channel=news&item=withdrawn";
		// A fetch that brings nothing returns null and must not leave an empty copy behind.
		assertNull(cache.retrieveCachedUrl(story, DataCache.URL_CACHE_LIMIT));
		assertNotCached(story);
		String deals = "http://feeds.alerts-host.example/deals/withdrawn.ashx";
		assertNull(cache.retrieveCachedFeed(deals, false, true));
		assertNotCached(deals);

		// The manifest has not changed since it was last fetched, so the server answers "not
		// modified" and there is no copy to return.
		String deviceId = mApp.getDeviceInfo().getDeviceId();
		mApp.getDataSource().retrieveManifest(deviceId, APP_ID, false, false).close();
		assertNull(cache.retrieveCachedManifest(deviceId, APP_ID, DataCache.MANIFEST_CACHE_LIMIT, mApp));
		// The manifest's cache key is the app ID followed by _AppManifest.
		assertNotCached(APP_ID + "_AppManifest");
	}
}

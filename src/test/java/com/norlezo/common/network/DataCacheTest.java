package com.norlezo.common.network;

import com.norlezo.common.app.NorleZoApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * DataCache against the server replacement: what it keeps when a fetch brings nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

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

	private void assertNotCached(String name) {
		assertFalse(name, new File(mApp.getDataCache().getCacheDir(), DataCache.cacheFileName(name)).exists());
	}

	@Test
	public void fetchesThatBringNothingGiveNullAndLeaveNothingCached() throws Exception {
		DataCache cache = mApp.getDataCache();
		String story = "http://feeds.alerts-host.example/rss/channel.ashx?channel=news&item=withdrawn";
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
		assertNotCached(APP_ID + "_AppManifest");
	}
}

/*
 * Holds process-wide state for the app. initialize builds the shared helpers once; loadManifest
 * and loadAdStrategy then fill the volatile manifest and ad resolver, which the version, branding,
 * tracking, ad and location methods read through getSettings. Saved weather locations live in
 * mLocations: they are read from the database, merged with the locked and default entries from the
 * manifest settings, and written back whole. Ad requests try the networks in order and stop early
 * when adTracking shows a newer request. Display type names map to fragment classes, which are
 * created on demand.
 */
package com.norlezo.common.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.belvilia.myweather.MyWxMobileApp;
import com.norlezo.common.display.AdPayAdActivity;
import com.norlezo.common.display.AdPayClassifiedsActivity;
import com.norlezo.common.display.AdPayMenuActivity;
import com.norlezo.common.display.AlertsSetupActivity;
import com.norlezo.common.display.AppAlertsActivity;
import com.norlezo.common.display.AppInfoActivity;
import com.norlezo.common.display.AppMoreActivity;
import com.norlezo.common.display.BelviLiaActivity;
import com.norlezo.common.display.BelviLiaAlternateActivity;
import com.norlezo.common.display.DealsActivity;
import com.norlezo.common.display.DealsLocationsActivity;
import com.norlezo.common.display.FeedbackActivity;
import com.norlezo.common.display.ImageDisplayActivity;
import com.norlezo.common.display.LiveStreamActivity;
import com.norlezo.common.display.ManageLocationsActivity;
import com.norlezo.common.display.MediaPlayerActivity;
import com.norlezo.common.display.MenuActivity;
import com.norlezo.common.display.MultiCatActivity;
import com.norlezo.common.display.SearchLocationActivity;
import com.norlezo.common.display.SortActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.display.StoryListActivity;
import com.norlezo.common.display.UGCActivity;
import com.norlezo.common.display.WebPageActivity;
import com.norlezo.common.feed.manifest.AppManifest;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.feed.manifest.ads.AdRequestStats;
import com.norlezo.common.feed.manifest.ads.AdResolver;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.model.AlertSetupDetail;
import com.norlezo.common.model.DeviceInfo;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.ServiceResponse;
import com.norlezo.common.model.StatUsageHandler;
import com.norlezo.common.model.handlers.MessageHandler;
import com.norlezo.common.model.impl.ComScoreUsageTracker;
import com.norlezo.common.model.impl.FlurryUsageTracker;
import com.norlezo.common.model.impl.OmnitureUsageTracker;
import com.norlezo.common.network.AssetManager;
import com.norlezo.common.network.ChannelManager;
import com.norlezo.common.network.DataCache;
import com.norlezo.common.network.DataSource;
import com.norlezo.common.network.NSDatabase;
import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.IntegerUtility;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * The application object. It owns the data source, caches, manifest, saved weather locations and
 * the per-process state the displays share, and it maps display types to their fragments.
 */
public class NorleZoApp extends Application {
	
	private static final String TAG = "NorleZoApp";
	
	/**
	 * The preference file the app's settings are kept in.
	 */
	private static final String APP_PREFS = "NorleZoPrefs";
	
	/**
	 * Version status values read by MainActivity.checkVersionStatus.
	 */
	private static final String VERSION_OK = "OK";
	private static final String VERSION_SOFT_FAIL = "SoftFail";
	private static final String VERSION_HARD_FAIL = "HardFail";
	
	/**
	 * The CDN hash changes once per period, so feed URLs built with it stay cacheable that long.
	 */
	private static final long CDN_HASH_PERIOD = 1000L * 60 * 15;
	
	/**
	 * Location updates: at most every 5 minutes or 500 meters.
	 */
	private static final long LOCATION_UPDATE_MILLIS = 1000L * 60 * 5;
	private static final float LOCATION_UPDATE_METERS = 500f;
	
	/**
	 * Screens that show the application's displays. MainActivity implements it.
	 */
	public interface IDisplayManager {
		public void popDisplay();
		public void pushDisplay(String displayID);
		public void pushDisplay(String displayID, boolean bIsAutomated, Map<String, String> params, boolean saveFragmentState);
		public void pushDisplayType(String displayType, Map<String, String> parameters);
		public void pushDisplayType(String displayType, Map<String, String> parameters, ManifestDisplay parentDisplay);
		public void pushDisplayType(String displayType, Map<String, String> parameters, ManifestDisplay parentDisplay, boolean saveFragmentState);
		public void pushDisplayType(String displayType, Map<String, String> parameters, ManifestDisplay parentDisplay, boolean saveFragmentState, boolean bIsAutomated);
	}
	
	/**
	 * An item the Share button can share (a story or an ad).
	 */
	public interface IShareableItem {
		public String getTitle();
		public String getDescription();
		public String getLink();
		public String getImageURL();
		public String getMediaURL();
	}
	
	/**
	 * Told when the Sort display has saved a new order.
	 */
	public interface ISortHandler {
		public void onSortComplete(View v);
	}
	
	/**
	 * Told when the saved weather locations change.
	 */
	public interface OnLocationsChanged {
		public void onLocationsChanged();
	}
	
	/**
	 * Told when a deals location has been chosen.
	 */
	public interface IDealsLocationsHandler {
		public void onDealsLocationsSelected();
	}
	
	/**
	 * Kick-off times of the ad requests, the last 15 kept by MainActivity. Ad threads write it.
	 */
	public List<Long> adTracking = new Vector<Long>();
	
	/**
	 * Sent with every manifest and ad strategy request, so it must be set by initialize before
	 * either loader runs.
	 */
	private String                   mAppID;
	private IDisplayManager          mDisplayManager;
	private DataSource               mDataSource;
	private DataCache                mDataCache;
	private DeviceInfo               mDeviceInfo;
	private WeatherProvider          mWeatherProvider;
	private ChannelManager           mChannelManager;
	private AssetManager             mAssetManager;
	/**
	 * Starts as an empty handler, so callers have one before the manifest is loaded.
	 * loadUsageTrackingListeners replaces it whole.
	 */
	private StatUsageHandler         mUsageTrackingHandler = new StatUsageHandler();
	/**
	 * Volatile because these two are replaced on one thread and read on others. Readers copy the
	 * field into a local first, so a single call works on one object throughout.
	 */
	private volatile AppManifest     mAppManifest;
	private volatile AdResolver      mAdResolver;
	private Map<String, Class<? extends Fragment>> mDisplayTypeClasses;
	/**
	 * Wrapped so single put, get and remove calls from several threads are serialized. Iterating
	 * over it still requires the caller to lock the map.
	 */
	private Map<String, Time>        mRssChannelTTL = Collections.synchronizedMap(new HashMap<String, Time>());
	
	/**
	 * Stays 0 until versionNumberCheck succeeds.
	 */
	private int                      mAppVersionCode;
	private String                   mAppVersionName;
	private boolean                  mNoSplashResume;
	private String                   mRootDisplayID;
	/**
	 * Hex form of the current 15-minute period number. It is null until first asked for.
	 */
	private String                   mCdnHash;
	
	private Bitmap                   mBrandingLogo;
	private Bitmap                   mBrandingStoryDefaultThumb;
	
	/**
	 * Null until loadLocations runs; after that it is the list that saveLocations writes back.
	 */
	private List<Location>           mLocations;
	private OnLocationsChanged       mOnLocationsChanged;
	private Location                 mYourLocation;
	/**
	 * Non-null only while a listener is registered with at least one provider. It guards against
	 * registering twice.
	 */
	private LocationListener         mLocationListener;
	private String                   mWeatherAlertCity;
	private boolean                  mResetWeatherAlertCity;
	
	private String                   mDisplayOrderMods;
	private ISortHandler             mSortHandler;
	private IShareableItem           mShareableItem;
	private String                   mBackgroundAudioDisplayID;
	private String                   mDealsAdZone;
	private IDealsLocationsHandler   mDealsLocationsHandler;
	private MessageHandler           mMessageHandler;
	/**
	 * Keyed by app widget id, so adding the same id again replaces its type.
	 */
	private Map<Integer, String>     mWidgetTabs = new HashMap<Integer, String>();
	
	/**
	 * Sets up the app for the given app id. The helpers are made on the first call; later calls
	 * only take the new app id and display manager (the widgets pass none).
	 */
	public void initialize(String appId, IDisplayManager displayManager) {
		// These two are set on every call, outside the lock. Only the helper construction below is
		// done once.
		mAppID = appId;
		mDisplayManager = displayManager;
		
		synchronized (this) {
			// mDataSource doubles as the "already built" flag, so it must be assigned inside this
			// block together with the others. The lock keeps concurrent first calls from building
			// two sets.
			if (mDataSource == null) {
				// The device info must exist before getDeviceUDID, which stores the id in it. The
				// data source must exist before the cache that wraps it.
				mDeviceInfo = new DeviceInfo();
				mWeatherProvider = new WeatherProvider(this);
				mDataSource = new DataSource(this);
				mDataCache = new DataCache(mDataSource, getCacheDir());
				mChannelManager = new ChannelManager(this);
				mAssetManager = new AssetManager(this);
				// Called for its side effect: the id is worked out and cached in the device info
				// at start-up.
				getDeviceUDID();
			}
		}
		
		/*
		 * Only the app's screens follow the device position.
		 */
		if (displayManager != null) {
			// startLocationUpdates returns at once when a listener is already registered, so
			// repeated initialize calls do not register twice.
			startLocationUpdates();
		}
	}
	
	public IDisplayManager getDisplayManager() {
		return mDisplayManager;
	}
	
	public DataSource getDataSource() {
		return mDataSource;
	}
	
	public DataCache getDataCache() {
		return mDataCache;
	}
	
	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}
	
	public WeatherProvider getWeatherProvider() {
		return mWeatherProvider;
	}
	
	public ChannelManager getChannelManager() {
		return mChannelManager;
	}
	
	public AssetManager getAssetManager() {
		return mAssetManager;
	}
	
	public AppManifest getAppManifest() {
		return mAppManifest;
	}
	
	//
	// Version
	//
	
	/**
	 * Reads the installed version; getVersionStatus compares it with the manifest's.
	 */
	public void versionNumberCheck() {
		try {
			// Flags 0 asks for no extra package details. If the lookup fails, mAppVersionCode
			// stays 0, which counts as older than any positive version in getVersionStatus.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			mAppVersionCode = pi.versionCode;
			mAppVersionName = pi.versionName;
		} catch (Exception e) {
			Log.i(TAG, "Unable to read the package version: " + e.getMessage());
		}
	}
	
	/**
	 * HardFail below the manifest's Misc MinimumVersionCode, SoftFail below its
	 * CurrentVersionCode, OK otherwise or while no manifest is loaded.
	 */
	public String getVersionStatus() {
		String status = VERSION_OK;
		MapBuilder misc = getSettings("Misc");
		if (misc != null) {
			int minimumVersion = IntegerUtility.valueOf(misc.get("MinimumVersionCode"));
			int currentVersion = IntegerUtility.valueOf(misc.get("CurrentVersionCode"));
			// The minimum is tested first, so a version below both limits reports HardFail.
			// Example: minimum 10, current 12: code 9 gives HardFail, 11 gives SoftFail, 12 gives
			// OK.
			if (mAppVersionCode < minimumVersion) {
				status = VERSION_HARD_FAIL;
			} else if (mAppVersionCode < currentVersion) {
				status = VERSION_SOFT_FAIL;
			}
		}
		return status;
	}
	
	public String getAppVersionName() {
		// A failed read leaves the name null, so each later call tries again.
		if (mAppVersionName == null) {
			versionNumberCheck();
		}
		return mAppVersionName;
	}
	
	/**
	 * The manifest's Misc AppStoreUrl.
	 */
	public String getAppStoreUrl() {
		MapBuilder misc = getSettings("Misc");
		return (misc != null) ? misc.get("AppStoreUrl") : null;
	}
	
	/**
	 * Restores the user's saved defaults.
	 */
	public void setDefaults() {
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, 0);
		// The current value is the default, so when nothing is saved the built-in unit type stays.
		MyWxMobileApp.unitType = prefs.getString("wxUnitType", MyWxMobileApp.unitType);
	}
	
	public boolean getNoSplashResume() {
		return mNoSplashResume;
	}
	
	public void setNoSplashResume(boolean noSplashResume) {
		mNoSplashResume = noSplashResume;
	}
	
	public void setRootDisplay(String displayID) {
		mRootDisplayID = displayID;
	}
	
	//
	// Device
	//
	
	/**
	 * The browser user agent, taken from a WebView (UI thread) and kept in the device info.
	 */
	public String getHTTPUserAgent() {
		// If the WebView cannot be made, the value stays null and the next call tries again.
		if (mDeviceInfo.getHttpUserAgent() == null) {
			try {
				mDeviceInfo.setHttpUserAgent(new WebView(this).getSettings().getUserAgentString());
			} catch (Exception e) {
				Log.i(TAG, "Unable to read the user agent: " + e.getMessage());
			}
		}
		return mDeviceInfo.getHttpUserAgent();
	}
	
	/**
	 * The device id (ANDROID_ID; where the device has none, an id made once for this
	 * installation), kept in the device info.
	 */
	public String getDeviceUDID() {
		if (mDeviceInfo.getUdid() == null) {
			String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// isEmpty covers both a null and an empty id, and either falls back to the stored
			// generated id.
			if (StringUtils.isEmpty(udid)) {
				SharedPreferences prefs = getSharedPreferences(APP_PREFS, 0);
				udid = prefs.getString("DeviceUDID", null);
				if (udid == null) {
					// A random UUID with its dashes removed gives 32 hex characters. It is stored
					// so every later run of this installation reuses it.
					udid = UUID.randomUUID().toString().replace("-", "");
					setPreferenceValue("DeviceUDID", udid, APP_PREFS);
				}
			}
			// Cached in the device info, so later calls skip the settings and preference lookups.
			mDeviceInfo.setUdid(udid);
		}
		return mDeviceInfo.getUdid();
	}
	
	/**
	 * The active network's type name (MOBILE, WIFI, ...), or null when offline.
	 */
	public String getNetworkType() {
		String type = null;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network both give null.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		if (info != null) {
			type = info.getTypeName();
		}
		return type;
	}
	
	public boolean hasGoogleMapLibrary() {
		boolean hasMaps = false;
		try {
			// Probes for the optional maps library. Throwable is caught so that linkage errors,
			// not only a missing class, also count as absent.
			Class.forName("com.google.android.maps.MapActivity");
			hasMaps = true;
		} catch (Throwable t) {
			hasMaps = false;
		}
		return hasMaps;
	}
	
	/**
	 * True unless the manifest's BelviLia CountryCode names another country.
	 */
	public boolean isUSClient() {
		MapBuilder belviLia = getSettings("BelviLia");
		String countryCode = (belviLia != null) ? belviLia.get("CountryCode") : null;
		// Trimmed and compared ignoring case, so " us " is US and "CA" is not. A missing manifest
		// or setting also counts as US.
		return (countryCode == null || "US".equalsIgnoreCase(countryCode.trim()));
	}
	
	/**
	 * Makes a new cache-busting hash when the period has turned.
	 */
	public void setCdnHash() {
		// Example: at 1,800,000,000,000 ms, dividing by 900,000 gives period 2,000,000, hex
		// "1e8480". Every call within the same 15 minutes yields the same string.
		mCdnHash = Long.toHexString(System.currentTimeMillis() / CDN_HASH_PERIOD);
	}
	
	public String getCdnHash() {
		// Computed once lazily. After that it changes only when setCdnHash is called again.
		if (mCdnHash == null) {
			setCdnHash();
		}
		return mCdnHash;
	}
	
	//
	// Manifest and ad strategy
	//
	
	/**
	 * Loads the manifest according to DataCache's cache flag: a fresh cache file is parsed as it
	 * is; otherwise the manifest is fetched into the cache first (conditionally when a cache
	 * exists, with session variables for RETRIEVE_SESSION_VARS). A manifest that can't be had
	 * leaves getAppManifest() null.
	 */
	public void loadManifest(int cacheFlag, String cacheFilePath) {
		String manifestFile = null;
		String deviceId = mDeviceInfo.getDeviceId();
		
		switch (cacheFlag) {
		case DataCache.CACHE_OK:
		case DataCache.CACHE_OK_EXPIRED_COOKIE:
			// Both cache-OK flags parse the cached file directly, with no network request.
			manifestFile = cacheFilePath;
			break;
		case DataCache.RETRIEVE_SESSION_VARS:
			// This case refreshes into DataCache's own manifest cache file and ignores
			// cacheFilePath.
			manifestFile = mDataCache.cacheManifestResult(deviceId, mAppID, true, true, mDataCache.getmManifestCacheFile());
			break;
		case DataCache.UNUSED_CACHE_EXISTS:
			manifestFile = mDataCache.cacheManifestResult(deviceId, mAppID, true, false, cacheFilePath);
			break;
		default:
			// Any other flag fetches with no cache path.
			manifestFile = mDataCache.cacheManifestResult(deviceId, mAppID, false, false, null);
			break;
		}
		
		AppManifest manifest = null;
		InputStream is = null;
		try {
			is = new FileInputStream(manifestFile);
			manifest = AppManifest.parse(is);
		} catch (Exception e) {
			Log.i(TAG, "Unable to load the manifest: " + e.getMessage());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		
		// Assigned even when null, so a failed load replaces the previous manifest and getSettings
		// returns null afterwards.
		mAppManifest = manifest;
		
		/*
		 * Fetch the branding images now, off the UI thread.
		 */
		mBrandingLogo = null;
		mBrandingStoryDefaultThumb = null;
		if (manifest != null) {
			getBrandingLogo();
			getBrandingStoryDefaultThumb();
		}
	}
	
	/**
	 * Loads the ad networks from the cached ad strategy (CACHE_OK) or fetches it first.
	 */
	public void loadAdStrategy(int cacheFlag, String adStrategyCachePath) {
		String adStrategyFile = adStrategyCachePath;
		// Only CACHE_OK with a known path reads the cache; every other flag, and a null path,
		// fetches first.
		if (cacheFlag != DataCache.CACHE_OK || adStrategyFile == null) {
			adStrategyFile = mDataCache.cacheAdStrategyResult(mDeviceInfo.getDeviceId(), mAppID, adStrategyCachePath);
		}
		
		InputStream is = null;
		try {
			is = new FileInputStream(adStrategyFile);
			AdResolver adResolver = new AdResolver(this, this);
			adResolver.parse(is);
			// Assigned only after parsing succeeds, so a failed load keeps the previous resolver
			// in place (unlike loadManifest).
			mAdResolver = adResolver;
		} catch (Exception e) {
			Log.i(TAG, "Unable to load the ad strategy: " + e.getMessage());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}
	
	//
	// Displays
	//
	
	/**
	 * The fragment class of each display type that has a screen. MenuGrid and AdPayMenuGrid (a
	 * menu shown as an icon grid) and More use the icon grid; MoreList (More shown as a list) uses
	 * the menu list.
	 */
	public Map<String, Class<? extends Fragment>> getDisplayTypeClasses() {
		// Built once, on first use. A type absent from the map has no screen, and both
		// retrieveFragementDisplay and isDisplaySupported rely on that.
		if (mDisplayTypeClasses == null) {
			Map<String, Class<? extends Fragment>> classes = new HashMap<String, Class<? extends Fragment>>();
			classes.put("StoryList", StoryListActivity.class);
			classes.put("Story", StoryActivity.class);
			classes.put("MultiCat", MultiCatActivity.class);
			classes.put("Menu", MenuActivity.class);
			classes.put("MenuGrid", AppMoreActivity.class);
			classes.put("AdPayMenu", AdPayMenuActivity.class);
			classes.put("AdPayMenuGrid", AppMoreActivity.class);
			classes.put("More", AppMoreActivity.class);
			classes.put("MoreList", MenuActivity.class);
			classes.put("BelviLia", BelviLiaActivity.class);
			classes.put("BelviLiaAlt", BelviLiaAlternateActivity.class);
			classes.put("ManageLocations", ManageLocationsActivity.class);
			classes.put("SearchLocations", SearchLocationActivity.class);
			classes.put("Sort", SortActivity.class);
			classes.put("Deals", DealsActivity.class);
			classes.put("DealsLocations", DealsLocationsActivity.class);
			classes.put("AlertsSetup", AlertsSetupActivity.class);
			classes.put("AppAlerts", AppAlertsActivity.class);
			classes.put("AppInfo", AppInfoActivity.class);
			classes.put("Feedback", FeedbackActivity.class);
			classes.put("WebPage", WebPageActivity.class);
			classes.put("UGC", UGCActivity.class);
			classes.put("MediaPlayer", MediaPlayerActivity.class);
			classes.put("LiveStream", LiveStreamActivity.class);
			classes.put("ImageDisplay", ImageDisplayActivity.class);
			classes.put("AdPayClassifieds", AdPayClassifiedsActivity.class);
			classes.put("AdPayAd", AdPayAdActivity.class);
			mDisplayTypeClasses = classes;
		}
		return mDisplayTypeClasses;
	}
	
	/**
	 * A new fragment for the display type, or null when the type has no screen.
	 */
	public Fragment retrieveFragementDisplay(String displayType) {
		Fragment fragment = null;
		Class<? extends Fragment> fragmentClass = getDisplayTypeClasses().get(displayType);
		if (fragmentClass != null) {
			try {
				// Each call makes a fresh instance through the public no-argument constructor. If
				// creation fails, the error is logged and null is returned, the same as for an
				// unknown type.
				fragment = fragmentClass.newInstance();
			} catch (Exception e) {
				Log.e(TAG, "Unable to create the display " + displayType + ": " + e.toString());
			}
		}
		return fragment;
	}
	
	public boolean isDisplaySupported(String displayType) {
		return getDisplayTypeClasses().get(displayType) != null;
	}
	
	/**
	 * The saved order of a display's children ("id1|id2|..."), or null.
	 */
	public String getDisplayOrder(String displayID) {
		// The preference key is "DisplayOrder." followed by the display id, in the app's
		// preference file.
		return getSharedPreferences(APP_PREFS, 0).getString("DisplayOrder." + displayID, null);
	}
	
	/**
	 * Saves the order; a null order (nothing moved) keeps the saved one.
	 */
	public void saveDisplayOrder(String displayID, String order) {
		if (order != null) {
			setPreferenceValue("DisplayOrder." + displayID, order, APP_PREFS);
		}
	}
	
	public String getDisplayOrderMods() {
		return mDisplayOrderMods;
	}
	
	public void setDisplayOrderMods(String displayOrderMods) {
		mDisplayOrderMods = displayOrderMods;
	}
	
	public ISortHandler getSortHandler() {
		return mSortHandler;
	}
	
	public void setSortHandler(ISortHandler sortHandler) {
		mSortHandler = sortHandler;
	}
	
	public IShareableItem getSharableItem() {
		return mShareableItem;
	}
	
	public void setShareableItem(IShareableItem shareableItem) {
		mShareableItem = shareableItem;
	}
	
	public String getBackgroundAudioDisplayID() {
		return mBackgroundAudioDisplayID;
	}
	
	public void setBackgroundAudioDisplayID(String displayID) {
		mBackgroundAudioDisplayID = displayID;
	}
	
	public String getDealsAdZone() {
		return mDealsAdZone;
	}
	
	public void setDealsAdZone(String dealsAdZone) {
		mDealsAdZone = dealsAdZone;
	}
	
	public IDealsLocationsHandler getDealsLocationsHandler() {
		return mDealsLocationsHandler;
	}
	
	public void setDealsLocationsHandler(IDealsLocationsHandler handler) {
		mDealsLocationsHandler = handler;
	}
	
	public MessageHandler getMessageHandler() {
		return mMessageHandler;
	}
	
	public void setMessageHandler(MessageHandler messageHandler) {
		mMessageHandler = messageHandler;
	}
	
	//
	// Channels
	//
	
	/**
	 * The time each channel's feed goes stale.
	 */
	public Map<String, Time> getRssChannelTTL() {
		return mRssChannelTTL;
	}
	
	/**
	 * Records when the channel goes stale: ttl minutes from now. A channel without a TTL gets
	 * none, so its feed is fetched every time.
	 */
	public void addChannelTTL(String channelID, Integer ttlMinutes) {
		if (ttlMinutes != null) {
			Time expires = new Time();
			// The 1000L makes the product a long: a 30-day TTL of 43,200 minutes is about 2.6
			// billion ms, which is more than an int can hold. A null TTL leaves any earlier entry
			// for the channel in place.
			expires.set(System.currentTimeMillis() + (1000L * 60 * ttlMinutes.intValue()));
			mRssChannelTTL.put(channelID, expires);
		}
	}
	
	public void removeChannelTTL(String channelID) {
		mRssChannelTTL.remove(channelID);
	}
	
	//
	// Branding
	//
	
	public Bitmap getBrandingLogo() {
		// A failed load leaves the field null, so each call retries until an image is obtained.
		if (mBrandingLogo == null) {
			mBrandingLogo = getBrandingAsset("LogoAssetID");
		}
		return mBrandingLogo;
	}
	
	public String getBrandingTease() {
		MapBuilder branding = getSettings("Branding");
		return (branding != null) ? branding.get("TeaseText") : null;
	}
	
	public String getBrandingFeedbackDesc() {
		MapBuilder branding = getSettings("Branding");
		return (branding != null) ? branding.get("FeedbackDescription") : null;
	}
	
	public Bitmap getBrandingStoryDefaultThumb() {
		if (mBrandingStoryDefaultThumb == null) {
			mBrandingStoryDefaultThumb = getBrandingAsset("StoryDefaultThumbAssetID");
		}
		return mBrandingStoryDefaultThumb;
	}
	
	public String getBrandingStoryDefaultThumbUrl() {
		MapBuilder branding = getSettings("Branding");
		String url = null;
		// With no branding settings or no thumbnail id, this returns null without consulting the
		// asset manager.
		if (branding != null && branding.get("StoryDefaultThumbAssetID") != null) {
			url = mAssetManager.getAssetIDUrl(branding.get("StoryDefaultThumbAssetID"));
		}
		return url;
	}
	
	private Bitmap getBrandingAsset(String key) {
		MapBuilder branding = getSettings("Branding");
		Bitmap bitmap = null;
		// The setting holds an asset id, which the asset manager turns into a bitmap. A missing
		// group or key returns null.
		if (branding != null && branding.get(key) != null) {
			try {
				bitmap = mAssetManager.getAssetID(branding.get(key));
			} catch (Exception e) {
				Log.i(TAG, "Unable to load the branding asset " + key + ": " + e.getMessage());
			}
		}
		return bitmap;
	}
	
	//
	// Ads
	//
	
	/**
	 * Lets the ad networks that need a screen set themselves up.
	 */
	public void initAdNetworksFromUI(Context context) {
		// The local copy keeps the count and the networks from the same resolver, even if
		// loadAdStrategy swaps it during the loop.
		AdResolver adResolver = mAdResolver;
		if (adResolver != null) {
			for (int i = 0; i < adResolver.getAdNetworkCount(); i++) {
				try {
					// A failing network is logged and skipped, so the later networks are still set
					// up.
					adResolver.getAdNetwork(i).initFromUI(context);
				} catch (Exception e) {
					Log.i(TAG, "Ad network setup failed: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Asks the ad networks in order for an ad in the zone (or their own zone when none is given)
	 * and returns the first that has one. Returns null when none has, or when a newer request
	 * was kicked off meanwhile.
	 */
	public AdNetwork initAds(Long kickOffMillis, String zoneId) {
		AdNetwork activeNetwork = null;
		AdResolver adResolver = mAdResolver;
		if (adResolver != null) {
			// The loop ends at the first network that supplies an ad, so the resolver's order is
			// the priority order.
			for (int i = 0; i < adResolver.getAdNetworkCount() && activeNetwork == null; i++) {
				AdNetwork network = adResolver.getAdNetwork(i);
				AdRequestStats stats = new AdRequestStats(network.getNetworkId());
				boolean retrieved = false;
				stats.startTimer();
				try {
					// The third argument is true only when the caller named a zone.
					retrieved = network.retrieveAd(zoneId, getYourLocation(), zoneId != null);
				} catch (Exception e) {
					// An exception counts as no ad; retrieved stays false and the error is
					// recorded in the stats.
					stats.recordError();
				}
				stats.stopTimer();
				
				// Checked after every network, even a successful one. A preempted request breaks
				// out before activeNetwork is set, so its ad is dropped and null is returned.
				boolean preempted = isAdRequestPreempted(kickOffMillis);
				stats.recordResult(retrieved, preempted);
				Log.i(TAG, "Ad request " + network.getNetworkName() + " result " + stats.getResult() + " in " + stats.getElapsedTime() + " ms");
				
				if (preempted) {
					break;
				}
				if (retrieved) {
					activeNetwork = network;
				}
			}
		}
		return activeNetwork;
	}
	
	private boolean isAdRequestPreempted(Long kickOffMillis) {
		boolean preempted = false;
		// Locking the Vector itself matches its own synchronized methods, so size and get see the
		// same list even while ad threads append.
		synchronized (adTracking) {
			// A null kick-off time or an empty list is never preempted. Example: with kick-off
			// 1000 and a last entry of 2000, the request is preempted; with a last entry of 1000,
			// it is not.
			if (kickOffMillis != null && adTracking.size() > 0) {
				preempted = !kickOffMillis.equals(adTracking.get(adTracking.size() - 1));
			}
		}
		return preempted;
	}
	
	//
	// Usage tracking
	//
	
	public StatUsageHandler getUsageTrackingHandler() {
		return mUsageTrackingHandler;
	}
	
	/**
	 * Builds the trackers named in the manifest's Tracking settings.
	 */
	public void loadUsageTrackingListeners() {
		// Built in a fresh handler and swapped in at the end, so each call replaces the trackers
		// rather than adding to them. Readers never see a half-filled handler.
		StatUsageHandler handler = new StatUsageHandler();
		MapBuilder tracking = getSettings("Tracking");
		if (tracking != null) {
			// A tracker is added only when every key it needs is non-empty.
			if (StringUtils.isNotEmpty(tracking.get("FlurryKey"))) {
				handler.addUsageListener(new FlurryUsageTracker(this, tracking.get("FlurryKey")));
			}
			if (StringUtils.isNotEmpty(tracking.get("ComScoreC2")) && StringUtils.isNotEmpty(tracking.get("ComScoreSecret"))) {
				handler.addUsageListener(new ComScoreUsageTracker(this, tracking.get("ComScoreC2"), tracking.get("ComScoreSecret")));
			}
			if (StringUtils.isNotEmpty(tracking.get("OmnitureAccount")) && StringUtils.isNotEmpty(tracking.get("OmnitureServer"))) {
				handler.addUsageListener(new OmnitureUsageTracker(this, tracking.get("OmnitureAccount"), tracking.get("OmnitureServer")));
			}
		}
		mUsageTrackingHandler = handler;
	}
	
	//
	// Weather locations
	//
	
	public List<Location> getLocations() {
		return mLocations;
	}
	
	/**
	 * Loads the saved locations. The manifest's BelviLia LockedLocations are always kept in the
	 * list; an empty list gets its DefaultLocations. Each entry of those settings is
	 * "LocationID|City|State|Country|Latitude|Longitude", entries separated by ";".
	 */
	public void initializeLocations() {
		// Must run first: the merge below works on the list just read from the database.
		loadLocations();
		
		MapBuilder belviLia = getSettings("BelviLia");
		if (belviLia != null) {
			// Taken before the locked entries are inserted; otherwise the locked entries would
			// make the list non-empty and the defaults would never apply.
			boolean noneSaved = mLocations.isEmpty();
			boolean changed = false;
			int insertIdx = 0;
			for (Location locked : parseLocations(belviLia.get("LockedLocations"), true)) {
				if (isUniqueLocation(locked)) {
					// insertIdx keeps new locked entries at the top in manifest order: locked A
					// and B added to [X] give [A, B, X]. Ids already in the list keep their saved
					// position.
					mLocations.add(insertIdx++, locked);
					changed = true;
				}
			}
			if (noneSaved) {
				// Defaults are unlocked, and an id already present (for example, a locked one) is
				// skipped.
				for (Location location : parseLocations(belviLia.get("DefaultLocations"), false)) {
					if (isUniqueLocation(location)) {
						mLocations.add(location);
						changed = true;
					}
				}
			}
			if (changed) {
				// Persisted but not notified, so the OnLocationsChanged listener is not told about
				// this merge.
				saveLocations(true, false);
			}
		}
	}
	
	private List<Location> parseLocations(String value, boolean locked) {
		List<Location> locations = new ArrayList<Location>();
		if (StringUtils.isNotBlank(value)) {
			// split drops empty tokens, so ";;" or a trailing ";" adds no entries.
			for (String entry : StringUtils.split(value, ';')) {
				// Empty fields are kept, so "id||ST|US|1|2" still has six parts with a blank city.
				// An entry with any other field count is skipped without a log.
				String[] parts = StringUtils.splitPreserveAllTokens(entry.trim(), '|');
				if (parts.length == 6) {
					try {
						Location location = new Location();
						location.setLocationID(parts[0].trim());
						location.setCity(parts[1].trim());
						location.setState(parts[2].trim());
						location.setCountry(parts[3].trim());
						// An empty or non-numeric coordinate throws NumberFormatException, so the
						// whole entry is logged and skipped.
						location.setLatitude(Double.parseDouble(parts[4].trim()));
						location.setLongitude(Double.parseDouble(parts[5].trim()));
						location.setLocked(locked);
						locations.add(location);
					} catch (NumberFormatException e) {
						Log.i(TAG, "Bad location in the manifest: " + entry);
					}
				}
			}
		}
		return locations;
	}
	
	/**
	 * Reads the saved locations from the database.
	 */
	public void loadLocations() {
		NSDatabase db = new NSDatabase(this);
		try {
			// Replaces the list wholesale. The finally clause closes the database even if the read
			// throws.
			mLocations = db.retrieveLocations();
		} finally {
			db.closeAll();
		}
	}
	
	/**
	 * Stores the location list (persist) and tells the OnLocationsChanged listener (notify).
	 */
	public void saveLocations(boolean persist, boolean notify) {
		if (persist && mLocations != null) {
			NSDatabase db = new NSDatabase(this);
			try {
				// Every row is deleted and the list re-inserted with its index, so the stored
				// order matches the list order.
				db.deleteStoredLocations();
				for (int i = 0; i < mLocations.size(); i++) {
					db.insertLocation(i, mLocations.get(i));
				}
			} finally {
				db.closeAll();
			}
		}
		
		// Notification is independent of persist, so saveLocations(false, true) only tells the
		// listener.
		if (notify && mOnLocationsChanged != null) {
			mOnLocationsChanged.onLocationsChanged();
		}
	}
	
	public void setOnLocationsChanged(OnLocationsChanged onLocationsChanged) {
		mOnLocationsChanged = onLocationsChanged;
	}
	
	public Location findLocationByID(String locationID) {
		int idx = findLocationIdxByID(locationID);
		return (idx != -1) ? mLocations.get(idx) : null;
	}
	
	public int findLocationIdxByID(String locationID) {
		int idx = -1;
		if (mLocations != null && locationID != null) {
			// Returns the first match. A null id or a list not loaded yet gives -1.
			for (int i = 0; i < mLocations.size() && idx == -1; i++) {
				if (locationID.equals(mLocations.get(i).getLocationID())) {
					idx = i;
				}
			}
		}
		return idx;
	}
	
	public boolean isUniqueLocation(Location location) {
		// Uniqueness is by id alone. A location with a null id always counts as unique, because
		// looking up null gives -1.
		return findLocationIdxByID(location.getLocationID()) == -1;
	}
	
	/**
	 * The device position, or null while it is unknown.
	 */
	public Location getYourLocation() {
		return mYourLocation;
	}
	
	/**
	 * Follows the device position through the network and GPS providers.
	 */
	public synchronized void startLocationUpdates() {
		// The synchronized method and this check together make repeated calls a no-op while a
		// listener is registered.
		if (mLocationListener == null) {
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			LocationListener listener = new LocationListener() {
				public void onLocationChanged(android.location.Location location) {
					setYourLocation(location);
				}
				
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}
				
				public void onProviderEnabled(String provider) {
				}
				
				public void onProviderDisabled(String provider) {
				}
			};
			
			// The network provider comes first, so its last known fix seeds the position before
			// GPS is asked.
			String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
			for (String provider : providers) {
				try {
					if (lm.isProviderEnabled(provider)) {
						// The position is seeded only when none is known yet; an existing position
						// is not overwritten here.
						if (mYourLocation == null) {
							setYourLocation(lm.getLastKnownLocation(provider));
						}
						// Both providers share one listener, with updates at most every 5 minutes
						// or 500 meters.
						lm.requestLocationUpdates(provider, LOCATION_UPDATE_MILLIS, LOCATION_UPDATE_METERS, listener);
						// Set only when some provider registered. If both are disabled, it stays
						// null and a later call tries again.
						mLocationListener = listener;
					}
				} catch (Exception e) {
					Log.i(TAG, "Location provider " + provider + " unavailable: " + e.getMessage());
				}
			}
		}
	}
	
	public synchronized void stopLocationUpdates() {
		if (mLocationListener != null) {
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			try {
				// removeUpdates detaches the listener from every provider it was registered with.
				lm.removeUpdates(mLocationListener);
			} catch (Exception e) {
			}
			// Clearing the field lets startLocationUpdates register again later.
			mLocationListener = null;
		}
	}
	
	private void setYourLocation(android.location.Location position) {
		// A null fix, such as a missing last known location, keeps the earlier position.
		if (position != null) {
			Location location = new Location();
			// Only the id and the coordinates are set; city, state and country stay unset on this
			// location.
			location.setLocationID("<gps>");
			location.setLatitude(position.getLatitude());
			location.setLongitude(position.getLongitude());
			mYourLocation = location;
		}
	}
	
	//
	// Weather alert city
	//
	
	public String getWeatherAlertCity() {
		return mWeatherAlertCity;
	}
	
	public void setWeatherAlertCity(String weatherAlertCity) {
		mWeatherAlertCity = weatherAlertCity;
	}
	
	public boolean getResetWeatherAlertCity() {
		return mResetWeatherAlertCity;
	}
	
	/**
	 * The device's alert subscriptions on the server, or null.
	 */
	public List<AlertSetupDetail> retrieveServerAlerts() {
		List<AlertSetupDetail> alertDetails = null;
		InputStream is = null;
		try {
			is = mDataSource.retrieveAlertSetupDetailList();
			// A null stream or a parse failure ends in the catch, and null is returned.
			ServiceResponse response = ServiceResponse.parse(is);
			if (response != null && response.getResult() != null) {
				alertDetails = response.getResult().getAlertSetupDetailList();
			}
		} catch (Exception e) {
			Log.i(TAG, "Unable to retrieve the server alerts: " + e.getMessage());
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return alertDetails;
	}
	
	/**
	 * Sends the weather alert city to the server as the condition of the weather alert
	 * subscription, off the UI thread.
	 */
	public void updateServerWeatherAlertCity() {
		// Copied before the thread starts, so a later setWeatherAlertCity does not change what
		// this request sends.
		final String weatherAlertCity = mWeatherAlertCity;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<AlertSetupDetail> alertDetails = retrieveServerAlerts();
				if (alertDetails != null) {
					boolean found = false;
					for (AlertSetupDetail detail : alertDetails) {
						// Every detail of this type gets the new condition. The full list,
						// including untouched details, is saved, and only when at least one
						// matched.
						if ("BelviLia".equals(detail.getType())) {
							detail.setCondition(weatherAlertCity);
							found = true;
						}
					}
					if (found) {
						mDataSource.saveAlertPreferences(alertDetails);
					}
				}
			}
		}).start();
	}
	
	public void setPreferenceValue(String key, String value, String prefsName) {
		SharedPreferences.Editor editor = getSharedPreferences(prefsName, 0).edit();
		editor.putString(key, value);
		// commit writes synchronously and returns only after the value is stored, so a read right
		// after sees it.
		editor.commit();
	}
	
	//
	// Widgets
	//
	
	public void addWidgetTab(int appWidgetId, String widgetType) {
		// A plain HashMap: calls are expected from one thread, and a repeated widget id replaces
		// its type.
		mWidgetTabs.put(Integer.valueOf(appWidgetId), widgetType);
	}
	
	public void removeAllWidgetTabs() {
		mWidgetTabs.clear();
	}
	
	//
	// Helpers
	//
	
	private MapBuilder getSettings(String group) {
		// The local copy reads the volatile field once. Before any manifest is loaded, every
		// settings-based getter gets null here.
		AppManifest manifest = mAppManifest;
		return (manifest != null) ? manifest.getSettings().get(group) : null;
	}

}

package com.belvilia.myweather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.MapController;
import com.norlezo.common.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * Process-wide singleton plus static display settings shared by the map code.
 */
public class MyWxMobileApp {
	
	/**
	 * Tile requests are divided by this and the fetched bitmaps multiplied by it, so it must stay
	 * at least 1. Zero would divide by zero in FormOverlayUrl.
	 */
	public static int weatherLayerScaleDown = 2;
	public static int overlayAlpha = 100;
	public static String unitType = "english";
	
	public static String version = new String();
	private static long lastUpdate = 0;
	public static String handsetID = new String();
	
	private static MyWxMobileApp singleton = null;
	private boolean isOutputMetric = false;
	public int overlayID = 0;
	
	private MyWxMobileApp(){
		isOutputMetric = Configuration.defaultMetricPolicy;
		// handsetID is static but set in the constructor, so it stays empty until GetInstance is
		// first called.
		handsetID = Build.MODEL;
	}
	
	public int zoomLevel = 10;
	public void ApplyDefaultView(MapController mapCtrl)
	{
		mapCtrl.setZoom(zoomLevel);
	}
	
	/**
	 * Returns true only when there was an earlier call more than five minutes (300000 ms) ago.
	 * Every call resets the timestamp, so the first call always returns false.
	 */
	boolean StaleCheck()
	{
		long now = new Date().getTime();
		boolean stale = lastUpdate != 0 && (now - lastUpdate) > (5 * 60000);
		lastUpdate = now;
		return stale;
	}

	/**
	 * Lazy creation without locking; concurrent first calls could each build an instance.
	 */
	public static MyWxMobileApp GetInstance() {
		if(singleton == null){
			singleton = new MyWxMobileApp();
		}
		
		return singleton;
	}
	
	public void SetVersion(String ver)
	{
		version = "android " + ver;
	}
	
	private final String messageThresholdKey = "message_threshold";

	/**
	 * Get the previous message threshold and then set the current threshold for future reference. 
	 * @param a The current activity.
	 * @param nNewThreshold The new threshold to set.
	 * @return true = Updated threshold after last checkpoint set.
	 */
	public boolean checkMessageThreshold(Activity a, int nNewThreshold) {
		// The new value is stored whether or not it is higher. With nothing stored yet the
		// previous value reads as 0, so any positive threshold returns true the first time.
		// Repeating the same threshold returns false.
		boolean bReturn = false;
		
		
		try {
			// The preferences file name and the key inside it are the same string.
			SharedPreferences settings = a.getSharedPreferences(messageThresholdKey, 0);
			
			// Get the last threshold.
			int nRet = settings.getInt(messageThresholdKey, 0);
			
			// Set the new threshold for the next go around.
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(messageThresholdKey, nNewThreshold);

			// Persist the updates.
			editor.commit();
			
			// Report whether the new threshold is higher than the stored one.
			if (nNewThreshold > nRet) {
				bReturn = true;
			} else {
				bReturn = false; 
			}

		} catch (NullPointerException ne) {
			Log.i("prefs", "Error occurred [" + ne.getMessage() + "]");
		} catch (Exception e) {
			// Let it go.
		}
		
		return bReturn;
	}

	protected Location fix = null;
	private String outputMetricPreferenceKey = "preferMetric";
	
	void GetFix(Activity myWxTracker)
	{
		if(Configuration.lbsEnabled)
		{
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_COARSE);

			final LocationManager locationManager = (LocationManager) myWxTracker.getSystemService(Context.LOCATION_SERVICE);
			String sprov = locationManager.getBestProvider(c, true);
			if (sprov == null)
			{
				return;
			}

			// Asks for an update at most every 60 s or 200 m. The listener removes itself after
			// the first location, so fix holds a single reading. Nothing happens unless lbsEnabled
			// is set and a provider is enabled.
			locationManager.requestLocationUpdates(sprov, 60000, 200.0f, new LocationListener()
			{
				@Override
				public void onLocationChanged(Location location)
				{
					fix = location;
					locationManager.removeUpdates(this);
				}

				@Override
				public void onProviderDisabled(String provider)
				{
				}

				@Override
				public void onProviderEnabled(String provider)
				{
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}
			});
		}
	}
	
	public ArrayList<String> GetDataUrls(Location loc)
	{
		// Double.toString switches to exponent form for small magnitudes; for example 0.0001
		// becomes "1.0E-4".
		String lat = Double.toString(loc.getLatitude());
		String lon = Double.toString(loc.getLongitude());

		ArrayList<String> ret = Configuration.GetDataUrls(lat, lon);

		return ret;
	}
	
	public void setOutputMetric(Activity a, boolean isOutputMetric) {
		this.isOutputMetric = isOutputMetric;
		
		// The stored value is not read back in this class; isOutputMetric starts from
		// Configuration.defaultMetricPolicy in each process.
		SharedPreferences settings = a.getSharedPreferences(outputMetricPreferenceKey, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(outputMetricPreferenceKey, isOutputMetric);
		editor.commit();
	}
	
	public boolean isOutputMetric() {
		return isOutputMetric;
	}
	
	/**
	 * Get current measurement units type - english or metric.
	 */
	public static String getMeasurementUnits() {
		return MyWxMobileApp.unitType;
	}

	/**
	 * Get new set of measurement units type - english or metric.
	 */
	public static String getNewMeasurementUnits(int key) {
		// Any id other than the two unit options falls back to english.
		String[] unitTypes = { "english", "metric" };
		String ret = unitTypes[0];
		if (key == R.id.englishUnitsOpt) {
			ret = unitTypes[0];
		} else if (key == R.id.metricUnitsOpt) {
			ret = unitTypes[1];
		}
		return ret;
	}
	
	/**
	 * Set measurement units menu option.
	 */
	public static void setMeasurementUnits(int key) {
		String[] unitTypes = { "english", "metric" };
		// Any other id leaves unitType unchanged.
		if (key == R.id.englishUnitsOpt) {
			MyWxMobileApp.unitType = unitTypes[0];
		} else if (key == R.id.metricUnitsOpt) {
			MyWxMobileApp.unitType = unitTypes[1];
		}
	}
	
	/**
	 * Set the alpha index type.
	 * @param key The user's alpha choice.
	 */
	public static void setOverlayAlphaIndex(int key)
	{
		// High contrast maps to 190, medium to 100 and low to 50. Any other id keeps the current
		// alpha.
		int[] oa = {50, 100, 190};
		try {
			if (key == R.id.highContrastOpt) {
				MyWxMobileApp.overlayAlpha = oa[2];
			} else if (key == R.id.mediumContrastOpt) {
				MyWxMobileApp.overlayAlpha = oa[1];
			} else if (key == R.id.lowContrastOpt) {
				MyWxMobileApp.overlayAlpha = oa[0];
			}
		} catch (Exception e) {
			// Do nothing ... keep the current overlay alpha
		}
	}
	
	public interface LocationCallback
	{
		public void AddLocationCallback(Location loc, Integer msg);
	}
}

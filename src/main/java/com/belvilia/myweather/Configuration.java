/*
 * Holds app-wide settings as mutable static fields and builds the values other classes need to
 * reach the weather data servers. GetSectorVars picks the domain, sector and layer type for a map
 * layer from a numeric selector, and GetDataUrls turns a latitude and longitude, passed as
 * strings, into the list of data URLs that MyWxMobileApp.GetDataUrls returns. The nested classes
 * only carry values.
 */
package com.belvilia.myweather;

import java.util.ArrayList;

public class Configuration {

	// Other Default Configuration Settings
	public static int maxLocations = 4;
	public static boolean supportMapZoom = false;
	/**
	 * Ends with the query parameter name, so the search text is appended directly to it.
	 */
	public static final String searchMatchServiceUrl = "http://china.iphone.wp.skylinedata.example/locationservice/Default.aspx?method=find&value=";
	public static boolean lbsEnabled = false;
	public static boolean defaultMetricPolicy = false;
	public static boolean hybridMapPermitted = true;
	public static boolean isMetricDataSource = false;
	public static boolean showCurrentConditionsAttribution = true;
	public static boolean showForecastAttribution = true;
	public static boolean useChinaForecastSchema = false;
	
	public static int maxLocationSearchMatches = 8;
	
	// Dara URL generators
	public static SectorVars GetSectorVars(int typeSelector)
	{
		SectorVars ret = new SectorVars();
		ret.domain = "datacloud.skylinedata.example/";
		ret.sector = "";
		
		switch(typeSelector)
		{
		case 0: ret.type = "radar"; break;
		case 1: ret.type = "infrared"; break;
		case 2: ret.type = "futureRadar"; break;
		default: break;
		}

		return ret;
	}	
	
	public static class SectorVars
	{
		public String domain, sector, type;
	}
	
	/**
	 * Always returns five entries in a fixed order (current, alerts, hourly, 15-day, daily), so a
	 * slot's meaning comes from its position.
	 */
	public static ArrayList<String> GetDataUrls(String lat, String lon)
	{
		ArrayList<String> ret = new ArrayList<String>();

		// Current
		ret.add("http://iphone.wp.skylinedata.example/wxdata/currentbylatlon.asp?pub=mywx&lat=" + lat + "&lon=" + lon);

		// Alerts
		ret.add("http://iphone.wp.skylinedata.example/alerts/?latlon=" + lat + ":" + lon + "&text=true");

		// Hourly Forecast
		ret.add("");

		// 15 Day Forecast
		ret.add("");

		// Daily
		ret.add( "http://iphone.wp.skylinedata.example/forecasts/getforecast.aspx?token="+lat + "," + lon + "&format=nday");
		
		return ret;
	}	
	
	public class AdSense {
		public static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
		public static final String APP_NAME = "Skyline Data Mobile";
		public static final String COMPANY_NAME = "Skyline Data";
		public static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
	}
	
	public static class TabVars
	{
		public int resourceID;
		public String token, packageString, activityString;
		
		public TabVars(String Token, int ResourceID, String Package, String Activity)
		{
			token = Token;
			resourceID = ResourceID;
			packageString = Package;
			activityString = Activity;
		}
	}
	
	public static int numForecastDays = 7;
	public static boolean isMetric = false;
}

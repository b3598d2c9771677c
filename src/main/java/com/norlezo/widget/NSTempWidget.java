/*
 * Provides a home-screen widget that shows either the current weather for the app's first saved
 * location or a flipper of news headlines from the app manifest. Alarms drive each redraw.
 * scheduleStoredWidgets reads every stored widget from the database and gives each one a repeating
 * alarm that starts UpdateService with the extras AppID, WIDGET_TYPE, WIDGET_TYPE_ID and WidgetId.
 * UpdateService then runs buildUpdate on a worker thread: it reloads the session, manifest and ad
 * strategy, builds the weather or news views, adds the logo, sponsor and launch clicks, and pushes
 * the result to AppWidgetManager. The provider callbacks remove widgets from the database and
 * cancel their alarms. They share the static services map and alarmManager, which last only as
 * long as the process.
 */
package com.norlezo.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AdStrategy;
import com.norlezo.common.feed.manifest.AdStrategyItem;
import com.norlezo.common.feed.manifest.Displays;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.ManifestDisplayMetadata;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.feed.wxc.WxForecast;
import com.norlezo.common.feed.wxc.WxStationConditions;
import com.norlezo.common.model.DBWidgetItem;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.NSWidgetItem;
import com.norlezo.common.model.NSWidgets;
import com.norlezo.common.network.NSDatabase;
import com.norlezo.common.network.WeatherIconManager;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.utility.ImageUtility;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NSTempWidget extends AppWidgetProvider implements NSDatabase.OnDatabaseInitialized
{
	/**
	 * Maps each app widget id, as a decimal string, to the PendingIntent its repeating alarm
	 * fires. The deletion path in onReceive removes entries and onDisabled sets the map back to
	 * null. A null map is what makes onEnabled schedule alarms.
	 */
	public static HashMap<String, PendingIntent> services;
	/**
	 * Cached system alarm service. It is set in scheduleStoredWidgets or lazily in onReceive, and
	 * cleared in onDisabled.
	 */
	public static AlarmManager alarmManager;
	/**
	 * Value of the WIDGET_TYPE extra that selects the weather layout; onStartCommand treats any
	 * other value, or a missing one, as NEWS_WIDGET.
	 */
	public static final String WEATHER_WIDGET = "WEATHER_WIDGET";
	public static final String NEWS_WIDGET = "NEWS";
	/**
	 * Broadcast action that createPendingTabIntent puts on the tap target of the weather widget's
	 * city name; the intent is sent to this provider class.
	 */
	public static final String CURRENT_FORECAST_TAB_ACTION = "CurrentForecastTabAction";
	public static final String ALERTS_TAB_ACTION = "AlertsTabAction";
	public static final String SPONSOR_CLICK_ACTION = "SponsorClickAction";
	/**
	 * Number of extra passes the alarm-cancel loop in onReceive may make after an exception. With
	 * 2 the loop runs at most three passes (loopCnt 0, 1, 2), sleeping five seconds after each
	 * failure.
	 */
	public static final int WIDGET_RELOAD = 2;
	public static final String[] stories = {"Pythons wiping out mammals in Everglades researchers say",
			"Talking politics in the office", "Opinion: With IPO, Zuckerberg a rich man",
			"What to ask yourself before the big bang"};
	public static final String[] timestamps = {"January 30, 2012 | 2:56 PM", "January 28, 2012 | 7:56 PM",
			"January 31, 2012 | 8:56 AM", "January 31, 2012 | 9:06 AM"};
	
	NorleZoApp mApp;
	
	/**
	 * Records the alarm intent under the widget id, replacing any earlier one for the same id, and
	 * creates the map on first use. Only the first manager passed in is kept; later arguments are
	 * ignored once alarmManager is set.
	 */
	public static void saveAlarmManagerPendingIntent(AlarmManager mgr, PendingIntent service, int appWidgetId)
	{
		if (services == null)
			services = new HashMap<String, PendingIntent>();
		services.put(String.valueOf(appWidgetId), service);
		
		if (alarmManager == null)
			alarmManager = mgr;
	}
	
	/**
	 * Callback passed to NSDatabase.initialize in scheduleStoredWidgets. The result is ignored,
	 * and scheduling goes on without waiting for it.
	 */
	@Override
	public void onInitialized(boolean success)
	{
	}
	
    /**
     * Started service that redraws one widget per start command. Its fields carry per-build state
     * between buildUpdate and its helpers, so builds are serialized on the service instance.
     */
    public static class UpdateService extends Service
	{
		public String tabValue;
		/**
		 * News items gathered by loadStoryList and loadMultiCat for the build in progress;
		 * buildUpdate resets the list at its start.
		 */
		private ArrayList<RssChannelItem> storyItems;
		/**
		 * Set to true by every start command, so each weather build re-initializes the locations
		 * and refetches conditions rather than using stored data.
		 */
		public boolean refreshData;
		/**
		 * Package name used to build the ".LaunchActivity" component. buildUpdate sets it before
		 * createPendingStoryIntentFromParams reads it, and it stays empty if the package lookup
		 * throws.
		 */
		public String bundlePath;
    	
		private NorleZoApp mApp;
		
		@Override
		public void onStart(Intent intent, int startId)
		{
			super.onStart(intent, startId);
		}
		
		public boolean loadAppData()
		{
			return true;
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
        
    	@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// A restart by the system after the process was killed brings no intent, and so
			// nothing to draw; the widget's alarm starts the next update.
			if (intent == null)
				return START_NOT_STICKY;
			
			// This is where the widget does its job
			int appId = -1;
			// Both ids default to -1 when the extra is missing, and buildUpdate then does no
			// update at all.
			int appWidgetId = -1;
			refreshData = true;
			
			appId = intent.getIntExtra("AppID", appId);
			appWidgetId = intent.getIntExtra("WidgetId", appWidgetId);
			String widgetType = NEWS_WIDGET;
			// A missing or unknown WIDGET_TYPE falls back to news; for example, an extra of "NEWS"
			// or null both give NEWS_WIDGET.
			if (WEATHER_WIDGET.equals(intent.getStringExtra("WIDGET_TYPE")))
				widgetType = WEATHER_WIDGET;
						
			// Set here on the calling thread, before the worker starts, because buildUpdate and
			// every helper read mApp.
			mApp = (NorleZoApp)getApplication();
			
			final String widgetTypeId = intent.getStringExtra("WIDGET_TYPE_ID");
			
			loadAppData();
			// The update fetches over the network, so it runs off the main thread; one update
			// at a time, since they share this service's fields.
			final int updateAppId = appId;
			// Final copies so the anonymous Runnable can capture them.
			final String updateWidgetType = widgetType;
			final int updateAppWidgetId = appWidgetId;
			new Thread(new Runnable() {
				public void run() {
					// Locking on the service instance makes a second start command wait until the
					// build in progress finishes, since both would reset storyItems and
					// bundlePath.
					synchronized (UpdateService.this) {
						buildUpdate(UpdateService.this, updateAppId, updateWidgetType, updateAppWidgetId, widgetTypeId);
					}
				}
			}).start();
            
			// Returns the base class's default start mode; the no-intent case was already answered
			// at the top.
			return super.onStartCommand(intent, flags, startId);
		}
		
		/**
		 * Builds the complete RemoteViews for one widget and pushes it. It first restores the
		 * session and cached manifest and ad strategy, then fills the weather or news layout, then
		 * adds the logo, optional sponsor, and a launch click on the whole widget. When appId or
		 * appWidgetId is -1, nothing after initialize runs and the widget is left as it was.
		 */
		public void buildUpdate(Context context, int appId, String widgetType, int appWidgetId, String widgetTypeId)
		{
			RemoteViews updateViews = null;
			storyItems = new ArrayList<RssChannelItem>();
			
			String appIdStr = String.valueOf(appId);
						
			// Runs even for an app id of -1, before the guard below.
			mApp.initialize(appIdStr, null);
            
            if (!"-1".equals(appIdStr) && appWidgetId != -1)
            {
	            	// Session values are read from these private preferences and, after the
	            	// manifest and ad strategy load, written back by setPreferenceValues, so the
	            	// next build starts from the refreshed values.
	            	SharedPreferences settings = context.getSharedPreferences("NS_AppManifest_cookie", 0);
	            	mApp.getDataSource().loadSessionVariables(settings);
	            	
	            	mApp.getHTTPUserAgent();
	            	mApp.getDeviceUDID();
	            	int cachedManifestFlag = mApp.getDataCache().retrieveCachedManifestFlag(appIdStr);
	            	int cachedAdStrategyFlag = mApp.getDataCache().retrieveCachedAdStrategyFlag(appIdStr);
	            	
	            	// The manifest must be loaded before the widget lookup below reads
	            	// getAppManifest().
	            	mApp.loadManifest(cachedManifestFlag, mApp.getDataCache().getmManifestCacheFile());
	            	
	            	mApp.loadAdStrategy(cachedAdStrategyFlag, mApp.getDataCache().getAdStrategyCacheFile());
	            	
					setPreferenceValues(settings);
					
					NSWidgetItem widget = null;
					
					// retrieve widget data
	            	NSWidgets widgets = mApp.getAppManifest().getAppWidgets();
	            	if (widgets != null)
	            		widget = widgets.findWidgetWithId(widgetTypeId);
	            	
	            	if (widgetType == null)
	            		widgetType = NEWS_WIDGET;
	            	
					// This intent opens the app's launch activity when the widget body is tapped.
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
					// outside an activity.
					Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					
					bundlePath = "";
					try
					{
						// Any failure is swallowed and leaves bundlePath empty, so the component
						// name becomes just ".LaunchActivity".
						PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
						bundlePath = pi.packageName;
					}
					catch(Exception exc){};
					
					
					ComponentName comp = new ComponentName(context, bundlePath + ".LaunchActivity");
					launchIntent.setComponent(comp);
	            	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	
		        if (widgetType.equals(WEATHER_WIDGET))
		        {
	            	launchIntent.putExtra("WIDGET_TYPE", WEATHER_WIDGET);

	            	if (widget != null)
	            		launchIntent.putExtra("WEATHER_DISPLAY_ID", widget.getSourceId());
	            	
					if (mApp.getLocations() == null || mApp.getLocations().size() == 0 || refreshData)
					{	
						mApp.initializeLocations();
					}
					
				    // The weather layout is used even when there are no locations, so the widget
				    // still gets its logo and launch click.
				    updateViews = new RemoteViews( context.getPackageName(), R.layout.widget_weather);
					
					if (mApp.getLocations() != null && mApp.getLocations().size() > 0)
					{
						PendingIntent myPI;
						
						// Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one
						// tab PendingIntent, whose extras are replaced by the most recent build.
						myPI = createPendingTabIntent(context, CURRENT_FORECAST_TAB_ACTION, appId, widgetType, appWidgetId);
						updateViews.setOnClickPendingIntent(R.id.cityNameContainer, myPI);
						
						// Only the first saved location is ever shown.
						Location location = mApp.getLocations().get(0);
						
						
						// Refetched on this (worker) thread when nothing is stored or a refresh is
						// asked for; the build waits until it returns.
						if (mApp.getLocations() != null && (mApp.getLocations().get(0).getLocationData().size() == 0 || refreshData))
						{
		        			mApp.getWeatherProvider().updateCurrentConditionsOnSameThread(context, location);
						}
						
    					updateViews.setTextViewText(R.id.locationName, mApp.getLocations().get(0).getFormattedName());
						
						// Conditions are drawn only when a forecast is stored, and the next check
						// also requires at least one current-conditions entry.
						if (mApp.getLocations().get(0).getLocationData() != null && mApp.getLocations().get(0).getLocationData().get("WxForecast") != null)
						{
        					WxCurrentConditions current = (WxCurrentConditions)mApp.getLocations().get(0).getLocationData().get("WxCurrentConditions");
        					WxForecast forecast = (WxForecast)mApp.getLocations().get(0).getLocationData().get("WxForecast");
        					WxAlerts alerts = (WxAlerts)mApp.getLocations().get(0).getLocationData().get("WxAlerts");
        					
        					if (current != null && current.size() > 0)
        					{
	        					WxStationConditions stationConditions = current.get(0);
	        					// Rounded to a whole degree with a degree sign; for example, 71.6
	        					// shows as "72°".
	        					updateViews.setTextViewText(R.id.currentTemp, String.valueOf(Math.round(stationConditions.getTemperature())) + "\u00B0");
	        					
	        					if (forecast != null)
	        					{
	        						// Today's high and low appear only when the first forecast day
	        						// matches the current day name, ignoring case. Otherwise the
	        						// whole ranges view is hidden.
	        						if (DateUtility.getCurrentDOWStr().toUpperCase().equals(forecast.get(0).getDay().toUpperCase()))
	        						{
	        							if (forecast.get(0).getHigh() != null)
	        								updateViews.setTextViewText(R.id.highTemp, String.valueOf(Math.round(forecast.get(0).getHigh())) + "\u00B0");
	        							
	        							if (forecast.get(0).getLow() != null)
	        								updateViews.setTextViewText(R.id.lowTemp, String.valueOf(Math.round(forecast.get(0).getLow())) + "\u00B0");
	        						}
	        						else
	        						{
	        							updateViews.setViewVisibility(R.id.ranges, View.GONE);
	        							
	        						}
	        					}
	        					// The small icon resource is chosen from the station's icon code.
	        					updateViews.setImageViewResource(R.id.wxcImage, WeatherIconManager.getSmallIcon(stationConditions.getIconSelect()));
	        					
	        					if (stationConditions.getFormattedWind() != null)
	        						updateViews.setTextViewText(R.id.wind, stationConditions.getFormattedWind());
	        					
	        					if (alerts != null && alerts.size() > 0)
	        					{
	        						// The alert count is shown as text; for example, three alerts
	        						// give "3 ALERTS".
	        						updateViews.setViewVisibility(R.id.alertContainer, View.VISIBLE);
	        						updateViews.setTextViewText(R.id.alert_icon, alerts.size() + " ALERTS");
	        						
	        						//set appropriate font size for layout
	        						updateViews.setFloat(R.id.locationName, "setTextSize", 14);
									
	        						if (alerts.size() <= 2)
	        						{
	        						}
	        					}
	        					else
	            					updateViews.setViewVisibility(R.id.alertContainer, View.GONE);
        					}
    					}

					}
		        }
		        else if (widgetType.equals(NEWS_WIDGET))
		        {
	            	launchIntent.putExtra("WIDGET_TYPE", NEWS_WIDGET);
	            			
					ManifestDisplay display = null;
					String widgetSourceId = null;
					
					if (widget != null)
						widgetSourceId = widget.getSourceId();
					
					// A configured source id is kept only if the manifest still contains that
					// display; otherwise it is cleared so the fallback below picks the first
					// StoryList or MultiCat display.
					if (widgetSourceId != null)
					{
						display = mApp.getAppManifest().findDisplayID(widgetSourceId);
						
						if (display == null)
							widgetSourceId = null;
					}
						
					// if we found one, proceed on with our update ...
					// otherwise, grab the first one you find ...
					if (widgetSourceId == null)	
					{
						widgetSourceId = findFirstValidDisplay();
					}

	
					// If no usable display exists, storyItems stays empty and the flipper is drawn
					// with no stories.
					if (widgetSourceId != null)
					{
		            	// The display id goes into the launch intent only when the widget has its
		            	// own configuration, even if a fallback display was found.
		            	if (widget != null)
		            		launchIntent.putExtra("NEWS_DISPLAY_ID", widgetSourceId);
						
						// Looked up again because display is still null when the id came from
						// findFirstValidDisplay.
						display = mApp.getAppManifest().findDisplayID(widgetSourceId);
						
						// A StoryList loads every item of its channel, since -1 means no limit. A
						// MultiCat loads each StoryList child with its own count. Other display
						// types add no stories.
						if (display.getDisplayType().equals("StoryList"))
						{
							loadStoryList(display.getSettings().getSettings().get("ChannelID"), -1, display);
						}
						else if (display.getDisplayType().equals("MultiCat"))
						{
							loadMultiCat(display);
						}
					}
					
			        updateViews = new RemoteViews( context.getPackageName(), R.layout.widget_news);
			        
			        // This adds all our news stories
					for (int ctr = 0; ctr < storyItems.size(); ctr++)
					{
						RemoteViews storyItem = new RemoteViews( context.getPackageName(), R.layout.widget_story);
						storyItem.setTextViewText(R.id.story_text, storyItems.get(ctr).getTitle());
						// The pubDate is parsed as an RFC 2822 date. An unparseable value leaves
						// the timestamp blank; otherwise it is formatted in the device's default
						// date-time style.
						Date s = DateUtility.fromRfc2822(storyItems.get(ctr).getPubDate());
						String dateStr = "";
						if ( s != null )
							dateStr = DateFormat.getDateTimeInstance().format(s); 
						storyItem.setTextViewText(R.id.story_timestamp, dateStr);
						
				    	// The position ctr gives each story its own intent action, so taps on
				    	// different stories do not share one PendingIntent.
				    	PendingIntent storyPI = createPendingStoryIntentFromParams(context, storyItems.get(ctr).getClickParams(), ctr, widgetType, widgetSourceId);
				    	storyItem.setOnClickPendingIntent(R.id.storyContainer, storyPI);
						
						updateViews.addView(R.id.story_flipper, storyItem);
					}   
		        }

		        // App logo, plus the sponsor image and link when the widget has one
				Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.x_icon2x)).getBitmap();
		        // The app icon bitmap is given rounded corners with radius 7 before it is set as
		        // the logo.
		        b = ImageUtility.getRoundedCornerBitmap(b, 7);
		        updateViews.setImageViewBitmap(R.id.logo, b);
		        if ( widget != null && widget.getSponsorAssetId() != null )
					{
						final Bitmap bitmap = mApp.getAssetManager().getAssetID(widget.getSponsorAssetId(), "");
						updateViews.setImageViewBitmap(R.id.widget_ad, bitmap );
						
						// This is for when the Ad is pressed to launch the Hyperlink
				    	Intent adHyperlink = new Intent(Intent.ACTION_VIEW, Uri.parse(widget.getSponsorLink()));
				    	adHyperlink.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	
						// With flags 0, an existing PendingIntent for the same link is reused.
						// Links that differ produce separate intents because the data Uri takes
						// part in intent matching.
						PendingIntent adPI = PendingIntent.getActivity(context, 0,
						        adHyperlink, 0);
						updateViews.setOnClickPendingIntent(R.id.sponsorContainer, adPI);

					} 
				
				
				// This is for when the User clicks on the widget and launches the app
		    	PendingIntent myPI = PendingIntent.getActivity(this, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.widget, myPI);
			  

				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				// Replaces the widget's previous views as a whole with the ones just built.
				manager.updateAppWidget(appWidgetId, updateViews);
            }
		}

		
		/**
		 * Builds a broadcast to this provider that carries the app id, widget type and widget id,
		 * the id under both WidgetId and the standard EXTRA_APPWIDGET_ID key. TAB_TYPE is "ALERTS"
		 * whatever action is passed.
		 */
		private PendingIntent createPendingTabIntent(Context context, String action, int appId, String widgetType, int appWidgetId)
		{
			Intent launchIntent = null;
			PendingIntent tabPI = null;
			launchIntent = new Intent(context, NSTempWidget.class);
			launchIntent.setAction(action);
			launchIntent.putExtra("TAB_TYPE", "ALERTS");
			launchIntent.putExtra("AppID", appId);
			launchIntent.putExtra("WIDGET_TYPE", widgetType);
			launchIntent.putExtra("WidgetId", appWidgetId);
			launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			
			tabPI = PendingIntent.getBroadcast(context, 0,
					launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			return tabPI;
		}
	
		
		/**
		 * Builds the activity intent for one story. The action is "StoryItem_" plus the position,
		 * and the intent carries the display id, widget type, and every click parameter as a
		 * string extra. The request code comes from the new intent's hashCode, and
		 * FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a fresh one is
		 * made with these extras.
		 */
		private PendingIntent createPendingStoryIntentFromParams(Context context, TreeMap<String, String> params, int ctr, String widgetType, String widgetSourceId)
		{
			Intent storyIntent = new Intent(Intent.ACTION_MAIN, null);
			storyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			storyIntent.setAction("StoryItem_" + ctr);

			storyIntent.putExtra("NEWS_DISPLAY_ID", widgetSourceId);
			storyIntent.putExtra("WIDGET_TYPE", widgetType);
			
			ComponentName comp = new ComponentName(context, bundlePath + ".LaunchActivity");
			storyIntent.setComponent(comp);

			// Every entry is copied as a string extra; for example, ChannelID and ChannelItemIndex
			// "0" become extras of the same names.
			Set<?> keys = params.entrySet();
			// Right now, our params only hold strings ..
			
			for (Iterator<?> i = keys.iterator(); i.hasNext(); )
			{
				Map.Entry<?,?> e = (Map.Entry<?,?>)i.next();
				String key = (String)e.getKey();
				String value = (String)e.getValue();
				storyIntent.putExtra(key, value);
			}
			
			PendingIntent storyPI = PendingIntent.getActivity(context, storyIntent.hashCode(),
			        storyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			return storyPI;
		}
		
		/**
		 * Switches the weather layout between the alerts view and the city-forecast view by
		 * flipping four visibilities. A type other than "ALERTS" or "CURRENT_FORECAST" leaves the
		 * views unchanged.
		 */
		private void showTab(RemoteViews updateViews, String type)
		{
			if (type.equals("ALERTS"))
			{
	        	updateViews.setViewVisibility(R.id.alert_bottom_border, View.GONE);
	        	updateViews.setViewVisibility(R.id.cityName_bottom_border, View.VISIBLE);
	        	updateViews.setViewVisibility(R.id.cityWeatherContainer, View.GONE);
	        	updateViews.setViewVisibility(R.id.alertsContent, View.VISIBLE);
			}
			else if (type.equals("CURRENT_FORECAST"))
			{
	        	updateViews.setViewVisibility(R.id.alert_bottom_border, View.VISIBLE);
	        	updateViews.setViewVisibility(R.id.cityName_bottom_border, View.GONE);
	        	updateViews.setViewVisibility(R.id.cityWeatherContainer, View.VISIBLE);
	        	updateViews.setViewVisibility(R.id.alertsContent, View.GONE);
			}
		}
		
		
		/**
		 * Returns the id of the first manifest display of type StoryList or MultiCat, or null if
		 * there is none. The loop stops once an id is set; for example, types [Web, MultiCat,
		 * StoryList] yield the MultiCat display's id.
		 */
		private String findFirstValidDisplay()
		{
			Displays displays = mApp.getAppManifest().getDisplays();
			String displayId = null;

			for (int ctr = 0; ctr < displays.size() && displayId == null; ctr++)
			{
				if (displays.get(ctr).getDisplayType().equals("StoryList"))
					displayId = displays.get(ctr).getDisplayID(); // we'll run with the first display we find
				else if (displays.get(ctr).getDisplayType().equals("MultiCat"))
					displayId = displays.get(ctr).getDisplayID(); // we'll run with the first display we find
			}
			
			return displayId;
		}
		
		
		/**
		 * Loads stories from each child that is a StoryList with a ChannelID. loadCount starts at
		 * 2 and keeps the last value read from metadata. For example, if child A has metadata with
		 * count 5 and child B has none, both load 5 items.
		 */
		private void loadMultiCat(ManifestDisplay display)
		{
			ArrayList<ManifestDisplay> childDisplays = display.getChildDisplays();
			ManifestDisplayMetadata metaData = display.getSettings().getMetadata();

			int loadCount = 2;
			
			for (ManifestDisplay childDisplay : childDisplays)
			{
				String channelID = childDisplay.getSettings().getSettings().get("ChannelID");
				
				if (channelID != null && childDisplay.getDisplayType().equals("StoryList"))
				{
					if (metaData != null && metaData.get(childDisplay.getDisplayID()) != null)
						loadCount = metaData.get(childDisplay.getDisplayID()).getLoadCount();
					loadStoryList(channelID, loadCount, childDisplay);
				}
			}
		}
		
		
		/**
		 * Adds up to loadCount items of the channel to storyItems, or all of them when loadCount
		 * is -1. Each item gets a fresh parameter map with the channel id, its index and its
		 * title. The byline setting is stored under ByLineLabel, and DetailImageMode under
		 * DisplayRSSImage. A count above the item total is capped by the index check; for example,
		 * a count of 5 on 3 items adds indexes 0 to 2. A null id or an unknown channel adds
		 * nothing.
		 */
		private void loadStoryList(String channelID, int loadCount, ManifestDisplay display)
		{
			if (channelID != null)
			{
				RssChannel channel = mApp.getChannelManager().getChannel(channelID);
				
				if (channel != null)
				{
					int count = loadCount == -1 ? channel.getItems().size() : loadCount;
					
					for (int ctr = 0; ctr < count; ctr++)
	    	        {
	    	        	TreeMap<String, String> parameters = new TreeMap<String,String>();
	    	            if ( display.getSettings().getSettings().get("BylineLabel") != null )
	    	                	parameters.put("ByLineLabel", display.getSettings().getSettings().get("BylineLabel"));
	    	            if ( display.getSettings().getSettings().get("DetailImageMode") != null )
	    	                	parameters.put("DisplayRSSImage", display.getSettings().getSettings().get("DetailImageMode"));
	    	            parameters.put("ChannelID", channelID);
	    	            parameters.put("ChannelItemIndex", String.valueOf(ctr));
	    	            parameters.put("FlurryEventName", display.getName());
						if (channel != null && channel.getItems() != null && channel.getItems().size() > 0)
	    		        {
	    		        	if ( ctr < channel.getItems().size() )
	    		        	{
	    		        		RssChannelItem channelItem = channel.getItems().get(ctr);
	    		        		parameters.put("ChannelItemTitle", channelItem.getTitle());
		    	                	// The parameters are stored on the channel item itself, and
		    	                	// buildUpdate reads them back from storyItems when it makes
		    	                	// each story's click intent.
		    	                	channelItem.setClickParams(parameters);
			    	                storyItems.add(channelItem);
	    		        	}
	    		        }
	    	        }	
				}
			}
		}	
		
		
		/**
		 * Writes the current session state back into the preferences that buildUpdate loaded it
		 * from. Dates are stored in RFC 3339 form only when present. commit writes synchronously,
		 * which is acceptable here because this runs on the worker thread.
		 */
		private void setPreferenceValues(SharedPreferences settings)
    	{
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putString("versionStatus", mApp.getVersionStatus());
			editor.putString("cookie", mApp.getDataSource().getCookie());
			if (mApp.getDataSource().getCachedDate() != null)
				editor.putString("cached_date", mApp.getDataSource().getCachedDate().format3339(false));
			if( mApp.getDataSource().getLastModifiedDate() != null )
				editor.putString("last_modified", mApp.getDataSource().getLastModifiedDate().format3339(false));
			if( mApp.getDataSource().getAdStrategyLastModDate() != null )
				editor.putString("adstrat_last_mod", mApp.getDataSource().getAdStrategyLastModDate().format3339(false));
			if( mApp.getDataSource().getExpiresDate() != null )
				editor.putString("expiration", mApp.getDataSource().getExpiresDate().format3339(false));
			if ( mApp.getWeatherAlertCity() != null )
				editor.putString("WeatherAlertCity", mApp.getWeatherAlertCity());
			editor.putString("x-belvilia-authtoken", mApp.getWeatherProvider().getWxCAuthToken());

			editor.commit();	
    	}
		
	    // Get Default Ad Zone for widgets (which is the first mOcean ad)
	    public String getDefaultWidgetAdZone(NorleZoApp mApp)
	    {
	    	// Holds the first ad strategy item whose type matches "mOceanAds". The method returns
	    	// its zone id, or null when no item matches.
	    	AdStrategyItem mOceanAdStrategyItem = null;
	    	
	    	AdStrategy adStrategy  = mApp.getAppManifest().getAdStrategy();
	    	if ( adStrategy.size() > 0 )
	    	{
	    		for (AdStrategyItem adStrategyItem : adStrategy)
	    		{
	    			if ( adStrategyItem.getType().equals("mOceanAds") )
	    			{
	    				mOceanAdStrategyItem = adStrategyItem;
	    				break;
	    			}
	    		}
	    	}
	 		
			return (mOceanAdStrategyItem != null) ? mOceanAdStrategyItem.getZoneID() : null;
	    }        
	}

	
	//*** Register our updating service ***//
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Alarms are scheduled only when the static map is null, which holds in a fresh process or
		// after onDisabled.
		if (services == null)
			scheduleStoredWidgets(context);
	}

	/**
	 * Gives every widget stored in the database a repeating alarm that starts UpdateService with
	 * that widget's ids and type, and records each intent in services.
	 */
	public void scheduleStoredWidgets(Context context)
	{
		NSDatabase dataBase = null;
		
		NSDatabase.initialize(context, this);
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		try
		{
			dataBase = new NSDatabase(context);
			
			ArrayList<DBWidgetItem> widgetItems = dataBase.retrieveAllAppWidgets();
			
			for (DBWidgetItem widgetItem : widgetItems) {
				Intent updateIntent = new Intent(context, UpdateService.class);
				updateIntent.putExtra("AppID", widgetItem.getAppId());
				
				updateIntent.putExtra("WIDGET_TYPE", widgetItem.getType());
				updateIntent.putExtra("WIDGET_TYPE_ID", widgetItem.getNsWidgetId());
				updateIntent.putExtra("WidgetId", widgetItem.getAppWidgetId());
				// The app widget id doubles as the request code, so the alarm can be cancelled when the widget is deleted
				PendingIntent pendingIntent = PendingIntent.getService(context, widgetItem.getAppWidgetId(), updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				// The start time is the current hour truncated to minute zero, so it is already
				// past. A past start fires at once, then repeats every 120000 ms (2 × 60 × 1000),
				// that is, every two minutes.
				Calendar cal = Calendar.getInstance(); 
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				// Recorded before scheduling, so the deletion path can find this exact
				// PendingIntent to cancel.
				saveAlarmManagerPendingIntent(alarmManager, pendingIntent, widgetItem.getAppWidgetId());
				
				alarmManager.setRepeating(AlarmManager.RTC, cal.getTime().getTime(), 2 * 60 * 1000, pendingIntent);				}

		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			// The database is closed in every case; errors while closing are ignored.
			try {
				if (dataBase != null) {
					dataBase.closeAll();
					dataBase = null;
				}
			} catch (Exception exc) {
			}
		}
	}
	
	@Override
	public void onDisabled(Context context)
	{
		// Runs when the last instance is removed: every stored widget row is deleted and the
		// static state is dropped, so the next onEnabled schedules again.
		super.onDisabled(context);
        NSDatabase dataBase = null;
        
        try
        {
        	dataBase = new NSDatabase(context);
        	dataBase.removeAllAppWidgets();
        }
        catch(Exception exc)
        {
        	exc.printStackTrace();
        }
        finally
        {
        	try
        	{
        		if (dataBase != null)
        		{
        			dataBase.closeAll();
        			dataBase = null;
        		}
        	}
        	catch(Exception exc) {}
        }

		services = null;
		alarmManager = null;
	}

	
	/**
	 * Left empty: redraws come only from the alarms set in scheduleStoredWidgets.
	 */
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// The base class still dispatches the standard widget broadcasts to the other callbacks;
    	// only deletion gets extra handling here.
    	super.onReceive(context, intent);
    	
    	int appWidgetId;
    	
    	// 0 stands for "no id", which skips the map lookup below.
    	appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    	PendingIntent pendingIntent;
    	
    	// Check to see if this is a delete operation and remove widget from db
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED))
		{
			boolean intentFound = false;
			
			NSDatabase dataBase = null;
	        
	        try
	        {
	        	dataBase = new NSDatabase(context);
	        	dataBase.removeAppWidget(appWidgetId);
	        }
	        catch(Exception exc)
	        {
				exc.printStackTrace();
	        }
	        finally
	        {
	        	try
	        	{
	        		if (dataBase != null)
	        		{
	        			dataBase.closeAll();
	        			dataBase = null;
	        		}
	        	}
	        	catch(Exception exc) {}
	        }


			if (services != null && appWidgetId != 0)
			{
				if (alarmManager == null)
					alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				boolean retry = false;
				int loopCnt = 0;
				
				// Each pass scans the map and cancels and removes the entry for this id. After an
				// exception the loop sleeps five seconds and runs again, up to WIDGET_RELOAD extra
				// passes.
				while (loopCnt == 0 || retry)
				{
					try
					{
						retry = false;
						Iterator<?> iKey = services.keySet().iterator();
						while (iKey.hasNext())
						{
							String s = (String)iKey.next();
							if (String.valueOf(appWidgetId).equals(s))
							{
								intentFound = true;
								alarmManager.cancel(services.get(s));
								services.remove(s);
							}
						}
					}
					catch(Exception exc)
					{
						// wait, then retry a limited number of times
						try
						{
							Thread.sleep(5000);
						}
						catch(Exception excInner) {}
						
						if (loopCnt < WIDGET_RELOAD)
							retry = true;
					}
					loopCnt++;
				}
			}
			
			// When the map had no entry, for example after the process restarted, the cancel is
			// done another way. An equal intent is rebuilt with the same component and request
			// code, and extras are ignored when matching, so cancelling it stops the alarm set in
			// scheduleStoredWidgets.
			if (intentFound == false)
			{
				Intent updateIntent = new Intent(context, UpdateService.class);
				pendingIntent = PendingIntent.getService(context, appWidgetId, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				if (alarmManager == null)
					alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		}
    }
}

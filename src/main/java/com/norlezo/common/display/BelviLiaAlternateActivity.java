/*
 * Shows the weather for one saved location as a pull-to-refresh list. onCreate picks the location
 * from the fragment arguments, or starts an app reload when the manifest is missing.
 * onActivityCreated attaches an ActivityAdapter and asks the app's weather provider for an update;
 * the provider's callback redraws that adapter. The adapter builds a fixed set of rows: alerts
 * header, alerts, current header, current conditions, forecast header, then forecast days. Each
 * row reads the location's data map while holding a lock on that map. A pull-down calls doRefresh,
 * which installs a new adapter and sets isRefreshing; the update callback clears the flag, and
 * isBusy reports it.
 */
package com.norlezo.common.display;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.wxc.WxAlert;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.feed.wxc.WxForecast;
import com.norlezo.common.feed.wxc.WxForecastDay;
import com.norlezo.common.feed.wxc.WxStationConditions;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.StatUsageHandler;
import com.norlezo.common.network.WeatherIconManager;
import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;
import com.norlezo.common.view.pullrefresh.RefreshListener;
import com.belvilia.myweather.MyWxMobileApp;

import java.util.HashMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class BelviLiaAlternateActivity extends Fragment implements RefreshListener
{
	private static final String TAG = "BelviLiaActivity";
	
	/**
	 * Location whose data map feeds every row; getCount returns 0 while it is still null.
	 */
	private Location mLocation;
	private NorleZoApp mApp;
	/**
	 * Replaced on every doRefresh; the locations-changed listener reads this field, so it always
	 * notifies whichever adapter is current.
	 */
	private ActivityAdapter adapter;
	/**
	 * Set by doRefresh and cleared by the provider callback in updateCurrentConditions; isBusy
	 * returns it.
	 */
	private boolean isRefreshing = false;
    /**
     * True when onCreate started an app reload instead of resolving a location; onActivityCreated
     * then builds nothing.
     */
    private boolean isReloading = false;
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)
    {
        View v = inflater.inflate(R.layout.display_weather_central_alt, container, false);
        
        return v;
    }
	
   	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
	    // On the reload path mLocation was never set, so the list, listeners and refresh header
	    // stay unset.
	    if (!isReloading)
	    {
	    	ListView itemListView = (android.widget.ListView) (getView().findViewById(android.R.id.list));
	    	adapter = new ActivityAdapter();
	    	// The provider callback holds this adapter instance and calls notifyDataSetChanged on
	    	// it once the update finishes.
	    	updateCurrentConditions(adapter);
	    	itemListView.setAdapter(adapter);
	    	itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    	{
	    		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	    		{
	    			
	    		}
	    	});
	    	
	        // Registered on the app object: each change in the locations redraws the current
	        // adapter and requests a new provider update.
	        mApp.setOnLocationsChanged(new NorleZoApp.OnLocationsChanged()
	        {
	        	public void onLocationsChanged()
	        	{
	        		adapter.notifyDataSetChanged();
		        	updateCurrentConditions(adapter);
	        	}
	        });
		    	
		    PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list);
		    pullToRefreshView.setOnPullDownRefreshAction(this);
		    // The refresh header starts with the current time in a 12-hour format with an AM/PM
		    // marker.
		    pullToRefreshView.setUpdatedTimeText(DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a"));
	   }
	}
    	
   	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        isRefreshing = false;
        
    	mApp = (NorleZoApp) getActivity().getApplication();
    	
        // The reload branch runs only when the manifest is missing and a LocationID argument
        // exists. The else branch calls equalsIgnoreCase on LocationID, so callers must pass
        // LocationID whenever the manifest is loaded.
        if ((mApp.getAppManifest() == null) &&
        	(getArguments().get("LocationID") != null))
        {
        	((MainActivity)getActivity()).reload();
        	isReloading = true;
        }
        else
        {
           isReloading = false;
           // Both arguments are read as Strings; LocationIdx must be a decimal list index such as
           // "2".
           String locationId = (String) getArguments().get("LocationID");
           String locationIdx = (String) getArguments().get("LocationIdx");

           if (mApp.getLocations() == null)
               mApp.loadLocations();

           // A LocationID of "-1" selects by list position, so LocationIdx "2" picks the third
           // saved location. If no index is given, mLocation stays null.
           if (locationId.equalsIgnoreCase("-1"))
           {
        	  if(locationIdx != null) 
        	     mLocation = mApp.getLocations().get(Integer.parseInt(locationIdx));
           }
           else
               mLocation = mApp.findLocationByID(locationId);
           
           // Falls back to the first saved location when both the ID lookup and the index fail;
           // the list must hold at least one entry.
           if (mLocation == null)
              mLocation = mApp.getLocations().get(0);
           
           //notify usage tracking
           TreeMap<String, String> usageParams = new TreeMap<String, String>();
           // The breadcrumb ends with the upper-cased city plus "_CONDITIONS", so "Austin" gives
           // "AUSTIN_CONDITIONS"; trimToEmpty turns a null city into "".
           usageParams.put("location id", mLocation.getLocationID());
           usageParams.put("location name", mLocation.getFormattedName());
           usageParams.put("Breadcrumbs", (((MainActivity)getActivity()).getVDIStackBreadcrumbs(StringUtils.trimToEmpty(mLocation.getCity()).toUpperCase() + "_CONDITIONS")));
           StatUsageHandler handler = mApp.getUsageTrackingHandler();
           handler.onMiscViewed("Weather Details", usageParams);
           // A page view with a null argument is reported right after the misc-view event.
           handler.onPageView(null);           
           
           // Runs the same resolution again after the tracking calls; with unchanged arguments and
           // locations it picks the same location.
           if (mApp.getLocations() == null)
               mApp.loadLocations();
           
           if (locationId.equalsIgnoreCase("-1"))
           {
        	  if(locationIdx != null) 
        	     mLocation = mApp.getLocations().get(Integer.parseInt(locationIdx));
           }
           else
               mLocation = mApp.findLocationByID(locationId);
           
           if (mLocation == null)
              mLocation = mApp.getLocations().get(0);
           
           
        }
	}

   	@Override
    public void onResume()
    {
        super.onResume();
    }
		
	/**
	 * The handler runs when the provider finishes: it redraws the given adapter and clears
	 * isRefreshing, so isBusy returns false afterwards.
	 */
	private void updateCurrentConditions(final ActivityAdapter adapter)
	{
		mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler()
		{
			public void onWxUpdated()
			{
				adapter.notifyDataSetChanged();
				isRefreshing = false;
			}
		});
	}
	
	/**
	 * Row types come from position alone, and getView inflates a fresh view every time without
	 * reusing convertView.
	 */
	public class ActivityAdapter extends BaseAdapter
	{
		/**
		 * Positions 0 to 4 are headers and single rows. From LIST_FORECAST_DAY1 on, each position
		 * is a forecast day, so position 7 shows forecast index 2.
		 */
		public static final int LIST_ALERTS_HDR = 0;
		public static final int LIST_ALERTS = 1;
		public static final int LIST_CURRENT_HDR = 2;
		public static final int LIST_CURRENT = 3;
		public static final int LIST_FORECAST_HDR = 4;
		public static final int LIST_FORECAST_DAY1 = 5;
		public static final int LIST_FORECAST_DAY7 = 13;
		
		public int getCount()
		{
			// Once a location exists the count is always 11: five fixed rows plus positions 5 to
			// 10, which are forecast indices 0 to 5.
			int retVal = 0;
			
			if (mLocation != null)
			{
				synchronized(mLocation.getLocationData())
				{
					// headers, alerts, current conditions and six forecast rows
					retVal = 11;
				}
			}
			
			return retVal;
		}

		public Object getItem(int position)
		{
			// Rows are built directly in getView, so no item objects are exposed.
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			
			switch (position)
			{
				case LIST_ALERTS_HDR:
					v = getHeaderView("Alerts");
					break;
					
				case LIST_ALERTS:
					v = getAlertsView();
					break;
					
				case LIST_CURRENT_HDR:
					v = getHeaderView("Current Weather");
					break;
					
				case LIST_CURRENT:
					v = getCurrentConditionsView();
					break;
					
				case LIST_FORECAST_HDR:
					v = getHeaderView("Forecast");
					break;
					
					
				// Every position from 5 upward lands here and maps to forecast index position
				// minus 5.
				default:
					v = getForecastView(position - LIST_FORECAST_DAY1);
					break;
			}
		
			// stash tag with position to make finding the correct list cell easier later
			if (v != null)
				v.setTag(position);
			
			return v;
		}
		
		/**
		 * Returns a plain empty View when no alerts are stored. Otherwise it inflates one
		 * container with a row per alert, in list order.
		 */
		private View getAlertsView()
		{
			WxAlerts alerts = null;
			View alertsView = null;
			
			synchronized(mLocation.getLocationData())
			{
				alerts = (WxAlerts)mLocation.getLocationData().get("WxAlerts");
			}
			
			if (alerts == null)
			{
				alertsView = new View(getActivity());
			}
			else
			{
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				alertsView = vi.inflate(R.layout.display_wxc_alerts, null);
				
				LinearLayout container = (LinearLayout)alertsView.findViewById(R.id.alertcontainer);
				
				for (int ctr = 0; ctr < alerts.size(); ctr++)
				{
					View v = vi.inflate(R.layout.display_wxc_alert_item, null);
					WxAlert alert = alerts.get(ctr);
					
					TextView alertIdxView = (TextView)v.findViewById(R.id.alert_idx);
					// The alert's list position is written into its row so the click handler can
					// parse it back and look the alert up.
					alertIdxView.setText(String.valueOf(ctr));
					
					TextView alertTextView = (TextView)v.findViewById(R.id.alert_txt);
					alertTextView.setText(" " +  alert.getName());
					
					TextView alertExpireView = (TextView)v.findViewById(R.id.alert_expire_txt);
					
					String rawTimeString = alert.getExpireUtc();
					
					// The expiry text is set only when the timestamp contains both "T" and "Z";
					// otherwise the view keeps the text from its layout.
					if ((rawTimeString.indexOf("T") != -1) && (rawTimeString.indexOf("Z") != -1))
					{
						// A five-character time part such as "14:30" has no seconds, so "…T14:30Z"
						// becomes "…T14:30:00Z" before it is parsed as RFC 3339.
						if (rawTimeString.substring(rawTimeString.indexOf("T") + 1, rawTimeString.indexOf("Z")).length() == 5)
						{
							rawTimeString = rawTimeString.substring(0, rawTimeString.indexOf("Z")) + ":00Z";
		                }
						
						Time expires = DateUtility.getTimeFrom3339DateString(rawTimeString);
						alertExpireView.setText("Ends " + DateUtility.formatTime(expires, "MM/dd/yyyy hh:mm a"));
					}
					
					v.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
					    	// The map is read again at click time without the lock, so the parsed
					    	// index refers to whatever alerts are stored at that moment.
					    	WxAlerts alerts = (WxAlerts)mLocation.getLocationData().get("WxAlerts");
					    	TextView alertIdViewText = (TextView)view.findViewById(R.id.alert_idx);
					    	
					    	String alertIdx = alertIdViewText.getText().toString();
					    	WxAlert alert = alerts.get(Integer.parseInt(alertIdx));
					    	
				    		HashMap<String, String> params = new HashMap<String, String>();
				    		// Two HTML line breaks are placed before every "- " in the alert text,
				    		// so each dash item starts a new paragraph on the story page.
				    		String alertText = StringUtils.replace(alerts.textForAlert(alert), "- ", "<br><br>- ");
							
				    		params.put("StoryText", alertText);
				    		// Here the issue and expiry times are parsed as received, without the
				    		// seconds padding applied to the list row.
				    		String dateString = "Issued: "
				    				+ DateUtility.formatTime(DateUtility.getTimeFrom3339DateString(alert.getIssueUtc()), "MM/dd/yyyy hh:mm a")
				    				+ "\nExpires: "
				    				+ DateUtility.formatTime(DateUtility.getTimeFrom3339DateString(alert.getExpireUtc()), "MM/dd/yyyy hh:mm a");
				    		
							params.put("DateString", dateString);
							params.put("StoryTitle", alert.getName());
							// Opens a "Story" display that receives the title, the HTML text and
							// the two date lines as parameters.
							mApp.getDisplayManager().pushDisplayType("Story", params, null, true);			
						}
					});
					
					container.addView(v);
				}
			}
			
			return alertsView;
		}
		
		/**
		 * Shows a "Loading Conditions..." placeholder when no conditions or no first station
		 * exist; otherwise fills the layout from station 0.
		 */
		private View getCurrentConditionsView()
		{
			View v;
			WxCurrentConditions currentConditions;
			
			synchronized(mLocation.getLocationData())
			{
			    currentConditions = (WxCurrentConditions)mLocation.getLocationData().get("WxCurrentConditions");
			}
			
			if (currentConditions == null)
			{
				v = getPlaceholderView("Loading Conditions...", false);
			}
			else
			{
				WxStationConditions stationConditions = currentConditions.get(0);
				
				if (stationConditions == null)
				{
					v = getPlaceholderView("Loading Conditions...", false);
				}
				else
				{
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.display_wxc_current, null);

					// Height 130 in AbsListView.LayoutParams, which is in pixels.
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 130);
					v.setLayoutParams(lp);
					
					ImageView wxImageView = (ImageView)v.findViewById(R.id.wxc_icon_img);
					wxImageView.setImageResource(WeatherIconManager.getSmallIcon(stationConditions.getIconSelect()));

					TextView descTextView = (TextView)v.findViewById(R.id.wxc_desc_txt);
					descTextView.setText(stationConditions.getSkyConditions());
					
					TextView tempTextView = (TextView)v.findViewById(R.id.wxc_temp_txt);
					// Rounded to the nearest whole number with a ring sign after it, so 71.6 shows
					// as 72˚.
					tempTextView.setText(String.format("%d\u02da", Math.round(stationConditions.getTemperature())));

					TextView feelsLikeLabelTextView = (TextView)v.findViewById(R.id.wxc_feelslike_lbl);
					feelsLikeLabelTextView.setText("Feels Like:");
					
					TextView feelsLikeTextView = (TextView)v.findViewById(R.id.wxc_feelslike_txt);
					// A missing feels-like value shows "--" with the ring sign instead of a
					// number.
					if (stationConditions.getFeelsLike() != null)
					    feelsLikeTextView.setText(String.format("%d\u02da", Math.round(stationConditions.getFeelsLike())));
					else
						feelsLikeTextView.setText("--\u02da");
					
					TextView dewPointTextView = (TextView)v.findViewById(R.id.wxc_dewpoint_txt);
					// The dew point is written only when the layout contains that view.
					if ((dewPointTextView != null) && (stationConditions != null))
					{
						dewPointTextView.setText(String.format("%d\u02da", Math.round(stationConditions.getDewPoint())));
                    }
					TextView humidityTextView = (TextView)v.findViewById(R.id.wxc_humidity_txt);
                    // "%%" prints a literal percent sign, so 54.4 shows as "54%".
                    humidityTextView.setText(String.format("%d%%", Math.round(stationConditions.getRelativeHumidity())));
					
					TextView precipTodayTextView = (TextView)v.findViewById(R.id.wxc_preciptoday_txt);
					Double precipToday = stationConditions.getPrecipToday();
					// A null value reads "None". Otherwise it shows two decimals and a unit:
					// INCHES when unitType is "english", MM for anything else, so 0.256 in English
					// units becomes "0.26" plus the inch unit.
					precipTodayTextView.setText(precipToday == null ? "None" : String.format("%.2f %s", precipToday, MyWxMobileApp.unitType.equals("english") ? WeatherProvider.UnitType.INCHES.valueOf() : WeatherProvider.UnitType.MM.valueOf()));
					
                    TextView windTextView = (TextView)v.findViewById(R.id.wxc_wind_txt);
                    windTextView.setText(stationConditions.getFormattedWind());
                   
                    TextView pressureTextView = (TextView)v.findViewById(R.id.wxc_pressure_txt);
                    pressureTextView.setText(stationConditions.getFormattedPressure());
                    
                    v.setClickable(false);
				}
			}
		
			return v;
		}
		
		private View getRadarView()
		{
			return getPlaceholderView("Show Radar", true);
		}

		
		/**
		 * Reads the MenuColorHex branding color from the manifest, so the manifest must be loaded.
		 * The Alerts header is red and collapses to an empty View when there are no alerts.
		 */
		private View getHeaderView(String titleText)
		{
			View v;
			
			int menuColor = mApp.getAppManifest().getSettings().getBrandingColorOfType("MenuColorHex"); 
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.display_section_header, null);
            
			if (titleText.equals("Alerts"))
			{
				WxAlerts alerts = null;
				synchronized(mLocation.getLocationData())
				{
				    alerts = (WxAlerts)mLocation.getLocationData().get("WxAlerts");
				}
				
				 v.setBackgroundColor(Color.RED);
				
				 if ((alerts == null) ||
					 (alerts.size() == 0))
				 {
					 v = new View(getActivity());
					 return v;
				 }
			}
			else
			{
				 v.setBackgroundColor(menuColor);
			}

			// Header rows are 30 pixels tall, and the header's more button is removed from layout.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 30);
			v.setLayoutParams(lp);
			
			Button moreButton = (Button)v.findViewById(R.id.header_more_btn);
			moreButton.setVisibility(View.GONE);
	        
			TextView titleTextView = (TextView)v.findViewById(R.id.header_text);
            titleTextView.setText(titleText);
            
            return v;
		}
		
		/**
		 * Gives placeholders when there is no forecast, when the index is past the forecast's
		 * size, or when the day is null; only index 0 gets text. With a 4-day forecast, positions
		 * 9 and 10 are blank rows.
		 */
		private View getForecastView(int dayNumber)
		{
			View v;
			
			WxForecast forecast;
			synchronized(mLocation.getLocationData())
			{
				forecast = (WxForecast)mLocation.getLocationData().get("WxForecast");
			}
			
			if (forecast == null)
			{
				v = getPlaceholderView(dayNumber == 0 ? "Loading Forecast" : "", false);
			}
			else if (dayNumber >= forecast.size())
			{
				v = getPlaceholderView("", false);
			}
			else
			{
				WxForecastDay forecastDay = forecast.get(dayNumber);
				
				if (forecastDay == null)
				{
					v = getPlaceholderView(dayNumber == 0 ? "Forecast Unavailable" : "", false);
				}
				else
				{
					LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.display_wxc_forecast, null);

					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);
					v.setLayoutParams(lp);
					
					TextView dayTextView = (TextView)v.findViewById(R.id.wxc_day_txt);
					dayTextView.setText(forecastDay.getDay());

					ImageView wxImageView = (ImageView)v.findViewById(R.id.wxc_icon_img);
					wxImageView.setImageResource(WeatherIconManager.getSmallIcon(forecastDay.getIconSelect()));
					
					TextView descTextView = (TextView)v.findViewById(R.id.wxc_desc_txt);
					descTextView.setText(forecastDay.getSkyConditions());
					
					TextView loTempTextView = (TextView)v.findViewById(R.id.wxc_lotemp_txt);
					loTempTextView.setText(String.format("%d", Math.round(forecastDay.getLow())));

					Double hiTemp = forecastDay.getHigh();
					TextView hiTempLabelTextView = (TextView)v.findViewById(R.id.wxc_hitemp_lbl);
					TextView hiTempTextView = (TextView)v.findViewById(R.id.wxc_hitemp_txt);
					
					// INVISIBLE hides the high label and value but keeps their space, so the row
					// layout does not shift.
					if (hiTemp == null)
					{
						hiTempLabelTextView.setVisibility(View.INVISIBLE);
						hiTempTextView.setVisibility(View.INVISIBLE);
					}
					else
					{
					    hiTempTextView.setText(String.format("%d", Math.round(forecastDay.getHigh())));
					}
					
					v.setClickable(false);
				}
			}
		
			return v;
		}
	
		/**
		 * Inflates the menu-item layout at 50 pixels, removes the icon, and shows the accessory
		 * image only when showAccessory is true.
		 */
		private View getPlaceholderView(String text, boolean showAccessory)
		{
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.display_menu_item, null);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);
			v.setLayoutParams(lp);
			
			ImageView iconImageView = (ImageView)v.findViewById(R.id.item_icon);
			iconImageView.setVisibility(View.GONE);

			ImageView accImageView = (ImageView)v.findViewById(R.id.item_accessory);
			accImageView.setVisibility(showAccessory ? View.VISIBLE : View.GONE);
			
			TextView textView = (TextView)v.findViewById(R.id.item_text);
			textView.setText(text);
			return v;
		}
	}
	
	@Override
	public void doRefresh()
	{
		// The no-argument refresh always asks for a full refresh.
		doRefresh(true);
	}
	
	@Override
	public void doRefresh(boolean fullRefresh)
	{
		// A new adapter rebuilds every row from scratch; the fullRefresh argument is not read.
		adapter = new ActivityAdapter();
		((ListView) getView().findViewById(android.R.id.list)).setAdapter(adapter);
		updateCurrentConditions(adapter);
		isRefreshing = true;
	}
	
	@Override
    public boolean isBusy()
    {
		// Returns isRefreshing unchanged.
		boolean retVal = true;
		
		if (!isRefreshing)
			retVal = false;
		
        return retVal;
    }

	@Override
	public void refreshFinished()
	{
		// The timestamp is updated only while the fragment is visible, because it needs the
		// fragment's view.
		if (isVisible())
		{
			PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list);
			pullToRefreshView.setUpdatedTimeText(DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a"));
		}
	}
}

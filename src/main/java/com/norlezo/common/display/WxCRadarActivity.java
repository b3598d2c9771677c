/*
 * Shows a map with one weather image overlay (radar, clouds or futurecast), pins for the saved
 * locations, and a sliding pane that holds a pager of city cards, a full details view or an
 * editable cities list. StartOverlay fetches the layer list on a worker thread and then calls
 * LoadOverlay, which downloads one image for the visible area. updateMapView then rebuilds the
 * overlays as that image followed by the pin overlay, whose position is kept in markersIdx. The
 * play button runs AnimateRadar, which caches each frame to a file and cycles through them until
 * CancelLoop stops it. Pins can be long-pressed, tapped or dragged, and loadLocationData resolves
 * a point to the nearest known city off the UI thread. The app's shared locations list drives
 * pages, list rows and pin order by index.
 */
package com.norlezo.common.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.InputType;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AdStrategy;
import com.norlezo.common.feed.manifest.AdStrategyItem;
import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.feed.wxc.WxAlert;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.feed.wxc.WxForecast;
import com.norlezo.common.feed.wxc.WxForecastDay;
import com.norlezo.common.feed.wxc.WxHour;
import com.norlezo.common.feed.wxc.WxHourly;
import com.norlezo.common.feed.wxc.WxStationConditions;
import com.norlezo.common.model.Country;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.QueryLocations;
import com.norlezo.common.model.StatUsageHandler;
import com.norlezo.common.network.DataCache;
import com.norlezo.common.network.WeatherIconManager;
import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.CountryUtility;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.view.HorizontalListView;
import com.norlezo.common.view.NSMapView;
import com.belvilia.myweather.Configuration;
import com.belvilia.myweather.FetchAgent;
import com.belvilia.myweather.FetchRequest;
import com.belvilia.myweather.MyWxMobileApp;
import com.belvilia.myweather.WeatherLayerIndex;
import com.belvilia.myweather.WeatherOverlay;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Map activity that also receives long presses from NSMapView through onLongpress. The worker
 * threads started here (layer index fetch, image downloads, location lookup, loading polls and
 * ads) hand their view updates back through runOnUiThread. The one exception is the animation,
 * which uses publishProgress.
 */
public class WxCRadarActivity extends MapActivity implements NSMapView.OnLongpressListener {
	
	//Constants
	public static final int minHeight = 32;
	/**
	 * Height in pixels of the pane while it shows one city card. The pull handle snaps between
	 * this value and minHeight, or goes to FILL_PARENT for the details view and the cities list.
	 */
	public static final int maxOverviewHeight = 134;
	
	//Class members
	//--weather vars
	public static String UNKNOWN_LOCATION = "Unknown Location Selected";
	/**
	 * Together with UNKNOWN_LOCATION, these are the values stored in errorCode. They choose the
	 * message of the "Cannot Add Location" dialog in loadLocationData.
	 */
	public static String SAME_LOCATION = "Same Location Exists In City List";
	public static String CITY_DETAIL_POPUP = "CityDetailPopUp";
	public static String CITY_POPUP = "CityPopUp";
	public static String CITIES_LIST_POPUP = "CitiesListPopUp";
	/**
	 * Results of getLocationLoadingStatus. TIMEOUT means the background load is still running
	 * after the wait. FOUND means the forecast arrived. DONE_LOADING means the background load
	 * ended without it, or was not running at all.
	 */
	public static int LOCATION_LOADING_TIMEOUT = 0;
	public static int LOCATION_LOADING_FOUND = 1;
	public static int LOCATION_LOADING_DONE_LOADING = 2;
	/**
	 * Minutes after mLoadTimeMillis at which loadWeather starts a background refresh of every
	 * location.
	 */
	public static int WEATHER_DETAIL_TIMEOUT = 15;
	
	private final int WIDEVIEW = 6;
	private final int CLOSEVIEW = 10;
	
	//--ad vars
	private Thread adThread;
	/**
	 * The first ad strategy item of the wanted type, chosen on the ad thread in addAdView.
	 */
	private AdStrategyItem mOceanAdStrategyItem = null;
	/**
	 * Directory for the animation frame files, taken from the app's data cache in onCreate.
	 */
	private File cacheDir = null;
	private Bitmap loadedBitmap = null;
	/**
	 * The pin being dragged on the map. SitesOverlay sets it on touch down and clears it on
	 * release. While it is non-null, the map's own touch handler does not reload the overlay on
	 * touch up.
	 */
	private OverlayItem inDrag = null;
	
	/**
	 * Written by the location lookup thread and read by its error dialog on the UI thread.
	 */
	private String errorCode = null;
	
	//Application Cache object
	private NorleZoApp mApp;
	/**
	 * Layer index for the current overlay type. StartOverlay replaces it and fills its layers from
	 * the fetched XML. LoadOverlay and the play button build image URLs from it.
	 */
	private WeatherLayerIndex index;
	private String currentCountryCode;
	/**
	 * Replaced by loadCityPager and onConfigurationChanged, so that the pages are built again from
	 * the current list.
	 */
	private CityWeatherAdapter cityWeatherPagerAdapter;
	/**
	 * Position in the app's locations list of the city that the pager shows and the map is centred
	 * on.
	 */
	private int currentCityIdx;
	/**
	 * Set by onLongpress so that the touch up ending the long press does not also reload the
	 * overlay. It is cleared on that touch up or on resume.
	 */
	private boolean longPressOccurred;

	/**
	 * Loop request and image arrays. CancelLoop sets both to null.
	 */
	private FetchRequest[] loopRequests;

	private Bitmap[] loopImages;
	/**
	 * The running frame animation, if any. CancelLoop, onStop and onDestroy cancel it.
	 */
	private AnimateRadar animateRadar;
	
	//object for loading images
	private FetchAgent fetch;
	
	//start location
	private Location mLocation;

	/**
	 * Map point at the centre of the view when the current overlay URL was formed. The weather
	 * overlay bitmap is anchored to it.
	 */
	private GeoPoint overlayNavPoint;
	/**
	 * Shared by the country selector and the search results dialog. The dialog opened last is the
	 * one that item clicks dismiss.
	 */
	private Dialog searchDialog;
	/**
	 * Time of the last full weather refresh. loadWeather compares the current time against it,
	 * using WEATHER_DETAIL_TIMEOUT.
	 */
	private long mLoadTimeMillis;
	
	/**
	 * True from a refresh button press until that refresh finishes or times out. Further presses
	 * are ignored in the meantime.
	 */
	private boolean isDataRefreshing;
	/**
	 * Stays -1 until an overlay is chosen. Otherwise 0 is radar, 1 is satellite clouds and 2 is
	 * futurecast, the same mapping as getOverlayIdx and setLegendImage.
	 */
	private int currentOverlayIdx;
	/**
	 * Counts ACTION_MOVE events since the last touch down on the map, so that a pan can be told
	 * apart from a tap.
	 */
	private int eventCount=0;
	/**
	 * True while the play button is in its pause state.
	 */
	private boolean looping = false;
	/**
	 * Position of the pin overlay in the map's overlay list, recorded by populateSites. Most
	 * readers first check that it is below the overlay count, because CancelLoop(true) empties
	 * that list.
	 */
	private int markersIdx;
	/**
	 * State of the pull-handle drag: the raw Y at touch down, the pane height at touch down, and
	 * whether a drag is in progress.
	 */
	private int pullStartY;
	private int initHeight;
	private boolean inPullUpDrag;
	/**
	 * MapActivity requires this override. No route is drawn on this map.
	 */
	@Override
    protected boolean isRouteDisplayed(){
            return false;
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen stops the ad request thread and the animation. The overlays currently
		// on the map are kept.
		if(adThread.isAlive()) {
			adThread.interrupt();
		}
		CancelLoop(false);
	}
	
	@Override
	public void onStart(){
	    super.onStart();   
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Restarts the layer index fetch on every resume. It uses the last chosen overlay, or the
		// app default when none has been chosen yet.
		StartOverlay(currentOverlayIdx != -1 ? currentOverlayIdx : MyWxMobileApp.GetInstance().overlayID);
		longPressOccurred = false;
	}
	
	@Override
	public void onStop(){
	    super.onStop();  

	    // Cancelling with interruption ends the playback loop. doInBackground checks isCancelled
	    // before each frame and every 50 ms while it naps.
	    if (animateRadar != null  && animateRadar.getStatus() == AsyncTask.Status.RUNNING && ! animateRadar.isCancelled()) 
	    {
	    	animateRadar.cancel(true);
	    }
	    
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Reflection clears the map internals held by the activity and by the map view. If a field
		// is missing, the exception skips every later assignment and is only printed.
		try {
			if (animateRadar != null  && animateRadar.getStatus() == AsyncTask.Status.RUNNING && ! animateRadar.isCancelled()) 
		    {
				animateRadar.cancel(true);
		    }

			final MapView mapView = (MapView)findViewById(R.id.nsMapview);

			// clear the internal map references through reflection
			Field fMapInActivity = MapActivity.class.getDeclaredField("mMap");
			AccessibleObject.setAccessible(new AccessibleObject[] {fMapInActivity}, true);
			fMapInActivity.set(this, null);

			Field fMapInView = MapView.class.getDeclaredField("mMap");
			AccessibleObject.setAccessible(new AccessibleObject[] {fMapInView}, true);
			fMapInView.set(mapView, null);

			Field fConverterInView = MapView.class.getDeclaredField("mConverter");
			AccessibleObject.setAccessible(new AccessibleObject[] {fConverterInView}, true);
			fConverterInView.set(mapView, null);


			Field fControllerInView = MapView.class.getDeclaredField("mController");
			AccessibleObject.setAccessible(new AccessibleObject[] {fControllerInView}, true);
			fControllerInView.set(mapView, null);


			Field fZoomHelperInView = MapView.class.getDeclaredField("mZoomHelper");
			AccessibleObject.setAccessible(new AccessibleObject[] {fZoomHelperInView}, true);
			fZoomHelperInView.set(mapView, null);


		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	    // Releases the layer index.
	    index = null;

	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
	}
	
	/**
	 * Shows the drag marker at the pressed point, then looks up the nearest city off the UI thread
	 * with idx -1. A found city is therefore appended to the list.
	 */
	@Override
	public void onLongpress(MapView view, final GeoPoint longPressLocation){
		
		final MapView mapView = (MapView)findViewById(R.id.nsMapview);
		if (mapView != null && mapView.getOverlays()!=null) {
			
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The cast relies on markersIdx pointing at the pin overlay. Any failure,
						// such as having no pins yet, is swallowed, and the lookup below still
						// runs.
						SitesOverlay sites = (SitesOverlay)mapView.getOverlays().get(markersIdx);
						Point p = new Point(0,0);
						mapView.getProjection().toPixels(longPressLocation, p);
						sites.toggleDragImageLocationAndVisibility(p, true);
						((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.open_close_pull_img);
					}
					catch (Exception e){}
				}
			});
			
			loadLocationData(longPressLocation, -1, true, null);
			
			// Suppresses the overlay reload on the touch up that ends this press.
			longPressOccurred = true;
		}
	}
	
	private void SetZoomControlVisibility()
	{
	}
	
	/**
	 * Picks the legend drawable for currentOverlayIdx. A value of -1 or any other value only logs
	 * and leaves the legend as it was.
	 */
	private void setLegendImage()
	{
		if (currentOverlayIdx == 2) {
			((ImageView)findViewById(R.id.radar_legend)).setBackgroundResource(R.drawable.wxc_futurecast_legend);
		}
		else {
			if (currentOverlayIdx == 1) {
				((ImageView)findViewById(R.id.radar_legend)).setBackgroundResource(R.drawable.wxc_clouds_legend);
			}
			else {
				if (currentOverlayIdx == 0) {
					((ImageView)findViewById(R.id.radar_legend)).setBackgroundResource(R.drawable.wxc_radar_legend);
				}
				else {
					Log.i("System.err", currentOverlayIdx + " is not a proper overlay id");
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		// Builds the screen only when the app and its data cache exist. Otherwise the activity
		// finishes at once.
		super.onCreate(savedInstanceState);
		
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mApp = (NorleZoApp)getApplication();
		
		setContentView(R.layout.display_wxc_radar);
		currentOverlayIdx = -1;
		isDataRefreshing = false;
		
		if(mApp != null && mApp.getDataCache() != null) {
			cacheDir = mApp.getDataCache().getCacheDir();
			Intent mIntent = getIntent();
			SharedPreferences settings = getSharedPreferences("NorleZoPrefs", Activity.MODE_PRIVATE);
			String cachedOverlayId = settings.getString("WeatherCachedOverlayId", "");
			// A saved overlay id from an earlier session wins over the intent's OverlayType. An
			// unparsable saved value leaves currentOverlayIdx at -1, so the intent is used.
			if (!StringUtils.isEmpty(cachedOverlayId))
			{
				try {
					currentOverlayIdx = Integer.parseInt(cachedOverlayId);
				}
				catch (NumberFormatException e) {}
				
			}
			if (currentOverlayIdx == -1)
			{
				String displayOverlayType = mIntent.getStringExtra("OverlayType");
				if (displayOverlayType != null)
				{
					currentOverlayIdx = getOverlayIdx(displayOverlayType);
				}
			}
			
			
			//get the center location
			String locationId = mIntent.getStringExtra("LocationID");
			String locationIdx = mIntent.getStringExtra("LocationIdx");
			int locIdx = 0;

            // A LocationID of "-1" means the caller passed a list position in LocationIdx instead.
            // With neither, locIdx stays 0 and mLocation stays null, so the map is not centred
            // here.
            if (locationId.equalsIgnoreCase("-1"))
            {
                if (locationIdx != null)
                {
                    locIdx = Integer.parseInt(locationIdx);
                    mLocation = mApp.getLocations().get(locIdx);
                }
            }
            else
            {
                // Looks the id up among the app's locations to get its list position.
                locIdx = mApp.findLocationIdxByID(locationId);
                mLocation = mApp.getLocations().get(locIdx);
            }
			
			//get legend image
			setLegendImage();
			
			// A saved search country wins. Otherwise the manifest's BelviLia CountryCode is
			// used, upper-cased, defaulting to "US".
			String cachedSearchCountry = settings.getString("WeatherSearchCountry", "");
			if (!StringUtils.isEmpty(cachedSearchCountry))
			{
				currentCountryCode = cachedSearchCountry;
			}
			else
			{
				// Manifest settings entry from which the default country code is read.
				MapBuilder belviLia = mApp.getAppManifest().getSettings().get("BelviLia");
				currentCountryCode = belviLia.get("CountryCode") == null ? "US" : belviLia.get("CountryCode").toUpperCase();
			}
			
			String countryName = CountryUtility.countryMap.get(currentCountryCode);
			// Long names are shortened for the search hint: a name of more than 12 characters
			// keeps its first 10 plus "...". A 14-letter name such as "United Kingdom" therefore
			// becomes "United Kin...".
			if (countryName != null && countryName.length() > 12)
			{
				countryName = countryName.substring(0,10)+"...";
			}
			
			// Shared loader for the layer XML and overlay images, used by loadImage, StartOverlay
			// and the layer index.
			fetch = new FetchAgent();

			final NSMapView mapView = (NSMapView)findViewById(R.id.nsMapview);
			// The map mode starts from the configuration flag. The menu and the S key change it
			// later.
			mapView.setSatellite(Configuration.hybridMapPermitted);
			final MapController mc = mapView.getController();
			 if( mLocation != null )
			 {
				 // Degrees are converted to the microdegrees that GeoPoint expects, so a latitude
				 // of 40.5 becomes 40500000.
				 mc.setCenter(new GeoPoint((int)(mLocation.getLatitude()*1E6), (int)(mLocation.getLongitude()*1E6)));
			 }
			 
			 // The refresh button is ignored while a refresh runs. Otherwise it stops any
			 // animation and clears the map, restarts the current overlay, and reloads every
			 // location's weather on a worker thread. That thread restores the button when it is
			 // done.
			 findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v)
				 {
					 if (!isDataRefreshing)
					 {
						 ((Button)v).setBackgroundResource(R.drawable.wxc_refresh_pressed_button);
						 isDataRefreshing = true;
						 if (looping)
						 {
							 CancelLoop(true);
						 }
						 // An overlay that was never chosen falls back to the app default.
						 if (currentOverlayIdx == -1)
						 {
							 currentOverlayIdx = MyWxMobileApp.GetInstance().overlayID;
						 }
						 StartOverlay(currentOverlayIdx);
						 Thread loadWeatherThread = new Thread(new Runnable() {
								public void run()
								{
									loadWeatherForAllLocations(true);
								}
							});
						 loadWeatherThread.start();
					 }
				 }
			 });
				 
			 findViewById(R.id.cities_button).setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v)
				 {
                     ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);
					 // Opens the cities list at full height. The handle image is set before the
					 // list appears.
					 loadCitiesList();
				 }
			 });
			 
			 
             // Play toggles looping through PlayLoop. Only when this turns looping on does it
             // clear the old cached frames and start AnimateRadar with loop URLs for exactly the
             // visible area. That area uses padding 0, unlike the 32 pixels used by LoadOverlay.
             findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
               public void onClick(View v)
               {

                   PlayLoop();
                   if( looping )
                   {
                       mApp.getDataCache().cleanupCachedImageFiles();

                       int padding = 0;
                       MapView mapView = (MapView)findViewById(R.id.nsMapview);

                       Projection projection = mapView.getProjection();
                       GeoPoint ul = projection.fromPixels(-padding, -padding);
                       GeoPoint lr = projection.fromPixels(mapView.getWidth()+padding, mapView.getHeight()+padding);

                       ArrayList<String> loopUrls = index.LoopUrls(mapView.getWidth(), mapView.getHeight(), ul, lr);

                       // One cache file name is prepared per URL before the task runs.
                       animateRadar = new AnimateRadar(loopUrls.size(), cacheDir);

                       animateRadar.execute(loopUrls);
                   }
               }
           });
			 
			// Any touch down stops the animation without clearing the map. A touch up after at
			// least one move, with no pin being dragged and no long press, counts as a pan and
			// reloads the overlay for the new view. Returning false lets the map still pan and
			// zoom.
			mapView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch(event.getAction())
					{
							case MotionEvent.ACTION_DOWN:
								CancelLoop(false);
								eventCount = 0;
								break;
							case MotionEvent.ACTION_MOVE:
								eventCount++;
								break;
							case MotionEvent.ACTION_UP:
								if (eventCount > 0 && inDrag == null && !longPressOccurred)
								{
									LoadOverlay();
								}
								else {
									if (longPressOccurred)
									{
										longPressOccurred = false;
									}
								}
							break;
					}
					return false;
				}
				});
			
			// Applies the app's default view settings through the map controller.
			MyWxMobileApp.GetInstance().ApplyDefaultView(mc);
			// Starts the ad request in the background. Ad setup itself needs this activity.
			addAdView();
			// Long presses on the map arrive in onLongpress.
			mapView.setOnLongpressListener(this);
			
			//search layout
			LinearLayout citiesContainer = (LinearLayout)findViewById(R.id.citiesListContainer);
			EditText searchText = (EditText)citiesContainer.findViewById(R.id.loc_search_text); 
			// The hint shows the current search country, shortened as above when its name is long.
			searchText.setHint("Searching within " + countryName);
			// Enter, on key down only, runs the search. The soft keyboard's search action reaches
			// the same method through the editor listener below.
			searchText.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					boolean handled = false;
	                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
	                    (event.getAction() == KeyEvent.ACTION_DOWN)) {
	                	searchLocations();
	                	handled = true;
	                }

					return handled;
				}
			});
            ((EditText)citiesContainer.findViewById(R.id.loc_search_text)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            ((EditText)citiesContainer.findViewById(R.id.loc_search_text)).setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
            ((EditText)citiesContainer.findViewById(R.id.loc_search_text)).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            ((EditText)citiesContainer.findViewById(R.id.loc_search_text)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            	@Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    	searchLocations();
                        handled = true;
                    }
                    return handled;
                }
            });
			
            
            ((RelativeLayout)findViewById(R.id.pull_up_img_container)).setOnTouchListener(pullUpTouchListener);
            
			//set current city and load weather...and if it is the first city, start the weather now...else wait until the fragment rendering has happened
			currentCityIdx = locIdx;
			
			// Needs currentCityIdx to be set first, because the pager opens on that page.
			loadCityPager();
			
			// Starts the staleness clock that loadWeather checks.
			mLoadTimeMillis = System.currentTimeMillis();
			
			
			//hide ad if in landscape mode
			if(getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) 
			{
				// The ad space is hidden in landscape, and onConfigurationChanged keeps this in
				// step afterwards.
				findViewById(R.id.weather_ad_container).setVisibility(View.GONE);
			}
			
		}
		else {
			finish();
		}
		
		
	}
	
    /**
     * Maps an overlay name to its index. Matching is case-sensitive, so "radar" or any unknown
     * name gives -1.
     */
    public int getOverlayIdx(String overlayType)
    {
        return overlayType.equals("Radar") ? 0 :
               overlayType.equals("Satellite") ? 1 :
               overlayType.equals("Futurecast") ? 2 : -1;
    }
	
	/**
	 * Gives the pager a new adapter so that every page is built again from the current locations
	 * list, then shows currentCityIdx.
	 */
	public void loadCityPager()
	{
		
		ViewPager cityWeatherContentPager = (ViewPager) findViewById(R.id.cityWeatherContentPager);
		cityWeatherPagerAdapter = new CityWeatherAdapter(this);
		
		cityWeatherContentPager.setAdapter(cityWeatherPagerAdapter);
		cityWeatherContentPager.setCurrentItem(currentCityIdx);
		// The page change listener is attached only after setCurrentItem, so this first selection
		// is never reported to it. Page 0 is therefore filled here directly.
		if (currentCityIdx == 0) {
			loadWeather(0, ((ViewPager) findViewById(R.id.cityWeatherContentPager))
    					.findViewWithTag("pageView_" + 0));
		}

		cityWeatherContentPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int position) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {}
			
			@Override
			public void onPageSelected(final int position) {
				// Swiping to another city stops the animation and clears the map. It then selects
				// the city, which centres the map and reloads the overlay, and fills the city's
				// page.
				if (looping)
				{
					CancelLoop(true);
				}
				setNewCurrentCityIdx(position, false);
				loadWeather(position, ((ViewPager) findViewById(R.id.cityWeatherContentPager))
    					.findViewWithTag("pageView_" + position));
			}
		});
	}
	
	/**
	 * Tries the download up to three times and stops at the first success. After three failures it
	 * returns null.
	 */
	public Bitmap loadImage(String rq) {
		int retry = 0;
		boolean success = false;
		Bitmap bitmap = null;
		
		while (retry < 3 && !success) {
			try {

                bitmap = fetch.loadBitmap(rq);
				success = true;

            } catch (Exception e) {
            	Log.i("loading images", "error loading images. attempting to retry...");
            	retry++;
            }
		}
		
		return bitmap;
	}
	
	public void loadImages() {
		ArrayList<String> urls = null;
		
		loopRequests = new FetchRequest[urls.size()];
		loopImages = new Bitmap[urls.size()];
		
		for (int i = 0; i < urls.size();i++) {
			loopRequests[i] = new FetchRequest(urls.get(i), 2, 1, i);
			
			try {
                loopImages[i] = fetch.loadBitmap(loopRequests[i].getUrl());
            } catch (Exception e) {
            	Log.i("loading images", "error loading images. attempting to retry...");
            }
		}
	}
	
	
	//updateTimestamp
	public void updateTimestamp(String startUrl){
		updateTimestamp(startUrl, null);
	}
	/**
	 * Reads the "time=" query value of each URL up to the next "&", parses it as RFC 3339 in UTC,
	 * and shows it in the device time zone as day, hour, minute and AM/PM. With only a start URL
	 * the label shows one time; with an end URL as well it shows "start - end".
	 */
	public void updateTimestamp(String startUrl, String endUrl){
		TextView timestamp = (TextView)findViewById(R.id.play_bar_timestamp);
		Time time;
	    String unparsedTime;
	    String startTime = "", endTime = "";  
	
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("EEE hh:mm a");
	    
	    String sUrl = startUrl;
	    // Runs two passes. The first handles startUrl and then switches sUrl to endUrl, or to null
	    // so the second pass does nothing.
	    for(int ctr=0;ctr < 2;ctr++) {

	    	int startIdx, endIdx;
	    	if (sUrl != null) {
			    startIdx = sUrl.indexOf("time=");
			    endIdx = sUrl.indexOf("&", startIdx);
			    
			    // A URL without "time=" leaves its part of the label empty.
			    if(sUrl.indexOf("time=") != -1) 
			    {
				    startIdx += "time=".length();
				    unparsedTime = sUrl.substring(startIdx, endIdx);
				    
				    time = new Time();
		            
				    time.switchTimezone("UTC");
	                
				    time.parse3339(unparsedTime);
	                
				    // toMillis gives the instant, which the Calendar then expresses in the default
				    // time zone for formatting.
				    long millis = time.toMillis(false);
		    
				    Calendar tsDay = new GregorianCalendar(TimeZone.getDefault());

		            tsDay.setTimeInMillis(millis);

		            Date tsReport = tsDay.getTime();
		            
		            switch(ctr) {
		            	case 0:
		            		startTime = sdf.format(tsReport);
		            		if (endUrl != null)
		            		{
		            			sUrl = endUrl;
		            		}
		            		else {
		            			sUrl = null;
		            		}
		            		break;
		            	case 1:
		            		endTime = sdf.format(tsReport);
		            		break;
		            }
			    }
	    	}
	    }
	    
	    // An end time is shown only when an end URL was given.
	    if (endUrl != null)
	    {
	    	timestamp.setText(startTime + " - " + endTime);
	    }
	    else {
	    	timestamp.setText(startTime);
	    }
	    timestamp.invalidate();
	}
	
	/**
	 * Rebuilds the overlays from scratch. The weather bitmap goes first, anchored at
	 * overlayNavPoint, followed by a fresh pin overlay built from the locations list, so
	 * markersIdx becomes 1. Used for single images and for every animation frame.
	 */
	public void updateMapView(Bitmap bitmap) {
		MapView mapView =(MapView)findViewById(R.id.nsMapview);
		
		mapView.getOverlays().clear();
		
		WeatherOverlay weatherOverlay = new WeatherOverlay(new BitmapDrawable(bitmap), overlayNavPoint);
		  
		mapView.getOverlays().add(weatherOverlay);
		
		populateSites();
	
		mapView.invalidate();
	}
	
	/**
	 * Reloads the items of the existing pin overlay after the locations list has changed.
	 */
	public void reloadSites()
	{
		MapView mapView = (MapView)findViewById(R.id.nsMapview);
		// After a loop cancel cleared the overlays there are no pins; updateMapView adds them.
		if (markersIdx < mapView.getOverlays().size()) {
		    SitesOverlay sites  = (SitesOverlay)mapView.getOverlays().get(markersIdx);
		    sites.loadLocationSites(mApp.getLocations());
		}
	}
	
	/**
	 * Appends a new pin overlay and records its position in markersIdx. The marker bounds are set
	 * before the overlay uses the marker.
	 */
	public void populateSites(){
		final MapView mapView = (MapView)findViewById(R.id.nsMapview);
		
        Drawable marker = getResources().getDrawable(R.drawable.pin);
        marker.setBounds( 0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        markersIdx = mapView.getOverlays().size();
        mapView.getOverlays().add(new SitesOverlay(marker, mApp.getLocations()));
	}
	
	/**
	 * Removes the overlay found at position markersIdx.
	 */
	public void removeSitesOverlay()
	{
		MapView mapView = (MapView)findViewById(R.id.nsMapview);
	    
		mapView.getOverlays().remove(markersIdx);
		
		mapView.invalidate();
	}
	
	 public boolean onCreateOptionsMenu( Menu menu )
	 {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wxc_menu, menu);
		
		return true;
	}
	 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radar option is shown only for US clients.
		menu.findItem(R.id.radarOpt).setVisible(mApp.isUSClient());
		return true;
	}
	
	/**
	 * Only a real change has any effect. It saves the id as a string preference, which onCreate
	 * reads back, swaps the legend and restarts the layer fetch.
	 */
	private void updateOverlay(int id)
	{
		if (id != currentOverlayIdx)
		{
			currentOverlayIdx = id;
			mApp.setPreferenceValue("WeatherCachedOverlayId", ""+currentOverlayIdx, "NorleZoPrefs");
			setLegendImage();
			StartOverlay(id);
		}
	}
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		 // Every menu choice first stops the animation, keeping the current map image.
		 CancelLoop(false);
		 if (item.getItemId() == R.id.futurecastOpt) {
			 updateOverlay(2);
	     } else if (item.getItemId() == R.id.satelliteOpt) {
	    	 updateOverlay(1);
	     } else if (item.getItemId() == R.id.radarOpt) {
	    	 updateOverlay(0);
	     } else if (item.getItemId() == R.id.highContrastOpt || item.getItemId() == R.id.mediumContrastOpt || item.getItemId() ==R.id.lowContrastOpt ) {
	    	 // The contrast choices store an overlay alpha index, and the overlay is reloaded to
	    	 // apply it.
	    	 MyWxMobileApp.setOverlayAlphaIndex(item.getItemId());
	    	 LoadOverlay();
	     } else if (item.getItemId() == R.id.roadMapOpt) {
	    	 MapView mapView = (MapView)findViewById(R.id.nsMapview);
	         mapView.setSatellite(false);
	     } else if (item.getItemId() == R.id.hybridMapOpt) {
	    	 MapView mapView = (MapView)findViewById(R.id.nsMapview);
	         mapView.setSatellite(true);
	     }  else if (item.getItemId() == R.id.englishUnitsOpt || item.getItemId() == R.id.metricUnitsOpt) {
	    	 
	    	 // Each location's cached weather is converted in place from the old unit system to
	    	 // the new one, so nothing is fetched again. Of the current conditions, only the first
	    	 // station is converted.
	    	 String currentUnits = MyWxMobileApp.getMeasurementUnits();
	    	 String selectedUnits = MyWxMobileApp.getNewMeasurementUnits(item.getItemId());
	    	 
	    	 //if the units selected don't match the current units
	    	 if (!currentUnits.equals(selectedUnits)) {
	    		 
	    		 MyWxMobileApp.setMeasurementUnits(item.getItemId());
		    	 
	    		 //go through each location and update their weather info structures
		    	 for (int ctr = 0; ctr < mApp.getLocations().size(); ctr++) {
		    		 Location loc = mApp.getLocations().get(ctr);
		    		 if (loc.getLocationData() != null) {
		    			 if (loc.getLocationData().get("WxCurrentConditions") != null) {
		    				 ((WxCurrentConditions)loc.getLocationData().get("WxCurrentConditions")).get(0).updateUnitValues(currentUnits, selectedUnits);
		    			 }
		    			 if (loc.getLocationData().get("WxForecast") != null) {
		    				 ((WxForecast)loc.getLocationData().get("WxForecast")).updateUnitValues(currentUnits, selectedUnits);
		    			 }
		    			 if (loc.getLocationData().get("WxHourly") != null) {
		    				 ((WxHourly)loc.getLocationData().get("WxHourly")).updateUnitValues(currentUnits, selectedUnits);
		    			 }
		    		 }
		    	 }
		    	 
		    	 //load the current view
		    	 if (findViewById(R.id.weatherDetailsContainer).getVisibility() == View.VISIBLE) {
		    		 // Redraws whichever view is visible, trying the details view first and then
		    		 // the pager. The cities list shows names only, so it is not redrawn.
		    		 loadDetails(currentCityIdx);
		    	 }
		    	 else {
		    		 if (findViewById(R.id.cityWeatherContentPager).getVisibility() == View.VISIBLE) {
		    			 loadCityPager();
		    		 }
		    	 }
	    	 }
	    	 
	    	 // The unit type is saved even when it did not change, and the overlay is reloaded in
	    	 // either case.
	    	 SharedPreferences settings = getSharedPreferences("NorleZoPrefs", Activity.MODE_PRIVATE);
	    	 SharedPreferences.Editor editor = settings.edit();
	    	 editor.putString("wxUnitType", MyWxMobileApp.unitType);
	    	 editor.commit();
	    	 
	    	 LoadOverlay();
	     }
		 
	     return true;
	}
	

	/**
	 * Reverse-geocodes the map centre and hands it to the parent activity as a new location. The
	 * lines of the first address are joined with ", ". With no result, or after a geocoder
	 * IOException, the label is "Quick Glance".
	 */
	private void AddCenterAsLocation()
	{
		MapView mapView = (MapView)findViewById(R.id.nsMapview);
		GeoPoint center = mapView.getMapCenter();

		Geocoder geoCoder =
		    new Geocoder(this);

		// Converts microdegrees back to degrees, so 40500000 becomes 40.5.
		float lat = (float)(center.getLatitudeE6()/1E6);
		float lon = (float)(center.getLongitudeE6()/1E6);

		List<Address> addresses = null;

		try {
		    addresses = geoCoder.getFromLocation(
		        lat, lon, 1);
		} catch (IOException e) {
		    e.printStackTrace();
		}

		String address = "";

		if (addresses != null && addresses.size() > 0 ) {
		    for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
		    {
				if( i > 0 ) address += ", ";
			    address += addresses.get(0).getAddressLine(i);
		    }
		}

		if(address.length() == 0 )
			address = "Quick Glance";

		AddLocation(address, Float.toString(lat), Float.toString(lon));

	}	
	
	void StartOverlay(int n)
	{
		// Starts loading the layer list for overlay n; values outside 0 to 2 are ignored. A new
		// WeatherLayerIndex is created at once. Its XML is fetched and trimmed on a worker thread,
		// and LoadOverlay then runs on the UI thread. Errors are only printed, which leaves the
		// index without the new layers.
		if (n >= 0 && n < 3)
		{
            final Configuration.SectorVars vars = Configuration.GetSectorVars(n);

            index = new WeatherLayerIndex(fetch, vars.domain, vars.type, vars.sector, mApp.getWeatherProvider().getWxCAuthToken());;

            final Thread xmlFetch = new Thread(new Runnable() {
                public void run() {
                    try {
                        GenerateLayerIndices(fetch.getRadarXMLDoc(index.getPath()), vars.type);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                LoadOverlay();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            xmlFetch.start();
		}
	}

	public void OnWeatherIndexSuccess()
	{
		LoadOverlay();
	}	
	
	/**
	 * Requests one overlay image for the visible map plus 32 pixels beyond each edge. A null URL
	 * from the layer index means nothing is loaded. The download runs on a worker thread, and the
	 * map and timestamp are updated on the UI thread. Any exception is printed and ignored.
	 */
	public void LoadOverlay()
	{
		int padding = 32;
		
		try
        {
			MapView mapView =(MapView)findViewById(R.id.nsMapview);
			
			Projection projection = mapView.getProjection();
			
			if( projection == null )
			{
				return;
			}

	        // Corners including the padding. For a 480x800 view, ul is pixel (-32, -32) and lr is
	        // (512, 832).
	        GeoPoint ul = projection.fromPixels(0-padding, 0-padding);
	        GeoPoint lr = projection.fromPixels(mapView.getWidth()+padding, mapView.getHeight()+padding);

	        String sRadar = index.FormOverlayUrl(mapView.getWidth(), mapView.getHeight(), padding, -1, ul, lr);
	        
	        if (sRadar != null)
	        {
	        	// The centre point is captured now and applied again when the image arrives,
	        	// because the map may move during the download.
	        	overlayNavPoint = mapView.getProjection().fromPixels(mapView.getWidth()/2, mapView.getHeight()/2);
	        	final GeoPoint navPoint = overlayNavPoint;
		        
		        if (loadedBitmap != null) {
		        	loadedBitmap = null;
		        }
		        
		        final Thread loadMapImage = new Thread(new Runnable() {
					public void run() {
						final Bitmap bitmap = loadImage(sRadar);
						runOnUiThread(new Runnable() {
							public void run() {
								overlayNavPoint = navPoint;
								updateTimestamp(sRadar, null);
								updateMapView(bitmap);
					        }
						});
				    }
		    	});
				
				loadMapImage.start();
	        }
			
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Trims the fetched layer names before storing them in the index. Futurecast keeps layers from
	 * the start of the list, up to 12. Other types walk backwards from the end of the list, taking
	 * at most 10, so their result runs from the last entry towards earlier ones. An empty list
	 * stores an empty index.
	 */
	private void GenerateLayerIndices(ArrayList<String> layers, String type)
	{
		//keep the most recent layers (up to 10), or the first 12 layers for futurecast
        ArrayList<String> returnList = new ArrayList<String>();
        
        int maxSize = 10;
        if (type.equals("futureRadar")) {
        	maxSize = 12;
        }
        
        maxSize = layers.size() < maxSize ? layers.size() : maxSize;
        if (!type.equals("futureRadar")) {
	        //starting from the end of the list, add the most recent layers
	        for (int ctr = layers.size() - 1; ctr > layers.size() - maxSize; ctr--)
	        {
	        	returnList.add(layers.get(ctr));
	        }
        }
        else {
        	for (int ctr = 0; ctr < maxSize; ctr++)
	        {
	        	returnList.add(layers.get(ctr));
	        }
        }
        
        index.setIndex(returnList);
	} 
	
	public void PlayLoop()
	{		
		// Toggles looping. Turning it on shows the pause image; turning it off goes through
		// CancelLoop without clearing the map.
		if( !looping )
		{
			looping = true;
			((Button)findViewById(R.id.play_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.wxc_pause_button));
		}
		else
		{
			CancelLoop(false);
		}
	}
	
	/**
	 * Stops the animation and resets the play button. With bClear, the whole overlay list is
	 * emptied, weather image and pins alike, until the next updateMapView rebuilds it.
	 * postInvalidate queues the redraw.
	 */
	private void CancelLoop(boolean bClear)
	{
		looping = false;
		
		((Button)findViewById(R.id.play_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.wxc_play_button));

		if (animateRadar != null) animateRadar.cancel(true);

		if( bClear )
		{
			MapView mapView = (MapView)findViewById(R.id.nsMapview);
			mapView.getOverlays().clear();
			mapView.postInvalidate();
		}

		loopRequests = null;
		loopImages = null;
	}
	

	/**
	 * Centres the map on the "lat" and "lon" string extras of any result, whatever its request or
	 * result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		float flat = Float.parseFloat(data.getExtras().getString("lat"));
		float flon = Float.parseFloat(data.getExtras().getString("lon"));

		MapView mapView =(MapView)findViewById(R.id.nsMapview);
		MapController mc = mapView.getController();
		mc.setCenter(new GeoPoint((int)(flat*1E6),(int)(flon*1E6)));
	}

	
	////////////////////////
	////////////////////////
	// LOCATION NAV HANDLERS
	// BEGIN
	///////////////////////
	public void AddLocation(String sLabel, String sLat, String sLon)
	{
		// The label and coordinates go back as string extras with result code 1 on the parent
		// activity, and then this activity closes.
		Intent intent = new Intent();

		intent.putExtra("label",sLabel);
		intent.putExtra("lat", sLat);
		intent.putExtra("lon", sLon);

		getParent().setResult(1, intent);

		finish();
	}
	//////////////////////
	// LOCATION NAV
	// END
	//////////////////////
	private void addAdView() {
		// Ad networks are set up on the UI thread. The ad request itself runs on adThread, and any
		// exception it throws ends that thread silently through the empty handler below.
		mApp.initAdNetworksFromUI(this);
		adThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AdStrategy adStrategy = mApp.getAppManifest().getAdStrategy();
				if(adStrategy.size()>0)
				{
					for(AdStrategyItem strategy : adStrategy)
					{
						// Takes the first strategy item of the wanted type.
						if(strategy.getType().equals("mOceanAds"))
						{
							mOceanAdStrategyItem = strategy;
							break;
						}
					}
				}
				// The kickoff time is recorded in the app's tracking list and passed to initAds
				// together with the zone ID.
				Long kickOffAdRequestMillis = new Long(System.currentTimeMillis());
                mApp.adTracking.add(kickOffAdRequestMillis);
                AdNetwork adNetwork = mApp.initAds(kickOffAdRequestMillis, mOceanAdStrategyItem.getZoneID());
				
				// A null network counts as a failure, which hides the ad space.
				updateAdSpace(adNetwork, adNetwork != null);
			}
		});

		adThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // errors from the ad thread are ignored
            }
        });
		adThread.start();
   	}
		 
	/**
	 * Replaces the ad frame's content on the UI thread. On success the rendered ad view is added
	 * at full width and 50 pixels high; on failure the frame is hidden. Errors while adding the
	 * view are only logged.
	 */
	private void updateAdSpace(final AdNetwork adNetwork,
			final boolean successful) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// fill ads content if extra media is to displayed
				View v = null;
				if (adNetwork != null)
					v = adNetwork.renderAdContent(WxCRadarActivity.this, 
							adNetwork.getAdContent());
				
				LinearLayout adFrame = (LinearLayout)findViewById(R.id.weatherAd);
				adFrame.removeAllViews();
				
				if (successful) {
					try {
						adFrame.setVisibility(View.VISIBLE);
						adFrame.addView(v, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 50));
					} catch(Exception e) {
						Log.e("AD PLACEMENT", "Issue loading ad into ad space(WxCRadar): " + e.getMessage());
					}
				} else {
					adFrame.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Hides the view with that id when the height shrinks, and shows it otherwise.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		View adView = findViewById(2002);
		adView.setVisibility(h < oldh ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Converts degrees to microdegrees, truncating: 12.3456789 becomes 12345678.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return(new GeoPoint((int)(lat*1000000.0),
				(int)(lon*1000000.0)));
	}
	
	/**
	 * Asks the data source for the known weather city nearest to the point. The returned map is
	 * never null. It is empty when no city was found; otherwise it holds City, State, the city's
	 * coordinates, its id and its country code.
	 */
	private HashMap<String, String> getCityStateFromGeoPoint(final GeoPoint pt)
	{
		HashMap<String, String> locationParts = new HashMap<String, String>();
		Location closestWxCLocation = mApp.getDataSource().getClosestWeatherCity(pt.getLatitudeE6()/1E6, pt.getLongitudeE6()/1E6);

		if (closestWxCLocation != null) {
			if (locationParts == null)
			{
				locationParts = new HashMap<String, String>();
			}
			locationParts.put("City", closestWxCLocation.getCity());
			locationParts.put("State", closestWxCLocation.getState());
			locationParts.put("closestCityLat", String.valueOf(closestWxCLocation.getLatitude()));
			locationParts.put("closestCityLong", String.valueOf(closestWxCLocation.getLongitude()));
			locationParts.put("closestCityId", closestWxCLocation.getLocationID());
			locationParts.put("closestCountryCode", closestWxCLocation.getCountryCode());
		}

		return locationParts;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean consumed = false;

	    MapView map = (MapView)findViewById(R.id.nsMapview);
	    // S toggles between road and satellite. Z is swallowed without any action. Other keys get
	    // the default handling.
	    if( keyCode == KeyEvent.KEYCODE_S )
	    {
        	map.setSatellite(!map.isSatellite());
	        consumed = true;
	    }
		else if( keyCode == KeyEvent.KEYCODE_Z )
	    {
        	consumed=true;
	    } else
	    {
	        consumed = super.onKeyDown(keyCode, event);
	    }
	    return consumed;
	}
	
	/**
	 * Opens the pane to the overview height and turns the pager to the current city.
	 */
	public void showCityWeatherPane()
	{
		LinearLayout weatherContainer = (LinearLayout)findViewById(R.id.weather_info_container);
		weatherContainer.getLayoutParams().height = maxOverviewHeight;
		((ViewPager)findViewById(R.id.cityWeatherContentPager)).setCurrentItem(currentCityIdx);
		weatherContainer.requestLayout();
	}
	
	/**
	 * Blocks the calling thread, and both callers run it on worker threads. While the provider's
	 * background load runs, it checks every 750 ms whether location idx has a forecast, and gives
	 * up after timeoutDuration seconds. With 10 seconds, the give-up happens at the 14th check, at
	 * about 10.5 s.
	 */
	private int getLocationLoadingStatus(int idx, int timeoutDuration)
	{
		int retVal = LOCATION_LOADING_DONE_LOADING;
		boolean found  = false;
		boolean timeout = false;
		long startTimer = System.nanoTime();
		
		while (mApp.getWeatherProvider().isBackgroundProcessRunning() && !found && !timeout)
		{
			// Preset so that an interrupted sleep leaves the loop counted as timed out.
			timeout = true;
			try {
				Thread.sleep(750);
			} catch (Exception e) {
				break;
			}
			
			if (mApp.getLocations().get(idx).getLocationData().get("WxForecast") != null)
			{
				found = true;
			}
			else {
				found = false;
			}
			
			// Elapsed nanoseconds are turned into milliseconds and compared with the duration in
			// seconds times 1000.
			if (((System.nanoTime() - startTimer) / 1000000) > (timeoutDuration * 1000))
			{
				timeout = true;
			}
			else {
				timeout = false;
			}
		}
		
		// A timeout while the load is still running is reported first. If the loop never ran
		// because no load was running, the default DONE_LOADING is returned.
		if (timeout && mApp.getWeatherProvider().isBackgroundProcessRunning())
		{
			retVal = LOCATION_LOADING_TIMEOUT;
		}
		else if (found)
		{
			retVal = LOCATION_LOADING_FOUND;
		}
		else if(!mApp.getWeatherProvider().isBackgroundProcessRunning())
		{
			retVal = LOCATION_LOADING_DONE_LOADING;
		}
		
		return retVal;
	}
	
	/**
	 * Waits up to 10 seconds on the last location in the list before asking for fresh conditions.
	 * On a timeout, no update is requested and a refresh ends at once.
	 */
	private void loadWeatherForAllLocations(final boolean isRefresh)
	{
		int loadingStatus = getLocationLoadingStatus((mApp.getLocations().size() - 1), 10);
		
		// Resets the staleness clock before the request is made, so loadWeather will not start
		// another refresh for 15 minutes.
		mLoadTimeMillis = System.currentTimeMillis();
		if (loadingStatus != LOCATION_LOADING_TIMEOUT)
		{
			// The button reset is posted to the UI thread and happens only for refreshes.
			// Background refreshes started by loadWeather leave the button alone.
			mApp.getWeatherProvider().updateCurrentConditions(this, 
		    		new WeatherProvider.OnWxUpdatedHandler() {
						public void onWxUpdated() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isRefresh)
									{
										((Button)findViewById(R.id.refresh_button)).setBackgroundResource(R.drawable.wxc_refresh_button);
										isDataRefreshing = false;
									}
								}
							});
						}
		    		});
		}
		else if (isRefresh)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((Button)findViewById(R.id.refresh_button)).setBackgroundResource(R.drawable.wxc_refresh_button);
					isDataRefreshing = false;
				}
			});
		}
	}
	
	private void loadWeatherForLocation(Location location, final int idx)
	{
		loadWeatherForLocation(location, idx, true);
	}
	
	/**
	 * Requests fresh conditions for one location. The callback, on the UI thread, reopens a
	 * collapsed pane, redraws the page, can select the city and show its arrows, and then saves
	 * the locations. A negative idx means the location was just appended, so its index becomes the
	 * last position in the list.
	 */
	private void loadWeatherForLocation(Location location, final int idx, final boolean setCurrentCityIdx)
	{
		mApp.getWeatherProvider().updateCurrentConditions(this, 
	    		new WeatherProvider.OnWxUpdatedHandler() {
					public void onWxUpdated() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								View weatherContainer = findViewById(R.id.weather_info_container);
								// A pane at minHeight or lower is opened to the overview height.
								if (weatherContainer.getLayoutParams().height <= minHeight)
								{
									weatherContainer.getLayoutParams().height = maxOverviewHeight;
									weatherContainer.requestLayout();
								}
								
								int newIdx = idx;
								
								//loads on new
								if (idx < 0) {
									newIdx = mApp.getLocations().size() - 1;
									cityWeatherPagerAdapter.notifyDataSetChanged();
								}
								else {
									cityWeatherPagerAdapter.updateCityData(idx);
								}
					        	if (setCurrentCityIdx)
					        	{
					        		setNewCurrentCityIdx(newIdx, true);
									View v = ((ViewPager)weatherContainer.findViewById(R.id.cityWeatherContentPager))
									    					.findViewWithTag("pageView_" + currentCityIdx);
									// Arrows appear only where a neighbouring page exists: right
									// unless this is the last page, and left unless it is the
									// first.
									if (v != null && v.findViewById(R.id.wxc_city_overview) != null)
									{
										if (newIdx < ((ViewPager)v.getParent()).getAdapter().getCount() - 1)
										{
											v.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
										}
										
										if (newIdx > 0)
										{
											v.findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);
										}
									}
					        	}
					        	mApp.saveLocations(true, false);
							}
						});
					}
	    		}, location);
	}
	
	/**
	 * A non-negative idx replaces that entry in place, keeping the list order. A negative idx
	 * appends the new location at the end and tells the pager. Runs on the UI thread.
	 */
	private void setLocationAndLoadWeather(int idx, Location location) 
	{
		if (idx >= 0)
		{
			mApp.getLocations().remove(idx);
        	mApp.getLocations().add(idx, location);
		}
		else {
			mApp.getLocations().add(location);
			cityWeatherPagerAdapter.notifyDataSetChanged();
		}
		// The original idx is passed on, so a negative value still tells the callback that the
		// location was appended.
		loadWeatherForLocation(location, idx);
	}
	
	/**
	 * Resolves a long-pressed or dropped point to the nearest known city on a worker thread, then
	 * adds it (idx -1) or replaces entry idx. Only runs when loadNew is true. All view and list
	 * changes go through runOnUiThread.
	 */
	private void loadLocationData(final GeoPoint pt, final int idx, final boolean loadNew, final OverlayItem inDrag){
		if(loadNew) {
			final Thread locationFinder = new Thread(new Runnable() {
				@Override
				public void run() {
	            	// The data-source lookup runs off the UI thread.
	            	HashMap<String, String> locationParts = getCityStateFromGeoPoint(pt);
	            	String locId = null;
	            	String locCountry = null;
	        		WxCRadarActivity.this.errorCode = "";
	            	boolean invalidLocation = false;
	            	if (locationParts != null) {
	            		if (locationParts.containsKey("closestCityId"))
	            		{
	            			locId = locationParts.get("closestCityId");
	            		}
	            		if (locationParts.containsKey("closestCountryCode"))
	            		{
	            			locCountry = locationParts.get("closestCountryCode");
	            		}

	            		// A result with a city id, or one with a non-US country code, counts as
	            		// found. A US result without an id is rejected as unknown.
	            		if (locId != null || ((locCountry != null) && !locCountry.equalsIgnoreCase("US")))
	            		{
		        		    // Checks the result against the saved list. A US result with an id is
		        		    // matched by id, but the entry being moved (ctr equal to idx) is
		        		    // skipped, so a pin can be dropped back into its own city. Any other
		        		    // result is matched by city and state, with no such exception.
		        		    boolean uniqueLocation = true;
		        		    for (int ctr = 0; ctr < mApp.getLocations().size(); ctr++)
		        		    {
		        		    Location loc = mApp.getLocations().get(ctr);
		        		    	if (locCountry.equalsIgnoreCase("US") && locId != null)
		        		    	{
		        		    		if (locId.equals(loc.getLocationID()))
		        		    		{
		        		    			if (ctr != idx)
		        		    			{
		        		    				uniqueLocation = false;
		        		    				break;
		        		    			}
		        		    		}
		        		    	}
		        		    	else {
		        		    		//non-US locations are only matched by city and state
		        		    		if (locationParts.get("City").equals(loc.getCity()) && locationParts.get("State").equals(loc.getState()))
		        		    		{
		        		    			uniqueLocation = false;
		        		    			break;
		        		    		}
		        		    	}
		        		    }
		        		    
    	            		if (uniqueLocation)
    	            		{
    	            			// On the UI thread, the drag marker is hidden and a pin is added,
    	            			// but only when the pin overlay is present.
    	            			runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MapView mapView =(MapView)findViewById(R.id.nsMapview);
										// Before the overlays are loaded, or after a loop cancel cleared
										// them, there are no pins; the next updateMapView adds them all.
										if (markersIdx < mapView.getOverlays().size()) {
											SitesOverlay sites = (SitesOverlay)mapView.getOverlays().get(markersIdx);
											sites.toggleDragImageLocationAndVisibility(null, false);
											sites.addSite(pt);
										}
									}
								});
	            			
	        		    	    // The new entry keeps the pressed point rather than the city's own
	        		    	    // coordinates, and its country is set to "US".
	        		    	    final Location location = new Location();
	        		    	    location.setLocationID(locId);
	        		    	    location.setCity(locationParts.get("City"));
	        		    	    location.setState(locationParts.get("State"));
	        		    	    location.setCountry("US");
	        		    	    location.setLatitude(pt.getLatitudeE6()/1E6);
	        		    	    location.setLongitude(pt.getLongitudeE6()/1E6);
	        		    	    
	        		    	    runOnUiThread(new Runnable() {
	        		    	    	@Override
	        		    	    	public void run() {
	        		    	    		// The change to the list is made on the UI thread.
	        		    	    		setLocationAndLoadWeather(idx, location);
	        		    	    	}
	        		    	    });
    	            		}
    	            		else {
	    		    			invalidLocation = true;    	            			
    	            			WxCRadarActivity.this.errorCode = WxCRadarActivity.SAME_LOCATION;
    	            		}
	            		}
		        		else {
		        			invalidLocation = true;
		        			WxCRadarActivity.this.errorCode = WxCRadarActivity.UNKNOWN_LOCATION;
		        		}
	            	}
		        	else {
		        		invalidLocation = true;
		        		WxCRadarActivity.this.errorCode = WxCRadarActivity.UNKNOWN_LOCATION;
		        	}

					// On failure, the dragged pin is put back or the last pin removed. The pins
					// are then rebuilt from the locations list, so the map always ends up matching
					// the list. Without pins on the map, updateMapView adds them later.
					if (invalidLocation) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MapView mapView =(MapView)findViewById(R.id.nsMapview);
								if (markersIdx < mapView.getOverlays().size()) {
									SitesOverlay sites = (SitesOverlay)mapView.getOverlays().get(markersIdx);
									sites.toggleDragImageLocationAndVisibility(null, false);
									if (idx >= 0) {
										sites.replaceSite(inDrag, idx);
									}
									else {
			    						sites.removeSite(sites.size() - 1);
			    					}
									sites.loadLocationSites(mApp.getLocations());
								}
								
				    			// The dialog text is chosen from errorCode.
				    			AlertDialog.Builder builder = new AlertDialog.Builder(WxCRadarActivity.this);
					    		builder.setTitle("Cannot Add Location");
					    		
					    		if (UNKNOWN_LOCATION.equals(errorCode)) {
					    			builder.setMessage("Could not find a city to tie to Weather Central weather");
					    		} else if (SAME_LOCATION.equals(errorCode)) {
					    			builder.setMessage("Same weather location exists in your cities list");
					    		}
					    		builder.setNegativeButton("Ok", null);
				    			builder.show();

							}
						});
					}

				}
			});
			locationFinder.start();
		}
	}
	
	/**
	 * Moves the selection to idx. It hides the arrows on the old page (failures are ignored when
	 * that page is not built) and, if asked, turns the pager. For an index inside the list it also
	 * centres the map and reloads the overlay; an index past the end only updates currentCityIdx.
	 */
	private void setNewCurrentCityIdx(int idx, boolean updateViewPager)
	{
		ViewPager pager = (ViewPager) findViewById(R.id.cityWeatherContentPager);
		
		try
		{
			if (pager.getVisibility() == View.VISIBLE)
			{
				pager.findViewWithTag("pageView_" + currentCityIdx)
					.findViewById(R.id.leftArrow).setVisibility(View.GONE);
				pager.findViewWithTag("pageView_" + currentCityIdx)
					.findViewById(R.id.rightArrow).setVisibility(View.GONE);
			}
		}
		catch (Exception e) {}

    	currentCityIdx = idx;
    	if (updateViewPager && findViewById(R.id.cityWeatherContentPager) != null)
    	{
    		pager.setCurrentItem(currentCityIdx);
    	}

    	NSMapView mapView = (NSMapView)findViewById(R.id.nsMapview);
		MapController mc = mapView.getController();
		if (idx < mApp.getLocations().size()) {
			Location loc = mApp.getLocations().get(idx);
			
			if( loc != null )
			{
				try {
					mc.setCenter(new GeoPoint((int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6)));								
				}
		        catch(Exception e) {
		        	e.printStackTrace();
		        }
			}
			
			LoadOverlay();
		}
	}
	
	/**
	 * Keeps the ad space in step with the orientation. It then either lays out the visible details
	 * view again or rebuilds the pager, whose cards size their forecast row from the screen width.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
        	findViewById(R.id.weather_ad_container).setVisibility(View.GONE);
        }
        else {
        	findViewById(R.id.weather_ad_container).setVisibility(View.VISIBLE);
        }
        
        
        ViewPager pager = (ViewPager) findViewById(R.id.cityWeatherContentPager);
        
        if (pager.getVisibility() == View.GONE) {
        	View detailsContainer = findViewById(R.id.weatherDetailsContainer);
        	if (detailsContainer.getVisibility() == View.VISIBLE) {
        		detailsContainer.invalidate();
        		detailsContainer.requestLayout();
        	}
        }
        else {
        	cityWeatherPagerAdapter = new CityWeatherAdapter(this);
    		
    		pager.setAdapter(cityWeatherPagerAdapter);
    		pager.setCurrentItem(currentCityIdx);
    		loadWeather(currentCityIdx, 
        			((ViewPager) findViewById(R.id.cityWeatherContentPager))
        				.findViewWithTag("pageView_" + currentCityIdx));
    		pager.setVisibility(View.VISIBLE);
        }
        
	}
	
	/**
	 * Switches a card between its alerts content and its current-and-forecast content, showing the
	 * header border that belongs to the hidden tab. Any other type does nothing.
	 */
	private void showTab(View v, String type)
	{
		if (type.equals("ALERTS")) {
			v.findViewById(R.id.alert_bottom_border).setVisibility(View.GONE);
			v.findViewById(R.id.cityName_bottom_border).setVisibility(View.VISIBLE);
			v.findViewById(R.id.cityWeatherContainer).setVisibility(View.GONE);
			v.findViewById(R.id.alertsContent).setVisibility(View.VISIBLE);
		}
		else if(type.equals("CURRENT_FORECAST")) {
			v.findViewById(R.id.alert_bottom_border).setVisibility(View.VISIBLE);
			v.findViewById(R.id.cityName_bottom_border).setVisibility(View.GONE);
			v.findViewById(R.id.alertsContent).setVisibility(View.GONE);
			v.findViewById(R.id.cityWeatherContainer).setVisibility(View.VISIBLE);
		}
	}
	
	private void loadDetails(int idx)
	{
		loadDetails(idx, "CURRENT_FORECAST");
	}
	
	/**
	 * Expands the pane to full height and shows the editable cities list in place of the pager and
	 * the details view. The list consumes every touch, so touches do not reach the map behind it.
	 */
	private void loadCitiesList()
	{
		findViewById(R.id.weather_info_container).getLayoutParams().height = LayoutParams.FILL_PARENT;
		
		LinearLayout citiesListContainer = (LinearLayout) findViewById(R.id.citiesListContainer);
		findViewById(R.id.cityWeatherContentPager).setVisibility(View.GONE);
		findViewById(R.id.weatherDetailsContainer).setVisibility(View.GONE);
		
		citiesListContainer.setVisibility(View.VISIBLE);
		citiesListContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		updateLocationList(citiesListContainer);
	
		Button countryBtn = (Button)citiesListContainer.findViewById(R.id.country_btn);
		countryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountrySelector();
			}
		});
	}
	
	/**
	 * Opens a dialog listing every country, with the current one ticked. Picking a different
	 * country updates the search hint and saves it as a preference.
	 */
	private void showCountrySelector()
	{
		searchDialog = new Dialog(this);
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.display_search_location_list);
		searchDialog.setCancelable(true);
		ListView searchItemListView = (ListView) searchDialog.findViewById(R.id.search_item_list);
		searchItemListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, View itemView, final int position, long rowId) {
				CountryAdapter adapter = (CountryAdapter)adapterView.getAdapter();
				Country selectedCountry = (Country)adapter.getItem(position);
				if (!selectedCountry.getCountryCode().equals(currentCountryCode)) {
					currentCountryCode = selectedCountry.getCountryCode();
					((EditText)findViewById(R.id.citiesListContainer).findViewById(R.id.loc_search_text)).setHint("Searching within " + CountryUtility.countryMap.get(currentCountryCode));
					mApp.setPreferenceValue("WeatherSearchCountry", currentCountryCode, "NorleZoPrefs");
				}
				searchDialog.dismiss(); 
			}
		});
		CountryAdapter countryAdapter = new CountryAdapter(currentCountryCode);
		searchItemListView.setAdapter(countryAdapter);
		// Scrolls to the current country. getItem(String) returns its position, or -1 when it is
		// absent.
		searchItemListView.setSelection(countryAdapter.getItem(currentCountryCode));
		searchDialog.show();
	}
	
	/**
	 * Expands the pane to full height, hides the other views, and fills the details view for
	 * location idx on the requested tab.
	 */
	private void loadDetails(int idx, String type)
	{
		findViewById(R.id.weather_info_container).getLayoutParams().height = LayoutParams.FILL_PARENT;
		
		LinearLayout weatherDetailsContainer = (LinearLayout) findViewById(R.id.weatherDetailsContainer);
		findViewById(R.id.citiesListContainer).setVisibility(View.GONE);
		findViewById(R.id.cityWeatherContentPager).setVisibility(View.GONE);

		weatherDetailsContainer.setVisibility(View.VISIBLE);
		weatherDetailsContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		LinearLayout weatherDetailsContent = (LinearLayout)weatherDetailsContainer.findViewById(R.id.wxc_weather_details);
		// The details view is filled by the same loadWeather as the cards. It contains
		// wxc_weather_details, which switches loadWeather to the full layouts.
		loadWeather(idx, weatherDetailsContent);
		if (type.equals("ALERTS"))
		{
			showTab(weatherDetailsContainer, "ALERTS");
		}
		else {
			showTab(weatherDetailsContainer, "CURRENT_FORECAST");
		}
		
		// Usage tracking is skipped for an index outside the list.
		if (idx < mApp.getLocations().size())
		{
			TreeMap<String, String> usageParams = new TreeMap<String, String>();
			usageParams.put("location id", mApp.getLocations().get(idx).getLocationID());
			usageParams.put("location name", mApp.getLocations().get(idx).getFormattedName());
			StatUsageHandler handler = mApp.getUsageTrackingHandler();
			handler.onMiscViewed("Weather Central Details", usageParams);
			handler.onPageView(null);
		}
	}
	
	/**
	 * Searches only after the provider's conditions task has finished, and only for 3 or more
	 * characters. The lookup gets currentCountryCode and the user's location, or 0,0 when that is
	 * unknown. Picking a result adds it if it is not listed yet and refreshes the list, pins,
	 * pager and its weather. The dialog closes either way.
	 */
	private void searchLocations() {
		//if you got results, open popup window with search results and pick one to add if you want
		if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
		{
	    	View v = findViewById(R.id.citiesListContainer);
	    	String searchText = ((EditText)v.findViewById(R.id.loc_search_text)).getText().toString();
	    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// The keyboard is hidden before any dialog appears.
	    	mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    	if (searchText.length() >= 3)
	    	{
		    	searchDialog = new Dialog(this);
				searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				searchDialog.setContentView(R.layout.display_search_location_list);
				searchDialog.setCancelable(true);
				double lat = 0;
					double lon = 0;
					try
					{
						if (mApp.getYourLocation() != null) {
							lat = mApp.getYourLocation().getLatitude();
							lon = mApp.getYourLocation().getLongitude();
	    				}

						final QueryLocations searchLocations = mApp.getDataSource().retrieveCitiesStartingWith(searchText, currentCountryCode, lat, lon, true);
	            		if (searchLocations != null && searchLocations.size() > 0)
		    			{
	            			final ListView searchItemListView = (ListView) searchDialog.findViewById(R.id.search_item_list);
	            			searchItemListView.setOnItemClickListener(new OnItemClickListener() {
	            				@Override
	            				public void onItemClick(final AdapterView<?> adapterView, View itemView, final int position, long rowId)
	            				{
	            					ActivityAdapter adapter = (ActivityAdapter)searchItemListView.getAdapter();
			    					Location location = (Location)adapter.getItem(position);
	            					final String locationID = location.getLocationID();
	            					boolean isUnique = mApp.isUniqueLocation(location);
	            					
	            					if (location != null && isUnique) {
	            						// Order: add, notify the pager, save, then redraw the list
	            						// and pins, all before the network request.
	            						mApp.getLocations().add(location);
	            						cityWeatherPagerAdapter.notifyDataSetChanged();
	            						mApp.saveLocations(true, false);
	            						((EditText)findViewById(R.id.citiesListContainer).findViewById(R.id.loc_search_text)).setText("");
		    	    					
		    	    					updateLocationList();
		    	    					reloadSites();
		    	    					mApp.getWeatherProvider().updateCurrentConditions(WxCRadarActivity.this, 
				    		    			new WeatherProvider.OnWxUpdatedHandler() {
				    							public void onWxUpdated() {
				    								cityWeatherPagerAdapter.notifyDataSetChanged();
				    							}
				    		    			}, location);
		    	    				}
		            				else if (!isUnique)
	            					{
	            						AlertDialog.Builder builder = new AlertDialog.Builder(WxCRadarActivity.this);
	    	    		    			builder.setTitle("Cannot Add Location");
	    	    		    			builder.setMessage("This location is already being shown in your cities list.");
	    	    		                builder.setNegativeButton("Ok", null);
	    	    		    			builder.show();
	            					}
	    							WxCRadarActivity.this.searchDialog.dismiss();
	            				}
	    					});
	    					searchItemListView.setAdapter(new ActivityAdapter(true, searchLocations));
	            			searchDialog.show();
		    			}
		    			else {
		    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	    		builder.setTitle("No Results Found");
		    	            builder.setNegativeButton("Ok", null);
		                	builder.show();
		    			}
	            	}
	            	catch(Exception ex) {
	            		ex.printStackTrace();
	            	}
	    	}
	    	else {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle("Minimum Character Entry");
	    		builder.setMessage("Please enter at least 3 characters of the city's name.");
	            builder.setNegativeButton("Ok", null);
	            builder.show();
	    	}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Unable to add new cities");
    		builder.setMessage("The system is currently loading the location information and cannot add another city at this time");
            builder.setNegativeButton("Ok", null);
            builder.show();
		}
    }
    
	/**
	 * One page per saved location, tagged "pageView_" plus its position. Other code finds pages by
	 * this tag, which only works for pages the pager has built. With the default getItemPosition,
	 * notifyDataSetChanged adds or drops pages but does not rebuild existing ones, which is why a
	 * reorder calls loadCityPager.
	 */
	private class CityWeatherAdapter extends PagerAdapter {
		private Context cxt;
		public CityWeatherAdapter(Context ctx) {
			cxt = ctx;
		}
		@Override
		public int getCount() {
			return mApp.getLocations().size();
		}
		
		/**
		 * Swaps the loading placeholder and the content of a built page. Unbuilt pages are
		 * ignored.
		 */
		public void toggleLoading(int idx, boolean showContent)
		{
			RelativeLayout page = (RelativeLayout) ((ViewPager)findViewById(R.id.cityWeatherContentPager))
					.findViewWithTag("pageView_" + idx);
			if (page != null)
			{
				if (showContent)
				{
			    	page.findViewById(R.id.loading_content).setVisibility(View.GONE);
					page.findViewById(R.id.content).setVisibility(View.VISIBLE);
				}
				else {
					page.findViewById(R.id.loading_content).setVisibility(View.VISIBLE);
					page.findViewById(R.id.content).setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Shows the content and fills the page again. If the page is not built, loadWeather
		 * receives null and collapses the pane.
		 */
		public void updateCityData(int idx)
		{
			toggleLoading(idx, true);
			RelativeLayout page = (RelativeLayout) ((ViewPager)findViewById(R.id.cityWeatherContentPager))
										.findViewWithTag("pageView_" + idx);
			if (idx < mApp.getLocations().size()) {
		    	loadWeather(idx, page);
		    }
		}
		
		@Override
	    public Object instantiateItem(View collection, int position) 
	    {
			// The page is inflated, tagged with its position and added to the pager. Tapping it
			// opens details only once its content is showing.
			final Location location = mApp.getLocations().get(position);
			final int idx = position;
			final ViewPager container = (ViewPager) collection;
			RelativeLayout page = (RelativeLayout) LayoutInflater.from(cxt).inflate(R.layout.wxc_city_overview, container, false);
			page.setTag("pageView_" + position);
			page.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (v.findViewById(R.id.content).getVisibility() == View.VISIBLE)
					{
						((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);
						loadDetails(currentCityIdx);
					}
				}
			});
	        ((ViewPager) collection).addView(page, 0);

	        
	        // With a cached forecast, the content shows at once. Otherwise a worker polls for 5
	        // seconds. On a timeout, or when the load ends without data, it requests this
	        // location's weather without changing the selection. If the forecast arrives, the page
	        // is filled on the UI thread.
	        if (location.getLocationData().get("WxForecast") != null)
	        {
	        	toggleLoading(position, true);
	        }
	        else {
	        	if (idx < mApp.getLocations().size())
	        	{
		    		toggleLoading(position, false);
		    		Thread checkWeatherThread = new Thread(new Runnable() {
		    			public void run() {
		    				int result = getLocationLoadingStatus(idx, 5);
		    				
		    				if (result == LOCATION_LOADING_TIMEOUT)
			    	    	{
		    					loadWeatherForLocation(location, idx, false);
			    	    	}
		    				else if (result == LOCATION_LOADING_FOUND) {
		    					runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateCityData(idx);
									}
		    					});
		    				}
		    				else if (result == LOCATION_LOADING_DONE_LOADING) {
		    					loadWeatherForLocation(location, idx, false);
	    	    			}
		    			}
		    		});
		    		checkWeatherThread.start();
	        	}
	        }
	        
	        
	        return page;
	    }
	    /**
	     * Removes the page view that instantiateItem added.
	     */
	    @Override
	    public void destroyItem(View collection, int position, Object view) 
	    {
	        ((ViewPager) collection).removeView((RelativeLayout) view);
	    }
	    @Override
	    public boolean isViewFromObject(View view, Object object) 
	    {
	    	return view==((RelativeLayout)object);
	    }
	    
	    /**
	     * Empty hooks. saveState returns null, so the pager keeps no saved state for this adapter.
	     */
	    @Override
	    public void finishUpdate(View view) 
	    {}
	 
	    @Override
	    public void restoreState(Parcelable p, ClassLoader c) 
	    {}
	 
	    @Override
	    public Parcelable saveState() 
	    { return null; }
	 
	    @Override
	    public void startUpdate(View view) 
	    {}
	}
	
	/**
	 * Fills a card or the details view v with location idx's cached data. It fetches nothing
	 * itself, apart from a full refresh once the data is 15 minutes old. Optional sections are
	 * filled only when their views exist in the layout. A null v collapses the pane to minHeight
	 * instead, and a negative idx does nothing.
	 */
	private void loadWeather(final int idx, final View v)
	{
		if (idx >= 0) {
			if (v != null)
			{
				if (v.findViewById(R.id.wxc_city_overview) != null)
				{
					if (idx < ((ViewPager)v.getParent()).getAdapter().getCount() - 1)
					{
						v.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
					}
					
					if (idx > 0)
					{
						v.findViewById(R.id.leftArrow).setVisibility(View.VISIBLE);	
					}
				}
				
				// Counts whole minutes since the last full refresh: 14 min 59 s counts as 14 and
				// does not refresh, while 15 min does.
				if (((System.currentTimeMillis() - mLoadTimeMillis)/ 1000 / 60) >= WEATHER_DETAIL_TIMEOUT) {
					Thread loadWeatherThread = new Thread(new Runnable() {
						public void run()
						{
							loadWeatherForAllLocations(false);
						}
					});
					loadWeatherThread.start();
				}

				LinearLayout cityNameContainer = (LinearLayout)v.findViewById(R.id.cityNameContainer);
				// Tapping the city name from the alerts tab returns to the current tab. From the
				// current tab it opens the details view.
				cityNameContainer.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						if (v.findViewById(R.id.cityWeatherContainer).getVisibility() != View.VISIBLE)
						{
							showTab(v, "CURRENT_FORECAST");
						}
						else
						{
                            ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);
							loadDetails(currentCityIdx);
						}
					}
				});
				
				TreeMap<String, Object> locationData = mApp.getLocations().get(idx).getLocationData();
				
				((TextView)v.findViewById(R.id.locationName)).setText(mApp.getLocations().get(idx).getFormattedName());
				
				WxCurrentConditions current = (WxCurrentConditions)locationData.get("WxCurrentConditions");
				WxForecast forecast = (WxForecast)locationData.get("WxForecast");
				if (current != null)
				{
					// Only the first station of the current conditions is shown.
					WxStationConditions stationConditions = current.get(0);
					((TextView)v.findViewById(R.id.currentTemp)).setText(String.valueOf(Math.round(stationConditions.getTemperature())) + "" + (char) 0x00B0);
					
					if (forecast != null && v.findViewById(R.id.ranges) != null)
					{
						// Today's high and low come from the first forecast day only when its name
						// matches today's day of the week. Otherwise the range row is hidden.
						if (DateUtility.getCurrentDOWStr().toUpperCase().equals(forecast.get(0).getDay().toUpperCase()) && 
							(v.findViewById(R.id.highTemp) != null) && v.findViewById(R.id.lowTemp) != null)
						{
							if (forecast.get(0).getHigh() != null)
							{
								((TextView)v.findViewById(R.id.highTemp)).setText(String.valueOf(Math.round(forecast.get(0).getHigh())) + "" + (char) 0x00B0);
							}
							
							if (forecast.get(0).getLow() != null)
							{
								((TextView)v.findViewById(R.id.lowTemp)).setText(String.valueOf(Math.round(forecast.get(0).getLow())) + "" + (char) 0x00B0);
							}
						}
						else {
							if (v.findViewById(R.id.ranges) != null) {
								v.findViewById(R.id.ranges).setVisibility(View.GONE);
							}
						}
					}
					
					if (v.findViewById(R.id.feelsLike) != null)
					{
						if (stationConditions.getFeelsLike() != null)
						{
							((TextView)v.findViewById(R.id.feelsLike))
							.setText(String.valueOf(Math.round(stationConditions.getFeelsLike())) + "" + (char) 0x00B0);
						}
					}
					
					if (v.findViewById(R.id.dewPoint) != null)
					{
						if (stationConditions.getDewPoint() != null)
						{
							((TextView)v.findViewById(R.id.dewPoint))
							.setText(String.valueOf(Math.round(stationConditions.getDewPoint())) + "" + (char) 0x00B0);
						}
					}
					
					if (v.findViewById(R.id.humidity) != null)
					{
						if (stationConditions.getRelativeHumidity() != null)
						{
							((TextView)v.findViewById(R.id.humidity)).setText(String.valueOf(Math.round(stationConditions.getRelativeHumidity())) + "%");
						}
					}
					
					if (v.findViewById(R.id.precipitation) != null) 
					{
						// Missing precipitation shows as 0 in the unit of the current system:
						// inches for "english", millimetres otherwise.
						if (stationConditions.getPrecipToday() != null)
						{
							((TextView)v.findViewById(R.id.precipitation)).setText(String.valueOf(stationConditions.getPrecipToday()) + 
																					" " + 
																					(MyWxMobileApp.unitType.equals("english") ? 
																					WeatherProvider.UnitType.INCHES.valueOf() : 
																					WeatherProvider.UnitType.MM.valueOf()));
						}
						else {
							((TextView)v.findViewById(R.id.precipitation)).setText("0 " + 
																					  (MyWxMobileApp.unitType.equals("english") ? 
																					WeatherProvider.UnitType.INCHES.valueOf() : 
																					WeatherProvider.UnitType.MM.valueOf()));
						}
					}
					
					if (v.findViewById(R.id.pressure) != null) 
					{
						((TextView)v.findViewById(R.id.pressure)).setText(stationConditions.getFormattedPressure());
					}

					if (stationConditions.getFormattedWind() != null) 
					{
						((TextView)v.findViewById(R.id.wind)).setText(stationConditions.getFormattedWind());
						
					}
					
					if (v.findViewById(R.id.wxcImage) != null)
					{
						((ImageView)v.findViewById(R.id.wxcImage)).setImageResource(WeatherIconManager.getSmallIcon(stationConditions.getIconSelect()));
					}
					
					if (v.findViewById(R.id.wxcImage_large) != null)
					{
						((ImageView)v.findViewById(R.id.wxcImage_large)).setImageResource(WeatherIconManager.getLargeIcon(stationConditions.getIconSelect()));
					}
				}
				
				//Populate hourly forecast
				int forecastWidth = 60;
				// Layouts with an hourly row use 65-pixel columns. The same width is also passed
				// to the adapter of the extended row.
				if (v.findViewById(R.id.hourlyForecast) != null) {
					WxHourly hourly = (WxHourly)locationData.get("WxHourly");
					forecastWidth = 65;
					if (hourly != null && hourly.size() > 0) {
						int dayCounter = 0;
						String dowStr = null;
						SpannableString content;
						TextView dowTextView;
						
						// scrollWidth is the x offset of each hour column: every hour adds
						// forecastWidth, and every day label after the first adds 15. Example: if
						// the hours start at 9pm, the 12am hour is at ctr 3, so its label scrolls
						// to 3 x 65 = 195.
						int scrollWidth = 0;
						HashMap<String, String> dowIdxMap = new HashMap<String, String>();
						//add a dow label view to the top of the forecast bar with a horizontal scroll setting
						for (int ctr = 0; ctr < hourly.size(); ctr++) {
							WxHour hour = hourly.get(ctr);
							//a new day label starts at the first hour and at midnight
	        				if (ctr == 0 || hour.getFormattedTime(false).equals("12am")) {
								dayCounter++;
								dowStr = "";
								if (dayCounter == 1) {
	        						dowStr = "Today";
	        					} else {
	        						// Later days use the first three letters of the day name, and
	        						// the adapter splits exactly these three letters.
	        						dowStr = DateUtility.getDOWFromStartTimePlusOffset(hour.getStep().toMillis(false), 0).substring(0,3);
	        					}
								content = new SpannableString(dowStr);
								content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
								dowTextView = null;
								
								// There are only three day labels. A fourth day gets no label and
								// no scroll target.
								switch (dayCounter) {
									case 1:
										dowTextView = (TextView)v.findViewById(R.id.hourly_dow_label_1);
										break;
									case 2:
										dowTextView = (TextView)v.findViewById(R.id.hourly_dow_label_2);
										break;
									case 3:
										dowTextView = (TextView)v.findViewById(R.id.hourly_dow_label_3);
										break;
								}
								if (dowTextView != null) {
									dowTextView.setText(content);
									final int scrollPosition = scrollWidth;
									dowTextView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											HorizontalListView listView = (HorizontalListView)v.findViewById(R.id.hourlyForecastListView);
											listView.positionToX(scrollPosition);
											((ForecastAdapter)listView.getAdapter()).notifyDataSetChanged();
										}
									});
									// Keyed by hour position so that the adapter can draw the day
									// separator at that column.
									dowIdxMap.put(String.valueOf(ctr), dowStr);
									//accounts for padding
									if (dayCounter != 1) {
										scrollWidth += 15;
									}
								}
							}
							scrollWidth += forecastWidth; 
						}
						
						HorizontalListView hourlyListView = (HorizontalListView)v.findViewById(R.id.hourlyForecastListView);
						hourlyListView.getLayoutParams().height = 85;
						ForecastAdapter forecastAdapter = new ForecastAdapter("HOURLY", hourly, forecastWidth, dowIdxMap);
						if (hourly != null && hourly.size() > 0) {
							forecastAdapter.setInitDOW(DateUtility.getDOWFromStartTimePlusOffset(hourly.get(0).getStep().toMillis(false), 0));
						}
						hourlyListView.setAdapter(forecastAdapter);
					}
				}
				
				if (forecast != null)
				{
					//card only uses as many days as can be displayed in a row based on the width of the screen
					//detail card uses seven days
					if (v.findViewById(R.id.extendedForecastListView) != null)
					{
						// The details view always shows 7 days.
						int numberOfDays = 7;
						HashMap<String, String> extras = new HashMap<String, String>();
						//card
						if (v.findViewById(R.id.wxc_weather_details) == null)
						{
							DisplayMetrics displaymetrics = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					        
					        // Card width: 102 pixels are reserved and each day takes 62, capped at
					        // 7 days. A 480-pixel screen gives (480 - 102) / 62 = 6 days; a
					        // 720-pixel screen gives 9, capped to 7.
					        numberOfDays = (displaymetrics.widthPixels - 102) / 62;
					        
					        if (numberOfDays > 7)
					        {
					        	numberOfDays = 7;
					        }
						}
						else {
							// The details view drops the separator before the first day.
							extras.put("NO_FIRST_SEP", "TRUE");
						}

						WxForecast displayForecast = new WxForecast();
						for (int ctr = 0; ctr < numberOfDays; ctr++)
						{
							displayForecast.add(forecast.get(ctr));
						}
						
						HorizontalListView extendedListView = (HorizontalListView)v.findViewById(R.id.extendedForecastListView);
						
						//cards have to be clickable to go into the details
						if (v.findViewById(R.id.wxc_weather_details) == null)
						{
							// Cards open the details view when any day is tapped.
							extendedListView.setOnItemClickListener(new OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId)
								{
                                    ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);
									loadDetails(currentCityIdx);
								}
							});
						}
						
						ForecastAdapter forecastAdapter = new ForecastAdapter("EXTENDED", displayForecast, forecastWidth, extras);
						extendedListView.getLayoutParams().height = 75;
						extendedListView.setAdapter(forecastAdapter);
					}
				}

				boolean isAlerts = false;
				if (v.findViewById(R.id.alert_header_txt) != null)
				{
					WxAlerts alerts = (WxAlerts)locationData.get("WxAlerts");
					
					if (alerts != null && alerts.size() > 0)
					{
						v.findViewById(R.id.vertical_sep).setVisibility(View.VISIBLE);
						v.findViewById(R.id.alert_bottom_border).setVisibility(View.VISIBLE);
						isAlerts = true;
						((TextView)v.findViewById(R.id.alert_header_txt)).setVisibility(View.VISIBLE);
						((TextView)v.findViewById(R.id.alert_header_txt)).setText(alerts.size() + " ALERTS");
						LinearLayout alertContent = (LinearLayout)v.findViewById(R.id.alertsContent);
						alertContent.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view)
							{
                                ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);
								loadDetails(currentCityIdx, "ALERTS");
							}
						});
						
						//card
						if (v.findViewById(R.id.wxc_weather_details) == null)
						{
							alertContent.removeAllViews();
							int alertCnt;
							// Cards list at most two alerts; the details view lists all of them.
							if (alerts.size() > 2)
							{
								alertCnt = 2;
							}
							else {
								alertCnt = alerts.size();
							}
								
							for (int ctr = 0; ctr < alertCnt ; ctr++)
							{
								WxAlert alert = alerts.get(ctr);
								LinearLayout alertItem = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.wxc_alert_item, alertContent, false);
								LayoutParams lp = alertItem.getLayoutParams();
								((LinearLayout.LayoutParams)lp).setMargins(5, 5, 5, 0);
								TextView alertIdxView = (TextView)alertItem.findViewById(R.id.alert_idx);
								alertIdxView.setText(String.valueOf(ctr));
								TextView alertName = (TextView)alertItem.findViewById(R.id.alert_txt);
								alertName.setText(alert.getName());
								//TextView alertExpires
								String rawTimeString = alert.getExpireUtc();
								if (rawTimeString != null)
								{
									try {
										// Expiry strings with only hours and minutes get seconds
										// added before parsing, so "T14:30Z" becomes "T14:30:00Z".
										// Parse errors are logged and leave the expiry text unset.
										if (rawTimeString.indexOf("T") != -1 && rawTimeString.indexOf("Z") != -1)
										{
											if (rawTimeString.substring(rawTimeString.indexOf("T") + 1, rawTimeString.indexOf("Z")).length() == 5)
											{
												rawTimeString = rawTimeString.substring(0, rawTimeString.indexOf("Z")) + ":00Z";
											}
										}
										Time expires = DateUtility.getTimeFrom3339DateString(rawTimeString);
										TextView alertExpires = (TextView)alertItem.findViewById(R.id.alert_expire_txt);
										alertExpires.setText("Ends " + DateUtility.formatTime(expires, "MM/dd/yyyy hh:mm a"));
									}
									catch (Exception e) {
										Log.e("WxCRadar", "Issue creating timestamp for expiration of alert: " + e.getMessage());
									}
								}
								alertContent.addView(alertItem);
							}
						}
						else {
							LinearLayout alertItemContainer = (LinearLayout)alertContent.findViewById(R.id.alertItemContainer);
							alertItemContainer.removeAllViews();
							for (int ctr = 0; ctr < alerts.size() ; ctr++)
							{
								WxAlert alert = alerts.get(ctr);
								
								LinearLayout alertItem = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.wxc_alert_item_full, alertItemContainer, false);
								LayoutParams lp = alertItem.getLayoutParams();
								((LinearLayout.LayoutParams)lp).setMargins(5, 5, 5, 0);
								TextView alertIdxView = (TextView)alertItem.findViewById(R.id.alert_idx);
								alertIdxView.setText(String.valueOf(ctr));
								TextView alertName = (TextView)alertItem.findViewById(R.id.alert_title);
								alertName.setText(alert.getName());
								//TextView alertExpires
								String rawTimeString = alert.getExpireUtc();
								// Issue and expiry times get the same seconds padding as on the
								// cards. Empty strings, or strings without "T", are left unshown.
								if (StringUtils.isNotEmpty(rawTimeString) && rawTimeString.indexOf("T") != -1)
								{
									if (rawTimeString.indexOf("Z") != -1 && rawTimeString.substring(rawTimeString.indexOf("T") + 1, rawTimeString.indexOf("Z")).length() == 5)
									{
										rawTimeString = rawTimeString.substring(0, rawTimeString.indexOf("Z")) + ":00Z";
									}
									Time expires = DateUtility.getTimeFrom3339DateString(rawTimeString);
									TextView alertExpires = (TextView)alertItem.findViewById(R.id.alert_expire_txt);
									alertExpires.setText("Expires " + DateUtility.formatTime(expires, "MM/dd/yyyy hh:mm a"));
								}
								
								rawTimeString = alert.getIssueUtc();
								if (StringUtils.isNotEmpty(rawTimeString) && rawTimeString.indexOf("T") != -1)
								{
									if (rawTimeString.indexOf("Z") != -1 && rawTimeString.substring(rawTimeString.indexOf("T") + 1, rawTimeString.indexOf("Z")).length() == 5)
									{
										rawTimeString = rawTimeString.substring(0, rawTimeString.indexOf("Z")) + ":00Z";
									}
									Time issued = DateUtility.getTimeFrom3339DateString(rawTimeString);
									TextView alertIssued = (TextView)alertItem.findViewById(R.id.alert_issued_txt);
									alertIssued.setText("Issued " + DateUtility.formatTime(issued, "MM/dd/yyyy hh:mm a"));
								}
								
								WebView alertBody = (WebView)alertItem.findViewById(R.id.alert_body);
								String alertTemplate = WxAlert.getAlertTemplate();
								// Each "- " in the alert text starts a new paragraph. The page is
								// URL-encoded for loadData, and the "+" that the encoding uses for
								// spaces is turned back into spaces.
								alertBody.loadData(URLEncoder.encode(alertTemplate.replace("%%ALERT_BODY%%", StringUtils.replace(alerts.textForAlert(alert), "- ", "<br><br>- "))).replaceAll("\\+", " "), "text/html", "UTF-8");
								// Made transparent so the card background shows through.
								alertBody.setBackgroundColor(0x00000000);
								
								alertItemContainer.addView(alertItem);
							}
						}
						LinearLayout alertContainer = (LinearLayout)v.findViewById(R.id.alertContainer);
						alertContainer.setVisibility(View.VISIBLE);
						alertContainer.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view)
							{
								if (v.findViewById(R.id.alertsContent).getVisibility() == View.GONE)
								{
									showTab(v, "ALERTS");
								}
								else
								{
                                    ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);
									loadDetails(currentCityIdx, "ALERTS");
								}
							}
						});
					}
				}
				// Without alerts, the tab borders and the alerts area are hidden. With alerts, the
				// card opens on the current-and-forecast tab.
				if (!isAlerts) {
					v.findViewById(R.id.alertContainer).setVisibility(View.GONE);
					v.findViewById(R.id.vertical_sep).setVisibility(View.GONE);
					v.findViewById(R.id.alert_bottom_border).setVisibility(View.GONE);
					v.findViewById(R.id.cityName_bottom_border).setVisibility(View.GONE);
				}
				else {
					showTab(v, "CURRENT_FORECAST");
				}
			}
			else {
				View parentView = findViewById(R.id.weather_info_container);
				parentView.getLayoutParams().height = minHeight;
				parentView.requestLayout();
			}
		}
	}
	
	/**
	 * Draws one column per hour ("HOURLY", from WxHour items) or per day ("EXTENDED", from
	 * WxForecastDay items). For hourly columns, extras maps hour positions to the day names where
	 * a new day begins. For extended columns, it may hold NO_FIRST_SEP.
	 */
	private class ForecastAdapter extends BaseAdapter{
		private String type;
		private ArrayList forecastData;
		private int forecastWidth;
		private int scrollWidth;
		private HashMap<String, String> extras;
		/**
		 * Day name of the first hour. Hours that fall on another day have their time formatted
		 * with the day flag set.
		 */
		private String initDOW;
		
		public ForecastAdapter(String type, ArrayList forecastData, int forecastWidth, HashMap<String, String> extras) {
			this.type = type;
			this.forecastData = forecastData;
			this.forecastWidth = forecastWidth;
			scrollWidth = 0;
			this.extras = extras;
		}
		
		public void setInitDOW(String dow)
		{
			initDOW = dow;
		}
		
		@Override
		public int getCount() {
			return forecastData.size(); 
		}

		@Override
		public Object getItem(int i) {
			return forecastData.get(i); 
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int i, View convertView, ViewGroup viewGroup) {
			
			View v = convertView;
			if (v == null) {
	             v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wxc_forecast_item, viewGroup, false);
			}
			if (type.equals("HOURLY")) {
				
                // Rows are recycled, so every visibility and size is set explicitly on each call.
                v.findViewById(R.id.forecast_daySep).getLayoutParams().height = 80;
				WxHour hour = (WxHour)forecastData.get(i);
				v.findViewById(R.id.wxc_dow_sep).setVisibility(View.GONE);
				v.findViewById(R.id.forecast_daySep).setVisibility(View.VISIBLE);
				v.findViewById(R.id.forecast_day).getLayoutParams().width = forecastWidth;
				// There is no separator before the first column.
				if (i == 0)
				{
					v.findViewById(R.id.forecast_daySep).setVisibility(View.GONE);
				}

				// Where a new day begins, the separator shows the three letters of the day name
				// stacked and uppercased.
				if (extras.get(String.valueOf(i)) != null && i != 0) {

					View dowSepView = v.findViewById(R.id.wxc_dow_sep);
					dowSepView.setVisibility(View.VISIBLE);
					String dowStr = extras.get(String.valueOf(i));
					((TextView)dowSepView.findViewById(R.id.firstLetter))
                        .setText(dowStr.substring(0,1).toUpperCase());
					((TextView)dowSepView.findViewById(R.id.secondLetter))
                    .setText(dowStr.substring(1,2).toUpperCase());
					((TextView)dowSepView.findViewById(R.id.thirdLetter))
                    .setText(dowStr.substring(2).toUpperCase());
				}



                ((TextView)v.findViewById(R.id.dow_day))
                    .setText(hour.getFormattedTime( ! initDOW.equals(DateUtility.getDOWFromStartTimePlusOffset(hour.getStep().toMillis(false), 0))));

				final ImageView iv =  ((ImageView)v.findViewById(R.id.wxcImage_day));
				iv.setImageResource(WeatherIconManager.getSmallIcon(hour.getIconSelect()));
				
				((TextView)v.findViewById(R.id.rangeSep_day)).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.lowTemp_day)).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.highTemp_day)).getLayoutParams().width = LayoutParams.FILL_PARENT;
				((TextView)v.findViewById(R.id.highTemp_day)).setText(Math.round(hour.getTemp()) + "" + (char) 0x00B0);
				((TextView)v.findViewById(R.id.highTemp_day)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				v.findViewById(R.id.precipPercentContainer).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.precipPercent)).setText("Precip " + Math.round(hour.getPrecipPercent()) + "%");
			}
			else if (type.equals("EXTENDED")) {
				try
				{
					WxForecastDay day = (WxForecastDay)forecastData.get(i);
					v.findViewById(R.id.forecast_daySep).setVisibility(View.VISIBLE);
					
					// With NO_FIRST_SEP, the first day has no separator in front of it.
					if (extras != null && i == 0 && extras.containsKey("NO_FIRST_SEP")) {
						v.findViewById(R.id.forecast_daySep).setVisibility(View.GONE);
					}
					
					((TextView)v.findViewById(R.id.dow_day)).setText(day.getDay().substring(0, 3));
					final ImageView iv = ((ImageView)v.findViewById(R.id.wxcImage_day));
					iv.setImageResource(WeatherIconManager.getSmallIcon(day.getIconSelect()));
					
					if (day.getHigh() != null)
					{
						((TextView)v.findViewById(R.id.highTemp_day)).setText(String.valueOf(Math.round(day.getHigh())) + "" + (char) 0x00B0);
					}
					if (day.getLow() != null)
					{
						((TextView)v.findViewById(R.id.lowTemp_day)).setText(String.valueOf(Math.round(day.getLow())) + "" + (char) 0x00B0);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			return v;
		}
	}
	
	public void updateLocationList()
	{
		updateLocationList(findViewById(R.id.citiesListContainer));
	}
	
	/**
	 * Sets a new adapter over the app's locations list on each call, so the rows follow the list's
	 * current order.
	 */
	private void updateLocationList(View v) 
    {
		ListView itemListView = (ListView)v.findViewById(R.id.item_list);
		itemListView.setCacheColorHint(0);
		itemListView.setDivider(new ColorDrawable(Color.parseColor("#FFFFFF")));
		itemListView.setDividerHeight(1);
		ActivityAdapter adapter = new ActivityAdapter();
		itemListView.setAdapter(adapter);
    	((ActivityAdapter)itemListView.getAdapter()).notifyDataSetChanged();
    }
	
	/**
	 * Rows for either the saved locations (the default, with select, delete and move controls) or
	 * a given list such as search results. With hideSortAndAccessory true, names are grey and
	 * there are no controls. Each row captures its position idx, so the list is rebuilt after
	 * every change.
	 */
	public class ActivityAdapter extends BaseAdapter
    {
		private boolean hideSortAndAccessory;
		public final String SEPARATOR_TAG = "SEPARATOR";
		
		private List<Location> mLocationList;
		private boolean isCheckable;
		private String weatherAlertCity;
		
		public String getWeatherAlertCity() {
			return weatherAlertCity;
		}

		public void setWeatherAlertCity(String weatherAlertCity) {
			this.weatherAlertCity = weatherAlertCity;
		}
		
		public ActivityAdapter()
		{
			this(false, null, false);
		}
		
		public ActivityAdapter(boolean hideSortAndAccessory, List<Location> locations)
		{
			this(hideSortAndAccessory, locations, false);
		}
		
		public ActivityAdapter(boolean hideSortAndAccessory, List<Location> locations, boolean isCheckable)
		{
			this.isCheckable = isCheckable;
			this.hideSortAndAccessory = hideSortAndAccessory;
			// Null means the app's own locations list.
			if (locations == null) {
				mLocationList = mApp.getLocations();
			}
			else {
				mLocationList = locations;
			}
		}

	    public int getCount()     
	    {
	        return mLocationList.size();
	    }

	    public Object getItem(final int position)     
	    {
	        return mLocationList.get(position);
	        
	    }

	    public long getItemId(int position)     
	    {
	        return position;
	    }
	    
	    @Override
	    public View getView(final int idx, View convertView, ViewGroup parent)     
	    {
	    	final Location location = mLocationList.get(idx);

	    	View v = convertView;
	    	if (v == null) {
		           v = LayoutInflater.from(WxCRadarActivity.this).inflate(R.layout.wxc_city_edit_item, null);
	        }

			// Controls are made visible first, because recycled rows may still have hidden ones.
			if (v.findViewById(R.id.sort_down_btn) != null)
			{
				v.findViewById(R.id.sort_down_btn).setVisibility(View.VISIBLE);
				v.findViewById(R.id.sort_up_btn).setVisibility(View.VISIBLE);
				v.findViewById(R.id.item_accessory).setVisibility(View.VISIBLE);
			}
			v.setBackgroundColor(Color.TRANSPARENT);
			final TextView textView = (TextView)v.findViewById(R.id.item_text);
			textView.setTextColor(Color.parseColor("#FFFFFF"));
			textView.setText(location.getFormattedName());
			if (hideSortAndAccessory)
			{
				textView.setTextColor(Color.parseColor("#BDBEBD"));
				v.findViewById(R.id.sort_down_btn).setVisibility(View.GONE);
				v.findViewById(R.id.sort_up_btn).setVisibility(View.GONE);
				v.findViewById(R.id.item_accessory).setVisibility(View.GONE);
			}
			else {
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						// Tapping a name selects that city, closes the list, and returns the pane
						// to the overview height with that city's page filled.
						setNewCurrentCityIdx(idx, true);
                        ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.open_close_pull_img);
						
						findViewById(R.id.citiesListContainer).setVisibility(View.GONE);
						
						ViewPager pager = (ViewPager) findViewById(R.id.cityWeatherContentPager);
						pager.setVisibility(View.VISIBLE);
						
						View container = findViewById(R.id.weather_info_container);
						container.getLayoutParams().height = maxOverviewHeight;
						container.requestLayout();
						loadWeather(idx, pager.findViewWithTag("pageView_" + idx));
						
					}
				});
		    	
		    	
			    Button itemButton = (Button)v.findViewById(R.id.item_accessory);
				// Locked locations have no delete button.
				if (location.isLocked() )
				{
					itemButton.setVisibility(View.GONE);
				}
				else {
					itemButton.setBackgroundResource(R.drawable.wxc_delete_btn);
					itemButton.setOnClickListener(
						new OnClickListener()
						{
							public void onClick(View v)
							{
								List<Location> locations=mApp.getLocations();
								AlertDialog.Builder builder = new AlertDialog.Builder(WxCRadarActivity.this);
								
				    			// Deleting is refused while the provider's conditions task is
				    			// still running.
				    			if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
				    			{//pop up a confirmation dialog
					    			
					    			builder.setTitle("Delete Location?");
						    		builder.setMessage(String.format("Are you sure you want to delete location '%s'?", location.getFormattedName()));
						    		builder.setNegativeButton("No", null);
						    		builder.setPositiveButton("Yes",
						    							new DialogInterface.OnClickListener() {
									         		   		public void onClick(DialogInterface dialogInterface, int which) {
									         		   			//check if the location being deleted is the weather alert city
									         		   			if (location.getLocationID().equals(mApp.getWeatherAlertCity())) {
									         		   			//if so, move the weather alert city to a locked
									         		   			//location that isn't the gps weather location
									         		   				for (Location loc : mApp.getLocations()) {
									         		   					// If the deleted city receives weather alerts, they
									         		   					// move to a locked location other than the GPS one.
									         		   					// The loop does not stop at the first match, so the
									         		   					// last such location wins, and each match is saved
									         		   					// and sent to the server.
									         		   					if (loc.isLocked() && !loc.getLocationID().equals("<gps>")) {
									         		   						mApp.setWeatherAlertCity(loc.getLocationID());
									         		   						mApp.setPreferenceValue("WeatherAlertCity", mApp.getWeatherAlertCity(), "NS_AppManifest_cookie");
									         		   						mApp.updateServerWeatherAlertCity();
									         		   					}
									         		   				}
									         		   			}
									         		   			mApp.getLocations().remove(location);
									         		   			mApp.saveLocations(true, false);
							     		    					updateLocationList();
									         		   			reloadSites();
								    		    				cityWeatherPagerAdapter.notifyDataSetChanged();
								    		    				// Deleting the current city selects the first one;
								    		    				// deleting one before it keeps it selected, one index lower.
								    		    				if (currentCityIdx == idx) {
								    		    					setNewCurrentCityIdx(0, true);
								    		    				}
								    		    				else if (currentCityIdx > idx) {
								    		    					// Example: with city 3 selected, deleting city 1
								    		    					// selects index 2, which is the same city.
								    		    					setNewCurrentCityIdx(currentCityIdx - 1, true);
								    		    				}
									                        }
										         		  });
				    			}
				    			else {
				    				builder.setTitle("Cannot Delete Location");
					    			builder.setMessage("The system is currently loading the location information and cannot delete this location at this time");
					                builder.setNegativeButton("Ok", null);
				    			}
			    			
			            		if(builder != null)
			            			builder.show();
									
							}
						} );
				}
					
				Button sortUp = (Button)v.findViewById(R.id.sort_up_btn);
				if( sortUp != null )
				{
					// The first row has no up button and the last no down button. A move removes
					// the entry and reinserts it at idx ± 1, then redraws the list, pins and pager.
					if (idx == 0) {
	    				// The first row cannot move up, and the last row cannot move down.
	    				sortUp.setVisibility(View.GONE);
	    			}
					sortUp.setOnClickListener(
						new OnClickListener()
						{
							public void onClick(View v)
							{
								if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
				    			{
									// remove drops the row's entry and add puts it one place
									// higher. Moving idx 2 puts it at 1, and the entry that was at
									// 1 becomes 2. Refused while conditions are loading.
									mApp.getLocations().remove(location);
									mApp.getLocations().add(idx-1, location);
					    			mApp.saveLocations(true, false);
					    			updateLocationList();
					    			reloadSites();
					    			loadCityPager();
				    			}
				    			else {
				    				noSortAvailableAlert();
				    			}
							}
						} );
				}
				Button sortDown = (Button)v.findViewById(R.id.sort_down_btn);
				if( sortDown != null )
				{
					if (idx == getCount() - 1) {
	    				sortDown.setVisibility(View.GONE);
	    			}
					sortDown.setOnClickListener(
						new OnClickListener()
						{
							public void onClick(View v)
							{
								if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
				    			{
									mApp.getLocations().remove(location);
									// Example: with idx 1 in [A, B, C], removing B gives [A, C],
									// and inserting at 2 gives [A, C, B].
									mApp.getLocations().add(idx+1, location);
					    			mApp.saveLocations(true, false);
					    			updateLocationList();
					    			reloadSites();
					    			loadCityPager();
				    			}
				    			else {
				    				noSortAvailableAlert();
				    			}
							}
						} );
				}
			}
			// In checkable mode, only the row of the weather alert city shows the checkmark.
			if (isCheckable && weatherAlertCity != null) {
				if (weatherAlertCity.equals(location.getLocationID())) {
					v.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
				}
				else {
					v.findViewById(R.id.checkmark).setVisibility(View.GONE);
				}
				
			}
			
	        return v;
	        
	    }

	}

	public void noSortAvailableAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Unable to sort locations");
		builder.setMessage("The system is currently loading the location information and cannot sort locations");
        builder.setNegativeButton("Ok", null);
        builder.show();
	}
	
	/**
	 * Lists every country from CountryUtility and ticks the one passed to the constructor.
	 */
	public class CountryAdapter extends BaseAdapter
    {
		private String defaultCountryCode;
		private List<Country> countries;
		
		public CountryAdapter(String defaultCountyCode)
		{
			defaultCountryCode = defaultCountyCode;
			countries = CountryUtility.getCountryList();
		}

	    public int getCount()     
	    {
	        return countries.size();
	    }
	    
	    /**
	     * Overload taking a country code that returns its position, or -1 when it is absent.
	     */
	    public int getItem(String countryCode) {
	    	int idx = -1;
	    	for (int ctr = 0; ctr < countries.size(); ctr++)
	    	{
	    		if (countries.get(ctr).getCountryCode().equals(countryCode))
	    		{
	    			idx = ctr;
	    			break;
	    		}
	    	}
	    	return idx;
	    }

	    public Object getItem(final int i)     
	    {
	        return countries.get(i);
	    }

	    public long getItemId(int i)     
	    {
	        return 0;
	    }
	    
	    @Override
	    public View getView(final int i, View convertView, ViewGroup viewGroup)     
	    {
	    	final Country country = countries.get(i);
	    	
	    	View v = convertView;
	    	if (v == null) {
		           v = LayoutInflater.from(WxCRadarActivity.this).inflate(R.layout.wxc_country_row, null);
	        }
	    	
	    	v.findViewById(R.id.checkmark).setVisibility(View.GONE);
	    	((TextView)v.findViewById(R.id.countryName)).setText(country.getCountryName());
	    	
	    	if (defaultCountryCode.equals(countries.get(i).getCountryCode()))
	    	{
	    		v.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
	    	}
	    	
	    	return v;
	    }
	}
	
	/**
	 * Pin overlay whose items follow the order of the locations list, so pin i is location i,
	 * which taps and drags rely on. Locked locations get a blue pin. While a pin is dragged, it is
	 * removed and a separate ImageView follows the finger until release.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem> {
	    
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		private Drawable marker=null;
		private ImageView dragImage = null;
		private int xDragImageOffset = 0;
		private int yDragImageOffset = 0;
		private int xDragTouchOffset = 0;
		private int yDragTouchOffset = 0;
		private int startDragXPos;
		private int startDragYPos;
		private int dragItemPos = -1;
		
		public SitesOverlay(Drawable marker, List<Location> locations) {
			// Anchors the default marker at its bottom centre, which sits on the pin's point.
			super(boundCenterBottom(marker));
			this.marker=marker;

			dragImage = (ImageView)findViewById(R.id.drag);
			// The drag image's bottom centre marks the point. These offsets lead from that point
			// to the image's top-left corner.
			xDragImageOffset = dragImage.getDrawable().getIntrinsicWidth() / 2;
			yDragImageOffset = dragImage.getDrawable().getIntrinsicHeight();

			loadLocationSites(locations);
		}
		
		public void loadLocationSites(List<Location> locations)
		{
			items = new ArrayList<OverlayItem>();
			for (Location location : locations) {
				OverlayItem item = new OverlayItem(getPoint(location.getLatitude(), location.getLongitude()),
						location.getLocationID(), location.getFormattedName());
				if (location.isLocked())
				{
					Drawable blueMarker = getResources().getDrawable(R.drawable.blue_pin);
					blueMarker.setBounds(0, 0, blueMarker.getIntrinsicWidth(), blueMarker.getIntrinsicHeight());
					item.setMarker(boundCenterBottom(blueMarker));
				}
				items.add(item);
			}
			// populate must follow every change to items, so that the base class reads the new
			// count and items.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			// An index above the count returns the last item.
			if (i > items.size()) {
				return items.get(items.size() - 1);
			}
			return items.get(i);
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		public boolean onTap(int i) {
			// Tapping a pin that has a matching location opens the pane and selects that city.
			// Drag mode is on while the views update. The tap is always reported as handled.
			if( i < size() && i < mApp.getLocations().size())
			{
				NSMapView map = (NSMapView)findViewById(R.id.nsMapview);
				map.toggleInDragMode(true);
				
				showCityWeatherPane();
				if (i != currentCityIdx) {
					setNewCurrentCityIdx(i, true); 
				}
				loadWeather(i, 
        			((ViewPager) findViewById(R.id.cityWeatherContentPager))
        				.findViewWithTag("pageView_" + i));
				((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.open_close_pull_img);
				map.toggleInDragMode(false);
			}
			return(true);
		}

		public void toggleDragImageLocationAndVisibility(Point p, boolean makeVisible)
		{
			if (makeVisible) {
				setDragImagePosition(p.x, p.y);
				dragImage.setVisibility(View.VISIBLE);
			}
			else {
				dragImage.setVisibility(View.GONE);
			}
			dragImage.invalidate();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			final int action = event.getAction();
			final int x = (int) event.getX(); 
			final int y = (int) event.getY();
			boolean result = false;
			NSMapView map = (NSMapView)findViewById(R.id.nsMapview);
			
			if (action == MotionEvent.ACTION_DOWN) { 
				for (int ctr = 0; ctr < items.size(); ctr++)
				{
					if (ctr < items.size())
					{
						OverlayItem item = items.get(ctr);
						Point p = new Point(0,0);
						map.getProjection().toPixels(item.getPoint(), p);
						// The hit test uses the touch position relative to the pin's screen point.
						if (hitTest(item, marker, x-p.x, y-p.y)) {
							if (ctr < mApp.getLocations().size())
							{
								map.toggleInDragMode(true);
								// Locked pins cannot be dragged. The loop stops here without
								// claiming the event.
								if (mApp.getLocations().get(ctr).isLocked()) {
									break;
								}
								result = true;
								startDragXPos = x;
								startDragYPos = y;
								inDrag = item;
								dragItemPos = ctr;
								// The pin is taken out of the overlay during the drag, and the
								// drag image stands in for it.
								items.remove(inDrag);
								populate();
								// The offsets are zero while the image is first placed, so it
								// covers the pin exactly. After that they keep the finger's
								// distance from the pin point during the move.
								xDragTouchOffset = 0;
								yDragTouchOffset = 0;
								
								toggleDragImageLocationAndVisibility(p, true);
								xDragTouchOffset = x-p.x;
								yDragTouchOffset = y-p.y;
								
								break;
							}
							else {
								// A pin without a list entry belongs to a location that is still
								// being added.
								inDrag = null;
								result = true;
								AlertDialog.Builder builder = new AlertDialog.Builder(WxCRadarActivity.this);
					    		builder.setTitle("Location Loading");
					    		builder.setMessage("This location is current loading. Please try again.");
					            builder.setNegativeButton("Ok", null);
					            builder.show();
							}
						}
					}
				}
			} 
			else if (action == MotionEvent.ACTION_MOVE && inDrag != null) { 
				setDragImagePosition(x, y);
				dragImage.setVisibility(View.VISIBLE);
				dragImage.invalidate();
				
				result = true;
			}
			else if (action==MotionEvent.ACTION_UP && inDrag != null) {
				toggleDragImageLocationAndVisibility(null, false);
				dragImage.setVisibility(View.GONE);
				if (dragItemPos != -1)
				{

                    // A release within 10 pixels on both axes counts as a tap. The pin goes back
                    // in its place and the city is selected.
                    if(Math.abs(startDragXPos - x) <= 10 && Math.abs(startDragYPos - y) <= 10)
					{
						items.add(dragItemPos, inDrag);

                        if (dragItemPos != currentCityIdx) {

                            setNewCurrentCityIdx(dragItemPos, true);
                        }
						showCityWeatherPane();
                        loadWeather(dragItemPos,
                                ((ViewPager) findViewById(R.id.cityWeatherContentPager))
                                        .findViewWithTag("pageView_" + dragItemPos));
					}
					else {
						// The drop point is the release position minus the finger offset, which is
						// where the pin's point now lies. A placeholder pin goes back at the same
						// position. The lookup then either replaces list entry dragItemPos or puts
						// inDrag back.
						GeoPoint pt = map.getProjection().fromPixels(x - (xDragTouchOffset), y - (yDragTouchOffset));
						OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(), inDrag.getSnippet());
						items.add(dragItemPos, toDrop);
						loadLocationData(pt, dragItemPos, true, inDrag);
				    	((MapView)findViewById(R.id.nsMapview)).invalidate();
				    }
					((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.open_close_pull_img);
				}
				// Runs for both outcomes, so the overlay sees the reinserted item.
				populate();
				map.toggleInDragMode(false);
				inDrag = null;

				result = true;
			}
			
			return (result);
		}
		
		/**
		 * Sets the left and top margins so that the image's bottom centre sits under the finger
		 * minus the touch offset. Example: a 40x60 image at (200, 300) with no offset gets margins
		 * of 180 and 240.
		 */
		private void setDragImagePosition(int x, int y)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)dragImage.getLayoutParams();
			lp.setMargins(x-xDragImageOffset-xDragTouchOffset,
					y-yDragImageOffset-yDragTouchOffset, 0, 0);
			dragImage.setLayoutParams(lp);
		}

		public void redraw()
		{
			populate();
		}
		
		/**
		 * Placeholder pin for a location whose lookup is still running. It has no list entry yet.
		 */
		public void addSite(GeoPoint pt)
		{
			OverlayItem item = new OverlayItem(pt, "<NEW POINT>", "<NEW POINT>");
			items.add(item);
			populate();
		}
		
		/**
		 * Puts item at position idx in place of the pin that was there.
		 */
		public void replaceSite(OverlayItem item, int idx)
		{
			items.remove(idx);
			items.add(idx, item);
			populate();
		}
		
		/**
		 * Removes the pin at idx and redraws the map.
		 */
		public void removeSite(int idx)
		{
			items.remove(idx);
			findViewById(R.id.nsMapview).invalidate();
			populate();
		}
		
		/**
		 * Swaps an item for one with the same point and position but a new title and snippet. Does
		 * nothing if the item is not in the list.
		 */
		public void updateSite(OverlayItem inDrag, String locationID, String locationName) {
			if (items.contains(inDrag))
			{
				int idx = items.indexOf(inDrag);
				GeoPoint pt = inDrag.getPoint();
				
				//remove inDrag from item array
				items.remove(inDrag);
				
				//create new item from locationID, locationName, and pt
				OverlayItem newItem = new OverlayItem(pt, locationID, locationName);
				
				//add new item to item array in the old position
				items.add(idx, newItem);
			}
		}
	}

	/**
	 * Downloads every loop frame once and writes each to its own cache file. It then replays the
	 * files in order until cancelled, publishing each bitmap to updateMapView and each URL to
	 * updateTimestamp.
	 */
	private class AnimateRadar extends AsyncTask<ArrayList, Object, Void>
	{
		private String[] imagePaths;
		private File cacheDir;
		
		public AnimateRadar(int numberOfBitmaps, File cacheDir) {
			this.cacheDir = cacheDir;
		
			// Frame i is stored under the cache name built from "RadarImage_" and i, so every run
			// reuses the same files.
			this.imagePaths = new String[numberOfBitmaps];
			for (int ctr = 0; ctr < imagePaths.length; ctr++) {
				imagePaths[ctr] = DataCache.cacheFileName("RadarImage_" + ctr);
			}
		}
		
		/**
		 * Shown on the UI thread while the frames download.
		 */
		protected void onPreExecute() 
		{
			((TextView)findViewById(R.id.play_bar_timestamp)).setText("Loading...     ");
		}
		@Override
		protected Void doInBackground(ArrayList ... params) 
		{
			int lastIdx = 0;
			ArrayList requests = new ArrayList();
			ArrayList<Bitmap> images = new ArrayList<Bitmap>();
			Bitmap image = null;
			FetchAgent fetch = new FetchAgent();
			
			// Each download is written to its file and released at once. A frame that fails is
			// logged, and its URL is still kept in the play list.
			for (int i = 0; i < params[0].size(); i++) {

				String request = (String)params[0].get(i);

				try {
					image = fetch.loadBitmap(request);
					fetch.writeOutBitmapToFile(image, new File(cacheDir, imagePaths[i]));
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("loading images", "error loading images. attempting to retry...");
				} finally {
					try {
						image.recycle();
						image = null;
					} catch (Exception e) {}
				}
				requests.add(request);
			}
			
			Bitmap original;
			// Each frame shows for 10 naps of 50 ms (0.5 s), and the last frame holds for 60 naps
			// (3 s) before the loop starts again. Cancellation is checked before each frame and
			// every 50 ms.
			while (!isCancelled()) 
			{   
				for (int ctr = 0; ctr < requests.size(); ctr++) {
					
					if( isCancelled() ) break;

					try {
						original = fetch.loadBitmap(new File(cacheDir, imagePaths[ctr]));
						// The bitmap and the URL are published separately, and onProgressUpdate
						// tells them apart by type.
						publishProgress(original);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					publishProgress(requests.get(ctr));
					
					lastIdx = ctr;
					
					int naps=10;
					if (ctr == requests.size() - 1) {
						naps = 60;
					}
					for( int n=0; n<naps; n++ )
					{
						if( isCancelled() ) break;

						try {
							SystemClock.sleep(50);
						}
						catch(Exception e){}
					}
					
					if (isCancelled()) break; 
				}
			}
			
			if (images != null && images.size() > 0) {
				for (int ctr = 0; ctr < images.size(); ctr++) {
					//recycle all bitmaps except the current one
					if (ctr != lastIdx) {
						Bitmap bitmap = images.get(ctr);
						bitmap.recycle();
					}
				}
			}
		return(null);
		}
		
		@Override
		protected void onProgressUpdate(Object... progress) 
		{
			// Runs on the UI thread. Strings update the timestamp, and bitmaps replace the map
			// overlay.
			if( progress[0] instanceof String )
			{
				if (progress.length > 1)
	            {
					updateTimestamp((String)progress[0], (String)progress[1]);
	            }
				else {
					updateTimestamp((String)progress[0]);
				}
			}
			else if( progress[0] instanceof Bitmap )
			{
				updateMapView((Bitmap)progress[0]);
			}
		}
	}

    /**
     * Drag handle for the weather pane, which is the handle's parent layout. Moving resizes the
     * pane live. Releasing snaps it to minHeight, maxOverviewHeight or FILL_PARENT and then shows
     * the matching content. Heights compared here are pixel values in the layout params.
     */
    public View.OnTouchListener pullUpTouchListener = new View.OnTouchListener() {
        @Override

        public boolean onTouch(View v, MotionEvent event) {
            ViewGroup layout = (ViewGroup)v.getParent();
            // Raw screen Y is used, so the moving pane does not shift the coordinates.
            int y = (int)event.getRawY();
            boolean isDetailsViewShowing = false;
            if (findViewById(R.id.weatherDetailsContainer).getVisibility() == View.VISIBLE ||
                    findViewById(R.id.citiesListContainer).getVisibility() == View.VISIBLE) {
                isDetailsViewShowing = true;
            }
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    inPullUpDrag = true;
                    pullStartY = (int)event.getRawY();
                    initHeight = layout.getHeight();
                    break;
                case MotionEvent.ACTION_UP:
                    // diff is positive when the finger moved up.
                    int diff = pullStartY - y;
                    int height = initHeight + diff;
                    int heightParam = layout.getLayoutParams().height;
                    // Example: starting closed at 32 with the pager shown, releasing at 90 (more
                    // than 15 pixels of change) snaps open to 134. Releasing an open pane at 90
                    // snaps it closed to 32.
                    if (heightParam > minHeight && heightParam < maxOverviewHeight && Math.abs(heightParam - initHeight) > 15 && inPullUpDrag
                            && findViewById(R.id.cityWeatherContentPager).getVisibility() == View.VISIBLE) {
                        //snap the overview open or closed
                        if (initHeight < heightParam) {
                            layout.getLayoutParams().height = maxOverviewHeight;
                        }
                        else if (initHeight > heightParam) {
                            layout.getLayoutParams().height = minHeight;
                        }
                    }
                    else if (heightParam > minHeight && y > 16 && Math.abs(heightParam - initHeight) > 15 && inPullUpDrag && isDetailsViewShowing) {
                        //snap the details view full screen or closed
                        if (initHeight < heightParam) {
                            layout.getLayoutParams().height = LayoutParams.FILL_PARENT;
                        }
                        else if (initHeight > heightParam) {
                            layout.getLayoutParams().height = minHeight;
                        }
                    }
                    else if ((y <= 16 && heightParam != LayoutParams.FILL_PARENT) || Math.abs(heightParam - initHeight) <= 15 || !inPullUpDrag
                            || isDetailsViewShowing || initHeight == minHeight || heightParam == minHeight) {
                        // Handles taps and small moves. A pane left between the snap heights goes
                        // back to where it started. Otherwise the pane toggles between closed and
                        // the overview height, so a tap on the closed 32-pixel pane opens it to
                        // 134.
                        if (heightParam != minHeight && heightParam != maxOverviewHeight && heightParam != initHeight && inPullUpDrag) {
                            layout.getLayoutParams().height = initHeight;
                        }
                        else if ((height >= minHeight && height <= maxOverviewHeight) || heightParam == initHeight) {
                            //toggle between open and closed
                            if (heightParam == minHeight) {
                                heightParam = maxOverviewHeight;
                            }
                            else if (heightParam == maxOverviewHeight || (heightParam == initHeight && initHeight > maxOverviewHeight)) {
                                heightParam = minHeight;
                            }
                            layout.getLayoutParams().height = heightParam;
                        }
                    }
                    else {
                        // A drag that matched none of the cases above opens the pane to full
                        // height.
                        layout.getLayoutParams().height = LayoutParams.FILL_PARENT;
                    }

                    // Follow-up by final height. The overview height fills the current card again.
                    // minHeight reached from details or the list returns to the pager. Full height
                    // reached from the pager opens details, on the alerts tab if the card was
                    // showing alerts.
                    if (layout.getLayoutParams().height == maxOverviewHeight)
                    {
                        loadWeather(currentCityIdx, ((ViewPager) findViewById(R.id.cityWeatherContentPager))
                                .findViewWithTag("pageView_" + currentCityIdx));
                        ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.open_close_pull_img);
                    }
                    else {
                        if (layout.getLayoutParams().height == minHeight && isDetailsViewShowing) {
                            ViewPager pager = (ViewPager)layout.findViewById(R.id.cityWeatherContentPager);

                            pager.setVisibility(View.VISIBLE);
                            layout.findViewById(R.id.weatherDetailsContainer).setVisibility(View.GONE);
                            layout.findViewById(R.id.citiesListContainer).setVisibility(View.GONE);
                            pager.setCurrentItem(currentCityIdx);
                        }
                        else {
                            if (layout.getLayoutParams().height == LayoutParams.FILL_PARENT && !isDetailsViewShowing) {
                                ((ImageView)findViewById(R.id.pull_up_img)).setImageResource(R.drawable.close_pull_img);

                                ViewPager pager = (ViewPager)layout.findViewById(R.id.cityWeatherContentPager);
                                //currently in the alerts
                                if (pager.findViewWithTag("pageView_" + currentCityIdx)
                                        .findViewById(R.id.alertsContent).getVisibility() == View.VISIBLE) {
                                    loadDetails(currentCityIdx, "ALERTS");
                                }
                                else {
                                    loadDetails(currentCityIdx);
                                }
                            }
                        }
                    }
                    // A closed pane always shows the "open" handle image.
                    if (layout.getLayoutParams().height == minHeight)
                    {
                        ((ImageView) findViewById(R.id.pull_up_img)).setImageResource(R.drawable.open_pull_img);
                    }
                    layout.requestLayout();
                    inPullUpDrag = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: starting closed at 32 with the pager shown, a 150-pixel upward drag
                    // gives 182, which is clamped to 134. Dragging to near the top edge (y below
                    // 16) goes full height, and dragging down stops at minHeight.
                    diff = pullStartY - y;
                    height = initHeight + diff;

                    if ((diff > 0 && height > maxOverviewHeight) && initHeight == minHeight
                            && findViewById(R.id.cityWeatherContentPager).getVisibility() == View.VISIBLE) {
                        height = maxOverviewHeight;
                    }
                    else if (diff > 0 && y < 16) {
                        height = LayoutParams.FILL_PARENT;
                    }
                    else if (diff < 0 && height < minHeight) {
                        height = minHeight;
                    }
                    layout.getLayoutParams().height = height;

                    layout.requestLayout();
                    break;
                default:
                    break;
            }

            // Always consumes the event, so the handle receives the whole gesture.
            return true;
        }
    };

}

/*
 * Builds a menu list of child displays for a parent display found by DisplayID, or of the host's
 * icon-grid displays when no DisplayID is given and DisplayType is "More". onCreate resolves the
 * parent, or asks the host to reload when the manifest is missing. onCreateView then separates the
 * children and chooses between a SeparatedListAdapter of sections and a plain ActivityAdapter. The
 * item click listener maps the flat row id back onto those sections, opening the UGC display, a
 * radar screen for a location, or another child. Weather rows read mLocations and are redrawn
 * whenever the weather provider reports an update.
 */
package com.norlezo.common.display;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.AppSettings;
import com.norlezo.common.feed.manifest.Displays;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.feed.wxc.WxStationConditions;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.StatUsageHandler;
import com.norlezo.common.network.WeatherIconManager;
import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the child displays of a display, or the icon-grid displays when DisplayType is "More". A
 * UGC child and a BelviLia child get their own sections at the top, and the remaining
 * children are listed after them.
 */
public class MenuActivity extends Fragment 
{
	private static final String TAG = "MenuActivity";

	private NorleZoApp mApp;
	private BaseAdapter mMainAdapter;
	/**
	 * Sections in display order: the UGC section if present, then "Current Weather" and, if other
	 * children exist, "More Weather" when a BelviLia child is present.
	 */
	private ArrayList<SeparatedListAdapter.Section> mSectionList;
	private ManifestDisplay mDisplay;
	/**
	 * Children that are neither the split-out UGC nor BelviLia display; under "More" it holds
	 * every child.
	 */
	private List<ManifestDisplay> mOtherDisplays;
	private ManifestDisplay mUgcDisplay;
	private ManifestDisplay mWxcDisplay;
	/**
	 * Read from the app once in onCreate; WeatherAdapter and the click listener both index into
	 * it, so their row counts must agree.
	 */
	private List<Location> mLocations;
	private boolean isReloading;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)
	{
		View v = inflater.inflate(R.layout.display_menu, container, false);
		v.findViewById(R.id.item_list_frame).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View view) {
				//do nothing - intercept clicks so the scrollview doesnt roll down
				
			}
		});
		
		// When neither holds, for example a missing manifest or no DisplayID with a DisplayType
		// other than "More", the layout is returned with no adapter set.
		if(mDisplay != null || "More".equals(getArguments().getString("DisplayType")))
		{
			mSectionList = new ArrayList<SeparatedListAdapter.Section>();
			
			// Header-button listener. The tag is read as an index into the full child list, which
			// includes the UGC and BelviLia entries, and it acts only when the parent's type
			// is "Menu".
			mMainAdapter = new SeparatedListAdapter(getActivity(), mSectionList, new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// The boxed tag is unboxed when compared with counter below.
					Integer position = (Integer)v.getTag();	//position

					Displays childDisplays = null;
					ManifestDisplay childDisplay = null;
					int counter = 0;
					
					if(mDisplay != null){
						childDisplays = mDisplay.getChildDisplays();
					}else if(getArguments().getString("DisplayType") != null && "More".equals(getArguments().getString("DisplayType"))){
						childDisplays = ((MainActivity) getActivity()).getIconGridDisplays();
					}
					
					for (ManifestDisplay child : childDisplays){
						if(position == counter){
							childDisplay = child;
							break;
						}
						counter++;
					}
					// Only the UGC and BelviLia headers act; other children, or any header when
					// mDisplay is null under "More", do nothing.
					if (childDisplay != null && mDisplay != null && mDisplay.getDisplayType().equals("Menu")){
						
						if(childDisplay == mUgcDisplay){
							TreeMap<String, String> parameters= new TreeMap<String, String>();
							parameters.put("DisplayName", childDisplay.getName());
							parameters.put("DisplayID", childDisplay.getDisplayID());
							mApp.getDisplayManager().pushDisplayType("UGC", parameters, childDisplay);
						}else if(childDisplay == mWxcDisplay){
							TreeMap<String, String> parameters = new TreeMap<String, String>();
							parameters.put("DisplayName", "Edit Locations");
							// The weather header opens a ManageLocations screen titled "Edit
							// Locations", with the BelviLia display as its parent.
							mApp.getDisplayManager().pushDisplayType("ManageLocations", parameters, childDisplay, true);
						}
					}
				}
			});
	
			mOtherDisplays = new ArrayList<ManifestDisplay>();
	
			Displays childDisplays = null;
			if(mDisplay != null){
				childDisplays = mDisplay.getChildDisplays();
			}else if(getArguments().getString("DisplayType") != null && "More".equals(getArguments().getString("DisplayType"))){
				childDisplays = ((MainActivity) getActivity()).getIconGridDisplays();
			}
			for (ManifestDisplay display : childDisplays)
			{
				// Only a real parent display splits out UGC and BelviLia. Under "More",
				// every child goes to mOtherDisplays. If several children match, the last one
				// wins.
				if (display.getDisplayType().equals("UGC") && mDisplay != null){
					mUgcDisplay = display;
				}else if (display.getDisplayType().equals("BelviLia") && mDisplay != null){
					mWxcDisplay = display;
				}else{
					mOtherDisplays.add(display);
				}
			}
			
			if (mUgcDisplay != null)
			{
				// TeaseAssetID selects an optional header bitmap and TeaseBackgroundColorHex the
				// header color, which defaults to light gray; Color.parseColor throws
				// IllegalArgumentException on a malformed hex string.
				Map<String, String> settings = mUgcDisplay.getSettings().getSettings();
				String teaseText = mUgcDisplay.getName();
				String assetID = settings.get("TeaseAssetID");
				String colorHex = settings.get("TeaseBackgroundColorHex");
				Bitmap assetBitmap = (assetID != null) ? mApp.getAssetManager().getAssetID(assetID):null;
				int color = (colorHex != null) ? Color.parseColor(colorHex) : Color.LTGRAY;
				

				// With a weather display, the UGC section uses UGCActivity's adapter and the other
				// children move to "More Weather"; without one, the UGC section itself lists the
				// other children.
				if(mWxcDisplay != null){
					mSectionList.add(new SeparatedListAdapter.Section(teaseText, new UGCActivity.ActivityAdapter(), color, assetBitmap, null));
				}else{
					mSectionList.add(new SeparatedListAdapter.Section(teaseText, new ActivityAdapter(mOtherDisplays), color, assetBitmap, null));
				}
			}
			
			if (mWxcDisplay != null)
			{
				AppSettings settings = mApp.getAppManifest().getSettings();
				int color = settings.getBrandingColorOfType("MenuColorHex");
				WeatherAdapter weatherAdapter = new WeatherAdapter();
								
				//Trigger a reload of the weather data.
				mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler() {
					@Override
					public void onWxUpdated() {
						mMainAdapter.notifyDataSetChanged();
					}
				});				
				
				// "Edit" is the section's extra header label; only this section gets one.
				mSectionList.add(new SeparatedListAdapter.Section("Current Weather", weatherAdapter, color, null, "Edit"));
				if (mOtherDisplays != null && mOtherDisplays.size() > 0){
					mSectionList.add(new SeparatedListAdapter.Section("More Weather", new ActivityAdapter(mOtherDisplays), color, null, null));
				}
			}
			
			// With neither special child, the SeparatedListAdapter is replaced and the list shows
			// mOtherDisplays directly, so row ids then map one-to-one onto that list.
			if(mUgcDisplay == null && mWxcDisplay == null){
				mMainAdapter = new ActivityAdapter(mOtherDisplays);
			}
			
			ListView itemListView = (ListView) v.findViewById(R.id.menu_item_list);
			itemListView.setAdapter(mMainAdapter);
			itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{	
					// id is the flat row id; each block below removes the rows it owns, and
					// whatever is left indexes mOtherDisplays.
					ManifestDisplay childDisplay = null;
					if(mUgcDisplay != null){
						// Row 0 opens the UGC display; every later row shifts down by one.
						if(id == 0){
							mApp.getDisplayManager().pushDisplay(mUgcDisplay.getDisplayID());		
							return;
						}else{
							id--;
						}
					}
					
					if(mWxcDisplay != null){
						// The first row left after the UGC step is taken without action.
						if(id == 0){
							return;
						}else{
							id--;
						}
											
						//see if they clicked on the location radar
						int numLocations = mLocations.size();
						// The next numLocations rows map onto mLocations in order, for example row
						// 1 to the second location.
						if(id < numLocations){
							Location location = mLocations.get((int)id);
				           	TreeMap<String, String> usageParams = new TreeMap<String, String>();
				           	usageParams.put("location id", location.getLocationID());
				           	usageParams.put("location name", location.getFormattedName());
				           	usageParams.put("Breadcrumbs", ((MainActivity)getActivity()).getVDIStackBreadcrumbs("WEATHER_RADAR"));
				           	StatUsageHandler handler = mApp.getUsageTrackingHandler();

				           	handler.onMiscViewed("Weather Radar", usageParams);
				           	handler.onPageView(null);  //report usage stats before the child navigates to their display...
				           	
				           	
							mApp.setNoSplashResume(true);
							if(mApp.hasGoogleMapLibrary()){
								Intent i = new Intent(getActivity(), WxCRadarActivity.class);
								// The location index is passed as a string extra alongside the
								// location's ID.
								i.putExtra("LocationIdx", "" + id);
								i.putExtra("LocationID", location.getLocationID());
								i.putExtra("DisplayName", "Radar");
								MenuActivity.this.startActivity(i);
								handler.onMiscViewed("Weather Radar", usageParams);
							}else{
					    		HashMap<String, String> params = new HashMap<String, String>();
					    		params.put("LocationID", location.getLocationID());
					    		// Without the map library, a BelviLiaAlt display keyed by the
					    		// location ID is pushed instead, with mDisplay as its parent.
					    		mApp.getDisplayManager().pushDisplayType("BelviLiaAlt", params, mDisplay, true);
					    		handler.onMiscViewed("Weather Alt Details", usageParams);
							}
							
							return;
						}else{
							// Example: with UGC and BelviLia present, 2 locations and id 5, the
							// UGC step gives 4 and the weather step 3, and 3 - 2 - 1 = 0, the
							// first entry of mOtherDisplays.
							id = id - numLocations - 1;
						}
					}
					childDisplay = mOtherDisplays.get((int)id);
					mApp.getDisplayManager().pushDisplay(childDisplay.getDisplayID());

					//remember the last visited child of a sticky menu
					if(mDisplay != null && mDisplay.isSticky()){
							SharedPreferences prefs = getActivity().getSharedPreferences("NorleZoPrefs", getActivity().MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							// The key is "Sticky." plus the parent's DisplayID, so each sticky
							// parent keeps its own last child; commit writes synchronously.
							editor.putString("Sticky." + mDisplay.getDisplayID(), childDisplay.getDisplayID());
							editor.commit();
					}
				}
			});
			
			if(mDisplay != null && mDisplay.isSticky()){
				SharedPreferences prefs = getActivity().getSharedPreferences("NorleZoPrefs", getActivity().MODE_PRIVATE);
				prefs.getString("Sticky." + mDisplay.getDisplayID(), null);
			}
		}
		
		return v;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Skipped while reloading; otherwise any location change refetches the weather and redraws
		// the list through mMainAdapter.
		if(isReloading == false){
			mApp.setOnLocationsChanged(new NorleZoApp.OnLocationsChanged () {
				@Override
				public void onLocationsChanged() 
				{
					mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler() {
						@Override
						public void onWxUpdated() {
							mMainAdapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mApp = ((NorleZoApp)getActivity().getApplication());
		
		// Without a manifest the host reloads, mDisplay stays null, and isReloading makes
		// onActivityCreated skip the location listener.
		if (mApp.getAppManifest() != null){
			isReloading = false;
			if(getArguments().getString("DisplayID") != null){ 	//no displayID if coming from iconGrid
				mDisplay = mApp.getAppManifest().findDisplayID((String)getArguments().get("DisplayID"));
			}
		}else{
			((MainActivity) getActivity()).reload();
			isReloading = true;
		}
		
		// Read even while reloading, so mLocations is set before onCreateView runs.
		mLocations = mApp.getLocations();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Flat adapter over a list of displays: one row per display showing its icon asset and name,
	 * with the item id equal to the position.
	 */
	public class ActivityAdapter extends BaseAdapter 
	{

		private List<ManifestDisplay> mDisplayList;

		public ActivityAdapter(List<ManifestDisplay> displayList) {
			mDisplayList = displayList;
		}

		@Override
		public int getCount() {
			return mDisplayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDisplayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater vi = (LayoutInflater)MenuActivity.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row with a null parent, so the layout params are set
			// explicitly below.
			View v = vi.inflate(R.layout.display_menu_item, null);
			
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);	//item height
			v.setLayoutParams(lp);
			
			
			ManifestDisplay display = mDisplayList.get(position);

			ImageView iconImageView = (ImageView) v.findViewById(R.id.item_icon);
			iconImageView.setImageBitmap(mApp.getAssetManager().getAssetID(display.getIconAssetID()));
			
			TextView textView = (TextView) v.findViewById(R.id.item_text);
			textView.setText(display.getName());

			return v;
		}
			
	}
	
	/**
	 * One row per entry of mLocations, showing its name, the current-conditions icon and
	 * temperature, and an alert count badge.
	 */
	public class WeatherAdapter extends BaseAdapter
	{
		public WeatherAdapter() {
		}

		@Override
		public int getCount() {
			return mLocations.size();
		}

		@Override
		public Object getItem(int position) {
			return mLocations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.display_weather_item, null);

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);	//item height
			v.setLayoutParams(lp);

			Location location = mLocations.get(position);

			TextView textView = (TextView) v.findViewById(R.id.item_text);
			if(textView != null)
			{
				textView.setText(location.getFormattedName());
			}
			
			ImageView iconImageView = (ImageView) v.findViewById(R.id.item_icon);
			TextView tempTextView = (TextView) v.findViewById(R.id.item_temperature);
			TextView alertIconView = (TextView) v.findViewById(R.id.alert_icon);

			// Both entries are read while holding the location's data map as lock, the same lock
			// any other code that synchronizes on that map uses.
			synchronized (location.getLocationData()) {
				WxCurrentConditions currentConditions = (WxCurrentConditions) location.getLocationData().get("WxCurrentConditions");
				if(currentConditions != null)
				{	//there should only be ONE station condition
					// Only the first station condition is read.
					WxStationConditions stationConditions = currentConditions.get(0);
					iconImageView.setImageResource(WeatherIconManager.getSmallIcon(stationConditions.getIconSelect()));
					// Math.round gives a whole number followed by a ring-above mark, for example
					// 71.5 shows as "72˚".
					tempTextView.setText(String.format("%d\u02DA", Math.round(stationConditions.getTemperature())));

				}
				else
				{
					// Without current conditions, a not-available icon and "--˚" are shown.
					iconImageView.setImageResource(R.drawable.wxc_na);
					tempTextView.setText("--\u02DA");
				}

				WxAlerts alerts = (WxAlerts) location.getLocationData().get("WxAlerts");
				// The badge shows the alert count, for example "3"; with no alerts the view keeps
				// its visibility from the layout.
				if(alerts != null && alerts.size() > 0)
				{
					alertIconView.setText(String.valueOf(alerts.size()));
					alertIconView.setVisibility(View.VISIBLE);
				}
			}
			
			return v;
		}
		
	}
	
	// returns the index-th child that has no channel or a channel with items; null if a channel is missing
	private ManifestDisplay getVisibleDisplayAt(int index) {
		// The count covers children with no ChannelID and those whose channel has items; a child
		// whose channel has no items is skipped.
		int childrenVisible = 0;
		ManifestDisplay foundChild = null;
		for (ManifestDisplay child : mDisplay.getChildDisplays()) {
			String channelID = child.getSettings().getSettings().get("ChannelID");
			if (channelID == null) {
				childrenVisible++;
			} else {
				RssChannel channel = mApp.getChannelManager().getChannel(channelID);
				// A missing channel ends the search with null, even when a later child would
				// match.
				if (channel == null) {
					foundChild = null;
					break;
				}
				List<RssChannelItem> items = channel.getItems();
				if (items.size() > 0) {
					// Only a child with a non-empty channel can be returned; a child without
					// ChannelID only advances the count. Example: A (no ChannelID), B (empty
					// channel), C (two items): index 1 returns C, and index 0 returns null.
					if (index == childrenVisible) {
						foundChild = child;
						break;
					}
					childrenVisible++;
				}
			}
		}
		return foundChild;
	}
}

/*
 * A fragment that lists the weather locations held by the application object, lets the user
 * reorder or delete them, adds cities found by a text search, and picks the search country and the
 * notification city. Both inner adapters read the fragment's mApp and activity, so onCreate must
 * set mApp before onCreateView builds any adapter. Each edit to the list mutates
 * mApp.getLocations(), persists it with saveLocations(true, true), then calls
 * updateLocationList(), which replaces the list adapter with a fresh one built from the new
 * contents. Adding, deleting and sorting run only while the weather provider's current-conditions
 * task reports FINISHED; otherwise an alert explains the refusal.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.model.Country;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.QueryLocations;
import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.CountryUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ManageLocationsActivity extends Fragment
{
	private static final String TAG = "ManageLocationsActivity";
	
	/**
	 * Assigned in onCreate from the activity's Application; every adapter constructor and click
	 * handler reads it.
	 */
	private NorleZoApp mApp;
	private ManifestDisplay mDisplay;
	/**
	 * Shared by the country picker and the search-results popup; each one's item listener
	 * dismisses whichever dialog was stored here last.
	 */
	private Dialog searchDialog;
	/**
	 * Country code that scopes city searches; set in onCreateView, changed by the country picker.
	 */
	private String currentCountryCode;
	
	/**
	 * Backs the country picker list, showing a checkmark beside the row whose code matches the
	 * code given at construction.
	 */
	public class CountryAdapter extends BaseAdapter
	{
		private List<Country> countries;
		private String defaultCountryCode;
		
		/**
		 * The code passed here is only compared against rows, never changed, so the checkmark
		 * stays on the country that was current when the picker opened.
		 */
		public CountryAdapter(String defaultCountyCode)
		{
			super();
			this.defaultCountryCode = defaultCountyCode;
			this.countries = CountryUtility.getCountryList();
		}

		@Override
		public int getCount()
		{
			return countries.size();
		}
		
		/**
		 * Linear scan returning the index of the first country whose code equals the argument, or
		 * -1 when none matches.
		 */
		public int getItem(String countryCode)
		{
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

		@Override
		public Object getItem(int i)
		{
			return countries.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup)
		{
			// Recycles convertView when offered, so the checkmark is reset to GONE on every bind
			// before being re-shown for the default row.
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(getActivity()).inflate(R.layout.wxc_country_row, null);
			
			v.findViewById(R.id.checkmark).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.countryName)).setText(countries.get(i).getCountryName());
			// A null default code would throw here, since equals is called on it.
			if (defaultCountryCode.equals(countries.get(i).getCountryCode()))
			{
				v.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
			}
			return v;
		}
		
	}
	
	/**
	 * Adapter for location rows, reused for the main list, the notification-city picker and the
	 * search results, with flags choosing layout and controls.
	 */
	public class ActivityAdapter extends BaseAdapter
	{
		/**
		 * A Location whose city equals this value is drawn as a section header instead of a
		 * location row.
		 */
		public final String SEPARATOR_TAG = "SEPARATOR";
		
		private List<Location> mLocationList;
		private boolean isCheckable;
		private boolean hideSortAndAccessory;

		/**
		 * Location ID to mark with a checkmark when the adapter is checkable; held per adapter and
		 * changed by the notification-city picker.
		 */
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
		
		/**
		 * Passing null for locations copies the app's current list, which the main list relies on
		 * so row positions match indexes in mApp.getLocations().
		 */
		public ActivityAdapter(boolean hideSortAndAccessory, List<Location> locations, boolean isCheckable)
		{
			super();
			
			this.isCheckable = isCheckable;
			this.hideSortAndAccessory = hideSortAndAccessory;
			// The copy is a new list holding the same Location objects, so removing from the app
			// list does not affect this adapter until a new one is built.
			if (locations == null)
			{	
				mLocationList = new ArrayList<Location>();
				for (int ctr = 0; ctr < mApp.getLocations().size(); ctr++)
					mLocationList.add(mApp.getLocations().get(ctr));
			}
			else
			{
				mLocationList = locations;
			}
		}

		@Override
		public int getCount()
		{
			return mLocationList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mLocationList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Inflates a fresh view for every row rather than reusing convertView.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View v = null;
			
			final Location location = mLocationList.get(position);
			
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The header text depends only on position: a separator at index 0 reads "Locked
			// Locations", anywhere else "Unlocked Locations".
			if (SEPARATOR_TAG.equals(location.getCity()))
			{
				v = vi.inflate(R.layout.display_section_header, null);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 30);
				v.setLayoutParams(lp);
				
				TextView textView = (TextView)v.findViewById(R.id.header_text);
				if (textView != null)
				{
					((ViewGroup.MarginLayoutParams)textView.getLayoutParams()).setMargins(5, 0, 0, 0);
					if (position == 0)
						textView.setText("Locked Locations");
					else
						textView.setText("Unlocked Locations");
				}
				((ImageView)v.findViewById(R.id.header_image_btn)).setVisibility(View.GONE);
				((Button)v.findViewById(R.id.header_more_btn)).setVisibility(View.GONE);
				
			}
			else
			{
				// With hideSortAndAccessory true the simpler item layout is used and no accessory
				// or sort buttons are wired, as in the search and picker lists.
				v = vi.inflate((hideSortAndAccessory)? R.layout.display_location_item : R.layout.display_location_row, null);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 50);
				v.setLayoutParams(lp);
				
				TextView textView = (TextView)v.findViewById(R.id.item_text);
				textView.setText(location.getFormattedName());
				
				if (hideSortAndAccessory == false)
				{	
					Button accessoryBtn = (Button)v.findViewById(R.id.item_accessory);
					
					// Locked rows show a padlock and get no click listener, so they cannot be
					// deleted from here.
					if (location.isLocked())
					{
						accessoryBtn.setBackgroundResource(R.drawable.icon_padlock);
					}
					else
					{
						// Delete Button
						accessoryBtn.setBackgroundResource(R.drawable.delete_normal_btn);
						accessoryBtn.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								// Deleting is refused while the current-conditions task is still
								// running, to avoid changing the list that task is working from.
								if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
								{
									builder.setTitle("Delete Location?");
									builder.setMessage(String.format("Are you sure you want to delete location '%s'?", location.getFormattedName()));
									builder.setNegativeButton("No", null);
									builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialogInterface, int which)
										{
											// When the deleted location is the notification city,
											// a replacement is chosen before removal.
											if (location.getLocationID().equals(mApp.getWeatherAlertCity()))
											{
												for (Location loc : mApp.getLocations())
												{
													// Each locked location other than the GPS entry
													// overwrites the previous pick and is saved and sent
													// to the server, so the last such location in list
													// order ends up as the notification city.
													if (loc.isLocked() && !loc.getLocationID().equals("<gps>"))
													{
														mApp.setWeatherAlertCity(loc.getLocationID());
														mApp.setPreferenceValue("WeatherAlertCity", mApp.getWeatherAlertCity(), "NS_AppManifest_cookie");
														mApp.updateServerWeatherAlertCity();
													}
												}
											}
											
											// After removing and saving, the list is rebuilt so
											// positions captured by other rows' listeners match
											// the new order.
											mApp.getLocations().remove(location);
											mApp.saveLocations(true, true);
											updateLocationList();
										}	
									});
								}
								else 
								{
									builder.setTitle("Cannot Delete Location");
									builder.setMessage("The system is currently loading the location information and cannot delete this location at this time");
									builder.setNegativeButton("Ok", null);
								}
								
								builder.show();
							}
						});
					}
					
					// Sort Up
					Button sortUp = (Button)v.findViewById(R.id.sort_up_btn);
					if (sortUp != null)
					{
						// Hidden at the top row, where add(position - 1) would be called with -1
						// and throw.
						if (position == 0)
							sortUp.setVisibility(View.GONE);
						
						sortUp.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View btn)
							{
								if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
								{
									mApp.getLocations().remove(location);
									// Remove then insert one slot earlier: in [A, B, C], moving C
									// at position 2 removes it to give [A, B] and inserts at 1,
									// giving [A, C, B].
									mApp.getLocations().add(position -1, location);
									mApp.saveLocations(true, true);
									updateLocationList();
								}
								else
								{
									noSortAvailableAlert();
								}
							}
						});
					}
					
					// Sort Down
					Button sortDown = (Button)v.findViewById(R.id.sort_down_btn);
					if (sortDown != null)
					{	
						// Hidden on the last row, where add(position + 1) after removal would be
						// past the end and throw.
						if (position == getCount() - 1)
							sortDown.setVisibility(View.GONE);
						
						sortDown.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View btn)
							{
								if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
								{
									mApp.getLocations().remove(location);
									// After removal the list is one shorter, so inserting at
									// position + 1 places the item after its old follower: moving
									// B at 1 in [A, B, C] gives [A, C] then [A, C, B].
									mApp.getLocations().add(position + 1, location);
									mApp.saveLocations(true, true);
									updateLocationList();
								}
								else
								{
									noSortAvailableAlert();
								}
							}
						});
					}
				}
				
				// Checkmark visibility is only touched on checkable adapters with a city set;
				// other rows keep whatever the layout declares.
				if (isCheckable && weatherAlertCity != null)
				{
					if (weatherAlertCity.equals(location.getLocationID()))
					{
						v.findViewById(R.id.checkmark).setVisibility(View.VISIBLE);
					}
					else
					{
						v.findViewById(R.id.checkmark).setVisibility(View.GONE);
					}
				}
			}
			
			return v;
		}
		
	}
	
	/**
	 * Wires search input, country button, notification-city button and list, then fills the list
	 * with the inflated view, because getView() is still null at this point.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)
	{
		View v = inflater.inflate(R.layout.display_manage_locations, container, false);
		
		EditText searchEditText = (EditText)v.findViewById(R.id.loc_search_text);
		searchEditText.setOnKeyListener(new View.OnKeyListener()
		{		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Perform action on Enter Key
				boolean handled = false;
		        
		        // Only the key-down half of Enter triggers a search, so one press does not search
		        // twice.
		        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
		        {
		        		searchLocations();
		        		handled = true;
		        }
		        
		        return handled;
			}
		});
	
		
		// Swallow any clicks on the list container
		View list = (View)v.findViewById(R.id.item_list_frame);
		list.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			}
		});
		
		Button countryBtn = (Button)v.findViewById(R.id.country_btn);
		countryBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCountrySelector();
			}
		});
		
		LinearLayout buttomGutter = (LinearLayout)v.findViewById(R.id.bottom_gutter);
		buttomGutter.setBackgroundColor(mApp.getAppManifest().getSettings().getBrandingColorOfType("TitleBarColorHex"));
		// The notification-city gutter is shown only for US clients; others hide it.
		if (mApp.isUSClient())
		{
			Button locBtn = (Button)v.findViewById(R.id.notificationCityBtn);
			locBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Update the list with checkbox
					ListView itemListView = (ListView)getView().findViewById(R.id.item_list);
					
					// Replaces the main adapter with a checkable one without sort or delete
					// controls, preselecting the app's current notification city.
					ActivityAdapter adapter = new ActivityAdapter(true, null, true);
					adapter.setWeatherAlertCity(mApp.getWeatherAlertCity());
					
					itemListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
						{
							ActivityAdapter adapter = (ActivityAdapter)adapterView.getAdapter();
							Location selectedLocation = (Location)adapter.getItem(position);
							
							// The GPS entry and the "-1" ID are rejected because they are not
							// fixed locations.
							if (selectedLocation.getLocationID().equals("<gps>") || selectedLocation.getLocationID().equals("-1"))
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Invalid Selection");
								builder.setMessage("Your current location cannot be configured to receive notifications. Please select a fixed location " +
														"in the United States from your list.");
								
								builder.setNegativeButton("Ok", null);
								builder.show();
							}
							else
							{
								// The choice is kept only in this adapter; this listener does not
								// write it to mApp.
								adapter.setWeatherAlertCity(selectedLocation.getLocationID());
								adapter.notifyDataSetChanged();		
							}
						}
					});
					
					((MainActivity)getActivity()).enableLocationSaveButton();
				}
			});
		}
		else
		{
			buttomGutter.setVisibility(View.GONE);
		}
		
		// Initialize the list entries
		updateLocationList(v);
		
		// Setup the default search country code
		String cachedSearchCountry = getActivity().getSharedPreferences("NorleZoPrefs",
				0).getString("WeatherSearchCountry", "");
				
		// Search country precedence: the cached "WeatherSearchCountry" preference, then the
		// manifest's BelviLia CountryCode in upper case, then "US".
		if (!StringUtils.isEmpty(cachedSearchCountry))
		{
			currentCountryCode = cachedSearchCountry;
		}
		else
		{
			MapBuilder belviLia = mApp.getAppManifest().getSettings().get("BelviLia");
			// Upper-cased so the code matches keys used by CountryUtility.countryMap and the
			// picker's comparisons.
			currentCountryCode = (belviLia.get("CountryCode") == null) ? "US" : belviLia.get("CountryCode").toUpperCase();
		}
		
		String countryName = CountryUtility.countryMap.get(currentCountryCode);
		// Long names are shortened for the hint: a 14-character name such as "United Kingdom"
		// becomes "United Kin...". A code absent from the map leaves the name null.
		if (countryName != null && countryName.length() > 12)
		{
				countryName = countryName.substring(0, 10) + "...";
		}
		
		searchEditText.setHint("Searching within " + countryName);
		
		
	    ((EditText)v.findViewById(R.id.loc_search_text)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    ((EditText)v.findViewById(R.id.loc_search_text)).setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
	    ((EditText)v.findViewById(R.id.loc_search_text)).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	    ((EditText)v.findViewById(R.id.loc_search_text)).setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
	    		@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Perform action on Search
			boolean handled = false;
			
			// Handles the keyboard's Search action, the same entry point as the Enter key listener
			// above.
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				searchLocations();
				handled = true;
			}
			
			return handled;
			}
	    });
		
		return v;
	}
	
	/**
	 * Opens a popup listing all countries, scrolled to the current one; choosing a different
	 * country updates the search hint and saves it as "WeatherSearchCountry".
	 */
	private void showCountrySelector()
	{
		searchDialog = new Dialog(getActivity());
		searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		searchDialog.setContentView(R.layout.display_search_location_list);
		searchDialog.setCancelable(true);
		
		ListView searchItemListView = (ListView) searchDialog.findViewById(R.id.search_item_list);
		searchItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View vw, int position, long id)
			{
				CountryAdapter adapter = (CountryAdapter)adapterView.getAdapter();
				Country selectedCountry = (Country)adapter.getItem(position);
				
				// Picking the country already in use only closes the dialog, skipping the hint
				// update and preference write.
				if (!selectedCountry.getCountryCode().equals(currentCountryCode))
				{
					currentCountryCode = selectedCountry.getCountryCode();
					View v = getView();
					((EditText)v.findViewById(R.id.loc_search_text)).setHint("Searching within " + CountryUtility.countryMap.get(currentCountryCode));
					mApp.setPreferenceValue("WeatherSearchCountry", currentCountryCode, "NorleZoPrefs");
				}
				
				searchDialog.dismiss();
			}
		});
		
		CountryAdapter countryAdapter = new CountryAdapter(currentCountryCode);		
		searchItemListView.setAdapter(countryAdapter);
		// getItem(String) returns the index used to scroll the list to the current country.
		searchItemListView.setSelection(countryAdapter.getItem(currentCountryCode));
		searchDialog.show();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, since view setup and both adapters read mApp.
		mApp = (NorleZoApp)getActivity().getApplication();
		
		// Reload when the manifest is missing
		if (mApp.getAppManifest() == null)
		{
			((MainActivity)getActivity()).reload();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	public void onRestart()
	{
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Uses getView(), so it only works once onCreateView has returned.
	 */
	public void updateLocationList()
	{
		updateLocationList(getView());
	}
	
	private void updateLocationList(View v)
	{
		final ListView itemListView = (ListView)v.findViewById(R.id.item_list);
		
		// The no-argument constructor copies mApp.getLocations(), so each call shows the list as
		// it is now.
		ActivityAdapter adapter = new ActivityAdapter();
		
		itemListView.setAdapter(adapter);
		((ActivityAdapter)itemListView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Runs a city search for the typed text within currentCountryCode and shows the results in a
	 * popup; selecting a result adds it to the app's list if not already present.
	 */
	private void searchLocations()
	{
		if (mApp.getWeatherProvider().getCurrentConditionsTaskStatus() == AsyncTask.Status.FINISHED)
		{
			View v = getView();
			String searchText = ((EditText)v.findViewById(R.id.loc_search_text)).getText().toString();

			InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			// Fewer than 3 characters shows a prompt instead of searching.
			if (searchText.length() >= 3)
			{
				searchDialog = new Dialog(getActivity());
				searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				searchDialog.setContentView(R.layout.display_search_location_list);
				searchDialog.setCancelable(true);
				
				// Without a known device location, the search is given 0, 0 as its coordinates.
				double lat = 0;
				double lon = 0;
				
				try
				{
					if (mApp.getYourLocation() != null)
					{
						lat = mApp.getYourLocation().getLatitude();
						lon = mApp.getYourLocation().getLongitude();
					}
					
					QueryLocations searchLocations = mApp.getDataSource().retrieveCitiesStartingWith(searchText, 
							currentCountryCode, lat, lon, true);
	
					// A null or empty result shows "No Results Found" and the unused dialog is
					// never shown.
					if (searchLocations == null || searchLocations.size() <= 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("No Results Found");
						builder.setNegativeButton("Ok", null);
						builder.show();
					}
					else
					{
						final ListView searchItemListView = (ListView) searchDialog.findViewById(R.id.search_item_list);
						searchItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> adapterView, View vw, int position, long id)
							{
								// Perform Select
								ActivityAdapter adapter = (ActivityAdapter)searchItemListView.getAdapter();
								Location location = (Location)adapter.getItem(position);
								String locationUID = location.getLocationID();
								// Duplicates are detected by the app before anything is added.
								boolean isUnique = mApp.isUniqueLocation(location);
								
								if (location != null && isUnique)
								{
									// New locations go to the end of the list, then the list is
									// saved, the search box cleared and the list rebuilt.
									mApp.getLocations().add(location);
									mApp.saveLocations(true, true);
									((EditText)getView().findViewById(R.id.loc_search_text)).setText("");
									updateLocationList();
									// Starts a current-conditions fetch for the new location; the
									// empty handler means nothing here reacts when it completes.
									mApp.getWeatherProvider().updateCurrentConditions(getActivity(), new WeatherProvider.OnWxUpdatedHandler()
									{
										@Override
										public void onWxUpdated() { }
									}, location);
								}
								else if (!isUnique)
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Cannot Add Location");
									builder.setMessage("This location is already being shown in your cities list.");
									builder.setNegativeButton("Ok", null);
									builder.show();
								}
								
								searchDialog.dismiss();
							}
						});
						
						searchItemListView.setAdapter(new ManageLocationsActivity.ActivityAdapter(true, searchLocations));
						searchDialog.show();
					}
				}
				catch (Exception sqle)
				{
					// Any failure in the search or popup setup is only printed; the user sees no
					// dialog.
					sqle.printStackTrace();
				}
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Minimum Character Entry");
				builder.setMessage("Please enter at least 3 characters of the city's name.");
				builder.setNegativeButton("Ok", null);
				builder.show();
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Unable to add new cities");
			builder.setMessage("The system is currently loading the location information and cannot add another city at this time");
			builder.setNegativeButton("Ok", null);
			builder.show();
		}
	}
	
	/**
	 * Shared by both sort buttons when the current-conditions task has not finished.
	 */
	public void noSortAvailableAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Unable to sort locations");
		builder.setMessage("The system is currently loading the location information and cannot sort locations");
		builder.setNegativeButton("Ok", null);
		builder.show();
	}
}

/*
 * Lists deal locations read from a cached RSS feed and lets the user pick one. onCreate looks up
 * the display named by the "DisplayID" argument, whose settings supply the feed address.
 * onCreateView reads the feed and fills a single-choice list with the first channel's categories.
 * A tap stores the chosen category as the app's deals ad zone and closes this display. When a
 * locations handler is registered, it also relabels the navigation location button and notifies
 * that handler.
 */
package com.norlezo.common.display;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.ManifestDisplaySettings;
import com.norlezo.common.feed.rss.RssFeed;
import com.norlezo.common.utility.StringUtility;

import java.io.InputStream;
import java.util.ArrayList;

public class DealsLocationsActivity extends Fragment {
	private final static String TAG = "DealsLocationsActivity";
	private ListView listView;
	private NorleZoApp mApp;
	private ManifestDisplay mDisplay;
	
	@Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
	View v = inflater.inflate(R.layout.display_deals_locations, container, false);
    
	ManifestDisplaySettings settings = mDisplay != null ? mDisplay.getSettings() : null;
	// The feed address comes from this display's "CdnUrlFormat" setting; without a display there
	// is none, and no feed.
	String cdnUrlFormat = settings != null ? settings.getSettings().get("CdnUrlFormat") : null;
	RssFeed dealsFeed = null;
	InputStream is = null;
	
	// Read and parse errors are swallowed, which leaves dealsFeed null and the list empty.
	try {
		is = mApp.getDataCache().retrieveCachedFeed(cdnUrlFormat, false, true);
		dealsFeed = RssFeed.parse(is);
	} catch (Exception e) {
	} finally {
		try {
			is.close();
		} catch (Exception squish) {}
	}
		
	// Only the first channel's categories are used, in the order given, and they become the list
	// rows; a feed without a channel gives no rows.
	ArrayList<String> categories = new ArrayList<String>();
	if (dealsFeed != null && dealsFeed.getRssChannels().size() > 0) {
		categories = dealsFeed.getRssChannels().get(0).getCategory();
	}
	// An empty category list yields an empty array and an empty list.
	final String[] locations = categories.toArray(new String[categories.size()]);
	
	listView = (ListView) v.findViewById(R.id.deals_item_list);
	listView.setAdapter(new ArrayAdapter<String>(
			getActivity(),
			R.layout.display_deals_location_item,
			R.id.deals_location_text,
			locations));
	
	listView.setItemsCanFocus(false);
	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	// With text filtering on, typing narrows the rows, as ArrayAdapter's filter does, to those
	// whose text starts with the typed prefix.
	listView.setTextFilterEnabled(true);
	
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The row's own string becomes the ad zone. It is stored before the display is popped,
			// so the button text and the handler below already see the new value.
			mApp.setDealsAdZone((String)listView.getItemAtPosition(position));
          	((MainActivity)getActivity()).popDisplay();
          	
          	if (mApp.getDealsLocationsHandler() != null) {
          		Button locationSelectButton = (Button)((MainActivity)getActivity()).findViewById(R.id.nav_editlocation_btn);
          		// The button shows the selected zone, or "Edit Location" when the zone is null or
          		// empty.
          		locationSelectButton.setText(StringUtility.isNullOrEmpty(mApp.getDealsAdZone()) 
          				? "Edit Location" 
          				: mApp.getDealsAdZone());
          		mApp.getDealsLocationsHandler().onDealsLocationsSelected();
          	}
		}
	});

    return v;
  }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (NorleZoApp)getActivity().getApplication();

		// Without a manifest the activity is asked to reload and mDisplay stays null, so
		// onCreateView finds no feed address.
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
		} else {
			mDisplay = mApp.getAppManifest().findDisplayID((String)getArguments().get("DisplayID"));
		}
	}
}

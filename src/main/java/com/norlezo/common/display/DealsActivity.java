/*
 * Shows one display's deals in a list inside a fragment. onCreate finds the display in the app
 * manifest and registers the fragment as the app's deals-locations handler; onActivityCreated and
 * each location pick call listDeals, which starts a RetrieveDealsTask with the current ad zone.
 * The task reads the cached feed off the UI thread and keeps the items whose category contains
 * that zone, and onPostExecute sets them on the list view. Only one task is held at a time: a new
 * one cancels the last, and onDestroy cancels it and gives up the handler slot if it still holds
 * it.
 */
package com.norlezo.common.display;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.feed.rss.RssFeed;
import com.norlezo.common.utility.StringUtility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the deals of the deals RSS feed named by this display's "CdnUrlFormat" setting, the feed
 * whose first channel's categories DealsLocationsActivity offers as locations: the items whose
 * category is the chosen deals ad zone, or every item while none is chosen. While it is shown it is
 * the app's deals-locations handler, so a location picked there relists it.
 */
public class DealsActivity extends Fragment implements NorleZoApp.IDealsLocationsHandler {
	private final static String TAG = "DealsActivity";
	private NorleZoApp mApp;
	private ManifestDisplay mDisplay;
	/**
	 * The latest load, kept so that the next listDeals or onDestroy can cancel it before its
	 * result reaches the list.
	 */
	private RetrieveDealsTask retrieveDealsTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.display_deals_locations, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (NorleZoApp)getActivity().getApplication();

		// Without a manifest, mDisplay stays null and the activity is asked to reload instead.
		if (mApp.getAppManifest() != null) {
			// Needs the "DisplayID" argument; when no display matches, mDisplay stays null and
			// onActivityCreated lists nothing.
			mDisplay = mApp.getAppManifest().findDisplayID(getArguments().getString("DisplayID"));
			mApp.setDealsLocationsHandler(this);
		} else {
			((MainActivity)getActivity()).reload();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mDisplay != null) {
			listDeals();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (retrieveDealsTask != null) {
			retrieveDealsTask.cancel(true);
		}
		// Clears the handler only if no other instance has taken the slot since, so a newer
		// fragment keeps getting picks.
		if (mApp.getDealsLocationsHandler() == this) {
			mApp.setDealsLocationsHandler(null);
		}
	}

	/**
	 * The picker pops back to this display before it calls here; while the view is still gone,
	 * onActivityCreated lists the deals of the new zone instead.
	 */
	@Override
	public void onDealsLocationsSelected() {
		if (getView() != null) {
			listDeals();
		}
	}

	private void listDeals() {
		if (retrieveDealsTask != null) {
			retrieveDealsTask.cancel(true);
		}
		retrieveDealsTask = new RetrieveDealsTask();
		// The zone is read on the UI thread when the load starts; a null or empty zone turns the
		// filter off.
		retrieveDealsTask.execute(mApp.getDealsAdZone());
	}

	/**
	 * Reads the cached deals feed off the UI thread and keeps the items of the zone it is given.
	 */
	public class RetrieveDealsTask extends AsyncTask<String, Void, List<RssChannelItem>> {

		@Override
		protected List<RssChannelItem> doInBackground(String... zone) {
			List<RssChannelItem> deals = new ArrayList<RssChannelItem>();
			String cdnUrlFormat = mDisplay.getSettings().getSettings().get("CdnUrlFormat");
			InputStream is = null;
			// A read or parse error leaves the list empty.
			try {
				is = mApp.getDataCache().retrieveCachedFeed(cdnUrlFormat, false, true);
				// Only the first channel counts; a feed with no channel throws, and the catch
				// leaves the list empty.
				for (RssChannelItem item : RssFeed.parse(is).getRssChannels().get(0).getItems()) {
					// A substring test, not equality: with zone "North", categories "North" and
					// "Northeast" both match.
					if (StringUtility.isNullOrEmpty(zone[0]) || item.getCategory().contains(zone[0])) {
						deals.add(item);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Unable to read the deals: " + e.toString());
			} finally {
				try {
					is.close();
				} catch (Exception squish) {}
			}
			return deals;
		}

		@Override
		protected void onPostExecute(List<RssChannelItem> deals) {
			// Drops the result of a superseded load, and of one that finished after the view was
			// torn down.
			if (!isCancelled() && getView() != null) {
				// The story list's rows, without images: deals carry none, so the adapter never
				// reads the unattached story list it belongs to.
				ListView listView = (ListView)getView().findViewById(R.id.deals_item_list);
				listView.setAdapter(new StoryListActivity().new ActivityAdapter(getActivity(), deals, ManifestDisplay.DISPLAY_NO_IMAGES, false));
			}
		}
	}
}

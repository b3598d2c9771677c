/*
 * Shows a pull-to-refresh list of alerts for the display named by the "DisplayID" argument. Once
 * the view exists, a pull-down refresh calls doRefresh, which starts a RetrieveAlertsTask. The
 * task fetches and parses the alert list off the main thread, then installs an ActivityAdapter and
 * a click handler on the list and stamps the refresh time. The fragment and its task share mApp,
 * mDisplay, mProgressDialog and retrieveAlertsTask, and onDestroy cancels a task that is still
 * running. Tapping an alert opens either a story page built from its ID or the display it points
 * to.
 */
package com.norlezo.common.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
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

import com.flurry.android.FlurryAgent;
import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.model.AlertDetail;
import com.norlezo.common.model.ServiceResponse;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;
import com.norlezo.common.view.pullrefresh.RefreshListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppAlertsActivity extends Fragment implements RefreshListener {
	private final static String TAG = "AppAlertsActivity";
	private NorleZoApp mApp;
	private ProgressDialog mProgressDialog;
	/**
	 * Display found in the manifest by the "DisplayID" argument; it is null when the manifest was
	 * missing at creation, and then no automatic load starts.
	 */
	private ManifestDisplay mDisplay;
	/**
	 * Holds the most recently started task; each refresh replaces it, and isBusy and onDestroy
	 * read it.
	 */
	private RetrieveAlertsTask retrieveAlertsTask;
	
	@Override 
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
	View v = inflater.inflate(R.layout.display_app_alerts, container, false);
    return v;
  }
	
	@Override 
	public void onActivityCreated(Bundle savedInstaceState) {
		super.onActivityCreated(savedInstaceState); 	
	  
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_list);
		pullToRefreshView.setOnPullDownRefreshAction(this);
		
		// The first load starts on its own only when onCreate found the display; otherwise the
		// list stays empty until the user pulls down.
		if (mDisplay != null) {
			pullToRefreshView.beginPullDownRefresh(false);
		}
	}
  
  @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		mApp = (NorleZoApp)getActivity().getApplication();

		// Without a manifest the host activity is asked to reload, and mDisplay is left null.
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
		} else {
			mDisplay = mApp.getAppManifest().findDisplayID((String)getArguments().get("DisplayID"));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.onEvent("Alerts");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (retrieveAlertsTask != null) {
			// A running task is cancelled with interruption, so AsyncTask calls onCancelled rather
			// than onPostExecute and the list is not touched after destruction; its dialog is
			// dismissed here for the same reason.
			if (retrieveAlertsTask.getStatus() != AsyncTask.Status.FINISHED) {
				retrieveAlertsTask.cancel(true);
				
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}
	}
	
	@Override
	public void doRefresh(boolean fullRefresh) {
		// fullRefresh is not used: every refresh builds a task without a progress dialog, so
		// onPostExecute notifies the adapter instead of dismissing a dialog.
		retrieveAlertsTask = new RetrieveAlertsTask(getView(), false);
		retrieveAlertsTask.execute();
	}

	@Override
	public void refreshFinished() {
		
	}

	@Override
	public boolean isBusy() {
		boolean retVal = true;
		
		// Reports true while the latest task is still pending or running and has not been
		// cancelled.
		if (retrieveAlertsTask.getStatus() == AsyncTask.Status.FINISHED || retrieveAlertsTask.isCancelled()) {
			retVal = false;
		}
		
		return retVal;
	}
	
	@Override
	public void doRefresh() {
		// Delegates with fullRefresh true, which doRefresh(boolean) ignores.
		doRefresh(true);
	}
	
    /**
     * Renders the fetched alerts; every row is inflated anew and convertView is never reused.
     */
    public class ActivityAdapter extends BaseAdapter {
        private Context mContext;
        private List<AlertDetail> mAlertDetailList;

        public ActivityAdapter(Context context, List<AlertDetail> alertDetailList) {
        	mContext = context;
        	mAlertDetailList = alertDetailList;
        }

        public int getCount() {
            return mAlertDetailList.size();
        }

        public Object getItem(int position) {
            return mAlertDetailList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) { 
        	 
        	 AlertDetail alertDetail = mAlertDetailList.get(position);
        	 View v;
        	 
        	 // The placeholder that onPostExecute adds for an empty result is recognized by its
        	 // text alone, so it gets the no_results layout; any alert whose text is exactly "No
        	 // Results" is shown the same way.
        	 if (alertDetail.getAlertText().equals("No Results")){
        		 TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.no_results, null);
        		 tv.setVisibility(View.VISIBLE);
        		 
        		 v = tv;
        	 }
        	 else {
        		String infService = Context.LAYOUT_INFLATER_SERVICE; 
        		LayoutInflater li = (LayoutInflater)getActivity().getSystemService(infService); 
        		v = li.inflate(R.layout.display_app_alerts_item, null);
        		// Rows take the full parent width and a fixed height of 50 pixels.
        		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 50);
        		v.setLayoutParams(lp); 

        		// The icon and the accessory image appear only when the alert names a display the
        		// manifest knows; otherwise the accessory is INVISIBLE, which keeps its space so
        		// the row texts stay aligned.
        		boolean showAccessory = false;
        		String displayID = alertDetail.getDisplayID();
        		if (displayID != null) {
        			ImageView iconImageView = (ImageView)v.findViewById(R.id.item_icon);
        			ManifestDisplay display = mApp.getAppManifest().findDisplayID(displayID);
        			
        			if (display != null) {
        				iconImageView.setImageBitmap(mApp.getAssetManager().getAssetID(display.getIconAssetID()));
        				showAccessory = true;
        			}
        		}

        		TextView textView = (TextView)v.findViewById(R.id.item_text);
        		textView.setText(alertDetail.getAlertText());

        		ImageView itemAccessory = (ImageView)v.findViewById(R.id.item_accessory);
        		itemAccessory.setVisibility(showAccessory ? View.VISIBLE : View.INVISIBLE);
        	 }

      		return v;
        }
    }
    
	public class RetrieveAlertsTask extends AsyncTask<Void, List<AlertDetail>, List<AlertDetail>> {
		private View v;
		/**
		 * When true, a progress dialog titled with the display name is shown before loading and
		 * dismissed after the list is filled.
		 */
		private boolean handleProgressBar;
		
		public RetrieveAlertsTask(View v, boolean handleProgressBar) {
			this.handleProgressBar = handleProgressBar;
			this.v = v;
		}
		
		protected void onPreExecute() {
			if (handleProgressBar) {
				mProgressDialog = ProgressDialog.show(getActivity(), mDisplay.getName(), "Loading Alerts...");
				mProgressDialog.setCancelable(true);
			}
		}
		
		protected List<AlertDetail> doInBackground(Void... unused) {
			InputStream is = null;
			ServiceResponse response = null;

			// Any failure while fetching or parsing leaves response null.
			try {
				is = mApp.getDataSource().retrieveAlertDetailList();
				response = ServiceResponse.parse(is);
			} catch (Exception e) {
			} finally {
				// Any failure while closing is ignored, including when no stream was obtained.
				try {
					is.close();
				} catch (Exception squish) {
				}
			}
			
			// When nothing usable came back, this returns a fresh empty ArrayList, so the result
			// is never null and onPostExecute can append its placeholder.
			return (response != null && response.getResult() != null) 
					? response.getResult().getAlertDetailList()
							: new ArrayList<AlertDetail>();
		}
		
		@Override
		protected void onPostExecute(final List<AlertDetail> alertDetailList) {

			// v is the fragment view captured when the task was created; without it there is no
			// list to fill.
			if (v == null) { return; }
			
			final ListView itemListView = (ListView)v.findViewById(android.R.id.list);
			
			if (isCancelled()) { return; }
			
			// A non-empty result gets the click handler; an empty one gets a single "No Results"
			// placeholder and no handler, so tapping the placeholder does nothing.
			if (alertDetailList.size() > 0) {
				itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	  
			        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			        	AlertDetail alertDetail = (AlertDetail)itemListView.getItemAtPosition(position);
			        	
			        	if (alertDetail.getDisplayID() != null) {
			        		ManifestDisplay display = mApp.getAppManifest().findDisplayID(alertDetail.getDisplayID());
			        		
			        		// If the full-contents flag parses as true (a case-insensitive "true";
			        		// anything else, null included, counts as false), the alert opens as a
			        		// Story page whose URL carries the alert ID, the CDN hash and the app
			        		// ID. Otherwise it opens the display it points to, when the manifest
			        		// has that display.
			        		if (Boolean.parseBoolean(alertDetail.getmHasFullContents())) {
			        			Map<String, String> parameters = new TreeMap<String, String>();
			        			
			        			String storyUrl = "http://services.alerts-host.example/services/alertitem.ashx?id=" 
			        					+ alertDetail.getAlertID() + "&cdnHash=" + mApp.getCdnHash() 
			        					+"&app=" + ((MainActivity)getActivity()).getAppID();
			    	    
			        			// The event name comes from this alerts display, not from the
			        			// alert's target display.
			        			parameters.put("FlurryEventName", mDisplay.getName());
			        			parameters.put("StoryURL", storyUrl);
			        			
			        			ManifestDisplay parentDisplay = mApp.getAppManifest().findDisplayID(alertDetail.getDisplayID());
			        			// When the target display is found it is passed as the story's
			        			// parent; otherwise the story is pushed without one.
			        			if (parentDisplay != null) {
			        				mApp.getDisplayManager().pushDisplayType("Story", parameters, parentDisplay);
			        			} else {
			        				mApp.getDisplayManager().pushDisplayType("Story", parameters);
			        			}
			        		} else {
			        			if (display != null) {
			        				mApp.getDisplayManager().pushDisplay(display.getDisplayID());
			        			}
			        		}
			        	}
			    	}
				});
			} else {
				AlertDetail noResultDetail = new AlertDetail();
				noResultDetail.setAlertText("No Results");
				alertDetailList.add(noResultDetail);
			}

			// create our adapter
			itemListView.setAdapter(new ActivityAdapter(getActivity(), alertDetailList));

			// The last-updated label changes only while the fragment is visible; the pattern gives
			// a 12-hour clock with an AM/PM marker.
			if (isVisible() && !isCancelled()) {
				PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list);
				pullToRefreshView.setUpdatedTimeText(DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a"));
			}
			if (handleProgressBar) {
				mProgressDialog.dismiss();
			} else {
				// Once the placeholder is added the list is never empty, so this branch always
				// notifies the adapter.
				if (alertDetailList.size() > 0) {
					((ActivityAdapter)itemListView.getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Shows a list of alert feeds, each row with a checkbox reflecting whether alerts are enabled for
 * that feed. onCreate first checks that the app manifest is loaded; if it is not, it asks the main
 * activity to reload and sets a flag that keeps onActivityCreated from starting any load.
 * Otherwise a background task shows the loading container, fetches and parses the alert setup list
 * off the UI thread, binds the result to the list view through the adapter, then hides the loading
 * container. onDestroy cancels an unfinished task and dismisses the progress dialog if one is
 * showing.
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.model.AlertSetupDetail;
import com.norlezo.common.model.ServiceResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AlertsSetupActivity extends Fragment {

	private NorleZoApp mApp;
	private ProgressDialog	mProgressDialog;
	/**
	 * Written in onCreate and read in onActivityCreated, which the fragment lifecycle calls later,
	 * so the flag is always set before it is checked.
	 */
	private boolean isReloading;
	private LoadSetupInfo loadSetupInfo;

	/** 
	 * Inflates the alerts setup layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
		View v = inflater.inflate(R.layout.display_alerts_setup, container, false);
		
		return v;
	}
	
	/** 
	 * Starts loading the alert setup list unless the app is reloading its manifest.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!isReloading) {
			// The task keeps this view so that onPostExecute looks up the list and the empty-state
			// text in the same view it was started with.
			loadSetupInfo = new LoadSetupInfo(getView());
			loadSetupInfo.execute();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (NorleZoApp)getActivity().getApplication();
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
			isReloading = true;
		} else {
			isReloading = false;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// attempt to cancel any ongoing tasks
		if (loadSetupInfo != null && loadSetupInfo.getStatus() != AsyncTask.Status.FINISHED) {
			loadSetupInfo.cancel(true);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////
	///// Setup Task
	///////////////////////////////////////////////////////////////////
	private class LoadSetupInfo extends AsyncTask<Void, Void, List<AlertSetupDetail>> {		
		private View v;
		
		public LoadSetupInfo(View v) {
			this.v = v;
		}
		
		@Override
		protected void onPreExecute() {
			getView().findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
		}

		@Override
		protected List<AlertSetupDetail> doInBackground(Void... params) {
			InputStream is = null;
			ServiceResponse response = null;
			// If fetching or parsing throws, the exception is swallowed and response stays null,
			// so the fallback below produces the result.
			try {
			    is = mApp.getDataSource().retrieveAlertSetupDetailList();
			    response = ServiceResponse.parse(is);
			} catch(Exception e) {
			} finally {
				try {is.close();} catch(Exception e2) {}
			}
			
			// A null response, or one with no result, yields an empty list rather than null, so
			// onPostExecute can always call size() and bind an adapter.
			return response != null && response.getResult() != null ? 
					response.getResult().getAlertSetupDetailList() : new ArrayList<AlertSetupDetail>();
		}

		@Override
		protected void onPostExecute(List<AlertSetupDetail> aList) {
			TextView tv = (TextView)v.findViewById(R.id.no_items_available);
			// For example, an empty list has size 0, so the no-items text becomes VISIBLE; any
			// list with one or more details hides it.
			tv.setVisibility(aList.size() > 0 ? View.GONE : View.VISIBLE);
			
			ListView itemListView = (ListView)v.findViewById(R.id.alerts_setup_listview);
			itemListView.setAdapter(new ActivityAdapter(getActivity(), aList));		
			
			// Everything is loaded, so hide the loading indicator
			if(getView() != null && getView().findViewById(R.id.loadingContainer) != null) {
				getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);
			}
		}
	}
	
	
	
	///////////////////////////////////////////////////////////////////
	///// Alert Setup Adapter
	///////////////////////////////////////////////////////////////////
	public class ActivityAdapter extends BaseAdapter {
		private Context mContext;
		private List<AlertSetupDetail> mAlertDetailList;

		public ActivityAdapter(Context context, List<AlertSetupDetail> alertSetupDetailList) {
			this.mContext = context;
			this.mAlertDetailList = alertSetupDetailList;
		}

		@Override
		public int getCount() {
			// Every detail gets its own row; the count is not capped.
			return mAlertDetailList.size();
		}

		@Override
		public Object getItem(int index) {
			return mAlertDetailList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		public List<AlertSetupDetail> getItemList() {
			return mAlertDetailList;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.display_alerts_setup_item, null);
			// Each row is given a fixed height of 50 pixels and fills the parent's width.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50);
			v.setLayoutParams(lp);				
			
			AlertSetupDetail alertSetupDetail = mAlertDetailList.get(index);
			
			alertSetupDetail.getId();

			TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setText(alertSetupDetail.getAlertFeed());
			
			CheckBox alertSetupCheckBox = (CheckBox)v.findViewById(R.id.alert_setup_checkbox);
			// The checkbox only shows the detail's current enabled state at the time the row is
			// built.
			alertSetupCheckBox.setChecked(alertSetupDetail.isAlertsEnabled());

			return v;
		}
	}	
}

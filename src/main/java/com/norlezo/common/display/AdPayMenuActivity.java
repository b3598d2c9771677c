package com.norlezo.common.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.adpay.AdPayAd;
import com.norlezo.common.feed.adpay.AdPayFeed;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.ManifestDisplayMetadata;
import com.norlezo.common.network.DataCache;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.utility.SeparatedListAdapter;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;
import com.norlezo.common.view.pullrefresh.RefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * AdPayMenu Activity displays a list of AdPayFeed data sources, one section
 * per child display that has ads, along with a search box for classifieds.
 */
public class AdPayMenuActivity extends Fragment implements RefreshListener {
	@SuppressWarnings("unused")
	private static final String TAG = "AdPayMenuActivity";

	/**
	 * Kept so isBusy() and onDestroy() can check or cancel the most recent load; each refresh
	 * replaces it with a new task.
	 */
	private RetrieveAdPayTask retrieveAdPayTask;
	private NorleZoApp mApp;
	private ManifestDisplay mDisplay;
	private ProgressDialog	mProgressDialog;
	/**
	 * True from onCreate until the first onResume that follows it.
	 */
	private boolean onCreateFired;
	/**
	 * False when the display has exactly one child display or was not found, or when onCreate took
	 * the reload path.
	 */
	private boolean renderMenu;
	
	/** 
	 * Inflates the menu layout and wires up the search box.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
		View v = inflater.inflate(R.layout.display_adpay_menu, container, false);

        // Get the search EditText //
        final EditText searchBox = (EditText)v.findViewById(R.id.search_text);
        
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handledEnter = false;
                
                // IME_NULL is included so a hardware Enter key also triggers the search.
                if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    
                    // Hide the keyboard //
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    
                    // Show the AdPay classifieds search results //
                    String searchTerms = searchBox.getText().toString().trim();
                    // Blank or whitespace-only input pushes no display, but the action is still
                    // consumed.
                    if(searchTerms.length() > 0) {
                        TreeMap<String, String> params = new TreeMap<String, String>();
                        params.put("SearchTerms", searchTerms);
                        
                        mApp.getDisplayManager().pushDisplayType("AdPayClassifieds", params);
                    }
                    
                    handledEnter = true;
                }
                return handledEnter;
            }
        });
        
        return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        // Activity code should never be dependent on the View code
        // being fully loaded, so it runs after the ActivityCreated method.
	    super.onActivityCreated(savedInstanceState);

	    // Without a rendered menu no refresh listener is attached and no data is ever loaded.
	    if(renderMenu) {
	        // The views are on screen now, so tell the list to start pulling its data.
	        PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list);
	        pullToRefreshView.setOnPullDownRefreshAction(this);

	        // mDisplay stays null when onCreate triggered a manifest reload.
	        if(mDisplay != null) {
	            // Pass false so no full refresh is forced.
	            pullToRefreshView.beginPullDownRefresh(false);
	        }
	    }
	    
	}
	
	@Override
       public void onResume() {
            super.onResume();

            if((!renderMenu && onCreateFired && mDisplay != null) || (renderMenu)) {
            }
            
            if(onCreateFired) { onCreateFired = false; }
	}
	
	/** 
	 * If the app manifest is not loaded yet, the app is told to reload;
	 * otherwise the display is looked up and we decide whether to render the menu.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
	    onCreateFired = true;
	    mApp = (NorleZoApp)getActivity().getApplication();

		// Without a manifest the display cannot be looked up, so mDisplay stays null and
		// renderMenu keeps its false default.
		if (mApp.getAppManifest() == null) {
			((MainActivity)getActivity()).reload();
		} else {
			mDisplay = mApp.getAppManifest().findDisplayID((String)getArguments().get("DisplayID"));
            
            // Only an unknown display or a count of exactly one turns the menu off; zero children
            // still renders an empty menu.
            if (mDisplay == null || mDisplay.getChildDisplays().size() == 1) {
                renderMenu = false;
            } else {
                renderMenu = true;    
            }            
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// attempt to cancel any ongoing tasks
		if (retrieveAdPayTask != null && retrieveAdPayTask.getStatus() != AsyncTask.Status.FINISHED) {
			retrieveAdPayTask.cancel(true);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	
	/**
	 * Utility method used to fetch a display at a particular index
	 * in the list of visible displays (1,2,3,4,5) instead of the list of
	 * all displays (1,2,x,x,3,4,x,x,x,5,6)
	 * 
	 * @param index the index of the visible position to fetch
	 * 
	 * @return a ManifestDisplay representing the child display at the position
	 */
	private ManifestDisplay getVisibleDisplayAt(int index) {
        // Counts only children with an AdPayUrl and at least one ad, the same filter
        // doInBackground uses for sections, so a section index maps back to its display. With
        // children A (no url), B (0 ads), C (3 ads) and D (1 ad), index 0 gives C, 1 gives D and 2
        // gives null.
        int retIndex = 0;
        
        // locate visible ads.  These have an AdPayUrl and have more than 0 items
        ManifestDisplay retDisplay = null;
        Iterator<ManifestDisplay> iterator = mDisplay.getChildDisplays().iterator();
        while(iterator.hasNext()) {
            ManifestDisplay eachDisplay = iterator.next();
            
            String adPayUrl = eachDisplay.getSettings().getSettings().get("AdPayUrl");
            if(adPayUrl == null) { continue; }
            
            AdPayFeed adPayFeed = mApp.getChannelManager().getAdPayFeed(adPayUrl);
            if(adPayFeed == null) { continue; }
            List<AdPayAd> ads = adPayFeed.getAds();
            
            if (ads.size() > 0) {
                if (index == retIndex) {
                    retDisplay =  eachDisplay;
                    break;
                } else {
                    retIndex++;
                }
            }
        }
        
        // if we went through the entire list of items and no items matched, return null
        return retDisplay;
	}
	
	/**
	 * This method is called when the activity or pull-to-refresh view is told
	 * to refresh its data.  When this happens we optionally delete the cached
	 * feed files and execute the RetrieveAdPayTask again.
	 * 
	 * @param fullRefresh whether to delete the disk cache or not
	 */
	@Override
	public void doRefresh(boolean fullRefresh) { 
		// A full refresh removes each child's cached feed file first, so the task that follows
		// reads fresh feed data.
		if (fullRefresh) {				
			// delete child feed data
			Iterator<ManifestDisplay> iterator = mDisplay.getChildDisplays().iterator();
			while(iterator.hasNext()) {
				ManifestDisplay eachDisplay = iterator.next();
				String adPayUrl = eachDisplay.getSettings().getSettings().get("AdPayUrl");
				File f = new File(mApp.getDataCache().getCacheDir(), DataCache.cacheFileName(adPayUrl));
				if (f.exists()) {
					f.delete();
				}
			}				
		}
		
		// The task is created and started on the UI thread, as AsyncTask requires.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Only start the task while the view still exists.
				if (getView() != null) {
					// No progress dialog is used here, since the pull-to-refresh view is already
					// showing its own progress.
					retrieveAdPayTask = new RetrieveAdPayTask(getActivity(), mApp, mDisplay, getView(), false);
					retrieveAdPayTask.execute();	
				}				
			}				
		});			
	}

	@Override
	public void doRefresh() {
		// The no-argument form always deletes the cache.
		this.doRefresh(true);
	}

	@Override
	public boolean isBusy() {
		boolean retVal = true;
        // A task counts as busy only while it exists, has not finished and has not been cancelled.
        if(retrieveAdPayTask == null || retrieveAdPayTask.getStatus() == AsyncTask.Status.FINISHED 
                || retrieveAdPayTask.isCancelled()) {
            retVal = false;
        }
        
        return retVal;
	}
	
	@Override
	public void refreshFinished() {
		// Nothing to do once a refresh has finished.
	}
	

	///////////////////////////////////////////////////////////////////
	///// ActivityAdapter
	///////////////////////////////////////////////////////////////////
	public class ActivityAdapter extends BaseAdapter {
		private Context mContext;
		private List<AdPayAd> mAdList;

		public ActivityAdapter(Context context, List<AdPayAd> adList) {
			this.mContext = context;
			this.mAdList = adList;
		}

		@Override
		public int getCount() {
			// Each section shows at most two ads; the section is also given the full count and a
			// "More" label.
			return Math.min(mAdList.size(), 2);
		}

		@Override
		public Object getItem(int index) {
			return mAdList.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is ignored, so a new row is inflated on every call, at a fixed height of
			// 90.
			v = vi.inflate(R.layout.display_story_item, null);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 90);
			v.setLayoutParams(lp);
			
			AdPayAd ad = mAdList.get(index); 
			
			TextView tv = (TextView)v.findViewById(R.id.item_title);
			tv.setText(ad.getAdTitle());
			
			tv = (TextView)v.findViewById(R.id.item_tease);
			tv.setText(ad.getAdTease());
			
			ImageView imageView = (ImageView)v.findViewById(R.id.item_image);
			String imageUrl = ad.getImageUrl();
			// With no image URL the image view is hidden, so the title and tease take its space.
			if(imageUrl == null) {
				imageView.setVisibility(View.GONE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(mApp.getDataCache().retrieveCachedBitmap(imageUrl));
			}
			
			return v;
		}
	}

	
	///////////////////////////////////////////////////////////////////
	///// RetrieveAdPayTask
	///////////////////////////////////////////////////////////////////
	public class RetrieveAdPayTask extends AsyncTask<Void, SeparatedListAdapter.Section, Integer> {
		private Context mContext;
		private NorleZoApp mApp;
		private ManifestDisplay mDisplay;
		private View v;
		private ManifestDisplayMetadata mMetadata;
		private int mMenuColor;
		private SeparatedListAdapter mMainAdapter;
		private ArrayList<SeparatedListAdapter.Section> mSectionList;
		private boolean handleProgressBar = false;

		public RetrieveAdPayTask(Context context, 
								 NorleZoApp app,  
								 ManifestDisplay display, 
								 View v,
								 boolean handleProgressBar) 
		{
		    this.handleProgressBar = handleProgressBar;
			this.mContext = context;
			this.mApp = app;
			this.mDisplay = display;
			this.v = v;
			// Reads the app manifest's settings, so it needs the manifest to be loaded when the
			// task is built.
			this.mMetadata = mDisplay.getSettings().getMetadata();
			mMenuColor = mApp.getAppManifest().getSettings().getBrandingColorOfType("MenuColorHex");
		}

		@Override
		protected void onPreExecute() {

			// load up a section list adapter to hold the ad sections
			// and set the adapter in the view, the view's getView method
			// will be called and the view will be rendered.
			
		    if(handleProgressBar) {    
		        // Stored in the fragment's field so onDestroy can dismiss it if the task is
		        // cancelled.
		        mProgressDialog = ProgressDialog.show(mContext, mDisplay.getName(), "Loading Ads...");
			    mProgressDialog.setCancelable(true);
		    }
		    
		    mSectionList = new ArrayList<SeparatedListAdapter.Section>();
			// The section list starts empty and is filled through onProgressUpdate as each feed is
			// read.
			mMainAdapter = new SeparatedListAdapter(mContext, mSectionList, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view's tag is used as the visible section index.
                    Integer position = (Integer)v.getTag();
                    ManifestDisplay display = getVisibleDisplayAt(position);
                    	
                    if(display != null) {
                        mApp.getDisplayManager().pushDisplay(display.getDisplayID());               
                    }
                }				
			});
			
			final ListView itemListView = (ListView)v.findViewById(android.R.id.list);
			itemListView.setAdapter(mMainAdapter);
			itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    SeparatedListAdapter adapter = (SeparatedListAdapter)itemListView.getAdapter();
                    
                    // Turns the flat list position into a section and a row within that section.
                    final SeparatedListAdapter.IndexPath indexPath = adapter.getIndexPathForPosition(position);
                    
                    ManifestDisplay display = getVisibleDisplayAt(indexPath.section);
                    String adPayUrl = display.getSettings().getSettings().get("AdPayUrl");
                    
                    TreeMap<String, String> parameters = new TreeMap<String, String>();
                    parameters.put("AdPayUrl", adPayUrl);
                    // The row is the ad's index within that display's ad list, passed as a string.
                    parameters.put("AdPayAdIndex", ((Integer)indexPath.row).toString());
                    mApp.getDisplayManager().pushDisplayType("AdPayAd", parameters, display);                    
                }			
			});
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// for each menu item, grab each AdPay manifest and read feeds
			Iterator<ManifestDisplay> iterator = mDisplay.getChildDisplays().iterator();
			while(iterator.hasNext()) {
				ManifestDisplay eachDisplay = iterator.next();
				
				String adPayUrl = eachDisplay.getSettings().getSettings().get("AdPayUrl");
				if(adPayUrl == null) {
				    continue;
				}
				
				AdPayFeed adPayFeed = mApp.getChannelManager().getAdPayFeed(adPayUrl);
				if(adPayFeed != null) {
					List<AdPayAd> ads = adPayFeed.getAds();
					if (ads.size() > 0) {
						// Published one section at a time, so sections appear while the remaining
						// feeds are still being read.
						publishProgress(new SeparatedListAdapter.Section(eachDisplay.getName(), new ActivityAdapter(mContext, ads), mMenuColor, "More", ads.size(), 2));
					}
				}				
			}
			
			// The result value is not used by onPostExecute.
			return 0;
		}

		@Override
		protected void onProgressUpdate(SeparatedListAdapter.Section...sections) {			
			// Runs on the UI thread; each call carries exactly one section.
			mSectionList.add(sections[0]);
			mMainAdapter.notifyDataSetChanged(); 
		}
		
		@Override
		protected void onPostExecute(Integer results) {
			// Runs even when the fragment is no longer showing, because the adapter was built in
			// onPreExecute.
			mMainAdapter.notifyDataSetChanged(); 
			
			// The fragment may no longer be visible or have a view.
			if(isVisible() && getView() != null) {
				((PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list)).setUpdatedTimeText(
					DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a")
				);			

			    if(handleProgressBar) {
			        // Only a task built with handleProgressBar true has created the dialog.
			        mProgressDialog.dismiss();
			    } else {
    				ListView itemListView = (ListView)v.findViewById(android.R.id.list);
    				SeparatedListAdapter adapter = (SeparatedListAdapter)itemListView.getAdapter();
    				adapter.notifyDataSetChanged();
			    }
			}
		}
	}
}

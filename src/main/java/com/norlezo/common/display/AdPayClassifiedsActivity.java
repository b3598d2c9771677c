/*
 * A fragment that lists AdPay classified ads in a pull-to-refresh list. The ads come either from
 * the AdPayUrl setting of a manifest display or from a keyword search URL. onCreate reads the
 * DisplayID, SearchTerms and SearchCategoryID arguments. onActivityCreated registers the fragment
 * as the list's refresh listener and starts a refresh when there is something to fetch. Each
 * refresh runs RetrieveAdPayTask, which resolves the URL and loads the feed in the background,
 * then binds an ActivityAdapter on the UI thread. The shared task field lets isBusy report work in
 * progress and lets onDestroy cancel it.
 */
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
import com.norlezo.common.network.DataCache;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;
import com.norlezo.common.view.pullrefresh.RefreshListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AdPayClassifiedsActivity extends Fragment implements RefreshListener {

    private static final String TAG = "AdPayClassifiedsActivity";

    private ProgressDialog mProgressDialog;

    /**
     * Resolved from the DisplayID argument; stays null when the manifest is not loaded yet or no
     * DisplayID was passed.
     */
    private ManifestDisplay mDisplay;
    /**
     * When set, fetching uses the manifest's search URL format instead of the display's AdPayUrl.
     */
    private String mSearchTerms;
    private String mCategoryID;
    /**
     * The most recent fetch; isBusy and onDestroy read it, and each doRefresh replaces it.
     */
    private RetrieveAdPayTask retrieveAdPayTask;
    private NorleZoApp mApp;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
        View v = inflater.inflate(R.layout.display_adpay_classifieds, container, false);
        final EditText searchBox = (EditText) v.findViewById(R.id.search_text);
        // The box is hidden under the same condition that stops onActivityCreated from starting a
        // refresh, so a fragment with neither a display nor search terms shows only an empty list.
        if (mDisplay == null && mSearchTerms == null) {
            searchBox.setVisibility(View.GONE);
        } else {
            searchBox.setVisibility(View.VISIBLE);
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // IME_NULL is what a hardware Enter key reports, so it triggers the search
                    // too.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        // Make sure the keyboard is hidden after search is requested.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        // Perform search
                        String searchTerms = searchBox.getText().toString().trim();
                        // Blank input pushes nothing but still returns handled, so the editor
                        // action is consumed either way.
                        if (searchTerms.length() > 0) {
                            TreeMap<String, String> params = new TreeMap<String, String>();
                            TreeMap<String, String> usageParams = new TreeMap<String, String>();
                            params.put("SearchTerms", searchTerms);
                            usageParams.put("search terms", searchTerms);
                            if (mDisplay != null) {
                                // The category comes from the display's SearchCategoryID setting,
                                // so a search started from a search-results screen, which has no
                                // display, carries no category.
                                params.put("SearchCategoryID", mDisplay.getSettings().getSettings().get("SearchCategoryID"));
                                usageParams.put("category", mDisplay.getSettings().getSettings().get("SearchCategoryID"));
                            }
                            mApp.getUsageTrackingHandler().onMiscViewed("Classifieds Search", usageParams);
                            // The keys put in params match those that onCreate reads back from the
                            // arguments.
                            mApp.getDisplayManager().pushDisplayType("AdPayClassifieds", params);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PullToRefreshListView pullToRefreshView = (PullToRefreshListView) this.getView().findViewById(R.id.pull_to_refresh_list);
        pullToRefreshView.setOnPullDownRefreshAction(this);
        if (mDisplay != null || mSearchTerms != null) {
            // A refresh starts automatically only when doRefresh will actually have a URL source.
            pullToRefreshView.beginPullDownRefresh(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mApp = (NorleZoApp) getActivity().getApplication();

        String displayID = (String) getArguments().get("DisplayID");
        // Without a manifest a reload is requested and mDisplay stays null, but the search
        // arguments below are still read, so a search fragment can still fetch.
        if (mApp.getAppManifest() == null) {
            //lets see if we have a manifest
            ((MainActivity) getActivity()).reload();
        } else {
            if (displayID != null) {
                mDisplay = mApp.getAppManifest().findDisplayID(displayID);
            }
            //lets see if we came from the main activity
            if (getArguments().getString("FORWARDED_FROM_ROOT") != null) {
                ((MainActivity) getActivity()).disableBackButtonIfRoot();
            }
        }
        mSearchTerms = (String) getArguments().get("SearchTerms");
        mCategoryID = (String) getArguments().get("SearchCategoryID");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is cancelled only while it is still pending or running, and the dialog is
        // dismissed so it does not outlive the fragment.
        if (retrieveAdPayTask != null && retrieveAdPayTask.getStatus() != AsyncTask.Status.FINISHED) {
            retrieveAdPayTask.cancel(true);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    public void doRefresh(boolean fullRefresh) {
        boolean doRefresh = false;
        if (mDisplay != null) {
            if (mDisplay.getSettings().getSettings().get("AdPayUrl") != null) {
                if (fullRefresh) {
                    // On a full refresh, the cached file whose name DataCache.cacheFileName
                    // derives from the URL is deleted before the fetch starts.
                    File cacheFile = new File(mApp.getDataCache().getCacheDir(), DataCache.cacheFileName(mDisplay.getSettings().getSettings().get("AdPayUrl")));
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                }
                doRefresh = true;
            }
        } else if (mSearchTerms != null) {
            doRefresh = true;
        }

        if (doRefresh) {
            // Passing false means no progress dialog is opened, and onPostExecute notifies the
            // adapter instead of dismissing a dialog.
            retrieveAdPayTask = new RetrieveAdPayTask(this.getView(), false);
            retrieveAdPayTask.execute();
        }
    }

    @Override
    public void doRefresh() {
        // The no-argument form always asks for a full refresh, which clears the cached feed first.
        doRefresh(true);
    }

    @Override
    public void refreshFinished() {

    }

    @Override
    public boolean isBusy() {
        // Busy only while a task exists that has neither finished nor been cancelled; with no task
        // yet, the answer is false.
        boolean retVal = true;
        if (retrieveAdPayTask != null) {
            if (retrieveAdPayTask.getStatus() == AsyncTask.Status.FINISHED || retrieveAdPayTask.isCancelled()) {
                retVal = false;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    public class RetrieveAdPayTask extends AsyncTask<Void, AdPayClassifiedsActivity.ActivityAdapter, Integer> {
        private boolean handleProgressBar;
        private View v;
        /**
         * It starts empty so onPostExecute can read its size even when no URL was resolved.
         */
        private ArrayList<AdPayAd> mAdList = new ArrayList<AdPayAd>();
        private String mAdPayUrl;


        public RetrieveAdPayTask(View v, boolean handleProgressBar) {
            this.v = v;
            this.handleProgressBar = handleProgressBar;
        }

        @Override
        protected void onPreExecute() {
            // Search terms take precedence for the title; otherwise the display's name is used.
            String progressTitle = mSearchTerms != null ? "Search" : mDisplay.getName();
            if (handleProgressBar) {
                mProgressDialog = ProgressDialog.show(getActivity(), progressTitle, "Loading Ads...");
                mProgressDialog.setCancelable(true);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {


            if (mSearchTerms == null) {
                mAdPayUrl = mDisplay.getSettings().getSettings().get("AdPayUrl");
            } else {
                // perform a classified search
                StringBuilder searchPhrase = new StringBuilder();
                boolean first = true;
                // Terms are joined with " near ", so "bike minneapolis" becomes "bike near
                // minneapolis".
                for (String term : mSearchTerms.split(" ")) {
                    if (!first) {
                        searchPhrase.append(" near ");
                    }
                    searchPhrase.append(term);
                    first = false;
                }

                // Any exception, such as missing AdPay settings or a missing SearchUrlFormat, is
                // caught and leaves mAdPayUrl null, so the fetch below is skipped.
                try {
                    // Without a manifest (still reloading) there is no search URL, and no results.
                    String searchUrlFormat = mApp.getAppManifest().getSettings().get("AdPay").get("SearchUrlFormat");
                    // Each placeholder is replaced at its first occurrence only, and a null
                    // category becomes an empty string. URLEncoder turns spaces into "+", so the
                    // keyword "bike near minneapolis" becomes "bike+near+minneapolis". The request
                    // asks for 50 results starting at offset 0.
                    mAdPayUrl = searchUrlFormat
                            .replaceFirst("%CATEGORY", mCategoryID == null ? "" : mCategoryID)
                            .replaceFirst("%COUNT", "50")
                            .replaceFirst("%START", "0")
                            .replaceFirst("%KEYWORD", URLEncoder.encode(searchPhrase.toString(), "UTF-8"));


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (mAdPayUrl != null) {
                // A null feed yields an empty list, which onPostExecute shows as "no items".
                AdPayFeed adPayFeed = mApp.getChannelManager().getAdPayFeed(mAdPayUrl);

                if (adPayFeed != null) {
                    mAdList = adPayFeed.getAds();
                } else {
                    mAdList = new ArrayList<AdPayAd>();
                }
            }

            return 0;

        }

        @Override
        protected void onPostExecute(Integer result) {
            // A cancelled task leaves the view untouched; cancellation comes from onDestroy.
            if (!isCancelled()) {
                final View noResultsView = v.findViewById(R.id.no_items_available);
                // With no ads, the list's loading area is also switched off so only the no-results
                // view remains.
                if (mAdList.size() > 0) {
                    noResultsView.setVisibility(View.GONE);
                } else {
                    PullToRefreshListView pullToRefreshView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_list);
                    pullToRefreshView.toggleLoadingArea(false);
                    noResultsView.setVisibility(View.VISIBLE);
                }
                noResultsView.setVisibility(mAdList.size() > 0 ? View.GONE : View.VISIBLE);

                ListView itemListView = (ListView) v.findViewById(android.R.id.list);
                // Each fetch binds a fresh adapter over this task's list.
                itemListView.setAdapter(new ActivityAdapter(getActivity(), mAdList));
                itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        TreeMap<String, String> parameters = new TreeMap<String, String>();
                        // The ad screen receives the feed URL and the row position, so it can
                        // locate the ad by its index within the same feed.
                        parameters.put("AdPayUrl", mAdPayUrl);
                        parameters.put("AdPayAdIndex", ((Integer) position).toString());

                        mApp.getDisplayManager().pushDisplayType("AdPayAd", parameters);
                    }
                });

                if (!isCancelled()) {
                    // The fragment's view can be gone by the time the task ends, while v was
                    // captured when the task was created.
                    if (AdPayClassifiedsActivity.this.getView() != null) {
                        PullToRefreshListView pullToRefreshView = (PullToRefreshListView) AdPayClassifiedsActivity.this.getView().findViewById(R.id.pull_to_refresh_list);
                        pullToRefreshView.setUpdatedTimeText(DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a"));
                    }
                    // False for every task created by doRefresh.
                    if (this.handleProgressBar) {
                        mProgressDialog.dismiss();
                    } else {
                        ((ActivityAdapter) itemListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class ActivityAdapter extends BaseAdapter {
        private Context mContext;

        private List<AdPayAd> mAdList;

        public ActivityAdapter(Context context, List<AdPayAd> mList) {
            mContext = context;
            mAdList = mList;
        }

        @Override
        public int getCount() {
            return mAdList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAdList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        // create a new row view for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, and every row is given a
            // fixed height of 90 pixels.
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.display_story_item, null);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 90);

            v.setLayoutParams(lp);
            AdPayAd ad = mAdList.get(position);

            TextView t = (TextView) v.findViewById(R.id.item_title);
            t.setText(ad.getAdTitle());
            t = (TextView) v.findViewById(R.id.item_tease);
            t.setText(ad.getAdTease());

            ImageView imageView = (ImageView) v.findViewById(R.id.item_image);
            String imageUrl = ad.getImageUrl();
            // Ads without an image URL hide the image view; otherwise the bitmap comes from the
            // app's data cache.
            if (imageUrl == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(mApp.getDataCache().retrieveCachedBitmap(imageUrl));
            }

            return v;
        }
    }

}

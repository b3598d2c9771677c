/*
 * Shows the items of one RSS channel as a pull-to-refresh list, and opens a tapped item either as
 * a Story display or in the device browser. onCreate resolves the display and byline label from
 * the manifest and reads the channel ID and the NO_DIALOG flag from the arguments.
 * onActivityCreated makes this fragment the list's refresh listener and starts the first pull-down
 * refresh. doRefresh runs RetrieveChannelTask, which fetches the channel in the background and, in
 * onPostExecute, installs a new ActivityAdapter and click handler on the list. onDestroy cancels a
 * running task, and onPostExecute checks isCancelled before touching the views.
 */
package com.norlezo.common.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.utility.ImageDownloader;
import com.norlezo.common.view.pullrefresh.PullToRefreshComponent;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;
import com.norlezo.common.view.pullrefresh.RefreshListener;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class StoryListActivity extends Fragment implements RefreshListener {
    private static final String TAG = "StoryListActivity";

    private NorleZoApp mApp;

    private PullToRefreshComponent pullToRefresh;

    private ProgressDialog mProgressDialog;

    private String mChannelID;

    private String bylineLabel;

    /**
     * True only when the NO_DIALOG argument is exactly "true".
     */
    private boolean noDialog;

    /**
     * Set in onCreate when no manifest exists; onActivityCreated then starts no load.
     */
    private boolean isRefreshing;

    private ManifestDisplay mDisplay;

    /**
     * The most recent fetch; doRefresh replaces it, while isBusy and onDestroy read it.
     */
    private RetrieveChannelTask retrieveChannelTask;

    private boolean itemOnClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
        View v = inflater.inflate(R.layout.display_story_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // isRefreshing is true here only when onCreate asked for a reload, so no refresh is wired
        // up.
        if (!isRefreshing) {
            PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list);

            // Loading, first or by a pull, starts only when a display was resolved, because the
            // adapter and click handler both read mDisplay.
            if (mDisplay != null) {
                pullToRefreshView.setOnPullDownRefreshAction(this);
                // Starts the initial pull-down refresh on the component this fragment has just
                // become the listener for.
                pullToRefreshView.beginPullDownRefresh(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);

        itemOnClick = false;

        mApp = (NorleZoApp)getActivity().getApplication();

        isRefreshing = false;
        // Without a manifest, mDisplay and bylineLabel stay null and the activity is asked to
        // reload instead; an unknown DisplayID leaves them null too.
        if (mApp.getAppManifest() != null) {
            mDisplay = mApp.getAppManifest().findDisplayID(getArguments().getString("DisplayID"));
            // A missing display leaves bylineLabel null, so the click handler skips it.
            bylineLabel = mDisplay != null ? mDisplay.getSettings().getSettings().get("BylineLabel") : null;
        } else {
            (((MainActivity)getActivity())).reload();
            isRefreshing = true;
        }

        noDialog = false;
        // A missing argument or any value other than "true" leaves the flag false.
        if (getArguments().getString("NO_DIALOG") != null && getArguments().getString("NO_DIALOG").equals("true")) {
            noDialog = true;
        }

        // The channel ID is read whether or not a manifest exists.
        mChannelID = getArguments().getString("ChannelID");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background fetch, and AsyncTask then does not call
        // onPostExecute for it.
        if (retrieveChannelTask != null && retrieveChannelTask.getStatus() != AsyncTask.Status.FINISHED) {
            retrieveChannelTask.cancel(true);
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    //
    // RefreshListener
    //

    @Override
    public boolean isBusy() {
        boolean retVal = true;

        // Busy means the last task is neither finished nor cancelled; this requires doRefresh to
        // have created a task first.
        if ( retrieveChannelTask.getStatus() == AsyncTask.Status.FINISHED ||
                (retrieveChannelTask.isCancelled()) ) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public void doRefresh(boolean fullRefresh) {
        if (fullRefresh) {
            // A full refresh removes the channel's TTL entry before fetching, while a partial
            // refresh keeps it.
            mApp.removeChannelTTL(mChannelID);
        }

        // A new task each time, since an AsyncTask runs only once; with handleProgressBar false, a
        // non-null channel is shown even when it has no items.
        retrieveChannelTask = new RetrieveChannelTask(getActivity(), mApp, mChannelID, getView(), false);
        retrieveChannelTask.execute();
    }

    @Override
    public void doRefresh() {
        // The no-argument refresh is always a full one.
        doRefresh(true);
    }

    @Override
    public void refreshFinished() {
        // no-op
    }

    /**
     * Fetches the channel in doInBackground and updates the UI in onPostExecute; it keeps its own
     * app and channel ID but reads mDisplay and bylineLabel from the enclosing fragment.
     */
    public class RetrieveChannelTask extends AsyncTask<Void, RssChannel, RssChannel> {
        private Context mContext;
        private NorleZoApp mApp;
        private String mChannelID;
        private View v;
        private boolean handleProgressBar;

        public RetrieveChannelTask(Context context, NorleZoApp app, String channelID, View v, boolean handleProgressBar) {
            mContext = context;
            this.handleProgressBar = handleProgressBar;
            mApp = app;
            mChannelID = channelID;
            this.v = v;
        }

        @Override
        protected void onPreExecute() {
            if (handleProgressBar) {
            }
        }

        @Override
        protected RssChannel doInBackground(Void... params) {
            // Runs off the main thread; the result, possibly null, is passed to onPostExecute.
            return mApp.getChannelManager().getChannel(mChannelID);
        }

        @Override
        protected void onProgressUpdate(RssChannel... values) {
        }

        @Override
        protected void onPostExecute(RssChannel rssChannel) {

            if( !isCancelled() ) {
                TextView noItemsTextView = (TextView)v.findViewById(R.id.no_items_available);
                boolean noItems = true;
                // A null channel, a null item list or an empty list all count as no items and show
                // the empty text.
                if (rssChannel != null && rssChannel.getItems() != null && rssChannel.getItems().size() != 0) {
                    noItems = false;
                }

                if (noItemsTextView != null) {
                    noItemsTextView.setVisibility(noItems ? View.VISIBLE : View.GONE);
                }

                // The empty-with-progress-bar case stops here; in every other case a non-null
                // channel is shown.
                if (noItems && handleProgressBar) {
                    // if we had no items and we were presenting a progress bar, then just return
                }
                else if (!isCancelled() && getView() != null && rssChannel != null){
                    ListView itemListView = (ListView)getView().findViewById(android.R.id.list);
                    // A new adapter per fetch; the image mode comes from the display, and
                    // DisplayMode OpenNativeBrowser gives each row the popout icon.
                    itemListView.setAdapter(new ActivityAdapter(mContext, rssChannel.getItems(), mDisplay.getShowDefaultImages(), "OpenNativeBrowser".equals(mDisplay.getSettings().getSettings().get("DisplayMode"))));

                    itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View v, int position,
                                                long id) {
                            TreeMap<String, String> parameters = new TreeMap<String, String>();
                            Map<String,String> settings = mDisplay.getSettings().getSettings();
                            // ByLineLabel may be put twice: first from the live settings, then
                            // from the value read in onCreate, which wins when non-empty.
                            if (StringUtils.isNotEmpty(settings.get("BylineLabel"))) {
                                parameters.put("ByLineLabel", settings.get("BylineLabel"));
                            }
                            if (StringUtils.isNotEmpty(settings.get("DisplayMode"))) {
                                parameters.put("DisplayMode", settings.get("DisplayMode"));
                            }
                            if (StringUtils.isNotEmpty(bylineLabel)) {
                                parameters.put("ByLineLabel", bylineLabel);
                            }
                            parameters.put("DisplayRSSImage", mDisplay.getSettings().getSettings().get("DetailImageMode"));
                            parameters.put("ChannelID", getArguments().getString("ChannelID") );
                            // The tapped row's position is passed as text, so the third row sends
                            // "2".
                            parameters.put("ChannelItemIndex", Integer.valueOf(position).toString());
                            parameters.put("FlurryEventName", mDisplay.getName());

                            // Any DisplayMode other than OpenNativeBrowser, including none, opens
                            // the Story display.
                            if (!"OpenNativeBrowser".equals(settings.get("DisplayMode"))) {
                                mApp.getDisplayManager().pushDisplayType("Story", parameters, mDisplay, true);
                            } else {
                                // The URL is read back from the row's item_link text view, which
                                // the adapter filled with the item's link.
                                String uString = ((TextView)v.findViewById(R.id.item_link)).getText().toString();
                                Uri uri = Uri.parse(uString);
                                Intent nativeMobileBrowser = new Intent(Intent.ACTION_VIEW, uri);

                                startActivity(nativeMobileBrowser);

                            }
                        } // item clicked
                    });

                    itemListView.requestFocus();

                    PullToRefreshListView pullToRefreshView = (PullToRefreshListView)getView().findViewById(R.id.pull_to_refresh_list);
                    // Shows the refresh time in 12-hour form with AM or PM after the date.
                    pullToRefreshView.setUpdatedTimeText(DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a"));

                    // Redraws the adapter that was just installed, since the task runs with
                    // handleProgressBar false.
                    if (!handleProgressBar) {
                        ((ActivityAdapter)itemListView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        } // post execute
    }

    // ViewHolder
    static class ViewHolder {
        ImageView imageView;
        TextView titleTextView;
        TextView teaserTextView;
    }

    // Adapter
    public class ActivityAdapter extends BaseAdapter {

        private List<RssChannelItem> mChannelItemList;
        private AbsListView.LayoutParams mLayoutParams;
        private LayoutInflater mInflater;
        private Context mContext;
        private int showDefaultImages;
        private final ImageDownloader imageDownloader = new ImageDownloader();
        private boolean isPopoutStoryDisplay;

        public ActivityAdapter(Context context, List<RssChannelItem> channelItemList, int showDefaultImages, boolean isPopoutStoryDisplay) {
            this.isPopoutStoryDisplay = isPopoutStoryDisplay;
            mContext = context;
            mChannelItemList = channelItemList;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every row spans the full width at a fixed height of 90 pixels.
            mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 90);
            this.showDefaultImages = showDefaultImages;
        }

        @Override
        public int getCount() {
            return mChannelItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mChannelItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = mInflater.inflate(R.layout.display_story_item, null);
            v.setLayoutParams(mLayoutParams);
            RssChannelItem channelItem = mChannelItemList.get(position);

            TextView linkTextView = (TextView)v.findViewById(R.id.item_link);
            // The link is kept in the row so the click handler can open it in the browser.
            linkTextView.setText(channelItem.getLink());

            TextView titleTextView = (TextView)v.findViewById(R.id.item_title);
            titleTextView.setText(channelItem.getTitle());

            TextView teaserTextView = (TextView)v.findViewById(R.id.item_tease);
            teaserTextView.setText(channelItem.getTease());

            ImageView accessoryView = (ImageView)v.findViewById(R.id.item_accessory);

            if (isPopoutStoryDisplay) {
                accessoryView.setImageResource(R.drawable.popout_icon);
            }

            ImageView imageView = (ImageView)v.findViewById(R.id.item_image);
            String imageUrl =  channelItem.getImageUrl("Thumb");
            boolean hideImageView = false;
            // default images: show (default thumb when missing), only feed images: show only when present, no images: hide
            if (showDefaultImages == ManifestDisplay.DISPLAY_NO_IMAGES) {
                hideImageView = true;
            } else if (showDefaultImages == ManifestDisplay.DISPLAY_DEFAULT_IMAGES) {
                if(imageUrl == null) {
                    // Default-images mode falls back to the branding thumbnail when the item has
                    // no thumb URL.
                    imageView.setImageBitmap( mApp.getBrandingStoryDefaultThumb());
                } else {
                    imageDownloader.download(imageUrl, imageView);
                }
            } else if (imageUrl != null && showDefaultImages == ManifestDisplay.DISPLAY_ONLY_FEED_IMAGES) {
                imageDownloader.download(imageUrl, imageView);
            } else {
                hideImageView = true;
            }

            if (hideImageView) {
                imageView.setVisibility(View.GONE);
                // With the image gone, the text container's left margin becomes 5 pixels; the cast
                // requires its layout parameters to be LinearLayout ones.
                RelativeLayout container = (RelativeLayout)v.findViewById(R.id.storylistitem);
                ((LinearLayout.LayoutParams)container.getLayoutParams()).setMargins(5, 0, 0, 0);
            }

            return v;
        }
    } // ActivityAdapter
}

/*
 * Shows one manifest display's child displays as a sectioned pull-to-refresh list inside a
 * fragment. onCreate resolves the display from the DisplayID argument and reorders its children by
 * any saved order. Each refresh builds a RetrieveChannelTask, which sets up the adapter and click
 * handlers on the UI thread, then walks the children in the background and publishes one section
 * per child that either has no ChannelID or has a loaded channel with items. Taps push a channel
 * display, a UGC display, a story, or an external browser. The retrieveChannelTask field is shared
 * with onDestroy and isBusy.
 */
package com.norlezo.common.display;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.norlezo.common.feed.manifest.AppSettings;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.ManifestDisplayMetadata;
import com.norlezo.common.feed.manifest.MultiCatInfo;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.utility.ImageDownloader;
import com.norlezo.common.utility.SeparatedListAdapter;
import com.norlezo.common.utility.StringUtility;
import com.norlezo.common.view.pullrefresh.PullToRefreshListView;
import com.norlezo.common.view.pullrefresh.RefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MultiCatActivity extends Fragment implements NorleZoApp.ISortHandler, RefreshListener
{	
	private static final String TAG = "MultiCatActivity";
	/**
	 * Parent display whose children become the sections; null when the manifest is not loaded or
	 * has no such ID, and then no refresh is ever started.
	 */
	private ManifestDisplay mDisplay;
	private Intent mIntent;
	private NorleZoApp mApp;
	private ProgressDialog mProgressDialog;
    /**
     * Latest refresh task, replaced on every doRefresh; onDestroy cancels it and isBusy polls its
     * status.
     */
    private RetrieveChannelTask retrieveChannelTask;
    private boolean noDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState)
	{
		View view = inflater.inflate(R.layout.display_multicat, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		PullToRefreshListView pullToRefreshView = (PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_list);
		
		// A refresh, first or by a pull, starts only when the display ID resolved. doRefresh walks
		// mDisplay's children and needs it non-null.
		if(mDisplay != null)
		{
			pullToRefreshView.setOnPullDownRefreshAction(this);
			pullToRefreshView.beginPullDownRefresh(false);
		}
	}
	
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		mApp = (NorleZoApp) getActivity().getApplication();

		if(mApp.getAppManifest() != null)
		{
			// findDisplayID may return null, which both sortDisplays and onActivityCreated check
			// before using mDisplay.
			mDisplay = mApp.getAppManifest().findDisplayID(getArguments().getString("DisplayID"));
			
			noDialog = false;
			if(getArguments().getString("NO_DIALOG") != null && getArguments().getString("NO_DIALOG").equals("true"))
				noDialog = true;
	
			sortDisplays();
		} 
		else
		{
			((MainActivity) getActivity()).reload();
		}
		// Registered in both branches, so a later sort change calls onSortComplete and reorders
		// the children again.
		mApp.setSortHandler(this);
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling with interrupt skips onPostExecute, and the isCancelled check in
		// doInBackground stops further channel sections after the fragment is gone.
		if(retrieveChannelTask!=null && 
				retrieveChannelTask.getStatus()!=AsyncTask.Status.FINISHED){
			retrieveChannelTask.cancel(true);
		}
	}
	
	/**
	 * Reorders mDisplay's children in place, but only when a saved order string exists for this
	 * display. Children without a ChannelID stay pinned to their 1-based manifest position, and
	 * each ID in the "|" list takes the next position that is not pinned. Example: children A, U
	 * (no channel), B with the saved string "B|A". U is pinned to 2, B gets 1, and A would get 2
	 * but skips to 3, so the sort yields B, U, A.
	 */
	private void sortDisplays()
	{
		if(this.mDisplay != null && this.mApp.getDisplayOrder(this.mDisplay.getDisplayID()) != null)
		{
			List<String> displayOrder = StringUtility.listFromString(this.mApp.getDisplayOrder(this.mDisplay.getDisplayID()), "|");
			ArrayList<ManifestDisplay> childDisplays = this.mDisplay.getChildDisplays();
			
			// displays without a channel keep their manifest position; the saved order fills the remaining slots
			int idx = 1;
			ArrayList<String> ugcIdxList = new ArrayList<String>();
			for (ManifestDisplay manifestDisplay : childDisplays) {
				if (manifestDisplay.getSettings().getSettings().get("ChannelID") == null) {
					manifestDisplay.setOrder(idx);
					ugcIdxList.add(String.valueOf(idx));
				}
				idx++;
			}
			
			// offset only grows, so once a pinned slot has been skipped, every later saved entry
			// shifts past it as well.
			int offset=0;
			for(int i = 0; i < displayOrder.size(); i++)
			{
				String displayID = displayOrder.get(i);
								
				// A saved ID that matches no child still advances i without assigning anything.
				// Children missing from the saved list keep whatever order value they already had.
				for(ManifestDisplay display: childDisplays)
				{
					if(displayID.equals(display.getDisplayID()))
					{
						while(ugcIdxList.contains(String.valueOf(i + 1 + offset))) {
							offset++;
						}
						display.setOrder(i + 1 + offset);
					}
				}
			}
			
			// Collections.sort is stable, so children with equal order values keep their current
			// relative order.
			Collections.sort(childDisplays, new Comparator<ManifestDisplay>() {
				public int compare(ManifestDisplay p1, ManifestDisplay p2)
				{
					int p1Order = p1.getOrder(), p2Order = p2.getOrder(); 
					
					return p1Order < p2Order ? -1 : p1Order > p2Order ? 1 : 0;
				}
			});
		}
	}
	
	@Override
	public void onSortComplete(View v)
	{
		this.sortDisplays();
	}
	
	/**
	 * Maps a section index back to its child display using the same filter as doInBackground.
	 * Children without a ChannelID always count, and channel children count only when their
	 * channel is loaded and has items. Returns null when the index lies past the last visible
	 * child.
	 */
	private ManifestDisplay getVisibleDisplayAt(int index)
	{
		int i = 0;
		for(ManifestDisplay display : this.mDisplay.getChildDisplays())
		{
			String channelID = display.getSettings().getSettings().get("ChannelID");
			
			if(channelID == null)
			{
				i++;
				continue;
			}
			
			RssChannel rssChannel = mApp.getChannelManager().getChannel(channelID);
			
			if(rssChannel == null)
				continue;
			
			List<RssChannelItem> items = rssChannel.getItems();
			
			if(items.size() > 0)
			{
				if(index == i)
					return display;
				
				i++;
			}
		}	
		
		return null;
	}

	@Override
	public void doRefresh(boolean showLoadingIndicator) {
		// A forced refresh first removes the TTL of every child channel through removeChannelTTL.
		// Calling with false reloads without touching the TTLs.
		if (showLoadingIndicator) {
			for(ManifestDisplay display : this.mDisplay.getChildDisplays()) {
				final String channelID = display.getSettings().getSettings().get("ChannelID");
				
				if(channelID != null) {					
					this.mApp.removeChannelTTL(channelID);	
				}
			}		
		}
		
		// The task is created and executed on the UI thread, as AsyncTask requires. getView() may
		// still be null at this point; onPreExecute retries the lookup.
		this.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				retrieveChannelTask = new RetrieveChannelTask(getActivity(), mApp, mDisplay, getView(), false);
				retrieveChannelTask.execute();	
			}			
		});
	}

	/**
	 * This entry point always forces the TTL reset.
	 */
	@Override
	public void doRefresh() {
		doRefresh(true);
	}
			
	/**
	 * Builds the list one section per visible child. Every publishProgress is preceded by adding
	 * its child to mVisibleDisplays, and both click handlers look children up there by section
	 * index.
	 */
	public class RetrieveChannelTask extends AsyncTask<Void, SeparatedListAdapter.Section, Integer>
	{		
		private Context mContext;
		private NorleZoApp mApp;
		private ManifestDisplay mDisplay;
		private ArrayList<SeparatedListAdapter.Section> mSectionList;
		private SeparatedListAdapter mMainAdapter;
		private boolean handleProgressBar;
		private View v;
		private ArrayList<ManifestDisplay> mVisibleDisplays;
		private ManifestDisplayMetadata mMetadata;
		private int mHighlightColor;
		private int mMenuColor;
		
		public RetrieveChannelTask(Context context, NorleZoApp app, ManifestDisplay display, View v, boolean handleProgressBar)
		{
			this.mContext = context;
			this.mApp = app;
			this.mDisplay = display;
			this.handleProgressBar = handleProgressBar;
			this.v = v;
			this.mVisibleDisplays = new ArrayList<ManifestDisplay>();
			// Per-child metadata that can override the color and row count; it may be null, and
			// doInBackground checks for that.
			this.mMetadata = mDisplay.getSettings().getMetadata();
			AppSettings settings = this.mApp.getAppManifest().getSettings();
			this.mMenuColor = settings.getBrandingColorOfType("MenuColorHex");
			this.mHighlightColor = settings.getBrandingColorOfType("HighlightColorHex");
		}
		
		@Override
		protected void onPreExecute()
		{
			// Without a view, neither mSectionList nor the adapter is created, so onProgressUpdate
			// drops every published section and onPostExecute skips its first notify.
			if(v == null) {
				v = MultiCatActivity.this.getView();
			}
			if(v != null && !isCancelled()) {
				mSectionList = new ArrayList<SeparatedListAdapter.Section>();
				mMainAdapter = new SeparatedListAdapter(mContext, mSectionList,
						new View.OnClickListener() {
									
									public void onClick(View v) {
										// The tag is read as the section index into
										// mVisibleDisplays.
										Integer position = (Integer) v.getTag();
										ManifestDisplay childDisplay = mVisibleDisplays.get(position);
										
										if(childDisplay != null)
										{
											String channelID = childDisplay.getSettings().getSettings().get("ChannelID");
											// A header with a channel opens that channel's
											// display; a header without one opens the UGC display
											// type for the child.
											if(channelID != null){
												TreeMap<String, String> parameters = new TreeMap<String, String>();
												parameters.put("DisplayName", childDisplay.getName());
												parameters.put("DisplayID", childDisplay.getDisplayID());
												parameters.put("ChannelID", channelID);	
												
												mApp.getDisplayManager().pushDisplay(childDisplay.getDisplayID(), false, parameters, true);
											} else {
												TreeMap<String, String> parameters = new TreeMap<String, String>();
												parameters.put("DisplayName", childDisplay.getName());
												parameters.put("DisplayID", childDisplay.getDisplayID());
												mApp.getDisplayManager().pushDisplayType("UGC", parameters, childDisplay);
											}
										}
									}
								});		
				
				final ListView itemListView = (ListView) v.findViewById(android.R.id.list);
				itemListView.setAdapter(mMainAdapter);		
			
				itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						SeparatedListAdapter separatedListAdapter = (SeparatedListAdapter) itemListView.getAdapter();
						// Converts the flat list position into a section and a row. The section
						// picks the child display, and the row is the item's index within that
						// channel, passed on as ChannelItemIndex.
						SeparatedListAdapter.IndexPath indexPath = separatedListAdapter.getIndexPathForPosition(position);
						ManifestDisplay childDisplay = mVisibleDisplays.get(indexPath.section);
						
						if(childDisplay != null)
						{
							String channelID = childDisplay.getSettings().getSettings().get("ChannelID");
							TreeMap<String, String> parameters = new TreeMap<String, String>();
							Map<String, String> settings = childDisplay.getSettings().getSettings();
							if(settings.get("BylineLabel") != null){
								parameters.put("ByLineLabel", childDisplay.getSettings().getSettings().get("BylineLabel"));
							}						
							if(settings.get("DisplayMode") != null){
								parameters.put("DisplayMode", settings.get("DisplayMode"));
							}
							// DisplayRSSImage and ChannelID are put even when null, unlike
							// ByLineLabel and DisplayMode; TreeMap accepts null values.
							parameters.put("DisplayRSSImage", settings.get("DetailImageMode"));
							parameters.put("ChannelID", channelID);
							parameters.put("ChannelItemIndex", Integer.valueOf(indexPath.row).toString());
							parameters.put("FlurryEventName", mDisplay.getName());
												
							// Any DisplayMode other than OpenNativeBrowser, including none, opens
							// the in-app Story display.
							if(!"OpenNativeBrowser".equals(settings.get("DisplayMode"))){
								mApp.getDisplayManager().pushDisplayType("Story", parameters, childDisplay, true);
							} 
							else {
								// The URL comes from the tapped row's item_link TextView, which
								// ActivityAdapter.getView fills with the item link.
								String url = ((TextView)v.findViewById(R.id.item_link)).getText().toString();
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(i);
							}
	
						}
					}
			});
				
				
			
			}
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			String channelID = null;
			int color = 0;
			int loadCount = 0;
			String assetID = null;
			MultiCatInfo multiCatInfo = null;
			Bitmap assetBitmap = null;
			String colorHex = null;
			
			// color, assetID and assetBitmap are declared outside the loop, so each branch must
			// set them again for every child.
			for(ManifestDisplay childDisplay : mDisplay.getChildDisplays())
			{		
				channelID = childDisplay.getSettings().getSettings().get("ChannelID");
				
				if(channelID == null)
				{
					Map<String, String> settings = childDisplay.getSettings().getSettings();
					
					String teaseText = childDisplay.getName();
					assetID = settings.get("TeaseAssetID");
					colorHex = settings.get("TeaseBackgroundColorHex");
					
					
					// assetBitmap is reset to null when there is no asset, so the previous UGC
					// child's image is not carried over.
					if(assetID != null)
					{
						assetBitmap = mApp.getAssetManager().getAssetID(assetID);
					}
					else
					{
						assetBitmap = null;
					}
					
					// A missing color falls back to light gray. Color.parseColor throws
					// IllegalArgumentException for a string it cannot parse.
					if(colorHex != null)
						color = Color.parseColor(colorHex);
					else
						color = Color.LTGRAY;
					
					mVisibleDisplays.add(childDisplay);
					publishProgress(new SeparatedListAdapter.Section(teaseText, new UGCActivity.ActivityAdapter(), color,
												assetBitmap, null));	
				
					continue;
				}
				
				RssChannel rssChannel = mApp.getChannelManager().getChannel(channelID);
				
				// Channels the channel manager has not loaded, and channels with no items, produce
				// no section and no entry in mVisibleDisplays.
				if(rssChannel == null)
					continue;
				
				List<RssChannelItem> items = rssChannel.getItems();
				
				if(items.size() > 0)
				{
					// Defaults are the menu color and two rows. A metadata entry for this child
					// can switch the section to the highlight color and set its own load count.
					color = mMenuColor;
					loadCount = 2;
					
					if(this.mMetadata != null)
					{
						
						multiCatInfo = this.mMetadata.get(childDisplay.getDisplayID());
						
						if(multiCatInfo != null)
						{
							if(multiCatInfo.isHighlighted())
							{
								color = mHighlightColor;
							}
							
							loadCount = multiCatInfo.getLoadCount();
						}
					}
					
					mVisibleDisplays.add(childDisplay);
					if(!retrieveChannelTask.isCancelled()) {						
						publishProgress(new SeparatedListAdapter.Section(childDisplay.getName(), new ActivityAdapter(mContext, items, loadCount,
																						 childDisplay.getShowDefaultImages(),
																						 "OpenNativeBrowser".equals(childDisplay.getSettings().getSettings().get("DisplayMode"))),
													color, "More", items.size(), loadCount));	
					}
				}
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(SeparatedListAdapter.Section... values)
		{			
			// Runs on the UI thread, so the section list and the adapter change together.
			if(mSectionList != null)
			{
				mSectionList.add(values[0]);
				mMainAdapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// onPreExecute built no adapter when there was no view.
			if(mMainAdapter != null)
				mMainAdapter.notifyDataSetChanged();			
			
			try {
				PullToRefreshListView pullToRefreshView = 
						(PullToRefreshListView) getView().findViewById(R.id.pull_to_refresh_list);
				// Stamps the pull-to-refresh header with the finish time, in a 12-hour format with
				// an AM/PM marker.
				pullToRefreshView.setUpdatedTimeText(DateUtility.formatMillsIntoDateString(System.currentTimeMillis(), "yyyy-MM-dd hh:mm a"));
				// doRefresh always passes false here, so the adapter currently set on the list is
				// notified once more.
				if(!handleProgressBar) {
					final ListView itemListView = (ListView) MultiCatActivity.this.getView().findViewById(android.R.id.list);
					SeparatedListAdapter separatedListAdapter = (SeparatedListAdapter) itemListView.getAdapter();
					separatedListAdapter.notifyDataSetChanged();
				}
			} 
			catch (Exception e) {
				Log.i(TAG, "Could not close the dialog window");
			}
		}
	}

	/**
	 * Rows for one channel section. Only the first loadCount items are shown, and rows display the
	 * title, tease, an optional thumbnail and a hidden link.
	 */
	public class ActivityAdapter extends BaseAdapter
	{
		private Context mContext;
		private List<RssChannelItem> mChannelItemList;
		private int mLoadCount;
		private AbsListView.LayoutParams mLayoutParams;
		private LayoutInflater mInflater;
		private ImageDownloader imageDownloader;
		private int showDefaultImages; 
		private boolean isPopoutStoryDisplay;
		
		public ActivityAdapter(Context context, List<RssChannelItem> channelItemList, int loadCount,
									int _showDefaultImages, boolean _isPopoutStoryDisplay)
		{	
			isPopoutStoryDisplay = _isPopoutStoryDisplay;
			this.mContext = context;
			this.mChannelItemList = channelItemList;
			this.mLoadCount = loadCount;

			// This constructor is called from doInBackground, so the ImageDownloader is created
			// through runOnUiThread; getView, which uses it, runs on the UI thread.
			getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					imageDownloader = new ImageDownloader();
				}
			});
			this.mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each row gets a fixed height of 90 pixels.
			this.mLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 90);
			this.showDefaultImages = _showDefaultImages;
		}
		
		public int getCount()
		{		
			// Example: 10 items with a load count of 2 give 2 rows; 1 item with a load count of 2
			// gives 1 row.
			return Math.min(mChannelItemList.size(), mLoadCount);
		}
		
		public Object getItem(int i)
		{
			return mChannelItemList.get(i);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
			
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			View v = mInflater.inflate(R.layout.display_story_item, null);
	        
			v.setLayoutParams(this.mLayoutParams);
	        
			RssChannelItem channelItem = mChannelItemList.get(position);
			
			TextView linkTextView = (TextView) v.findViewById(R.id.item_link);
			// The link is stored in the row so the item click handler can read it back for the
			// native browser.
			linkTextView.setText(mChannelItemList.get(position).getLink());
			
			TextView titleTextView = (TextView) v.findViewById(R.id.item_title);
			titleTextView.setText(channelItem.getTitle());
				
			TextView teaserTextView = (TextView) v.findViewById(R.id.item_tease);
			teaserTextView.setText(channelItem.getTease());
			
			ImageView accessoryView = (ImageView) v.findViewById(R.id.item_accessory);
			// The pop-out icon marks rows whose display mode opens the native browser.
			if(isPopoutStoryDisplay)
				accessoryView.setImageResource(R.drawable.popout_icon);
			
			ImageView imageView = (ImageView) v.findViewById(R.id.item_image);
			
			String imageUrl = channelItem.getImageUrl("Thumb");
			boolean hideImageView = false;
        	
			// default images: always show (default thumb as fallback), only feed images: only if available, no images: never
			if(showDefaultImages != ManifestDisplay.DISPLAY_NO_IMAGES)
			{
				if(showDefaultImages == ManifestDisplay.DISPLAY_DEFAULT_IMAGES)
				{
					if(imageUrl == null)
					{
						imageView.setImageBitmap(mApp.getBrandingStoryDefaultThumb());
					}
					else
					{
						imageDownloader.download(imageUrl, imageView);
					}
				}
				else if(imageUrl != null && showDefaultImages == ManifestDisplay.DISPLAY_ONLY_FEED_IMAGES)
				{
					imageDownloader.download(imageUrl, imageView);
				}
				else
				{
					hideImageView = true;
				}
			}
			else
			{
				hideImageView = true;
			}
				
			
			// A hidden image also shrinks the left margin to 5. The cast requires storylistitem's
			// parent in display_story_item to be a LinearLayout.
			if(hideImageView)
			{
				imageView.setVisibility(View.GONE);
				RelativeLayout container = (RelativeLayout)v.findViewById(R.id.storylistitem);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
				lp.setMargins(5, 0, 0, 0);
			}
		
			return v;
		}
	}
	
	
    static class ViewHolder {
        TextView titleTextView;
        TextView teaserTextView;
        ImageView imageView;
    }
    
	@Override
	public void refreshFinished()
	{
	
	}

	@Override
	public boolean isBusy(){
		// Busy only while a task exists that is neither finished nor cancelled; before the first
		// refresh this returns false.
		boolean retVal = true;
		if (retrieveChannelTask != null) {
			if(retrieveChannelTask.getStatus()==AsyncTask.Status.FINISHED ||
					retrieveChannelTask.isCancelled()){
				retVal = false;
			}
		}
		else {
			retVal = false;
		}
		return retVal;
	}
}

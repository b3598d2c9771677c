/*
 * Shows one feed story, or a standalone story URL or HTML string passed in the fragment arguments.
 * onCreate reads the arguments and app settings, and onCreateView inflates either a swipe pager or
 * a single story layout that holds an HTML5WebView. onActivityCreated then wires the navigation
 * arrows and font buttons and starts loading. A story item is fetched through the app's data cache
 * on a background thread or in RetrieveStoryTask, and loadStory either fills story_template.html
 * or loads the item link directly, depending on displayMode. StoryWebViewClient sends custom link
 * schemes to media playback, app displays or system intents, and uses loadItems to tell in-app
 * redirects apart from taps that should leave the app. channelItemIndex and fontSize are shared by
 * the pager callbacks, the arrow buttons and the font buttons.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlezo.common.R;
import com.norlezo.common.app.MainActivity;
import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.rss.RssChannel;
import com.norlezo.common.feed.rss.RssChannelItem;
import com.norlezo.common.model.StatUsageHandler;
import com.norlezo.common.network.DataCache;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.utility.HtmlTemplater;
import com.norlezo.common.utility.ImageDownloader;
import com.norlezo.common.utility.StringUtility;
import com.norlezo.common.view.HTML5WebView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class StoryActivity
	extends Fragment
{
	
	/**
	 * Chosen by loadDisplayType from the DisplayMode argument. DEFAULT stays when that argument is
	 * empty or unrecognised. Under EXTERNAL_BROWSER, loadStory skips both its template step and
	 * its web view loading step.
	 */
	private enum StoryViewOption
	{
		DEFAULT, // loads story_template.html and displays text within application.
		/**
		 * Loads the item's own link in the web view and tracks the load in loadItems.
		 */
		IN_APP_WEBVIEW,
		EXTERNAL_BROWSER
	}
	
	/**
	 * Builds one page per channel item. Each page gets its own HTML5WebView and fetches its full
	 * item on a new thread.
	 */
	private class StoryPagerAdapter
		extends PagerAdapter
	{
		private Context cxt;
		private ImageDownloader imageDownloader;
		
		public StoryPagerAdapter(Context cxt)
		{
			this.cxt = cxt;
			imageDownloader = new ImageDownloader();
		}
		
		@Override
		public int getCount()
		{
			// The page count is the channel item count, so mRssChannel must be set before
			// setAdapter, as onActivityCreated does.
			return mRssChannel.getItems().size();
		}
		
		@Override
		public Object instantiateItem(View container, final int position)
		{
			ViewPager vp = (ViewPager)container;
			
			// Create relative layout that will hold story and all other views
			final RelativeLayout story = (RelativeLayout)LayoutInflater.from(cxt).inflate(R.layout.display_template_story, vp, false);
			
			// The listed item supplies only the GUID. The full item is downloaded below.
			final RssChannelItem pagerStoryItem = mRssChannel.getItems().get(position);
			// Set the tag name for the main relativelayout so we can look it up when doing story navigation
			story.setTag("storyView_" + position);
			// Remove the action buttons and navigation bar from the individual story pages
			story.removeView(story.findViewById(R.id.story_navBar));
			// These controls live on the outer pager layout, which onActivityCreated updates, so
			// each page drops its own copy.
			story.removeView(story.findViewById(R.id.action_buttons));
			
			// getWebView later expects this web view to be child 0 of the main_content FrameLayout
			// inside storyTextContainer.
			HTML5WebView storyWebView = new HTML5WebView(getActivity());
			((LinearLayout)story.findViewById(R.id.storyTextContainer)).addView(storyWebView.getLayout(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// The page is attached before loading starts, so loadStory can find views inside it
			// when the thread finishes.
			vp.addView(story, 0);
			
			// Create thread to download story
			Thread loadStoryThread = new Thread(new Runnable()
			{
				public void run()
				{
					// Request URL: channel link plus "&item=" plus the GUID, with the first
					// "&teases=true" removed. For example, "feed?id=5&teases=true" with GUID "abc"
					// becomes "feed?id=5&item=abc".
					String guidURL = (mRssChannel.getLink() + "&item=" + pagerStoryItem.getGuid())
							.replaceFirst("&teases=true", "");
					// Runs on this background thread. A null parse result means the download or
					// the parse failed.
					final RssChannelItem storyItem = RssChannelItem.parse(mApp.getDataCache().retrieveCachedUrl(
							guidURL, DataCache.URL_CACHE_LIMIT, channelID));
					// If the story item didn't download properly
					if (storyItem == null) 
					{
						// then remove the ttl from the cache to force a re-download next time
						mApp.removeChannelTTL(channelID);
						
						// The fragment may be detached when the download ends. In that case the
						// result is dropped.
						if (getActivity() != null)
						{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{
									// A null item makes loadStory render its "Issue loading story"
									// text. -1 is stored as channelIdx in in-app mode.
									loadStory(null, story, -1);
								}
							});
						}
					}
					else if (getActivity() != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{
								// loadStory changes views, so it must run on the UI thread.
								loadStory(storyItem, story, position);	
							}
						});
						
					}									
				}
			});			
			// The thread is not kept or cancelled. A late finish is handled only by the
			// getActivity checks above.
			loadStoryThread.start();			
			// This layout is the page key. isViewFromObject matches it by identity.
			return story;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			ViewPager vp = (ViewPager)container;
			RelativeLayout story = (RelativeLayout)object;
			vp.removeView(story);
			// Drops this page's tracking entry. For DEFAULT pages the web view was never put in
			// the map, so remove does nothing.
			loadItems.remove(getWebView((LinearLayout)story.findViewById(R.id.storyTextContainer)));
		}
		
		@Override
		public void finishUpdate(View container)
		{
		}

		public boolean isViewFromObject(View view, Object object)
		{
			RelativeLayout story = (RelativeLayout)object;
			return view == story;
		}
		
		/**
		 * Returning null saves no adapter state.
		 */
		public Parcelable saveState()
		{
			return null;
		}
		
		public void restoreState(Parcelable state, ClassLoader loader)
		{
			
		}
		
	}
	
	/**
	 * Per-web-view record used in IN_APP_WEBVIEW mode. isLoading stays true while the story link
	 * and its redirects load, so shouldOverrideUrlLoading keeps those navigations inside the web
	 * view. 750 ms after a page finishes, the flag turns false, and later taps open outside the
	 * app.
	 */
	private class LoadItem
	{
		private int channelIdx;
		/**
		 * Starts as the item link. onPageStarted replaces it with each URL that starts while
		 * loading. getLoadingItemByUrl matches against this value.
		 */
		private String storyUrl;
		private boolean isLoading;
		private Timer loadingTimer;
		public int getChannelIdx() {
			return channelIdx;
		}
		public void setChannelIdx(int channelIdx) {
			this.channelIdx = channelIdx;
		}
		public String getStoryUrl() {
			return storyUrl;
		}
		public void setStoryUrl(String storyUrl) {
			this.storyUrl = storyUrl;
		}
		public boolean isLoading() {
			return isLoading;
		}
		public void setLoading(boolean isLoading) {
			this.isLoading = isLoading;
		}
		public Timer getLoadingTimer() {
			return loadingTimer;
		}
		public void setLoadingTimer(Timer loadingTimer) {
			this.loadingTimer = loadingTimer;
		}
		
	}
	
	private static final String TAG = "StoryActivity";
	
	private ProgressDialog mProgressDialog;
	private String dateStr;
	private String title;
	private NorleZoApp mApp;
	private RssChannelItem mRssChannelItem;
	/**
	 * Set when the app manifest is missing and the host activity reloads. onActivityCreated then
	 * does nothing.
	 */
	private boolean isRefreshing;
	private String channelID;
	private String byLineLabel;
	private String storyURL;
	private String storyText;
	private boolean displayRSSImage;
	private RssChannel mRssChannel;
	/**
	 * Position of the shown item in mRssChannel. It is -1 when the argument is absent, and it
	 * changes with the arrows, the pager and the title search.
	 */
	private int channelItemIndex;
	/**
	 * Used to correct channelItemIndex when the item at that index no longer has this title.
	 */
	private String channelItemTitle;
	/**
	 * True unless the manifest's Misc setting DisableStorySwiping is "true". It stays false when
	 * the manifest is missing.
	 */
	private boolean storySwipingEnabled;
	private Timer originalWebPageLoadTimer;
	private RetrieveStoryTask retrieveStoryTask;
	private RetrieveImageTask retrieveImageTask;
	private Timer adRefreshTimer;
	private StoryViewOption displayMode;
	private boolean originalWebPageLoading;
	/**
	 * Keyed by web view. Created only when the manifest is present.
	 */
	private HashMap<HTML5WebView, LoadItem> loadItems;
	/**
	 * Current template text size. loadStory reloads it from preferences, with 16 as the default.
	 */
	private int fontSize = 16;
	
	/**
	 * Fetches and parses one item off the UI thread, then renders it into the fragment's main
	 * view. Used for non-swipe navigation and for a standalone StoryURL.
	 */
	public class RetrieveStoryTask
		extends AsyncTask<Void, RssChannelItem, RssChannelItem>
	{
		private Context mContext;
		private NorleZoApp mApp;
		private String mGuidUrl;
		private boolean showFlashLink;
		private View v;
		
		public RetrieveStoryTask(Context context, NorleZoApp app, String guidUrl, boolean showFlashLink, View v)
		{
			mContext = context;
			mApp = app;
			mGuidUrl = guidUrl;
			this.showFlashLink = showFlashLink;
			this.v = v;
		}
		
		@Override
		protected void onPreExecute()
		{
			// The spinner is shown before the fetch and hidden in onPostExecute.
			getView().findViewById(R.id.loadingContainer).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected RssChannelItem doInBackground(Void... params)
		{
			// Passes the fragment's channelID, which is null for a standalone StoryURL.
			return RssChannelItem.parse(mApp.getDataCache().retrieveCachedUrl(mGuidUrl, DataCache.URL_CACHE_LIMIT, StoryActivity.this.channelID));
		}
		
		@Override
		protected void onProgressUpdate(RssChannelItem... values)
		{
		}
		
		@Override
		protected void onPostExecute(RssChannelItem storyItem)
		{
			getView().findViewById(R.id.loadingContainer).setVisibility(View.GONE);
			// A null result still goes to loadStory, which shows the error text in DEFAULT mode.
			mRssChannelItem = storyItem;
			loadStory(mRssChannelItem, getView(), channelItemIndex);
		}

		private String fixLinks(String body)
		{
			String regex = "(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
			String s = body.replaceAll(regex, "<a href=\""+"$0"+"\">"+"$0"+"</a>");
			Log.d(TAG, s);
			return s;
		}
	}
	
	/**
	 * Fetches a bitmap through the data cache and puts it into story_image in the given view.
	 */
	public class RetrieveImageTask
		extends AsyncTask<Void, Bitmap, Bitmap>
	{
		private Context mContext;
		private NorleZoApp mApp;
		private String mImageUrl;
		private View v;
				
		public RetrieveImageTask(Context context, NorleZoApp app, String imageUrl, View v)
		{
			mContext = context;
			mApp = app;
			mImageUrl = imageUrl;
			this.v = v;
		}
		
		@Override
		protected void onPreExecute()
		{			
		}
		
		@Override
		protected Bitmap doInBackground(Void... params)
		{	
			return mApp.getDataCache().retrieveCachedBitmap(mImageUrl);
		}
		
		@Override
		protected void onProgressUpdate(Bitmap... values)
		{	
		}
		
		@Override
		protected void onPostExecute(Bitmap storyBitmap)
		{
			ImageView storyImage = (ImageView)v.findViewById(R.id.story_image);
			storyImage.setImageBitmap(storyBitmap);
			// Asks the parent to re-lay itself out so it fits the new bitmap's size.
			storyImage.getParent().requestLayout();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Runs after onCreate, so channelID and storySwipingEnabled are already set here.
		View v;
		// Swiping channel stories use a pager; everything else gets a single story view with its own web view
		if (channelID != null && storySwipingEnabled)
		{
			v = inflater.inflate(R.layout.display_story_pager, container, false);
		}
		else
		{
			v = inflater.inflate(R.layout.display_template_story, container, false);
			// Places the single-page web view where getWebView looks for it.
			HTML5WebView storyWebView = new HTML5WebView(getActivity());
			((LinearLayout)v.findViewById(R.id.storyTextContainer)).addView(storyWebView.getLayout(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		return v;
	}
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		mApp = (NorleZoApp)getActivity().getApplication();
		
		// Without a manifest, the host activity reloads. loadItems then stays null and swiping
		// stays disabled.
		if (mApp.getAppManifest() == null) 
		{
			((MainActivity)getActivity()).reload();			
			isRefreshing = true;
		}
		else 
		{
			storySwipingEnabled = true;			
			// Only the exact string "true" under Misc, DisableStorySwiping turns swiping off.
			if (mApp.getAppManifest().getSettings().get("Misc") != null && "true".equals(mApp.getAppManifest().getSettings().get("Misc").get("DisableStorySwiping")))
			{
				storySwipingEnabled = false;
			}
			loadItems = new HashMap<HTML5WebView, LoadItem>();
		}		
		
		displayRSSImage = true;
		// Only the exact value "Hide" turns the feed image off.
		if (getArguments().get("DisplayRSSImage") != null && ((String)getArguments().get("DisplayRSSImage")).equals("Hide"))
			displayRSSImage = false;
		
		channelID = (String)getArguments().get("ChannelID");
		byLineLabel = (String)getArguments().get("ByLineLabel");
		// The index arrives as a String and is parsed. A non-numeric value throws
		// NumberFormatException.
		channelItemIndex = getArguments().get("ChannelItemIndex") != null ? Integer.valueOf((String)getArguments().get("ChannelItemIndex")) : -1;
		channelItemTitle = getArguments().getString("ChannelItemTitle");
		storyURL = (String)getArguments().get("StoryURL");
		storyText = (String)getArguments().get("StoryText");
		title = (String)getArguments().get("StoryTitle");
		dateStr = (String)getArguments().get("DateString");
		displayMode = StoryViewOption.DEFAULT;

		// Unrecognised values keep DEFAULT.
		if(StringUtils.isNotEmpty(getArguments().getString("DisplayMode")))
			loadDisplayType(getArguments().getString("DisplayMode"));
	}	
	
	@Override
	public void onResume()
	{
		// The tab bar is hidden while the story shows. onDestroy brings it back.
		super.onResume();
		
		((MainActivity)getActivity()).toggleTabBar(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Cancels unfinished fetch tasks and the ad timer. Pager download threads and LoadItem timers
	 * are not touched here.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if(retrieveStoryTask != null && retrieveStoryTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			retrieveStoryTask.cancel(true);
			// The progress dialog is dismissed only together with cancelling an unfinished story
			// task.
			if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
		}
		
		if(retrieveImageTask != null && retrieveImageTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			retrieveImageTask.cancel(true);
		}
		
		if (adRefreshTimer != null)
		{
			adRefreshTimer.cancel();
		}
		
		((MainActivity)getActivity()).toggleTabBar(true);
	}
	
	/**
	 * The tapped link's own URL is ignored. The audio URL comes from the item at channelItemIndex.
	 * With no channel loaded, the item is null and the error dialog shows. Playback goes through
	 * the MediaPlayer display with DisplayName and MediaUrl, while tracking uses the key URL.
	 */
	public void onPlayAudio(View v)
	{
		String streamUrl = null;

		RssChannelItem storyItem = mRssChannel != null ? mRssChannel.getItems().get(channelItemIndex) : null;
		if (storyItem != null) 
		{
			streamUrl = storyItem.getAudioUrl();
		}

		if (!StringUtility.isNullOrEmpty(streamUrl))
		{
			TreeMap<String,String> params = new TreeMap<String,String>();
			params.put("DisplayName", storyItem.getTitle());
			params.put("MediaUrl", streamUrl);

			TreeMap<String,String> paramsTracking = new TreeMap<String,String>();
			paramsTracking.put("DisplayName", storyItem.getTitle());
			paramsTracking.put("URL", streamUrl);
			mApp.getUsageTrackingHandler().onMultiMediaPlayed("AUDIO_PLAYED", paramsTracking);
			
			mApp.getDisplayManager().pushDisplayType("MediaPlayer", params, null, true);
		}
		else
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());            			
			adb.setTitle("Playback Error");
			adb.setMessage("Unable to locate the audio file.\n");
			adb.setPositiveButton("OK", new AlertDialog.OnClickListener() 
			{
				public void onClick(DialogInterface dlg, int which) {}
			});
			adb.show();     
		}
	}
	
	/**
	 * Tries three things in order: the stream URL for the current network type, then the flash
	 * link in StandaloneWebActivity in landscape, then an error dialog. Standalone stories have no
	 * channel, so they always get the error.
	 */
	public void onPlayVideo(View v)
	{
		String streamUrl = null;
		if (mRssChannel != null) 
		{
			RssChannelItem storyItem = mRssChannel.getItems().get(channelItemIndex);
			streamUrl = storyItem.getVideoUrl(mApp.getNetworkType());
			String flashUrl = storyItem.getmFlashLink();
			
			if (!StringUtility.isNullOrEmpty(streamUrl))
			{
				TreeMap<String,String> params = new TreeMap<String,String>();
				params.put("DisplayName", storyItem.getTitle());
				params.put("MediaUrl", streamUrl);	    				

				TreeMap<String,String> paramsTracking = new TreeMap<String,String>();
				paramsTracking.put("DisplayName", storyItem.getTitle());
				paramsTracking.put("URL", streamUrl);
				mApp.getUsageTrackingHandler().onMultiMediaPlayed("VIDEO_PLAYED", paramsTracking);

				mApp.getDisplayManager().pushDisplayType("MediaPlayer", params, null, true);
			}
			else
			{
				if (flashUrl != null)
				{
					Intent browserIntent = new Intent(getActivity(), StandaloneWebActivity.class);
					browserIntent.putExtra("Url", flashUrl);
					browserIntent.putExtra("Title", "Video Playback");
					browserIntent.putExtra("Orientation", "landscape");
					browserIntent.putExtra("displayType", "STAND_ALONE");

					mApp.setNoSplashResume(true);
					startActivity(browserIntent);			    	
				}
				else
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());            			
					adb.setTitle("Playback Error");
					adb.setMessage("Unable to locate the video file.\n");
					adb.setPositiveButton("OK", new AlertDialog.OnClickListener() 
					{
						public void onClick(DialogInterface dlg, int which)
						{
							
						}
					});
					adb.show();     
				}
			}
		}
		else
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());            			
			adb.setTitle("Playback Error");
			adb.setMessage("Unable to locate the video file.\n");
			adb.setPositiveButton("OK", new AlertDialog.OnClickListener() 
			{
				public void onClick(DialogInterface dlg, int which) {}
			});
			adb.show();       	
		}
	}
	
	/**
	 * Walks up from v's parent until an ancestor has containerId, and returns it, or null at the
	 * top. A ViewParent that is not a ViewGroup makes the cast throw, and the catch treats that as
	 * the end of the chain.
	 */
	private ViewGroup getViewWithId(View v, int containerId)
	{
		boolean hasParent = true;
		boolean foundContainer = false;
		
		ViewParent parent = v.getParent();
		if (((ViewGroup)parent).getId() == containerId)
		{
			foundContainer = true;
		}
		
		while (!foundContainer && hasParent)
		{
			try
			{
				parent = parent.getParent();
				if (parent != null)
				{
					if (((ViewGroup)parent).getId() == containerId)
					{
						foundContainer = true;
					}
				}
				else
					hasParent = false;
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
				hasParent = false;
			}
		}
		
		return foundContainer ? (ViewGroup)parent : null;
	}
	
	private View getLoadingContainerFromHTML5WebView(WebView view)
	{
		// Climbs to story_main_container so that each pager page finds its own spinner, not
		// another page's.
		return getViewWithId(view, R.id.story_main_container).findViewById(R.id.loadingContainer);
	}
	
	/**
	 * Linear search for the first entry whose storyUrl equals url. With duplicates, which one wins
	 * depends on HashMap iteration order.
	 */
	private LoadItem getLoadingItemByUrl(String url)
	{
		LoadItem loadItem = null;
		if (loadItems != null)
		{
			for (HTML5WebView webView : loadItems.keySet())
			{
				LoadItem tempLoadItem = loadItems.get(webView);
				if (tempLoadItem.getStoryUrl().equals(url))
				{
					loadItem = tempLoadItem;
					break;
				}
			}
		}
		return loadItem;
	}
	
	private class StoryWebViewClient
		extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// DEFAULT-mode web views are never registered, so for them only the spinner is
			// handled.
			LoadItem item = loadItems.get(view);
			if (item != null)
			{
				if (item.isLoading)
				{
					// While loading, every started page or redirect updates the tracked URL.
					item.setStoryUrl(url);
					if (item.getLoadingTimer() != null)
						item.getLoadingTimer().cancel();
				}
			}
			// The spinner shows on every page start, including template loads.
			View v = getLoadingContainerFromHTML5WebView(view);
			if (v != null)
				v.setVisibility(android.view.View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			View v = getLoadingContainerFromHTML5WebView(view);
			if (v != null)
				v.setVisibility(android.view.View.GONE);
			final LoadItem item = loadItems.get(view);
			if (item != null)
			{
				if (item.isLoading())
				{
					// Waits 750 ms after a finished page, then ends the loading phase on the UI
					// thread. Navigations after that count as user taps.
					Timer loadingTimer = new Timer();
					loadingTimer.schedule(new TimerTask()
					{						
						@Override
						public void run()
						{
							if (getActivity() != null)
							{
								getActivity().runOnUiThread(new Runnable()
								{									
									@Override
									public void run()
									{
										item.setLoading(false);									
									}
								});
							}
						}
					}, 750);
				}
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every branch returns true, so the web view never follows a link by itself; any
			// in-app load goes through view.loadUrl.
			boolean retVal = false;
			if ("RICH_MEDIA".equals(url))
			{
				onPlayVideo(view);
				retVal = true;
			}
			// If link is an indicated video id then set the video source
			else if (url != null && url.startsWith("idvideo:"))
			{
				// These links come from loadStory, which rewrites "http:" in the media URL. The
				// link target is not read here.
				onPlayVideo(view);
				retVal = true;
			}
			// Handle audio link
			else if (url != null && url.startsWith("idaudio:"))
			{
				onPlayAudio(view);
				retVal = true;
			}

			// Handle app links
			else if (url != null && url.startsWith("app:"))
			{
				// The display id is the text after the first "id=". For example,
				// "app:open?id=news" gives "news".
				String displayId = url.substring(url.indexOf("id=")+3);
				if (mApp.getAppManifest().findDisplayID(displayId) != null)
					mApp.getDisplayManager().pushDisplay(displayId, false, null, true);
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Display not found");
					builder.setCancelable(true);
					builder.setMessage("The display that was linked to was not found in the app.");
					builder.setPositiveButton("Ok", null);
					builder.show();					
				}
				
				retVal = true;
			}
			
			// Link is a map location
			else if (url != null && url.startsWith("geo:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				retVal = true;
			}
			// Link is telephone
			else if (url != null && url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				retVal = true;
			}
			
			// Link is email
			else if (url != null && url.startsWith("mailto:"))
			{
				// Strips the scheme and passes the rest as the recipient of an ACTION_SEND intent
				// of type "plain/text".
				url = url.replaceFirst("mailto:", "").trim();
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] {url});
				startActivity(i);
				retVal = true;
			}
			
			else if (url != null && url.startsWith("rtsp:"))
			{
				String streamUrl = url;
				// Uses the current channel item's title, or the StoryTitle argument when there is
				// no channel.
				String streamTitle = mRssChannel != null ? mRssChannel.getItems().get(channelItemIndex).getTitle() : title;
				
				TreeMap<String,String> params = new TreeMap<String,String>();
				params.put("DisplayName", streamTitle);
				params.put("MediaUrl", streamUrl);	    				

				TreeMap<String,String> paramsTracking = new TreeMap<String,String>();
				paramsTracking.put("DisplayName", streamTitle);
				paramsTracking.put("URL", streamUrl);
				mApp.getUsageTrackingHandler().onMultiMediaPlayed("VIDEO_PLAYED", paramsTracking);

				mApp.getDisplayManager().pushDisplayType("MediaPlayer", params, null, true);

				retVal = true;
			}
			// Open in webviewer
			else 
			{
				if (!url.startsWith("http"))
				{
					url = "http://" + url;
				}
				LoadItem item = loadItems.get(view);
				// During an in-app load phase the URL stays in this web view. Otherwise it goes to
				// an ACTION_VIEW intent.
				if (item != null && item.isLoading())
				{
					view.loadUrl(url);
				}
				else
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				retVal = true;
			}
			
			return retVal;
		}
	}
	
	/**
	 * Expects the given layout to contain a main_content FrameLayout whose first child is the
	 * HTML5WebView. Callers pass storyTextContainer.
	 */
	public HTML5WebView getWebView(LinearLayout v)
	{
		return (HTML5WebView)((FrameLayout)v.findViewById(R.id.main_content)).getChildAt(0);
	}
	
	/**
	 * Works in two steps. In DEFAULT mode it first builds HTML from the template; then it
	 * configures the web view and loads either that HTML or the item link. channelIdx is used only
	 * for the LoadItem.
	 */
	private void loadStory(RssChannelItem storyItem, View v, int channelIdx)
	{
		String html = "";
		String baseUrl = null;
		
		if (displayMode == StoryViewOption.DEFAULT)
		{
			InputStream is = null;
			boolean templateError = false;
			
			try
			{			
				is = getActivity().getAssets().open("story_template.html");
				html = StringUtility.stringFromStream(is);
				HtmlTemplater htmlTemplater = new HtmlTemplater(html);
				SharedPreferences prefs = getActivity().getSharedPreferences("NorleZoPrefs",
				Context.MODE_PRIVATE);
				// A size saved by the font buttons overrides the default of 16.
				if (prefs.getInt("DefaultStoryFontSize", -1) != -1)
				{
					fontSize = prefs.getInt("DefaultStoryFontSize", -1);
				}
				else
				{
					fontSize = 16;
				}
				Date pubDate = null;
				Map<String, String> parameters = new HashMap<String, String>();
				String title = null;
				String description = null;
				String mediaUrl = "";
				String mediaLinkPrefix = "idvideo:";
				if (storyItem != null)
				{
					baseUrl = storyItem.getBaseURL();
					String audioUrl = storyItem.getAudioUrl();
					String videoUrl = storyItem.getVideoUrl(mApp.getNetworkType());
					// When both exist, audio takes precedence over video.
					boolean isAudio = audioUrl != null;
					
					mediaUrl = isAudio ? audioUrl : videoUrl;
					mediaLinkPrefix = isAudio ? "idaudio:" : "idvideo:";
				
					if (mediaUrl != null)
						mediaUrl = mediaUrl.replace("http:", mediaLinkPrefix);
					else
						mediaUrl = "";
					pubDate = DateUtility.fromRfc2822(storyItem.getPubDate());
	
					title = storyItem.getTitle();
					// The byline needs both a creator and a label, and is HTML-escaped.
					if (StringUtils.isNotEmpty(storyItem.getCreator()) && StringUtils.isNotEmpty(byLineLabel))
					{
						parameters.put("story_byline", StringEscapeUtils.escapeHtml4(byLineLabel + " " + storyItem.getCreator()));
					}
					
					// The image needs a "Full" URL. The anchor around it links to the "Original"
					// one.
					if (displayRSSImage && storyItem.getImageUrl("Full") != null)
					{
						parameters.put("story_image", "<a href='" + StringEscapeUtils.escapeHtml4(storyItem.getImageUrl("Original")) + "'>" + "<img style=\"max-width:300px;border-style:none\" src=\"" + StringEscapeUtils.escapeHtml4(storyItem.getImageUrl("Full")) + "\" /></a>");
					}
					
					if (StringUtils.isNotEmpty(mediaUrl))
					{
						parameters.put("story_video", "<div style=\"text-align: center;\"><a href=\"" + StringEscapeUtils.escapeHtml4(mediaUrl) + "\" style=\"text-decoraton:none; color:black\"><img src=\"file:///android_asset/media_play.png\" style=\"vertical-align:middle\" /> Play " + (isAudio ? "Audio" : "Video") + "</a></div>");
	
						// A second play link goes at the bottom only when the description is
						// longer than 775 characters.
						if (storyItem.getDescription().length() > 775)
						{
							parameters.put("story_video_footer", "<div style=\"text-align: center;\"><a href=\"" + StringEscapeUtils.escapeHtml4(mediaUrl) + "\" style=\"text-decoraton:none; color:black\"><img src=\"file:///android_asset/media_play.png\" style=\"vertical-align:middle\" /> Play " + (isAudio ? "Audio" : "Video") + "</a></div>");
						}
					}
					description = storyItem.getDescription();
				}
				else
				{
					// A null item gets placeholder text telling the user to reopen or refresh.
					title = "Issue loading story";
					description = "Please try to reload the story by pressing the done button and opening the story again. If this is still unsuccessful, please attempt to refresh the data by clicking the menu button and choosing Refresh Data.";
				}
				
				// The title and byline are escaped, while the description goes in as HTML markup.
				parameters.put("story_title", StringEscapeUtils.escapeHtml4(title));
				
				parameters.put("body_font_size", "100");
				parameters.put("text_font_size", fontSize + "");
				parameters.put("story_text", description);
				
				// The date is added only when the RFC 2822 parse succeeded, and is formatted in
				// the device's default style.
				if (pubDate != null)
					parameters.put("story_pubdate", DateFormat.getDateTimeInstance().format(pubDate));
				
				html = htmlTemplater.applyTemplateTo(parameters);
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
				// Show alert
				if (getActivity() != null)
				{
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());            			
					adb.setTitle("Error");
					adb.setMessage("Unable to load web page for story template");
					adb.setPositiveButton("Continue", null);
					adb.show();
				}
				templateError = true;
			}
			finally
			{
				// is is null when opening the asset failed. The catch also absorbs that
				// NullPointerException.
				try {is.close();} catch (Exception ex) {}
			}
			// On a template error the web view is left as it was.
			if (templateError)
				return;		
		}
							
		HTML5WebView storyText = getWebView((LinearLayout)v.findViewById(R.id.storyTextContainer));
		
		storyText.setWebViewClient(new StoryWebViewClient());		
		
		WebSettings webSettings = storyText.getSettings();
		
        try {
                // Older APIs hide the zoom controls directly; newer ones use
                // setDisplayZoomControls. Any exception is ignored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) 
                        storyText.getZoomControls().setVisibility(View.GONE);
                else
                        webSettings.setDisplayZoomControls(false);

        } catch (Exception x) {
        }
		webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		
		try
		{
			if (displayMode == StoryViewOption.DEFAULT)
			{
				webSettings.setDefaultFontSize(fontSize);
				// The item's base URL lets relative links resolve; the last argument is the
				// history URL.
				storyText.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", "file://android-asset/");
				// Calls setDefaultFontSize, which the template must define.
				storyText.loadUrl("javascript:setDefaultFontSize(" + fontSize + ");");
			}
			else if (displayMode == StoryViewOption.IN_APP_WEBVIEW)
			{
				// The LoadItem is registered before loadUrl so onPageStarted finds it. With a null
				// item, the entry is still added, but nothing loads.
				LoadItem storyLoadItem = new LoadItem();
				if (storyItem != null)
				{					
					storyLoadItem.setStoryUrl(storyItem.getLink());
				}
				storyLoadItem.setChannelIdx(channelIdx);
				storyLoadItem.setLoading(true);
				storyLoadItem.setLoadingTimer(null);
				loadItems.put(storyText, storyLoadItem);
				if (storyItem != null)
				{
					storyText.loadUrl(storyItem.getLink());
				}
			}
		}
		catch (Exception x) {
			Log.i(TAG, "Problem loading story into webview: " + x.getMessage());
		}		
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Outside DEFAULT mode with swiping on, the font label is hidden.
		if (displayMode != StoryViewOption.DEFAULT && storySwipingEnabled)
		{
			getView().findViewById(R.id.fontText).setVisibility(View.GONE);
		}
		
		String guidURL = null;
		if (!isRefreshing)
		{
			if (channelID != null)
			{
				mRssChannel = mApp.getChannelManager().getChannel(channelID);
				if (mRssChannel != null)
				{
					mRssChannelItem = mRssChannel.getItems().get(
							channelItemIndex);
					// When the title at the given index differs, the first item with a matching
					// title wins, and if none matches the index is kept. Example: index 1, title
					// "B", items "A","C","B" makes channelItemIndex 2.
					if (channelItemTitle != null
							&& !mRssChannelItem.getTitle().equals(channelItemTitle))
					{
						for (int ctr = 0; ctr < mRssChannel.getItems().size(); ctr++)
						{
							RssChannelItem item = mRssChannel.getItems().get(ctr);
							if (item.getTitle() != null && item.getTitle().equals(channelItemTitle))
							{
								channelItemIndex = ctr;
								mRssChannelItem = item;
								break;
							}
						}
					}
					// Set on open here and again on each page change.
					mApp.setShareableItem(mRssChannel.getItems()
							.get(channelItemIndex));
					sendFlurryStoryInfo(mRssChannel.getItems().get(channelItemIndex));
					
					if (storySwipingEnabled)
					{
						((LinearLayout) getView().findViewById(R.id.pagerLayout)).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// do nothing, used so clicking behind the ad doesn't
								// actually register a
								// click and take the user to a different story
							}
						});
						
						// The listener is registered after setCurrentItem, so the first page does
						// not fire onPageSelected. That is why the tracking call above is made
						// directly.
						final ViewPager pager = (ViewPager)getView().findViewById(R.id.storyPager);
						final StoryPagerAdapter pagerAdapter = new StoryPagerAdapter(getActivity());
						
						pager.setAdapter(pagerAdapter);
						pager.setCurrentItem(channelItemIndex);
						
						pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

							public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels)
							{
							}

							// Refreshes the ad, shareable item, counter and index. It also
							// reapplies fontSize, which may have changed after this page was
							// rendered. The exception is swallowed when the page is not yet built.
							public void onPageSelected(int position)
							{
								((MainActivity)getActivity()).refreshAd();
								
								mApp.setShareableItem(mRssChannel.getItems().get(position));
								
								((TextView)getView().findViewById(R.id.navTextCurrentIdx)).setText(String.valueOf(position + 1));
								channelItemIndex = position;
								sendFlurryStoryInfo(mRssChannel.getItems().get(position));
								if (displayMode == StoryViewOption.DEFAULT)
								{
									try
									{
										// Finds the page by the "storyView_" + index tag set in
										// instantiateItem.
										HTML5WebView storyView = getWebView((LinearLayout)((RelativeLayout)((ViewPager)getView().findViewById(R.id.storyPager)).findViewWithTag("storyView_" + channelItemIndex)).findViewById(R.id.storyTextContainer));
										storyView.loadUrl("javascript:setDefaultFontSize(" + fontSize + ");");
									}
									catch (Exception x)
									{
										// eat this
									}
								}
							}

							public void onPageScrollStateChanged(int state)
							{
							}
						});
						
						
					}
					else // full story display
					{
						((RelativeLayout) getView().findViewById(R.id.story_main_container)).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// do nothing, used so clicking behind the ad doesn't
								// actually register a
								// click and take the user to a different story
							}
						});
						// Strip "&teases=true" from the channel link so the single item is requested
						guidURL = (mRssChannel.getLink() + "&item=" + mRssChannelItem.getGuid())
							.replaceFirst("&teases=true", "");
					}

					getView().findViewById(R.id.action_buttons).setVisibility(View.GONE);

					((TextView)getView().findViewById(R.id.navTextCurrentIdx)).setText(String.valueOf(channelItemIndex + 1));
					((TextView)getView().findViewById(R.id.navTextTotalStories)).setText(String.valueOf(mRssChannel.getItems().size()));
					
					((LinearLayout)getView().findViewById(R.id.leftArrowContainer)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Keeps the index at 0 or above. In swipe mode, changing the pager
							// item fires onPageSelected, which updates the counter. Otherwise the
							// counter is set here and RetrieveStoryTask fetches the item.
							if (channelItemIndex - 1 >= 0)
							{
								channelItemIndex--;
								
								if (storySwipingEnabled)
								{
									((ViewPager)getView().findViewById(R.id.storyPager)).setCurrentItem(channelItemIndex);
								}
								else
								{
									String guidURL = (mRssChannel.getLink() + "&item=" + mRssChannel.getItems().get(channelItemIndex).getGuid())
											.replaceFirst("&teases=true", "");
									((TextView)getView().findViewById(R.id.navTextCurrentIdx)).setText(String.valueOf(channelItemIndex + 1));
									loadStoryURL(guidURL);
									((MainActivity)getActivity()).refreshAd();
								}
							}
						}
					});
					((LinearLayout)getView().findViewById(R.id.rightArrowContainer)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Keeps the index below the item count. The rest mirrors the left
							// arrow.
							if (channelItemIndex + 1 < mRssChannel.getItems().size())
							{
								channelItemIndex++;
							
								if (storySwipingEnabled)
								{
									((ViewPager)getView().findViewById(R.id.storyPager)).setCurrentItem(channelItemIndex);
								}
								else
								{
									String guidURL = (mRssChannel.getLink() + "&item=" + mRssChannel.getItems().get(channelItemIndex).getGuid())
											.replaceFirst("&teases=true", "");
									((TextView)getView().findViewById(R.id.navTextCurrentIdx)).setText(String.valueOf(channelItemIndex + 1));
									loadStoryURL(guidURL);
									((MainActivity)getActivity()).refreshAd();
								}
							}
						}
					});
				}
			}
			else 
			{
				// Standalone story: a StoryURL is fetched at the end of this method. StoryText is
				// shown directly as HTML, with the title and date in native text views and the
				// share button hidden.
				if (storyURL != null)
				{
					guidURL = storyURL;
				}
				else if (storyText != null)
				{
					getActivity().findViewById(R.id.branding_share_btn).setVisibility(View.GONE);
					View v = getView();
					TextView storyTitle = (TextView) v.findViewById(R.id.story_title);
					storyTitle.setText(title);
					TextView dateline = (TextView) v.findViewById(R.id.story_datetime);
					dateline.setText(dateStr);
					
					HTML5WebView storyTextView = getWebView((LinearLayout)v.findViewById(R.id.storyTextContainer));					
					storyTextView.setWebViewClient(new StoryWebViewClient());
										
					storyTextView.getSettings().setJavaScriptEnabled(true);
					storyTextView.getSettings().setPluginsEnabled(true);

					storyTextView.loadDataWithBaseURL(null, storyText, "text/html", "UTF-8", "file://android-asset/");
					
					v.findViewById(R.id.loadingContainer).setVisibility(View.GONE);
				}
				// Standalone stories have no channel to page through.
				getView().findViewById(R.id.navText).setVisibility(View.GONE);
				getView().findViewById(R.id.action_buttons).setVisibility(View.GONE);
			}
			
			((LinearLayout) getView().findViewById(R.id.minusFontContainer)).setOnClickListener(new View.OnClickListener()
			{		
				@Override
				public void onClick(View v)
				{
					// Calls the template's adjustFont(-5) on the current page and saves fontSize -
					// 5; for example, 16 becomes 11, which the next loadStory uses. In swipe mode
					// the page is found by its tag.
					if (fontSize - 1 > 0) // No reason to have a smaller font than the absolute minimum
					{
						HTML5WebView storyView = null;
						
						if (storySwipingEnabled) 
							storyView = getWebView((LinearLayout)((RelativeLayout)((ViewPager)getView().findViewById(R.id.storyPager)).findViewWithTag("storyView_" + channelItemIndex)).findViewById(R.id.storyTextContainer));
						else
							storyView = getWebView((LinearLayout)StoryActivity.this.getView().findViewById(R.id.storyTextContainer));
										
						storyView.loadUrl("javascript:adjustFont(-5);");
						saveFontPreference(fontSize - 5);
					}
				}			
			});
			
			((LinearLayout) getView().findViewById(R.id.plusFontContainer)).setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					// Same as the minus button with +5; for example, 16 becomes 21.
					if (fontSize + 1 < 40) // if new font size is less than max size 
					{
						HTML5WebView storyView = null;
						
						if (storySwipingEnabled) 
							storyView = getWebView((LinearLayout)((RelativeLayout)((ViewPager)getView().findViewById(R.id.storyPager)).findViewWithTag("storyView_" + channelItemIndex)).findViewById(R.id.storyTextContainer));
						else
							storyView = getWebView((LinearLayout)StoryActivity.this.getView().findViewById(R.id.storyTextContainer));
						
						storyView.loadUrl("javascript:adjustFont(5);");
						saveFontPreference(fontSize + 5);
					}
				}			
			});
			
			// guidURL is set only for non-swipe channel display or a StoryURL. Swipe pages load
			// themselves.
			if (guidURL != null)
			{
				loadStoryURL(guidURL);
			}
		}
	}

	/**
	 * Runs only when the FlurryEventName argument exists. It sends the StoryTitle argument, the
	 * item's guid and link, and the breadcrumbs, then records a page view with null.
	 */
	private void sendFlurryStoryInfo(RssChannelItem channelItem)
	{
		String flurryEventName = (String)getArguments().get("FlurryEventName");
		if ((flurryEventName != null) && (channelItem != null))
		{
			TreeMap<String,String> paramMap = new TreeMap<String, String>();			
			paramMap.put("title", title);
			paramMap.put("guid", channelItem.getGuid());
			paramMap.put("link", channelItem.getLink());
			paramMap.put("Breadcrumbs", ((MainActivity)getActivity()).getVDIStackBreadcrumbs("STORY_DISPLAY"));
			StatUsageHandler handler = mApp.getUsageTrackingHandler();
			handler.onMiscViewed(flurryEventName, paramMap);
			handler.onPageView(null);
		}
	}

	private void loadStoryURL(String guidURL)
	{
		try
		{
			// URL-decodes as UTF-8 before fetching; "%26" becomes "&" and "+" becomes a space. If
			// decoding fails, the original string is kept.
			guidURL = URLDecoder.decode(guidURL, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{ 
			// Eat this
			Log.i(TAG, ex.getMessage());
			ex.printStackTrace();
		}
		
		// Replaces the task reference without cancelling an earlier task.
		retrieveStoryTask = new RetrieveStoryTask(getActivity(), mApp, guidURL, true, getView());
		retrieveStoryTask.execute();
	}

	private void saveFontPreference(int newFontSize)
	{
		SharedPreferences prefs = getActivity().getSharedPreferences("NorleZoPrefs",
		Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("DefaultStoryFontSize", newFontSize);
		// commit writes synchronously. The field is updated after the write.
		editor.commit();
		fontSize = newFontSize;		
	}

	private void loadDisplayType(String storyDisplayMode)
	{
		// Unknown strings leave displayMode unchanged.
		if ("DisplayLinkInWebView".equals(storyDisplayMode))
			displayMode = StoryViewOption.IN_APP_WEBVIEW;
		else if ("OpenNativeBrowser".equals(storyDisplayMode))
			displayMode = StoryViewOption.EXTERNAL_BROWSER;
	}
}

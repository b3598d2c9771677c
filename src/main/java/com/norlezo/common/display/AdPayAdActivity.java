/*
 * A support Fragment that shows ads from an AdPay feed, picked by feed URL and starting index from
 * its arguments. It uses either a swipeable ViewPager with one page per ad or a single page.
 * onCreate reads the arguments and the swiping setting, onCreateView inflates the matching layout,
 * and onActivityCreated wires the pager, arrows, font buttons and action buttons. Every ad is
 * rendered by loadStory, which fills an HTML asset template and loads it into an HTML5WebView
 * found inside a storyTextContainer. adPayFeedIndex is the shared cursor that the arrows, pager
 * callbacks and call, email and map actions all read, and fontSize is mirrored in shared
 * preferences.
 */
package com.norlezo.common.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.norlezo.common.feed.adpay.AdPayAd;
import com.norlezo.common.feed.adpay.AdPayFeed;
import com.norlezo.common.utility.HtmlTemplater;
import com.norlezo.common.utility.ImageDownloader;
import com.norlezo.common.utility.StringUtility;
import com.norlezo.common.view.HTML5WebView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Needs the arguments AdPayUrl and AdPayAdIndex, with the index as a numeric string, and a hosting
 * MainActivity, since several paths cast getActivity() to it.
 */
public class AdPayAdActivity extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = "AdPayActivity";

    /**
     * Looked up by URL in onCreate and left null when the app manifest is missing;
     * onActivityCreated then wires nothing.
     */
    private AdPayFeed mAdPayFeed;
    private NorleZoApp mApp;
    private String adPayUrl;
    /**
     * Zero-based position of the shown ad; the nav counter shows it plus one, so index 0 displays
     * "1".
     */
    private int adPayFeedIndex;
    private AdPayAd mAdPayAd;
    /**
     * Current text size, loaded from preferences by loadStory (default 16) and stepped by 5 per
     * font button press.
     */
    private int fontSize;
    /**
     * True unless the manifest's Misc settings hold "true" for DisableStorySwiping; it chooses
     * both the layout and how the current web view is found.
     */
    private boolean storySwipingEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState){
        View v = null;

        // onCreate runs before this, so the flag is already set; in pager mode each page gets its
        // own web view in instantiateItem, while in single mode the one web view is added here for
        // loadStory to find later.
        if( storySwipingEnabled ) {
            v = inflater.inflate(R.layout.display_story_pager, container, false);
        } else {
            v = inflater.inflate(R.layout.display_template_story, container, false);
            HTML5WebView displayWebView = new HTML5WebView(getActivity());
            ((LinearLayout)v.findViewById(R.id.storyTextContainer)).addView(displayWebView.getLayout(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        }
        return(v);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // A null feed means the manifest was missing or the URL matched no feed, so no views are
        // wired.
        if( mAdPayFeed != null ) {

            if( storySwipingEnabled ) {
                // need to override this event so that clicks on the toolbar buttons don't pass through to the view pager
                // if I don't override this, then single clicks on the navbar can sometimes propagate down to the ad bitmaps
                // as long as it's overridden, clicking on the nav bar never propagates down to the ad content

                ((LinearLayout)(getView().findViewById(R.id.pagerLayout))).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                // The page listener is attached only after setCurrentItem, so this first move does
                // not reach onPageSelected; the counter, share item and buttons for the starting
                // ad are set further down instead.
                ViewPager pager = (ViewPager)getView().findViewById( R.id.storyPager );
                StoryPagerAdapter pagerAdapter = new StoryPagerAdapter(getActivity());
                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(adPayFeedIndex);

                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int i) {

                        mApp.setShareableItem(mAdPayFeed.getAds().get(i));
                        ((TextView)(getView().findViewById(R.id.navTextCurrentIdx))).setText(String.valueOf(i+1));
                        adPayFeedIndex = i;
                        ((MainActivity)getActivity()).refreshAd();
                        toggleActionBarItems();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            } else {

                ((RelativeLayout)(getView().findViewById(R.id.story_main_container))).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                // if story swiping is turned off, then just load up the one ad and call it a day

                loadAd();

            }

            // Done for both modes because the pager listener missed the initial setCurrentItem.
            toggleActionBarItems();
            ((TextView)(getView().findViewById(R.id.navTextCurrentIdx))).setText(String.valueOf(adPayFeedIndex+1));
            ((TextView)(getView().findViewById(R.id.navTextTotalStories))).setText(String.valueOf(mAdPayFeed.getAds().size()));

            ((LinearLayout)getView().findViewById(R.id.leftArrowContainer)).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves back only while the index is above 0. In pager mode setCurrentItem
                    // leads to onPageSelected; in single mode the counter, the story and the
                    // MainActivity ad are updated here.
                    if( (adPayFeedIndex-1) >= 0 ) {
                        adPayFeedIndex--;
                        if( storySwipingEnabled ) {

                            ((ViewPager)(getView().findViewById(R.id.storyPager))).setCurrentItem(adPayFeedIndex);

                        } else {

                            ((TextView)(getView().findViewById(R.id.navTextCurrentIdx))).setText(String.valueOf(adPayFeedIndex+1));
                            loadAd();
                            ((MainActivity)getActivity()).refreshAd();

                        }
                    }
                }
            });

            ((LinearLayout)getView().findViewById(R.id.rightArrowContainer)).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forward movement is bounded by the feed size; with 5 ads the index stops at
                    // 4.
                    if( (adPayFeedIndex+1) < mAdPayFeed.getAds().size() ) {
                        adPayFeedIndex++;
                        if( storySwipingEnabled ) {

                            ((ViewPager)(getView().findViewById(R.id.storyPager))).setCurrentItem(adPayFeedIndex);

                       } else {

                            ((TextView)(getView().findViewById(R.id.navTextCurrentIdx))).setText(String.valueOf(adPayFeedIndex+1));
                            loadAd();
                            ((MainActivity)getActivity()).refreshAd();

                        }
                    }
                }
            });

            ((LinearLayout)getView().findViewById(R.id.minusFontContainer)).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard tests one step while the change is five, so from 16 the size goes
                    // 16, 11, 6, 1, and at 1 the test 0 > 0 fails.
                    if( (fontSize-1) > 0 ) {

                        HTML5WebView theWebView = null;
                        if( storySwipingEnabled ) {

                            // In pager mode the current page is found by the "adView_" plus index
                            // tag set in instantiateItem, then its own storyTextContainer.
                            theWebView = getWebView((LinearLayout)((RelativeLayout)((ViewPager)(getView().findViewById(R.id.storyPager))).findViewWithTag("adView_"+adPayFeedIndex)).findViewById(R.id.storyTextContainer) );

                        } else {

                            theWebView = getWebView( (LinearLayout)(getView().findViewById(R.id.storyTextContainer)) );

                        }

                        // Calls adjustFont inside the loaded template through a javascript: URL,
                        // then persists the new size so later loadStory calls start from it.
                        theWebView.loadUrl("javascript:adjustFont(-5);");
                        saveFontPreference(fontSize-5);

                    }
                }
            });

            ((LinearLayout)getView().findViewById(R.id.plusFontContainer)).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From 16 the size goes 21, 26, 31, 36, 41; at 41 the test 42 < 40 fails.
                    if( (fontSize+1) < 40 ) {

                        HTML5WebView theWebView = null;
                        if( storySwipingEnabled ) {

                            theWebView = getWebView((LinearLayout)((RelativeLayout)((ViewPager)(getView().findViewById(R.id.storyPager))).findViewWithTag("adView_"+adPayFeedIndex)).findViewById(R.id.storyTextContainer) );

                        } else {

                            theWebView = getWebView( (LinearLayout)(getView().findViewById(R.id.storyTextContainer)) );

                        }
                        theWebView.loadUrl("javascript:adjustFont(5);");
                        saveFontPreference(fontSize+5);
                    }
                }
            });

            // The share item for the starting ad; later changes come from onPageSelected.
            mApp.setShareableItem(mAdPayFeed.getAds().get(adPayFeedIndex));

        }
    }

    /**
     * Renders the current ad into story_main_container of this fragment's own view.
     */
    private void loadAd(){
        View storyView = getView().findViewById( R.id.story_main_container );
        AdPayAd ad = mAdPayFeed.getAds().get(adPayFeedIndex);
        loadStory(ad, storyView);
    }

    /**
     * The call and email buttons show only for a non-empty phone or email on a device reporting
     * the telephony feature. The map button needs a latitude whose intValue is not 0 and the app's
     * Google Maps library.
     */
    private void toggleActionBarItems(){
        AdPayAd ad = mAdPayFeed.getAds().get(adPayFeedIndex);

        boolean hasSMS = true;

        try {
            // If this check throws, hasSMS stays true and the buttons depend only on the ad's
            // fields.
            hasSMS = getActivity().getPackageManager().hasSystemFeature("android.hardware.telephony");
        } catch (Exception xcp) {
            // a problem determining SMS support
            // don't change hasSMS value
        }

        View callActionView = (View)(getView().findViewById(R.id.call_btn));

        callActionView.setVisibility( ((ad.getUserPhone() != null) && (!ad.getUserPhone().equalsIgnoreCase("")) && hasSMS) ? View.VISIBLE : View.GONE );

        View emailActionView = (View)(getView().findViewById(R.id.email_btn));

        emailActionView.setVisibility( ((ad.getUserEmail() != null) && (!ad.getUserEmail().equalsIgnoreCase("")) && hasSMS) ? View.VISIBLE : View.GONE );

        View mapActionView = (View)(getView().findViewById(R.id.map_btn));

        // intValue truncates, so any latitude strictly between -1 and 1 hides the map, for example
        // 0.5.
        boolean showMap = (((ad.getItemLatitude() != null) && (ad.getItemLatitude().intValue() != 0) &&
                         mApp.hasGoogleMapLibrary())?true:false);

        mapActionView.setVisibility( (showMap)?View.VISIBLE:View.GONE );

        // Listeners are attached only to visible buttons; they read adPayFeedIndex at click time,
        // so they act on whichever ad is current then.
        if(getView().findViewById(R.id.call_btn).getVisibility() == View.VISIBLE){
            ((ImageView)(getView().findViewById(R.id.call_btn))).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCall(view);
                }
            });
        }

        if(getView().findViewById(R.id.email_btn).getVisibility() == View.VISIBLE){
            ((ImageView)(getView().findViewById(R.id.email_btn))).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEmail(view);
                }
            });
        }

        if (showMap){
            ((ImageView)(getView().findViewById(R.id.map_btn))).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMap(view);
                }
            });
        }
    }

    /**
     * Stored under the same NorleZoPrefs key that loadStory reads; commit writes it before
     * fontSize is updated.
     */
    private void saveFontPreference(int newFontSize) {

        SharedPreferences prefs = getActivity().getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("DefaultStoryFontSize", newFontSize);
        editor.commit();
        fontSize = newFontSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).toggleTabBar(false);
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mApp = (NorleZoApp) getActivity().getApplication();
        if(mApp.getAppManifest() == null) {
            ((MainActivity)getActivity()).reload();
        }else{
            adPayUrl = (String)getArguments().get("AdPayUrl");
            adPayFeedIndex = Integer.valueOf((String) getArguments().get("AdPayAdIndex"));

            mAdPayFeed = mApp.getChannelManager().getAdPayFeed(adPayUrl);

            storySwipingEnabled = true;

            // The Misc group may be absent, so it is checked before DisableStorySwiping is read.
            if( (mApp.getAppManifest().getSettings().get("Misc") != null) &&
                    "true".equals(mApp.getAppManifest().getSettings().get("Misc").get("DisableStorySwiping"))) {
                storySwipingEnabled = false;
            }

        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in; if starting it throws, an alert is
     * shown.
     */
    public void onCall(View v){
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mAdPayFeed.getAds().get(adPayFeedIndex).getUserPhone()));
            startActivity(intent);
        } catch (Exception xcp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Call Phone Number")
                    .setMessage("Sorry, this phone number cannot be called.")
                    .setPositiveButton("Continue", null);
            builder.show();
        }
    }

    /**
     * Sends a chooser with the ad's email as recipient and its title as subject; unlike onCall, no
     * exception is caught here.
     */
    public void onEmail(View v){
        final Intent msg = new Intent(android.content.Intent.ACTION_SEND);
        msg.setType("text/plain");
        msg.putExtra(Intent.EXTRA_EMAIL, new String[] { mAdPayFeed.getAds().get(adPayFeedIndex).getUserEmail() });
        msg.putExtra(Intent.EXTRA_SUBJECT, mAdPayFeed.getAds().get(adPayFeedIndex).getAdTitle());
        msg.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(msg, "Send E-mail"));
    }

    /**
     * Coordinates are passed as "%f" strings with six decimals, so 12.5 becomes "12.500000". The
     * app's setNoSplashResume flag is set before the map activity starts.
     */
    public void onMap(View v){
        Intent i = new Intent(getActivity(), AdPayMapActivity.class);
        i.putExtra("DisplayName", mAdPayFeed.getAds().get(adPayFeedIndex).getAdTitle());
        i.putExtra("Latitude", String.format("%f", mAdPayFeed.getAds().get(adPayFeedIndex).getItemLatitude()));
        i.putExtra("Longitude", String.format("%f", mAdPayFeed.getAds().get(adPayFeedIndex).getItemLongitude()));
        i.putExtra("Title", mAdPayFeed.getAds().get(adPayFeedIndex).getAdTitle());
        i.putExtra("Description", mAdPayFeed.getAds().get(adPayFeedIndex).getAdContent());

        mApp.setNoSplashResume(true);
        startActivity(i);
    }

    /**
     * Builds the page from the ad_template.html asset, filling the title, content, font sizes and
     * an optional linked image, then loads it into the web view under v.
     */
    private void loadStory( AdPayAd ad, View v ) {

        InputStream is = null;
        String html = "";
        boolean templateError = false;

        try {

            is = getActivity().getAssets().open("ad_template.html");
            html = StringUtility.stringFromStream(is);

            HtmlTemplater htmlTemplater = new HtmlTemplater(html);

            SharedPreferences prefs = getActivity().getSharedPreferences("NorleZoPrefs", Context.MODE_PRIVATE);
            // -1 marks a missing preference, in which case 16 is used.
            if( prefs.getInt( "DefaultStoryFontSize", -1 ) != -1 ) {
                fontSize = prefs.getInt("DefaultStoryFontSize", -1);
            } else {
                fontSize = 16;
            }

            Map<String,String> parameters = new HashMap<String, String>();

            parameters.put( "story_title", ad.getAdTitle());

            parameters.put( "body_font_size", "100");

            parameters.put( "text_font_size", "" + fontSize );

            parameters.put( "story_text", ad.getAdContent() );

            String imageUrl = ad.getImageUrl();
            // The image tag is added only when the bitmap is already in the data cache; otherwise
            // the template gets no story_image value. The link uses getImageURL while the img
            // source uses getImageUrl.
            if( imageUrl != null ) {
                Bitmap storyBitmap = mApp.getDataCache().retrieveCachedBitmap(imageUrl);
                if( storyBitmap != null ) {

                    parameters.put( "story_image", "<a href='" + ad.getImageURL() + "'><img style=\"max-width:300px;border-style:none\" src=\"" + imageUrl + "\" /></a>" );

                }
            }

            html = htmlTemplater.applyTemplateTo( parameters );

        } catch( Exception xcp ) {

            // On any failure an alert is shown and the web view keeps its previous content.
            templateError = true;
            xcp.printStackTrace();
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle("Error");
            adb.setMessage("Unable to load web page for story template");
            adb.setPositiveButton("Continue", null);
            adb.show();

        } finally {

            // If opening the asset threw, is is still null, and the exception from close is caught
            // here.
            try {
                is.close();
            } catch(Exception xcp) {
                // just eat it
            }

        }

        if( !templateError ) {

            HTML5WebView storyText = null;
            WebSettings storyTextSettings = null;
            storyText = getWebView((LinearLayout) (v.findViewById(R.id.storyTextContainer)));
            storyText.setWebViewClient(new StoryWebViewClient());
            storyTextSettings = storyText.getSettings();

            // JavaScript must be on for the adjustFont and setDefaultFontSize calls made through
            // javascript: URLs.
            storyTextSettings.setJavaScriptEnabled(true);
            storyTextSettings.setPluginsEnabled(true);
            storyTextSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            storyTextSettings.setGeolocationEnabled(true);
            storyTextSettings.setSaveFormData(true);
            storyTextSettings.setSavePassword(true);
            storyTextSettings.setDatabaseEnabled(true);
            storyTextSettings.setDomStorageEnabled(true);
            storyTextSettings.setAppCacheMaxSize(8 * 1024 * 1024);

            // auto-zoom to the viewport width
            storyTextSettings.setLoadWithOverviewMode(true); storyTextSettings.setUseWideViewPort(true);
            storyTextSettings.setSupportZoom(true); storyTextSettings.setBuiltInZoomControls(true);

            // hide zoom controls on open if possible
            try {
                // Before Honeycomb the zoom controls are hidden directly; later versions use
                // setDisplayZoomControls, and any exception is ignored.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
                    storyText.getZoomControls().setVisibility(View.GONE);
                }
                else { storyTextSettings.setDisplayZoomControls(false); }
            }
            catch( Exception xcp ) {
                // just eat it
            }
            storyTextSettings.setDatabasePath(getActivity().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
            // The font size is set both as a WebView default and through the template's
            // setDefaultFontSize function below.
            storyTextSettings.setDefaultFontSize(fontSize);

            // The base URL is null and the last argument is only the history URL, so the template
            // content comes from the html string alone.
            storyText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "file://android-asset/");
            storyText.loadUrl("javascript:setDefaultFontSize(" + fontSize + ");");

        }
    }

    // find the closest ancestor with the specified id
    private ViewGroup getViewWithId( View v, int id ) {
        ViewGroup retView = null;

        // The loop ends when a match is found, when the chain reaches null, or when a parent is
        // not a ViewGroup, such as the root of the window hierarchy, whose failed cast is caught;
        // without a match null is returned.
        boolean doLoop = true;
        boolean foundIt = false;
        ViewParent parent = v.getParent();
        if( ((ViewGroup)parent).getId() == id ) { foundIt = true; }

        while( !foundIt && doLoop ) {
            try {
                parent = parent.getParent();
                if( parent != null ) {
                    if( ((ViewGroup)parent).getId() == id ) { foundIt = true; }
                } else {
                    doLoop = false;
                }
            }
            catch( Exception xcp ) {
                xcp.printStackTrace();
                doLoop = false;
            }
        }

        if( foundIt ) { retView = (ViewGroup)parent; }
        return( retView );
    }

    // navigate the view hierachy to find the loading container view from the html5wbview
    private View getLoadingContainerFromHTML5WebView( WebView view ) {

        // Climbs to the enclosing story_main_container and searches down from it, so in pager mode
        // each page toggles its own loading container.
        View loadingContainer = getViewWithId( view, R.id.story_main_container ).findViewById(R.id.loadingContainer);
        return( loadingContainer );

    }

    /**
     * Shows the page's loading container while the WebView loads and hides it when loading
     * finishes.
     */
    private class StoryWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            ViewGroup v = (ViewGroup) getLoadingContainerFromHTML5WebView(view);
            if(v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ViewGroup v = (ViewGroup) getLoadingContainerFromHTML5WebView(view);

            if(v != null) {
                v.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Always true, so the WebView never follows a link itself. The idmap:, idcall: and
            // idemail: prefixes run the fragment's actions for the current ad, and other URLs open
            // externally.
            boolean retVal = true;

            if((url != null) &&
                    (url.startsWith("idmap:"))) { onMap(view); }
            else if((url != null) &&
                    (url.startsWith("idcall:"))) { onCall(view); }
            else if((url != null) &&
                    (url.startsWith("idemail:"))) { onEmail(view); }
            else {
                if( !url.startsWith("http") ) {
                    url = "http://" + url;
                }
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }

            return( retVal );

        }

    }

    /**
     * Assumes the first child of the main_content FrameLayout inside v is the HTML5WebView; any
     * other child makes the cast throw.
     */
    public HTML5WebView getWebView(LinearLayout v) {

        return((HTML5WebView) ((FrameLayout)v.findViewById(R.id.main_content)).getChildAt(0));
    }

    /**
     * One page per ad, each built on demand with its own web view and rendered by loadStory.
     */
    private class StoryPagerAdapter extends PagerAdapter {

        // just need container context for page creation data
        private Context cxt;
        private ImageDownloader imageDownloader;

        public StoryPagerAdapter(Context cxt){
            this.cxt = cxt;
            imageDownloader = new ImageDownloader();
        }


        @Override
        public int getCount() {
            // Reads the feed size live, so it always matches the list that onPageSelected indexes.
            return mAdPayFeed.getAds().size();
        }

        @Override
        public void startUpdate(View view) {
        }

        @Override
        public Object instantiateItem(View view, int i) {
            ViewPager container = (ViewPager)view;
            // Each page reuses the single-mode story layout.
            RelativeLayout story = (RelativeLayout)LayoutInflater.from(cxt).inflate(R.layout.display_template_story, container, false);

            // The tag lets the font buttons find this page's web view by position.
            story.setTag("adView_"+i);

            // story is set in swipe mode, so kill the navbar
            story.removeView(story.findViewById(R.id.story_navBar));
            // Pages drop their own nav bar and action buttons; the fragment's outer layout
            // supplies those controls.
            story.removeView(story.findViewById(R.id.action_buttons));

            HTML5WebView displayWebView = new HTML5WebView(getActivity());
            ((LinearLayout)story.findViewById(R.id.storyTextContainer)).addView(displayWebView.getLayout(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            // The page must be attached before loadStory, which finds the web view under it
            // through storyTextContainer.
            container.addView(story, 0);

            // load up the actual content
            AdPayAd storyAd = mAdPayFeed.getAds().get(i);
            // Renders into this page's own view rather than the fragment's, so neighbouring pages
            // load independently.
            loadStory(storyAd, story);

            return( story );
        }

        /**
         * Removing the page also removes its web view.
         */
        @Override
        public void destroyItem(View view, int i, Object o) {
            ((ViewPager)view).removeView((RelativeLayout)o);
        }

        @Override
        public void finishUpdate(View view) {
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The object returned by instantiateItem is the page view itself, so identity decides
            // the match.
            return(view == (RelativeLayout) o);
        }

        @Override
        public Parcelable saveState() {
            // just use default
            return(null);
        }

        @Override
        public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
            // just use default
        }
    }

}

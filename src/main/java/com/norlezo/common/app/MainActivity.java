package com.norlezo.common.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.norlezo.common.R;
import com.norlezo.common.display.AlertsSetupActivity;
import com.norlezo.common.display.LiveStreamActivity;
import com.norlezo.common.display.ManageLocationsActivity;
import com.norlezo.common.display.MediaPlayerActivity;
import com.norlezo.common.display.WxCRadarActivity;
import com.norlezo.common.feed.manifest.AdStrategy;
import com.norlezo.common.feed.manifest.AdStrategyItem;
import com.norlezo.common.feed.manifest.AppManifest;
import com.norlezo.common.feed.manifest.Displays;
import com.norlezo.common.feed.manifest.ManifestDisplay;
import com.norlezo.common.feed.manifest.RssChannel;
import com.norlezo.common.feed.manifest.ads.AdNetwork;
import com.norlezo.common.feed.manifest.util.MapBuilder;
import com.norlezo.common.model.AlertSetupDetail;
import com.norlezo.common.model.ClientMessage;
import com.norlezo.common.model.DBWidgetItem;
import com.norlezo.common.model.Location;
import com.norlezo.common.model.handlers.MessageHandler;
import com.norlezo.common.network.DataCache;
import com.norlezo.common.network.NSDatabase;
import com.norlezo.common.utility.CountryUtility;
import com.norlezo.common.utility.StringUtility;
import com.norlezo.common.view.IconGrid;
import com.norlezo.common.view.IconView;
import com.norlezo.common.view.NSFragment;
import com.norlezo.common.view.NSHorizontalScrollView;
import com.norlezo.common.view.TabBarWidget;
import com.norlezo.widget.NSTempWidget;

import java.io.File;
import java.net.ResponseCache;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class MainActivity extends FragmentActivity implements 
NorleZoApp.IDisplayManager {
	
	/**
	 * Static and not final. processManifest sets it to -1 for the scrolling tab bar, and it keeps
	 * that value for the rest of the process. -1 means no limit; any other value is how many tabs
	 * show before the rest move to the More grid.
	 */
	private static int TAB_BAR_MAX_ITEMS = 4;
	
	private TabBarWidget     mTabBar;
	private NorleZoApp   mApp;
	private Displays         iconGridDisplays;
	private IconGrid         mIconGrid;
	private AsyncLoadTask    task;

	private final int            ACTIVITY_SORT            = 5001;
	private final int            ACTIVITY_DEALS_LOCATIONS = 5002;
	private final int            ACTIVITY_FB_POST         = 5003;
	/**
	 * mQueuetoRefreshData holds one of these three values, and onResume compares it against them.
	 */
	private final int            REFRESH_RESTART          = 0; // refresh data by restarting app
	private final int            REFRESH_RESUME           = 1; // refresh data without splash screen
	private final int            NO_REFRESH               = 2; // don't refresh data
	private final String         TAG = "MainActivity";
	public  final int            ID_ADVIEW                = 2001;
	private final int            REFRESHING               = 0;
	private final int            SPLASH_PAGE_ONLY         = 1;
	private final int            FULL_LOAD                = 2;
	public  int                  mQueuetoRefreshData;       // Application level variable holding whether or not views should be reset on resume
	public  boolean              mAppOnRestart;             // Application level variable flipped when onRestart fires to trigger Splash if necessary
	public  boolean              mRefreshManifestDisplay;   // Boolean set to relaunch and refresh data on resume
	private Activity             childActivity;
	private boolean              triggerAppStartTracking;   // Flag used to indicate we need to call onAppStart in usage tracking classes.
	private Stack<ViewDisplayIntent> mVDIStack;             // Stack of ViewDisplayIntents used for tracking backstack of view transitions 
	private Facebook             mFacebook;
	private boolean              onCreateFired;
	private boolean              onRestartFired;
	private long                 mLastManualPushTime      = 0;
	public  static final int     UGC_ACTIVITY_TAKE_PHOTO  = 2500;
	public  static final int     UGC_ACTIVITY_TAKE_VIDEO  = 2501;
	public  static final int     UGC_ACTIVITY_CHOOSE_PICTURE = 2502;
	public  static final int     UGC_ACTIVITY_CHOOSE_VIDEO = 2503;
	private ProgressDialog       mProgressDialog;
	private String               mAppID;
	private int                  mSplashDrawableResID;
	private String               mAppName;
	private AdStrategyItem       mOceanAdStrategyItem;
	
	
	/**
	 * The platform creates activities through the public no-argument constructor, so these fields
	 * take the values passed by that constructor or by a subclass's.
	 */
	public MainActivity(String inAppID, int inSplashDrawableResID,  String inAppName) {
		mAppID = inAppID;
		mSplashDrawableResID = inSplashDrawableResID;
		mAppName = inAppName;
		
	}
	
	public MainActivity() {
		this("2",
		     R.drawable.splash,
		     "Pressroom One");
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		/**
		 * Check for the presence of a NorleZoApp instance.  If present, pass a new Bundle
		 * to super.onCreate to avoid restoring FragmentManager fragments.
		 */
		mApp = (NorleZoApp)getApplication();
		// A fresh Bundle stops FragmentManager from restoring old fragments into
		// displayViewContainer. Restored fragments would have no matching entry in mVDIStack,
		// which initialize(false) recreates empty, so back navigation and titles would fall out of
		// step.
		if (mApp.getDataSource() != null && mApp.getAppManifest() != null) {
			super.onCreate(new Bundle());
		} else {
			super.onCreate(savedInstanceState);
		}
        setContentView(R.layout.main_container);  
        // NO_REFRESH, so the first onResume does not start a second load; the database
        // callback below already calls initialize().
        mQueuetoRefreshData     = NO_REFRESH;
        mAppOnRestart           = false;
        mRefreshManifestDisplay = false;
        // The first onResume reads these flags. onCreateFired skips resume tracking and the
        // pause-only splash check, and onResume clears it at its end.
        onCreateFired           = true;
        triggerAppStartTracking = true;
        
        mApp = (NorleZoApp)getApplication();
        
        // Setup Facebook instance
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        
        ImageView splashImageView = (ImageView)findViewById(R.id.main_splash_img);
        splashImageView.setImageResource(mSplashDrawableResID);
        
		/*
		 * Initialize the database before proceeding with app initialization.
		 */
        NSDatabase.initialize(this, 
        		new NSDatabase.OnDatabaseInitialized() {

			// Runs whether or not the database opened; the success flag is not checked.
			@Override
			public void onInitialized(boolean success) {
				/*
				 * Continue app initialization. 
				 */
				MainActivity.this.initialize();
			}
        	
        });
        

    }
	
	public String getAppID() {
		return mAppID;
	}
	
	public void initialize() {
		initialize(false); 
	}
	
	public void initialize(boolean refreshing) {
		// Clears any default java.net response cache, so URL connections made while loading do not
		// consult one.
		ResponseCache.setDefault(null);
		
		// Country codes load on their own thread; nothing here waits for them.
		new Thread(new Runnable() {

			@Override
			public void run() {
				CountryUtility.initCountryCodes();
			}
			
		}).start(); 
		
		// A refresh keeps the current display stack and the listeners bound on the first load.
		// Only a full load rebuilds them.
		if (!refreshing) {
			mVDIStack = new Stack<ViewDisplayIntent>();
			
			Button brandingShareButton = (Button)findViewById(R.id.branding_share_btn);
			brandingShareButton.setOnClickListener(new Button.OnClickListener() {
	
				public void onClick(View v) {
					NorleZoApp.IShareableItem currentStory= mApp.getSharableItem();
					
					if (currentStory != null) {
						ArrayList<String> shareList = new ArrayList<String>();
						shareList.add("Facebook");
						shareList.add("Twitter");
						// If the feature or activity lookup throws, SMS and Email are offered
						// anyway.
						try {
							boolean hasSMS = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			
							if (hasSMS) {
								shareList.add("SMS");
							}
			
							PackageManager pm = getPackageManager();
							Intent e = new Intent(Intent.ACTION_SEND);
							e.setType("text/html");
			
							List<ResolveInfo> emailers = pm.queryIntentActivities(e, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
			
							if (emailers.size() > 0) {
								shareList.add("Email");
							}
						} catch(Exception e) {
							shareList.add("SMS");
							shareList.add("Email");
						}
						// The click handler matches menu items by their label text, so a label
						// changed here must also change there.
						final CharSequence[] items = shareList.toArray(new CharSequence[0]);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setTitle("Share");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int itemIdx) {
								TreeMap<String, String> params = new  TreeMap<String, String>();
								if (items[itemIdx].equals("Email")) {
									
									shareViaEmail(currentStory.getTitle(), currentStory.getLink());
									
									params.put("type", "Email");
								} else if (items[itemIdx].equals("Facebook")) {
									
									if (currentStory.getLink() != null) {
										shareViaFacebook(currentStory.getLink(), currentStory.getTitle() , null, currentStory.getMediaURL(), currentStory.getImageURL());
									} else {
										// Post to Share for Facebook 
										alertError("Post to Facebook", "Sorry, but Facebook requires a link to the article and this story does not contain one.");
									}
									params.put("type", "Facebook");
								} else if (items[itemIdx].equals("Twitter")) {
									
									// trimToEmpty turns a null shortened link into an empty
									// string. A story titled Storm with no shortened link sends
									// "Storm: ".
									shareViaTwitter(String.format("%s: %s",currentStory.getTitle(),StringUtils.trimToEmpty(StringUtility.bitlyShorten(currentStory.getLink()))));
									
									params.put("type", "Twitter");
								} else if (items[itemIdx].equals("SMS")) {
									
									shareViaSMS(String.format("%s: %s",currentStory.getTitle(),StringUtils.trimToEmpty(StringUtility.bitlyShorten(currentStory.getLink()))));
									
									params.put("type", "SMS");
								}
								// Title and link are tracked for every choice, including a
								// Facebook pick that stopped for lack of a link.
								params.put("title", currentStory.getTitle());
								params.put("link", currentStory.getLink());
								mApp.getUsageTrackingHandler().onShare("STORY_SHARED", params);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
			
			Button brandingDoneButton = (Button)findViewById(R.id.branding_done_btn);
			brandingDoneButton.setOnClickListener(new Button.OnClickListener() {
	
				public void onClick(View v) {
					popDisplay();
				}
			});
		}
		
		task = new AsyncLoadTask(refreshing?REFRESHING:FULL_LOAD);
		task.execute();
	}
	
	private void shareViaEmail(String subject, String message) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		emailIntent.setType("text/plain");
		startActivity(Intent.createChooser(emailIntent,  "Share via Email."));
	}
	
	/**
	 * Utility method for Facebook Post
	 * 
	 * @param link
	 * @param caption
	 * @param description
	 * @param mediaUrl
	 * @param imageUrl
	 */
	private void shareViaFacebook(final String link, final String caption, final String description, final String mediaUrl, final String imageUrl) {
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored token is reused only when both the token and its expiry are present; -1 marks
        // a missing expiry.
        String access_token = prefs.getString("access_token", null);
        Long expires = prefs.getLong("access_expires", -1);
        
        if(access_token != null && expires != -1){
            mFacebook.setAccessToken(access_token);
            mFacebook.setAccessExpires(expires); 
        }
        
        if (!mFacebook.isSessionValid()) {
            mFacebook.authorize(this,new String[] {"publish_stream"},-1, new Facebook.DialogListener() {
				public void onComplete(Bundle values) {
					
					// A bundle carrying post_id comes from a post, not a login. Only a non-empty
					// login result saves the token and opens the post dialog.
					if(!values.isEmpty() && !values.containsKey("post_id")){
		                String token = mFacebook.getAccessToken();
		                long token_expires = mFacebook.getAccessExpires();
		                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		                prefs.edit().putLong("access_expires", token_expires).commit();
		                prefs.edit().putString("access_token", token).commit();
						
						// Once we have authenticated and come back, proceed to dialog post
						postFacebookDialog(link, caption, description, mediaUrl, imageUrl);
						
					}
				}

				@Override
				public void onFacebookError(FacebookError e) {
					alertError("Post to Facebook", "Sorry, but the Facebook message cannot be posted." + e.getLocalizedMessage());
					e.printStackTrace();
				}

				@Override
				public void onError(DialogError e) {
					alertError("Post to Facebook", "Sorry, but the Facebook message cannot be posted." + e.getLocalizedMessage());
					e.printStackTrace();
				}

				@Override
				public void onCancel() {
				}
            });

        } else {
        	
			postFacebookDialog(link, caption, description,mediaUrl,imageUrl);
        }
   	
	}

	/**
	 * Display the Facebook Dialog with data across the default Facebook domain.
	 *
	 * @param link
	 * @param caption
	 * @param description
	 * @param mediaUrl 
	 * @param defaultImageUrl
	 */
	private void postFacebookDialog(String link, String caption, String description,
			String mediaUrl, String defaultImageUrl) {
        Bundle parameters = new Bundle();
        
        // link is always sent; a null link goes as an empty string.
        if (link != null) {
        parameters.putString("link", link);
        } else {
            parameters.putString("link", "");
        }
        
        if (caption != null) {
        	parameters.putString("caption", caption);
        }
        
        if (description != null) {
        	parameters.putString("description", description);
        }
        
        String facebookImageUrl = defaultImageUrl;
        
        // Without a story image, the branding default thumbnail is used. If that lookup fails or
        // comes back empty, no picture is sent.
        if (StringUtils.isEmpty(facebookImageUrl)) {
        	try {
        		facebookImageUrl = mApp.getBrandingStoryDefaultThumbUrl();
        	} catch (Exception e) {
        		Log.i(TAG,"Problem loading the imageURL for the default image: "+e.getMessage());
        	}
        	
        }
        
        if (StringUtils.isNotEmpty(facebookImageUrl)) {
        	parameters.putString("picture", facebookImageUrl);
        }
        
        mFacebook.dialog(this, "stream.publish", parameters,  new Facebook.DialogListener() {
        	@Override
			public void onComplete(Bundle values) {
				
				
				final String postId = values.getString("post_id");
				if(null == postId){
					Log.i( "Facebook-Example", "No wall post made");
				}

			}

			@Override
			public void onFacebookError(FacebookError e) {
				alertError("Post to Facebook", "Sorry, but the Facebook message cannot be posted." + e.getLocalizedMessage());
				e.printStackTrace();
			}

			@Override
			public void onError(DialogError e) {
				alertError("Post to Facebook", "Sorry, but the Facebook message cannot be posted." + e.getLocalizedMessage());
				e.printStackTrace();
			}

			@Override
			public void onCancel() {
			}
        });
	}

	/**
	 * Show an alert dialog with the given title and the given message.
	 *
	 * @param title to set
	 * @param message to display
	 */
	public void alertError(String title, String message){
               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(title).setMessage(message)
               .setPositiveButton("Continue", null);
               builder.show();
	}
	
	/**
	 * Private method for launching a Twitter dialog.
	 * 
	 * @param message
	 */
	private void shareViaTwitter(final String message) {

		
		try {
			// Set before the factory builds the instance, so twitter4j uses the no-op logger.
			System.setProperty("twitter4j.loggerFactory", "twitter4j.internal.logging.NullLoggerFactory");
			final Twitter twitter = new TwitterFactory().getInstance();
			final RequestToken requestToken = twitter.getOAuthRequestToken();

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View loginLayout = inflater.inflate(R.layout.dialog_login_twitter, (ViewGroup) findViewById(R.id.login_twitter_dialog));
			final EditText twitterPinEdit = (EditText) loginLayout.findViewById(R.id.login_twitter_pin);
			WebView twitterWebView = (WebView) loginLayout.findViewById(R.id.login_twitter_web);

			// Keeps links from the authorization page inside the dialog's WebView, where the user
			// reads the PIN to type.
			twitterWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}
			});

			twitterWebView.loadUrl(requestToken.getAuthorizationURL());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(loginLayout);
			builder.setPositiveButton("Set PIN", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int which) {
					String pin = twitterPinEdit.getText().toString();
					AccessToken accessToken = null;
					try {
						// A TwitterException leaves accessToken null, which shows the invalid PIN
						// message.
						accessToken = twitter.getOAuthAccessToken(requestToken, pin);
	
					} catch (TwitterException e) {
						// do nothing
					}

					if (accessToken == null) {
						alertError("Twitter", "Invalid PIN entered. Please try again.");
					} else {
						final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View messageLayout = inflater.inflate(R.layout.dialog_send_twitter, 
								(ViewGroup) findViewById(R.id.send_twitter_dialog));
						final EditText twitterMessage = (EditText) messageLayout.findViewById(R.id.send_twitter_message);
						twitterMessage.setText(message);

						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setView(messageLayout);
						builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {							
							public void onClick(DialogInterface dialogInterface, int which) {											
								String message = twitterMessage.getText().toString();
								// An empty message is not sent; the user gets a toast instead.
								if (message.length() == 0) {
									Toast.makeText(MainActivity.this, "Please enter a valid message.", Toast.LENGTH_LONG).show();
								} else {
									dialogInterface.dismiss();
									try {
										twitter.updateStatus(message);
									} catch (Exception e) {
										Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
									}
								}
							}
						});
						builder.setNegativeButton("Cancel", null);
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						// Checks the prefilled message. When it is not empty, the PIN dialog is
						// dismissed; when it is empty, a toast asks for one.
						String enteredMessage = twitterMessage.getText().toString();
						if (enteredMessage.length() == 0) {
							Toast.makeText(MainActivity.this, "Please enter a valid message.", Toast.LENGTH_LONG).show();
						} else {
							dialogInterface.dismiss();
						}
						
					}
				}
			});
			builder.setNegativeButton("Cancel", null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			// Any failure in this flow, including getting the request token, ends in a toast with
			// the exception message.
			e.printStackTrace();
			Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void shareViaSMS(String message) {	
		try {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// The sms: URI with an sms_body extra opens a messaging app with the text filled in.
			// When no app handles it, the exception shows an alert instead.
			sendIntent.setData(android.net.Uri.parse("sms:"));
			sendIntent.putExtra("sms_body", message); 
			startActivity(sendIntent);       
		} catch (Exception e) {
			alertError("Send SMS", "Sorry, but the SMS message cannot be sent.");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
		// Reset CDN Hash
		mApp.setCdnHash();
		
		// Neither onCreate nor onRestart ran, so the activity was only paused. The splash is
		// queued when the Branding setting DisplaySplashScreenOnResume is exactly "true" after
		// trimming; "True" does not match.
		if (!onCreateFired && !onRestartFired) {
			/*
			 * Support the optional splash screen.
			 */
			if(mApp != null && mApp.getAppManifest() != null) {
				/*
				 * The DisplaySplashScreenOnResume flag is set in the Branding section of the manifest.
				 */
				MapBuilder brandingSettings = mApp.getAppManifest().getSettings().get("Branding");
				
				if(brandingSettings != null && brandingSettings.get("DisplaySplashScreenOnResume") != null 
						&& "true".equals(StringUtils.trimToEmpty(brandingSettings.get("DisplaySplashScreenOnResume")))) {
					mAppOnRestart = true;
				}
			}
		} else if (onRestartFired) {
			/*
			 * Check for background audio params.
			 */
			if (hasBackgroundAudioParams()) {
				// This is the first of four exclusive restart branches, tried in order: background
				// audio extra, relaunch of the top display, MediaPlayer reload, then a full
				// restart when the stack is missing or empty.
				checkForBackgroundAudioParams();
			}
			/* 
			 * Relaunch the top display on the stack to refresh it.
			 */
			else if ( mRefreshManifestDisplay == true) {
				// The top display's fragment and stack entry are popped, then rebuilt with the
				// same id and params.
				ViewDisplayIntent vdi = mVDIStack.peek();
				if (vdi.getManifestDisplay() != null &&  vdi.getManifestDisplay().getDisplayID() != null) {
					String displayId = vdi.getManifestDisplay().getDisplayID();
				
					Map<String, String> params = vdi.getParams();
					
					boolean saveState     = false;
					boolean addToBackStack = false;
				
					// Only entries above the root go back on the back stack with state kept. A
					// lone root is rebuilt with replace and no back-stack entry.
					if (mVDIStack.size() > 1) {
						saveState     = true;
						addToBackStack = true;
					} 
				
					// Pop the top vdi off stack before relaunching the display.
					getSupportFragmentManager().popBackStack(); // pop current display  
					mVDIStack.pop(); // pop top display of intent stack
					// mRefreshManifestDisplay is still true during this call, so NewFragment is
					// not set and a BelviLia display does not reopen the radar activity.
					vdi = buildVDIandLoadFragment(displayId, params, saveState, addToBackStack);
					pushVDI(vdi);
				} 
				
				// Cleared only after the rebuild, because buildVDIandLoadFragment reads it.
				mRefreshManifestDisplay = false;
			} 
			/*
			 * Let a MediaPlayer display reload its view after being paused.
			 */
			else if (mVDIStack != null && mVDIStack.size() > 0) {
				ViewDisplayIntent vdi = mVDIStack.peek();
				// A MediaPlayer pushed by type has no manifest display, so the DisplayType param
				// identifies it. The cast expects the container's fragment to be that
				// MediaPlayerActivity.
				if (vdi.getManifestDisplay() == null && (vdi.getParams() != null && vdi.getParams().get("DisplayType") != null)) {
					
					if ("MediaPlayer".equals(vdi.getParams().get("DisplayType"))) {
						MediaPlayerActivity mediaPlayerActivity = ((MediaPlayerActivity)getSupportFragmentManager().findFragmentById(R.id.displayViewContainer));
						mediaPlayerActivity.onRestart();
					}
				 }
			} else {
				// There is no stack to restore, so the whole app reloads.
				mQueuetoRefreshData = REFRESH_RESTART;
			}
		}
		
		// This is a global switch for the app to refresh all UI and data.
		if(mQueuetoRefreshData != NO_REFRESH) {
			// REFRESH_RESUME reloads data and keeps the display stack; REFRESH_RESTART rebuilds
			// everything. The flag is reset so the reload happens once.
			initialize(mQueuetoRefreshData == REFRESH_RESUME);
			mQueuetoRefreshData = NO_REFRESH;
		} else {
			if (onRestartFired) {
				// Without a pending reload, the app is re-initialized only when its display
				// manager is gone.
				if(mApp.getDisplayManager() == null) {
					mApp.initialize(mAppID, this);
				}
			}
		}
		
		// Only attempt to show the splash screen once.
		boolean finalShowSplash = true;
		if (mApp != null) {
			// Check to see if this onResume call needs to suppress the Splash page
			if (mApp.getNoSplashResume() == true) {
				// Reset the flag and do not show the splash page.
				mApp.setNoSplashResume(false);
				// buildVDIandLoadFragment sets this flag before starting the radar activity.
				// Returning from it therefore skips both the splash and the resume tracking below.
				finalShowSplash = false;
			} else {
				// Track the resume unless this follows onCreate.
				if (!onCreateFired) {
					// Track app resumed
					mApp.getUsageTrackingHandler().onAppResumed(null);
					// Start location tracking again
					mApp.startLocationUpdates();
				}
				
			}
		}
		
		// Cleared here so that a later onResume with neither callback takes the pause-only branch
		// above.
		onCreateFired = false;
		onRestartFired = false;
		
		/*
		 * Launch the splash screen on a potential resume.
		 */
		if (mAppOnRestart && mQueuetoRefreshData != REFRESH_RESTART && finalShowSplash 
				&& task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
			// Reached only when the previous task is FINISHED. When initialize() has just started
			// a load task, no splash-only task is stacked on top of it.
			task = new AsyncLoadTask(SPLASH_PAGE_ONLY);
			task.execute();
		}
		
		// Reset the app on restart check.
		mAppOnRestart = false;
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		mApp.stopLocationUpdates();
		// Only a load task that is still running gets cancelled, and the progress dialog it opened
		// goes with it.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
    
	@Override
	public void onRestart() {
		super.onRestart();
		
		onRestartFired = true;
		
		/*
		 * Support the splash screen if specified in the manifest.
		 */
		if(mApp != null && mApp.getAppManifest() != null) {
			/*
			 * The DisplaySplashScreenOnResume flag is set in the Branding section of the manifest.
			 */
			MapBuilder brandingSettings = mApp.getAppManifest().getSettings().get("Branding");
			
			if(brandingSettings != null && brandingSettings.get("DisplaySplashScreenOnResume") != null 
					&& "true".equals(StringUtils.trimToEmpty(brandingSettings.get("DisplaySplashScreenOnResume")))) {
				/*
				 * Set the flag on restart.
				 */
				mAppOnRestart = true;
			}
		}
		
		// Check the cookie if the app resumed.
		if (mApp != null && mApp.getDataSource() != null) {
			// Check to see if the cookie has expired or the cached manifest is out of date
			if ( mApp.getDataSource().isCookieExpired()
					|| mApp.getDataCache().retrieveCachedManifestFlag(mAppID) == DataCache.UNUSED_CACHE_EXISTS) {
				//re-initialize the app data
				mQueuetoRefreshData = REFRESH_RESUME;
			}
			
			/*
			 * Set a flag to record whether the top display of the stack needs to be refreshed.
			 */
			if (mVDIStack != null && mVDIStack.size() > 0) {
				/*
				 * The view must be one of the more typical display views.
				 */
				ViewDisplayIntent vdi = mVDIStack.peek();
				if (vdi.getManifestDisplay() != null &&  vdi.getManifestDisplay().getDisplayID() != null) {
					
					// UGC displays are never relaunched on restart; every other manifest display
					// on top is.
					if (!"UGC".equals(vdi.getManifestDisplay().getDisplayType()) ) {
						/* 
						 * This flag will trigger a relaunch of the top display on the intent stack. 
						 */
						mRefreshManifestDisplay = true;
					} 
				}
			}
		} 
		/*
		 * Default back to a hard restart if there are no items on the stack.
		 */
		if (mVDIStack.size() < 1) {
			// Runs after the checks above, so an empty stack turns a queued REFRESH_RESUME into a
			// full restart.
			mQueuetoRefreshData = REFRESH_RESTART;
		}
		
		/*
		 * Check if we need to reset the cdn hash.
		 */
		mApp.setCdnHash();
		
	}
	
    @Override
    public void onStop() {
        super.onStop();       
        // Runs on every stop, not only on exit. Each time the activity leaves the screen, the
        // cache is cleaned and usage tracking gets onDestroy.
        if (mApp.getDataCache() != null) {
        	mApp.getDataCache().cleanupCache();
        }
    	mApp.getUsageTrackingHandler().onDestroy(null);
	}
    
    @Override
	public void onDestroy() {
    	// System.exit ends the whole process. The next launch starts with a new NorleZoApp,
    	// and the static TAB_BAR_MAX_ITEMS is back at 4.
        System.exit(0);
        super.onDestroy();     
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		
	    // Only the first back event is handled; key repeats are consumed and ignored. At the root
	    // the activity finishes; otherwise the top display is popped.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	       if (atRootDisplay()) {
	    	   finish();
	       } else {
	    	   mApp.getDisplayManager().popDisplay();
	       }
	    } else {
	    	retVal = super.onKeyDown(keyCode, event);
	    }
	    
	    return retVal;
	}
	
	/**
	 * Attached to the nav_back_btn on the UI. 
	 * Pops the current display when there is more than one item on the stack.
	 * 
	 * @param view
	 */
	public void onBackClicked(View view) {
		if (mVDIStack != null) {
			// The nav button never pops the root display.
			if (mVDIStack.size() > 1) {
				popDisplay();
			}
		} else {
			// re-initialize the display stack
			mVDIStack = new Stack<ViewDisplayIntent>();
		}
	}
	
	public void replaceFragment(String displayID, Map<String, String> params) {
		/*
		 * Pop the VDI stack to remove/throw away current display.
		 */
		mVDIStack.pop();
		ViewDisplayIntent vdi;
		// The depth of mVDIStack does not change: the top entry was removed just above, and the
		// new one is pushed here.
		vdi = buildVDIandLoadFragment(displayID, params, true, true); // replace the current display
		pushVDI(vdi); 
	}
	
	public void onSaveClicked(View view) {
		/*
		 * Retrieve the display beneath the top of the stack.
		 */
		int stackSize = mVDIStack.size();
		
		// Needs at least two entries, because the Sort display sits on top of the display being
		// sorted. With [Home, MultiCat, Sort], size 3 gives index 1, the MultiCat.
		ManifestDisplay topDisplay = mVDIStack.get(stackSize-2).getManifestDisplay();
		
		/*
		 * Save the display order on an onSaveClicked event.
		 */
		mApp.saveDisplayOrder(topDisplay.getDisplayID(), mApp.getDisplayOrderMods());
		
		if (mApp.getSortHandler() != null) {
			/*
			 * Fire the handler event.
			 */
			mApp.getSortHandler().onSortComplete(getSupportFragmentManager().findFragmentById(R.id.displayViewContainer).getView());
		}
	
	}
	
	public void onSortClicked(View view) {
		
		ManifestDisplay topDisplay = getTopManifestDisplay();
		if (topDisplay != null) {
			TreeMap<String, String> parameters = new TreeMap<String, String>();
			parameters.put("FlurryEventName", topDisplay.getName());
			parameters.put("DisplayName",  "Sort");
			parameters.put("DisplayID", topDisplay.getDisplayID());
	    	
			// Sort is pushed by type with the current display as parent, and it replaces the
			// current fragment instead of stacking on it.
			mApp.getDisplayManager().pushDisplayType("Sort", parameters, topDisplay, false);
		}
	}
	
	public void onEditLocationClicked(View view) {
		ManifestDisplay topDisplay = getTopManifestDisplay();
		if (topDisplay != null) {
			TreeMap<String, String> parameters = new TreeMap<String, String>();
			parameters.put("FlurryEventName", topDisplay.getName());
			parameters.put("DisplayName",  "Edit Locations");
			parameters.put("DisplayID", topDisplay.getDisplayID());
	    	
			mApp.getDisplayManager().pushDisplayType("DealsLocations", parameters, topDisplay);
		}
	}
	
	public void onSetupClicked(View view) {		
		
		// Set active display
		ManifestDisplay topDisplay = getTopManifestDisplay();

		// Set display parameters for Flurry Event tracking
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		// topDisplay must not be null here, since its name is read directly; the same holds in
		// onAddClicked.
		parameters.put("FlurryEventName", topDisplay.getName());
		parameters.put("DisplayName",  "Alerts Setup");
		
		mApp.getDisplayManager().pushDisplayType("AlertsSetup", parameters, topDisplay);
	
	}
	 
	public void onAddClicked(View view) {
		// Set active display
		ManifestDisplay topDisplay = getTopManifestDisplay();

		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("FlurryEventName", topDisplay.getName());
		parameters.put("DisplayName",  "New Adpay Ad");

		mApp.getDisplayManager().pushDisplayType("AdPayAdd", parameters, topDisplay);
	}
	
	public void onUpdateClicked(View view) {		
		ListView setupListView = (ListView)getSupportFragmentManager().findFragmentById(R.id.displayViewContainer).getView().findViewById(R.id.alerts_setup_listview);		
		
		int childCount = setupListView.getChildCount();
		AlertsSetupActivity.ActivityAdapter adapter = (AlertsSetupActivity.ActivityAdapter) setupListView.getAdapter();
		
		if (adapter != null) {
			List<AlertSetupDetail>setupDetailList = adapter.getItemList();
			// Only row views currently attached to the ListView are read. Child ctr shows list item
			// first visible position + ctr.
			for (int ctr = 0; ctr < childCount; ctr++) {				
				View row = setupListView.getChildAt(ctr);			
				CheckBox setupCheckbox = (CheckBox)row.findViewById(R.id.alert_setup_checkbox);
				setupDetailList.get(setupListView.getFirstVisiblePosition() + ctr).setAlertsEnabled(setupCheckbox.isChecked());
			}		
			mApp.getDataSource().saveAlertPreferences(setupDetailList);
		}
	}
	
	public void onBackgroundAudioClicked(View view) {
		
		if (mApp.getBackgroundAudioDisplayID() != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("StreamActive", "true");
			
			// Selects the tab for the root of the audio display's hierarchy, then makes the audio
			// display the root with StreamActive=true. view may be null when
			// checkForBackgroundAudioParams calls this.
			setRootDisplayTabSelection((getDisplayHierarchy(mApp.getBackgroundAudioDisplayID()).get(0)).getDisplayID());
	
			// Set the root display with the streaming displayID.
			setRootDisplay(mApp.getBackgroundAudioDisplayID(), params);
		}
	}
	
	public void onPlayPauseNavBtn(View view) {
		ManifestDisplay topDisplay = getTopManifestDisplay();
		String displayType = null;
		NSFragment liveStreamFragment = null;
		if (topDisplay == null) {
			if (mVDIStack != null && mVDIStack.size() > 0 ) {
				/*
				 * This may be a display thats pushed with a DisplayType parameter.
				 */
				ViewDisplayIntent vdi = mVDIStack.lastElement();
				// A display pushed by type has no manifest display, so its type comes from the
				// DisplayType param.
				displayType = vdi.getParams().get("DisplayType");
			} else {
				return;
			}
		} else {
			displayType = topDisplay.getDisplayType();
		}
		
		// Check the topDisplays Manifest Type for match
		if (displayType.equals("LiveStream")) {
			liveStreamFragment = ((LiveStreamActivity)getSupportFragmentManager().findFragmentById(R.id.displayViewContainer));
		} else if (displayType.equals("MediaPlayer")) {
			liveStreamFragment = (MediaPlayerActivity)getSupportFragmentManager().findFragmentById(R.id.displayViewContainer);
		}

		/*
		 *  Get the current state of the streamer. 
		 */
		if (liveStreamFragment.isPlaying()) {
			liveStreamFragment.navBarPlayPause("PAUSE");
			
			// Only an audio LiveStream drives the background audio button; pausing clears the
			// stored display id and hides the button.
			if (displayType.equals("LiveStream") && liveStreamFragment.isAudioStream()) {
				toggleLiveStream(false, null);
			}
			
			toggleLiveStreamPlayPause(false);
		} else {
			liveStreamFragment.navBarPlayPause("PLAY");
			
			if (displayType.equals("LiveStream") && liveStreamFragment.isAudioStream()) {
				toggleLiveStream(true, topDisplay.getDisplayID());
			}

			// The nav icon switches to pause only when the fragment says so; otherwise it keeps
			// its current image.
			if (liveStreamFragment.shouldShowPause()) {
				toggleLiveStreamPlayPause(true);					
			} 
		}		
	}
	
	public void toggleLiveStreamPlayPause(boolean bIsPlaying) {
		if(bIsPlaying) {
			((ImageView)findViewById(R.id.play_pause_img)).setImageResource(R.drawable.ic_media_pause);			
		} else {
			((ImageView)findViewById(R.id.play_pause_img)).setImageResource(R.drawable.ic_media_play);			
		}
	}

	/*
	 * Set the Background Audio Button Hidden/Visible
	 * 
	 * Store the containing displayId that would be queued to launch the livestream.
	 */
	public void toggleLiveStream(boolean bIsPlaying, String displayID) {
		if(bIsPlaying == true) {
			// onBackgroundAudioClicked later reopens the display with this stored id; null hides
			// the button.
			mApp.setBackgroundAudioDisplayID(displayID);
			findViewById(R.id.background_audio_btn).setVisibility(View.VISIBLE);
		} else {
			mApp.setBackgroundAudioDisplayID(null);
			findViewById(R.id.background_audio_btn).setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Handles the sharing of the app itself.
	 * 
	 * @param view
	 */
	public void onShareAppClicked(View view) {
		
		
		ArrayList<String> shareList = new ArrayList<String>();
		shareList.add("Facebook");
		shareList.add("Twitter");
		
		try {
			boolean hasSMS = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

			if (hasSMS) {
				shareList.add("SMS");
			}

			PackageManager pm = getPackageManager();
			Intent e = new Intent(Intent.ACTION_SEND);
			e.setType("text/html");

			List<ResolveInfo> emailers = pm.queryIntentActivities(e, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);

			if (emailers.size() > 0) {
				shareList.add("Email");
			}
		} catch(Exception e) {
			shareList.add("SMS");
			shareList.add("Email");
		}
		final CharSequence[] items = shareList.toArray(new CharSequence[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int itemIdx) {
		    	TreeMap<String, String> params = new  TreeMap<String, String>();
		        if (items[itemIdx].equals("Email")) {
		
					shareViaEmail(
							String.format("Sharing the %s Mobile App", mAppName),
							String.format("Download the %s mobile app here: %s", mAppName, mApp.getAppStoreUrl()));
					params.put("type", "Email");
				} else if (items[itemIdx].equals("Facebook")) {
					
					// Share link only
					shareViaFacebook(mApp.getAppStoreUrl(), 
							String.format("The %s mobile app is great. You should try it.", mAppName), 
							String.format("Download the %s mobile app.", mAppName), null, null);
					
					params.put("type", "Facebook");
				} else if (items[itemIdx].equals("Twitter")) {
					
					shareViaTwitter(
							String.format("The %s mobile app is great. Download it here: %s", mAppName, StringUtility.bitlyShorten(mApp.getAppStoreUrl())));
					
					params.put("type", "Twitter");
				} else if (items[itemIdx].equals("SMS")) {
					
					shareViaSMS(String.format("Sharing the %s mobile app. Download it here: %s", mAppName, StringUtility.bitlyShorten(mApp.getAppStoreUrl())));

					params.put("type", "SMS");
				}
				
				/*
				 * Lets track which option the user used.
				 */
				mApp.getUsageTrackingHandler().onShare("APP_SHARED", params);
				
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent intent) {
		
		switch (requestCode) {
			// Results from the deals locations screen are dropped here.
			case ACTIVITY_DEALS_LOCATIONS:
				break;
			// Results for this request code go only to the Facebook session, not to super.
			case 32665:
				// Facebook authorization result
				mFacebook.authorizeCallback(requestCode, resultCode, intent);
				break;
		    default: 
		    	super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	private void toggleSplashImageView(boolean bIsVisible) {		
		ImageView splashImageView = (ImageView)findViewById(R.id.main_splash_img);		
		if (splashImageView != null) {
			splashImageView.setVisibility(bIsVisible ? View.VISIBLE : View.GONE);
		}
		
		/*
		 * Dismiss progress dialog.
		 */
		if (mProgressDialog != null) {
			// Every call also closes the progress dialog; a failure to dismiss is ignored.
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				
			}
		}
	}
	
	public String getVDIStackBreadcrumbs (String currentAction) {
		String breadCrumbs = "";
		ViewDisplayIntent vdi;
		// Entries without a manifest display are skipped. A stack of [News, a type-only entry,
		// Weather] with action Share gives "News:Weather:Share"; an empty stack with a null action
		// gives "".
		for(Iterator<ViewDisplayIntent> it = mVDIStack.iterator(); it.hasNext(); ){
			vdi = it.next();
			
			ManifestDisplay display = vdi.getManifestDisplay();
			
			if (display != null) {
				breadCrumbs = breadCrumbs + (StringUtils.isEmpty(breadCrumbs)?"":":") + display.getName();
			}
		}
		
		if (currentAction != null) {
			breadCrumbs = breadCrumbs + (StringUtils.isEmpty(breadCrumbs)?"":":") + currentAction;
		}
		
		return breadCrumbs;
	}
	
	public int loadDisplayHierarchy(String viewableDisplayId, ArrayList<ManifestDisplay> displays) {
		
	     for (int ctr = 0; ctr < displays.size(); ctr++) {
	    	 ManifestDisplay display = displays.get(ctr);
	    	 
	    	 HashMap<String,String> params = new HashMap<String,String>();
	    	 params.put("NO_DIALOG", "true");
	    	 
	    	 // Set the display ID as a param
	    	 params.put("DisplayID", display.getDisplayID());
	    	 
	    	 // ChannelID is added only for the element that matches viewableDisplayId, and only
	    	 // when that element is a StoryList.
	    	 if (viewableDisplayId.equals(display.getDisplayID())) {
	    		 if (display.getDisplayType().equals("StoryList")) {
		    		 params.put("ChannelID", display.getSettings().getSettings().get("ChannelID"));
	    		 }
	    	 }
	    	 
	    	 // First item should be tab root or sub display.
	    	 if (ctr == 0) {
	    		 setRootDisplay(display.getDisplayID(), params);
	    	 } else {
	    		 // Later elements are automated pushes, so the one-second tap guard in
	    		 // delayMultitouch never drops them.
	    		 pushDisplay(display.getDisplayID(), true, params);
	    	 }
	     }
	     
	     // Returns how many displays were in the list, which is the number of loads requested.
	     return displays.size();
	}
	
	public void setRootDisplayTabSelection(String destDisplay) {
		
		// 4 is the position of the More icon while TAB_BAR_MAX_ITEMS is 4: tabs 0 to 3 come first,
		// and More is appended after them. The scrolling tab bar has no More icon.
		int idx = 4;
		
		// Default to the More tab when no display is given.
		if (destDisplay != null) {
			idx = mApp.getAppManifest().getRootDisplayIndex(destDisplay);
		} 
		mTabBar.selectTab(idx, false);
	}

	public ArrayList<ManifestDisplay> getDisplayHierarchy(String destDisplay) {
		ArrayList<ManifestDisplay> displays= new ArrayList<ManifestDisplay>();
		ManifestDisplay display = mApp.getAppManifest().findDisplayID(destDisplay);
		
		// Add destination to return list
		displays.add(display);
		
		// Walks parent ids up to the root, inserting each at the front, so the list runs root
		// first and destination last.
		while (display.getParentDisplayId() != null) {
			display = mApp.getAppManifest().findDisplayID(display.getParentDisplayId());
			displays.add(0, display);
		}	
		
		// Roots past the fixed tabs live in the More grid, so a More entry with a null id goes in
		// front. With TAB_BAR_MAX_ITEMS at 4, destination Local under root News at index 5 gives
		// [More, News, Local].
		if (TAB_BAR_MAX_ITEMS != -1 && mApp.getAppManifest().getRootDisplayIndex(display.getDisplayID()) >= TAB_BAR_MAX_ITEMS) {
			ManifestDisplay moreDisplay = new ManifestDisplay();
			moreDisplay.setDisplayID(null);
			moreDisplay.setName("MoreScreen");
			moreDisplay.setDisplayType("More");
			displays.add(0, moreDisplay);
		}
		
		return displays;
    }
	
	/**
	 * Plays background audio when the BackgroundAudioDisplayID param is present in the intent.
	 * Mimic the press of the BackgroundAudio button but change currently selected tab first.
	 */
	public void checkForBackgroundAudioParams() {
		// getIntent() keeps returning the launch intent. While it carries this extra, onResume
		// replays it after every restart.
		if (getIntent().getStringExtra("BackgroundAudioDisplayID") != null) {
			mApp.setBackgroundAudioDisplayID(getIntent().getStringExtra("BackgroundAudioDisplayID"));
			onBackgroundAudioClicked(null);
		}
	}
	
	public void checkForRunningWidgets() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		NSDatabase db = null;
		
		try {
			// Alarms are set only while NSTempWidget has no alarm manager stored.
			if (NSTempWidget.alarmManager == null) {
				db = new NSDatabase(this);
				ArrayList<DBWidgetItem> allWidgetItems = db.retrieveAllAppWidgets();
	
					for(DBWidgetItem widgetItem:allWidgetItems) {
					
						Intent updateService = new Intent(this, NSTempWidget.UpdateService.class);
						updateService.putExtra("AppID", widgetItem.getAppId());
						updateService.putExtra("WIDGET_TYPE", widgetItem.getType());
						updateService.putExtra("WIDGET_TYPE_ID", widgetItem.getNsWidgetId());
						updateService.putExtra("WidgetId", widgetItem.getAppWidgetId());
		
						// Using the widget id as request code keeps each widget's PendingIntent
						// separate. FLAG_UPDATE_CURRENT replaces the extras of one already
						// pending.
						PendingIntent pending = PendingIntent.getService(this, widgetItem.getAppWidgetId(), updateService, PendingIntent.FLAG_UPDATE_CURRENT );			
						Calendar cal = Calendar.getInstance();
		
						// The start time is the top of the current hour, already past, so
						// AlarmManager fires the first update at once. After that it repeats every
						// 1000*60*2 = 120000 ms, two minutes. RTC alarms do not wake a sleeping
						// device.
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						NSTempWidget.saveAlarmManagerPendingIntent(alarmManager, pending, widgetItem.getAppWidgetId());
						
						alarmManager.setRepeating(AlarmManager.RTC, cal.getTime().getTime(), 1000*60*2, pending);  		
					}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { 
				// A failed close is ignored, including when db was never opened.
				db.closeAll();
				} catch(Exception e){}
		}
	}
	
	/**
	 * Redirect to a display when the WIDGET_TYPE param is present in the intent.
	 * Mimic the press of the Tabbar button yet circumvent the tabbar
	 */
	public void checkForWidgetLaunchParams() {
		
		if (getIntent().getStringExtra("WIDGET_TYPE") != null) {
			Intent widgetIntent = getIntent();
			
			ManifestDisplay destDisplay = null;
			String destDisplayID = null;
		
			if (widgetIntent.getStringExtra("WIDGET_TYPE").equals("NEWS")) {
				
				destDisplayID = widgetIntent.getStringExtra("NEWS_DISPLAY_ID");
				
				if (destDisplayID != null) {
					 destDisplay = mApp.getAppManifest().findDisplayID(destDisplayID);
				}
				
				// Assign the next rendered destination as selected for the root tab bar
				if (destDisplay != null) {
					setRootDisplayTabSelection((getDisplayHierarchy(destDisplayID).get(0)).getDisplayID());
				}
				
				// An action starting with StoryItem_ opens that story by type, rooted under the
				// news display. It needs a resolved destination.
				if (widgetIntent.getAction().startsWith("StoryItem_") && destDisplay != null) {
					HashMap<String,String> params = new HashMap<String,String>();			 
					 
					params.put("ChannelItemTitle", widgetIntent.getStringExtra("ChannelItemTitle"));
					params.put("ChannelID", widgetIntent.getStringExtra("ChannelID"));
					params.put("ChannelItemIndex", widgetIntent.getStringExtra("ChannelItemIndex"));
					params.put("ByLineLabel", widgetIntent.getStringExtra("ByLineLabel"));
					params.put("DisplayRSSImage", widgetIntent.getStringExtra("DisplayRSSImage"));
					 
					setRootDisplayType("Story", params, destDisplay);						 
				} else {
			 		HashMap<String,String> params = new HashMap<String,String>();
			 		 
			 		/**
			 		 * Launch the first display as default.
			 		 */
			 		if (destDisplay == null) {
			 			// With no usable id, the first manifest display opens; the manifest is
			 			// expected to hold at least one.
			 			destDisplay = mApp.getAppManifest().getDisplays().get(0);
			 			destDisplayID = destDisplay.getDisplayID();
			 		}
			 		// Set the display ID as a param
			 		params.put("DisplayID", destDisplayID);
					 
			 		// Handle State Display Change in StoryList Display.
			 		if (destDisplay.getDisplayType().equals("StoryList")) {
				 		 params.put("ChannelID", destDisplay.getSettings().getSettings().get("ChannelID"));
			 		}
			 		
			 		setRootDisplay(destDisplayID, params);
				}
			/**
			 * Redirect to the weather display.
			 */
			} else if (widgetIntent.getStringExtra("WIDGET_TYPE").equals("WEATHER_WIDGET")) {
				
				if (widgetIntent.getStringExtra("WEATHER_DISPLAY_ID") != null) {
					destDisplay = mApp.getAppManifest().findDisplayID(widgetIntent.getStringExtra("WEATHER_DISPLAY_ID"));
				}
				
				// Falls back to the first BelviLia display, then to the first display in the
				// manifest.
				if (destDisplay == null) {
					 destDisplay = mApp.getAppManifest().findDisplayOfType("BelviLia");
				}
				
				if (destDisplay != null) {
					setRootDisplay(destDisplay.getDisplayID());
				} else {
					// A last chance resolution that checks the first display in the manifest.
					setRootDisplay(mApp.getAppManifest().getDisplays().get(0).getDisplayID());
				}
				
			}
		}
	}
	
	/**
	 * Whether the intent carries a BackgroundAudioDisplayID param.
	 */
	private boolean hasBackgroundAudioParams() {
		return (getIntent().getStringExtra("BackgroundAudioDisplayID") != null ? true : false);
	}
	
	/**
	 * Whether the intent carries a WIDGET_TYPE param.
	 */
	private boolean hasWidgetParams() {
		return (getIntent().getStringExtra("WIDGET_TYPE") != null ? true : false);
	}
	
	private ManifestDisplay getAdManifestDisplay() {
		// Get and compare the current manifest display and its parent.
		ViewDisplayIntent topVDI = mVDIStack.peek();
		
		// A display pushed by type has no manifest display, so its parent supplies the ad zone.
		// Otherwise the top display itself is used.
		ManifestDisplay topDisplay = topVDI.getManifestDisplay();
		ManifestDisplay parentDisplay = null;
		ManifestDisplay displayForAdZone = null;
		
		if (topDisplay == null) {
			parentDisplay = topVDI.getParentDisplay();
		}
		
		if (topDisplay == null) {
			displayForAdZone = parentDisplay;
		} else if (topDisplay != null && StringUtility.isNullOrEmpty(topDisplay.getMOceanZoneID()) && parentDisplay != null) {
			displayForAdZone = parentDisplay;
		} else {
			displayForAdZone = topDisplay;
		}
		
		return displayForAdZone;
	}
	
	
	/**
	 * Look through the adstrat for the first mOcean item.
	 * Initialize the zone to that item's default zone.
	 * Swap out that variable with another if the display is configured.
	 */
	private String getDefaultAdNetworkZone(ManifestDisplay displayForAdZone) {
		String adZone = null;
		
		// The first mOceanAds item is cached for the life of the activity; a later ad strategy
		// reload does not replace it.
		if (mOceanAdStrategyItem == null) {
			AdStrategy adStrategy = mApp.getAppManifest().getAdStrategy();
			if (adStrategy.size() > 0) {
				for (AdStrategyItem adItem : adStrategy) {
					/*
					 * This is the first item of the targeted type.
					 */
					if (adItem.getType().equals("mOceanAds")) {
						mOceanAdStrategyItem = adItem;
						break;
					}
				}
			}
		}
		
		if (mOceanAdStrategyItem != null) {
			adZone = mOceanAdStrategyItem.getZoneID();
			if (displayForAdZone != null) {
				// see if the adzone needs to be changed from default
				try {
					// A display with its own zone overrides the default. The method returns null
					// when no mOceanAds item exists.
					if (StringUtils.isEmpty(displayForAdZone.getMOceanZoneID())) {
						Log.i(TAG,displayForAdZone.getName() + " Switch to DEFAULT adZone=" + adZone);
					} else {
						adZone = displayForAdZone.getMOceanZoneID();
						Log.i(TAG,displayForAdZone.getName() + " Switch to adZone=" + adZone);
					}
				} catch (Exception e) {
					// Consume but indicate a console warning.
					Log.i(TAG,"Error trying to peek at the stack: "+e.getMessage());
				}
			}
		}
		return adZone;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.close) {
			finish();
		} else if (item.getItemId() == R.id.reload) {
						
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Refresh Data");
			adb.setMessage("Are you sure you want to refresh the application data? "
					+ "This will clear cache and reload data.");

			adb.setPositiveButton("Yes", new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dlg, int arg) {
					// Reset all data caches & UI
					mApp.getDataCache().clearCache(true);
					
					// Runs after the caches are cleared, and rebuilds the display stack and
					// listeners from scratch.
					initialize(false);
				}
			});

			adb.setNegativeButton("No", new AlertDialog.OnClickListener() {

				public void onClick(DialogInterface dlg, int arg) {
				}
			});

			adb.show();
		}
		
		return true;
	}

	
	/**
	 * Evaluates the number of items on the stack
	 * @return boolean
	 */
	public boolean atRootDisplay() {
		boolean retVal = true;
		// A null stack counts as root: the exception is caught and true is returned.
		try {
			if (mVDIStack.size() > 1) {
				retVal = false;
			}
		} catch (Exception e) {}
		
		return retVal;
	}
	
	private ViewDisplayIntent buildVDIandLoadFragment(String displayID, Map<String, String> params, boolean saveFragmentState, boolean addToBackStack) {
		/*
		 * Check for an override to the destination display for AdPay Ad's configured directly to an AdPayMenu display.
		 */
		if (displayID != null) {
			ManifestDisplay display = mApp.getAppManifest().findDisplayID(displayID);
			
			// The radar activity opens on top, using the first saved location, while the
			// BelviLia fragment still loads below it. This is skipped during a restart
			// relaunch, so returning to the app does not reopen the radar.
			if (display.getDisplayType().equals("BelviLia") && !mRefreshManifestDisplay) {
				if ("Radar".equals(display.getSettings().getSettings().get("OnOpen")) && mApp.hasGoogleMapLibrary()) {
					Location weatherLocation = mApp.getLocations().get(0);
					
					TreeMap<String, String> flurryParams = new TreeMap<String, String>();
					flurryParams.put("location id", weatherLocation.getLocationID());
					flurryParams.put("location name", weatherLocation.getFormattedName());
					FlurryAgent.onEvent("Weather Radar", flurryParams);
					FlurryAgent.onPageView();
					
					// Suppress the splash page on the next resume
					mApp.setNoSplashResume(true);
					
					Intent weatherIntent = new Intent(this, WxCRadarActivity.class);
					weatherIntent.putExtra("LocationID", weatherLocation.getLocationID());
					weatherIntent.putExtra("DisplayName", "Radar");
					startActivity(weatherIntent);
				}
			} else if (display.getDisplayType().equals("AdPayMenu") && display.getChildDisplays().size() == 1) {
				// An AdPayMenu with exactly one child opens that child directly, and the caller's
				// params are dropped.
				displayID = display.getChildDisplays().get(0).getDisplayID();
				params = null;
			}
		}
		
		/*
		 * Continue building intent/vdi for the fragment.
		 */
		ViewDisplayIntent vdi = makeVDIForDisplayID(displayID, params);

		Map<String, String> displayParams = new HashMap<String, String>();
		if (vdi.getManifestDisplay().getSettings() != null) {
			displayParams = vdi.getManifestDisplay().getSettings().getSettings();
		}

		// params is the same map the VDI was built with, so DisplayID, NewFragment and the merged
		// display settings all end up in vdi.getParams(). When params was null, the new map is not
		// held by the VDI, whose params stay null.
		if (params == null) {
			params = new HashMap<String, String>();
		}

		// For the More screen displayID is null, so a null DisplayID is stored.
		params.put("DisplayID", displayID);

		/*
		 * Only mark the fragment as new when not refreshing the top display.
		 */
		if (mRefreshManifestDisplay == false) {
			/*
			 * Add the new fragment keyword.
			 */
			params.put("NewFragment", "true");
		}

		loadFragment(vdi.getManifestDisplay(), params, displayParams, saveFragmentState, addToBackStack);
		
		return vdi;
	}
	
	/**
	 * Method used to setup the root display 
	 */
	public void setRootDisplayType(String displayType, HashMap<String, String> params, ManifestDisplay parentDisplay) {

		// parentDisplay must not be null, because its id is read before the later null check.
		mApp.setRootDisplay(parentDisplay.getDisplayID());

		// Clear the fragment stack.
		unloadFragmentStack();

		ViewDisplayIntent vdi = makeVDIForDisplayType(displayType, params);
		
		if (parentDisplay != null) {
			vdi.setParentDisplay(parentDisplay);
		}

		Map<String, String> displayParams = new HashMap<String, String>();
		
		if (params == null) {
			params = new HashMap<String, String>();
		}
		
		/*
		 * Record the display type
		 */
		params.put("DisplayType", displayType);
		
		vdi.setParams(params);

		ManifestDisplay dummyDisplay = new ManifestDisplay();
		dummyDisplay.setDisplayType(displayType);

		loadFragment(dummyDisplay, params, displayParams, false, false);

		if (vdi != null) {
			setRootVDI(vdi);
		}
		
	}
	
	/**
	 * Method used to setup the root display 
	 */
	public void setRootDisplay(String displayID) {
		setRootDisplay(displayID, null);
	}
	
	/**
	 * Method used to setup the root display 
	 */
	public void setRootDisplay(String displayID, HashMap<String, String> params) {
  		// Remember the displayID for navBar play button reference
		mApp.setRootDisplay(displayID);
		
		// Clear the fragment stack.
		unloadFragmentStack();
		
		// Root loads replace the container's fragment without a back-stack entry. setRootVDI then
		// makes this the only stack entry.
		ViewDisplayIntent vdi = buildVDIandLoadFragment(displayID, params, false, false);
		
		if (vdi != null) {
			setRootVDI(vdi);
		}
	}
	
	private void unloadFragmentStack() {
		// Pops every back-stack entry; nothing is popped once the activity is finishing.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	private void loadFragment(ManifestDisplay display,  Map<String, String> params, Map<String, String> displayParams, boolean saveFragmentState, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(	R.anim.fragment_slide_left_enter,
								R.anim.fragment_slide_left_exit,
								R.anim.fragment_slide_left_enter,
								R.anim.fragment_slide_left_exit);
								
		
		// add keeps the previous fragment in the container under the new one, so its state
		// survives the return; replace removes it.
		if (saveFragmentState) {
			ft.add(R.id.displayViewContainer, buildFragmentDisplay(display.getDisplayType(), params, displayParams));

		} else {
			ft.replace(R.id.displayViewContainer, buildFragmentDisplay(display.getDisplayType(), params, displayParams));
		}
		
		// Only loads added to the back stack can be undone by popBackStack in popVDI. commit is
		// asynchronous, so findFragmentById straight after may still return the old fragment.
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		
		// Commits the transaction asynchronously
	    ft.commit();
	}
	
	/**
	 * If the iconGrid is being requested by the natural calls and not displaying a custom menuType,
	 * swap the menuType out for the custom iconGrid.
	 */
	private Fragment buildFragmentDisplay(String displayType, Map<String, String> params, Map<String, String> displayParams) {
		
		// IconGridView swaps only Menu and AdPayMenu for their grid variants.
		if ("IconGridView".equals(displayParams.get("DisplayMode"))) {
			
			if (displayType.equals("Menu")) {
				displayType = "MenuGrid";
			}
			
			if (displayType.equals("AdPayMenu")) {
				displayType = "AdPayMenuGrid";
			}
		} else if (mApp.getAppManifest().getSettings().get("Misc") != null && "More".equals(displayType)) {
			
			// ListView swaps More for MoreList. DisplayType More is then written into the display
			// settings map, so the entry still reads as More.
			if ("ListView".equals(mApp.getAppManifest().getSettings().get("Misc").get("MoreDisplayMode"))) {
				/*
				 * Use the list variant of the More display.
				 */
				displayType = "MoreList";
				
				/*
				 * Set the display type param value for consistency.
				 */
				displayParams.put("DisplayType", "More");
			}
		}
		
		/*
		 * Look up the fragment for the display type.
		 */
		Fragment newFragment = mApp.retrieveFragementDisplay(displayType);
		
		if (newFragment != null) {

			Bundle fragmentBundle = new Bundle();

			/*
			 * Load the display specific args first and the display type specific args second in the iteration.
			 * Both are loaded into params.
			 */
			if (displayParams != null) {
				// Display settings are copied into params first and overwrite keys of the same
				// name; the merged map is what the fragment receives. Settings {Title: A} over
				// params {Title: B, DisplayID: 7} give {Title: A, DisplayID: 7}.
				Iterator iter = displayParams.entrySet().iterator();

				while (iter.hasNext()) {

					Map.Entry pairs = (Map.Entry) iter.next();

					String key = (String) pairs.getKey();
					String value = (String) pairs.getValue();
					
					params.put(key, value);
				}
			}

			if (params != null) {
				Iterator iter = params.entrySet().iterator();

				while (iter.hasNext()) {

					Map.Entry pairs = (Map.Entry) iter.next();

					String key = (String) pairs.getKey();
					String value = (String) pairs.getValue();

					// Every value goes into the Bundle as a string argument.
					fragmentBundle.putString(key, value);
				}
			}

			newFragment.setArguments(fragmentBundle);

		}
		
		return newFragment;
	}
	
	private boolean delayMultitouch() {
		boolean bIsLessThanOneSec = false;
		long manualPushTime = new Date().getTime();

		// A push within 1000 ms of the last accepted one is dropped, and the time moves only on
		// accepted pushes. With pushes at 0, 600 and 1100 ms, the second is dropped and the third
		// accepted. The first push always passes, because the last time starts at 0.
		if ((manualPushTime - mLastManualPushTime) < 1000) {
			bIsLessThanOneSec = true;
		} else {
			mLastManualPushTime = manualPushTime;
		}

		return bIsLessThanOneSec;
	}

	public void pushDisplay(String displayID) {
		pushDisplay(displayID, false, null);		
	}
	
	public void pushDisplay(String displayID, Map<String, String> params) {
		pushDisplay(displayID, false, params);		
	}
	
	public void pushDisplay(String displayID, boolean bIsAutomated, Map<String, String> params) {
		pushDisplay(displayID, bIsAutomated, params, false);
	}
	
	public void pushDisplay(String displayID, boolean bIsAutomated, Map<String, String> params, boolean saveFragmentState) {
		// Automated pushes skip the tap guard.
		if (bIsAutomated || !delayMultitouch()) {
			ViewDisplayIntent vdi = buildVDIandLoadFragment(displayID, params, saveFragmentState, true);

			if (vdi != null) {
				/*
				 * Display this in the right orientation.
				 */
				setScreenOrientation(vdi.getManifestDisplay().getDisplayType());
				
				if(vdi.getManifestDisplay().getDisplayType().equalsIgnoreCase("Deals") &&
						!StringUtility.isNullOrEmpty(mApp.getDealsAdZone())){
					Button locationSelectButton = (Button)(findViewById(R.id.nav_editlocation_btn));
					locationSelectButton.setText((mApp.getDealsAdZone()));					
				}
				
				pushVDI(vdi);

				/**
				 * Check for AutoAdvance parameters.
				 */
				if (vdi.getParams() != null) {
					// AutoAdvanceDisplayID is seen only when the caller passed a params map, since
					// that is the map the VDI keeps and the display settings are merged into. The
					// chained push is automated, so the tap guard cannot drop it.
					String autoAdvanceDisplayID = vdi.getParams().get("AutoAdvanceDisplayID");
					if (autoAdvanceDisplayID != null) {
						// Call queue push with no delay
						pushDisplay(autoAdvanceDisplayID, true, null);
					}
					
				}

			}
		}
	}
	
	/**
	 * Internal display passes null for the parent.
	 */
	public void pushDisplayType(String displayType, Map<String, String> parameters) {
		pushDisplayType(displayType, parameters, null);
	}
	
	/**
	 * Supports ad displays which set a parent.
	 */
	public void pushDisplayType(String displayType, Map<String, String> parameters, ManifestDisplay parentDisplay) {
		pushDisplayType(displayType, parameters, parentDisplay, false);
	}
	
	public void pushDisplayType(String displayType, Map<String, String> parameters, ManifestDisplay parentDisplay, boolean saveFragmentState) {
		pushDisplayType(displayType, parameters, parentDisplay, saveFragmentState, false);
	}
	
	public void pushDisplayType(String displayType, Map<String, String> parameters, ManifestDisplay parentDisplay, boolean saveFragmentState, boolean bIsAutomated) {

		// Only types registered in getDisplayTypeClasses load; any other type shows the
		// not-supported dialog.
		if ( mApp.getDisplayTypeClasses().get(displayType) != null ) {
			// Prevent double clicks
			if (bIsAutomated || !delayMultitouch()) {
				ViewDisplayIntent vdi = makeVDIForDisplayType(displayType, parameters);

				/*
				 * Set the parent display during ad display calls since one cannot be resolved.
				 */
				if (parentDisplay != null) {
					vdi.setParentDisplay(parentDisplay);
				}

				Map<String, String> displayParams = new HashMap<String, String>();

				if (parameters == null) {
					parameters = new HashMap<String, String>();
				}
				
				/*
				 * Record the display type
				 */
				parameters.put("DisplayType", displayType);

				// updateUI, popVDI and onResume use this DisplayType param to identify a
				// type-pushed entry, which has no manifest display.
				vdi.setParams(parameters);

				ManifestDisplay dummyDisplay = new ManifestDisplay();
				dummyDisplay.setDisplayType(displayType);

				// Type displays always get a back-stack entry so that popVDI can undo them.
				loadFragment(dummyDisplay, parameters, displayParams, saveFragmentState, true);
				
				/*
				 * Display this in the right orientation.
				 */
				setScreenOrientation(displayType);

				if (vdi != null) {
					pushVDI(vdi);
				}
			}
		} else {
			// Tell the user the display type is not supported
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Screen not supported");
	        builder.setMessage("The screen you requested is not currently supported on this device due to device limitations.");
	        builder.setCancelable(true);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialogInterface, int i){
	                // Do nothing but close the dialog
	                dialogInterface.dismiss();
	            }
	        });
	        
	        builder.show();

		}
	}
	
	public void setScreenOrientation(String displayType) {
		/*
		 * Display this in the right orientation.
		 */
		int activeScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// Only these four types may rotate; everything else is locked to portrait, including a
		// null type.
		if (displayType != null && (displayType.equals("UGC") || displayType.equals("Feedback") || displayType.equals("MediaPlayer") || displayType.equals("AdPayAdd"))) {
			activeScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		setRequestedOrientation(activeScreenOrientation);
	}
	
	public void popDisplay() {
		popVDI();
	}	
	
	public void reload() {
		// First, clear UI elements from view
		resetUI();
		
		// Second, reload UI elements from scratch
		boolean taskNotStarted = true;
		// Waits up to three seconds, one per try, for a running task to finish. If it is still
		// running after the third try, no new task starts. The wait blocks the calling thread.
		for (int cnt = 0; cnt < 3 && taskNotStarted; cnt++) {
			if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			} else {
				taskNotStarted = false;
				// The no-argument task does a full load: neither refreshing nor splash-only.
				task = new AsyncLoadTask();
				task.execute();
			}
		}
	}
	
	private ViewDisplayIntent makeVDIForDisplayID(String displayID, Map<String, String> params) {
		ViewDisplayIntent vdi = null;
		// A null id builds the More screen with the More ad zone. The display is its own parent,
		// so ads resolve a zone for it.
		if (displayID == null) {
			try {
				ManifestDisplay moreDisplay = new ManifestDisplay();
				if(mOceanAdStrategyItem != null){
				   moreDisplay.setMOceanZoneID(mOceanAdStrategyItem.getMoreZoneId());
				}
				moreDisplay.setName("MoreScreen");
				moreDisplay.setDisplayType("More");
				
				vdi = new ViewDisplayIntent(moreDisplay, null);
				
				/*
				 * Set the parent display for more item for ad rendering purposes.
				 */
				vdi.setParentDisplay(moreDisplay);
			}
			catch(Exception e) {
				Log.i(TAG,"Could not set More ad zone parent display. Possible cause is no Ad Strategy enabled");
			}
		} else {
			try {
				ManifestDisplay destDisplay = mApp.getAppManifest().findDisplayID(displayID);
				vdi = new ViewDisplayIntent(destDisplay, params);
			}
			catch(Exception e) {
				// Errors are logged, and null is returned.
				Log.i(TAG,"Encountered an exception while trying to build intent: " + e.getMessage());
			}
		}
		return vdi;
	}
	
	private boolean shouldDisplayRefresh(ManifestDisplay display) {
		boolean retVal = false;

		if (display != null) {
			// Returns true on the first channel whose cached feed is no longer valid. For
			// MultiCat, each child's channel is checked.
			if ("MultiCat".equals(display.getDisplayType())) {
				for (ManifestDisplay childDisplay : display.getChildDisplays()) {
					String channelID = childDisplay.getSettings().getSettings().get("ChannelID");
					
					if (channelID != null) {
						RssChannel rssChannel = mApp.getAppManifest().getChannels().get(channelID);
						if (!mApp.getDataCache().isURLDataCacheValid(rssChannel.getCdnUrlFormat())) {
							retVal = true;
							return retVal;
						}
					}
				}
			} else if ("StoryList".equals(display.getDisplayType())) {
				
				String channelID = display.getSettings().getSettings().get("ChannelID");
				
				if (channelID != null) {
					RssChannel rssChannel = mApp.getAppManifest().getChannels().get(channelID);
					if (!mApp.getDataCache().isURLDataCacheValid(rssChannel.getCdnUrlFormat())) {
						retVal = true;
						return retVal;
					}
				}				
			}
		}

		return retVal;
	}
	
	private void cleanUpCachedDisplayFeeds(ManifestDisplay display) {

		if (display != null) {
			if ("MultiCat".equals(display.getDisplayType())) {
				for (ManifestDisplay childDisplay : display.getChildDisplays()) {
					String channelID = childDisplay.getSettings().getSettings().get("ChannelID");
					if (channelID != null) {
						RssChannel rssChannel = mApp.getAppManifest().getChannels().get(channelID);
						mApp.getDataCache().cleanURLFromCache(rssChannel.getCdnUrlFormat());
					}
				}
			} else if ("StoryList".equals(display.getDisplayType())) {

				String channelID = display.getSettings().getSettings().get("ChannelID");
				if (channelID != null) {
					RssChannel rssChannel = mApp.getAppManifest().getChannels().get(channelID);
					mApp.getDataCache().cleanURLFromCache(rssChannel.getCdnUrlFormat());
				}
			}
		}
	}
	
	private ViewDisplayIntent makeVDIForDisplayType(String displayType, Map<String, String> parameters) {

		ViewDisplayIntent vdi = null;
		vdi = new ViewDisplayIntent(null, parameters);
		
		return vdi;
	}
	
	private ManifestDisplay getTopManifestDisplay() {
		ManifestDisplay display;
		
		if (mVDIStack.size() == 0) {
			display = null;
		} else {
			ViewDisplayIntent vdi = mVDIStack.lastElement();
			display = vdi.getManifestDisplay();
		}
		
		return display;
	}
	
	private void setRootVDI(ViewDisplayIntent vdi) {
		// popAllVDI already runs updateUI on the empty stack before this push updates it again.
		popAllVDI();
		pushVDI(vdi);
	}
	
	public void disableBackButtonIfRoot() {
		Button backButton = (Button) findViewById(R.id.nav_back_btn);
		backButton.setVisibility(View.GONE);
	}
	
	/**
	 * Enables/disables the 'nav_back_btn' view element on MainActivity based on the size of the stack.
	 * Launch the back button enabled if there is more than root and tabview display on the stack.
	 */
	private void updateBackButton() {
		Button backButton = (Button)findViewById(R.id.nav_back_btn);
		backButton.setVisibility(((mVDIStack.size() > 1)?View.VISIBLE:View.GONE));
	}
	
	private void updateTitle(String title) {
		TextView tv = (TextView)findViewById(R.id.nav_title);
		tv.setText(title);
	}
	
	/**
	 * Utility to state whether the background audio service is running.
	 * 
	 * @return boolean running
	 */
	private boolean isBackgroundAudioServiceRunning() {
		boolean retVal = false;
		
		//Load your class name for reference.
		String bundlePath = null;
		try {
			bundlePath = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		} catch (Exception e3) {}
		//Create a loopup to find the correct one
		for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
			    // Matches the service class named package name plus ".MyService"; for package p.q
			    // that is p.q.MyService.
			    if ((bundlePath+".MyService").equals(runningServiceInfo.service.getClassName())) {
			    	retVal = true;
			        break;
			    }
		}
		return retVal;
	}
	
	/**
	 * Show the play/pause button in the given state.
	 */
	public void showPlayPauseButton(String displayButtonType) {	
		// Shows the container first. A value other than PAUSE or PLAY leaves the image as it was.
		findViewById(R.id.play_pause_btn_container).setVisibility(View.VISIBLE);
		
		/*
		 * Set the button image.
		 */
		if ("PAUSE".equals(displayButtonType)) {
			((ImageView)findViewById(R.id.play_pause_img)).setImageResource(R.drawable.ic_media_pause);	
		} else if ("PLAY".equals(displayButtonType)) {
			((ImageView)findViewById(R.id.play_pause_img)).setImageResource(R.drawable.ic_media_play);	
		}
		
	}

	private void updateBranding(String displayType) {
		
		// Story and AdPayAd displays use the branding bar: the audio tease and nav bar are hidden,
		// and the done and share buttons are shown.
		boolean bTeaseRule = displayType != null && (displayType.equals("Story") || displayType.equals("AdPayAd")) ? true : false;
		LinearLayout audioTeaseContainer = (LinearLayout)findViewById(R.id.audio_tease_container);
		Button backgroundAudioButton = (Button)findViewById(R.id.background_audio_btn);
		
		TextView teaseText = (TextView)findViewById(R.id.branding_tease_txt);
		// Show the navbar related to a less rich UI view
		ViewGroup navbarLayout = (ViewGroup) findViewById(R.id.main_navbar);
		
		Button brandingShareButton = (Button)findViewById(R.id.branding_share_btn);
		Button brandingDoneButton = (Button)findViewById(R.id.branding_done_btn);
		// Park the the audioTease by default, it will be enable in this method for special cases based on the rule bools true/false.
		audioTeaseContainer.setVisibility(bTeaseRule?View.GONE:View.VISIBLE);
		
		if (audioTeaseContainer.getVisibility() == View.VISIBLE){
			// If the tease is enabled, toggle the existence of the global audio throughout the app to display or not.
			backgroundAudioButton.setVisibility(mApp.getBackgroundAudioDisplayID() != null?View.VISIBLE:View.GONE);
		}
		
		boolean bShareRule = true;
		if(bTeaseRule && mApp.getSharableItem() != null) {
		}
		
		/*
		 * Toggle the share button.
		 */
		brandingShareButton.setVisibility((!bTeaseRule || !bShareRule)?View.GONE:View.VISIBLE);
		brandingDoneButton.setVisibility((!bTeaseRule)?View.GONE:View.VISIBLE);
		
		navbarLayout.setVisibility(bTeaseRule?View.GONE:View.VISIBLE);
		
		/*
		 * Show the sort button on MultiCat displays
		 */
		boolean bSortRule = (displayType != null && displayType.equals("MultiCat")) ? true : false;
		Button sortButton = (Button)findViewById(R.id.nav_sort_btn);
		sortButton.setVisibility(bSortRule?View.VISIBLE:View.GONE);
		
		/*
		 * Show the nav_save button on the Sort display.
		 */
		boolean bSaveRule = (displayType != null && displayType.equals("Sort")) ? true : false;
		Button saveButton = (Button)findViewById(R.id.nav_save_btn);
		saveButton.setVisibility(bSaveRule?View.VISIBLE:View.GONE);
		
		// Each branding update replaces any listener that enableLocationSaveButton set.
		saveButton.setOnClickListener(new Button.OnClickListener() { 

				@Override
				public void onClick(View view) {
					// Enforce realtime save
					onSaveClicked(view);
				} 
			
		});
		
		/*
		 * Utilize the nav_pause_btn
		 */
		boolean bPlaybackRule = (displayType != null && displayType.equals("LiveStream")) ? true : false;
		View playPauseButton = (View)findViewById(R.id.play_pause_btn_container);
		playPauseButton.setVisibility(bPlaybackRule?View.VISIBLE:View.GONE);
		
		/*
		 * Utilize the nav_editlocation_btn
		 */
		boolean bDealsRule = (displayType != null && displayType.equals("Deals")) ? true : false;
		Button editLocationButton = (Button)findViewById(R.id.nav_editlocation_btn);
		editLocationButton.setVisibility(bDealsRule?View.VISIBLE:View.GONE);
		
		/*
		 * Set the share_btn visibility
		 */
		boolean bAppShareRule = (displayType != null && displayType.equals("AppInfo")) ? true : false;
		Button shareAppButton = (Button)findViewById(R.id.nav_shareapp_btn);
		shareAppButton.setVisibility(bAppShareRule?View.VISIBLE:View.GONE);
		
		/*
		 * Set the setup_btn visibility
		 */
		boolean bAppSetupRule = (displayType != null && displayType.equals("AppAlerts")) ? true : false;
		Button setupButton = (Button)findViewById(R.id.setup_btn);
		setupButton.setVisibility(bAppSetupRule?View.VISIBLE:View.GONE);
		
		/*
		 * Set the update_btn visibility
		 */
		boolean bAlertsSetupRule = (displayType != null && displayType.equals("AlertsSetup")) ? true : false;
		Button updateButton = (Button)findViewById(R.id.update_btn);
		updateButton.setVisibility(bAlertsSetupRule?View.VISIBLE:View.GONE);
		
		/*
		 * Set visibility of top bar add button
		 */
		boolean bAddRule = (displayType != null && (displayType.equals("AdPayClassifieds") || displayType.equals("AdPayMenu"))) ? true : false;
		
		Button addButton = (Button)findViewById(R.id.add_btn);
		
		MapBuilder adPayMap = mApp.getAppManifest().getSettings().get("AdPay");
		
		boolean uploadEnabled = true; 
		// The add button needs PaperID, UploadServiceEndpoint and an EnableUpload value other than
		// "false". The match is case-sensitive, so "False" still enables upload.
		if (adPayMap != null) { 
			if (adPayMap.get("PaperID") != null && adPayMap.get("UploadServiceEndpoint") != null) {
				// Upload must also be explicitly enabled
				if (adPayMap.get("EnableUpload") == null || "false".equals(adPayMap.get("EnableUpload"))) {
					uploadEnabled = false;
				}
			} else {
				uploadEnabled = false;
			}
		} else {
			uploadEnabled = false;
		}
		
		addButton.setVisibility((!bAddRule || !uploadEnabled)?View.GONE:View.VISIBLE);

	}
	
	/**
	 * Show the save button for the Manage Locations display.
	 */
	public void enableLocationSaveButton() {
		getSupportFragmentManager().findFragmentById(R.id.displayViewContainer).getView().findViewById(R.id.notificationCityBtn)
		.setVisibility(View.GONE);
		getSupportFragmentManager().findFragmentById(R.id.displayViewContainer).getView().findViewById(R.id.searchcontainer)
		.setVisibility(View.GONE);
		
		Button saveButton = (Button)findViewById(R.id.nav_save_btn);
		saveButton.setVisibility(View.VISIBLE);
		
		/*
		 * Set the weather notification location at this time.
		 */
		saveButton.setOnClickListener(new Button.OnClickListener() { 

				@Override
				public void onClick(View view) {
					ManageLocationsActivity locFragment = 
							(ManageLocationsActivity)getSupportFragmentManager().findFragmentById(R.id.displayViewContainer);
					if (locFragment != null && locFragment.isVisible()) {
						ListView locList = (ListView)locFragment.getView().findViewById(R.id.item_list);
						ManageLocationsActivity.ActivityAdapter adapter = (ManageLocationsActivity.ActivityAdapter)locList.getAdapter();
						
						/**
					 	 * Update the app value and update the settings database
					 	 */
						if (mApp.getWeatherAlertCity() == null || !mApp.getWeatherAlertCity().equals(adapter.getWeatherAlertCity()) ) {
					 		// The city is saved and sent to the server only when it differs from
					 		// the stored one.
					 		mApp.setWeatherAlertCity(adapter.getWeatherAlertCity());
					 		mApp.setPreferenceValue("WeatherAlertCity", mApp.getWeatherAlertCity(), "NS_AppManifest_cookie");
					 		mApp.updateServerWeatherAlertCity();
						}
						
						locFragment.getView().findViewById(R.id.searchcontainer).setVisibility(View.VISIBLE);
						locFragment.getView().findViewById(R.id.notificationCityBtn).setVisibility(View.VISIBLE);
						
						locFragment.updateLocationList();
						findViewById(R.id.nav_save_btn).setVisibility(View.GONE);
						
					}
				} 
			
		});
	}
	
	public void toggleTabBar(boolean bShow) {
		findViewById(R.id.main_tabbar).setVisibility(bShow?View.VISIBLE:View.GONE);
	}
	
	public void toggleBrandingDoneBtn(boolean bShow) {
		findViewById(R.id.audio_tease_container).setVisibility(bShow?View.GONE:View.VISIBLE);
		findViewById(R.id.branding_done_btn).setVisibility(bShow?View.VISIBLE:View.GONE);
	}
	
	public void toggleTabBrandingAdBars(boolean bShow) {
		int visibility = View.GONE;
		
		ViewDisplayIntent vdi = mVDIStack.peek();
		String displayType = null;
		
		// Check the topDisplays Manifest Type for match
		if (vdi.getManifestDisplay() == null) {
			if (vdi.getParams().get("DisplayType") != null)
				displayType = vdi.getParams().get("DisplayType");
		} else {
			displayType = vdi.getManifestDisplay().getDisplayType();
		}

		// Show the tabbar, except on story displays
		if (bShow){
			// Story displays keep the tab bar hidden even when the bars are shown.
			visibility = displayType.equals("Story")?View.GONE:View.VISIBLE;
		}
		findViewById(R.id.main_tabbar).setVisibility(visibility);
		
		// Show the branding
		visibility = View.GONE;
		if (bShow){
			visibility = View.VISIBLE;
		}
		findViewById(R.id.main_branding).setVisibility(visibility);
		
		// Show the ad
		visibility = View.GONE;
		if (bShow){ 
			visibility = View.VISIBLE;
		}

		findViewById(R.id.main_ad).setVisibility(visibility);
	}
	
	/**
	 * Accepts bShow to display navbar view
	 * @param bShow
	 */
	public void toggleNavBarView(boolean bShow) {
		findViewById(R.id.main_navbar).setVisibility(bShow?View.VISIBLE:View.GONE);
	}
	
	private void updateUI() {
		if (mVDIStack.size() == 0) {
			updateBranding(null);
			updateTitle("");			
		} else {
			// Hide keyboard if currently displayed 
			View v = findViewById(R.id.displayViewContainer);
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the keyboard before the new display shows.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
			ViewDisplayIntent topVDI = mVDIStack.peek();
			ManifestDisplay topDisplay = topVDI.getManifestDisplay();
			ManifestDisplay parentDisplay = null;
			
			if (topDisplay == null) {
				parentDisplay = topVDI.getParentDisplay();
			}
			
			// The More screen clears branding and uses the fixed title More.
			if (topDisplay != null && "MoreScreen".equals(topDisplay.getName())) {
				// Skip updating branding if "more" clicked and instead just update title
				updateBranding(null);
				updateTitle("More");
			} else {
				String displayName = topDisplay==null?"":topDisplay.getName();
				String displayType = topDisplay==null?topVDI.getParams().get("DisplayType"):topDisplay.getDisplayType();
				
				if(topDisplay != null && topDisplay.getDisplayType().equals("LiveStream")) {
					if("Video".equals(topDisplay.getSettings().getSettings().get("StreamType")))
						((ImageView)findViewById(R.id.play_pause_img)).setImageResource(R.drawable.ic_media_play);
				}
				
				if(topVDI.getParams() != null) {
					// A DisplayName param overrides the manifest name, as with Sort or Edit
					// Locations.
					String dynamicDisplayName = topVDI.getParams().get("DisplayName");
					if (dynamicDisplayName != null) {
						displayName = dynamicDisplayName;
					}
				}
			
				updateBranding(displayType);
				updateTitle(displayName);
			}
			
			/*
			 * Refresh the manifest in the background if the cookie has expired.
			 */

			new Thread(new Runnable() {
				
				@Override
				public void run() {

					// Refresh cookie if expired
					if (mApp.getDataSource().isCookieExpired()){
						// Runs off the UI thread on each UI update, and refetches the manifest
						// only when the cookie has expired.
						mApp.getDataSource().retrieveManifest(
								mApp.getDeviceInfo().getDeviceId(), mAppID, true, false);
					}
					
				}
				
			}).start();
			
			// Every stack change requests a new ad.
			refreshAd();	
			
			updateBackButton(); 
			
		}
	}
	
	/**
	 * Utility init for the ad networks that follows complex logic.
	 */
	public void refreshAd(){
		mApp.initAdNetworksFromUI(this);
		
		Thread adThread = new Thread(new Runnable() {

			@Override
			public void run() {				
				boolean lastCallSuccessful = false;
				
				// Prune the tracking of calls to the last 15 if necessary.
				if (mApp.adTracking.size() >= 15){ 
					// Keeps at most 15 request times. At 15 the oldest is dropped before the add,
					// so the size goes 15, 14, 15.
					mApp.adTracking.remove(0);
				}
				
				// Initiate the new view  
				// Update adTracking and active ad network.
				Long kickOffAdRequestMillis = new Long(System.currentTimeMillis());
				mApp.adTracking.add(kickOffAdRequestMillis);
				
				// Use the top of the stack to determine whether we should display an ad
				
				ManifestDisplay displayForAdZone = getAdManifestDisplay();
				
				AdNetwork activeAdNetwork = null;
				// Request an ad unless the display hides ads.
				if(displayForAdZone == null || !displayForAdZone.isHideAd()){
					// A display flagged to hide ads gets no request, and the ad frame is then
					// hidden.
					activeAdNetwork = mApp.initAds(kickOffAdRequestMillis, 
							getDefaultAdNetworkZone(displayForAdZone));
				}
				
				if (activeAdNetwork != null) {
					lastCallSuccessful = true;
				}
				
				// Update the screen with an ad if there is one.
				updateAdSpace(activeAdNetwork, lastCallSuccessful);
			}
		});
		
		// Ignore uncaught exceptions from the ad thread.
		adThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// An exception on the ad thread ends that thread quietly, such as the
			// EmptyStackException that peek throws in getAdManifestDisplay on an empty stack.
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				// Do nothing.
			}
		});
		
		// Start the thread to render an ad.
		adThread.start();
		
		
	}
	
	private void updateAdSpace(final AdNetwork adNetwork, final boolean lastCallSuccessful) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				
				View v = null;
				if (adNetwork != null) {

					v = adNetwork.renderAdContent(MainActivity.this, adNetwork.getAdContent());
				}

				LinearLayout adFrame = (LinearLayout) findViewById(R.id.main_ad);
				// The old ad is always removed first; a failed request hides the frame.
				adFrame.removeAllViews();
				try {
					if (lastCallSuccessful) {
						adFrame.setVisibility(View.VISIBLE);
						// The height of 50 is in raw pixels, as LayoutParams takes them.
						adFrame.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50));
					} else {
						adFrame.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					Log.e("AD PLACEMENT", "Issue loading ad into ad space(MainActivity): " + e.getMessage());
				}
			}
		});
	}
	
	private void popVDI() {
		
		// With one entry left, the activity finishes instead of popping the root.
		if (mVDIStack.size() < 2) {
			
			if (atRootDisplay()) {
				finish();
			}
			
		} else {
			mVDIStack.pop();

			FragmentManager fm = getSupportFragmentManager();
			// Pop the current display off the fragment back stack. 
			fm.popBackStack();
			
			// Bars hidden by a full-screen display come back when leaving it.
			if(findViewById(R.id.main_tabbar).getVisibility() == View.GONE) {
				toggleTabBrandingAdBars(true);
				updateUI();
			}
			
			/**
			 * Determine screen orientation with displayType.
			 */
			ViewDisplayIntent vdi = mVDIStack.peek();
			String displayType = null;
			
			// Check the topDisplays Manifest Type for match
			if (vdi.getManifestDisplay() == null) {
				if (vdi.getParams().get("DisplayType") != null)
					displayType = vdi.getParams().get("DisplayType");
			} else {
				displayType = vdi.getManifestDisplay().getDisplayType();
			}
			
			/*
			 * Display this in the right orientation.
			 */
			setScreenOrientation(displayType);
			
			updateUI();
		}
		
	} 
	
	private void popAllVDI() {
		if (mVDIStack != null) {
			while(!mVDIStack.empty()) {
				mVDIStack.pop();
			}
		} else {
			// A null stack is replaced by an empty one.
			mVDIStack = new Stack<ViewDisplayIntent>();
		}
		updateUI();
	}
	
	private void pushVDI(ViewDisplayIntent vdi) {
		mVDIStack.add(vdi);

		ViewDisplayIntent topVDI = mVDIStack.peek();
		ManifestDisplay topDisplay = topVDI.getManifestDisplay();
		
		// Only manifest displays are tracked, and the breadcrumbs already include the pushed
		// display.
		if (topDisplay != null) {
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("DisplayID", topDisplay.getDisplayID());
			params.put("DisplayType", topDisplay.getDisplayType());
			params.put("DisplayName", topDisplay.getName());
			params.put("Breadcrumbs", getVDIStackBreadcrumbs(null));
			
			mApp.getUsageTrackingHandler().onDisplayViewed(params);
		}
		
		updateUI();
	}
	
	private void resetUI() {
		// Remove icon grid
		mIconGrid = null;
		
		// Remove tab bar
		if (mTabBar != null) {
			FrameLayout tabBarFrame = (FrameLayout)findViewById(R.id.main_tabbar);
			tabBarFrame.removeView(mTabBar);
			mTabBar = null;
		}
	}
	
	private void buildUserInterface() {
		
		// Gather displays to use in tab bar and icon grid
		Displays allDisplays = mApp.getAppManifest().getDisplays();
		Displays tabBarDisplays = new Displays();
		iconGridDisplays = new Displays();
		
		int tabCount = 0;
		for (ManifestDisplay display : allDisplays ){
			// Filter non-supported/viewable displays from tabs
			
			if (!mApp.isDisplaySupported(display.getDisplayType())) {
				continue;
			}
			
			// Filter tabs outside of scheduled display time
			Date curDate = new Date();
			// Displays outside their start and end UTC times are left out of both the tabs and the
			// grid.
			if ( (display.getStartDateUTC() != null &&
					(curDate.getTime() < display.getStartDateUTC().toMillis(false))) || 
				 (display.getEndDateUTC() !=null && 
					(curDate.getTime() > display.getEndDateUTC().toMillis(false))) ){
				continue;
			}
			
			// Track tabs added 
			
			if ( ( TAB_BAR_MAX_ITEMS != -1 ) && ( tabCount >= TAB_BAR_MAX_ITEMS )) 
			{
				// Only displays that pass the filters count. With 6 eligible and a limit of 4,
				// four become tabs plus a More icon and two go to the grid; with -1, all six are
				// tabs.
				iconGridDisplays.add(display);
			}
			else 
			{
				tabBarDisplays.add(display);
			}
			tabCount++;

		}
	
		// Build tab bar & icon grid
		mTabBar = buildTabBar(tabBarDisplays, iconGridDisplays.size() > 0);
		// selectFirstTab finds the bar by this tag.
		mTabBar.setTag("NSTABBAR");
		FrameLayout tabBarFrame = (FrameLayout)findViewById(R.id.main_tabbar);
		// The bar of an earlier build (fixed or scrolling) makes way for this one.
		tabBarFrame.removeAllViews();
		
		
		if ( TAB_BAR_MAX_ITEMS == -1 ) {
			/*
			 * Use a horizontal scrollview when the tab bar is not fixed.
			 */
			LinearLayout.LayoutParams scrollViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50);
			LinearLayout v = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.scrolling_tabbar, null, false);
			
			NSHorizontalScrollView tabBarScrollView = (NSHorizontalScrollView)v.findViewById(R.id.scrollingTabBar);
			tabBarScrollView.setFillViewport(true);
			tabBarScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tabBarScrollView.addView(mTabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				tabBarScrollView.setBackgroundColor(Color.parseColor("#606060"));
				tabBarScrollView.setFadingEdgeLength(40);
		
				tabBarFrame.addView(v, scrollViewLayout);
		} else {
			FrameLayout.LayoutParams tabBarLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 50);
			tabBarFrame.addView(mTabBar, tabBarLayout);
			
		}
	}
	
	private void selectFirstTab() {
		ViewGroup mainTabBarFrame = (ViewGroup)findViewById(R.id.main_tabbar);
		TabBarWidget tabBar = (TabBarWidget)mainTabBarFrame.findViewWithTag("NSTABBAR");
		tabBar.selectTab(0);		
	}
	
    public Displays getIconGridDisplays() {
        return iconGridDisplays;
    }
    
    private TabBarWidget buildTabBar(Displays displays, boolean displayMore) {
    	
    	TabBarWidget tabBar = new TabBarWidget(this);
  
    	ArrayList<IconView> iconViews = new ArrayList<IconView>();
    	for(ManifestDisplay display : displays) {
			IconView iconView = new IconView(this,65,30,false,true,false);
			iconView.setIconBitmap(mApp.getAssetManager().getAssetID(display.getIconAssetID(), "tab"));
			iconView.setLabel(display.getName());
			iconView.setUserInfo(display.getDisplayID());
			iconViews.add(iconView);
		}
    	
    	if (displayMore) {
	    	// No user info is set on the More icon here. A null id passed to setRootDisplay builds
	    	// the More screen.
	    	IconView iconView = new IconView(this,30,30,false,true,false);
	    	iconView.setIconBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.nav_more_btn));
	    	iconView.setLabel("More");
	    	iconViews.add(iconView);
    	}

		tabBar.setIconViews(iconViews);
		tabBar.setOnIconSelectedListener(new IconGrid.OnIconSelectedListener() {
			public void onIconSelected(IconView iconView) {
				setRootDisplay(iconView.getUserInfo());
			}
		});
		
		return tabBar;
    }
    
    public IconGrid buildMoreIconGrid() {
		return buildIconGrid(iconGridDisplays);    	
    }
    
    public IconGrid buildIconGrid(Displays displays) {
    	IconGrid iconGrid = new IconGrid(this);
    	iconGrid.setBackgroundColor(Color.WHITE);
    	
    	ArrayList<IconView> iconViews = new ArrayList<IconView>();
    	if(displays != null) {
	    	for(ManifestDisplay display : displays) {
				IconView iconView = new IconView(this,40,40,true,false,true);
				iconView.setIconBitmap(mApp.getAssetManager().getAssetID(display.getIconAssetID()));
				iconView.setLabel(display.getName());
				iconView.setUserInfo(display.getDisplayID());
				iconViews.add(iconView);
			}
    	}
		int numColumns = 3;
    	
    	/**
    	 * Pad up the last row with invisible icons.
    	 */
		while(iconViews.size() % numColumns != 0) {
			// Pads the last row with invisible icons up to a multiple of 3, so 7 icons become 9.
			IconView iconView = new IconView(this,40,40,true,false,true);
			iconView.setVisibility(View.INVISIBLE);
			iconViews.add(iconView);
		}
    	
		iconGrid.setNumColumns(numColumns);
		iconGrid.setIconViews(iconViews);
		iconGrid.setOnIconSelectedListener(new IconGrid.OnIconSelectedListener() {
			public void onIconSelected(IconView iconView) {
				// Grid taps are manual pushes, so a second tap within a second is dropped.
				pushDisplay(iconView.getUserInfo());
				iconView.setSelected(false);
			}
		});
		
		return iconGrid;
    }
    
    /**
     * One entry of the display stack. mDisplay is null for displays pushed by type; those carry
     * DisplayType in params and may carry a parent display for ad zones.
     */
    private static class ViewDisplayIntent {
    	
    	private ManifestDisplay mDisplay;
    	private ManifestDisplay parentDisplay;
    	private Map<String, String> params;
    	private boolean relaunchView;
    	
		public boolean isRelaunchView() {
			return relaunchView;
		}

		public void setRelaunchView(boolean relaunchView) {
			this.relaunchView = relaunchView;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public void setParams(Map<String, String> params) {
			this.params = params;
		}

		public ManifestDisplay getParentDisplay() {
			return parentDisplay;
		}

		public void setParentDisplay(ManifestDisplay parentDisplay) {
			this.parentDisplay = parentDisplay;
		}

		public ManifestDisplay getManifestDisplay() {
    		return mDisplay;
    	}
    	
    	public ViewDisplayIntent(ManifestDisplay display, Map<String, String> params) {
    		mDisplay = display;
    		this.params = params;
    		this.relaunchView = false;
    	}    	
    	
    }
    
    /**
     * Loads the app in one of three modes: a full load, a refresh that keeps the display stack, or
     * splash-only.
     */
    private class AsyncLoadTask extends AsyncTask<Void, AppManifest, AppManifest> {
    	
    	boolean   refreshing;
    	boolean   splashPageOnly;
    	SharedPreferences settings;
    	boolean expectManifest;
    	public AsyncLoadTask(int loadMode) {
    		// REFRESHING and SPLASH_PAGE_ONLY each set one flag; FULL_LOAD sets neither.
    		this.refreshing = (loadMode==REFRESHING);
    		splashPageOnly = (loadMode==SPLASH_PAGE_ONLY);
    	}
    	
    	public AsyncLoadTask() {
    		refreshing = false;
    		splashPageOnly = false;
    	}
    	
        @Override
        protected void onPreExecute(){
        	
        	// Show splash screen on initialization
        	toggleSplashImageView(true);
        	if(!splashPageOnly) {
        		// settings is loaded only here, so it stays null for splash-only tasks, which
        		// never reach setPreferenceValues.
        		settings = getSharedPreferences("NS_AppManifest_cookie", 0);
        		// Create mProgressDialog
        		mProgressDialog = ProgressDialog.show(MainActivity.this, mAppName, "Updating...", true ); 
        		mProgressDialog.setCancelable(true);
        		expectManifest = false;
        		mApp.initialize(mAppID, MainActivity.this);
            	mApp.versionNumberCheck();
            	mApp.getHTTPUserAgent();
            	mApp.getDeviceUDID();
        	} 
        }
        
    	@Override
		protected AppManifest doInBackground(Void... params) {
    		if(!splashPageOnly) {	    
	    		// Hook up context to data source to retrieve cookie info from preferences
	    		mApp.getDataSource().loadSessionVariables(settings);
				
	    		int cachedManifestFlag = mApp.getDataCache().retrieveCachedManifestFlag(mAppID);
	    		int cachedAdStrategyFlag = mApp.getDataCache().retrieveCachedAdStrategyFlag(mAppID);
				
				// Load cached manifest file
	    		mApp.loadManifest(cachedManifestFlag, mApp.getDataCache().getmManifestCacheFile());
				// Load cached ad strategy file
	    		mApp.loadAdStrategy(cachedAdStrategyFlag, mApp.getDataCache().getAdStrategyCacheFile());
				
				// Expect the manifest in the UI callbacks
				expectManifest = true;
				
				// With manifest flag CACHE_OK_EXPIRED_COOKIE or an ad strategy flag other than NO_CACHE,
				// the cached manifest is published first. Then loadManifest(RETRIEVE_SESSION_VARS, null)
				// and loadAdStrategy(NO_CACHE, ...) fetch updates.
				if ( (cachedManifestFlag == DataCache.CACHE_OK_EXPIRED_COOKIE) || 
					 (cachedAdStrategyFlag != DataCache.NO_CACHE )){
					
					// Partially load UI with whats cached, some of the content is assumed invalid i.e. cached RSS feeds
					publishProgress(mApp.getAppManifest());
	
					// Execute calls for updates to cached manifest
					if (cachedManifestFlag == DataCache.CACHE_OK_EXPIRED_COOKIE){
						mApp.loadManifest(DataCache.RETRIEVE_SESSION_VARS,null);
					}
					
					/*
					 * Attempt to update the ad strategy.
					 */
					if (cachedAdStrategyFlag != DataCache.NO_CACHE ) {
						mApp.loadAdStrategy(DataCache.NO_CACHE, mApp.getDataCache().getAdStrategyCacheFile());
					}
				} 
	
				/**
				 * Load the weather alert city setting if necessary.
				 */
				
				if (StringUtils.isEmpty(settings.getString("WeatherAlertCity",""))) {
					// When no city is stored and no reset was asked for, the server alerts decide;
					// if several are BelviLia, the last one wins.
					if (!mApp.getResetWeatherAlertCity()) {
						List<AlertSetupDetail> alertDetails = mApp.retrieveServerAlerts();
						
						if (alertDetails != null) {
							for(AlertSetupDetail detail : alertDetails) {
								if (detail.getType().equals("BelviLia")) {
									mApp.setWeatherAlertCity(detail.getCondition());
								}
							}
						}
					}					
				} else {

					mApp.setWeatherAlertCity(settings.getString("WeatherAlertCity", "0"));
				}
				
    		} else {
    			// Splash screen needs to stick around for at least a second.
    			long timer = new Date().getTime();
    			    			
    			while((new Date().getTime() - timer) < 1000);
    		}
			// Splash-only tasks spin for one second in the loop above before returning.
			return mApp.getAppManifest();
    	}
    	
    	protected void onProgressUpdate(AppManifest... progress) {
    		AppManifest manifest = progress[0];
    		// Load cached manifest when available
    		if (!isCancelled()) {
    			// Load partial UI with whats cached, some of the content is assumed invalid i.e. cached RSS feeds
    			if (expectManifest){
    				// Indicate that we should no longer expect the manifest
    				// by the caller.
    				expectManifest = false;
    				processManifest(manifest);
	    			if(checkManifest()){
	    				mApp.setDefaults();
	    				
	    				initUserInterface();
	    				checkForWidgetLaunchParams();
	    				checkForBackgroundAudioParams();
	    				
	    				/**
	    				 * Check for the presence of widgets and setup the alarm to launch the service.
	    				 */
	    				checkForRunningWidgets();
	    			}
	    			if(!isCancelled()){
	    				dismissDialog();
	    			}
    			}    			
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(AppManifest manifest) {		
    		// Load manifest again for updates
    		if (!isCancelled()) {
    			
    			if (!splashPageOnly) {
	    			// Check for expected APP manifest
	    			if(expectManifest) {
	    				// Indicate that we should no longer expect the manifest
	    				// by the caller.
	    				expectManifest = false;
	    				
	    				/*
	    				 * Init the ad networks if we are loading manifests but prior to building the UI.
	    				 */
	    				mApp.initAdNetworksFromUI(MainActivity.this);
	
	    				// Every full doInBackground sets expectManifest at its end, so this branch
	    				// runs unless the manifest was already handled.
	    				processManifest(manifest);
	
	    				if(checkManifest()){
	    					mApp.setDefaults();
	    					initUserInterface();
	    					checkForWidgetLaunchParams();
	    					checkForBackgroundAudioParams();
	    					
	    					/**
		    				 * Check for the presence of widgets and setup the alarm to launch the service.
		    				 */
	    					checkForRunningWidgets();
	    				}
	    
	    				if(!isCancelled()){
	    					dismissDialog();
	    				}
	    			} else {
	    				setPreferenceValues();
	    			}
	    			
	                // Client messages are checked after every full or refresh load.
	                ArrayList<ClientMessage> messages = checkForClientMessages();
	                    
	            	if (messages.size() > 0) {
	            		mApp.setMessageHandler(new MessageHandler(messages,MainActivity.this));
	            		mApp.getMessageHandler().displayMessage();
	            	}
    			} else {
    				/*
    				 * Dismiss the progress dialog if its showing
    				 */
    				if(mProgressDialog != null && mProgressDialog.isShowing()) {
    					dismissDialog();
    				}
    				
    				toggleSplashImageView(false);
    			}
    		}
    	}
              
		public boolean checkManifest(){
			
			boolean retVal = true;
			// See if first object within manifest file is populated
			if (mApp.getAppManifest() == null){
				retVal = false; 
				if (mApp.getDataCache() != null) {
					mApp.getDataCache().clearCache(true);
				}
				// cancel(true) makes the isCancelled() checks that follow return true, so the
				// caller skips dismissDialog; reload() then starts a fresh task.
				cancel(true); //Stop the AsynTask
				
				// Ensure full clean-up by waiting for previous AsyncTask to complete 
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				reload();
			}
			return retVal;
		}
    	
    	
    	
		// Builds the client messages (currently the rate-app prompt) to display.
		private ArrayList<ClientMessage> checkForClientMessages() {
			
			ArrayList<ClientMessage> messages = new ArrayList<ClientMessage>();
			
			/*
			 * Get handle to preferences file
			 */
			SharedPreferences prefs = getSharedPreferences("NorleZoPrefs", 0);

			/*
			 * Should we fire the rate app dialog?
			 */
			boolean displayRateApp = false;
			if(mApp.getAppManifest() != null && mApp.getAppManifest().getSettings().get("Misc") != null && "true".equals(mApp.getAppManifest().getSettings().get("Misc").get("EnableReviewAppPopup"))) {
				displayRateApp = true;
			}
			
			// The rate prompt is offered only while rate_app_prompted is absent from
			// NorleZoPrefs.
			if (displayRateApp && prefs.getString("rate_app_prompted", null) == null) {
				
				ClientMessage message = new ClientMessage();
				
				message.setId("rate_app");
				message.setDialogTitle("Please Rate");
				message.setDialogMessage(String.format("If you like %s, please rate it. Thank you!",mAppName));
				message.addClientMessageRule(7, ClientMessage.OffsetType.DAYS,
											 ClientMessage.RuleType.TIME,
											 7,
											 ClientMessage.OffsetType.DAYS);
				message.addClientMessageRule(7, ClientMessage.OffsetType.OPENS,
						 ClientMessage.RuleType.OPENS,
						 -1,
						 null);

				message.setDelayOffsetAmount(7);
				message.setDelayOffsetType(ClientMessage.OffsetType.DAYS);
				message.setOkLabel("Rate Now");
				message.setNeutralLabel("Remind me later");
				message.setCancelLabel("No Thanks");
				message.setOkAction(new Intent(Intent.ACTION_VIEW, Uri.parse(mApp.getAppStoreUrl())));
				  
				message.isNumberOfOpensDelayed();
				  
				messages.add(message);
			}
			
			return messages;

		}   

 
		
		private boolean checkVersionStatus() {
			
			boolean retVal = true;
			
			if("SoftFail".equals(mApp.getVersionStatus())) {
				
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				
				adb.setTitle("Old version detected");
				// The SoftFail dialog cannot be dismissed with back; Ok continues into the app.
				adb.setCancelable(false);
				adb.setMessage("You are using an older version of this app.  Please upgrade to the latest version in your preferred app store.");

				adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				});

				adb.setNeutralButton("Upgrade", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dlg, int arg) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mApp.getAppStoreUrl()));
						startActivity(browserIntent);
						
						// Kill the current activity
						MainActivity.this.onDestroy();
						MainActivity.this.finish();
					}
				});
				
				adb.show();
				
			} else if ("HardFail".equals(mApp.getVersionStatus())) {
				
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				
				adb.setTitle("Unsupported version detected");
				adb.setCancelable(false);
				
				adb.setMessage("This version of the app is no longer supported.  Please upgrade to the latest version in your preferred app store.");

				adb.setPositiveButton("Close", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						MainActivity.this.onDestroy();
						MainActivity.this.finish();
					}
				});

				adb.setNeutralButton("Upgrade", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dlg, int arg) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mApp.getAppStoreUrl()));
						startActivity(browserIntent);
						
						// Kill the current activity
						MainActivity.this.onDestroy();
						MainActivity.this.finish();
					}
				});
				
				adb.show();
				// Only HardFail returns false, which keeps the splash image over the app.
				retVal = false;
			}
			return retVal;
		}
		
		private void processManifest(AppManifest manifest) {
			// If no manifest could be loaded, eject and notify the user.
			if (manifest == null){
				
				// Delete the cached manifest and show an error dialog
				File cacheFile = new File(MainActivity.this.getApplicationContext().getCacheDir(), DataCache.cacheFileName(MainActivity.this.mAppID+"_AppManifest"));

				// The cache file is named by app id, so app id 2 gives NS+2_AppManifest.
				if (cacheFile.exists()) {
					Log.i(TAG,"Deleting cached AppManifest due to an issue loading it");
					cacheFile.delete();
				}

				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.setTitle("Network Error");
				
				adb.setMessage("Unable to initialize Pressroom One.\n\nPlease check your network connection and try again.");
				
				adb.setPositiveButton("OK", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dlg, int whcih) {
						MainActivity.this.finish();
					} 
				});
					
				adb.show();
				
			} else {
			
				// Set preference values
				setPreferenceValues();
				
				// Load usage tracking handlers
				mApp.loadUsageTrackingListeners();
				/**
				 * Used to specify a maximum # of tabs or disable into
				 * a scrollable tab design with all of the displays specified
				 * on the subset of tab bar items.
                 *
				 */
				MapBuilder miscSettings = manifest.getSettings().get("Misc");
				
				/**
				 * Any NavStyle other than FixedTabBar switches to the scrolling tab bar.
				 */
				if (miscSettings != null ) {
					String navStyleValue = miscSettings.get("NavStyle");
					// Any NavStyle other than FixedTabBar lifts the tab limit, and nothing here
					// sets it back to 4.
					if (navStyleValue != null && !"FixedTabBar".equals(navStyleValue)) {
						TAB_BAR_MAX_ITEMS = -1;
					} 
				}
				
				mApp.initializeLocations();
				
				// Cold start is reported once per activity instance, even if the manifest is
				// processed again.
				if (triggerAppStartTracking) {
					triggerAppStartTracking = false;
					
					Map<String, String> params = new HashMap<String, String>();

					mApp.getUsageTrackingHandler().onColdStart(params);
				}
			}
		}
		
		/**
		 * Store the app global values into the preferences 
		 */
		private void setPreferenceValues() {
			// Store off preference values
			SharedPreferences.Editor editor = settings.edit();
			// Dates are written in RFC 3339 form with the time included.
			editor.putString("versionStatus", mApp.getVersionStatus());
			editor.putString("cookie", mApp.getDataSource().getCookie());
			
			if (mApp.getDataSource().getCachedDate() != null)
				editor.putString("cached_date", mApp.getDataSource().getCachedDate().format3339(false));
			if (mApp.getDataSource().getLastModifiedDate() != null)
				editor.putString("last_modified", mApp.getDataSource().getLastModifiedDate().format3339(false));
			if (mApp.getDataSource().getAdStrategyLastModDate() != null)
				editor.putString("adstrat_last_mod", mApp.getDataSource().getAdStrategyLastModDate().format3339(false));
			if (mApp.getDataSource().getExpiresDate() != null)
				editor.putString("expiration", mApp.getDataSource().getExpiresDate().format3339(false));
			
			if(mApp.getWeatherAlertCity() != null) {
	    		 editor.putString("WeatherAlertCity", mApp.getWeatherAlertCity());
	    	 } 
			
			editor.putString("x-belvilia-authtoken", mApp.getWeatherProvider().getWxCAuthToken());
			
			editor.commit();
		}
		
		private void initUserInterface() {
			
			// Logo, tease and title bar colour are set on full loads only; the tab bar is rebuilt
			// every time.
			if(!refreshing) {
				ImageView logoImageView = (ImageView)findViewById(R.id.app_logo_image_view);
				logoImageView.setImageBitmap(mApp.getBrandingLogo());			
			
				TextView teaseTextView = (TextView)findViewById(R.id.branding_tease_txt);
				teaseTextView.setText(mApp.getBrandingTease());
				
				View navbar = findViewById(R.id.main_navbar); 
				navbar.setBackgroundColor(mApp.getAppManifest().getSettings().getBrandingColorOfType("TitleBarColorHex"));
			}
			
			buildUserInterface();
			
			if (!refreshing) {
				// A widget launch picks its own root, so the first tab is not selected.
				if (!hasWidgetParams()) {
					selectFirstTab();
				}
			}
			
		}
		
		private void dismissDialog() {
			mProgressDialog.dismiss();
			if(checkVersionStatus()){
				toggleSplashImageView(false);
			}
		}
		
    }

}

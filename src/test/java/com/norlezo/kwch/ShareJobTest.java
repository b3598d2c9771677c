/*
 * Drives the Share menus end to end. A story is opened from the News list, or App Info is opened
 * from More. The Share menu is tapped and an entry is picked, and the result is read from what the
 * entry produced: the next started intent for SMS and Email, the last dialog call Facebook
 * recorded, or the statuses TwitterServer received. The SMS and Email entries depend on the
 * package manager's state, so phoneHasSmsAndEmail must run before the tap. Twitter needs
 * signInToTwitter, which reads the PIN through the authorize URL that the sign-in WebView loaded.
 */
package com.norlezo.kwch;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.norlezo.common.R;
import com.norlezo.common.display.AppInfoActivity;
import com.norlezo.common.display.StoryActivity;
import com.norlezo.common.display.StoryListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.TwitterServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Sharing a story (J5) from the branding Share button: SMS and Email with the shortened link, a
 * Facebook post with link, caption and picture, a tweet after the PIN sign-in against the Twitter
 * stand-in; SMS and Email only where the phone has them; a wrong PIN, an empty tweet and a phone
 * without an SMS app are refused. Sharing the
 * app (J6) from App Info's share button with the store link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobTest {

	/**
	 * The headline of the second News story that openStory opens. It is the Email subject and
	 * Facebook caption, and it starts the SMS and tweet text.
	 */
	private static final String TITLE = "City council approves next year's budget";
	/**
	 * The story's full link, used by Email and Facebook; SMS and Twitter get a shortened bit.ly
	 * link instead.
	 */
	private static final String LINK = "http://feeds.alerts-host.example/web/story-n1002.html";

	@Test
	public void storySharedBySmsEmailFacebookAndTwitter() throws Exception {
		LaunchActivity activity = openStory();
		phoneHasSmsAndEmail(activity);
		AlertDialog share = tapShare(activity, R.id.branding_share_btn);
		// The menu is expected in this order, with SMS and Email last.
		assertEquals(Arrays.asList("Facebook", "Twitter", "SMS", "Email"), items(share));

		choose(share, "SMS");
		Intent sms = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		// \Q...\E quotes the title so that its apostrophe and any dots are taken literally; only
		// the short code after bit.ly/ may vary.
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("\\Q" + TITLE + ": http://bit.ly/\\E\\w+"));

		choose(tapShare(activity, R.id.branding_share_btn), "Email");
		// The started intent carries the send intent in its EXTRA_INTENT, so the subject and text
		// are read from that inner intent.
		Intent email = (Intent) Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(TITLE, email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(LINK, email.getStringExtra(Intent.EXTRA_TEXT));

		choose(tapShare(activity, R.id.branding_share_btn), "Facebook");
		assertEquals("stream.publish", Facebook.getLastDialogAction());
		Bundle post = Facebook.getLastDialogParams();
		assertEquals(LINK, post.getString("link"));
		assertEquals(TITLE, post.getString("caption"));
		// The check is a prefix only, because the picture URL can carry a query (compare the
		// ?w=80&h=60 in the App Info test).
		assertTrue(post.getString("picture"), post.getString("picture").startsWith("http://feeds.alerts-host.example/img/council-budget.png"));

		// The count is taken before posting because TwitterServer's list can already hold
		// statuses, so the new one is expected at index posted.
		int posted = TwitterServer.postedStatuses().size();
		choose(tapShare(activity, R.id.branding_share_btn), "Twitter");
		AlertDialog tweet = signInToTwitter(activity, null);
		String text = String.valueOf(((EditText) tweet.findViewById(R.id.send_twitter_message)).getText());
		// The tweet box is filled in advance with the same text as the SMS body.
		assertEquals(sms.getStringExtra("sms_body"), text);
		tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		List<TwitterServer.Status> statuses = TwitterServer.postedStatuses();
		assertEquals(posted + 1, statuses.size());
		assertEquals(text, statuses.get(posted).text);
	}

	@Test
	public void wrongPinEmptyTweetAndMissingSmsAppAreRefused() throws Exception {
		LaunchActivity activity = openStory();
		int posted = TwitterServer.postedStatuses().size();
		// SMS and Email are offered only on a phone with telephony and an email app
		AlertDialog share = tapShare(activity, R.id.branding_share_btn);
		// Without phoneHasSmsAndEmail, telephony and an email app are missing, so only two entries
		// remain.
		assertEquals(Arrays.asList("Facebook", "Twitter"), items(share));

		choose(share, "Twitter");
		// With a PIN given, signInToTwitter still waits for the next dialog, and here that dialog
		// is the Twitter error.
		assertNotNull(signInToTwitter(activity, "1234567x"));
		AlertDialog invalid = JobSupport.waitForDialog("Twitter");
		assertEquals("Invalid PIN entered. Please try again.", JobSupport.dialogMessage(invalid));
		invalid.dismiss();

		choose(tapShare(activity, R.id.branding_share_btn), "Twitter");
		AlertDialog tweet = signInToTwitter(activity, null);
		((EditText) tweet.findViewById(R.id.send_twitter_message)).setText("");
		tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Please enter a valid message.", ShadowToast.getTextOfLatestToast());
		// The empty message must not reach TwitterServer.
		assertEquals(posted, TwitterServer.postedStatuses().size());

		// a phone with telephony, but no app takes the sms: intent
		phoneHasSmsAndEmail(activity);
		// With checkActivities(true), Robolectric's startActivity fails when no activity resolves
		// the intent. No app takes sms:, so the app must show its Send SMS error instead.
		Shadows.shadowOf(activity.getApplication()).checkActivities(true);
		choose(tapShare(activity, R.id.branding_share_btn), "SMS");
		assertEquals("Sorry, but the SMS message cannot be sent.", JobSupport.dialogMessage(JobSupport.waitForDialog("Send SMS")));
	}

	@Test
	public void appSharedFromAppInfoWithStoreLink() throws Exception {
		LaunchActivity activity = JobSupport.launch();
		phoneHasSmsAndEmail(activity);
		JobSupport.openFromMore(activity, "App Info", AppInfoActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_shareapp_btn).getVisibility());

		// App sharing uses the store link in full in Email and Facebook.
		String store = "https://play.google.com/store/apps/details?id=com.norlezo.kwch";
		choose(tapShare(activity, R.id.nav_shareapp_btn), "Email");
		Intent email = (Intent) Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sharing the KWCH 12 Mobile App", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Download the KWCH 12 mobile app here: " + store, email.getStringExtra(Intent.EXTRA_TEXT));

		choose(tapShare(activity, R.id.nav_shareapp_btn), "SMS");
		String sms = Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body");
		// SMS gets a shortened link rather than the store URL.
		assertTrue(sms, sms.matches("Sharing the KWCH 12 mobile app\\. Download it here: http://bit\\.ly/\\w+"));

		// Facebook gets the store link with the station's default picture
		choose(tapShare(activity, R.id.nav_shareapp_btn), "Facebook");
		Bundle post = Facebook.getLastDialogParams();
		assertEquals(store, post.getString("link"));
		assertEquals("The KWCH 12 mobile app is great. You should try it.", post.getString("caption"));
		assertEquals("Download the KWCH 12 mobile app.", post.getString("description"));
		// With no story picture, the default thumbnail is sent with its fixed size query.
		assertEquals("http://feeds.alerts-host.example/img/defaultthumb.png?w=80&h=60", post.getString("picture"));
	}

	/** The app started and the second News story open. */
	private static LaunchActivity openStory() throws Exception {
		// Tapping row 1 selects the second story; waitForStoryPage waits until its page is loaded
		// and shows the "City council" text.
		LaunchActivity activity = JobSupport.launch();
		StoryListActivity list = JobSupport.waitForTop(activity, StoryListActivity.class);
		JobSupport.tapRow((ListView) list.getView().findViewById(android.R.id.list), 1);
		JobSupport.waitForStoryPage(JobSupport.waitForTop(activity, StoryActivity.class), 1, "City council");
		return activity;
	}

	private static void phoneHasSmsAndEmail(LaunchActivity activity) {
		PackageManager pm = activity.getPackageManager();
		// Telephony is needed for the SMS entry to be offered.
		Shadows.shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// An email activity is registered under a made-up package. Its filter matches ACTION_SEND
		// with text/html in the default category, so a query for the email intent resolves to it.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		Shadows.shadowOf(pm).addActivityIfNotPresent(mail);
		IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/html");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Shadows.shadowOf(pm).addIntentFilterForActivity(mail, filter);
	}

	private static AlertDialog tapShare(LaunchActivity activity, int button) throws Exception {
		activity.findViewById(button).performClick();
		// Every share button is expected to open a dialog titled "Share".
		return JobSupport.waitForDialog("Share");
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> labels = new ArrayList<String>();
		for (CharSequence item : Shadows.shadowOf(dialog).getItems()) {
			labels.add(String.valueOf(item));
		}
		return labels;
	}

	private static void choose(AlertDialog dialog, String label) {
		// The position is found by the item's label, so the label must be among the items; idling
		// afterwards lets the chosen action finish.
		Shadows.shadowOf(dialog).clickOnItem(items(dialog).indexOf(label));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * In the sign-in dialog, enters the PIN the authorize page shows (or the given one) and taps
	 * Set PIN; returns the tweet dialog that follows (or the sign-in dialog for a given PIN).
	 */
	private static AlertDialog signInToTwitter(LaunchActivity activity, String pin) throws Exception {
		// The sign-in dialog must be the latest one when this is called; it is kept final so the
		// wait below can compare against it.
		final AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) login.findViewById(R.id.login_twitter_web);
		assertNotNull("Twitter sign-in dialog", page);
		// The PIN is found through the oauth_token in the authorize URL the page last loaded, so
		// the check fails if the page has not loaded it.
		Uri authorize = Uri.parse(Shadows.shadowOf(page).getLastLoadedUrl());
		assertEquals("/oauth/authorize", authorize.getPath());
		if (pin == null) {
			pin = TwitterServer.pinFor(authorize.getQueryParameter("oauth_token"));
		}
		((EditText) login.findViewById(R.id.login_twitter_pin)).setText(pin);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Waits until some other dialog becomes the latest: the tweet dialog after a good PIN, or
		// the error dialog after a wrong one.
		JobSupport.waitFor("dialog after Set PIN", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != login;
			}
		});
		assertFalse(login.isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}

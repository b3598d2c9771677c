// Stand-in for the Facebook Android SDK's Facebook class (sign-in and posting), written for this project from its callers.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Sign-in and posting without a network: authorize signs in at once with a new token, and a
 * dialog completes at once with a post id. The parameters of the last dialog are kept, so a run
 * can read what would have been posted (getLastDialogParams).
 */
public class Facebook {

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * How long a token from authorize stays valid.
	 */
	private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

	private static int postCount = 0;

	private static String lastDialogAction;

	private static Bundle lastDialogParams;

	private final String appId;

	private String accessToken;

	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/**
	 * True with a token that has not expired (an expiry of 0 never expires).
	 */
	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in at once: sets a new token and its expiry, then calls onComplete with
	 * "access_token" and "expires_in" (seconds).
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// permissions and activityCode are ignored: unlike the real SDK, no login activity starts
		// and the user is asked for nothing.
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MILLIS / 1000));
		listener.onComplete(values);
	}

	/**
	 * authorize starts no activity, so there is no result to take in.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Keeps the action and a copy of the parameters, then calls onComplete with a new "post_id".
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		String postId;
		synchronized (Facebook.class) {
			lastDialogAction = action;
			lastDialogParams = new Bundle(parameters);
			postId = String.valueOf(++postCount);
		}
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		// Runs inside this call, before dialog returns; the real SDK calls back only after the
		// user closes its web dialog.
		listener.onComplete(values);
	}

	/**
	 * The action of the last dialog (e.g. "stream.publish"), or null when none was opened.
	 */
	public static synchronized String getLastDialogAction() {
		return lastDialogAction;
	}

	/**
	 * A copy of the parameters of the last dialog (e.g. "link", "caption", "picture"), or null.
	 */
	public static synchronized Bundle getLastDialogParams() {
		return lastDialogParams == null ? null : new Bundle(lastDialogParams);
	}
}

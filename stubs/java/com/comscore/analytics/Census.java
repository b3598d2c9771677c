// Stand-in for the comScore analytics SDK's Census (usage tracking), written for this project from its callers.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Sends nothing: each call writes one log line (tag "Census") with what it was given.
 */
public class Census {

	private static final String TAG = "Census";

	private static final Census INSTANCE = new Census();

	private Census() {
	}

	public static Census getInstance() {
		return INSTANCE;
	}

	public void notifyStart(Context context, String customerC2, String publisherSecret) {
		Log.i(TAG, "notifyStart c2=" + customerC2 + " secret=" + publisherSecret);
	}
}

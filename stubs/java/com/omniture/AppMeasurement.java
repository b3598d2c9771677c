// Stand-in for the Omniture measurement SDK's AppMeasurement (usage tracking), written for this project from its callers.
package com.omniture;

import android.app.Application;
import android.util.Log;

/**
 * Sends nothing: each call writes one log line (tag "AppMeasurement") with what it was given.
 * track() logs the variables of the hit; clearVars() empties the page variables.
 */
public class AppMeasurement {

	private static final String TAG = "AppMeasurement";

	public String trackingServer;
	public String account;
	public String pageName;
	public String events;
	public boolean debugTracking;

	public AppMeasurement(Application application) {
		Log.i(TAG, "AppMeasurement " + application.getPackageName());
	}

	public void clearVars() {
		pageName = null;
		events = null;
		Log.i(TAG, "clearVars");
	}

	public void track() {
		Log.i(TAG, "track trackingServer=" + trackingServer + " account=" + account
				+ " pageName=" + pageName + " events=" + events);
	}
}

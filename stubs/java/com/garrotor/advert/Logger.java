// Stand-in for the ad SDK's Logger (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

import android.util.Log;

final class Logger {

	private static final String TAG = "advert";

	private Logger() {
	}

	static void logDebug(String message) {
		Log.d(TAG, message);
	}

	static void logDebug(String message, Throwable t) {
		Log.d(TAG, message, t);
	}
}

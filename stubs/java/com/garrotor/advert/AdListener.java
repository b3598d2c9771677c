// Stand-in for the ad SDK's AdListener (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

/**
 * Gets the outcome of an ad request, on the UI thread.
 */
public interface AdListener {

	void onAdLoaded(AdResponse response);

	void onAdError(AdError error);
}

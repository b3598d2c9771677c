// Stand-in for the ad SDK's AdRequest (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An ad request: a GET of the ad URL the AdView was made with.
 */
public class AdRequest {

	/**
	 * The request id only marks the request in the log.
	 */
	HttpUriRequest createRequest(String baseUrl, String requestId) {
		Logger.logDebug("Ad request " + requestId + " for " + baseUrl);
		return new HttpGet(baseUrl);
	}
}

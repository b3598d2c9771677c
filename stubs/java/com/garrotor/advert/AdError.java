// Stand-in for the ad SDK's AdError (the SDK whose GetAdsTask is in src/main/java), written for this project from its callers.
package com.garrotor.advert;

/**
 * Why an ad request failed. The kind is the message; the cause, if any, is the exception behind it.
 */
public class AdError extends Exception {

	public enum Error {
		NETWORK_ERROR, BAD_RESPONSE, CANCELED, INVALID_REQUEST
	}

	public AdError(Error error, Throwable cause) {
		super(error.name(), cause);
	}
}

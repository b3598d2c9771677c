// Stand-in for the Facebook Android SDK's FacebookError, written for this project from its callers.
package com.facebook.android;

/**
 * An error reported by the service. The stand-in raises none.
 */
public class FacebookError extends RuntimeException {
}

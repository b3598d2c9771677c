// Stand-in for the Facebook Android SDK's DialogError, written for this project from its callers.
package com.facebook.android;

/**
 * An error of a dialog. The stand-in raises none.
 */
public class DialogError extends Throwable {
}

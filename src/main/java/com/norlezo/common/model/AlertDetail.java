/*
 * Holds one alert record: ids, send and expiry timestamps kept as raw strings, a read flag and the
 * alert text. It can be filled by the package-private parse, which starts on the element's start
 * tag and maps each known child element name to one field until the matching end tag.
 */
package com.norlezo.common.model;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class AlertDetail {

	private static String TAG = "AlertDetail";

	private String mAlertID;
	private String mTargetSendUtc;
	private boolean mIsRead;
	private String mDisplayID;
	private String mAlertText;
	private String mExpiresUtc;
	private String mHasFullContents;

	public void setAlertText(String alertText) {
		mAlertText = alertText;
	}

	public String getmHasFullContents() {
		return mHasFullContents;
	}

	public void setmHasFullContents(String mHasFullContents) {
		this.mHasFullContents = mHasFullContents;
	}


	public String getAlertID() {
		return mAlertID;
	}

	public String getTargetSendUtc() {
		return mTargetSendUtc;
	}

	public boolean getIsRead() {
		return mIsRead;
	}

	public String getDisplayID() {
		return mDisplayID;
	}

	public String getAlertText() {
		return mAlertText;
	}

	public String getExpiredUtc() {
		return mExpiresUtc;
	}

	/**
	 * Returns false only when an exception is caught and logged. An unknown child is logged but
	 * its text is not consumed, so the loop steps into that child's own children and matches them
	 * by name in the same way.
	 */
	boolean parse(XmlPullParser xpp) {
		boolean retVal = true;
		try {
			int eventType;
			String baseTag, tagName;

			baseTag = xpp.getName();

			xpp.next();

			for (eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {

				switch (eventType) {

					case XmlPullParser.START_TAG:
						tagName = xpp.getName();

						if (tagName.equals("AlertID")) {
							mAlertID = xpp.nextText();
						} else if (tagName.equals("TargetSendUtc")) {
							mTargetSendUtc = xpp.nextText();
						} else if (tagName.equals("IsRead")) {
							// Boolean.valueOf gives true only for the text "true" in any letter
							// case; "1", "yes" or empty text give false.
							mIsRead = Boolean.valueOf(xpp.nextText());
						} else if (tagName.equals("DisplayID")) {
							mDisplayID = xpp.nextText();
						} else if (tagName.equals("AlertText")) {
							mAlertText = xpp.nextText();
						} else if (tagName.equals("ExpiresUtc")) {
							mExpiresUtc = xpp.nextText();
						} else if (tagName.equals("HasFullContents")) {
							mHasFullContents = xpp.nextText();
						} else {
							Log.e(TAG, "*** unsupported element: " + xpp.getName());
						}

						break;

					case XmlPullParser.END_TAG:
						tagName = xpp.getName();

						// A child's end tag does not stop the loop because its name differs from
						// baseTag; only the closing tag of the starting element returns.
						if (tagName.equals(baseTag)) {
							return retVal;
						}

						break;

					default:
						break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			retVal = false;
		}

		return retVal;
	}

}

/*
 * Holds one ad strategy entry read from XML: the type attribute of its start tag plus optional
 * child elements for refresh limits, site and zone IDs and two durations. parse must be called
 * with the parser on the item's start tag. It fills a field for each known child, logs unknown
 * ones, and stops at the item's matching end tag. Errors are logged and rethrown to the caller.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import com.norlezo.common.utility.IntegerUtility;

import org.xmlpull.v1.XmlPullParser;

public class AdStrategyItem {

	// members
	private String mType;
	/**
	 * Numeric fields stay 0 and string fields stay null when their element is absent from the XML.
	 */
	private int mMaxRefreshes;
	private int mRefreshInterval;
	private String mSiteID;
	private String mZoneID;
	private String mTabletZoneID;
	private String moreZoneId;
	private String moreTabletZoneId;
	private String mInterstitialZoneID;
	private String mTabletInterstitialZoneID;
	private int mFirstDuration;
	private int mSecondDuration;

	// private static members for logging
	private static final String TAG = "AdStrategyItem";

	public String getMoreZoneId() {
		return moreZoneId;
	}
	public String getMoreTabletZoneId() {
		return moreTabletZoneId;
	}
	public void setMoreTabletZoneId(String moreTabletZoneId) {
		this.moreTabletZoneId = moreTabletZoneId;
	}
	public void setMoreZoneId(String moreZoneId) {
		this.moreZoneId = moreZoneId;
	}
	public String getType() {
		return mType;
	}
	public int getMaxRefreshes() {
		return mMaxRefreshes;
	}
	public int getRefreshInterval() {
		return mRefreshInterval;
	}
	public String getSiteID() {
		return mSiteID;
	}
	public String getZoneID() {
		return mZoneID;
	}
	public String getInterstitialZoneID() {
		return mInterstitialZoneID;
	}
	public String getTabletInterstitialZoneID() {
		return mTabletInterstitialZoneID;
	}

	public boolean parse(XmlPullParser xmlPullParser) throws Exception {

		// remember the base XML tag, read the next token
		// and declare local variables and streams
		String baseTag = xmlPullParser.getName();

		// read the item type attribute
		mType = xmlPullParser.getAttributeValue(null, "type");

		// The type attribute is read while the parser is still on the start tag; this step then
		// moves off that tag so the loop does not treat it as a child.
		xmlPullParser.next();
		try {
			int event = xmlPullParser.getEventType();
			while (event != xmlPullParser.END_DOCUMENT) {
				switch(event) {

					// this is a start element
					case XmlPullParser.START_TAG:
						// get the element name as a string
						String name = xmlPullParser.getName();

						// check if it is one of the supported elements
						if (name.equals("MaxRefreshes")) {
							// nextText returns the element's text and leaves the parser on its end
							// tag; text that is not an integer, e.g. "ten", makes Integer.valueOf
							// throw NumberFormatException, which the catch below logs and
							// rethrows.
							mMaxRefreshes = Integer.valueOf(xmlPullParser.nextText());
						}

						else if (name.equals("RefreshInterval")) {
							mRefreshInterval = Integer.valueOf(xmlPullParser.nextText());
						}

						else if (name.equals("SiteID")) {
							mSiteID = xmlPullParser.nextText();
						}

						else if (name.equals("ZoneID")) {
							mZoneID = xmlPullParser.nextText();
						}
						else if (name.equals("TabletZoneID")) {
							mTabletZoneID = xmlPullParser.nextText();
						}
						else if (name.equals("MoreZoneID")) {
							moreZoneId = xmlPullParser.nextText();
						}
						else if (name.equals("MoreTabletZoneID")) {
							moreTabletZoneId = xmlPullParser.nextText();
						}
						else if (name.equals("InterstitialZoneID")) {
							mInterstitialZoneID = xmlPullParser.nextText();
						}
						else if (name.equals("TabletInterstitialZoneID")) {
							mTabletInterstitialZoneID = xmlPullParser.nextText();
						}
						else if (name.equals("FirstDuration")) {
							mFirstDuration = IntegerUtility.valueOf(xmlPullParser.nextText());
						}
						else if (name.equals("SecondDuration")) {
							mSecondDuration = IntegerUtility.valueOf(xmlPullParser.nextText());
						}
						else {
							// unsupported element
							Log.e(TAG, "*** unsupported element: " + xmlPullParser.getName());
						}
						break;

					// this is an end element
					case XmlPullParser.END_TAG:
						// get the element name and check if it is one of them
						String endTag = xmlPullParser.getName();
						// End tags of known children are consumed by nextText and never reach
						// here; an unknown child such as <Foo>x</Foo> lands here with a name that
						// does not match, so parsing continues.
						if (endTag.equals(baseTag)) {
							// Returns false on the item's own end tag, leaving the parser there
							// for the caller's next() call.
							return false;
						}
						break;
				}
				event = xmlPullParser.next();
			}
			// True comes back only when the document ends before the item's end tag.
			return true;
		}
		catch (Exception e) {
			Log.e(TAG, "*** XML parse error: " + e.toString());
			// Rethrowing after logging leaves the decision to the caller; fields set before the
			// error keep their values.
			throw e;
		}
	}
}

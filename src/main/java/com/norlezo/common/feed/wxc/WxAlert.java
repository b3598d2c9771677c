/*
 * Holds one weather alert, read from the attributes of a single XML element by parse. parse then
 * consumes the element's body, so the caller's parser ends up on the alert's closing tag. The
 * getters return the raw attribute strings unchanged, and each is null when its attribute was
 * absent. getAlertTemplate supplies a fixed HTML page whose body paragraph holds the
 * %%ALERT_BODY%% token.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class WxAlert {

	@SuppressWarnings("unused")
	private static final String TAG = "WxAlert";
	
	private String mKey;
	private String mFips;
	private String mZone;
	private String mState;
	private String mAlertid;
	private String mName;
	private String mType;
	private String mLevel;
	private String mTextid;
	private String mIssueUtc;
	private String mStartUtc;
	private String mExpireUtc;
	private String mPoly;
	
	public String getKey() { return mKey; }
	public String getFips() { return mFips; }
	public String getZone() { return mZone; }
	public String getState() { return mState; }
	public String getAlertid() { return mAlertid; }
	public String getName() { return mName; }
	public String getType() { return mType; }
	public String getLevel() { return mLevel; }
	public String getTextid() { return mTextid; }
	public String getIssueUtc() { return mIssueUtc; }
	public String getStartUtc() { return mStartUtc; }
	public String getExpireUtc() { return mExpireUtc; }
	public String getPoly() { return mPoly; }
	
	/**
	 * Must be called with the parser on the alert's START_TAG, because the element name there
	 * becomes the tag that ends the loop. Returns false once that matching END_TAG is reached,
	 * leaving the parser on it so the caller's next() moves past it. Returns true only if the
	 * document ends first.
	 */
	public boolean parse(XmlPullParser xpp) throws Exception {
		String elementName = "";
		
		String parseElement = xpp.getName();
		
		// All thirteen attributes are read before next() is called, because attribute values are
		// only available while the parser sits on the start tag.
		mKey = xpp.getAttributeValue(null, "key");
		mFips = xpp.getAttributeValue(null, "fips");
		mZone = xpp.getAttributeValue(null, "zone");
		mState = xpp.getAttributeValue(null, "state");
		mAlertid = xpp.getAttributeValue(null, "alertid");
		mName = xpp.getAttributeValue(null, "name");
		mType = xpp.getAttributeValue(null, "type");
		mLevel = xpp.getAttributeValue(null, "level");
		mTextid = xpp.getAttributeValue(null, "textid");
		mIssueUtc = xpp.getAttributeValue(null, "issue-utc");
		mStartUtc = xpp.getAttributeValue(null, "start-utc");
		mExpireUtc = xpp.getAttributeValue(null, "expire-utc");
		mPoly = xpp.getAttributeValue(null, "poly");
		
		int eventType;

		// This call is outside the try, so a failure here propagates without the parse-error log
		// line below.
		xpp.next();
		
		try {
			eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	elementName = xpp.getName();
	        		// Child elements are only logged and skipped. Their end tags do not stop the
	        		// loop unless they share the alert's name.
	        		Log.e(TAG, "*** unsupported element: " + xpp.getName());
	                break;

	            case XmlPullParser.END_TAG:
	            	elementName = xpp.getName();
	                if ( elementName.equals(parseElement) ) {
	                	return false;
	                }
	                break;
	            }
	            eventType = xpp.next();
	        }
	        
		}
		catch (Exception e) {
			// The exception is logged and then rethrown, so the caller decides how a broken feed
			// is handled.
			Log.e(TAG, "*** XML parse error: " + e.toString());
			throw e;
		}
				
        return true;
	}
	
	/**
	 * The %%ALERT_BODY%% token fills the page's only paragraph and is returned unreplaced. The
	 * stylesheet gives a 404px-wide container with white text on a transparent background.
	 */
	public static String getAlertTemplate() {
		return "<html lang=\"en\"><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\" /><title>Weather Alert Example</title><style>body {margin: 0;}.alert-container {background-color:transparent; color: #FFFFFF;display: inline-block;font-family: Arial, Helvetica, sans-serif;padding: 17px 0px 25px 0px;width: 404px;}.alert {float: left;width: 100%;}.alert-title {color: #FCFF00;font-size: 15px;margin-top: 0;margin-bottom: 17px;}.alert-issued,.alert-expires,.alert-description {font-size: 15px;font-weight: normal;margin: 0;}.alert-expires {margin-top: 5px;margin-bottom: 27px;}.alert-description + .alert-description {margin-top: 27px;}</style></head><body><section class=\"alert-container\"><article class=\"alert-information\"><p class=\"alert-description\">%%ALERT_BODY%%</p></article></section></body></html>";
	}
}

/*
 * Describes one feed channel taken entirely from attributes of an RssChannel start tag: ID, auth
 * flag, URL and CDN URL format. Channels.parse calls parse and keys the result by channel ID.
 * Nothing in the element's body is read here, so the loop only runs to the end tag.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class RssChannel {
	private static final String TAG = "RssChannel";
	
	private String mChannelID;
	private String mUrl;
	private String mCdnUrlFormat;
	private boolean mNSAuth;
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getCdnUrlFormat() {
		return mCdnUrlFormat;
	}
		
	public boolean getNSAuth() {
		return mNSAuth;
	}
	
	public String getChannelID() {
		return mChannelID;
	}
	
	public boolean parse(XmlPullParser xpp) throws Exception {
		
		String baseTag = xpp.getName();
		mChannelID = xpp.getAttributeValue(null, "ChannelID");
		// True only for the exact lowercase text "true".
		mNSAuth = xpp.getAttributeValue(null, "NSAuth").equals("true");
		// The suffix is appended to the raw attribute text, so both stored URLs end with
		// "&teases=true".
		mUrl = xpp.getAttributeValue(null, "Url")+"&teases=true";
		mCdnUrlFormat = xpp.getAttributeValue(null, "CdnUrlFormat")+"&teases=true";
		
		//note: this sets the eventType
		xpp.next();
		
		boolean more = true;
		
		try {
			int eventType = xpp.getEventType();
			String tag;
			
			while ((eventType != XmlPullParser.END_DOCUMENT) && more) {
				
				switch(eventType) {
						
					case XmlPullParser.START_TAG:
						// Any child element is logged and its content walked through without being
						// stored.
						Log.e(TAG, "*** unsupported element: " + xpp.getName());
												
						break;
						
					case XmlPullParser.END_TAG:
						tag = xpp.getName();
						if (tag.equals(baseTag)) {
							more = false;
						}
						break;
						
				} // switch(eventType)
				
				// get next tag
				if (more) {
					eventType = xpp.next();
				}
				
			} // tag loop
		} catch (Exception ex) {
			Log.e(TAG, "*** XML parse error: " + ex.toString());
			throw ex;
		}
		
		
		return more;
	}
}

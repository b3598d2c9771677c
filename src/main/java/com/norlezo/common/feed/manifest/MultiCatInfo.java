/*
 * Holds one MultiCatInfo entry: the ChildDisplayID attribute plus the LoadCount and IsHighlighted
 * children. ManifestDisplayMetadata.parse calls parse on each start tag and keys the object by
 * getChildDisplayID.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class MultiCatInfo {
	private static final String TAG = "MultiCatInfo";
	
	private String mChildDisplayID;
	/**
	 * Stays 0 when LoadCount is absent.
	 */
	private int mLoadCount;
	private boolean mIsHighlighted;
	
	public String getChildDisplayID() {
		return mChildDisplayID;
	}
	
	public int getLoadCount() {
		return mLoadCount;
	}
	
	public boolean isHighlighted() {
		return mIsHighlighted;
	}
	
	public boolean parse(XmlPullParser xpp) throws Exception {
		
		String baseTag = xpp.getName();
		mChildDisplayID = xpp.getAttributeValue(null, "ChildDisplayID");
		
		//note: this sets the eventType
		xpp.next();
		
		boolean more = true;
		
		try {
			int eventType = xpp.getEventType();
			String tag;
			
			while ((eventType != XmlPullParser.END_DOCUMENT) && more) {
				
				switch(eventType) {
						
					case XmlPullParser.START_TAG:
						tag = xpp.getName();
						if (tag.equals("LoadCount")) {
							// Text "5" gives 5; empty or non-numeric text throws
							// NumberFormatException, which the catch logs and rethrows.
							mLoadCount = Integer.valueOf(xpp.nextText());
						} else if (tag.equals("IsHighlighted")){
							// Only "true" in any letter case gives true; any other text gives
							// false.
							mIsHighlighted = Boolean.valueOf(xpp.nextText());
						} else {
							Log.e(TAG, "*** unsupported element: " + xpp.getName());
						}
												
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

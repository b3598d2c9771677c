/*
 * Reads the children of one XML element into a map of AssetInfo objects keyed by asset ID and
 * sorted by that ID. The parser must sit on the element's start tag when parse is called. Each
 * AssetInfo child parses itself up to its own end tag. The loop stops on the element's own end tag
 * without moving past it, so the caller's next() continues after it.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class Assets extends TreeMap<String, AssetInfo> {
	private static final String TAG = "Assets";
	
	public boolean parse(XmlPullParser xpp) throws Exception {
		String baseTag = xpp.getName();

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
						if (tag.equals("AssetInfo") ) {
							AssetInfo a = new AssetInfo();
							a.parse(xpp);
							// Keys sort as strings, and a repeated ID replaces the earlier entry.
							put(a.getAssetID(), a);
						} else {
							Log.e(TAG, "*** unsupported element: " + xpp.getName());
						}				
						break;
						
						
					case XmlPullParser.END_TAG:
						tag = xpp.getName();
						if (tag.equals(baseTag)) {
							more = false;
							// finished with this set of tags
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
		
		// False means the closing tag was found; true means the document ended first.
		return more;

	}
}

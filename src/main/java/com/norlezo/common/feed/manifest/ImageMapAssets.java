/*
 * Maps the AssetUrl entries of an image map by their type, sorted by the type string.
 * ImageMapDef.parse creates one when it meets an Assets element. The loop hands each AssetUrl
 * start tag to AssetUrl.parse. It returns on the Assets end tag, leaving the parser there for
 * ImageMapDef to step past.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class ImageMapAssets  extends TreeMap<String, AssetUrl> {
	private static final String TAG = "ImageMapAssets";
	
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
						if (tag.equals("AssetUrl") ) {
							AssetUrl a = new AssetUrl();
							a.parse(xpp);
							// A second AssetUrl with the same type replaces the first; a null type
							// makes TreeMap.put throw NullPointerException.
							put(a.getType(), a);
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
		
		return more;

	}
}

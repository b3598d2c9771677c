/*
 * Reads all ImageMapDef children of a container element into a map keyed by MapID and ordered by
 * that ID as a string. Each child parses up to its own end tag, so this loop only sees the
 * container's direct children. It stops on the container's end tag.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class ImageMaps extends TreeMap<String, ImageMapDef> {
	private static final String TAG = "ImageMaps";
	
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
						if (tag.equals("ImageMapDef") ) {
							ImageMapDef i = new ImageMapDef();
							i.parse(xpp);
							// Ordering is by string, so IDs "10" and "9" iterate with "10" first;
							// a repeated ID keeps only the last map.
							put(i.getMapID(), i);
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

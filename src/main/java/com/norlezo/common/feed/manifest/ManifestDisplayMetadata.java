/*
 * Reads the MultiCatInfo children of a Metadata element into a map keyed by child display ID. This
 * lets each child display's load count and highlight flag be looked up by that ID.
 * ManifestDisplaySettings.parse creates it for a Metadata element, and the loop stops on the
 * Metadata end tag.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class ManifestDisplayMetadata extends TreeMap<String, MultiCatInfo>{
	private static final String TAG = "ManifestDisplayMetadata";
	
	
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
						if (tag.equals("MultiCatInfo") ) {
							MultiCatInfo m = new MultiCatInfo();
							m.parse(xpp);
							// A repeated ChildDisplayID keeps the last entry; a missing one makes
							// TreeMap.put throw NullPointerException.
							put(m.getChildDisplayID(), m);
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

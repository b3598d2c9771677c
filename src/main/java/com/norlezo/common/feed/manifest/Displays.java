/*
 * Builds a list of ManifestDisplay entries from a container element, in document order rather than
 * sorted. Each display parses itself and then gets the given parent ID. ManifestDisplay.parse
 * passes its own DisplayID here, which links nested ChildDisplays back to their owner.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Displays extends ArrayList<ManifestDisplay> {
	private static final String TAG = "Displays";
	
	public boolean parse(XmlPullParser xpp, String parentDisplayId) throws Exception {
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
						if (tag.equals("ManifestDisplay") ) {
							ManifestDisplay d = new ManifestDisplay();
							d.parse(xpp);
							d.setParentDisplayId(parentDisplayId);
							// A list keeps duplicates, so two displays with the same ID both stay.
							add(d);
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
			// Nested parsers each log before rethrowing, so one failure is logged once per level
			// on its way out.
			Log.e(TAG, "*** XML parse error: " + ex.toString());
			throw ex;
		}
		
		return more;

	}
}

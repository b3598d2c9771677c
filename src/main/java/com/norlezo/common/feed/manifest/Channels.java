/*
 * Collects RssChannel elements from inside one XML element into a map keyed by channel ID. Parsing
 * starts on the container's start tag and hands each RssChannel start tag to RssChannel.parse. Any
 * other start tag is logged and the walk goes on. It ends on the container's end tag, leaving the
 * parser there.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class Channels extends TreeMap<String, RssChannel> {
	private static final String TAG = "Channels";
	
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
						if (tag.equals("RssChannel") ) {
							RssChannel r = new RssChannel();
							r.parse(xpp);
							put(r.getChannelID(), r);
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
		
		// False means the closing tag was reached; true means the document ran out before it.
		return more;

	}
}

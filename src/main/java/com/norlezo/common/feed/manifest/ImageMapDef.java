/*
 * Holds one image map: its MapID attribute and the type-keyed AssetUrl map read from its Assets
 * child. ImageMaps.parse calls parse on each ImageMapDef start tag and files the result under
 * getMapID. So the ID must be read while the parser still sits on the start tag.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class ImageMapDef {
	private static final String TAG = "ImageMapDef";
	
	private String mMapID;
	public String getMapID() {
		return mMapID;
	}
	
	private ImageMapAssets mAssets;
	public ImageMapAssets getAssets() {
		return mAssets;
	}
	
	
	public boolean parse(XmlPullParser xpp) throws Exception {
		String baseTag = xpp.getName();
		// Attributes are only readable on the start tag, hence before next(); a missing attribute
		// leaves the ID null.
		mMapID = xpp.getAttributeValue(null, "MapID");
		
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
						if (tag.equals("Assets") ) {
							// If Assets occurs twice the last one wins; with none, getAssets
							// returns null.
							mAssets = new ImageMapAssets();
							mAssets.parse(xpp);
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

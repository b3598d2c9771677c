/*
 * Reads a display's Settings element into three stores. A Metadata element becomes a
 * ManifestDisplayMetadata, a FixedImages element becomes a list of maps built by ListBuilder, and
 * every other child is stored as a name-to-text pair. ManifestDisplay.parse calls parse on the
 * Settings start tag, and ManifestDisplay's getters read the simple pairs.
 */
package com.norlezo.common.feed.manifest;

import android.util.Log;

import com.norlezo.common.feed.manifest.util.ListBuilder;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class ManifestDisplaySettings {
	/**
	 * Log lines from this class appear under this tag.
	 */
	private static final String TAG = "AppSettings";
	
	/**
	 * Simple settings, keyed by element name in string order.
	 */
	private Map<String, String> mSettings;
	/**
	 * Keyed by the name the parser reports after ListBuilder returns.
	 */
	private Map<String, ArrayList<Map<String, String>>> mComplexSettings;
	private ManifestDisplayMetadata mMetadata;

	
	public ManifestDisplaySettings() {
		mSettings = new TreeMap<String, String>();
		mComplexSettings = new TreeMap<String, ArrayList<Map<String, String>>>();
	}
	
	public ManifestDisplayMetadata getMetadata() {
		return mMetadata;
	}
	
	public Map<String, String> getSettings() {
		return mSettings;
	}
	
	public Map<String, ArrayList<Map<String, String>>> getComplexSettings() {
		return mComplexSettings;
	}
	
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
						if (tag.equals("Metadata")) {
							mMetadata = new ManifestDisplayMetadata();
							mMetadata.parse(xpp);
						} else if (tag.equals("FixedImages")) {
							ListBuilder complexSetting = new ListBuilder();
							complexSetting.parse(xpp);
							// The key is read after the nested parse, so it is the name of
							// whatever element the parser then sits on.
							mComplexSettings.put(xpp.getName(), complexSetting);
						} else {
							// nextText leaves the parser on the end tag, whose name matches the
							// start tag, so the key is the element name. A repeated name keeps the
							// last text, and an element with child elements makes nextText throw.
							String value = xpp.nextText();
							mSettings.put(xpp.getName(), value);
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

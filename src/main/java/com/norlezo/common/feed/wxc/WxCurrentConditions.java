/*
 * Parses a current-conditions feed into a list of per-station conditions plus header values: the
 * gmt and gmt-offset attributes and the date, dateabbr and time texts. The static parse scans the
 * stream for the current-conditions element, builds an instance and lets the instance parse read
 * that element's children. Each reporting-station element is handed to WxStationConditions.parse.
 * Any exception along the way makes the static method return null.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WxCurrentConditions extends ArrayList<WxStationConditions>
{
	@SuppressWarnings("unused")
	private static final String TAG = "WxCurrentConditions";
	
	private Integer mGmt;
	private Integer mGmtOffset;
	private String mDate;
	private String mDateabbr;
	private String mTime;
	
	public Integer getGmt() { return mGmt; }
	public Integer getGmtOffset() { return mGmtOffset; }
	public String getDate() { return mDate; }
	public String getDateabbr() { return mDateabbr; }
	public String getTime() { return mTime; }
	
	/**
	 * Returns null when the document has no current-conditions element or when any exception
	 * occurs.
	 */
	public static WxCurrentConditions parse(InputStream is) {
		
		WxCurrentConditions wxCurrentConditions = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
	        String elementName = "";
	        
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr, 8192);
	        xpp.setInput(br);

			boolean done = false;
			int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
	        	
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	elementName = xpp.getName();
	            	if (elementName.equals("current-conditions")) {
	            		wxCurrentConditions = new WxCurrentConditions();
	            		// The instance parse returns false at its closing tag, so done stays false
	            		// and scanning continues to the end of the document. A second
	            		// current-conditions element would replace the first instance.
	            		done = wxCurrentConditions.parse(xpp);
	            	}
	                break;
	            }
	            eventType = xpp.next();
	        }
		}
		catch (Exception e) {
			wxCurrentConditions = null;
        	Log.e(TAG, e.toString());
		}
		finally {
	         // br and isr are still null if setup failed before they were assigned, and the empty
	         // catches absorb the resulting exceptions.
	         try { br.close(); } catch (Exception e) { }
	         try { isr.close(); } catch (Exception e) { }
		}
		
		return wxCurrentConditions;
	}
	
	/**
	 * Expects the parser on the current-conditions START_TAG. Returns false after reaching its
	 * matching END_TAG, and true if the document ends first.
	 */
	public boolean parse(XmlPullParser xpp) throws Exception {
		String elementName = "";
		
		String parseElement = xpp.getName();
		
		// Integer.valueOf turns "-300" into -300 but throws NumberFormatException for "5.5" or a
		// missing attribute. These lines are outside the try, so such an error skips the
		// parse-error log and reaches the static caller, which returns null.
		mGmt = Integer.valueOf(xpp.getAttributeValue(null, "gmt"));
		mGmtOffset = Integer.valueOf(xpp.getAttributeValue(null, "gmt-offset"));
		
		int eventType;

		xpp.next();
		
		try {
			eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	elementName = xpp.getName();
	            	if ( elementName.equals("reporting-station") ) {
	            		WxStationConditions wxStationConditions = new WxStationConditions();
	            		// The station parser receives the parser positioned on the
	            		// reporting-station start tag, and its result is appended to this list.
	            		wxStationConditions.parse(xpp);
	            		add(wxStationConditions);
	            	}
	            	else if ( elementName.equals("date") ) {
	            		// nextText() leaves the parser on this element's end tag. The END_TAG
	            		// branch passes over it because its name differs from parseElement.
	            		mDate = xpp.nextText();
	            	}
	            	else if ( elementName.equals("dateabbr") ) {
	            		mDateabbr = xpp.nextText();
	            	}
	            	else if ( elementName.equals("time") ) {
	            		mTime = xpp.nextText();
	            	}
	            	else {
	            		Log.e(TAG, "*** unsupported element: " + xpp.getName());
	            	}
	                break;

	            case XmlPullParser.END_TAG:
	            	elementName = xpp.getName();
	                if ( elementName.equals(parseElement) ) {
	                	return false;
	                }
	                break;
	            }
	            eventType = xpp.next();
	        }
	        
		}
		catch (Exception e) {
			Log.e(TAG, "*** XML parse error: " + e.toString());
			throw e;
		}
				
        return true;
	}
}

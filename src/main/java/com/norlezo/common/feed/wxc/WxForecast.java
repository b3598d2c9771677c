/*
 * Parses a forecast feed into an ordered list of WxForecastDay entries, one for each day element
 * inside the location element. The static parse finds the location element and hands the parser to
 * the instance parse, which passes each day to WxForecastDay.parse. updateUnitValues later
 * re-expresses every day's values from one unit family to another.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WxForecast extends ArrayList<WxForecastDay> {

	@SuppressWarnings("unused")
	private static final String TAG = "WxForecast";
	
	/**
	 * Delegates to each day in list order, and leaves an empty forecast unchanged.
	 */
	public void updateUnitValues( String oldUnitFamily, String newUnitFamily ) {
		for ( int i=0; i<size(); i++ ) {
			get(i).updateUnitValues(oldUnitFamily, newUnitFamily);
		}
	}	
	
	public static WxForecast parse(InputStream is) {
		WxForecast wxForecast = null;

		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
	        
    		// The null encoding lets the parser detect the encoding from the stream itself, so no
    		// reader is built here.
    		xpp.setInput(is, null);
			
			boolean done = false;
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT && !done ) {
	            switch (eventType) {
	            case XmlPullParser.START_TAG:
	            	if (xpp.getName().equals("location")) {
	            		wxForecast = new WxForecast();
	            		// done stays false because the instance parse returns false at the
	            		// location end tag. Scanning therefore continues to the document end, and
	            		// a later location element would replace this forecast.
	            		done = wxForecast.parse(xpp);
	            	}
	                break;
	            }
	            eventType = xpp.next();
	        }
			
		}
		catch (Exception e) {
			wxForecast = null;
        	Log.e(TAG, e.toString());
		}
		finally {
	         // br and isr are never assigned in this method, so these calls fail on null and the
	         // empty catch blocks absorb the exceptions.
	         try { br.close(); } catch (Exception e) { }
	         try { isr.close(); } catch (Exception e) { }
		}
		
		return wxForecast;
	}
	
	/**
	 * Expects the parser on the location START_TAG. Returns false at its matching END_TAG and true
	 * if the document ends first; any parse error is logged and rethrown.
	 */
	public boolean parse(XmlPullParser xpp) throws Exception {
		String elementName = "";
		
		String parseElement = xpp.getName();
		
		int eventType;

		xpp.next();
		
		try {
			eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	            switch (eventType) {
	            
	            case XmlPullParser.START_TAG:
	            	elementName = xpp.getName();
	            	if ( elementName.equals("day") ) {
	            		WxForecastDay wxForecastDay = new WxForecastDay();
	            		// WxForecastDay.parse reads through the day's end tag, so the day's
	            		// children never reach the unsupported-element log here.
	            		wxForecastDay.parse(xpp);
	            		add(wxForecastDay);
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

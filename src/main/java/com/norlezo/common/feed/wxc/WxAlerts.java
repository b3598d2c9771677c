/*
 * Reads an alerts feed into a list of WxAlert objects plus a map of alert texts keyed by id, so
 * each alert's textid can be resolved to its text afterwards. parse(InputStream) sets up a parser
 * over the stream and hands it to parse(XmlPullParser). That method walks the whole document,
 * passing each alert element to WxAlert.parse and storing the content of each text element.
 * textForAlert can only find texts after parsing has filled the map.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WxAlerts extends ArrayList<WxAlert> {

	@SuppressWarnings("unused")
	private static final String TAG = "WxAlerts";
	
	/**
	 * Sorted by id, and a repeated id replaces the earlier text.
	 */
	private TreeMap<String,WxAlertText> mTexts = new TreeMap<String,WxAlertText>();
	
	public Map<String,WxAlertText> getTexts() { return mTexts; }
	
	public String textForAlert(WxAlert wxAlert) {
		String alertText = null;
		
		// Returns null when no text with the alert's textid was parsed.
		WxAlertText wxAlertText = mTexts.get(wxAlert.getTextid());
		if ( wxAlertText != null )
			alertText = wxAlertText.getText();
		
		return alertText;
	}
	
	/**
	 * Errors are logged and swallowed, so the result is true on success and failure alike. Inspect
	 * the list and getTexts() to see what was actually read.
	 */
	public boolean parse(InputStream is) throws Exception {
		
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
	        
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr, 8192);
	        xpp.setInput(br);

			parse(xpp);
		}
		catch ( Exception e ) {
        	Log.e(TAG, e.toString());
		}
		finally {
	         // If setup failed before the readers were created they are still null, and the empty
	         // catch blocks absorb the resulting exceptions.
	         try { br.close(); } catch (Exception e) { }
	         try { isr.close(); } catch (Exception e) { }
		}
		
		return true;
	}
	
	public boolean parse(XmlPullParser xpp) throws Exception {
		String elementName = "";
		
		// When called from parse(InputStream) the parser is still at START_DOCUMENT, where
		// getName() yields null. No END_TAG can then match, so the loop runs to the end of the
		// document.
		String parseElement = xpp.getName();
		
		int eventType;

		try {
			eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	        	
	            switch (eventType) {
	            
	            case XmlPullParser.START_TAG:
	            	elementName = xpp.getName();
	            	if ( elementName.equals("alert") ) {
	            		WxAlert wxAlert = new WxAlert();
	            		// WxAlert.parse consumes input through the alert's own end tag, so the
	            		// alert's body is not seen again here.
	            		wxAlert.parse(xpp);
	            		add(wxAlert);
	            	}
	            	else if ( elementName.equals("texts") ) {
	            		// container element, its children are handled below
	            	}
	            	else if ( elementName.equals("text") ) {
	            		// nextText() reads the element's text and leaves the parser on the text
	            		// end tag, which the END_TAG branch then passes over.
	            		WxAlertText wxAlertText = new WxAlertText(xpp.getAttributeValue(null, "id"), 
	            											      xpp.nextText());
	            		mTexts.put(wxAlertText.getId(), wxAlertText);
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

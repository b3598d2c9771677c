/*
 * Parses an hourly forecast XML stream into a list of WxHour entries. The static parse scans for a
 * location element and hands the parser to the instance parse. That builds one WxHour per step
 * element, skipping the first step and keeping at most 36. A failure in either stage is logged,
 * and the static entry point then returns null.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("serial")
public class WxHourly extends ArrayList<WxHour>
{
  private final static String TAG = "WxHourly";

  /**
   * Returns null when no location element is found or on any exception. A null encoding lets the
   * namespace-aware parser detect the stream's encoding.
   */
  public static WxHourly parse(InputStream is)
  {
    WxHourly wxHourlyItem = null;

    BufferedReader br=null;
    InputStreamReader isr = null;

    try 
    {
      boolean wxcFound = false;
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(is, null);
      
      int eventType = xpp.getEventType();
      // Scanning stops once a location's parse returns true. A false result lets scanning
      // continue, and a later location replaces wxHourlyItem.
      while (eventType != XmlPullParser.END_DOCUMENT && !wxcFound) 
      {
        switch (eventType) {
          case XmlPullParser.START_TAG:
              // Look for wx item
              if (xpp.getName().equals("location"))
              {
                wxHourlyItem = new WxHourly();
                wxcFound = wxHourlyItem.parse(xpp);            
              }
            break;
          default:
            break;
        }
        
        eventType = xpp.next();
      }
    } 
    catch (Exception e) {
      Log.e(TAG, e.toString());
      wxHourlyItem = null;
    }
    finally {
      try { br.close(); } catch (Exception ignore) {}
     
      try { isr.close(); } catch (Exception ignore) {}      
    }

    return wxHourlyItem;
  }

  public void updateUnitValues(String currentUnitFamily, String newUnitFamily) {
    for( int ctr = 0; ctr < this.size(); ctr++ ) {
       this.get(ctr).updateUnitValues(currentUnitFamily, newUnitFamily); 
    }
 }
    
  /**
   * Collects step elements under the current element. After 36 are added, the loop stops and
   * returns true; reaching the matching end tag first returns false.
   */
  public boolean parse(XmlPullParser xpp) throws Exception      
  {    
    String originalTag = xpp.getName();
 
    // Advance to data
    xpp.next();
    int eventType;
    int cnt = 0;
    boolean skipFirst = true;
      
    // Process events
    try
    {
      eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT && cnt < 36)
      {
        String tagname;
        
        switch (eventType)
        {
          // START
          case XmlPullParser.START_TAG:
            if( xpp.getName().equals("step") && cnt < 36 ) {
              // The first step element seen is dropped; e.g. with 40 steps, steps 2 through 37 are
              // kept.
              if( skipFirst ) {
                skipFirst = false;
              }
              else {
                WxHour wxc = new WxHour();
                // WxHour.parse consumes the step up to its own end tag, so tags nested inside it
                // are not seen by this loop.
                wxc.parse(xpp);
                
                this.add(wxc);
                cnt++;
              }
            }
            break;
          // END
          case XmlPullParser.END_TAG:
            tagname = xpp.getName();
            if (tagname.equals(originalTag)) { return false; }
            break;
          default:
            break;
        }
        
        eventType = xpp.next();
      }
    }
    catch(Exception e)
    {
      Log.e(TAG, "*** XML parse error: " + e.toString());
      
      throw(e);
    }
    return true;
  }
}

/*
 * Holds one hourly forecast step read from an XML pull parser. parse walks the children of the
 * current element and fills the temperature, feels-like, dew point, humidity, wind, icon and
 * precipitation-chance fields. When the app-wide unit setting is "metric", it converts the
 * temperatures and wind speed as they are read. The step's RFC 3339 time string is kept as text
 * and reparsed in UTC by getStep and getFormattedTime. updateUnitValues later re-converts the
 * temperature and wind fields, so it must be given the family the values are currently in.
 */
package com.norlezo.common.feed.wxc;

import android.text.format.Time;
import android.util.Log;

import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.network.WeatherProvider.UnitType;
import com.norlezo.common.utility.DateUtility;
import com.norlezo.common.utility.DoubleUtility;
import com.belvilia.myweather.MyWxMobileApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

public class WxHour 
{
  private static final String TAG = "WxHourlyHour";
  
  /**
   * Raw RFC 3339 timestamp from the step element's time attribute; it stays null if parse was
   * started on another tag.
   */
  private String step;
  /**
   * Null when the tag was absent or DoubleUtility.valueOf returned null, which the conversion
   * steps below check before converting.
   */
  private Double temp;
  private Double feelsLike;
  private Double dewPoint;
  private Double humidity;
  private Double windSpeed;
  private String windDirection;
  private String iconSelect;
  /**
   * Chance of precipitation from the POP tag, stored as read with no unit handling.
   */
  private Double precipPercent;
  
  /**
   * Converts the three temperatures and the wind speed from currentUnitFamily to newUnitFamily,
   * looking up the matching unit type for each quantity. Humidity and precipitation chance are
   * left alone. Calling it twice with the same arguments converts twice.
   */
  public void updateUnitValues(String currentUnitFamily, String newUnitFamily) {
     this.temp = WeatherProvider.getCorrectWeatherUnits(this.temp, 
         WeatherProvider.getMatchingUnitType(currentUnitFamily, "temperature"), 
         WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature")); 
     this.feelsLike = WeatherProvider.getCorrectWeatherUnits(this.feelsLike, 
         WeatherProvider.getMatchingUnitType(currentUnitFamily, "temperature"), 
         WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature")); 
     this.dewPoint  = WeatherProvider.getCorrectWeatherUnits(this.dewPoint, 
         WeatherProvider.getMatchingUnitType(currentUnitFamily, "temperature"), 
         WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature")); 
     this.windSpeed  = WeatherProvider.getCorrectWeatherUnits(this.windSpeed, 
         WeatherProvider.getMatchingUnitType(currentUnitFamily, "windspeed"), 
         WeatherProvider.getMatchingUnitType(newUnitFamily, "windspeed")); 
  }
  
  /**
   * Builds a new Time on every call by parsing the stored string in UTC, so changes to the
   * returned object do not affect this hour.
   */
  public Time getStep() {
    Time t = new Time();
    t.switchTimezone("UTC");
    t.parse3339(this.step);
    return t;
  }

  public Double getTemp() {
    return temp;
  }

  public Double getFeelsLike() {
    return feelsLike;
  }

  public Double getDewPoint() {
    return dewPoint;
  }

  public Double getHumidity() {
    return humidity;
  }

  public Double getWindSpeed() {
    return windSpeed;
  }
  
  public String getWindDirection() {
    return windDirection;
  }

  public String getIconSelect() {
    return iconSelect;
  }

  public Double getPrecipPercent() {
    return precipPercent;
  }

  /**
   * Returns the hour as lowercase hour plus am/pm, e.g. "3pm", optionally prefixed by the
   * DateUtility day abbreviation and a space.
   */
  public String getFormattedTime(boolean showWeekday) {
    // Change format
    Time timePrime = new Time();
    timePrime.switchTimezone("UTC");
    timePrime.parse3339(this.step);
    
    // The instant parsed in UTC; SimpleDateFormat below renders it in the default time zone, so
    // the hour shown is local rather than UTC.
    long timePrimeMs = timePrime.toMillis(false);
    
    SimpleDateFormat formatter    = new SimpleDateFormat("ha");
    SimpleDateFormat formatterDow = new SimpleDateFormat("EEE");
    String weekday = "";
    
    if( showWeekday ) { 
      weekday = formatterDow.format(new Date(timePrimeMs));
      // The locale day name from "EEE" goes through DateUtility with argument 1; the trailing
      // space separates it from the hour.
      weekday = DateUtility.getDowAbbreviation(weekday, 1) + " ";
    }
    
    String timeFormatted = formatter.format(new Date(timePrimeMs)).toLowerCase();

    return (weekday + timeFormatted);
  }

  /**
   * Reads the children of the element the parser is on until its matching end tag. It returns
   * false when that end tag is reached and true only if the document ends first. A repeated child
   * tag overwrites its field, so the last value wins. Errors are logged and rethrown.
   */
  public boolean parse(XmlPullParser xpp) throws Exception {   
    String baseTag = xpp.getName();
    
    // The time attribute is taken only when parsing starts on a step element.
    if (xpp.getName().equals("step")) {
      step = xpp.getAttributeValue(null, "time");
    }

    xpp.next();
    int eventType;
    
    // Process events
    try {
      // Walk through all matching tags
      eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {          
        switch (eventType) {
          // START
          case XmlPullParser.START_TAG:
            // Get tag name
            String tagname = xpp.getName();
           
            // nextText leaves the parser on this element's end tag, which the xpp.next at the loop
            // bottom then steps past.
            if (tagname.equals("Temperature")) {
              temp = DoubleUtility.valueOf(xpp.nextText());
              
              // Feed temperatures are handled as Fahrenheit, and only the "metric" setting
              // converts them, e.g. 68 becomes 20.
              if( temp != null && MyWxMobileApp.unitType.equals("metric") ) {
                temp = WeatherProvider.getCorrectWeatherUnits(temp, UnitType.FAHRENHEIT, UnitType.CELSIUS);
              }
            }
            else if (tagname.equals("FeelsLike")) {
              feelsLike = DoubleUtility.valueOf(xpp.nextText());
              
              if( feelsLike != null && MyWxMobileApp.unitType.equals("metric") ) {
                feelsLike = WeatherProvider.getCorrectWeatherUnits(feelsLike, UnitType.FAHRENHEIT, UnitType.CELSIUS);
              }
            }
            else if (tagname.equals("Icon")) {
              iconSelect = xpp.nextText();
            }
            else if (tagname.equals("WindSpeed_10m")) {
              windSpeed = DoubleUtility.valueOf(xpp.nextText());
              
              if( windSpeed != null && MyWxMobileApp.unitType.equals("metric") ) {
                // Wind speed is handled as mph and converted to km/h for metric, e.g. 10 becomes
                // about 16.09.
                windSpeed = WeatherProvider.getCorrectWeatherUnits(windSpeed, UnitType.MPH, UnitType.KMH);
              }
            }
            else if (tagname.equals("WindDirection_10m")) {
              // Direction comes from the summary attribute rather than element text and is never
              // unit-converted.
              windDirection = xpp.getAttributeValue(null, "summary");
            }
            else if (tagname.equals("DewPoint")) {
              dewPoint = DoubleUtility.valueOf(xpp.nextText());
              
              if( dewPoint != null && MyWxMobileApp.unitType.equals("metric") ) {
                dewPoint = WeatherProvider.getCorrectWeatherUnits(dewPoint, UnitType.FAHRENHEIT, UnitType.CELSIUS);
              }
            }
            else if (tagname.equals("RelativeHumidity")) {
              humidity = DoubleUtility.valueOf(xpp.nextText());
            }
            else if (tagname.equals("POP")) {
              precipPercent = DoubleUtility.valueOf(xpp.nextText());
            }
            break;
          // END
          case XmlPullParser.END_TAG:
            String endTag = xpp.getName();

            // Only an end tag with the same name as the starting element ends this step; other end
            // tags fall through.
            if (endTag.equals(baseTag)) {
              return false;
            }
            
            break;
          default:
            break;
        }

        eventType = xpp.next();
      }

      return true;
    } 
    catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "*** XML parse error: " + e.toString());
      throw e;
    }
  }
}

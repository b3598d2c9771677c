/*
 * Holds one weather station's current observation, read from an XML element with an XmlPullParser,
 * and offers getters plus two display strings. Call parse() with the parser on the station's start
 * tag. It reads the "code" attribute, then walks the child elements and stores their text. When
 * the app-wide MyWxMobileApp.unitType is "metric", it converts temperatures from Fahrenheit, wind
 * speeds from mph and precipitation from inches. updateUnitValues() later converts those same
 * fields when the unit setting changes. getFormattedWind() reads the same static setting to pick
 * its unit label.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.DoubleUtility;
import com.belvilia.myweather.MyWxMobileApp;

import org.xmlpull.v1.XmlPullParser;

public class WxStationConditions {
	private static final String TAG = "WxStationConditions";
	
	/**
	 * Comes from the "code" attribute of the base element itself, not from a child element; it is
	 * null when that attribute is absent.
	 */
	private String mCode;
	private String mCity;
	private String mState;
	private String mStateAbbr;
	/**
	 * Every value field stays null until its element is parsed, and also when
	 * DoubleUtility.valueOf yields null, so callers must check before unboxing.
	 */
	private Double mTemperature;
	private Double mDewPoint;
	private Double mRelativeHumidity;
	private Double mWindChill;
	private Double mHeatIndex;
	private String mWindDirection;
	/**
	 * Set to null for the "CM" and "VRB" codes, which makes getFormattedWind() report "Calm" even
	 * when a speed is present.
	 */
	private Double mWindDirectionDegrees;
	private Double mWindSpeed;
	private Double mWindGusts;
	private Double mPressure;
	private Double mHighToday;
	private Double mLowToday;
	private Double mPrecipToday;
	private Double mSnowDepth;
	private Double mVisibility;
	private Double mCeiling;
	private String mPressureTendency;
	private Double mAltimeter;

	private Double mHighYesterday;
	private Double mLowYesterday;

	private String mSkyConditions;
	
	private String mIconSelect;
	private Double mFeelsLike;

	private String mSunrise;
	private String mSunset;
	
	/**
	 * Boolean.valueOf gives true only for the text "true", ignoring case; any other text gives
	 * false, and a missing element leaves null.
	 */
	private Boolean mDaylight;

	/**
	 * The unit label follows the current MyWxMobileApp.unitType, not the units the speed was
	 * parsed in. Only "english" selects MPH; any other setting selects KMH.
	 */
	public String getFormattedWind() {
		// Null degrees, a null speed or a speed below 1.0 give "Calm". Otherwise a direction of "NW" and a speed
		// of 12.6 give "NW 13" followed by the wind-speed unit label for the current unit setting.
		return (mWindDirectionDegrees != null && mWindSpeed != null && !(mWindSpeed < 1.0)) ? 
				String.format("%s %d %s", mWindDirection, 
				Math.round(mWindSpeed), 
				((MyWxMobileApp.unitType.equals("english")) ? WeatherProvider.UnitType.MPH.valueOf() : WeatherProvider.UnitType.KMH.valueOf())) : 
				"Calm";
	}	
	
	/**
	 * Pressure is never converted, so it is always labelled mb. A pressure of 1013.4 with tendency
	 * "rising" gives "1013 mb rising", and a null pressure gives an empty string. Math.round on a
	 * Double returns a long, which matches %d.
	 */
	public String getFormattedPressure() {
		return (mPressure != null) ? 
				((mPressureTendency != null) ?
				String.format("%d mb %s", Math.round(mPressure), mPressureTendency) :
				String.format("%d mb", Math.round(mPressure))) :
				"";
	}

	public String getCode() { return mCode; }
	
	public String getCity() { return mCity; }
	public String getState() { return mState; }
	public String getStateAbbr() { return mStateAbbr; }
	
	public Double getTemperature() { return mTemperature; }
	public Double getDewPoint() { return mDewPoint; }
	public Double getRelativeHumidity() { return mRelativeHumidity; }
    public Double getWindChill() { return mWindChill; }
    public Double getHeatIndex() { return mHeatIndex; }
	
	public String getWindDirection() { return mWindDirection; }
	public Double getWindDirectionDegrees() { return mWindDirectionDegrees; }
	public Double getWindSpeed() { return mWindSpeed; }
	public Double getWindGusts() { return mWindGusts; }

	public Double getPressure() { return mPressure; }
    public Double getHighToday() { return mHighToday; }
    public Double getLowToday() { return mLowToday; }
    public Double getPrecipToday() { return mPrecipToday; }
    public Double getSnowDepth() { return mSnowDepth; }

    public Double getVisibility() { return mVisibility; }
    public Double getCeiling() { return mCeiling; }
    public String getPressureTendency() { return mPressureTendency; }
    public Double getAltimeter() { return mAltimeter; }
    
    public Double getHighYesterday() { return mHighYesterday; }
    public Double getLowYesterday() { return mLowYesterday; }

	public String getSkyConditions() { return mSkyConditions; }
	
	public String getIconSelect() { return mIconSelect; }
	public Double getFeelsLike() { return mFeelsLike; }

	public String getSunrise() { return mSunrise; }
	public String getSunset() { return mSunset; }

	public Boolean getDaylight() { return mDaylight; }

	/**
	 * Both arguments are unit-system names; getMatchingUnitType maps each one to a UnitType for
	 * the given category. Converted are seven temperature fields, the two wind-speed fields, and
	 * precipitation and snow depth. Pressure, visibility, ceiling, altimeter and the yesterday
	 * high and low keep their values. currentUnits must describe the units the fields are in now,
	 * or they are converted twice.
	 */
	public void updateUnitValues(String currentUnits, String newUnitType) {
		mTemperature = 
			WeatherProvider.getCorrectWeatherUnits(mTemperature, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		mWindChill = 
			WeatherProvider.getCorrectWeatherUnits(mWindChill, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		mHeatIndex = 
			WeatherProvider.getCorrectWeatherUnits(mHeatIndex, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		mHighToday = 
			WeatherProvider.getCorrectWeatherUnits(mHighToday, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		mLowToday = 
			WeatherProvider.getCorrectWeatherUnits(mLowToday, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		mFeelsLike = 
			WeatherProvider.getCorrectWeatherUnits(mFeelsLike, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		mDewPoint = 
			WeatherProvider.getCorrectWeatherUnits(mDewPoint, 
					WeatherProvider.getMatchingUnitType(currentUnits, "temperature"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "temperature"));

		// Gusts and speed use the "windspeed" category, so a switch to metric maps them from mph
		// to km/h, matching the conversion parse() applies.
		mWindGusts = 
			WeatherProvider.getCorrectWeatherUnits(mWindGusts, 
					WeatherProvider.getMatchingUnitType(currentUnits, "windspeed"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "windspeed"));

		mWindSpeed = 
			WeatherProvider.getCorrectWeatherUnits(mWindSpeed, 
					WeatherProvider.getMatchingUnitType(currentUnits, "windspeed"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "windspeed"));
		
		// Snow depth shares the "precipitation" category with precipitation, the same
		// inches-to-millimetres pair that parse() uses.
		mPrecipToday = 
			WeatherProvider.getCorrectWeatherUnits(mPrecipToday, 
					WeatherProvider.getMatchingUnitType(currentUnits, "precipitation"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "precipitation"));

		mSnowDepth = 
			WeatherProvider.getCorrectWeatherUnits(mSnowDepth, 
					WeatherProvider.getMatchingUnitType(currentUnits, "precipitation"), 
					WeatherProvider.getMatchingUnitType(newUnitType, "precipitation"));
	}
	
    /**
     * Returns false once it reaches the end tag matching the start tag it began on. Returns true
     * only if the document ends first. Any exception is logged and rethrown.
     */
    public boolean parse(XmlPullParser xpp) throws Exception {
        // The base tag's name is captured so the END_TAG branch can tell the station's own closing
        // tag from the closing tags of its children.
        String baseTag = xpp.getName();
        String elementName;
        mCode = xpp.getAttributeValue(null, "code");
        // Stepping past the base start tag keeps the loop from treating it as a child, which would
        // hit the unsupported-element branch.
        xpp.next();
        
        try {
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) { 
            switch (eventType) { 
            case XmlPullParser.START_TAG: 
          	  	elementName = xpp.getName(); 
          	  	
          	  	if (elementName.equals("city")) {
          	  		mCity = xpp.nextText(); 
          	  	} else if (elementName.equals("state")) {
           	  		mState = xpp.nextText();
          	  	} else if (elementName.equals("state-abbr")) {
           	  		mStateAbbr = xpp.nextText();
          	  	} else if (elementName.equals("temperature")) {
          	  		// The feed's temperatures are taken as Fahrenheit and converted once here when
          	  		// the setting is metric, so 68 becomes 20; with any other setting the value is
          	  		// stored as parsed.
          	  		mTemperature = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mTemperature != null) {
          	  			if (MyWxMobileApp.unitType.equals("metric")) {
							mTemperature = 
								WeatherProvider.getCorrectWeatherUnits(mTemperature, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
          	  			}
          	  		}
          	  	} else if (elementName.equals("dew-point")) {
          	  		mDewPoint = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mDewPoint != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mDewPoint = 
								WeatherProvider.getCorrectWeatherUnits(mDewPoint, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
                        }
          	  		}
          	  	} else if (elementName.equals("relative-humidity")) {
          	  		mRelativeHumidity = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("wind-chill")) {
                    mWindChill = DoubleUtility.valueOf(xpp.nextText());
                    if (mWindChill != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mWindChill = 
								WeatherProvider.getCorrectWeatherUnits(mWindChill, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
                        }
                    }
          	  	} else if (elementName.equals("heat-index")) {
          	  		mHeatIndex = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mHeatIndex != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mHeatIndex = 
								WeatherProvider.getCorrectWeatherUnits(mHeatIndex, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
                        }
          	  		}
          	  	} else if (elementName.equals("wind-direction")) {
          	  		mWindDirection = xpp.nextText();
          	  	} else if (elementName.equals("wind-direction-degrees")) {
          	  		// Wind direction degrees may hold the text codes "CM" or "VRB" instead of a
          	  		// number; both are stored as null rather than passed to the number parser.
          	  		String dir = xpp.nextText();
          	  		if (dir.equals("CM") || dir.equals("VRB")) {
                        mWindDirectionDegrees = null;
          	  		} else {
						mWindDirectionDegrees = DoubleUtility.valueOf(dir);
          	  		}
          	  	} else if (elementName.equals("wind-speed")) {
          	  		// Wind values are converted from mph to km/h under metric, so a feed value of
          	  		// 10 is stored as the km/h equivalent and later labelled KMH.
          	  		mWindSpeed = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mWindSpeed != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mWindSpeed = 
   								WeatherProvider.getCorrectWeatherUnits(mWindSpeed, 
   										WeatherProvider.UnitType.MPH, 
   										WeatherProvider.UnitType.KMH);
                        }
          	  		}
          	  	} else if (elementName.equals("wind-gusts")) {
          	  		mWindGusts = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mWindGusts != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mWindGusts = 
    							WeatherProvider.getCorrectWeatherUnits(mWindGusts, 
    									WeatherProvider.UnitType.MPH, 
    									WeatherProvider.UnitType.KMH);
						}
          	  		}
          	  	} else if (elementName.equals("pressure")) {
          	  		// Pressure, visibility, ceiling and altimeter are stored exactly as parsed,
          	  		// with no unit conversion in either setting.
          	  		mPressure = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("high-today")) {
          	  		mHighToday = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mHighToday != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mHighToday = 
								WeatherProvider.getCorrectWeatherUnits(mHighToday, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
                        }
          	  		}
          	  	} else if (elementName.equals("low-today")) {
          	  		mLowToday = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mLowToday != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mLowToday = 
								WeatherProvider.getCorrectWeatherUnits(mLowToday, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
						}
          	  		}
          	  	} else if (elementName.equals("precip-today")) {
          	  		// Precipitation and snow depth are read as inches and stored in millimetres
          	  		// when the setting is metric.
          	  		mPrecipToday = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mPrecipToday != null) {
						if (MyWxMobileApp.unitType.equals("metric")) {
							mPrecipToday = 
								WeatherProvider.getCorrectWeatherUnits(mPrecipToday, 
										WeatherProvider.UnitType.INCHES, 
										WeatherProvider.UnitType.MM);
						}
          	  		}
          	  	} else if (elementName.equals("snow-depth")) {
          	  		mSnowDepth = DoubleUtility.valueOf(xpp.nextText());
          	  		if (mSnowDepth != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mSnowDepth = 
								WeatherProvider.getCorrectWeatherUnits(mSnowDepth, 
										WeatherProvider.UnitType.INCHES, 
										WeatherProvider.UnitType.MM);
                        }
          	  		}
          	  	} else if (elementName.equals("visibility")) {
          	  		mVisibility = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("ceiling")) {
          	  		mCeiling = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("pressure-tendency")) {
          	  		mPressureTendency = xpp.nextText();
          	  	} else if (elementName.equals("altimeter")) {
          	  		mAltimeter = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("highyesterday")) {
          	  		// The yesterday high and low are not converted here or in updateUnitValues(),
          	  		// so they stay in the feed's units.
          	  		mHighYesterday = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("lowyesterday")) {
          	  		mLowYesterday = DoubleUtility.valueOf(xpp.nextText());
          	  	} else if (elementName.equals("sky-conditions")) {
          	  		mSkyConditions = xpp.nextText();
          	  	} else if (elementName.equals("icon-select"))   {
                    mIconSelect = xpp.nextText();
          	  	} else if (elementName.equals("feels-like")) {
          	  		mFeelsLike = DoubleUtility.valueOf(xpp.nextText());
                    if (mFeelsLike != null) {
                        if (MyWxMobileApp.unitType.equals("metric")) {
							mFeelsLike = 
								WeatherProvider.getCorrectWeatherUnits(mFeelsLike, 
										WeatherProvider.UnitType.FAHRENHEIT, 
										WeatherProvider.UnitType.CELSIUS);
						}
          	  		}
          	  	} else if (elementName.equals("sunrise")) {
          	  		mSunrise = xpp.nextText();
          	  	} else if (elementName.equals("sunset")) {
          	  		mSunset = xpp.nextText();
          	  	} else if (elementName.equals("daylight")) {
          	  		// Assigned directly from the element text; see the mDaylight field for which
          	  		// strings give true.
          	  		mDaylight = Boolean.valueOf(xpp.nextText());
          	  	} else {
          	  		// After break, the parser is still on the unknown element's start tag. The
          	  		// next xpp.next() enters its content, so any children it has are visited as
          	  		// ordinary elements.
          	  		Log.e(TAG, "*** unsupported element: " + xpp.getName());
          	  		break;
          	  	}
          	  	// nextText() leaves the parser on this element's end tag, so fall through to the end-tag check
            case XmlPullParser.END_TAG: 
                // Child end tags reached through the fall-through do not match baseTag, so the
                // loop just moves on to the next event.
                elementName = xpp.getName(); 
                if (elementName.equals(baseTag)) {
                	return false;
                } 
                break;
            default: 
            	break; 
            }
            // Each pass advances one event. After nextText() the parser sits on the end tag, so
            // this step moves to the next sibling's start tag or to whitespace.
            eventType = xpp.next(); 
         }
        } catch (Exception e) {
        	Log.e(TAG, "*** XML parse error: " + e.toString());
        	e.printStackTrace();
        	// Fields set before the failure keep their values. The rethrow lets the caller drop
        	// the partly filled object.
        	throw e;
        }
        
        // Reached only when the input ends without the base element's closing tag; everything read
        // up to that point is kept.
        return true;
    }  
}

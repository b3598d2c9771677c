/*
 * Holds one forecast day read from a day element: temperatures, feels-like, dew point, wind,
 * humidity, chance of precipitation, and sky and icon summaries. parse reads numbers from each
 * child's max attribute, plus min for Temperature. When MyWxMobileApp.unitType is "metric", it
 * converts temperatures from Fahrenheit to Celsius and wind speed from mph to km/h as they are
 * read. updateUnitValues later re-converts the same five values between unit families through
 * WeatherProvider, while humidity and POP stay as read in both paths.
 */
package com.norlezo.common.feed.wxc;

import android.util.Log;

import com.norlezo.common.network.WeatherProvider;
import com.norlezo.common.utility.DoubleUtility;
import com.belvilia.myweather.MyWxMobileApp;

import org.xmlpull.v1.XmlPullParser;

public class WxForecastDay {

	@SuppressWarnings("unused")
	private static final String TAG = "WxForecastDay";
	
	/**
	 * Taken from the day element's dayname attribute.
	 */
	private String mDay;
	private Double mHigh;
	private Double mLow;
	private String mSkyConditions;	
	private Double mFeelsLike;
	private Double mWindSpeed;
	private String mWindDirection;
	private Double mDewPoint;
	private Double mHumidity;
	private Double mPop;
	private String mIconSelect;
	private String mIconDescription;
	private String mIconmap;
	
	public WxForecastDay() { }
	
	public String getDay() { return mDay; }
	public Double getHigh() { return mHigh; }
	public Double getLow() { return mLow; }
	public String getSkyConditions() { return mSkyConditions; }
	public Double getFeelsLike() { return mFeelsLike; }
	public Double getWindSpeed() { return mWindSpeed; }
	public String getWindDirection() { return mWindDirection; }
	public Double getDewPoint() { return mDewPoint; }
	public Double getHumidity() { return mHumidity; }
	public Double getPop() { return mPop; }
	public String getIconSelect() { return mIconSelect; }
	public String getIconDescription() { return mIconDescription; }
	public String getIconmap() { return mIconmap; }
	
	/**
	 * For each of the four temperature fields, the old and new families are mapped to their
	 * temperature unit types; wind speed is mapped the same way using "windspeed". Each converted
	 * result replaces the stored value. Humidity, POP and the text fields are left alone.
	 */
	public void updateUnitValues(String oldUnitFamily, String newUnitFamily) {

		mHigh = WeatherProvider.getCorrectWeatherUnits(mHigh, WeatherProvider.getMatchingUnitType(oldUnitFamily, "temperature"),
				WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature"));
		mLow = WeatherProvider.getCorrectWeatherUnits(mLow, WeatherProvider.getMatchingUnitType(oldUnitFamily, "temperature"),
				WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature"));
		mFeelsLike = WeatherProvider.getCorrectWeatherUnits(mFeelsLike, WeatherProvider.getMatchingUnitType(oldUnitFamily, "temperature"),
				WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature"));
		mDewPoint = WeatherProvider.getCorrectWeatherUnits(mDewPoint, WeatherProvider.getMatchingUnitType(oldUnitFamily, "temperature"),
				WeatherProvider.getMatchingUnitType(newUnitFamily, "temperature"));

		mWindSpeed = WeatherProvider.getCorrectWeatherUnits(mWindSpeed, WeatherProvider.getMatchingUnitType(oldUnitFamily, "windspeed"),
				WeatherProvider.getMatchingUnitType(newUnitFamily, "windspeed"));
		
	}
	
	/**
	 * Expects the parser on the day START_TAG. Returns false at the matching END_TAG, leaving the
	 * parser there for the caller's next(), and true only if the document ends first.
	 */
	public boolean parse(XmlPullParser xpp) throws Exception {
		String elementName = "";
		
		String parseElement = xpp.getName();
		
		int eventType;

		// The dayname attribute has to be read now, before next() moves off the start tag.
		if (xpp.getName().equals("day")) {
			mDay = xpp.getAttributeValue(null, "dayname");
		}
		
		xpp.next();

		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					elementName = xpp.getName();
					// Children are recognised only by exact, case-sensitive names, and any other
					// element is skipped without logging.
					if (elementName.equals("Temperature")) {
						// With max="50" and unitType "metric", mHigh becomes
						// getCorrectWeatherUnits(50.0, FAHRENHEIT, CELSIUS); with any other
						// unitType the value is kept as read. The null check leaves a null from
						// DoubleUtility.valueOf unconverted.
						mHigh = DoubleUtility.valueOf(xpp.getAttributeValue(null, "max"));
						if ( mHigh != null && MyWxMobileApp.unitType.equals("metric") )
							mHigh = WeatherProvider.getCorrectWeatherUnits(mHigh, 
									WeatherProvider.UnitType.FAHRENHEIT, WeatherProvider.UnitType.CELSIUS);

						mLow = DoubleUtility.valueOf(xpp.getAttributeValue(null, "min"));
						if ( mLow != null && MyWxMobileApp.unitType.equals("metric") )
							mLow = WeatherProvider.getCorrectWeatherUnits(mLow, 
									WeatherProvider.UnitType.FAHRENHEIT, WeatherProvider.UnitType.CELSIUS);
					}
					else if (elementName.equals("FeelsLike")) {
						// Only the max attribute is kept for feels-like, as it is for dew point,
						// humidity and POP below.
						mFeelsLike = DoubleUtility.valueOf(xpp.getAttributeValue(null, "max"));
						if ( mFeelsLike != null && MyWxMobileApp.unitType.equals("metric") )
							mFeelsLike = WeatherProvider.getCorrectWeatherUnits(mFeelsLike, 
									WeatherProvider.UnitType.FAHRENHEIT, WeatherProvider.UnitType.CELSIUS);
					}
					else if (elementName.equals("Clouds")) {
						mSkyConditions = xpp.getAttributeValue(null, "summary");
					}
					else if (elementName.equals("WindSpeed_10m")) {
						// The feed value is treated as mph and is converted to km/h only when
						// unitType is "metric".
						mWindSpeed = DoubleUtility.valueOf(xpp.getAttributeValue(null, "max"));
						if ( mWindSpeed != null && MyWxMobileApp.unitType.equals("metric") )
							mWindSpeed = WeatherProvider.getCorrectWeatherUnits(mWindSpeed, 
									WeatherProvider.UnitType.MPH, WeatherProvider.UnitType.KMH);
					}
					else if (elementName.equals("WindDirection_10m")) {
						mWindDirection = xpp.getAttributeValue(null, "summary");
					}
					else if (elementName.equals("DewPoint")) {
						mDewPoint = DoubleUtility.valueOf(xpp.getAttributeValue(null, "max"));
						if ( mDewPoint != null && MyWxMobileApp.unitType.equals("metric") )
							mDewPoint = WeatherProvider.getCorrectWeatherUnits(mDewPoint, 
									WeatherProvider.UnitType.FAHRENHEIT, WeatherProvider.UnitType.CELSIUS);
					}
					else if (elementName.equals("RelativeHumidity")) {
						mHumidity = DoubleUtility.valueOf(xpp.getAttributeValue(null, "max"));
					}
					else if (elementName.equals("POP")) {
						mPop = DoubleUtility.valueOf(xpp.getAttributeValue(null, "max"));
					}
					else if (elementName.equals("Icon")) {			
						// The Icon element supplies both the icon selector and its description
						// from two separate attributes.
						mIconSelect = xpp.getAttributeValue(null, "summary");
						mIconDescription = xpp.getAttributeValue(null, "description");
					}
					break;

				case XmlPullParser.END_TAG:
					elementName = xpp.getName();
					if (elementName.equals(parseElement)) {
						return false;
					}
					break;
				}
				eventType = xpp.next();
			}

		} catch (Exception e) {
			// The stack trace and log line are written before rethrowing, so WxForecast.parse
			// receives the same exception.
			e.printStackTrace();
			Log.e(TAG, "*** XML parse error: " + e.toString());
			throw e;
		}

		return true;
	}
}

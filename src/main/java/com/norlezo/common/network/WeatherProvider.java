/*
 * Converts weather values between English and metric units with BigDecimal arithmetic, and fetches
 * four feeds (alerts, current conditions, daily and hourly forecasts) for saved locations, storing
 * each parsed result in the location's data map. updateCurrentConditions starts a background task
 * that runs updateLocationWeather for one location or for every app location, then calls the
 * caller's handler on the UI thread. The most recent task is kept in one field, which the status
 * and stop methods read. The passkey must be set through setWxCAuthToken before any fetch, since
 * every feed address embeds it.
 */
package com.norlezo.common.network;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.norlezo.common.app.NorleZoApp;
import com.norlezo.common.feed.wxc.WxAlerts;
import com.norlezo.common.feed.wxc.WxCurrentConditions;
import com.norlezo.common.feed.wxc.WxForecast;
import com.norlezo.common.feed.wxc.WxHourly;
import com.norlezo.common.model.Location;
import com.belvilia.myweather.MyWxMobileApp;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * WxC implementation - retrieves alerts, current conditions and forecasts from wxc for saved locations and stores
 * them in each location's data. Also converts wxc values between different unit types.
 */
public class WeatherProvider {

    public enum UnitType {
        MPH, KMH, INCHES, MM, CELSIUS, FAHRENHEIT;

        /**
         * An instance method with no arguments, separate from the static valueOf(String) every
         * enum has; it maps each constant to a lowercase label such as "kmh" or "fahrenheit".
         */
        public String valueOf() {
            String units = "";
            switch (this) {
                case MPH:
                    units = "mph";
                    break;
                case KMH:
                    units = "kmh";
                    break;
                case INCHES:
                    units = "in";
                    break;
                case MM:
                    units = "mm";
                    break;
                case CELSIUS:
                    units = "celsius";
                    break;
                case FAHRENHEIT:
                    units = "fahrenheit";
                    break;
                default:
                    break;
            }
            return units;
        }
    }

    /**
     * Only "english" and "metric" are recognised, and only with "windspeed", "temperature" or
     * "precipitation"; any other pair returns null. unitFamily must not be null, because equals is
     * called on it, while a null typeOfValue simply falls through to null. Example: ("metric",
     * "precipitation") gives MM.
     */
    public static UnitType getMatchingUnitType(String unitFamily, String typeOfValue) {

        if (unitFamily.equals("english")) {
            if ("windspeed".equals(typeOfValue)) {
                return UnitType.MPH;
            } else if ("temperature".equals(typeOfValue)) {
                return UnitType.FAHRENHEIT;
            } else if ("precipitation".equals(typeOfValue)) {
                return UnitType.INCHES;
            }
        } else if (unitFamily.equals("metric")) {
            if ("windspeed".equals(typeOfValue)) {
                return UnitType.KMH;
            } else if ("temperature".equals(typeOfValue)) {
                return UnitType.CELSIUS;
            } else if ("precipitation".equals(typeOfValue)) {
                return UnitType.MM;
            }
        }
        return null;
    }

    /**
     * Computes 5 × (F − 32) / 9, rounding half up to two decimals. Example: 100 gives 5 × 68 =
     * 340, and 340 / 9 = 37.777…, which rounds to 37.78.
     */
    public static double convertFahrenheitToCelsius(double fTemperature) {
        double celsius =
                (new BigDecimal(5)).multiply((new BigDecimal(fTemperature)).subtract(new BigDecimal(32)))
                        .divide(new BigDecimal(9), 2, BigDecimal.ROUND_HALF_UP).doubleValue();
        return celsius;
    }

    /**
     * Computes 9 / 5 = 1.8 exactly, then 1.8 × C + 32 with no rounding step, so a non-round input
     * keeps the full binary expansion of the double. Example: 20 gives 36 + 32 = 68.
     */
    public static double convertCelsiusToFahrenheit(double celsius) {
        double f =
            (new BigDecimal(9)).divide(new BigDecimal(5)).multiply(new BigDecimal(celsius)).add(new BigDecimal(32))
                    .doubleValue();
        return f;
    }

    /**
     * Multiplies by 2.54 and then by 10, and rounds half up to roundDecimalLength places. Example:
     * 1 inch with two places gives 25.40, returned as 25.4.
     */
    public static double convertInchesToMillimeter(double inches, int roundDecimalLength) {
        double mm = (new BigDecimal(inches)).multiply(new BigDecimal(2.54)).multiply(new BigDecimal(10))
                        .setScale(roundDecimalLength, BigDecimal.ROUND_HALF_UP).doubleValue();
        return mm;
    }

    /**
     * Divides by 10 at six decimals, then by 2.54 at three decimals, before the final rounding. A
     * roundDecimalLength above 3 therefore adds no precision. Example: 10 mm gives 1.000000, then
     * 0.394, then 0.39 at two places.
     */
    public static double convertMillimeterToInches(double mm, int roundDecimalLength) {
        double inches =
            (new BigDecimal(mm)).divide(new BigDecimal(10), 6, BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(2.54),
                    3, BigDecimal.ROUND_HALF_UP).setScale(roundDecimalLength, BigDecimal.ROUND_HALF_UP).doubleValue();
        return inches;
    }

    /**
     * Multiplies by 1.609344 and rounds half up to a whole number. Example: 60 mph gives 96.56064,
     * which rounds to 97.
     */
    public static double convertMphToKmh(double mph) {
        double kmh =
            (new BigDecimal(mph)).multiply(new BigDecimal(1.609344)).setScale(0, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
        return kmh;
    }

    /**
     * Divides by 1.609344 at three decimals, then rounds half up to a whole number. Example: 100
     * km/h gives 62.137, which rounds to 62.
     */
    public static double convertKmhToMph(double kmh) {
        double mph =
            (new BigDecimal(kmh)).divide(new BigDecimal(1.609344), 3, BigDecimal.ROUND_HALF_UP)
                    .setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
        return mph;
    }

    /*
     * Convert a Wxc value from its original unit type to the expected one
     * (english to metric or metric to english)
     */
    public static Double getCorrectWeatherUnits(Double wxcValue, WeatherProvider.UnitType originalType,
            WeatherProvider.UnitType expectedType) {
        // The input is returned unchanged when the types match or the value is null.
        Double returnVal = wxcValue;
        if (originalType != expectedType && wxcValue != null) {
            // Only originalType picks the conversion, and the result is always its counterpart in
            // the other system. expectedType only decides whether any conversion happens.
            // originalType must not be null once it differs from expectedType, because switching
            // on a null enum throws NullPointerException. Example: 10.0 with INCHES→MM gives
            // 254.0.
            switch (originalType) {
                case MPH:
                    returnVal = new Double(WeatherProvider.convertMphToKmh(wxcValue));
                    break;
                case KMH:
                    returnVal = new Double(WeatherProvider.convertKmhToMph(wxcValue));
                    break;
                case INCHES:
                    returnVal = new Double(WeatherProvider.convertInchesToMillimeter(wxcValue, 2));
                    break;
                case MM:
                    returnVal = new Double(WeatherProvider.convertMillimeterToInches(wxcValue, 2));
                    break;
                case CELSIUS:
                    returnVal = new Double(WeatherProvider.convertCelsiusToFahrenheit(wxcValue));
                    break;
                case FAHRENHEIT:
                    returnVal = new Double(WeatherProvider.convertFahrenheitToCelsius(wxcValue));
                    break;
            }
        }
        return returnVal;
    }


    /**
     * Passkey placed into every feed address.
     */
    private String mWxCAuthToken;
    private WeatherIconManager mIconManager;
    /**
     * Only the most recently started task is kept here. An earlier task that is still running is
     * no longer tracked by the status or stop methods.
     */
    private WxCUpdateBackgroundTask weatherConditionTask;
    /**
     * Supplies the location list and the data source used for fetching.
     */
    private NorleZoApp mApp;

    public String getWxCAuthToken() {
        return mWxCAuthToken;
    }

    public void setWxCAuthToken(String wxcAuthToken) {
        this.mWxCAuthToken = wxcAuthToken;
    }

    public WeatherIconManager getIconManager() {
        return mIconManager;
    }

    public WeatherProvider(NorleZoApp ins) {
        super();
        this.mApp = ins;
        mIconManager = new WeatherIconManager(ins);
    }

    /**
     * Unlike the other constructor, this one leaves mApp null. The background task and
     * updateLocationWeather read locations and the data source through mApp.
     */
    public WeatherProvider() {
        super();
        mIconManager = new WeatherIconManager(mApp);
    }

    private String alertsForLocationUrl(Location location, String unitType) {
        // unitType is not used, and every feed is requested with units=english. %8.6f writes six
        // decimals with a decimal point in every locale, so 40.7 becomes "40.700000". The passkey
        // comes from mWxCAuthToken, which must be set before any fetch.
        return String.format(Locale.US, "https://api.forecastfeed.example/?datatype=alerts&vs=1.0&passkey=%s&type=point&var=summary&format=alerts&time=now&lat=%8.6f&lon=%8.6f&units=%s",
                mWxCAuthToken, location.getLatitude(), location.getLongitude(), "english");
    }
    /**
     * Same query shape as the alerts address, but for current conditions at feed version 0.9,
     * again always with English units whatever unitType is.
     */
    private String currentConditionsForLocationUrl(Location location, String unitType) {
        String urlStr = String.format(Locale.US, "https://api.forecastfeed.example/?datatype=currents&vs=0.9&passkey=%s&type=point&var=summary&format=currents&time=now&lat=%8.6f&lon=%8.6f&units=%s",
                mWxCAuthToken, location.getLatitude(), location.getLongitude(), "english");
        return urlStr;
    }

    /**
     * Daily forecast request for all times, with the same passkey, coordinate format and fixed
     * English units.
     */
    private String forecastForLocationUrl(Location location, String unitType) {
        String urlStr = String.format(Locale.US, "https://api.forecastfeed.example/?datatype=forecast&vs=1.0&format=daily&time=all&type=point&var=summary&passkey=%s&lat=%8.6f&lon=%8.6f&units=%s", mWxCAuthToken, location.getLatitude(), location.getLongitude(), "english");
        return urlStr;
    }

    /**
     * Hourly forecast request. It differs from the daily one only in its format value.
     */
    private String hourlyForLocationUrl(Location location, String unitType) {
        return String.format(Locale.US, "https://api.forecastfeed.example/?datatype=forecast&vs=1.0&format=hourly&time=all&type=point&var=summary&passkey=%s&lat=%8.6f&lon=%8.6f&units=%s",
                mWxCAuthToken, location.getLatitude(), location.getLongitude(), "english");
    }

    /**
     * Fetches feeds off the main thread for either one given location or every app location, then
     * notifies the handler on the UI thread.
     */
    private class WxCUpdateBackgroundTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private AlertDialog mProgressDialog;
        private OnWxUpdatedHandler mOnWxUpdatedHandler;
        private Location specificLocation;

        /**
         * A null location means every location returned by mApp.getLocations() is updated.
         */
        public WxCUpdateBackgroundTask(Context context, OnWxUpdatedHandler onWxUpdatedHandler, Location location) {
            this.mContext = context;
            this.mOnWxUpdatedHandler = onWxUpdatedHandler;
            if (location != null) {
                specificLocation = location;
            } else {
                specificLocation = null;
            }
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Boolean doInBackground (Void... params) {
            List<Location> updateLocations;
            if (null != specificLocation) {
                updateLocations = new ArrayList<Location>();
                updateLocations.add(specificLocation);
            } else {
                updateLocations = mApp.getLocations();
            }
            // Cancellation is checked before each location, so a cancel takes effect between
            // locations. A location already being fetched is not abandoned by this check.
            for (int ctr = 0; ctr < updateLocations.size(); ctr++) {
                Location location = updateLocations.get(ctr);
                if (isCancelled()) {
                    break;
                } else {
                    // Entries whose city is "SEPARATOR" are skipped and never fetched.
                    if (!"SEPARATOR".equals(location.getCity())) {
                        updateLocationWeather(location, MyWxMobileApp.unitType);
                    }
                }
            }
            // The result is always true and onPostExecute ignores it.
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if(mOnWxUpdatedHandler != null) {
                mOnWxUpdatedHandler.onWxUpdated();
            }

        }
    }

    /**
     * Callback run on the UI thread after a background update finishes without cancellation.
     */
    public interface OnWxUpdatedHandler {
        public void onWxUpdated();
    }

    /**
     * True while the latest task is PENDING or RUNNING, including a cancelled task whose worker
     * has not yet ended.
     */
    public boolean isBackgroundProcessRunning() {
        boolean retVal = false;
        if (weatherConditionTask != null) {
            if (weatherConditionTask.getStatus() != AsyncTask.Status.FINISHED) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * cancel(true) asks AsyncTask to interrupt the worker thread. The location loop also stops at
     * its next cancellation check.
     */
    public void stopWeatherConditionUpdate() {
        if (weatherConditionTask != null) {
            if (!weatherConditionTask.isCancelled()) {
               weatherConditionTask.cancel(true);
            }
        }
    }

    /**
     * Unlike isBackgroundProcessRunning, a cancelled task is reported as FINISHED here even while
     * its worker is still running. With no task started, the result is also FINISHED.
     */
    public AsyncTask.Status getCurrentConditionsTaskStatus() {
        if (weatherConditionTask != null) {
            if (!weatherConditionTask.isCancelled()) {
                return weatherConditionTask.getStatus();
            } else {
                return AsyncTask.Status.FINISHED;
            }
        }
       return AsyncTask.Status.FINISHED;
    }


    /**
     * Passing a null location updates every saved location.
     */
    public void updateCurrentConditions(Context context, OnWxUpdatedHandler onWxUpdatedHandler) {
        updateCurrentConditions(context, onWxUpdatedHandler, null);
    }

    public void updateCurrentConditions(Context context, OnWxUpdatedHandler onWxUpdatedHandler, Location location) {
        // run this in the background
        weatherConditionTask = new WxCUpdateBackgroundTask(context, onWxUpdatedHandler, location);
        // An AsyncTask may run only once, so a fresh task is built on each call. This reference is
        // overwritten, but any earlier task keeps running.
        weatherConditionTask.execute();
    }

    /**
     * Blocks the calling thread through all four fetches for a single location. The context is not
     * used and no handler is called.
     */
    public void updateCurrentConditionsOnSameThread(Context context, Location location) {
        updateLocationWeather(location, MyWxMobileApp.unitType);
    }

    /**
     * Fetches alerts, current conditions, daily forecast and hourly forecast in that order,
     * storing each under its own key in the location data. A null stream or null parse result
     * leaves the previous entry for that key in place; an alert feed with no alerts removes the
     * stored alerts. Any exception stops the remaining feeds.
     */
    public void updateLocationWeather(Location location, String unitType) {
        // Holds whichever stream was fetched last, so the finally block can close it.
        InputStream is = null;
        try {
            // Alerts come first. A failure while fetching or parsing them skips the other three
            // feeds for this call.
            String urlStr = alertsForLocationUrl(location, unitType);
            is = mApp.getDataSource().retrieveFeed(urlStr, false);
            if (is != null) {
                // WxAlerts is filled in place by parse, while the other feed types return a new
                // object from a static parse.
                WxAlerts alerts = new WxAlerts();
                alerts.parse(is);
                is.close();
                // An empty alert list is not stored, and an earlier WxAlerts entry is removed, as
                // its alerts are no longer in force.
                if (alerts.size() > 0) {
                    // synchronize access to the location data
                    synchronized (location.getLocationData()) {
                        // Readers of the location data must lock the same map object to see a
                        // consistent entry under the fixed key "WxAlerts".
                        location.getLocationData().put("WxAlerts", alerts);
                    }
                } else {
                    synchronized (location.getLocationData()) {
                        location.getLocationData().remove("WxAlerts");
                    }
                    Log.i("INFO",
                            "Alerts for location(" + location.getLatitude() + "," + location.getLongitude() + " is empty");
                }
            } else {
                Log.i("INFO", "Alerts Input stream for location(" + location.getLatitude() + ","
                        + location.getLongitude() + " is null");
            }

            // The existing WxCurrentConditions entry is replaced only when a stream arrives and
            // parses to a non-null result.
            urlStr = currentConditionsForLocationUrl(location, unitType);
            is = mApp.getDataSource().retrieveFeed(urlStr, false);

            if (is != null) {
                WxCurrentConditions currents = WxCurrentConditions.parse(is);
                is.close();
                if (currents != null) {
                    // synchronize access to the location data
                    synchronized (location.getLocationData()) {
                        location.getLocationData().put("WxCurrentConditions", currents);
                    }
                } else {
                    Log.i("INFO", "Current for location(" + location.getLatitude() + "," + location.getLongitude()
                            + " is null");
                }
            } else {
                Log.i("INFO",
                        "Current Input stream for location(" + location.getLatitude() + "," + location.getLongitude()
                                + " is null");
            }

            // Daily forecast entry, replaced under the same conditions as current conditions.
            urlStr = forecastForLocationUrl(location, unitType);
            is = mApp.getDataSource().retrieveFeed(urlStr, false);

            if (is != null) {
                WxForecast forecast = WxForecast.parse(is);
                is.close();
                if (forecast != null) {
                    // synchronize access to the location data
                    synchronized (location.getLocationData()) {
                        location.getLocationData().put("WxForecast", forecast);
                    }
                } else {
                    Log.i("INFO", "Forecast for location(" + location.getLatitude() + "," + location.getLongitude()
                            + " is null");
                }
            } else {
                Log.i("INFO",
                        "Forecast Input stream for location(" + location.getLatitude() + "," + location.getLongitude()
                                + " is null");
            }

            // Hourly forecast is fetched last and stored under "WxHourly".
            urlStr = hourlyForLocationUrl(location, unitType);
            is = mApp.getDataSource().retrieveFeed(urlStr, false);
            if (is != null) {
                // This stream is not closed here. It stays in is and is closed in the finally
                // block.
                WxHourly forecast = WxHourly.parse(is);
                if (forecast != null) {
                    // synchronize access to the location data
                    synchronized (location.getLocationData()) {
                        location.getLocationData().put("WxHourly", forecast);
                    }
                } else {
                    Log.i("INFO", "Hourly Forecast for location(" + location.getLatitude() + "," + location.getLongitude()
                            + " is null");
                }
            } else {
                Log.i("INFO",
                        "Hourly Forecast Input stream for location(" + location.getLatitude() + "," + location.getLongitude()
                                + " is null");
            }
        } catch (Exception e) {
            // Entries stored before the failure stay in the location data, and later feeds keep
            // their earlier values. Nothing is rethrown to the caller.
            e.printStackTrace();
        } finally {
            // Each earlier stream was closed once parsed; this closes the last one fetched, or the
            // one a failure left open, and any error from close is ignored.
            try {
                // If the last fetch returned null, this call throws NullPointerException, which
                // the empty catch discards.
                is.close();
            } catch (Exception e2) {
            }
        }
    }

}

/*
 * Maps weather condition codes to Android drawable resource ids in two sizes, with a day or a
 * night image. A caller passes either a string that parses as an int, which becomes an index into
 * one of four parallel 18-entry tables (small or large, day or night, chosen per call from the
 * device clock by isNight), or a condition name, which is looked up in a sorted map built on the
 * first name lookup. Unknown names and ids past the end of a table yield a not-available drawable.
 * All lookups are static, and the only shared state is the lazily built name map.
 */
package com.norlezo.common.network;

import com.norlezo.common.R;
import com.norlezo.common.app.NorleZoApp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeMap;

/**
 * Both public string entry points accept either form through one call: a string that parses as an
 * int goes through the table methods, and any other string goes through sIconNameArray.
 */
public class WeatherIconManager {

	private static final String TAG = WeatherIconManager.class.getSimpleName();
	private NorleZoApp mApp;

	public WeatherIconManager(NorleZoApp app) {
		mApp = app;
	}

	/**
	 * Answers whether it is night right now; getSmallIconSelect and getLargeIconSelect call it to
	 * choose between their day and night tables, while the name lookups never call it.
	 */
	public static boolean isNight() {
    	boolean retVal = false;
    	// HOUR_OF_DAY is the 24-hour field, 0 to 23, which the range test below needs; the 12-hour
    	// HOUR field would read 20:00 as 8 and count it as day.
    	int hour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
    	// Hours 19 through 23 and 0 through 6 count as night, so 18:59 is still day and so is
    	// 07:00, while 02:00 is night. The hour comes from the device's default time zone and is
    	// read fresh on every call. Two lookups on either side of 07:00 or 19:00 can therefore
    	// pick different tables.
    	if (hour > 18 || hour < 7) {
    		retVal = true;
    	}
    	return retVal;
	}
	
	/**
	 * Resolves a string code to a small drawable id. Example: "5" parses to 5 and gives
	 * wxc_cloudy_showers at 10:00 or wxc_cloudy_showers_night at 21:00; "cloudy" fails parsing and
	 * is found in the map as wxc_cloudy; "rain" fails parsing and is not a key, so the result is
	 * wxc_na.
	 */
	public static int getSmallIcon(String iconName) {
		try {
			// Integer.valueOf accepts only an optional sign and decimal digits, so "+3" and "03"
			// become 3, while " 3", "3.0" and a value past int range such as "3000000000" throw
			// NumberFormatException and are treated as names, which then miss the map and yield
			// wxc_na.
			Integer iconSelect = Integer.valueOf(iconName);
			if (iconSelect != null) {
				// Parsed ids go on unchanged, negative ones such as "-1" included; the bound check
				// in getSmallIconSelect decides what happens to them.
				return getSmallIconSelect(iconSelect);
			}
		} catch (NumberFormatException e) {
			//   not a integer, so must be a string
			if (sIconNameArray == null) {
				// The map is built on the first name lookup rather than when the class loads, so
				// callers that only send numeric ids never build it.
				buildIconNameArray();
			}
			// The match is exact and case-sensitive: "Cloudy" or "cloudy " misses and falls
			// through to wxc_na. A null name also lands in this branch, since parsing null throws
			// NumberFormatException, and containsKey(null) on this naturally ordered TreeMap then
			// throws NullPointerException.
			if (sIconNameArray.containsKey(iconName)) {
				// Name results ignore the clock: "cloudy" gives wxc_cloudy even at 23:00, and a
				// night image comes only from a key that ends in "night", such as "cloudynight".
				return sIconNameArray.get(iconName).intValue();
			}
		}
		// Reached only when the name is not a key; a numeric string never gets this far, because
		// the table branch above either returns or throws.
		return R.drawable.wxc_na;
	}
	
	
	/**
	 * Day table for small icons, indexed by numeric id. It holds 18 entries, ids 0 to 17, and
	 * entry 0 is both the answer for id 0 and the slot that getSmallIconSelect resets larger ids
	 * to.
	 */
	static int[] sIconSelectArray = {
		R.drawable.wxc_na,                                // 0
		R.drawable.wxc_clear,
		R.drawable.wxc_mostly_clear,
		R.drawable.wxc_partly_cloudy,			
		R.drawable.wxc_fog,						
		R.drawable.wxc_cloudy_showers,			
		R.drawable.wxc_cloudy,					
		R.drawable.wxc_windy,					
		R.drawable.wxc_cloudy_flurries,			
		R.drawable.wxc_light_mix,               // 9		
		R.drawable.wxc_light_rain,              // 10
		R.drawable.wxc_thunderstorm,            // 11
		R.drawable.wxc_partly_cloudy_tstorm,    // 12
		R.drawable.wxc_heavy_mix,   			// 13
		R.drawable.wxc_freezing_rain,           // 14
		R.drawable.wxc_light_snow,              // 15
		R.drawable.wxc_heavy_snow,           	// 16
		R.drawable.wxc_partly_cloudy_flurries, 	// 17
	};
	
	/**
	 * Night counterpart of sIconSelectArray, position by position. It must keep the same length,
	 * because getSmallIconSelect bounds the id against the day table only and then indexes this
	 * one. Ids 0, 4 and 7 give the same drawables as by day.
	 */
	static int[] sIconSelectNightArray = {
		R.drawable.wxc_na,
		R.drawable.wxc_clear_night,
		R.drawable.wxc_mostly_clear_night,
		R.drawable.wxc_partly_cloudy_night,			
		R.drawable.wxc_fog,						
		R.drawable.wxc_cloudy_showers_night,			
		R.drawable.wxc_cloudy_night,					
		R.drawable.wxc_windy,
		R.drawable.wxc_cloudy_flurries_night,			
		R.drawable.wxc_light_mix_night,
		R.drawable.wxc_light_rain_night,
		R.drawable.wxc_thunderstorm_night,
		R.drawable.wxc_partly_cloudy_tstorm_night,
		R.drawable.wxc_heavy_mix_night,
		R.drawable.wxc_freezing_rain_night, 
		R.drawable.wxc_light_snow_night,				
		R.drawable.wxc_heavy_snow_night,        		
		R.drawable.wxc_partly_cloudy_flurries_night,    		
	};


	/**
	 * Picks the small drawable for a numeric id by clamping it and then indexing the day or the
	 * night table. Example: 12 gives wxc_partly_cloudy_tstorm at 14:00 and
	 * wxc_partly_cloudy_tstorm_night at 20:00; 18 or 40 is reset to 0 and gives wxc_na at any
	 * hour.
	 */
	public static int getSmallIconSelect(int iconId) {
		// Only the upper bound is checked; an id below 0 reaches the array index and throws
		// ArrayIndexOutOfBoundsException, so an id of 0 or more is a precondition.
		if (iconId >= sIconSelectArray.length) {
			iconId = 0;
		}
		
		
    	// The hour is read per call, so the same id can give a different drawable before and after
    	// 07:00 or 19:00.
    	if (isNight()) {
    		return sIconSelectNightArray[iconId];
    	} else {
    		return sIconSelectArray[iconId];
    	}
	}
	
	/**
	 * Resolves a string code by the same steps as getSmallIcon, except that numeric ids go to
	 * getLargeIconSelect. A name is looked up in the same sIconNameArray, so "cloudy" returns
	 * wxc_cloudy here exactly as it does from getSmallIcon.
	 */
	public static int getLargeIcon(String iconName) {
		try {
			// Same parsing rules as in getSmallIcon: "9" gives wxc_light_mix_large by day, while
			// "9.0" or " 9" is treated as a name and misses the map.
			Integer iconSelect = Integer.valueOf(iconName);
			if (iconSelect != null) {
				return getLargeIconSelect(iconSelect);
			}
		} catch (NumberFormatException e) {
			//   not a integer, so must be a string
			if (sIconNameArray == null) {
				// Shares the lazily built map with getSmallIcon; whichever method first sees a
				// name builds it, and the other reuses it.
				buildIconNameArray();
			}
			if (sIconNameArray.containsKey(iconName)) {
				return sIconNameArray.get(iconName).intValue();
			}
		}
		// Unknown names end here with wxc_na, the fallback shared with getSmallIcon.
		return R.drawable.wxc_na;
	}
	
	
	/**
	 * Large day table, laid out position for position like sIconSelectArray, so an id names the
	 * same condition in both sizes; 18 entries, ids 0 to 17, with wxc_na_large at 0 as the reset
	 * slot.
	 */
	static int[] sIconSelectLargeArray = {
		R.drawable.wxc_na_large,
		R.drawable.wxc_clear_large,
		R.drawable.wxc_mostly_clear_large,
		R.drawable.wxc_partly_cloudy_large,			
		R.drawable.wxc_fog_large,						
		R.drawable.wxc_cloudy_showers_large,			
		R.drawable.wxc_cloudy_large,					
		R.drawable.wxc_windy_large,					
		R.drawable.wxc_cloudy_flurries_large,			
		R.drawable.wxc_light_mix_large,      // 9		
		R.drawable.wxc_light_rain_large,     // 10
		R.drawable.wxc_thunderstorm_large,            // 11
		R.drawable.wxc_partly_cloudy_tstorm_large,    // 12
		R.drawable.wxc_heavy_mix_large,   			// 13
		R.drawable.wxc_freezing_rain_large,           // 14
		R.drawable.wxc_light_snow_large,              // 15
		R.drawable.wxc_heavy_snow_large,           	// 16
		R.drawable.wxc_partly_cloudy_flurries_large, 	// 17
	};
	
	/**
	 * Large night table. Its length must match sIconSelectLargeArray, whose length alone bounds
	 * the id in getLargeIconSelect. Ids 0, 4 and 7 repeat the day drawables.
	 */
	static int[] sIconSelectLargeNightArray = {
		R.drawable.wxc_na_large,
		R.drawable.wxc_clear_large_night,
		R.drawable.wxc_mostly_clear_large_night,
		R.drawable.wxc_partly_cloudy_large_night,			
		R.drawable.wxc_fog_large,						
		R.drawable.wxc_cloudy_showers_large_night,			
		R.drawable.wxc_cloudy_large_night,					
		R.drawable.wxc_windy_large,			
		R.drawable.wxc_cloudy_flurries_large_night,			
		R.drawable.wxc_light_mix_large_night,
		R.drawable.wxc_light_rain_large_night,
		R.drawable.wxc_thunderstorm_large_night,
		R.drawable.wxc_partly_cloudy_tstorm_large_night,
		R.drawable.wxc_heavy_mix_large_night,
		R.drawable.wxc_freezing_rain_large_night, 
		R.drawable.wxc_light_snow_large_night,				
		R.drawable.wxc_heavy_snow_large_night,        		
		R.drawable.wxc_partly_cloudy_flurries_large_night,    		
	};
	
	
	/**
	 * Picks the large drawable for a numeric id, clamping first and then choosing the day or the
	 * night table. Example: 16 gives wxc_heavy_snow_large at 12:00 and wxc_heavy_snow_large_night
	 * at 03:00; 99 becomes 0 and gives wxc_na_large.
	 */
	public static int getLargeIconSelect(int iconId) {    	

		// As in getSmallIconSelect, ids of 18 or more become 0, but a negative id is not caught
		// here and fails at the array index.
		if (iconId >= sIconSelectLargeArray.length) {
			iconId = 0;
		}
		
		
    	// The clock is read again here, so a caller that fetches a small icon and then a large one
    	// across 19:00 can get a small day image and a large night one.
    	if (isNight()) {
    		return sIconSelectLargeNightArray[iconId];
    	} else {
    		return sIconSelectLargeArray[iconId];
    	}
	}	
	
	
	/**
	 * Fills sIconNameArray with the named conditions. Each key is a lowercase concatenation of a
	 * sky word (clear, mostlyclear, partlycloudy, mostlycloudy, cloudy), then usually an amount
	 * (chance, verylight, light, medium, heavy) and a precipitation kind (rain, snow, mix, sleet,
	 * freezingrain, freezingrainsleet, snowfreezingrain), then optionally lightning and optionally
	 * night. Some values, such as wxc_sleet, wxc_heavy_rain, wxc_mostly_cloudy and
	 * wxc_partly_cloudy_showers, are drawables that no numeric id can reach.
	 */
	private static void buildIconNameArray() {
		// A second call finds the map already set and adds nothing, so the entries are put only on
		// the first build.
		if (sIconNameArray == null) {
			// A TreeMap keeps its keys sorted regardless of insertion order; when a key is put
			// more than once, the last put sets its value.
			sIconNameArray = new TreeMap<String, Integer>();
			
			// Clear sky: only the bare word and its chance variants exist, all drawn as wxc_clear,
			// so a name such as "clearlightrain" is not a key and falls back to wxc_na.
			sIconNameArray.put("clear", R.drawable.wxc_clear);
			sIconNameArray.put("clearchancemix", R.drawable.wxc_clear);
			sIconNameArray.put("clearchancerain", R.drawable.wxc_clear);
			sIconNameArray.put("clearchancerainlightning", R.drawable.wxc_clear);
			sIconNameArray.put("clearchancesnow", R.drawable.wxc_clear);
			// Cloudy sky: a chance of rain, mix or lightning keeps the plain wxc_cloudy image,
			// while cloudychancesnow below maps to wxc_freezing_rain.
			sIconNameArray.put("cloudy", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudychancemix", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudychancerain", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudychancerainlightning", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudychancesnow", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudyheavyfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudyheavyfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudyheavyfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudyheavyfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudyheavymix", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("cloudyheavymixlightning", R.drawable.wxc_heavy_mix);
			// Rain splits on lightning: cloudyheavyrain gives wxc_heavy_rain but
			// cloudyheavyrainlightning gives wxc_thunderstorm, while sleet keeps wxc_sleet with or
			// without lightning.
			sIconNameArray.put("cloudyheavyrain", R.drawable.wxc_heavy_rain);
			sIconNameArray.put("cloudyheavyrainlightning", R.drawable.wxc_thunderstorm);
			sIconNameArray.put("cloudyheavysleet", R.drawable.wxc_sleet);
			sIconNameArray.put("cloudyheavysleetlightning", R.drawable.wxc_sleet);
			sIconNameArray.put("cloudyheavysnow", R.drawable.wxc_heavy_snow);
			// Snow mixed with freezing rain is drawn as a mix: heavy gives wxc_heavy_mix, and
			// light and medium give wxc_light_mix.
			sIconNameArray.put("cloudyheavysnowfreezingrain", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("cloudyheavysnowfreezingrainlightning", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("cloudyheavysnowlightning", R.drawable.wxc_heavy_snow);
			// Light, medium and heavy freezing rain all share wxc_freezing_rain on a cloudy sky,
			// with or without sleet or lightning.
			sIconNameArray.put("cloudylightfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudylightfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudylightfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudylightfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudylightmix", R.drawable.wxc_light_mix);
			sIconNameArray.put("cloudylightmixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("cloudylightrain", R.drawable.wxc_light_rain);
			sIconNameArray.put("cloudylightrainlightning", R.drawable.wxc_thunderstorm);
			sIconNameArray.put("cloudylightsleet", R.drawable.wxc_sleet);
			sIconNameArray.put("cloudylightsleetlightning", R.drawable.wxc_sleet);
			sIconNameArray.put("cloudylightsnow", R.drawable.wxc_light_snow);
			sIconNameArray.put("cloudylightsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("cloudylightsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("cloudymediumfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudymediumfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudymediumfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudymediumfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("cloudymediummix", R.drawable.wxc_light_mix);
			sIconNameArray.put("cloudymediummixlightning", R.drawable.wxc_light_mix);
			// Medium amounts reuse the light drawables: cloudymediumrain gives wxc_light_rain and
			// cloudymediumsnow gives wxc_light_snow.
			sIconNameArray.put("cloudymediumrain", R.drawable.wxc_light_rain);
			sIconNameArray.put("cloudymediumrainlightning", R.drawable.wxc_thunderstorm);
			sIconNameArray.put("cloudymediumsleet", R.drawable.wxc_sleet);
			sIconNameArray.put("cloudymediumsleetlightning", R.drawable.wxc_sleet);
			sIconNameArray.put("cloudymediumsnow", R.drawable.wxc_light_snow);
			sIconNameArray.put("cloudymediumsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("cloudymediumsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			// Very light amounts show no precipitation: every cloudyverylight key maps to
			// wxc_cloudy.
			sIconNameArray.put("cloudyverylightfreezingrain", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightfreezingrainlightning", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightfreezingrainsleet", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightfreezingrainsleetlightning", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightmix", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightmixlightning", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightrain", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightrainlightning", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightsleet", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightsleetlightning", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightsnow", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightsnowfreezingrain", R.drawable.wxc_cloudy);
			sIconNameArray.put("cloudyverylightsnowfreezingrainlightning", R.drawable.wxc_cloudy);
			// Mostly clear sky: only heavy amounts change the image, and every chance, very light,
			// light and medium key keeps wxc_mostly_clear.
			sIconNameArray.put("mostlyclear", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearchancemix", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearchancerain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearchancerainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearchancesnow", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearheavyfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlyclearheavyfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlyclearheavyfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlyclearheavyfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			// Heavy amounts under a mostly clear sky use the light or partly cloudy images:
			// heavymix gives wxc_light_mix, heavyrain wxc_partly_cloudy_showers,
			// heavyrainlightning wxc_partly_cloudy_tstorm and heavysnow
			// wxc_partly_cloudy_flurries.
			sIconNameArray.put("mostlyclearheavymix", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlyclearheavymixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlyclearheavyrain", R.drawable.wxc_partly_cloudy_showers);
			sIconNameArray.put("mostlyclearheavyrainlightning", R.drawable.wxc_partly_cloudy_tstorm);
			sIconNameArray.put("mostlyclearheavysleet", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlyclearheavysleetlightning", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlyclearheavysnow", R.drawable.wxc_partly_cloudy_flurries);
			sIconNameArray.put("mostlyclearheavysnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlyclearheavysnowfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlyclearheavysnowlightning", R.drawable.wxc_partly_cloudy_flurries);
			// From here to the end of the mostly clear block, light, medium and very light keys of
			// every kind map to wxc_mostly_clear.
			sIconNameArray.put("mostlyclearlightfreezingrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightfreezingrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightfreezingrainsleet", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightfreezingrainsleetlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightmix", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightmixlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightsleet", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightsleetlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightsnow", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightsnowfreezingrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearlightsnowfreezingrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumfreezingrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumfreezingrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumfreezingrainsleet", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumfreezingrainsleetlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediummix", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediummixlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumsleet", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumsleetlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumsnow", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumsnowfreezingrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearmediumsnowfreezingrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightfreezingrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightfreezingrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightfreezingrainsleet", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightfreezingrainsleetlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightmix", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightmixlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightrainlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightsleet", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightsleetlightning", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightsnow", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightsnowfreezingrain", R.drawable.wxc_mostly_clear);
			sIconNameArray.put("mostlyclearverylightsnowfreezingrainlightning", R.drawable.wxc_mostly_clear);
			// Mostly cloudy sky: the bare and chance keys use wxc_mostly_cloudy, and the
			// precipitation keys follow the cloudy block except where noted.
			sIconNameArray.put("mostlycloudy", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudychancemix", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudychancerain", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudychancerainlightning", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudychancesnow", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyheavyfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudyheavyfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudyheavyfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudyheavyfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudyheavymix", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("mostlycloudyheavymixlightning", R.drawable.wxc_heavy_mix);
			// Heavy rain here gives wxc_heavy_mix, whereas cloudyheavyrain above gives
			// wxc_heavy_rain; with lightning both give wxc_thunderstorm.
			sIconNameArray.put("mostlycloudyheavyrain", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("mostlycloudyheavyrainlightning", R.drawable.wxc_thunderstorm);
			sIconNameArray.put("mostlycloudyheavysleet", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlycloudyheavysleetlightning", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlycloudyheavysnow", R.drawable.wxc_heavy_snow);
			sIconNameArray.put("mostlycloudyheavysnowfreezingrain", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("mostlycloudyheavysnowfreezingrainlightning", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("mostlycloudyheavysnowlightning", R.drawable.wxc_heavy_snow);
			sIconNameArray.put("mostlycloudylightfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudylightfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudylightfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudylightfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudylightmix", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudylightmixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudylightrain", R.drawable.wxc_light_rain);
			sIconNameArray.put("mostlycloudylightrainlightning", R.drawable.wxc_thunderstorm);
			sIconNameArray.put("mostlycloudylightsleet", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlycloudylightsleetlightning", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlycloudylightsnow", R.drawable.wxc_light_snow);
			sIconNameArray.put("mostlycloudylightsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudylightsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudymediumfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudymediumfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudymediumfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudymediumfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("mostlycloudymediummix", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudymediummixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudymediumrain", R.drawable.wxc_light_rain);
			sIconNameArray.put("mostlycloudymediumrainlightning", R.drawable.wxc_thunderstorm);
			sIconNameArray.put("mostlycloudymediumsleet", R.drawable.wxc_sleet);
			sIconNameArray.put("mostlycloudymediumsleetlightning", R.drawable.wxc_sleet);
			// Medium snow gives wxc_light_mix, while light snow above gives wxc_light_snow.
			sIconNameArray.put("mostlycloudymediumsnow", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudymediumsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("mostlycloudymediumsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			// Very light amounts keep wxc_mostly_cloudy for every kind, as in the cloudy block.
			sIconNameArray.put("mostlycloudyverylightfreezingrain", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightfreezingrainlightning", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightfreezingrainsleet", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightfreezingrainsleetlightning", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightmix", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightmixlightning", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightrain", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightrainlightning", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightsleet", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightsleetlightning", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightsnow", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightsnowfreezingrain", R.drawable.wxc_mostly_cloudy);
			sIconNameArray.put("mostlycloudyverylightsnowfreezingrainlightning", R.drawable.wxc_mostly_cloudy);
			// Partly cloudy sky: chance and very light keys keep wxc_partly_cloudy, while rain at
			// light, medium and heavy uses wxc_partly_cloudy_showers, or wxc_partly_cloudy_tstorm
			// with lightning.
			sIconNameArray.put("partlycloudy", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudychancemix", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudychancerain", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudychancerainlightning", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudychancesnow", R.drawable.wxc_partly_cloudy);
			// Only heavy freezing rain uses wxc_freezing_rain here; light and medium freezing
			// rain, mix and sleet give wxc_light_mix, unlike the cloudy and mostly cloudy blocks.
			sIconNameArray.put("partlycloudyheavyfreezingrain", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("partlycloudyheavyfreezingrainlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("partlycloudyheavyfreezingrainsleet", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("partlycloudyheavyfreezingrainsleetlightning", R.drawable.wxc_freezing_rain);
			sIconNameArray.put("partlycloudyheavymix", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudyheavymixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudyheavyrain", R.drawable.wxc_partly_cloudy_showers);
			sIconNameArray.put("partlycloudyheavyrainlightning", R.drawable.wxc_partly_cloudy_tstorm);
			sIconNameArray.put("partlycloudyheavysleet", R.drawable.wxc_sleet);
			sIconNameArray.put("partlycloudyheavysleetlightning", R.drawable.wxc_sleet);
			// Snow at light, medium or heavy gives wxc_partly_cloudy_flurries, and heavy snow
			// keeps it with lightning too; snow mixed with freezing rain gives wxc_light_mix.
			sIconNameArray.put("partlycloudyheavysnow", R.drawable.wxc_partly_cloudy_flurries);
			sIconNameArray.put("partlycloudyheavysnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudyheavysnowfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudyheavysnowlightning", R.drawable.wxc_partly_cloudy_flurries);
			sIconNameArray.put("partlycloudylightfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightfreezingrainsleet", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightfreezingrainsleetlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightmix", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightmixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightrain", R.drawable.wxc_partly_cloudy_showers);
			sIconNameArray.put("partlycloudylightrainlightning", R.drawable.wxc_partly_cloudy_tstorm);
			sIconNameArray.put("partlycloudylightsleet", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightsleetlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightsnow", R.drawable.wxc_partly_cloudy_flurries);
			sIconNameArray.put("partlycloudylightsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrainsleet", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrainsleetlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediummix", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediummixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumrain", R.drawable.wxc_partly_cloudy_showers);
			sIconNameArray.put("partlycloudylightrainlightning", R.drawable.wxc_partly_cloudy_tstorm);
			sIconNameArray.put("partlycloudylightsleet", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightsleetlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightsnow", R.drawable.wxc_partly_cloudy_flurries);
			sIconNameArray.put("partlycloudylightsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudylightsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrainlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrainsleet", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumfreezingrainsleetlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediummix", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediummixlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumrain", R.drawable.wxc_partly_cloudy_showers);
			sIconNameArray.put("partlycloudymediumrainlightning", R.drawable.wxc_partly_cloudy_tstorm);
			sIconNameArray.put("partlycloudymediumsleet", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumsleetlightning", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumsnow", R.drawable.wxc_partly_cloudy_flurries);
			sIconNameArray.put("partlycloudymediumsnowfreezingrain", R.drawable.wxc_light_mix);
			sIconNameArray.put("partlycloudymediumsnowfreezingrainlightning", R.drawable.wxc_light_mix);
			// Very light amounts keep wxc_partly_cloudy for every kind.
			sIconNameArray.put("partlycloudyverylightfreezingrain", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightfreezingrainlightning", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightfreezingrainsleet", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightfreezingrainsleetlightning", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightmix", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightmixlightning", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightrain", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightrainlightning", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightsleet", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightsleetlightning", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightsnow", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightsnowfreezingrain", R.drawable.wxc_partly_cloudy);
			sIconNameArray.put("partlycloudyverylightsnowfreezingrainlightning", R.drawable.wxc_partly_cloudy);
			// Night keys: each is a day key with night appended, and it is reached only when the
			// caller passes that exact name, since name lookups never consult isNight. The set is
			// narrower than by day: no chance, freezingrainsleet or snowfreezingrain night keys
			// exist, so "cloudychancerainnight" returns wxc_na.
			sIconNameArray.put("clearnight", R.drawable.wxc_clear_night);
			sIconNameArray.put("cloudyheavyfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("cloudyheavyfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			// On a cloudy sky, heavy mix at night stays the day wxc_heavy_mix, while the mostly
			// clear, mostly cloudy and partly cloudy heavy mix night keys use wxc_heavy_mix_night.
			sIconNameArray.put("cloudyheavymixlightningnight", R.drawable.wxc_heavy_mix);
			sIconNameArray.put("cloudyheavymixnight", R.drawable.wxc_heavy_mix);
			// At night lightning does not change the image: cloudyheavyrainlightningnight and
			// cloudyheavyrainnight both give wxc_heavy_rain_night, and no night key maps to a
			// thunderstorm drawable.
			sIconNameArray.put("cloudyheavyrainlightningnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("cloudyheavyrainnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("cloudyheavysleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("cloudyheavysleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("cloudyheavysnowlightningnight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("cloudyheavysnownight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("cloudylightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("cloudylightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("cloudylightrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("cloudylightrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("cloudylightsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("cloudylightsnownight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("cloudymediumfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("cloudymediumfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("cloudymediummixlightningnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("cloudymediummixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("cloudymediumrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("cloudymediumrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("cloudymediumsleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("cloudymediumsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("cloudymediumsnowlightningnight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("cloudymediumsnownight", R.drawable.wxc_light_snow_night);
			// cloudynight and every cloudy very light night key give wxc_cloudy_night, matching
			// the day rule that very light amounts show only sky.
			sIconNameArray.put("cloudynight", R.drawable.wxc_cloudy_night);
			sIconNameArray.put("cloudyverylightfreezingrainnight", R.drawable.wxc_cloudy_night);
			sIconNameArray.put("cloudyverylightmixnight", R.drawable.wxc_cloudy_night);
			sIconNameArray.put("cloudyverylightrainnight", R.drawable.wxc_cloudy_night);
			sIconNameArray.put("cloudyverylightsleetnight", R.drawable.wxc_cloudy_night);
			sIconNameArray.put("cloudyverylightsnownight", R.drawable.wxc_cloudy_night);
			// Mostly clear at night differs from day: light, medium and very light amounts show
			// precipitation, so mostlyclearverylightrainnight gives wxc_light_rain_night whereas
			// mostlyclearverylightrain gives wxc_mostly_clear.
			sIconNameArray.put("mostlyclearheavyfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlyclearheavymixlightningnight", R.drawable.wxc_heavy_mix_night);
			sIconNameArray.put("mostlyclearheavymixnight", R.drawable.wxc_heavy_mix_night);
			sIconNameArray.put("mostlyclearheavyrainlightningnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("mostlyclearheavyrainnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("mostlyclearheavysleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlyclearheavysleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlyclearheavysnowlightningnight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("mostlyclearheavysnownight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("mostlyclearlightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlyclearlightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlyclearlightrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlyclearlightrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlyclearlightsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlyclearlightsnownight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("mostlyclearmediumfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlyclearmediumfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			// This key sits among the medium entries, but the TreeMap sorts its keys, so its place
			// in the list has no effect.
			sIconNameArray.put("mostlyclearheavyfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlyclearmediummixlightningnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlyclearmediummixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlyclearmediumrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlyclearmediumrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlyclearmediumsleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlyclearmediumsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlyclearmediumsnowlightningnight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("mostlyclearmediumsnownight", R.drawable.wxc_light_snow_night);
			// mostlyclearnight gives wxc_clear_night, while numeric id 2 at night gives
			// wxc_mostly_clear_night.
			sIconNameArray.put("mostlyclearnight", R.drawable.wxc_clear_night);
			sIconNameArray.put("mostlyclearverylightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlyclearverylightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlyclearverylightrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlyclearverylightsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlyclearverylightsnownight", R.drawable.wxc_light_snow_night);
			// Mostly cloudy night keys follow the mostly clear night rules, precipitation at very
			// light amounts included, and mostlycloudynight itself gives wxc_cloudy_night.
			sIconNameArray.put("mostlycloudyheavyfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlycloudyheavyfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlycloudyheavymixlightningnight", R.drawable.wxc_heavy_mix_night);
			sIconNameArray.put("mostlycloudyheavymixnight", R.drawable.wxc_heavy_mix_night);
			sIconNameArray.put("mostlycloudyheavyrainlightningnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("mostlycloudyheavyrainnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("mostlycloudyheavysleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlycloudyheavysleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlycloudyheavysnowlightningnight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("mostlycloudyheavysnownight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("mostlycloudylightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlycloudylightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlycloudylightrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlycloudylightrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlycloudylightsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlycloudylightsnownight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("mostlycloudymediumfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlycloudymediumfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlycloudymediummixlightningnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlycloudymediummixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlycloudymediumrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlycloudymediumrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlycloudymediumsleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlycloudymediumsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlycloudymediumsnowlightningnight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("mostlycloudymediumsnownight", R.drawable.wxc_light_snow_night);
			sIconNameArray.put("mostlycloudynight", R.drawable.wxc_cloudy_night);
			sIconNameArray.put("mostlycloudyverylightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("mostlycloudyverylightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("mostlycloudyverylightrainnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("mostlycloudyverylightsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("mostlycloudyverylightsnownight", R.drawable.wxc_light_snow_night);
			// Partly cloudy night: heavy rain gives wxc_heavy_rain_night and heavy snow
			// wxc_heavy_snow_night, while lighter rain and snow use the partly cloudy showers and
			// flurries night images, except partlycloudylightrainlightningnight, which gives
			// wxc_light_rain_night.
			sIconNameArray.put("partlycloudyheavyfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("partlycloudyheavyfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("partlycloudyheavymixlightningnight", R.drawable.wxc_heavy_mix_night);
			sIconNameArray.put("partlycloudyheavymixnight", R.drawable.wxc_heavy_mix_night);
			sIconNameArray.put("partlycloudyheavyrainlightningnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("partlycloudyheavyrainnight", R.drawable.wxc_heavy_rain_night);
			sIconNameArray.put("partlycloudyheavysleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("partlycloudyheavysleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("partlycloudyheavysnowlightningnight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("partlycloudyheavysnownight", R.drawable.wxc_heavy_snow_night);
			sIconNameArray.put("partlycloudylightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("partlycloudylightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("partlycloudylightrainlightningnight", R.drawable.wxc_light_rain_night);
			sIconNameArray.put("partlycloudylightrainnight", R.drawable.wxc_partly_cloudy_showers_night);
			sIconNameArray.put("partlycloudylightsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("partlycloudylightsnownight", R.drawable.wxc_partly_cloudy_flurries_night);
			sIconNameArray.put("partlycloudymediumfreezingrainlightningnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("partlycloudymediumfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("partlycloudymediummixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("partlycloudymediummixlightningnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("partlycloudymediumrainlightningnight", R.drawable.wxc_partly_cloudy_showers_night);
			sIconNameArray.put("partlycloudymediumrainnight", R.drawable.wxc_partly_cloudy_showers_night);
			sIconNameArray.put("partlycloudymediumsleetlightningnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("partlycloudymediumsleetnight", R.drawable.wxc_sleet_night);
			sIconNameArray.put("partlycloudymediumsnowlightningnight", R.drawable.wxc_partly_cloudy_flurries_night);
			sIconNameArray.put("partlycloudymediumsnownight", R.drawable.wxc_partly_cloudy_flurries_night);
			// partlycloudynight gives wxc_partly_cloudy_night, the same drawable that numeric id 3
			// selects at night.
			sIconNameArray.put("partlycloudynight", R.drawable.wxc_partly_cloudy_night);
			sIconNameArray.put("partlycloudyverylightfreezingrainnight", R.drawable.wxc_freezing_rain_night);
			sIconNameArray.put("partlycloudyverylightmixnight", R.drawable.wxc_light_mix_night);
			sIconNameArray.put("partlycloudyverylightrainnight", R.drawable.wxc_partly_cloudy_showers_night);
			sIconNameArray.put("partlycloudyverylightsleetnight", R.drawable.wxc_sleet_night);
			// A night name absent from this list, such as partlycloudyverylightmixlightningnight,
			// returns wxc_na rather than falling back to its day key.
			sIconNameArray.put("partlycloudyverylightsnownight", R.drawable.wxc_partly_cloudy_flurries_night);
		}
	}
	
	/**
	 * Name-to-drawable map shared by getSmallIcon and getLargeIcon; it stays null until the first
	 * non-numeric lookup calls buildIconNameArray. It is package-private, so code in the same
	 * package that reads it directly may see null before that first build.
	 */
	static TreeMap<String, Integer> sIconNameArray;
	
}

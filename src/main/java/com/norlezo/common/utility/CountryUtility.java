/*
 * Builds, once per process, a table from ISO country codes to English country names and a list of
 * Country objects sorted by name, both from the platform's locale data. Both methods lock on the
 * class, so getCountryList waits for an initCountryCodes call that is already running and never
 * sees a half-built list. countryMap is public, though, and can be read while it is still filling.
 */
package com.norlezo.common.utility;

import com.norlezo.common.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The countries a weather city search can be limited to, by upper-case ISO code ("US").
 */
public class CountryUtility {

	/** Country code to English country name. Filled by initCountryCodes. */
	public static Map<String, String> countryMap = new ConcurrentHashMap<String, String>();

	/**
	 * Stays null until initCountryCodes finishes; it is read and written only while the class lock
	 * is held.
	 */
	private static List<Country> countryList;

	/**
	 * Fills countryMap and the country list, sorted by name. It runs on a background thread at
	 * start-up; running it again does nothing.
	 */
	public static synchronized void initCountryCodes() {
		// countryList is assigned only after the loop, so a non-null list also means the map is
		// complete.
		if (countryList != null) {
			return;
		}
		List<Country> countries = new ArrayList<Country>();
		for (String code : Locale.getISOCountries()) {
			// A locale with an empty language and only this country code gives the country's name
			// in US English, for example "DE" gives "Germany".
			String name = new Locale("", code).getDisplayCountry(Locale.US);
			countryMap.put(code, name);
			countries.add(new Country(code, name));
		}
		Collections.sort(countries, new Comparator<Country>() {
			public int compare(Country a, Country b) {
				// Compared without regard to case, so capitalization does not change the order.
				return a.getCountryName().compareToIgnoreCase(b.getCountryName());
			}
		});
		// Wrapped as unmodifiable because every caller of getCountryList gets this same list.
		countryList = Collections.unmodifiableList(countries);
	}

	/**
	 * The countries sorted by name; fills them first if initCountryCodes has not yet run.
	 */
	public static synchronized List<Country> getCountryList() {
		initCountryCodes();
		return countryList;
	}
}

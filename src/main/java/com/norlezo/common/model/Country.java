/*
 * A value pairing a code with a name; both are set once in the constructor and have no setters.
 */
package com.norlezo.common.model;

/**
 * A country by its upper-case ISO code and its display name.
 */
public class Country {

	private String countryCode;
	private String countryName;

	public Country(String countryCode, String countryName) {
		this.countryCode = countryCode;
		this.countryName = countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}
}

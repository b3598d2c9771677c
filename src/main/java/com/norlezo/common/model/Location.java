/*
 * A mutable bean for a place: setters fill its name parts, coordinates and locked flag,
 * getFormattedName builds a label from city and state, and locationData collects data by feed
 * name. Identity rests on locationID alone, so equals and hashCode agree, and a Location can key a
 * hash map or be found in a list by id.
 */
package com.norlezo.common.model;

import java.util.TreeMap;

/**
 * A saved or searched weather location. Two locations are equal when they have the same
 * location id. The country is kept as its code ("US"), so getCountry and getCountryCode give
 * the same value. getLocationData holds the weather loaded for the location, by feed name.
 */
public class Location {

	private String locationID;
	private String city;
	private String state;
	/**
	 * Backs both the country and country-code accessors, so setting either one overwrites the
	 * other.
	 */
	private String country;
	private double latitude;
	private double longitude;
	private boolean locked;
	/**
	 * Created with the instance and returned by reference, so callers fill it directly; its keys
	 * stay sorted.
	 */
	private TreeMap<String, Object> locationData = new TreeMap<String, Object>();

	public Location() {
	}

	public String getLocationID() {
		return locationID;
	}

	public void setLocationID(String locationID) {
		this.locationID = locationID;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountryCode() {
		return country;
	}

	public void setCountryCode(String countryCode) {
		this.country = countryCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * "City, State", or only the city when there is no state.
	 */
	public String getFormattedName() {
		if (state == null || state.length() == 0) {
			return city;
		}
		return city + ", " + state;
	}

	public TreeMap<String, Object> getLocationData() {
		return locationData;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Location)) {
			return false;
		}
		// Two different locations without an id are never equal, though both hash to 0.
		return locationID != null && locationID.equals(((Location) o).locationID);
	}

	@Override
	public int hashCode() {
		return (locationID == null) ? 0 : locationID.hashCode();
	}
}

/*
 * Turns feed text into a Double, giving null instead of an exception for null, blank or malformed
 * text.
 */
package com.norlezo.common.utility;

/**
 * Lenient parsing of numbers read from feeds.
 */
public class DoubleUtility {

	/**
	 * Returns the number in s, or null when s is null, blank or not a number, so callers can
	 * test the result against null before using it.
	 */
	public static Double valueOf(String s) {
		if (s == null) {
			return null;
		}
		try {
			// Trimming lets " 72.5 " parse; blank text trims to "" and fails, which gives null.
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

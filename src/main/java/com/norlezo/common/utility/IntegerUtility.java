/*
 * Turns text into an Integer and falls back to 0, never null, for anything that does not parse.
 */
package com.norlezo.common.utility;

/**
 * Lenient parsing of whole numbers read from feeds and settings.
 */
public class IntegerUtility {

	/**
	 * Returns the whole number in s, or 0 when s is null, blank or not a whole number. Callers
	 * unbox the result into int fields, so it is never null.
	 */
	public static Integer valueOf(String s) {
		if (s == null) {
			return 0;
		}
		try {
			// "12.5", "1e3" and numbers outside the int range all throw NumberFormatException and
			// so give 0.
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

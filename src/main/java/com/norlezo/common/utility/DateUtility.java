/*
 * Converts between feed date strings, millis and weekday names. RFC 3339 strings become Time
 * objects and RSS pubDates become Date objects; both parsers return null instead of throwing, so
 * callers test the result. formatTime turns its Time into millis and passes them to
 * formatMillsIntoDateString. Weekday names are always in English, whatever the device locale.
 */
package com.norlezo.common.utility;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parsing and formatting of feed dates and weekday names.
 */
public class DateUtility {

	/** RSS pubDate form, for example "Wed, 01 May 2013 14:30:00 -0500". */
	private static final String RFC_2822_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";

	/**
	 * Formats the time in millis with the given SimpleDateFormat pattern in the local zone.
	 */
	public static String formatMillsIntoDateString(long millis, String pattern) {
		// A new formatter on each call, so no formatter state is shared between callers; it uses
		// the default locale for month and day names.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * Formats the time with the given SimpleDateFormat pattern in the local zone. A null time
	 * gives an empty string.
	 */
	public static String formatTime(Time time, String pattern) {
		if (time == null) {
			return "";
		}
		// Passing false makes the conversion use the Time's own daylight-saving flag instead of
		// ignoring it.
		return formatMillsIntoDateString(time.toMillis(false), pattern);
	}

	/**
	 * Parses an RFC 3339 date such as "2013-05-01T14:30:00Z"; a time without seconds, as in
	 * "2013-05-01T14:30Z", is read as second 0. Returns null when the string is null or does not
	 * parse.
	 */
	public static Time getTimeFrom3339DateString(String dateString) {
		if (dateString == null) {
			return null;
		}
		try {
			Time time = new Time();
			// Adds ":00" after an hour and minute that are followed directly by a zone sign or the
			// end of the string. "2013-05-01T14:30Z" becomes "2013-05-01T14:30:00Z", while
			// "T14:30:15Z" is left as it is because the lookahead finds ":" next. Only the first
			// match is changed.
			time.parse3339(dateString.replaceFirst("(T\\d\\d:\\d\\d)(?=[Zz+-]|$)", "$1:00"));
			return time;
		} catch (Exception e) {
			// parse3339 throws on malformed text; that failure becomes the null result.
			return null;
		}
	}

	/**
	 * Parses an RFC 2822 date (RSS pubDate). Returns null when the string is null or does not
	 * parse.
	 */
	public static Date fromRfc2822(String dateString) {
		if (dateString == null) {
			return null;
		}
		try {
			// Locale.US lets English day and month abbreviations parse on any device locale; trim
			// drops whitespace around the feed text.
			return new SimpleDateFormat(RFC_2822_PATTERN, Locale.US).parse(dateString.trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Today's full English weekday name, for example "Monday", as the forecast feed names days.
	 */
	public static String getCurrentDOWStr() {
		return new SimpleDateFormat("EEEE", Locale.US).format(new Date());
	}

	/**
	 * The full English weekday name of startMillis plus dayOffset days, in the local zone.
	 */
	public static String getDOWFromStartTimePlusOffset(long startMillis, int dayOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startMillis);
		// Adding to DAY_OF_YEAR carries into the next month or year, so December 31 plus 1 gives
		// January 1; a negative offset goes back.
		calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
		return new SimpleDateFormat("EEEE", Locale.US).format(calendar.getTime());
	}

	/**
	 * Shortens a weekday name to its first length letters, for example "Wed" with 1 gives "W".
	 * A name no longer than length is returned as it is.
	 */
	public static String getDowAbbreviation(String weekday, int length) {
		// Covers null and short names, for example "Wed" with length 5 comes back as "Wed".
		if (weekday == null || weekday.length() <= length) {
			return weekday;
		}
		return weekday.substring(0, length);
	}
}

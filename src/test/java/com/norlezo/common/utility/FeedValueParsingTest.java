/*
 * Checks the parsing helpers of DoubleUtility, IntegerUtility and DateUtility with fixed inputs.
 * Only the weekday test depends on the default time zone, which it sets to UTC and then restores.
 */
package com.norlezo.common.utility;

import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Numbers and dates as feeds carry them: absent or bad values give null (or 0 for whole numbers,
 * which callers unbox), RSS pubDates and RFC 3339 alert times parse to the right instant.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedValueParsingTest {

	@Test
	public void doublesAreNullWhenAbsentBlankOrNotANumber() {
		// Whitespace around the number, newline included, is trimmed before parsing.
		assertEquals(Double.valueOf(68.5), DoubleUtility.valueOf(" 68.5\n"));
		assertEquals(Double.valueOf(-4), DoubleUtility.valueOf("-4"));
		assertNull(DoubleUtility.valueOf(null));
		assertNull(DoubleUtility.valueOf(""));
		assertNull(DoubleUtility.valueOf("N/A"));
	}

	@Test
	public void wholeNumbersAreZeroWhenAbsentBlankOrNotANumber() {
		// Unlike doubles, bad or missing whole numbers come back as 0, so they cannot be told
		// apart from a real zero.
		assertEquals(Integer.valueOf(15), IntegerUtility.valueOf(" 15 "));
		assertEquals(Integer.valueOf(0), IntegerUtility.valueOf(null));
		assertEquals(Integer.valueOf(0), IntegerUtility.valueOf(""));
		assertEquals(Integer.valueOf(0), IntegerUtility.valueOf("fast"));
	}

	@Test
	public void rssPubDateParsesWithItsOffset() {
		// The -0500 offset puts UTC five hours later, so 14:30 local is 19:30 UTC on the same day.
		Date date = DateUtility.fromRfc2822("Wed, 01 May 2013 14:30:00 -0500");
		assertNotNull(date);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTime(date);
		assertEquals(19, utc.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, utc.get(Calendar.MINUTE));
		assertEquals(1, utc.get(Calendar.DAY_OF_MONTH));

		assertNull(DateUtility.fromRfc2822(null));
		assertNull(DateUtility.fromRfc2822("yesterday"));
	}

	@Test
	public void rfc3339TimesParseWithOrWithoutSecondsAndBadOnesFormatEmpty() {
		Time time = DateUtility.getTimeFrom3339DateString("2013-05-01T18:00:00Z");
		assertNotNull(time);
		// 2013-05-01 at 00:00 UTC is 1367366400 seconds; adding 18 hours (64800 s) and multiplying
		// by 1000 gives this value.
		assertEquals(1367431200000L, time.toMillis(false));

		// the alerts feed writes times without seconds
		Time unpadded = DateUtility.getTimeFrom3339DateString("2013-05-01T18:00Z");
		assertNotNull(unpadded);
		assertEquals(1367431200000L, unpadded.toMillis(false));

		Time bad = DateUtility.getTimeFrom3339DateString("soon");
		assertNull(bad);
		// A null Time formats to an empty string instead of throwing.
		assertEquals("", DateUtility.formatTime(bad, "MM/dd/yyyy hh:mm a"));
		assertNull(DateUtility.getTimeFrom3339DateString(null));
	}

	@Test
	public void weekdayNamesAreFullEnglishNamesAndAbbreviate() {
		TimeZone saved = TimeZone.getDefault();
		// 18:00 UTC is still Wednesday here, but in a zone six or more hours ahead it would
		// already be Thursday.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// 2013-05-01 was a Wednesday
			assertEquals("Wednesday", DateUtility.getDOWFromStartTimePlusOffset(1367431200000L, 0));
			// The offset counts days: Wednesday plus 2 is Friday.
			assertEquals("Friday", DateUtility.getDOWFromStartTimePlusOffset(1367431200000L, 2));
		} finally {
			TimeZone.setDefault(saved);
		}
		// The second argument 1 leaves a single letter.
		assertEquals("W", DateUtility.getDowAbbreviation("Wed", 1));
	}
}

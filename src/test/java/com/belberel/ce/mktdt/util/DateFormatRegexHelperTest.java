/*
 * Checks that DateFormatRegexHelper replaces YYYY, YY, MM and DD in a path pattern with the date's
 * parts, repeated tokens included, and leaves a pattern with no tokens unchanged.
 */
package com.belberel.ce.mktdt.util;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class DateFormatRegexHelperTest {
	@Test
	public void fillsEachDateToken() {
		Calendar c = Calendar.getInstance();
		// Only the date is set; the time of day stays current and does not reach the result.
		c.set(2026, Calendar.MARCH, 5);
		RegexHelper h = new DateFormatRegexHelper();
		assertEquals("/d/mktdt20260305.txt", h.regexString("/d/mktdtYYYYMMDD.txt", c.getTime()));
		assertEquals("/d/2026-03-05/a260305_0305", h.regexString("/d/YYYY-MM-DD/aYYMMDD_MMDD", c.getTime()));
		assertEquals("/d/2026/03/05/fjy.txt", h.regexString("/d/YYYY/MM/DD/fjy.txt", c.getTime()));
		assertEquals("/d/plain.txt", h.regexString("/d/plain.txt", c.getTime()));
	}
}

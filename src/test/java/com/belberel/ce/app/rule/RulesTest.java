/*
 * Sets each rule's inputs and checks the 0 or 1 that rule() gives, covering list matching, a time
 * window, replay speed and a delay.
 */
package com.belberel.ce.app.rule;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class RulesTest {
	@Test
	public void contentFilterMatchesWholeEntries() {
		ContentFilterRule r = new ContentFilterRule();
		r.setFilterString("6|17");
		r.setContent("6");
		// Entries of 6|17 match only whole values: 1 and 7 appear inside 17, yet both give 0.
		assertEquals(1, r.rule());
		r.setContent("1");
		assertEquals(0, r.rule());
		r.setContent("7");
		assertEquals(0, r.rule());
	}

	/**
	 * Splits hhmmss into clock fields on the date passed to setDate, in the local time zone; for
	 * example, 93000 gives 9:30:00.
	 */
	private static long at(int hhmmss) {
		Calendar c = Calendar.getInstance();
		c.set(2026, Calendar.DECEMBER, 17, hhmmss / 10000, hhmmss % 10000 / 100, hhmmss % 100);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void timeFilterBoundsAreInclusiveAndZeroIsOpen() {
		TimeFilterRule r = new TimeFilterRule();
		r.setDate(20261217);
		r.setBeginTime(93000);
		// An end time of 0 leaves the window open, so 23:59:59 still passes.
		r.setEndTime(0);
		r.setDateCurTime(at(92959));
		assertEquals(0, r.rule());
		r.setDateCurTime(at(93000));
		assertEquals(1, r.rule());
		r.setDateCurTime(at(235959));
		assertEquals(1, r.rule());
		r.setEndTime(113000);
		assertEquals(0, r.rule());
		r.setBeginTime(0);
		r.setDateCurTime(at(10000));
		assertEquals(1, r.rule());
	}

	@Test
	public void speedDividesOrMultipliesTheDataGap() {
		SpeedRule fast = new SpeedRule();
		fast.setSpeed(1000);
		fast.setDataCurTime(0);
		// The first record passes at once. At speed 1000, the next record, 1000 ms of data later,
		// needs 1 ms of real time, which the 2 ms head start on computeFirstTime supplies.
		assertEquals(1, fast.rule());
		fast.setDataCurTime(1000);
		assertEquals(0, fast.rule());
		fast.setComputeFirstTime(System.currentTimeMillis() - 2);
		assertEquals(1, fast.rule());

		SpeedRule slow = new SpeedRule();
		slow.setSpeed(-2);
		slow.setFirstTime(0);
		slow.setComputeFirstTime(System.currentTimeMillis() - 1500);
		// A negative speed multiplies the gap: 1000 ms of data needs 2000 ms, more than the 1500
		// ms elapsed, while 700 ms needs only 1400 ms.
		slow.setDataCurTime(1000);
		assertEquals(0, slow.rule());
		slow.setDataCurTime(700);
		assertEquals(1, slow.rule());
	}

	@Test
	public void timeDelayedPassesFromTheFileDayAtNowLessTheDelay() {
		TimeDelayedRule r = new TimeDelayedRule();
		r.setTimeDelayed(60);
		long fileDay = at(0);
		r.setFirstFileDateTime(fileDay);
		Calendar now = Calendar.getInstance();
		// These are the milliseconds since local midnight, so the record times below sit on the
		// file's day at the current time of day.
		long sinceMidnight = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60
				+ now.get(Calendar.SECOND)) * 1000L;
		r.setDateCurTime(fileDay + sinceMidnight - 120000);
		assertEquals(0, r.rule());
		r.setDateCurTime(fileDay + sinceMidnight);
		assertEquals(1, r.rule());
	}
}

/*
 * Adds days or months to a base time on a default-zone Calendar, using now for a base of zero or
 * less.
 */
package com.quadenia.somcprein.util;

import java.util.Calendar;

public class CalendarUtils {

	/**
	 * 基準となる日時に引数の日数を足す
	 * @param addDays
	 * @param baseTime
	 * @return
	 */
	public static Calendar addDays(int addDays, long baseTime)
	{
		long currentTime = baseTime > 0 ? baseTime : System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		c.add(Calendar.DATE, addDays);
		return c;
	}
	/**
	 * 基準となる日時に引数の月数を足す
	 * @param addMonths
	 * @param baseTime
	 * @return
	 */
	public static Calendar addMonths(int addMonths, long baseTime)
	{
		long currentTime = baseTime > 0 ? baseTime : System.currentTimeMillis();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		// Month addition clamps the day: January 31 plus one month gives the last day of February.
		c.add(Calendar.MONTH, addMonths);
		return c;
	}

}

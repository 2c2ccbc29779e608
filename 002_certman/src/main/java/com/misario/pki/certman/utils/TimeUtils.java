/*
 * Date arithmetic helpers that work in whole minutes and days.
 */
package com.misario.pki.certman.utils;

import java.util.Date;

public class TimeUtils {
	final static long MILLISECS_PER_MINUTE = (60 * 1000);
	final static long MILLISECS_PER_HOUR   = (60 * MILLISECS_PER_MINUTE);
	final static long MILLISECS_PER_DAY    = (24 * MILLISECS_PER_HOUR);
	
	public static long MinutesFromDateToNow(Date time) {
		long millisecsDiff = new Date().getTime() - time.getTime();
		return(millisecsDiff / MILLISECS_PER_MINUTE);
	}
	
	/**
	 * Truncates toward zero before taking the absolute value. For example, 36 hours in either
	 * direction gives 1.
	 */
	public static int DaysBetween(Date from, Date to) {
		long millisecsDiff = from.getTime() - to.getTime();		
		
		return(Math.abs((int)(millisecsDiff / MILLISECS_PER_DAY)));
	}
}

/*
 * Integer codes for report periods: 24 hours, week, five working days.
 */
package com.briratro.android.data.model;

public class CReportPeriod {
	public static final int LAST_24_HRS = 1;
	public static final int LAST_WEEK = 2;
	public static final int LAST_5_WORKING_DAYS = 3;
}

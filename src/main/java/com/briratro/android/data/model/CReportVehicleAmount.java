/*
 * Integer codes for how many vehicles a report covers: 10, 20, 50.
 */
package com.briratro.android.data.model;

public class CReportVehicleAmount {
	public static final int TOP_10 = 1;
	public static final int TOP_20 = 2;
	public static final int TOP_50 = 3;
}

/*
 * Row combining rank, percentage, violation count and three posted-speed counts; it is not
 * Serializable and has no label.
 */
package com.briratro.android.data.model;

public class CReportItemSpeedSeverityAndViolations {
	public int Rank;
	public float Percent;
	public int SpeedViolations;
	public int PostedSpeedCount1;
	public int PostedSpeedCount2;
	public int PostedSpeedCount3;
}

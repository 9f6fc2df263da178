/*
 * One journey row: start and end times, an integer duration, start and end coordinates, addresses
 * and POIs, and distance.
 */
package com.briratro.android.data.model;

import java.util.Date;

public class CJourneyReportDetail{
	public Date StartTime;
	public Date EndTime;
	public int Duration;
	public float StartLatt;
	public float StartLong;
	public String StartAddress;
	public String StartPOI;
	public float EndLatt;
	public float EndLong;
	public String EndAddress;
	public String EndPOI;
	public float Distance;
}

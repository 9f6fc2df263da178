/*
 * Serializable speed-severity dashboard data: report period, vehicle amount, three posted-speed
 * integers and per-vehicle rows, each with three posted-speed counts.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardSpeedSeverity implements Serializable {
	private static final long serialVersionUID = -4298294401695709971L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int PostedSpeed1;
	public int PostedSpeed2;
	public int PostedSpeed3;
	public List<CReportItemSpeedSeverity> SpeedSeverityList;
}

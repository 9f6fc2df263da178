/*
 * Serializable speed-violations dashboard data: report period, vehicle amount, an integer
 * violations figure and per-vehicle violation rows.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardSpeedViolations implements Serializable {
	private static final long serialVersionUID = -4600727001809109939L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int SpeedViolations;
	public List<CReportItemSpeedViolations> SpeedViolationsList;	
}

/*
 * Serializable average-speed dashboard data: report period, vehicle amount, an overall average
 * speed and per-vehicle rows.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardAverageSpeed implements Serializable {
	private static final long serialVersionUID = 4031047682866787588L;
	public int ReportPeriod;
	public int VehicleAmount;
	public float AverageSpeed;
	public List<CReportItemAverageSpeed> AverageSpeedList; 
}

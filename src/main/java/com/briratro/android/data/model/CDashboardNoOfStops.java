/*
 * Serializable number-of-stops dashboard data: report period, vehicle amount, an integer stop
 * figure and per-vehicle stop rows.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardNoOfStops implements Serializable {
	private static final long serialVersionUID = -3911215884391464067L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int Stops;
	public List<CReportItemNoOfStops> NoOfStopsList;
}

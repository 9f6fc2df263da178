/*
 * Summary report: per-vehicle rows plus fleet totals for stops, standing, idling, engine-on,
 * distance and driving, all held as strings.
 */
package com.briratro.android.data.model;

import java.util.List;

public class CSummaryReport {
	public List<CSummaryReportVehicle> SummaryReportVehicles;
	public String TotalStops;
	public String TotalStanding;
	public String TotalIdling;
	public String TotalEngineOn;
	public String TotalDistance;
	public String TotalDriving;
}

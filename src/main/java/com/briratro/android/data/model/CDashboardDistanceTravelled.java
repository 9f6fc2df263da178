/*
 * Serializable distance-travelled dashboard data: report period, vehicle amount, an integer
 * distance figure and per-vehicle rows.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardDistanceTravelled implements Serializable {
	private static final long serialVersionUID = -4201645876726502745L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int DistanceTravelled;
	public List<CReportItemDistanceTravelled> DistanceTravelledList;	
}

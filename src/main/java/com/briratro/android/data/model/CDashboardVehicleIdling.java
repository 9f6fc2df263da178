/*
 * Serializable idling dashboard data: report period, vehicle amount, an integer idling figure and
 * per-vehicle idling rows.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardVehicleIdling implements Serializable {
	private static final long serialVersionUID = 5903644223722530591L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int Idling;
	public List<CReportItemVehicleIdling> VehicleIdlingList;
}

/*
 * Serializable engine-on dashboard data: report period, vehicle amount, an integer engine-on
 * figure and per-vehicle on/off rows.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardEngineOnOff implements Serializable {
	private static final long serialVersionUID = -225453083398555540L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int EngineOn;
	public List<CReportItemEngineOnOff> EngineOnOffList;
}

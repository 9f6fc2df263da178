/*
 * Serializable high-speed dashboard data: report period, vehicle amount, three integer high-speed
 * figures and per-vehicle rows with three counts each.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.List;

public class CDashboardHighSpeed implements Serializable {
	private static final long serialVersionUID = -3881326375831131610L;
	public int ReportPeriod;
	public int VehicleAmount;
	public int HighSpeed1;
	public int HighSpeed2;
	public int HighSpeed3;
	public List<CReportItemHighSpeed> HighSpeedList;
}

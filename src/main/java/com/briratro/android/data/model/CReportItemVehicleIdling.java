/*
 * Serializable per-vehicle idling row: vehicle label, rank, a percentage value and an integer
 * idling period.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemVehicleIdling implements Serializable {
	private static final long serialVersionUID = 3834534386964477559L;
	public String VehicleLabel;
	public int VehicleIdlingRank;
	public float VehicleIdlingPercent;
	public int VehicleIdlingPeriod;
}

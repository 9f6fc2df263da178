/*
 * Serializable per-vehicle speed-violations row: vehicle label, rank, a percentage value and the
 * violation count.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemSpeedViolations implements Serializable {
	private static final long serialVersionUID = 709085629227731271L;
	public String VehicleLabel;
	public int SpeedViolationsRank;
	public float SpeedViolationsPercent;
	public int SpeedViolations;
}

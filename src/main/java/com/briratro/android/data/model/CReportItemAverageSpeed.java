/*
 * Serializable per-vehicle average-speed row: vehicle label, rank, a percentage value and the
 * average speed.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemAverageSpeed implements Serializable {
	private static final long serialVersionUID = 774624949455358008L;
	public String VehicleLabel;
	public int AverageSpeedRank;
	public float AverageSpeedPercent;
	public float AverageSpeed;
}

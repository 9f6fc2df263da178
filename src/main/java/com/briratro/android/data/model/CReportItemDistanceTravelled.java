/*
 * Serializable per-vehicle distance row: vehicle label, rank, a percentage value and an integer
 * distance travelled.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemDistanceTravelled implements Serializable {
	private static final long serialVersionUID = -5401557647332321661L;
	public String VehicleLabel;
	public int DistanceTravelledRank;
	public float DistanceTravelledPercent;
	public int DistanceTravelled;
}

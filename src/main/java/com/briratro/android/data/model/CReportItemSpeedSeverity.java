/*
 * Serializable per-vehicle speed-severity row: vehicle label, rank, a percentage value and three
 * integer posted-speed counts.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemSpeedSeverity implements Serializable {
	private static final long serialVersionUID = -5894248676805234553L;
	public String VehicleLabel;
	public int PostedSpeedRank;
	public float PostedSpeedPercent;
	public int PostedSpeedCount1;
	public int PostedSpeedCount2;
	public int PostedSpeedCount3;
}

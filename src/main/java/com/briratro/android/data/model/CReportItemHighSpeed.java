/*
 * Serializable per-vehicle high-speed row: vehicle label, rank, a percentage value and three
 * separate integer high-speed counts.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemHighSpeed implements Serializable {
	private static final long serialVersionUID = 647086728623179756L;
	public String VehicleLabel;
	public int HighSpeedRank;
	public float HighSpeedPercent;
	public int HighSpeedCount1;
	public int HighSpeedCount2;
	public int HighSpeedCount3;
}

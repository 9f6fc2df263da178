/*
 * Serializable per-vehicle stops row: vehicle label, rank, a percentage value and the stop count.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemNoOfStops implements Serializable {
	private static final long serialVersionUID = 5226619241874907433L;
	public String VehicleLabel;
	public int NoOfStopsRank;
	public float NoOfStopsPercent;
	public int NoOfStops;
}

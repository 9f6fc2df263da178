/*
 * Serializable per-vehicle engine row: vehicle label, rank, engine-on and engine-off periods as
 * integers, and an engine-on percentage.
 */
package com.briratro.android.data.model;

import java.io.Serializable;

public class CReportItemEngineOnOff implements Serializable {
	private static final long serialVersionUID = -2687648722438076495L;
	public String VehicleLabel;
	public int EngineOnOffRank;
	
	public int EngineOnPeriod;
	public int EngineOffPeriod;
	
	public float EngineOnPercent;
}

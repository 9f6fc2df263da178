/*
 * Journey report totals for driving, idling, standing and distance, with per-journey detail rows.
 */
package com.briratro.android.data.model;

import java.util.List;

public class CJourneyReport {
	public int TotalDriving;
	public int TotalIdling;
	public int TotalStanding;
	public float TotalDistance;
	public List<CJourneyReportDetail> JourneyReportDetails;
}

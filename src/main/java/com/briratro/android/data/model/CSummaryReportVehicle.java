/*
 * One vehicle's summary row, with its label and every figure held as a string.
 */
package com.briratro.android.data.model;

public class CSummaryReportVehicle {
	public String Label;
	public String MaxSpeed;	
	public String Driving;	
	public String Stops;
	public String Idling;
	public String Distance;
	public String Standing;	
	public String EngineOn;
}

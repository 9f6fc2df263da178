/*
 * Gathers the score card figures for one vehicle, each fetched separately from SvcManager by
 * VehicleID. Every update method follows the same pattern. When CDataManager has a user, it stores
 * the fetched item in its field. It then sets the matching fail flag to true if there was no user
 * or the fetch returned null. The methods share no state except VehicleID, so they can run singly
 * or in any order, but VehicleID must be set first.
 */
package com.briratro.android.data.model;

import android.content.Context;

import com.briratro.android.data.CDataManager;
import com.briratro.android.service.SvcManager;

public class CVehicleReport {
	
	public int VehicleID; 
	public int ReportPeriod;
	
	/**
	 * These boxed flags start at false, so an item reads as not failed until its update method has
	 * run.
	 */
	public Boolean UpdateEngineOnOffFail = false;
	public CReportItemEngineOnOff EngineOnOff;

	public Boolean UpdateDistanceTraverlledFail = false;
	public CReportItemDistanceTravelled DistanceTravelled;
	
	public Boolean UpdateVehicleIdlingFail = false;
	public CReportItemVehicleIdling VehicleIdling;
	
	public Boolean UpdateHighSpeedFail = false;	
	public CReportItemHighSpeed HighSpeed;
	
	public Boolean UpdateNoOfStopsFail = false;
	public CReportItemNoOfStops NoOfStops;
	
	public Boolean UpdateAverageSpeedFail = false;
	public CReportItemAverageSpeed AverageSpeed;
	
	public Boolean UpdateSpeedSeverityAndViolationsFail = false;
	public CReportItemSpeedSeverityAndViolations SpeedSeverityAndViolations;
	
	public void updateEngineOnOff(Context context)
	{
		Boolean isSuccess = false;
		// With no user the fetch is skipped, so EngineOnOff keeps any earlier value while the fail
		// flag still becomes true. Readers should check the flag before using the item.
		if (CDataManager.getInstance(context).getUser() != null)
		{
			// A null result is counted as a failure below, and it also overwrites any item fetched
			// earlier.
			EngineOnOff = SvcManager.getInstance(context).getScoreCardEngineOnOff(VehicleID);
			if (EngineOnOff != null) isSuccess = true;
		}
		UpdateEngineOnOffFail = !isSuccess;
	}
	
	
	public void updateDistanceTravelled(Context context)
	{
		Boolean isSuccess = false;
		if (CDataManager.getInstance(context).getUser() != null)
		{
			DistanceTravelled = SvcManager.getInstance(context).getScoreCardDistanceTravelled(VehicleID);
			if (DistanceTravelled != null) isSuccess = true;
		}
		UpdateDistanceTraverlledFail = !isSuccess;
	}
	
	
	public void updateVehicleIdling(Context context)
	{
		Boolean isSuccess = false;
		if (CDataManager.getInstance(context).getUser() != null)
		{
			VehicleIdling = SvcManager.getInstance(context).getScoreCardVehicleIdling(VehicleID);
			if (VehicleIdling != null) isSuccess = true;
		}
		UpdateVehicleIdlingFail = !isSuccess;
	}
	
	
	public void updateHighSpeed(Context context)
	{
		Boolean isSuccess = false;
		if (CDataManager.getInstance(context).getUser() != null)
		{
			HighSpeed = SvcManager.getInstance(context).getScoreCardHighSpeed(VehicleID);
			if (HighSpeed != null) isSuccess = true;
		}
		UpdateHighSpeedFail = !isSuccess;
	}
	
	
	public void updateNoOfStops(Context context)
	{
		Boolean isSuccess = false;
		if (CDataManager.getInstance(context).getUser() != null)
		{
			NoOfStops = SvcManager.getInstance(context).getScoreCardNoOfStops(VehicleID);
			if (NoOfStops != null) isSuccess = true;
		}
		UpdateNoOfStopsFail = !isSuccess;
	}


	public void updateAverageSpeed(Context context) {
		Boolean isSuccess = false;
		if (CDataManager.getInstance(context).getUser() != null) {
			AverageSpeed = SvcManager.getInstance(context).getScoreCardAverageSpeed(VehicleID);
			if (AverageSpeed != null) isSuccess= true;
		}
		UpdateAverageSpeedFail = !isSuccess;
	}


	public void updateSpeedSeverityAndViolation(Context context) {
		Boolean isSuccess = false;
		if (CDataManager.getInstance(context).getUser() != null) {
			// The method name is singular, but it fills SpeedSeverityAndViolations and sets the
			// plural fail flag.
			SpeedSeverityAndViolations = SvcManager.getInstance(context).getScoreCardSpeedSeverityAndViolations(VehicleID);
			if (SpeedSeverityAndViolations !=null) isSuccess = true;
		}
		UpdateSpeedSeverityAndViolationsFail = !isSuccess;
	}
	
}

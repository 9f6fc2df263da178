/*
 * Serializable bundle of company settings: public numeric thresholds, six feature flags decoded
 * from one enable string, and four nullable speed-data values. SetEnableString is the only code
 * that changes the flags. It clears them, then sets each one from a fixed position in the parsed
 * flag list, and the is... getters read the result.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CCompanyParameters implements Serializable {
    private static final long serialVersionUID = -7076410281770687695L;
    private String _enabledString;
    private boolean _isIdlingEnabled;
    private boolean _isNumberOfStopEnabled;
    private boolean _isDistanceTravelledEnabled;
    private boolean _isAverageSpeedEnabled;
    private boolean _isEngineOnEnabled;
    private boolean _isSpeedViolationsEnabled;

    public int NormalWorkingDayStart;
	public int NormalWorkingDayEnd;
	public int AverageNoOfStop;
	public int ExcessiveDailyHours;
	public float ExcessiveAverageSpeed;
	public int ExcessiveTimeAtLocation;
	public float ExcessiveDailyMileage;
	public int ExcessivedEngineOn;
	public int SpeedThresholds;
    public int ExcessiveIdlingTime;
    public int ExcessiveIdlingPerDay;
	
	public CCompanyParameters(){}
	
	/**
	 * Sets flags by position in the list of '0'/'1' entries: index 4 idling, 5 distance travelled,
	 * 7 number of stops, 8 average speed, 9 engine on, 10 speed violations; indexes 0 to 3 and 6
	 * set nothing. Example: "1111100111" gives ten flags, so idling, stops, average speed and
	 * engine on become true, while distance travelled (index 5 is 0) and speed violations stay
	 * false.
	 */
	public void SetEnableString(String enableString){
		this._enabledString=enableString; 
		
		// All flags are cleared first, so a null, empty or too short string, or a repeated call,
		// leaves none set from before.
		_isIdlingEnabled = false;
		_isNumberOfStopEnabled = false;
		_isDistanceTravelledEnabled = false;
		_isAverageSpeedEnabled = false;
		_isEngineOnEnabled = false;
		_isSpeedViolationsEnabled = false;
		
		if (_enabledString == null || _enabledString.equals("")) return;
		
		// The pattern "|" is a regex alternation of two empty patterns, so this splits between
		// every character; the loop below therefore keeps each single '0' or '1' character in
		// order and drops '|' and anything else.
		String[] split = _enabledString.split("|");
		
		// keep only the "1"/"0" flags
		List<String> tempIntArr = new ArrayList<String>();
		for (int i=0; i<split.length; i++){
 			if(split[i].equals("1")||split[i].equals("0")) tempIntArr.add(split[i]);
		}
		
		if (tempIntArr == null || tempIntArr.size() < 5) return;
		
		
		if (tempIntArr.get(4).equals("1")) _isIdlingEnabled = true;
		if (tempIntArr.size() > 5 && tempIntArr.get(5).equals("1")) _isDistanceTravelledEnabled = true;
		if (tempIntArr.size() > 7 && tempIntArr.get(7).equals("1")) _isNumberOfStopEnabled = true;
		if (tempIntArr.size() > 8 && tempIntArr.get(8).equals("1")) _isAverageSpeedEnabled = true;
		if (tempIntArr.size() > 9 && tempIntArr.get(9).equals("1")) _isEngineOnEnabled = true;
		
		// Speed violations needs an eleventh flag; with ten or fewer it stays false.
		if (tempIntArr.size() < 11) return;
		if (tempIntArr.get(10).equals("1")) _isSpeedViolationsEnabled = true;
		
	}

	public boolean isIdlingEnabled() {
		return _isIdlingEnabled;
	}
	public boolean isNumberOfStopEnabled() {
		return _isNumberOfStopEnabled;
	}
	
	public boolean isDistanceTravelledEnabled() {
		return _isDistanceTravelledEnabled;
	}
	
	public boolean isAverageSpeedEnabled() {
		return _isAverageSpeedEnabled;
	}
	
	public boolean isEngineOnEnabled() {
		return _isEngineOnEnabled;
	}
	
	public boolean isSpeedViolationsEnabled() {
		return _isSpeedViolationsEnabled;
	}
	
	/**
	 * These start as null, and each getter returns null until its setter is called.
	 */
	private Integer inrixSpeedData =null;
	private Integer inrixSpeedExceptions= null;
	private Integer inrixSpeedViolations= null;
	private Float inrixSpeedTheshold= null;

	public Integer getInrixSpeedData() {
		return inrixSpeedData;
	}

	public Integer getInrixSpeedExceptions() {
		return inrixSpeedExceptions;
	}

	public Integer getInrixSpeedViolations() {
		return inrixSpeedViolations;
	}

	public Float getInrixSpeedTheshold() {
		return inrixSpeedTheshold;
	}

	public void setInrixSpeedData(Integer inrixSpeedData) {
		this.inrixSpeedData = inrixSpeedData;
	}

	public void setInrixSpeedExceptions(Integer inrixSpeedExceptions) {
		this.inrixSpeedExceptions = inrixSpeedExceptions;
	}

	public void setInrixSpeedViolations(Integer inrixSpeedViolations) {
		this.inrixSpeedViolations = inrixSpeedViolations;
	}

	public void setInrixSpeedTheshold(Float inrixSpeedTheshold) {
		this.inrixSpeedTheshold = inrixSpeedTheshold;
	}
}

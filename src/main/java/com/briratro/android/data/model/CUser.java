/*
 * Serializable user record holding login details, display and unit preferences, server time data,
 * feature access levels and a C2DM sender. Only login, password, name, region and c2dmSender are
 * written by Java serialization. Every other field is transient and comes back as null, 0 or false
 * after deserialization, so it must be set again before use. Two getters add logic: the timezone
 * name falls back to UTC, and the time format is chosen from the country code.
 */
package com.briratro.android.data.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class CUser implements Serializable{
	private static final long serialVersionUID = -1445177247426358899L;

	private String login;
	private String password;
	private String name;	
	private int region;	
	private transient String dateFormat;	
	private transient String currencyUnit;	
	private transient String speedUnit;	
	private transient float km2Mile;

	private transient String distanceUnit;

	private transient String biscuit;
	private transient String guid;
	private transient String result;

	private transient Date serverUtcTime;
	private transient long serverUtcTimeDeltaMs;
	private transient Map<String, Integer> featureMap = null;
	private transient String countryCode;
	
	private transient String javaTimezoneName;


	private transient int dst;
	
	private String c2dmSender;
	
	private transient boolean userMessageAvailable;
	

	public String getDistanceUnit() {
		return distanceUnit;
	}
	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}
	
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public int getRegion() {
		return region;
	}
	public void setRegion(int region) {
		this.region = region;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public String getCurrencyUnit() {
		return currencyUnit;
	}
	public void setCurrencyUnit(String currencyUnit) {
		this.currencyUnit = currencyUnit;
	}
	
	public String getSpeedUnit() {
		return speedUnit;
	}
	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}
	
	/**
	 * Stored as given; this class does no unit conversion with it.
	 */
	public float getKm2Mile() {
		return km2Mile;
	}
	public void setKm2Mile(float km2Mile) {
		this.km2Mile = km2Mile;
	}
	
	public String getBiscuit() {
		return biscuit;
	}
	public void setBiscuit(String biscuit) {
		this.biscuit = biscuit;
	}
	
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	public Date getServerUtcTime() {
		return serverUtcTime;
	}
	public void setServerUtcTime(Date serverUtcTime) {
		this.serverUtcTime = serverUtcTime;
	}
	
	public String getResult() {
		return result;
	}
	
	public void setResult(String result) {
		this.result = result;
	}
	
	public long getServerUtcTimeDeltaMs() {
		return serverUtcTimeDeltaMs;
	}
	public void setServerUtcTimeDeltaMs(long serverUtcTimeDeltaMs) {
		this.serverUtcTimeDeltaMs = serverUtcTimeDeltaMs;
	}
	
	public String getJavaTimezoneName() {
		// Returns "UTC" when the stored name is null or empty, so the result is never null or
		// empty.
		return javaTimezoneName!=null && javaTimezoneName.length()>0?javaTimezoneName:"UTC";
	}
	public void setJavaTimezoneName(String javaTimezoneName) {
		this.javaTimezoneName = javaTimezoneName;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
		
	/**
	 * Returns the 12-hour pattern "hh:mm a" for country codes "CA" and "US" and the 24-hour
	 * "HH:mm" for every other code, so the IE and GB branches give the same result as the default.
	 * Matching is case-sensitive, so "us" gets 24-hour time. countryCode must be set first: with
	 * null, the first equals call throws NullPointerException, which is its state after
	 * deserialization until setCountryCode runs.
	 */
	public String getTimeFormat() {
		String result = "HH:mm";
		if (countryCode.equals("IE")) //18:00
			result = "HH:mm";
		else if (countryCode.equals("GB")) // 18:00
			result = "HH:mm";
		else if (countryCode.equals("CA")) // 06:00 PM
			result = "hh:mm a";
		else if (countryCode.equals("US")) // 06:00 PM
			result = "hh:mm a";
		else //default
			result = "HH:mm";
		return result;
	}
	
	public int getDst() {
		return dst;
	}
	public void setDst(int dst) {
		this.dst = dst;
	}
	
	public Map<String, Integer> getFeatureMap() {
		return featureMap;
	}

	/**
	 * Stores the caller's map reference itself, so later changes to that map show through
	 * getFeatureMap.
	 */
	public void setFeatureMap(Map<String, Integer> featureMap) {
		this.featureMap = featureMap;
	}
	public String getC2dmSender() {
		return c2dmSender;
	}
	public void setC2dmSender(String c2dmSender) {
		this.c2dmSender = c2dmSender;
	}
	
	public boolean isUserMessageAvailable() {
		return userMessageAvailable;
	}
	public void setUserMessageAvailable(boolean userMessageAvailable) {
		this.userMessageAvailable = userMessageAvailable;
	}

}

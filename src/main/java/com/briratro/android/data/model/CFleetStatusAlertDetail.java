/*
 * Carries one vehicle's current position and its last stop, each with coordinates, address, POI
 * and a time, plus a label and a status int. The two location setters fill coordinates, address
 * and POI from one pipe-separated string. The separate address setters can overwrite the address
 * afterwards.
 */
package com.briratro.android.data.model;

import java.util.Date;

public class CFleetStatusAlertDetail {
	private String vehicleLabel;
	private int vehicleStatus;

	private double vehicleLatitude;
	private double vehicleLongitude;
	private String vehicleAddress;
	private String vehiclePOI;

	private Date time;

	private double lastStopLatitude;
	private double lastStopLongitude;
	private String lastStopAddress;
	private String lastStopPOI;

	private Date lastStopTime;

	public String getVehicleLabel() {
		return vehicleLabel;
	}

	public void setVehicleLabel(String vehicleLabel) {
		this.vehicleLabel = vehicleLabel;
	}

	public int getVehicleStatus() {
		return vehicleStatus;
	}

	public void setVehicleStatus(int vehicleStatus) {
		this.vehicleStatus = vehicleStatus;
	}

	/**
	 * Needs at least five '|'-separated parts: part 2 becomes latitude, part 1 longitude, 3
	 * address and 4 POI, e.g. "0|-6.2|53.3|a|p" gives latitude 53.3 and longitude -6.2. Fewer
	 * parts change nothing, and split drops trailing empty parts. Null input or a bad number is
	 * caught and ignored. Latitude is set before longitude is parsed, so a bad longitude leaves
	 * the new latitude beside the old longitude.
	 */
	public void setVehicleLocation(String vehicleLocation) {		
		try{
			String[] arr = vehicleLocation.split("\\|");
			if (arr.length > 4) {
				vehicleLatitude = Double.parseDouble(arr[2]);
				vehicleLongitude = Double.parseDouble(arr[1]);
				vehicleAddress = arr[3];
				vehiclePOI = arr[4];
			}
		}catch (Exception e){
			
		}

	}

	public double getVehicleLatitude() {
		return vehicleLatitude;
	}

	public double getVehicleLongitude() {
		return vehicleLongitude;
	}

	public void setVehicleAddress(String vehicleAddress) {
		this.vehicleAddress = vehicleAddress;
	}

	public String getVehicleAddress() {
		return vehicleAddress;
	}

	public String getVehiclePOI() {
		return vehiclePOI;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Same format and rules as setVehicleLocation, filling the last-stop fields instead.
	 */
	public void setLastStopLocation(String lastStopLocation) {
		try {
			String[] arr = lastStopLocation.split("\\|");
			if (arr.length > 4) {
				lastStopLatitude = Double.parseDouble(arr[2]);
				lastStopLongitude = Double.parseDouble(arr[1]);
				lastStopAddress = arr[3];
				lastStopPOI = arr[4];
			}			
		} catch (Exception e) {
			
		}
	}

	public double getLastStopLatitude() {
		return lastStopLatitude;
	}

	public double getLastStopLongitude() {
		return lastStopLongitude;
	}

	public void setLastStopAddress(String lastStopAddress) {
		this.lastStopAddress = lastStopAddress;
	}

	public String getLastStopAddress() {
		return lastStopAddress;
	}

	public String getLastStopPOI() {
		return lastStopPOI;
	}

	public Date getLastStopTime() {
		return lastStopTime;
	}

	public void setLastStopTime(Date lastStopTime) {
		this.lastStopTime = lastStopTime;
	}
}

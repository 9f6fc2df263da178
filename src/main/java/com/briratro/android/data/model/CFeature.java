/*
 * Holds one access-level int per app feature, each readable and writable both directly and through
 * its getter and setter.
 */
package com.briratro.android.data.model;

public class CFeature {
	/**
	 * Level codes 1 to 3 for the feature fields. Nothing here checks assigned values against them,
	 * and a field never set stays 0, which matches none.
	 */
	public static final int ENABLE = 1;
	public static final int VIEW = 2;
	public static final int DISABLE = 3;
	
	public int dashboard;
	public int report;
	public int liveFleet;
	public int routeReplay;
	public int alert;
	public int poi;
	public int scoreCard;
	public int addPOI;
	
	public int getDashboard() {
		return dashboard;
	}
	public void setDashboard(int dashboard) {
		this.dashboard = dashboard;
	}
	public int getReport() {
		return report;
	}
	public void setReport(int report) {
		this.report = report;
	}
	public int getLiveFleet() {
		return liveFleet;
	}
	public void setLiveFleet(int liveFleet) {
		this.liveFleet = liveFleet;
	}
	public int getRouteReplay() {
		return routeReplay;
	}
	public void setRouteReplay(int routeReplay) {
		this.routeReplay = routeReplay;
	}
	public int getAlert() {
		return alert;
	}
	public void setAlert(int alert) {
		this.alert = alert;
	}
	public int getPoi() {
		return poi;
	}
	public void setPoi(int poi) {
		this.poi = poi;
	}
	public int getScoreCard() {
		return scoreCard;
	}
	public void setScoreCard(int scoreCard) {
		this.scoreCard = scoreCard;
	}
	public int getAddPOI() {
		return addPOI;
	}
	public void setAddPOI(int addPOI) {
		this.addPOI = addPOI;
	}
}

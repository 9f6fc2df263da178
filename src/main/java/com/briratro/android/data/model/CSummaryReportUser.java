package com.briratro.android.data.model;

/**
 * A user, area or company the summary report can be run for, as read by PrsSummaryReportUsers.
 */
public class CSummaryReportUser {
	private String name;
	/**
	 * "User", "Area" or "Company".
	 */
	private String type;
	/**
	 * Opaque id sent back as u= with the summary report request.
	 */
	private String encId;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	public String getEncId() {
		return encId;
	}
	public void setEncId(String encId) {
		this.encId = encId;
	}
}

/*
 * Pairs a timestamp with a list of POI records; the list starts null, and getPois returns null
 * until setPois is called.
 */
package com.briratro.android.data.model;

import java.util.Date;
import java.util.List;

public class CPoiChanges {
	private Date timestamp;
	private List<CPoi> pois = null;
	
	
	public List<CPoi> getPois() {
		return pois;
	}
	public void setPois(List<CPoi> pois) {
		this.pois = pois;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	

}

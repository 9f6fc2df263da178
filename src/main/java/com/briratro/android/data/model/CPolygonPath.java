/*
 * Wraps an ordered list of polygon points, which stays null until setPolygonPoints is called.
 */
package com.briratro.android.data.model;

import java.util.List;

public class CPolygonPath {
	private List<CPolygonPoint> polygonPoints;

	public List<CPolygonPoint> getPolygonPoints() {
		return polygonPoints;
	}

	public void setPolygonPoints(List<CPolygonPoint> polygonPoints) {
		this.polygonPoints = polygonPoints;
	}
	
}

/*
 * Map overlay item titled with the point of interest's name, with an empty snippet, keeping the
 * CPoi so tap handlers can reach it.
 */
package com.briratro.android.ui.control;

import com.briratro.android.data.model.CPoi;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CtrlPOIOverlayItem extends OverlayItem {
	
	public CtrlPOIOverlayItem(GeoPoint point, CPoi poi)
	{
		super(point, poi.getName(), "");
		
		_poi = poi;
	}
	
	private CPoi _poi;
	
	public CPoi GetPOI() {
		
		return _poi;
	}
}

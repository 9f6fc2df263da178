/*
 * Wraps an alert as a map item at the given point. The alert's name is the title and the snippet
 * is empty, and the alert is kept for drawing and for the balloon.
 */
package com.briratro.android.ui.control;

import com.briratro.android.data.model.CAlert;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CtrlAlertOverlayItem extends OverlayItem 
{
	private CAlert _alert;

	public CtrlAlertOverlayItem(GeoPoint point, CAlert alert) 
	{
		super(point, alert.getAlertName(), "");
		_alert = alert;
	}

	public CAlert GetAlert()
	{
		return _alert;
	}
}

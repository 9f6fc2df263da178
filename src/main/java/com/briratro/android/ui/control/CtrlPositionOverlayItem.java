/*
 * Map overlay item with empty title and snippet carrying a CPosition, whose event and heading pick
 * its marker icon.
 */
package com.briratro.android.ui.control;

import com.briratro.android.data.model.CPosition;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CtrlPositionOverlayItem extends OverlayItem {
	public CtrlPositionOverlayItem(GeoPoint point, CPosition position)
	{
		super(point, "", "");
		
		_position = position;
	}
	
	private CPosition _position;
	
	public CPosition GetPosition()
	{
		return _position;
	}
}

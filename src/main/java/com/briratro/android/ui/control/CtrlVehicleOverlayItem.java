/*
 * Map overlay item that carries its vehicle, taking the vehicle's label as title and an empty
 * snippet, so overlay code can reach the vehicle.
 */
package com.briratro.android.ui.control;

import com.briratro.android.data.model.CVehicle;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CtrlVehicleOverlayItem extends OverlayItem {

	private CVehicle _vehicle;

	public CtrlVehicleOverlayItem(GeoPoint point, CVehicle vehicle) {
		super(point, vehicle.getLabel(), "");
		
		this._vehicle = vehicle;
	}

	public CVehicle GetVehicle() {
		return _vehicle;
	}
	
}

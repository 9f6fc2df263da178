/*
 * Draws points of interest on a map as markers. On a tap, it shows the POI's polygon on the map
 * view types it recognises and places one POI balloon at the tapped point. The item list is held
 * by reference and read through size and createItem, which populate and the base class rely on.
 * Once a balloon exists, or one has been supplied through redirectBalloon, it is reused and moved
 * by changing its layout parameters instead of being added to the map again.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.briratro.android.ui.alert.AtvAlertMap;
import com.briratro.android.ui.history.AtvHistoryMap;
import com.briratro.android.ui.vehicle.AtvVehicleMap;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.List;

public class CtrlPOIItemizedOverlay extends	ItemizedOverlay<CtrlPOIOverlayItem> {
	private MapView							_mvMap;
	private List<CtrlPOIOverlayItem>		_poiOverlayItems;
	private CtrlMapPOIBalloon				_ctrlMapPOIBalloon;
	private boolean							_popBalloon;
	private boolean							_isRedirectBalloon;
	
	/**
	 * Sets only the default marker; the map, item list and flags are left unset.
	 */
	public CtrlPOIItemizedOverlay(Drawable p_defaultMarker, Context context) {
		super(p_defaultMarker);
	}

	public CtrlPOIItemizedOverlay(MapView mvMap, List<CtrlPOIOverlayItem> poiItems, boolean popBalloon, Context context){
		// No default marker is given because each item gets its own in draw. populate must come
		// after the list is stored, since it reads size and createItem.
		super(null);
		try	{
			_mvMap = mvMap;
			_poiOverlayItems = poiItems;
			_popBalloon = popBalloon;
			_isRedirectBalloon = false;
			populate();
		}
		catch(Exception ex){
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName()); 
		}
	}
	
	@Override
	protected CtrlPOIOverlayItem createItem(int i) {
		return _poiOverlayItems.get(i);
	}
	
	@Override
	public int size() {
		return _poiOverlayItems.size();
	}
	
	@Override 
	public void draw(Canvas canvas, MapView mapView, boolean shadow){ 
		// On every pass, each item's marker is reset from its POI type icon and its bounds are
		// centred on the point; super.draw then gets false as the shadow flag on both the shadow
		// pass and the main pass.
		for(int index=0; index < this.size(); index++) {
			CtrlPOIOverlayItem overlayItem = this.createItem(index);
			overlayItem.setMarker(mapView.getResources().getDrawable(AppUIUtils.GetPOITypeMapIcoResID(overlayItem.GetPOI().getPoiType())));
			Drawable drawable = overlayItem.getMarker(0);
			boundCenter(drawable); 
		}
		super.draw(canvas, mapView, false); 
	}
	
	public void HideBallon(){
		if (_ctrlMapPOIBalloon != null) {
			_ctrlMapPOIBalloon.Hide();
		}
	}
	
	public boolean IsBallonShowed(){
		return (_ctrlMapPOIBalloon != null)?_ctrlMapPOIBalloon.IsShowed():false;
	}
	
	public void redirectBalloon(CtrlMapPOIBalloon balloon)
	{
		_ctrlMapPOIBalloon = balloon;
		_isRedirectBalloon = true;
	}
	
	public CtrlMapPOIBalloon getCurrentBalloon(){
		return _ctrlMapPOIBalloon;
	}

	@Override
	protected boolean onTap(int index) {
		CtrlPOIOverlayItem item = this.createItem(index);
		// Only the map view types matched here get the polygon shown.
		if (_mvMap instanceof AtvAlertMap.CITRMapView){
			((AtvAlertMap.CITRMapView)_mvMap).ShowPOIPolygon(item.GetPOI());
		}
		if (_mvMap instanceof AtvVehicleMap.CITRMapView){ 
			((AtvVehicleMap.CITRMapView)_mvMap).ShowPOIPolygon(item.GetPOI());
		}
		if (_mvMap instanceof AtvHistoryMap.CITRMapView){
			((AtvHistoryMap.CITRMapView)_mvMap).ShowPOIPolygon(item.GetPOI());
		}
		if (_popBalloon) {
			// Trace: on the first tap with no balloon, the flag stays false, so a balloon is made
			// and added to the map. On later taps the balloon is not null, the flag is forced
			// true, and the same balloon only gets new layout parameters.
			if (_ctrlMapPOIBalloon != null) {
				_isRedirectBalloon = true;
			}
			if (!_isRedirectBalloon || _ctrlMapPOIBalloon == null) {
				_ctrlMapPOIBalloon = new CtrlMapPOIBalloon(_mvMap.getContext());
				_isRedirectBalloon = false;
			}
			_ctrlMapPOIBalloon.SetPOIData(item.GetPOI());
			MapView.LayoutParams layoutParams = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);  
			// MODE_MAP with BOTTOM_CENTER pins the balloon's bottom centre to the item's point so
			// it moves with the map, and animateTo then pans the map to that point.
			layoutParams.mode = MapView.LayoutParams.MODE_MAP;
			if(this._isRedirectBalloon ){
				_ctrlMapPOIBalloon.setLayoutParams(layoutParams);			
			}else{
				_mvMap.addView(_ctrlMapPOIBalloon, layoutParams);
			}
			_mvMap.getController().animateTo(item.getPoint());
		}
		return super.onTap(index);
	}
}

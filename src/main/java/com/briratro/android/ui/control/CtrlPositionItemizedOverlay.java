/*
 * Shows a track of recorded positions as map markers: the first gets a start icon, the last a stop
 * icon and those between an icon chosen from the position's event and heading. The caller's list
 * backs the overlay directly, and markers are reassigned on every draw. Tapping a marker fills a
 * single balloon view with that position's data, places it at the marker and pans the map there.
 * The balloon is created and added on the first tap and only moved afterwards, unless one was
 * supplied through redirectBalloon.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

import com.briratro.android.R;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.List;

public class CtrlPositionItemizedOverlay extends ItemizedOverlay<CtrlPositionOverlayItem> {
	private  List<CtrlPositionOverlayItem>   _positionOverlayItems;	
	private MapView 					_mvMap;
	private boolean 					_isRedirectBalloon;
	private CtrlMapPositionBalloon 	    _ctrlMapPositionBalloon;
	private Context context;
	
	public CtrlPositionItemizedOverlay(Drawable defaultMarker, Context context)
	{
		super(defaultMarker);
	}
	
	public CtrlPositionItemizedOverlay(MapView mvMap, List<CtrlPositionOverlayItem> positionOverlayItems, Context context)
	{
		// No default marker is given; every item receives its own in draw.
		super(null);
		try {
			_mvMap = mvMap;
			_isRedirectBalloon = false;
			this.context = context;
			this._positionOverlayItems = positionOverlayItems;
			// populate reads size and createItem, so it must run only after the list is stored.
			populate();
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}

	@Override
    protected CtrlPositionOverlayItem createItem(int i)
    {
		// Returns the caller's own item objects, so markers set in draw stay on them.
		return _positionOverlayItems.get(i);
    }

	@Override
	public int size()
	{
		return _positionOverlayItems.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		try {
			Drawable markerDrawable;
			CtrlPositionOverlayItem item;

			for(int i = 0; i < size(); i++)
			{
				item = createItem(i);

				// With one item only the start branch runs; with two, one start and one stop.
				if (i == 0)
				{
					// Replace the marker the next time it is needed
					item.setMarker(mapView.getResources().getDrawable(R.drawable.ico_map_start));
					markerDrawable = item.getMarker(0);
		
					// Start and stop icons are anchored by their bottom centre, while vehicle
					// icons below are centred on the point.
					boundCenterBottom(markerDrawable);
				}
				else if (i == (size() - 1))
				{
					// Replace the marker the next time it is needed
					item.setMarker(mapView.getResources().getDrawable(R.drawable.ico_map_stop));
					markerDrawable = item.getMarker(0);
		
					boundCenterBottom(markerDrawable);
				}
				else
				{
					// Replace the marker the next time it is needed
					item.setMarker(mapView.getResources().getDrawable(AppUIUtils.getVehiclePositionIcoResIDByEventIdAndPosition(item.GetPosition().getEvent(), item.GetPosition().getHeading(), false, true)));
					markerDrawable = item.getMarker(0);
		
					boundCenter(markerDrawable);
				}
			}
			
			// Passing false draws the markers without a shadow regardless of the pass.
			super.draw(canvas, mapView, false);
		} catch (Resources.NotFoundException e) {
			CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}
	
	public void HideBallon()
	{
		if (_ctrlMapPositionBalloon != null)
			_ctrlMapPositionBalloon.Hide();
	}
	
	public boolean IsBallonShowed()
	{
		if (_ctrlMapPositionBalloon != null)
			return _ctrlMapPositionBalloon.IsShowed();
		else
			return false;
	}
	
	public void redirectBalloon(CtrlMapPositionBalloon balloon)
	{
		// A supplied balloon is reused by later taps, which move it instead of adding a new view.
		_ctrlMapPositionBalloon = balloon;
		_isRedirectBalloon = true;
	}
	
	public CtrlMapPositionBalloon getCurrentBalloon()
	{
		return _ctrlMapPositionBalloon;
	}
	
	@Override
	protected boolean onTap(int index)
	{
		CtrlPositionOverlayItem positionItem = createItem(index);
		
		// Once any balloon exists it is reused: the first tap creates and adds one, later taps
		// only change its layout params.
		if (_ctrlMapPositionBalloon != null)
			_isRedirectBalloon = true;

		if (!_isRedirectBalloon || _ctrlMapPositionBalloon == null)
		{
			_ctrlMapPositionBalloon = new CtrlMapPositionBalloon(this._mvMap.getContext());
			_isRedirectBalloon = false;
		}
		
		_ctrlMapPositionBalloon.SetPositionData (positionItem.GetPosition());

		// MODE_MAP anchors the balloon to the geo point with its bottom centre on it, so it moves
		// with the map.
		MapView.LayoutParams mapParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, positionItem.getPoint(), Gravity.CENTER | Gravity.BOTTOM);
		mapParams.mode = MapView.LayoutParams.MODE_MAP;
		
		if (_isRedirectBalloon)
			_ctrlMapPositionBalloon.setLayoutParams (mapParams);
		else
			_mvMap.addView (_ctrlMapPositionBalloon, mapParams);
		
		_mvMap.getController().animateTo(positionItem.getPoint()); 
		
		return super.onTap(index);
	}


}

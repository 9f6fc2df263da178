/*
 * Draws one bitmap centred on a fixed geo point and shows or hides a supplied balloon view near
 * it. onTap hides the balloon, then shows it just above the marker only when the tap falls within
 * 20 px of the marker on both axes. relunchBalloon repeats that placement without a tap. The
 * balloon is never added to the map here; only its layout params and visibility change.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class CtrlLocationOverlay extends Overlay 
{
	private Bitmap _marker;
	private GeoPoint _geoPoint;
	private View _balloon;
	private Context context;
	
	public CtrlLocationOverlay(GeoPoint geoPoint, Bitmap marker, View balloon, Context context) 
	{
		super();
		_geoPoint = geoPoint;
		_marker = marker;
		_balloon = balloon;
		this.context = context;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		try {
			super.draw(canvas, mapView, shadow);
			Projection projection = mapView.getProjection();  
			// Passing null makes the projection allocate a new Point for the result.
			Point pointToDraw = projection.toPixels(_geoPoint, null);  
          
			// Subtracting half the size centres the bitmap; a 32x32 bitmap at (200,300) is drawn
			// from (184,284).
			canvas.drawBitmap(_marker,pointToDraw.x - _marker.getWidth()/2,pointToDraw.y - _marker.getHeight()/2, null);  
    
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
    } 
    
	@Override
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		boolean handled = false;
		try
		{
			// Hidden first, so a tap anywhere away from the marker leaves the balloon closed.
			_balloon.setVisibility(View.GONE);
			// show the balloon only when the tap is close to the marker
			Point range = new Point();
			mapView.getProjection().toPixels(p, range);
			Point where = new Point();
			mapView.getProjection().toPixels(_geoPoint, where);
			// A tap 15 px right and 10 px below the marker shows the balloon; one 25 px right
			// leaves it hidden.
			if (Math.abs(range.x - where.x) < 20 && Math.abs(range.y - where.y) < 20) {
				// Anchors the balloon 10 dp above the marker's centre (15 px at density 1.5),
				// converted back to a geo point so MODE_MAP keeps it fixed on the map.
				GeoPoint geoPoint = mapView.getProjection().fromPixels(where.x, where.y - (int)(10.0 * mapView.getResources().getDisplayMetrics().density));
				MapView.LayoutParams lp = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, geoPoint,
						MapView.LayoutParams.BOTTOM_CENTER);
				lp.mode = MapView.LayoutParams.MODE_MAP;
				_balloon.setLayoutParams(lp);
				_balloon.setVisibility(View.VISIBLE);
			}
			// The return value comes only from the base overlay; showing the balloon does not
			// change it.
			handled = super.onTap(p, mapView);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
    	// Stays false when an exception was caught.
    	return handled;
    }
	
	public void relunchBalloon(MapView mapView)
	{
		try
		{
			_balloon.setVisibility(View.GONE);
			Point range = new Point();
			// Both points come from _geoPoint, so the distance test below always passes and the
			// balloon is placed again whenever no exception occurs.
			mapView.getProjection().toPixels(_geoPoint, range);
			Point where = new Point();
			mapView.getProjection().toPixels(_geoPoint, where);
			if (Math.abs(range.x - where.x) < 20 && Math.abs(range.y - where.y) < 20) {
				GeoPoint geoPoint = mapView.getProjection().fromPixels(where.x, where.y - (int)(10.0 * mapView.getResources().getDisplayMetrics().density));
				MapView.LayoutParams lp = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, geoPoint,
						MapView.LayoutParams.BOTTOM_CENTER);
				lp.mode = MapView.LayoutParams.MODE_MAP;
				_balloon.setLayoutParams(lp);
				_balloon.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
	}
}

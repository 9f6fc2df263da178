/*
 * Draws one point of interest on a map: every polygon in the list is filled and outlined in screen
 * pixels, then the marker bitmap is centred on the point above them. Paints are built on first use
 * and reused across frames. A tap within 20 pixels of the marker moves the balloon view to the
 * point, shows it and pans the map there, while any other tap only hides it. Errors in drawing or
 * tapping are logged and broadcast instead of thrown.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.data.model.CPolygonPoint;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class CtrlPOIOverlay extends Overlay {

	private GeoPoint _geoPoint;
	private Bitmap _marker;
	private View _balloon;
	private List<CPolygonPath> _polygonPaths;
	private Paint _pathPaint, _linePaint;
	private Context context;
	
	public CtrlPOIOverlay(GeoPoint geoPoint, List<CPolygonPath> polygonPaths, Bitmap marker, View balloon, Context context) {
		this.context = context;
		_geoPoint = geoPoint;
		_polygonPaths = polygonPaths;
		_marker = marker;
		_balloon = balloon;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// The map calls draw twice per frame, once with shadow true, so returning here draws each
		// shape only once.
		if (shadow) return;
		try {


			Projection projection = mapView.getProjection();

			for (CPolygonPath polygonPath : _polygonPaths) {

				Path overLayPath = new Path();

				for (int i = 0; i < polygonPath.getPolygonPoints().size(); i++) {

					CPolygonPoint polygonPoint = polygonPath.getPolygonPoints().get(i);

					// Degrees become integer microdegrees, truncated toward zero: latitude
					// 45.1234567 gives 45123456. Passing null makes toPixels return a new Point.
					Point pathPoint = projection.toPixels(new GeoPoint((int)(polygonPoint.getLatitude() * 1e6), (int)(polygonPoint.getLongitude() * 1e6)), null);

					// The first vertex starts the outline and each later one adds an edge; close
					// then joins the last vertex back to the first.
					if (i == 0) overLayPath.moveTo(pathPoint.x, pathPoint.y);
					else overLayPath.lineTo(pathPoint.x, pathPoint.y);

				}

				overLayPath.close();

				// Fill first, then stroke, so the blue outline stays visible over the translucent
				// fill.
				canvas.drawPath(overLayPath, getPathPaint());
				canvas.drawPath(overLayPath, getLinePaint());

			}

			Point point = projection.toPixels(_geoPoint, null);

			// Offsetting by half the bitmap size centres it: a 32x32 marker at pixel (100,200) is
			// drawn from (84,184).
			canvas.drawBitmap(_marker, point.x - (_marker.getWidth() / 2), point.y - (_marker.getHeight() / 2), null);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}
	
	private Paint getPathPaint() {
		
		if (_pathPaint == null) {
			
			_pathPaint = new Paint();
			// Alpha 80 of 255 keeps the fill about a third opaque so the map shows through.
			_pathPaint.setARGB(80, 146, 237, 233);
			_pathPaint.setStyle(Paint.Style.FILL);
		}
		
		return _pathPaint;
	}
	
	private Paint getLinePaint() {
		
		if (_linePaint == null) {
			
			_linePaint = new Paint();
			_linePaint.setColor(Color.BLUE);
			_linePaint.setStrokeWidth(2);
			_linePaint.setStyle(Paint.Style.STROKE);
		}

		return _linePaint;
	}
	
	@Override
    public boolean onTap(GeoPoint geoPoint, MapView mapView){
		boolean result = false;
		try {
			// Hiding first means a tap anywhere away from the marker closes an open balloon.
			_balloon.setVisibility (View.GONE);
			
			Point pt1 = new Point();
			mapView.getProjection().toPixels(geoPoint, pt1);
			
			Point pt2 = new Point();
			mapView.getProjection().toPixels(_geoPoint, pt2);
			
			// The test is a 40-pixel square around the marker, not a circle: a tap at (115,190)
			// against a marker at (100,200) gives dx 15 and dy 10 and shows the balloon.
			if (Math.abs(pt1.x - pt2.x) < 20 && Math.abs(pt1.y - pt2.y) < 20) {
			 
				// the tap is within 20 pixels of the marker: show the balloon there
				MapView.LayoutParams mapParams = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, _geoPoint, Gravity.CENTER | Gravity.BOTTOM);
				// MODE_MAP places the view by geo point, and CENTER|BOTTOM puts its bottom centre
				// on the marker, so it follows the map when panned.
				mapParams.mode = MapView.LayoutParams.MODE_MAP;
				_balloon.setLayoutParams (mapParams);
				
				_balloon.setVisibility (View.VISIBLE);
				
				mapView.getController().animateTo(geoPoint); 
			}
			
			 // The base result is returned whether or not the balloon was shown; it stays false if
			 // an exception was caught.
			 result = super.onTap(geoPoint, mapView);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
		return result;
	}
}

/*
 * Draws each polygon in the list on a map as a translucent fill with a 2-pixel blue outline,
 * converting its latitude and longitude vertices to screen pixels on every frame. Paints are
 * created on first use and reused. It ignores taps and reports drawing errors through the logger
 * and an exception broadcast.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.data.model.CPolygonPoint;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

public class CtrlPolygonOverlay extends Overlay {

	private List<CPolygonPath> _polygonPaths;
	private Paint _pathPaint, _linePaint;
	private Context context;
	
	public CtrlPolygonOverlay(List<CPolygonPath> polygonPaths, Context context) {
		this.context = context;
		_polygonPaths = polygonPaths;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		// Skipping the shadow pass keeps the polygons from being drawn twice per frame.
		if (shadow) return;
		try {
			Projection projection = mapView.getProjection();

			for (CPolygonPath polygonPath : _polygonPaths) {

				Path overLayPath = new Path();

				for (int i = 0; i < polygonPath.getPolygonPoints().size(); i++) {

					CPolygonPoint polygonPoint = polygonPath.getPolygonPoints().get(i);

					// Coordinates become truncated integer microdegrees, so 12.5 becomes 12500000;
					// a null output Point makes toPixels allocate one.
					Point pathPoint = projection.toPixels(new GeoPoint((int)(polygonPoint.getLatitude() * 1e6), (int)(polygonPoint.getLongitude() * 1e6)), null);

					// The first vertex opens the path and close adds the final edge back to it, so
					// three points make a triangle.
					if (i == 0) overLayPath.moveTo(pathPoint.x, pathPoint.y);
					else overLayPath.lineTo(pathPoint.x, pathPoint.y);
				}

				overLayPath.close();

				// The stroke goes second so the outline is drawn over the fill.
				canvas.drawPath(overLayPath, getPathPaint());
				canvas.drawPath(overLayPath, getLinePaint());
			}
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}

	private Paint getPathPaint() {
		
		if (_pathPaint == null) {
			
			_pathPaint = new Paint();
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

		// Returning false leaves every tap unhandled, so other overlays and the map still receive
		// it.
		return false;
	}
}

/*
 * Draws alert markers on a Google map, picking each marker icon from the alert's heading, and can
 * add a label box beside each one. A tap on a marker opens a balloon view for that alert. The list
 * given to the first constructor backs size() and createItem, and populate() reads it, so the list
 * must be set before populate() runs. draw swaps every item's marker before calling the base draw,
 * then paints the labels in a second pass over the same items. onTap creates one balloon and adds
 * it to the map; later taps move that same balloon, and HideBallon and IsBallonShowed act on it
 * too.
 */
package com.briratro.android.ui.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.List;

public class CtrlAlertItemizedOverlay extends ItemizedOverlay<CtrlAlertOverlayItem> 
{
	private List<CtrlAlertOverlayItem> _alertOverlayItems;
	private CtrlMapVehicleBalloon _ctrlMapVehicleBalloon;
	private MapView _mvMap;
	private TextPaint _labelPaint;
	private Paint _rectPaint;
	private boolean _isLabelShowed;
	private Context context;
	
	public CtrlAlertItemizedOverlay(MapView mvMap, List<CtrlAlertOverlayItem> vehicleOverlayItems, boolean showLabel, Context context) 
	{
		// No default marker is given; draw sets a marker on each item before the base overlay
		// paints it.
		super(null);
		try {
			this.context = context;
			_mvMap = mvMap;
			_alertOverlayItems = vehicleOverlayItems;
			_isLabelShowed = showLabel;
			// populate() calls size() and createItem, so the fields above must already be
			// assigned; on failure the error is logged and broadcast, and the object is still
			// built.
			populate();
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
	}

	/**
	 * @param defaultMarker
	 * @param context
	 */
	public CtrlAlertItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
		this.context = context;
	}

	/**
	 * @param showLabel Show label on alert map marker
	 */
	public void SetShowLabel(boolean showLabel)
	{
		// draw reads this flag on every pass, so the change shows on the next redraw.
		this._isLabelShowed = showLabel;
	}
	
	@Override
	protected CtrlAlertOverlayItem createItem(int i) 
	{
		// Hands back the stored object itself, so a marker set on it in draw is kept for later
		// calls.
		return _alertOverlayItems.get(i);
	}

	@Override
	public int size() 
	{
		return _alertOverlayItems.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		try {
			for (int i = 0; i < size(); i++) 
			{
				CtrlAlertOverlayItem alertOverlayItem = createItem(i);
				// First pass: choose the icon for the alert's heading, then boundCenter centres
				// the drawable's bounds on the item's point so it draws centred there.
				alertOverlayItem.setMarker(mapView.getResources().getDrawable(AppUIUtils.getVehiclePositionIcoResIDByEventIdAndPosition(1, alertOverlayItem.GetAlert().getHeading(), false, true)));
				boundCenter(alertOverlayItem.getMarker(0));
			}
			// Passing false makes the base overlay draw the markers, not shadows, whatever flag
			// was received.
			super.draw(canvas, mapView, false);
			Projection projection = mapView.getProjection();
			Point point = new Point();
			for (int i = 0; i < size(); i++) 
			{
				CtrlAlertOverlayItem alertOverlayItem = createItem(i);
				Drawable marker = alertOverlayItem.getMarker(0);
				if (_isLabelShowed)
				{
					projection.toPixels(alertOverlayItem.getPoint(), point);
					// The box starts 3 px left of the marker's right edge; with marker width 40
					// and point.x 100, left is 117 and the text starts at 120.
					float left = point.x + marker.getIntrinsicWidth()/2 - 3;
					// With font metrics bottom 4 and top -17, bottom is y+13 and top is y+8-17-5 =
					// y-14, so the box spans the text's ascent plus 5 px padding each way.
					float bottom = point.y + getTextPaint(mapView).getFontMetrics().bottom * 2 + 5;
					float right = point.x + marker.getIntrinsicWidth()/2 + getTextPaint(mapView).measureText(alertOverlayItem.GetAlert().getVehicleLabel()) + 5;
					float top = point.y + getTextPaint(mapView).getFontMetrics().bottom * 2 + getTextPaint(mapView).getFontMetrics().top - 5;
					
					RectF rect = new RectF(left, top, right, bottom);
					canvas.drawRoundRect(rect, 3.0f, 3.0f, getRectPaint());
					// The baseline sits at point.y plus the font's bottom metric, inside the box
					// computed above.
					canvas.drawText(alertOverlayItem.GetAlert().getVehicleLabel(), point.x + marker.getIntrinsicWidth()/2, point.y + getTextPaint(mapView).getFontMetrics().bottom, getTextPaint(mapView));
				}
			}
		} catch (Resources.NotFoundException e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
	}

	/**
	 * Built lazily once and reused; the text size scales with screen density, so a density of 2
	 * gives 33.4 px.
	 */
	private Paint getTextPaint(MapView mapView)
	{
		if (_labelPaint == null)
		{
			try {
				_labelPaint = new TextPaint();
				_labelPaint.setARGB(255, 255, 255, 255);
				_labelPaint.setFakeBoldText(true);
				_labelPaint.setTextSize(16.7f * mapView.getResources().getDisplayMetrics().density);
			} catch (Exception e) {
				CLogger.getInstance(context).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
			}
		}
		return _labelPaint;
	}
	
	/**
	 * Opaque blue fill for the label boxes, created on first use and shared.
	 */
	private Paint getRectPaint()
	{
		if (_rectPaint == null)
		{
			_rectPaint = new Paint();
			_rectPaint.setARGB(255, 0, 117, 173);
		}
		return _rectPaint;
	}

	/**
	 * Does nothing before the first tap, because the balloon does not exist yet.
	 */
	public void HideBallon()
	{
		if (_ctrlMapVehicleBalloon != null)
		{
			_ctrlMapVehicleBalloon.Hide();
		}
	}

	/**
	 * Reports false until a tap has created the balloon.
	 */
	public boolean IsBallonShowed()
	{
		if (_ctrlMapVehicleBalloon != null)
		{
			return _ctrlMapVehicleBalloon.IsShowed();
		}
		return false;
	}

	@Override
	protected boolean onTap(int index)
	{
		try {
			// Marks that the balloon is already on the map, so it is moved rather than added a
			// second time.
			boolean isRecycled = false;
			CtrlAlertOverlayItem alertOverlayItem = createItem(index);
			if (_ctrlMapVehicleBalloon == null)
			{
				// Built only once, from the first tapped alert's coordinates; later taps reuse it
				// with new data.
				_ctrlMapVehicleBalloon = new CtrlMapVehicleBalloon(_mvMap, (float)alertOverlayItem.GetAlert().getLongitude(), (float)alertOverlayItem.GetAlert().getLatitude());
			}
			else
			{
				isRecycled = true;
			}
			_ctrlMapVehicleBalloon.SetAlertData(alertOverlayItem.GetAlert());
	        // Setup the new layout
			MapView.LayoutParams lp = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT,
					alertOverlayItem.getPoint(), MapView.LayoutParams.BOTTOM_CENTER);
			// MODE_MAP ties the balloon to the geo point, so it pans with the map, and
			// BOTTOM_CENTER puts its bottom middle on the marker.
			lp.mode = MapView.LayoutParams.MODE_MAP;
	        // Show the balloon         
			if (isRecycled) _ctrlMapVehicleBalloon.setLayoutParams(lp);
			else _mvMap.addView(_ctrlMapVehicleBalloon, lp);
			// Centres the map on the tapped alert with an animation.
			_mvMap.getController().animateTo(alertOverlayItem.getPoint());
			return super.onTap(index);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
		// Reached only after an exception, so the tap is reported as not handled.
		return false;	
	}
}

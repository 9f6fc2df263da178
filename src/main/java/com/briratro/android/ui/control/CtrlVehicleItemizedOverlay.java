/*
 * Draws each vehicle of a caller-owned list as a map marker whose icon depends on the vehicle's
 * position event, its heading and whether it is the followed vehicle, can paint a label box beside
 * each marker, and opens a detail balloon on tap. The constructor stores the list and calls
 * populate(), after which the ItemizedOverlay base reads items through size() and createItem().
 * draw() first swaps every item's marker, then lets the base draw the markers, then paints labels
 * on top. A tap reuses the held balloon or creates and adds one, recentres the map and may change
 * the focused vehicle that draw() compares against.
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

import com.briratro.android.data.model.CVehicle;
import com.briratro.android.ui.vehicle.AtvVehicleMap;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.List;

public class CtrlVehicleItemizedOverlay extends ItemizedOverlay<CtrlVehicleOverlayItem> {

	/**
	 * Backs both size() and createItem(), so it must be non-null and complete before populate()
	 * runs.
	 */
	private List<CtrlVehicleOverlayItem> _vehicleOverlayItems;
	/**
	 * Compared by id in draw() to pick the follow-me icon, and replaced in onTap() when the map is
	 * the custom map view.
	 */
	private CVehicle _focusedVehicle;
	private CtrlMapVehicleBalloon _ctrlMapVehicleBalloon;
	private MapView _mvMap;
	private boolean _isLabelShowed;
	private boolean _isFollowMe;
	/**
	 * When true, onTap() moves the held balloon by giving it new layout params instead of adding
	 * another view to the map.
	 */
	private boolean _isRedirectBalloon;
	
	private TextPaint _labelPaint;
	private Paint _rectPaint;
	
	private Context context;

	public CtrlVehicleItemizedOverlay(MapView mvMap, List<CtrlVehicleOverlayItem> vehicleOverlayItems, boolean showLabel, 
			boolean isFollowMe,  CVehicle focusedVehicle, Context applicationContext) {
		// No default marker is passed; draw() sets a marker on every item before the base class
		// draws it.
		super(null);
		
		try {

			this.context = applicationContext;
	
			 _mvMap = mvMap;
			 _vehicleOverlayItems = vehicleOverlayItems;
			 _isLabelShowed = showLabel;
			 _isFollowMe = isFollowMe;
			 _focusedVehicle = focusedVehicle;
			 _isRedirectBalloon = false;
			 
			// Must follow the list assignment, because populate() calls size() and createItem() to
			// build the base class's items.
			populate();
			
		} catch (Exception e) {
			CLogger.getInstance(context).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}

	}

	public void SetShowLabel(boolean showLabel) {
		_isLabelShowed = showLabel;
	}
	
	public void SetFollowMe(boolean isFollowMe) {
		_isFollowMe = isFollowMe;
	}

	@Override
	protected CtrlVehicleOverlayItem createItem(int i) {
		// Returns the stored item itself, so the marker that draw() sets on it stays on the list's
		// object.
		return (_vehicleOverlayItems.get(i));
	}

	@Override
	public int size() {
		return (_vehicleOverlayItems.size());
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			for (int i = 0; i < this.size(); i++) {
				CtrlVehicleOverlayItem overlayItem = createItem(i);

				// True only when follow-me is on and this item's vehicle has the same id as the
				// focused vehicle.
				boolean isVehicleFollowMe = false;
				if (_focusedVehicle != null) {
					if (_focusedVehicle.getId() == overlayItem.GetVehicle().getId() && _isFollowMe) {
						isVehicleFollowMe = true;
					}
				}

				// set the proper icon
				overlayItem.setMarker(mapView.getResources().getDrawable(AppUIUtils.getVehiclePositionIcoResIDByEventIdAndPosition(
						overlayItem.GetVehicle().getPosition().getEvent(),
						overlayItem.GetVehicle().getPosition().getHeading(), isVehicleFollowMe, true)));

				// Centres the freshly set icon on the item's geographic point.
				boundCenter(overlayItem.getMarker(0));
			}

			// Shadow is passed as false on every call, so both the shadow pass and the normal pass
			// draw the markers without a shadow.
			super.draw(canvas, mapView, false);

			Projection projection = mapView.getProjection();
			Point screenCoodinates = new Point();

			for (int i = 0; i < this.size(); i++) {
				CtrlVehicleOverlayItem overlayItem = createItem(i);
				Drawable marker = overlayItem.getMarker(0);

				// Worked example for a 32 px wide marker at screen x 100: the text starts at 100 +
				// 16 = 116, the box's left edge is at 113 and its right edge at 116 plus the label
				// width plus 5.
				if(_isLabelShowed) {

					projection.toPixels(overlayItem.getPoint(), screenCoodinates);
					float left = (screenCoodinates.x) + (marker.getIntrinsicWidth() / 2) - 3;
					float bottom = (screenCoodinates.y) + ((getTextPaint(mapView).getFontMetrics().bottom * 2)) + 5;
					float right = screenCoodinates.x + (marker.getIntrinsicWidth() / 2) + getTextPaint(mapView).measureText(overlayItem.GetVehicle().getLabel()) + 5;
					// The box runs vertically from fontMetrics.top minus 5 above, to 5 below, the
					// point y + 2 * fontMetrics.bottom.
					float top = (screenCoodinates.y) + ((getTextPaint(mapView).getFontMetrics().bottom * 2)) + getTextPaint(mapView).getFontMetrics().top - 5;
					RectF rectangle = new RectF(left, 
							top,
							right,
							bottom);

					// The box is drawn before the text so the label stays on top of it.
					canvas.drawRoundRect(rectangle, 3, 3, getRectPaint());
					canvas.drawText(overlayItem.GetVehicle().getLabel(),
							(screenCoodinates.x) + (marker.getIntrinsicWidth() / 2), 
							(screenCoodinates.y) + getTextPaint(mapView).getFontMetrics().bottom,
							getTextPaint(mapView));
				}
			}
		} catch (Resources.NotFoundException e) {
			CLogger.getInstance(context).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
		}

		
	}

	/**
	 * Created once and then reused; white bold text sized 16.7 times the screen density, so
	 * density 1.5 gives 25.05 px.
	 */
	private Paint getTextPaint(MapView mapView) {
		if (_labelPaint == null) {
			_labelPaint = new TextPaint();
		    _labelPaint.setARGB(255,255, 255, 255);
		    _labelPaint.setFakeBoldText(true);
		    _labelPaint.setTextSize(16.7f * mapView.getResources().getDisplayMetrics().density);
		}
		return _labelPaint;
	}
	
	/**
	 * Created once and reused as the opaque fill for every label box.
	 */
	private Paint getRectPaint() {
		if (_rectPaint == null) {
			_rectPaint = new Paint();
			_rectPaint.setARGB(255, 0, 117, 173);
		}
		return _rectPaint;
	}
	
	public void HideBallon() {
		if (_ctrlMapVehicleBalloon != null) {
			_ctrlMapVehicleBalloon.Hide();
		}
	}	

	public boolean IsBallonShowed() {
		// Returns false while no balloon has been created or handed in.
		if (_ctrlMapVehicleBalloon != null) {
			return _ctrlMapVehicleBalloon.IsShowed();
		}
		return false;
	}
	
	/**
	 * Stores a balloon made elsewhere and marks it for reuse, so the next tap repositions it
	 * instead of adding a new view.
	 */
	public void redirectBalloon(CtrlMapVehicleBalloon ctrlMapVehicleBalloon)
	{
		this._ctrlMapVehicleBalloon = ctrlMapVehicleBalloon;
		this._isRedirectBalloon = true;
	}
	
	public CtrlMapVehicleBalloon getCurrentBalloon()
	{
		return this._ctrlMapVehicleBalloon;
	}
	
	public CtrlVehicleItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
	}
	
	@Override
	protected boolean onTap(int i) {

		try {

			CtrlVehicleOverlayItem tappedOverlayItem = createItem(i);
			
			// Any held balloon forces reuse, so a new balloon is built and added only while none
			// is held.
			if(_ctrlMapVehicleBalloon != null)
			{
				this._isRedirectBalloon = true;
			}

			if (!_isRedirectBalloon || _ctrlMapVehicleBalloon == null) {
				_ctrlMapVehicleBalloon = new CtrlMapVehicleBalloon(
						_mvMap,
						tappedOverlayItem.GetVehicle().getPosition().getLongitude(), 
						tappedOverlayItem.GetVehicle().getPosition().getLatitude());
				_isRedirectBalloon = false;
			}

			_ctrlMapVehicleBalloon.SetVehicleData(tappedOverlayItem.GetVehicle());
			
			MapView.LayoutParams mapLayoutParams = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, 
					MapView.LayoutParams.WRAP_CONTENT, 
					tappedOverlayItem.getPoint(), 
					MapView.LayoutParams.BOTTOM_CENTER);

			mapLayoutParams.mode = MapView.LayoutParams.MODE_MAP;
			
			// A reused balloon is already one of the map's views, so only its anchor changes; a
			// new one is added to the map.
			if(_isRedirectBalloon)
			{
				_ctrlMapVehicleBalloon.setLayoutParams(mapLayoutParams);
			}
			else
			{
				_mvMap.addView(_ctrlMapVehicleBalloon, mapLayoutParams);
			}
			_mvMap.getController().animateTo(tappedOverlayItem.getPoint());

			// Only the custom map type gets the focus change and the follow-me prompt; on other
			// MapViews the focused vehicle stays as it was.
			if (_mvMap instanceof AtvVehicleMap.CITRMapView) {
				
				_focusedVehicle = tappedOverlayItem.GetVehicle();
				
				AtvVehicleMap.CITRMapView customMapView = (AtvVehicleMap.CITRMapView)_mvMap;
				customMapView.ShowFollowMe(tappedOverlayItem.GetVehicle());
			}

			return (super.onTap(i));

		} catch (Exception e) {
			// On any failure the error is logged and broadcast, and the tap is reported as not
			// handled.
			CLogger.getInstance(context).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true,
					this.getClass().getName());
			return false;
		}
	}
}

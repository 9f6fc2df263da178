/*
 * Shows the first selected alert as a marker on a Google map and lets the user toggle
 * map/satellite mode, alert labels and a layer of points of interest. The activity builds the map
 * view and the alert overlay in onCreate, then centres and zooms on the alert. The inner map view
 * watches touch and zoom changes and posts message codes to the shared Handler, which runs later
 * on the UI thread and rebuilds or removes the POI overlay for the visible area. The flags
 * _isLabelShowed and _isPOIShowed hold the user's toggles, and the touch, draw, click and handler
 * code all read them. POIs and their button appear only when the zoom level is above
 * getMaxZoomLevel() - 5.
 */
package com.briratro.android.ui.alert;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmMapAbstractActivity;
import com.briratro.android.ui.control.CtrlAlertItemizedOverlay;
import com.briratro.android.ui.control.CtrlAlertOverlayItem;
import com.briratro.android.ui.control.CtrlMapPOIBalloon;
import com.briratro.android.ui.control.CtrlPOIItemizedOverlay;
import com.briratro.android.ui.control.CtrlPOIOverlayItem;
import com.briratro.android.ui.control.CtrlPolygonOverlay;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to show the alert on the map. 
 * Notes: This map is defaulted to map (non-satellite) mode
 *
 */
public class AtvAlertMap extends FmMapAbstractActivity
{
	/**
	 * Read from ConfigManager when the activity instance is constructed, before onCreate runs, and
	 * passed to the map view constructor.
	 */
	private final String API_KEY =  ConfigManager.getInstance( this ).getString("map_api_key");
	private CITRMapView _mvMap;
	private CtrlAlertItemizedOverlay _overlayVehicle;
	private CtrlPOIItemizedOverlay _overlayPOI;
	private View _viewActionBarMapMode;
	private ImageView _ivActionBarMapMode;
	/**
	 * The user's label toggle, passed to the alert overlay so it can draw marker labels.
	 */
	private boolean  _isLabelShowed;
	/**
	 * The user's POI toggle. It stays true while the map is zoomed out, so POIs come back when the
	 * user zooms in past the threshold again.
	 */
	private boolean _isPOIShowed;
	private View _viewShowlabel;
	private View _viewShowPOI;
	private View _viewLogoHomeButton;


	/**
	 * Message codes sent to handler; only the what field is used and no data is attached.
	 */
	private final int REFRESH_POI = 102;
	private final int HIDE_POI = 103;
	private final int SHOW_POI = 104;

	private CDataManager dataManager = null;
	private CtrlPolygonOverlay _overlayPolygon;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_alert_map);//inflate view
			
			// Only the handler uses this, to check for and query the POI database.
			dataManager = CDataManager.getInstance(getApplicationContext());

			//Navigate user back to login screen if data is not loaded from server after launch
			if (!((AppUIShareData) getApplication()).isDataLoaded()){

				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// Only the first selected alert is shown, so with an empty list there is nothing to
			// display and the activity closes.
			if (((AppUIShareData) getApplication()).getSelectedAlerts().size()==0)
			{
				finish();
				return;
			}

			//Set title
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_alert_map_action_bar));

			//Initialize map mode button on action bar
			_viewActionBarMapMode = findViewById(R.id.control_action_bar_button1);
			_viewActionBarMapMode.setVisibility(View.VISIBLE);
			_viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);
			_ivActionBarMapMode = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			// The icon shows the mode the button switches to: the satellite icon while the map is
			// in map mode.
			_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);

			//Container for the map view.
			LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_alert_map_center);

			// Built in code rather than inflated, then added to the page_alert_map_center
			// container.
			_mvMap = new CITRMapView(AtvAlertMap.this, API_KEY);

			_mvMap.setEnabled(true);
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			_mvMap.setSatellite(false);
			llCenter.addView(_mvMap);

			//create overlay
			CAlert alert = ((AppUIShareData) getApplication()).getSelectedAlerts().get(0);
			List<CtrlAlertOverlayItem> vehicleOverlayItems = new ArrayList<CtrlAlertOverlayItem>();
			List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
			if (alert != null)
			{
				// GeoPoint takes microdegrees, and the int cast truncates toward zero, so
				// 37.4219999 becomes 37421999.
				GeoPoint geoPoint = new GeoPoint((int) (alert.getLatitude() * 1E6), (int) (alert.getLongitude() * 1E6));
				geoPoints.add(geoPoint);
				CtrlAlertOverlayItem vehicleOverlayItem = new CtrlAlertOverlayItem(geoPoint, alert);
				vehicleOverlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
				vehicleOverlayItems.add(vehicleOverlayItem);
			}
			
			//Add overlay to map
			if (_overlayVehicle != null)
			{
				_mvMap.getOverlays().remove(_overlayVehicle);
			}
			_overlayVehicle = new CtrlAlertItemizedOverlay(_mvMap, vehicleOverlayItems, false, getApplicationContext());
			_mvMap.getOverlays().add(_overlayVehicle);
			
			adjustZoomLevel(geoPoints);

			//Initialize show label button on map
			_viewShowlabel = findViewById(R.id.page_alert_map_showlabel);
			_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);
			_viewShowlabel.setOnClickListener(viewOnClickListener);
			_isLabelShowed = false;

			//Initialize show POI button on map
			_viewShowPOI = findViewById(R.id.page_alert_map_showpoi);
			_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
			_viewShowPOI.setOnClickListener(viewOnClickListener);
			// default hidden.
			_viewShowPOI.setVisibility(View.INVISIBLE);
			_isPOIShowed = false;

			//Initialize action bar home button
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Starts the home activity without finishing this one.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvAlertMap.this, AtvHome.class);
					startActivity(intent);				
				}

			});
		}
		catch (Exception e)
		{
			// Any failure during setup is logged and broadcast instead of crashing the activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	//Handle back button press
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event )
	{
		// Keys other than back return false and are not passed to super.onKeyDown.
		boolean returnValue = false;

		try
		{
			// Each back press closes at most one thing, in order: an open POI balloon with its
			// polygon, then an open alert balloon. Only when neither is open does it go to the
			// alert screen. Returning true consumes the key, so the default back action does not
			// also run.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				if (_overlayPOI != null && _overlayPOI.IsBallonShowed())
				{
					_overlayPOI.HideBallon();
					_mvMap.hidePOIPolygon();
				}
				else
				if (_overlayVehicle != null && _overlayVehicle.IsBallonShowed())
				{
					_overlayVehicle.HideBallon();
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(this, AtvAlert.class);
					startActivity(intent);
				}
				returnValue = true;
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}

		return returnValue;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	//Class to handle map drawing
	public class CITRMapView extends MapView
	{
		/**
		 * -1 never matches a real zoom level, so the first dispatchDraw always runs the zoom
		 * check.
		 */
		private int oldZoomLevel = -1;
		/**
		 * Set by a move and cleared on the next up, so a simple tap does not refresh POIs.
		 */
		private boolean _userIsPanning=false;
		public CITRMapView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CITRMapView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CITRMapView(Context context, String apiKey) {
			super(context, apiKey);
		}

		/* Method used to handle a user panning behavior
		 * 
		 * (non-Javadoc)
		 * @see com.google.android.maps.MapView#onTouchEvent(android.view.MotionEvent)
		 */
		@Override
        public boolean onTouchEvent(MotionEvent ev) {			
			try
			{
				if (ev.getAction()==MotionEvent.ACTION_MOVE){
					_userIsPanning = true;
				}
				else if(ev.getAction()==MotionEvent.ACTION_UP && _userIsPanning){
					_userIsPanning = false;
					
					// With getMaxZoomLevel() of 21, for example, the threshold is 16, so POIs
					// refresh after a pan only at zoom 17 or higher.
					if (getZoomLevel() > getMaxZoomLevel() - 5 && _isPOIShowed)
					{
						// Send message.
						handler.sendEmptyMessage(REFRESH_POI);
					}
				}				
				
				// Any finger lift, whether a pan or a tap, closes open balloons; the POI polygon
				// is removed along with its balloon.
				if (ev.getAction()==MotionEvent.ACTION_UP && _overlayVehicle != null && _overlayVehicle.IsBallonShowed()) 
				{
					_overlayVehicle.HideBallon();
				}
				if (ev.getAction()==MotionEvent.ACTION_UP && _overlayPOI != null && _overlayPOI.IsBallonShowed())
				{
					_overlayPOI.HideBallon();
					hidePOIPolygon();
				}
				return super.onTouchEvent(ev);
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			
			// Reached only when an exception was caught, so the event is reported as not handled.
			return false;
		}
		
		// Examine the zoom level every time.
		@Override
		protected void dispatchDraw(Canvas canvas)
		{
			try
			{
				super.dispatchDraw(canvas);				
			
				// Runs on every redraw but acts only when the zoom level has changed since the
				// last check. Zoom changes from the built-in controls are caught here because they
				// lead to a redraw.
				if (getZoomLevel() != oldZoomLevel)
				{
					// The zoom level is changed.
					if (getZoomLevel() > getMaxZoomLevel() - 5)
					{
						// Show POI button.
						handler.sendEmptyMessage(SHOW_POI);
	
						if (_isPOIShowed)
						{
							// Send message.
							handler.sendEmptyMessage(REFRESH_POI);
						}
					}
					else
					{
						// Hide POI button.
						handler.sendEmptyMessage(HIDE_POI);
						_viewShowPOI.setVisibility(View.INVISIBLE);
	
						if (_overlayPOI != null && _overlayPOI.IsBallonShowed())
						{
							_overlayPOI.HideBallon();
							hidePOIPolygon();
						}
					}
	
					oldZoomLevel = getZoomLevel();
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
		
		public void ShowPOIPolygon(CPoi poi)
		{
			// Replaces any earlier polygon, so at most one POI polygon overlay is on the map at a
			// time.
			List<CPolygonPath> polygonPaths = AppUIUtils.parserPolygon(poi.getPolygon());
			if (_overlayPolygon != null)
			{
				_mvMap.getOverlays().remove(_overlayPolygon);
				_overlayPolygon = null;
			}
			_overlayPolygon = new CtrlPolygonOverlay(polygonPaths,(_mvMap.getContext()));
			_mvMap.getOverlays().add(_overlayPolygon);
		}
		
		public void hidePOIPolygon()
		{
			// Does nothing if no polygon is shown, so it can be called whenever a POI balloon
			// closes.
			if (_overlayPolygon != null)
			{
				_mvMap.getOverlays().remove(_overlayPolygon);
				_overlayPolygon = null;
			}
		}
	}

	//Listener for action bar button clicks
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			try
			{
				// Click mode button on map.
				if (view.equals(_viewActionBarMapMode))
				{
					// Toggles between map and satellite view, and sets the icon to the mode the
					// next click will select.
					if (_mvMap.isSatellite())
					{
						_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
						_mvMap.setSatellite(false);
					}
					else
					{
						_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_map);
						_mvMap.setSatellite(true);
					}//end else
				}//end if
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	//Listener for the show label and show POI buttons on the map
	private View.OnClickListener viewOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			try
			{
				if (view.equals(_viewShowlabel))
				{
					// The alert overlay reads the flag when it draws, so invalidate forces a
					// redraw with or without labels.
					_isLabelShowed = !_isLabelShowed;

					_overlayVehicle.SetShowLabel(_isLabelShowed);
					_mvMap.invalidate();

					if (_isLabelShowed){
						_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labelon);
					}
					else{
						_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);
					}
				}
				else if (view.equals(_viewShowPOI))
				{
					_isPOIShowed = !_isPOIShowed;

					if (_isPOIShowed)
					{
						// Turning POIs on while zoomed out only sets the flag. The overlay is
						// built later, when the zoom level passes the threshold.
						if (_mvMap.getZoomLevel() > _mvMap.getMaxZoomLevel() - 5)
						{
							// Send message.
							handler.sendEmptyMessage(REFRESH_POI);
						}

						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poion);
					}
					else
					{
						// Send message.
						handler.sendEmptyMessage(HIDE_POI);

						// The button stays visible while zoomed in, so POIs can be turned back on;
						// zoomed out, it hides again.
						if (_mvMap.getZoomLevel() <= _mvMap.getMaxZoomLevel() - 5)
						{
							_viewShowPOI.setVisibility(View.INVISIBLE);
						}

						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);

						if (_overlayPOI != null && _overlayPOI.IsBallonShowed())
						{
							_overlayPOI.HideBallon();
							_mvMap.hidePOIPolygon();
						}
					}
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	// Handler that shows the POI button and refreshes or hides the POI overlay
	private final Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				if (msg.what == SHOW_POI)
				{
					_viewShowPOI.setVisibility(View.VISIBLE);
				}
				else if (msg.what == REFRESH_POI)
				{
					// before modify, save the balloon.
					CtrlMapPOIBalloon oldBalloon = null;
	
					// Get visible region.
					GeoPoint centerGeoPoint = _mvMap.getMapCenter();
					// Map spans are in microdegrees, so half of each span is added to or
					// subtracted from the centre before dividing by 1E6. For example, a centre
					// latitude of 40000000 with a span of 20000 gives north = 40.01 and south =
					// 39.99.
					float west = (float) ((centerGeoPoint.getLongitudeE6() - _mvMap.getLongitudeSpan()/2.0f) / 1E6);
					float north = (float) ((centerGeoPoint.getLatitudeE6() + _mvMap.getLatitudeSpan()/2.0f) / 1E6);
					float east = (float) ((centerGeoPoint.getLongitudeE6() + _mvMap.getLongitudeSpan()/2.0f) / 1E6);
					float south = (float) ((centerGeoPoint.getLatitudeE6() - _mvMap.getLatitudeSpan()/2.0f) / 1E6);
	
					List<CtrlPOIOverlayItem> poiOverlayItems = new ArrayList<CtrlPOIOverlayItem>();
	
					// check whether POI_DB file exists or not.
					if (dataManager.doesPoiDbExist(getApplicationContext()))
					{
						// get POIs within the region.
						List<CPoi> poiList = dataManager.getPOIsByArea(AtvAlertMap.this, west, north, east, south);
	
						for (CPoi poi : poiList)
						{
							CtrlPOIOverlayItem poiOverlayItem = new CtrlPOIOverlayItem(new GeoPoint((int) (poi.getLatitude() * 1E6), (int) (poi.getLongitude() * 1E6)), poi);
							poiOverlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_poi_pin));
							poiOverlayItems.add(poiOverlayItem);
						}
					}
	
					// An open balloon is kept and moved onto the new overlay with redirectBalloon,
					// so a refresh after panning does not close it.
					if (_overlayPOI != null)
					{
						if (_overlayPOI.getCurrentBalloon() != null)
						{
							oldBalloon = _overlayPOI.getCurrentBalloon();
						}
	
						_mvMap.getOverlays().remove(_overlayPOI);
					}
	
					// create new POI overlay.
					_overlayPOI = new CtrlPOIItemizedOverlay(_mvMap, poiOverlayItems, true, getApplicationContext());
	
					if (oldBalloon != null)
					{
						_overlayPOI.redirectBalloon(oldBalloon);
					}
					
					// Removing before adding leaves exactly one POI overlay in the map's list.
					if (_overlayPOI != null)
					{
						_mvMap.getOverlays().remove(_overlayPOI);
					}
					_mvMap.getOverlays().add(_overlayPOI);
					_mvMap.invalidate();
				}
				else if (msg.what == HIDE_POI)
				{
					// Clears the field as well, so the balloon checks elsewhere treat the POIs as
					// gone.
					if (_overlayPOI != null)
					{
						_mvMap.getOverlays().remove(_overlayPOI);
						_overlayPOI = null;
						_mvMap.invalidate();
					}
				}
			}
			catch (Resources.NotFoundException e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};
	
	/**
	 * Frames all given points: it zooms to their bounding box and animates to its centre. With an
	 * empty list it resets to zoom level 0.
	 */
	private void adjustZoomLevel(List<GeoPoint> geoPoints)
	{
		try
		{
			if (geoPoints.size() != 0)
			{
				int maxLatitude = Integer.MIN_VALUE;
				int maxLongitude = Integer.MIN_VALUE;
				int minLatitude = Integer.MAX_VALUE;
				int minLongitude = Integer.MAX_VALUE;
				for (GeoPoint gp : geoPoints)
				{
					minLatitude = Math.min(gp.getLatitudeE6(), minLatitude);
					minLongitude = Math.min(gp.getLongitudeE6(), minLongitude);
					maxLatitude = Math.max(gp.getLatitudeE6(), maxLatitude);
					maxLongitude = Math.max(gp.getLongitudeE6(), maxLongitude);
				}			
	
				// 20000 microdegrees (0.02°) is added to each span, so a single point, whose span
				// is 0, still gets a bounded zoom of 20000 by 20000 instead of a zero span.
				this._mvMap.getController().zoomToSpan(Math.abs(minLatitude - maxLatitude)+ 20000, Math.abs(minLongitude - maxLongitude) + 20000);
				// Animate map to middle point.
				int moveToLat = minLatitude +(maxLatitude - minLatitude)/2;
				int moveToLong = minLongitude +(maxLongitude - minLongitude)/2;
				GeoPoint moveTo = new GeoPoint(moveToLat, moveToLong);
				this._mvMap.getController().animateTo(moveTo);
			}
			else
			{
				this._mvMap.getController().setZoom(0);
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
}

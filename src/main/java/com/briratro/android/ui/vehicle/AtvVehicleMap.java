/*
 * Shows the user's selected vehicles, and optionally nearby points of interest, on a map that
 * refreshes itself on a countdown. A one-second timer posts ticks to the UI handler, which counts
 * down and, at zero, starts a background run that fetches fresh positions and posts back a message
 * to rebuild the vehicle overlay. All overlay changes go through the handler's message codes, so
 * the map view, click listeners and background task share state only through the activity's
 * fields. The POI button and layer are offered only when the zoom level is more than five below
 * the map's maximum, and the embedded map view watches zoom changes and drags to keep that layer
 * current.
 */
package com.briratro.android.ui.vehicle;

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
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.service.SvcManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmMapAbstractActivity;
import com.briratro.android.ui.control.CtrlMapPOIBalloon;
import com.briratro.android.ui.control.CtrlMapVehicleBalloon;
import com.briratro.android.ui.control.CtrlPOIItemizedOverlay;
import com.briratro.android.ui.control.CtrlPOIOverlayItem;
import com.briratro.android.ui.control.CtrlPolygonOverlay;
import com.briratro.android.ui.control.CtrlVehicleItemizedOverlay;
import com.briratro.android.ui.control.CtrlVehicleOverlayItem;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtvVehicleMap extends FmMapAbstractActivity {
	
	/**
	 * Vehicle the follow-me mode centres on; set in onCreate when exactly one vehicle is selected,
	 * or later through ShowFollowMe.
	 */
	private CVehicle _focusedVehicle;
	private CITRMapView _mvMap;
	private TextView _tvNextUpdate;
	private View _viewActionBarMapMode;
	private View _viewShowlabel;
	private View _viewShowPOI;
	private View _viewFollowme;
	/**
	 * Seconds left before the next position fetch, shown in _tvNextUpdate and reset to the
	 * preference interval each time it reaches zero.
	 */
	private int _secondes = PreferenceConfig.getInstance(this).getMapRefreshInterval();
	private boolean _isLabelShown;
	private boolean _isPoiShown;	
	private boolean _isFollowme;
	private View _viewLogoHomeButton;
	private ImageView _ivActionBarMapMode;
	/**
	 * Busy flag that keeps a second position fetch from running while one is in progress; only the
	 * run that set it clears it.
	 */
	private Boolean _isUpdatingPositions = false;

	private CtrlVehicleItemizedOverlay _overlayVehicle;
	private CtrlPOIItemizedOverlay _overlayPOI;
	private CtrlPolygonOverlay _overlayPolygon;
	private final String API_KEY = ConfigManager.getInstance(this).getString("map_api_key");
	/**
	 * Set false in onResume and true in onPause; a position task started while it is true does
	 * nothing.
	 */
	private Boolean _stopThread;
	private Timer _timer;
	
	/**
	 * Message codes for handler: 100 is the one-second tick, 101 and 102 rebuild the vehicle
	 * overlay, 103 to 105 drive the POI layer and button.
	 */
	private final int REFRESH_TIME = 100;
	private final int RESUME_VEHICLE = 101;
	private final int REFRESH_VEHICLE = 102;
	private final int REFRESH_POI = 103;	
	private final int HIDE_POI = 104;
	private final int SHOW_POI = 105;	
	Thread _updatePositionsThread;
	private CDataManager dataManager = null;
	private SvcManager svcManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {						
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_vehicle_map);
			dataManager = CDataManager.getInstance(getApplicationContext());
			svcManager = SvcManager.getInstance(getApplicationContext());
			// Without loaded application data the map has nothing to show, so the user is sent to
			// the login screen and this activity closes.
			if(!((AppUIShareData) getApplication()).isDataLoaded())
			{
				Intent createIntent = new Intent();
				createIntent.setClass(this, AtvLogin.class);						
				startActivity(createIntent);
				finish();
				return;
			}
			if(((AppUIShareData) getApplication()).getSelectedVehicles().size() == 0) {
				finish();
				return;
			}
			
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);		
			tvActionBar.setText(getString(R.string.page_vehicle_map_action_bar));
			
			_viewActionBarMapMode = findViewById(R.id.control_action_bar_button1);
			_viewActionBarMapMode.setVisibility(View.VISIBLE);
			_viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);
			_ivActionBarMapMode = (ImageView)findViewById(R.id.control_action_bar_button1_image);
			_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
						
			LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_vehicle_map_center);			      
			_mvMap = new CITRMapView(this, API_KEY);
			_mvMap.setEnabled(true);
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			_mvMap.setSatellite(false);
			llCenter.addView(_mvMap);				
			
			_tvNextUpdate = (TextView) findViewById(R.id.page_vehicle_map_nextupdate);
			
			_viewShowlabel = findViewById(R.id.page_vehicle_map_showlabel);
			_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);
			_viewShowlabel.setOnClickListener(viewOnClickListener);			
			_isLabelShown = false;
			
			_viewShowPOI = findViewById(R.id.page_vehicle_map_showpoi);
			_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
			_viewShowPOI.setOnClickListener(viewOnClickListener);
			_viewShowPOI.setVisibility(View.INVISIBLE);
			_isPoiShown = false;
			
			_viewFollowme = findViewById(R.id.page_vehicle_map_followme);
			_viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);			
			_viewFollowme.setVisibility(View.GONE);
			_viewFollowme.setOnClickListener(viewOnClickListener);
			// Follow-me is on and its button shown only for a single selected vehicle; with
			// several vehicles the button stays gone until ShowFollowMe makes it visible.
			if(((AppUIShareData) getApplication()).getSelectedVehicles().size() == 1)
			{
				_focusedVehicle = ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
				_viewFollowme.setBackgroundResource(R.drawable.btn_map_followon);
				_viewFollowme.setVisibility(View.VISIBLE);
				_isFollowme = true;
			}
			else
				_isFollowme = false;

			_timer = new Timer();
			// First tick at once, then every 1000 ms, each one posting REFRESH_TIME to the UI
			// thread.
			_timer.schedule(timeRefresh, 0, 1000);

			//Logo home
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent createIntent = new Intent();
					createIntent.setClass(AtvVehicleMap.this, AtvHome.class);						
					startActivity(createIntent);
				}
			});
												
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_stopThread = false;
		// Draws the vehicles at their last known positions and fits the zoom to them, without
		// waiting for the next fetch.
		handler.sendEmptyMessage(RESUME_VEHICLE);
		if(_isPoiShown)
			handler.sendEmptyMessage(this.REFRESH_POI);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The timer keeps ticking while paused, so any fetch it starts now exits at once because
		// this flag is true.
		_stopThread = true;
		if (_updatePositionsThread != null) 
		{
	        // The field is cleared before the interrupt, so a later tick creates a fresh thread
	        // rather than reusing this one.
	        Thread moribund = _updatePositionsThread;
	        _updatePositionsThread = null;
	        moribund.interrupt();
	    }
	}
	
	@Override
	protected void onDestroy()
	{
		if (_timer != null)
			_timer.cancel();
		handler.removeMessages(REFRESH_TIME);
		super.onDestroy();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try {
			// Back first closes an open POI balloon, then an open vehicle balloon, and only when
			// neither is open leaves the map; it is consumed in every case.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
			{ 
				if(_overlayPOI != null && _overlayPOI.IsBallonShowed())
				{
					_overlayPOI.HideBallon();
					_mvMap.hidePOIPolygon();
				}
				else if(_overlayVehicle != null && _overlayVehicle.IsBallonShowed())
				{
					_overlayVehicle.HideBallon();
					_mvMap.HideFollowMe();
				}				
				else
				{
					// The screen the user came from decides the target; the map activity itself is
					// not finished here.
					if(((AppUIShareData) getApplication()).isVehicleFromHome())
					{
						Intent createIntent = new Intent();
						createIntent.setClass(this, AtvHome.class);						
						startActivity(createIntent);
					}
					else
					{
						Intent createIntent = new Intent();
						createIntent.setClass(this, AtvVehicle.class);						
						startActivity(createIntent);
					}
				}
					
				return true; 
			} 
		}
	    catch (Exception e) 
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	    // Other keys return false without reaching the superclass handler.
	    return false;
	}
	
	//region Handers
	private final Handler handler = new Handler()
	{
	    // Runs on the UI thread, so it is the one place where the overlays, the map and the views
	    // are changed.
	    public void handleMessage(Message msg)
	    {	    	
			try {				
				if(msg.what == REFRESH_TIME)
				{
					_tvNextUpdate.setText(getString(R.string.page_vehicle_map_next_update) + " " + String.valueOf(_secondes) + "\"");
		 			// With an interval of 30, the label shows 30 down to 1, and the tick after
		 			// showing 1 brings the count to 0, which starts a fetch and resets the count
		 			// to 30.
		 			_secondes--;
		 			
		 			if(_secondes <= 0){		    	
		        		_secondes = PreferenceConfig.getInstance(AtvVehicleMap.this).getMapRefreshInterval();
			    		_updatePositionsThread = new Thread(new updatePositionsTask());
			    		_updatePositionsThread.start();
		            }
		     			     			
				}
				else if(msg.what == RESUME_VEHICLE)
				{					
		 			//UPDATE VEHICLE OVERLAY
					List<CtrlVehicleOverlayItem> overlayItems = new ArrayList<CtrlVehicleOverlayItem>();
					GeoPoint gpPosition;
					CVehicle vSelected;
					List<GeoPoint> points = new ArrayList<GeoPoint>();
					for(int index=0;index<((AppUIShareData) getApplication()).getSelectedVehicles().size();index++)
					{				
						vSelected = ((AppUIShareData) getApplication()).getSelectedVehicles().get(index);
						if(vSelected.getPosition() != null)
						{
							// Degrees become the integer micro-degrees GeoPoint takes: a latitude
							// of 45.123456 becomes 45123456, with the cast dropping any further
							// fraction. Vehicles with no position are left off the map.
							gpPosition = new GeoPoint((int)(vSelected.getPosition().getLatitude() * 1E6), (int)(vSelected.getPosition().getLongitude() * 1E6));
							points.add(gpPosition);							
							CtrlVehicleOverlayItem overlayItem = new CtrlVehicleOverlayItem(gpPosition, vSelected);					
							overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
							 
							overlayItems.add(overlayItem);
						}
					}			
					
					// An open balloon is kept and handed to the new overlay so rebuilding the
					// overlay does not close it.
					CtrlMapVehicleBalloon cMapBalloon = null; 
					if(_overlayVehicle != null)
					{
						if(_overlayVehicle.getCurrentBalloon() != null)
							cMapBalloon = _overlayVehicle.getCurrentBalloon();
						
						_mvMap.getOverlays().remove(_overlayVehicle);					
					}
					
					_overlayVehicle = new CtrlVehicleItemizedOverlay(_mvMap, overlayItems, _isLabelShown, _isFollowme, _focusedVehicle, getApplicationContext());
					if(cMapBalloon != null)
						_overlayVehicle.redirectBalloon(cMapBalloon);
					_mvMap.getOverlays().add(_overlayVehicle);
					// Unlike REFRESH_VEHICLE, the resume case fits the view to every placed
					// vehicle instead of following one.
					adjustZoomLevel(points);
				}
				else if(msg.what == REFRESH_VEHICLE)
				{
					//UPDATE VEHICLE OVERLAY
					List<CtrlVehicleOverlayItem> overlayItems = new ArrayList<CtrlVehicleOverlayItem>();
					GeoPoint gpPosition;
					CVehicle vSelected;
					List<GeoPoint> points = new ArrayList<GeoPoint>();
					for(int index=0;index<((AppUIShareData) getApplication()).getSelectedVehicles().size();index++)
					{				
						vSelected = ((AppUIShareData) getApplication()).getSelectedVehicles().get(index);
						if(vSelected.getPosition() != null)
						{
							gpPosition = new GeoPoint((int)(vSelected.getPosition().getLatitude() * 1E6), (int)(vSelected.getPosition().getLongitude() * 1E6));
							points.add(gpPosition);							
							CtrlVehicleOverlayItem overlayItem = new CtrlVehicleOverlayItem(gpPosition, vSelected);					
							overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
							 
							overlayItems.add(overlayItem);
						}
					}			
					
					CtrlMapVehicleBalloon cMapBalloon = null; 
					if(_overlayVehicle != null)
					{
						if(_overlayVehicle.getCurrentBalloon() != null)
							cMapBalloon = _overlayVehicle.getCurrentBalloon();
						
						_mvMap.getOverlays().remove(_overlayVehicle);					
					}
					
					_overlayVehicle = new CtrlVehicleItemizedOverlay(_mvMap, overlayItems, _isLabelShown, _isFollowme, _focusedVehicle, getApplicationContext());
					if(cMapBalloon != null)
						_overlayVehicle.redirectBalloon(cMapBalloon);
					_mvMap.getOverlays().add(_overlayVehicle);
					// After a timed fetch the view only moves when follow-me is on and the focused
					// vehicle has a position; otherwise the user's pan and zoom are left alone.
					if(_isFollowme && _focusedVehicle != null && _focusedVehicle.getPosition() != null)
					{
						GeoPoint gCenter = new GeoPoint((int)(_focusedVehicle.getPosition().getLatitude() * 1E6), (int)(_focusedVehicle.getPosition().getLongitude() * 1E6));
						_mvMap.getController().animateTo(gCenter);						
					}										
				}
				else if(msg.what == SHOW_POI)
				{
					_viewShowPOI.setVisibility(View.VISIBLE);
				}
				else if(msg.what == REFRESH_POI)
				{					
					GeoPoint centerGeoPoint = _mvMap.getMapCenter();
					// Turns the visible window into the area passed to getPOIsByArea, in degrees.
					// With the centre longitude at 0 and a span of 2000000, west and east are
					// -1.0 and 1.0.
					float west = (float) ((centerGeoPoint.getLongitudeE6() - (_mvMap.getLongitudeSpan() / (float)2 )) / 1E6);
					float north = (float) ((centerGeoPoint.getLatitudeE6() + (_mvMap.getLatitudeSpan() / (float)2 )) / 1E6);
					float east = (float) ((centerGeoPoint.getLongitudeE6() + (_mvMap.getLongitudeSpan() / (float)2 )) / 1E6);
					float south = (float) ((centerGeoPoint.getLatitudeE6() - (_mvMap.getLatitudeSpan() / (float)2 )) / 1E6);
					
					//UPDATE POI OVERLAY
					List<CtrlPOIOverlayItem> poiOverlayItems = new ArrayList<CtrlPOIOverlayItem>();
					GeoPoint gpPosition;
					// Without the POI database the list stays empty, and the step still replaces
					// the old overlay with an empty one.
					if( dataManager.doesPoiDbExist( getApplicationContext() ) ) {
						List<CPoi> listPoi = dataManager.getPOIsByArea(AtvVehicleMap.this, west, north, east, south);
						for(CPoi poi : listPoi)
						{
							gpPosition = new GeoPoint((int)(poi.getLatitude() * 1E6), (int)(poi.getLongitude() * 1E6));												
							CtrlPOIOverlayItem overlayItem = new CtrlPOIOverlayItem(gpPosition, poi);					
							overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_poi_pin));
							poiOverlayItems.add(overlayItem);
						}
					}
					CtrlMapPOIBalloon cMapBalloon = null;
					if(_overlayPOI != null)
					{
						if(_overlayPOI.getCurrentBalloon() != null)
							cMapBalloon = _overlayPOI.getCurrentBalloon();
						
						_mvMap.getOverlays().remove(_overlayPOI);					
					}					
					// Each refresh builds a whole new overlay for the current area rather than
					// adding to the old one, keeping any open balloon through redirectBalloon.
					_overlayPOI = new CtrlPOIItemizedOverlay(_mvMap, poiOverlayItems, true, getApplicationContext());
					if(cMapBalloon != null)
						_overlayPOI.redirectBalloon(cMapBalloon);
					_mvMap.getOverlays().add(_overlayPOI);				
					_mvMap.invalidate();
				}
				else if(msg.what == HIDE_POI)
				{
					if(_overlayPOI != null)
					{
						_mvMap.getOverlays().remove(_overlayPOI);
						// Clearing the field lets later checks such as onKeyDown treat the POI
						// layer as absent.
						_overlayPOI = null;
						_mvMap.invalidate();
					}
				}		 	
			} catch (Resources.NotFoundException e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
	    }
	  };
	//endregion
	
	//region Timers
	private TimerTask timeRefresh=new TimerTask() {
		// Runs on the Timer's own thread, so it only posts a message and leaves all view work to
		// handler.
		public void run(){
			handler.sendEmptyMessage(REFRESH_TIME);
		}
	};
	//endregion
	
	//region Events
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The icon shows the mode the next tap switches to: the satellite icon while the plain
			// map is shown, and the map icon while satellite is on.
			if(v.equals(_viewActionBarMapMode))
			{
				if(_mvMap.isSatellite())
				{
					_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
					_mvMap.setSatellite(false);
				}
				else
				{
					_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_map);
					_mvMap.setSatellite(true);
				}
			}			
		}
	};
	
	private View.OnClickListener viewOnClickListener = new View.OnClickListener() 
    {   
        public void onClick(View v) 
        {                        
        	try {
        		if(v.equals(_viewShowlabel))
                {
            			_isLabelShown = !_isLabelShown;
            			// The overlay is told of the new label state and the map redrawn so the
            			// labels appear or vanish at once.
            			_overlayVehicle.SetShowLabel(_isLabelShown);
            			_mvMap.invalidate();
            			if(_isLabelShown)
            				_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labelon);
            			else
            				_viewShowlabel.setBackgroundResource(R.drawable.btn_map_labeloff);			
                }
                else if(v.equals(_viewShowPOI))
                {
                		_isPoiShown = !_isPoiShown;
                		if(_isPoiShown)
                		{
                			// POIs are loaded only when zoomed in past the threshold; with a
                			// maximum of 21, levels 17 and above qualify, and at lower levels
                			// turning the layer on just records the choice for dispatchDraw.
                			if(_mvMap.getZoomLevel() > (_mvMap.getMaxZoomLevel() -5))
                				handler.sendEmptyMessage(REFRESH_POI);
        					_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poion);						
        				}
        				else
        				{
        					handler.sendEmptyMessage(HIDE_POI);
        					// When zoomed out the button had been shown only for this toggle, so
        					// it is hidden again once the layer is off.
        					if(_mvMap.getZoomLevel() <= (_mvMap.getMaxZoomLevel() -5))
        						_viewShowPOI.setVisibility(View.INVISIBLE);
        					_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
        					if(_overlayPOI != null && _overlayPOI.IsBallonShowed())
        					{
        						_overlayPOI.HideBallon();
        						_mvMap.hidePOIPolygon();
        					}
        				}
                }
                else if(v.equals(_viewFollowme))
                {
                		_isFollowme = !_isFollowme;
                		_overlayVehicle.SetFollowMe(_isFollowme);
                		if(_isFollowme)
                			_viewFollowme.setBackgroundResource(R.drawable.btn_map_followon);
                		else
                		{
        					_viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
        					// With follow-me off, the button stays if a vehicle balloon is open,
        					// so the user can follow that vehicle, and disappears for a
        					// multi-vehicle selection otherwise; with one vehicle it stays.
        					if(_overlayVehicle != null && _overlayVehicle.IsBallonShowed())
            					_viewFollowme.setVisibility(View.VISIBLE);
            				else if( ((AppUIShareData) getApplication()).getSelectedVehicles().size() > 1 )
            					_viewFollowme.setVisibility(View.GONE);
                		}                		
                		_mvMap.postInvalidate();
                }
            } catch (Exception e) {
    			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
    		}
        }
    };
	//endregion
	
	//region Asynchrone  
    private class updatePositionsTask implements Runnable
    {
    	/**
    	 * Runs on a worker thread started from the REFRESH_TIME tick; it fetches positions for the
    	 * selection, stores them and posts REFRESH_VEHICLE, since the overlay may be changed only
    	 * on the UI thread.
    	 */
    	public void run ()
    	{
    		// only the run that set the busy flag may clear it
    		boolean ownsFlag = false;
    		try {			
    			if(!_stopThread)
    			{
	    			// A run that finds the flag already set leaves with ownsFlag false, so its
	    			// finally block cannot clear the flag of the run still fetching.
	    			if (_isUpdatingPositions) {
	    				CLogger.getInstance(AtvVehicleMap.this).logDebug( "AtvVehicleMap.updatePositionsTask Already running.." );
	    				return;
	    			}
					
	    			_isUpdatingPositions = true;
	    			ownsFlag = true;
	    			
	    			// These early returns happen after the flag is taken, and the finally block
	    			// still releases it.
	    			if(dataManager.getUser() == null)
	    				return;
	
	    			if(((AppUIShareData) getApplication()).getSelectedVehicles() == null)
	    				return;
	    			
	    			List<CPosition> positions;
	    			positions = svcManager.getPositions(((AppUIShareData) getApplication()).getSelectedVehicles(), PreferenceConfig.getInstance(AtvVehicleMap.this).getShowNearPOI());
					// A null result leaves stored positions and the overlay as they are until the
					// next countdown.
					if(positions != null)
					{
						dataManager.updatePositions(AtvVehicleMap.this, positions);
						handler.sendEmptyMessage(REFRESH_VEHICLE);
					}
    			}
			}catch(Exception ex) {
				CLogger.getInstance(AtvVehicleMap.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
    		finally {
    			if(ownsFlag)
    				_isUpdatingPositions = false;
    		} 
    	}
    }
		//endregion
	
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Inner, non-static map view so its touch and draw hooks can read the activity's POI state and
	 * post to handler directly.
	 */
	public class CITRMapView extends MapView {
		
		/**
		 * Starts at -1, which no real zoom level matches, so the first draw always runs the zoom
		 * check in dispatchDraw.
		 */
		private int oldZoomLevel = -1;
		private boolean _userIsPanning = false;

		public CITRMapView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CITRMapView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public CITRMapView(Context context, String apiKey)
		{
			super(context, apiKey);
		}
		
	    @Override public boolean onTouchEvent(MotionEvent ev)
	    {
	        try {
		        // A move followed by a release counts as a pan; a plain tap, with no move, does
		        // not reload POIs.
		        if(ev.getAction() == MotionEvent.ACTION_MOVE)
		        {
		        	_userIsPanning = true;
		        }
		        else if(ev.getAction() == MotionEvent.ACTION_UP && _userIsPanning)
		        {
		        	_userIsPanning = false;
	        		if(getZoomLevel() > (getMaxZoomLevel() -5) && _isPoiShown)          			
	        			handler.sendEmptyMessage(REFRESH_POI);
		        }
		        // This runs before super.onTouchEvent, so an open balloon is closed before the map
		        // and its overlays handle the release.
		        if(ev.getAction() == MotionEvent.ACTION_UP && _overlayVehicle != null && _overlayVehicle.IsBallonShowed()) 
		        {
		        	_overlayVehicle.HideBallon();
		        	HideFollowMe();
		        }
		        if(ev.getAction() == MotionEvent.ACTION_UP && _overlayPOI != null && _overlayPOI.IsBallonShowed()) 
		        {
		        	_overlayPOI.HideBallon(); 
		        	hidePOIPolygon();
		        }		        
	            return super.onTouchEvent(ev);
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
	        // Reached only when an exception was logged; the event is then reported as not
	        // handled.
	        return false;	        
	    }
	    
		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			
			// Zoom changes are detected here, in drawing, by comparing with the level seen on the
			// last draw, so each change triggers one show or hide of the POI button and layer.
			if (getZoomLevel() != oldZoomLevel) {
				if (getZoomLevel() > (getMaxZoomLevel()-5)) {
					handler.sendEmptyMessage(SHOW_POI);
					if(_isPoiShown)
						handler.sendEmptyMessage(REFRESH_POI);
				} else {
					handler.sendEmptyMessage(HIDE_POI);
					// The button is hidden directly while HIDE_POI, which removes the layer, waits
					// in the queue; the user's _isPoiShown choice is kept for when zoom rises
					// again.
					_viewShowPOI.setVisibility(View.INVISIBLE);
					if(_overlayPOI != null && _overlayPOI.IsBallonShowed()) {
						_overlayPOI.HideBallon();
						hidePOIPolygon();
					}
				}
				oldZoomLevel = getZoomLevel();
			}
			
		}

		/**
		 * Makes the given vehicle the one follow-me centres on and shows the button, even when
		 * several vehicles are selected.
		 */
		public void ShowFollowMe(CVehicle vehicle)
        {
        		_focusedVehicle = vehicle;
        		_viewFollowme.setVisibility(View.VISIBLE);
        }
        
        public void HideFollowMe()
        {
        		// With a single selected vehicle, or with follow-me still on, the button stays
        		// visible.
        		if(!_isFollowme && ((AppUIShareData) getApplication()).getSelectedVehicles().size() > 1)
        			_viewFollowme.setVisibility(View.GONE);            		
        }
        
        /**
         * Only one POI polygon is on the map at a time; any earlier polygon overlay is removed
         * before the new one is added.
         */
        public void ShowPOIPolygon(CPoi poi)
        {
        		List<CPolygonPath> lst = AppUIUtils.parserPolygon(poi.getPolygon());
        		if(_overlayPolygon != null)
        		{
        			_mvMap.getOverlays().remove(_overlayPolygon);
        			_overlayPolygon = null;
        		}
        		_overlayPolygon = new CtrlPolygonOverlay(lst, _mvMap.getContext());
        		_mvMap.getOverlays().add(_overlayPolygon);
        }
        
        public void hidePOIPolygon()
        {
        		if(_overlayPolygon != null)
        		{
        			_mvMap.getOverlays().remove(_overlayPolygon);
        			_overlayPolygon = null;
        		}
        }
	}
	
	/**
	 * Fits the view to the given points: it zooms to their bounding box and animates to its
	 * centre, or zooms fully out when there are none.
	 */
	private void adjustZoomLevel(List<GeoPoint> points)
    {
		try {
	    	if(points.size() == 0){
	            _mvMap.getController().setZoom(0);
	            return;
	        }
	    	
	    	int top = Integer.MAX_VALUE;
	        int left = Integer.MAX_VALUE;
	        int bottom = Integer.MIN_VALUE;
	        int right = Integer.MIN_VALUE;
	        
	        for (GeoPoint geoPoint : points) {
	            // Despite the names, top and bottom hold the smallest and largest latitudes, and
	            // left and right the smallest and largest longitudes.
	            top = Math.min(geoPoint.getLatitudeE6(), top);
	            left = Math.min(geoPoint.getLongitudeE6(), left);
	            bottom = Math.max(geoPoint.getLatitudeE6(), bottom);
	            right = Math.max(geoPoint.getLongitudeE6(), right);
	        }
	        
	        // A cluster narrower than 20000 micro-degrees in both directions gets 20000 added to
	        // each span, so a single vehicle, with spans of 0, is shown at a span of 20000 instead
	        // of at full zoom.
	        if (Math.abs((top - bottom)) < 20000 && Math.abs((left - right)) < 20000) {
	            _mvMap.getController().zoomToSpan(Math.abs((top - bottom)) + 20000, Math.abs((left - right)) + 20000);
	        }
	        else {
	            _mvMap.getController().zoomToSpan(Math.abs((top - bottom)), Math.abs((left - right)));
	        }
	        
	        // For latitudes 45000000 and 45010000 and longitudes 7000000 and 7005000, the spans
	        // are 10000 and 5000, so zoomToSpan gets 30000 and 25000 and the centre is 45005000,
	        // 7002500.
	        int diffLatitude = (bottom - top) / 2;
	        int latitude = top + diffLatitude;
	        
	        int diffLongitude = (right - left) / 2;
	        int longitude = left + diffLongitude;
	        
	        GeoPoint gCenter = new GeoPoint(latitude, longitude);
	        _mvMap.getController().animateTo(gCenter); 
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
    }
}

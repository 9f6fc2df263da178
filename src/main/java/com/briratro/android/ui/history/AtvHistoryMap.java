/*
 * Replays one vehicle's recorded positions on a map, with controls for playback, map mode,
 * follow-me, points of interest and a details screen. onCreate checks the shared application data
 * and builds the views, and each onResume posts INIT_HISTORY, which draws the start and end
 * markers and fits the zoom to the whole route. All map and panel updates run in the main-thread
 * handler, selected by message code. A HistoryPlay thread and the seek bar both move the shared
 * _count, and each change posts REFRESH_HISTORY to redraw. The nested map view watches zoom
 * changes and pans so it can show, refresh or hide the point-of-interest markers and polygon.
 */
package com.briratro.android.ui.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmMapAbstractActivity;
import com.briratro.android.ui.control.CtrlMapPOIBalloon;
import com.briratro.android.ui.control.CtrlMapPositionBalloon;
import com.briratro.android.ui.control.CtrlPOIItemizedOverlay;
import com.briratro.android.ui.control.CtrlPOIOverlayItem;
import com.briratro.android.ui.control.CtrlPolygonOverlay;
import com.briratro.android.ui.control.CtrlPositionItemizedOverlay;
import com.briratro.android.ui.control.CtrlPositionOverlayItem;
import com.briratro.android.ui.control.CtrlTextViewOnMap;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.SpeedViolationInfo;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/*
 * AtvHistoryMap is the activity displays history information on the map.
 * 
 * The map icons:
 * Shows the selected vehicle, start position, end position and all journeys
 * 
 * And, AtvHistoryMap provides the functions below:
 * 1. Press progress and replay a journey
 * 2. Change the map mode between normal and satellite
 * 3. Zoom map 
 * 4. Show the balloon of vehicle position (based on replay progress information)
 * 5. Click Action button to start/pause replay
 * 6. Click Details button to display detail information of history (AtvHistoryInfo)
 */
public class AtvHistoryMap extends FmMapAbstractActivity {
	
	/**
	 * Read from ConfigManager in the constructor and passed to the CITRMapView that onCreate
	 * builds in code.
	 */
	private final String API_KEY;
	
	/**
	 * Message codes for the handler; each one selects a single branch of handleMessage, so the
	 * values must stay distinct.
	 */
	private final int INIT_HISTORY = 100;
	private final int REFRESH_HISTORY = 101;
	private final int REFRESH_POI = 102;
	private final int HIDE_POI = 103;
	private final int UPDATE_ACTION = 104;
	private final int SHOW_POI = 105;
	
	private CITRMapView _mvMap;
	private CVehicle _vehicle;
	private CJourney _history;
	private CtrlPositionItemizedOverlay _overlayPosition;
	private CtrlPOIItemizedOverlay _overlayPOI;
	private CtrlPolygonOverlay _overlayPolygon;
	private SeekBar _sbProgress;
	private View _viewAction;
	private View _viewDetail;
	/**
	 * Number of positions drawn as a trail. The seek bar lifts 0 to 1, and the replay loop stops
	 * once it reaches positions.size() - 1. The replay thread and the seek bar both write it, and
	 * the handler reads it on the UI thread.
	 */
	private volatile int _count;
	/**
	 * True while a replay is running. The click handler sets it, and onPause and the end of the
	 * replay thread clear it.
	 */
	private volatile boolean _palying;
	/**
	 * Makes the replay loop exit. It also tells the Action button to resume from the current
	 * _count instead of restarting at 1.
	 */
	private volatile boolean _paused;
	/**
	 * Null until the first replay, and set back to null by onPause, which makes the next Action
	 * click start a fresh thread.
	 */
	private Thread _threadHistoryPlay;
	private View _viewActionBarMapMode;
	private ImageView _ivActionBarMapMode;
	private View _viewShowPOI;
	/**
	 * POI toggle state; it survives zoom changes, so POIs come back when the user zooms in again.
	 */
	private boolean _isPOIShowed;
	private View _viewFollowme;
	private boolean _isFollowme;
	private View _viewLogoHomeButton;
	
	private CDataManager dataManager = null;
	
	/**
	 * _count starts at 1 so the first redraw draws at least the first position.
	 */
	public AtvHistoryMap()
	{
		super();
		API_KEY = ConfigManager.getInstance(this).getString("map_api_key");
		
		_count = 1;
		_palying = false;
		_paused = false;
	}
	
	// Overrides
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_history_map);
			
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				// return to login screen when the app data is not loaded
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			
			// Replay needs the history's position list and exactly one selected vehicle;
			// otherwise the activity is finished.
			if(((AppUIShareData)getApplication()).getHistory() == null || ((AppUIShareData)getApplication()).getHistory().getPositions() == null || ((AppUIShareData)getApplication()).getSelectedVehicles().size() >= 2 || ((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0){
				finish();
				return;
			}
			
			TextView tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_history_map_action_bar));
			
			_viewActionBarMapMode = findViewById(R.id.control_action_bar_button1);
			_viewActionBarMapMode.setVisibility(View.VISIBLE);
			_viewActionBarMapMode.setOnClickListener(actionBarButtonOnClickListener);
			_ivActionBarMapMode = (ImageView)findViewById(R.id.control_action_bar_button1_image);
			_ivActionBarMapMode.setImageResource(R.drawable.ico_control_action_bar_satellite);
			
			// The check above allows exactly one selected vehicle, so index 0 is that vehicle.
			_vehicle = ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);
			_history = ((AppUIShareData)getApplication()).getHistory();
			
			((TextView)findViewById(R.id.page_history_map_vehicle)).setText(_vehicle.getLabel());
			
			LinearLayout llCenter = (LinearLayout) findViewById(R.id.page_history_map_center);
			// The map view is created in code with the configured key and placed in the centre
			// layout, not inflated from XML.
			_mvMap = new CITRMapView(this, API_KEY);
			_mvMap.setEnabled(true);
			_mvMap.setClickable(true);
			_mvMap.setBuiltInZoomControls(true);
			_mvMap.setSatellite(false);
			llCenter.addView(_mvMap);
			
			_viewAction = findViewById(R.id.page_history_map_bottom_action);
			((ImageView)findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_play);
			_viewAction.setOnClickListener(viewOnClickListener);
			
			_viewDetail = findViewById(R.id.page_history_map_bottom_detail);
			((ImageView)findViewById(R.id.page_history_map_bottom_detail_image)).setImageResource(R.drawable.ico_control_action_bar_details);;
			_viewDetail.setOnClickListener(viewOnClickListener);
			
			_sbProgress = (SeekBar)findViewById(R.id.page_history_map_bottom_progress);
			// One seek bar step per position index. For example, 10 positions give progress 0 to
			// 9.
			_sbProgress.setMax(_history.getPositions().size() - 1);
			_sbProgress.setOnSeekBarChangeListener(progressChangeListener);
			
			_viewShowPOI = findViewById(R.id.page_history_map_showpoi);
			_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poioff);
			_viewShowPOI.setOnClickListener(viewOnClickListener);
			// The POI button stays hidden until dispatchDraw sees a zoom level close enough to the
			// maximum and posts SHOW_POI.
			_viewShowPOI.setVisibility(View.INVISIBLE);
			_isPOIShowed = false;
			
			_viewFollowme = findViewById(R.id.page_history_map_followme);
			_viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
			_viewFollowme.setOnClickListener(viewOnClickListener);
			_isFollowme = false;
			
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// The logo opens the home screen but does not finish this activity.
			_viewLogoHomeButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvHistoryMap.this, AtvHome.class);
					startActivity(intent);				
					
				}
			});
		}
		catch(Exception ex)
		{
			// Failures during setup are logged and reported by broadcast rather than thrown.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Stops replay. _paused makes the loop exit, and the interrupt cuts the current one-second
		// sleep short. The thread still posts one more REFRESH_HISTORY and increments _count
		// before it checks the flag, then posts UPDATE_ACTION.
		_palying = false;
		_paused = true;
		if (_threadHistoryPlay != null) {
            // The field is cleared before the interrupt, so the click handler sees null and starts
            // a new thread rather than relying on the dying one.
            Thread moribund = _threadHistoryPlay;
            _threadHistoryPlay = null;
            moribund.interrupt();
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		dataManager = CDataManager.getInstance(getApplicationContext());
		
		// Each resume rebuilds the overlay with only the start and end markers and re-fits the
		// zoom, so trail markers drawn before the pause are dropped.
		handler.sendEmptyMessage(INIT_HISTORY);
		
		if(_isPOIShowed)
		{
			// POIs are reloaded for the current view only if the toggle was left on.
			handler.sendEmptyMessage(REFRESH_POI);
		}
	}
	
	// Event handling
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// The first Back press closes an open POI balloon and its polygon, or else an open
		// position balloon, or else opens AtvHistory. It is always consumed. Other keys return
		// false without calling the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if(_overlayPOI != null && _overlayPOI.IsBallonShowed())
			{
				_overlayPOI.HideBallon();
				_mvMap.hidePOIPolygon();
			}
			else if(_overlayPosition != null && _overlayPosition.IsBallonShowed())
			{
				_overlayPosition.HideBallon();
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvHistory.class);
				startActivity(intent);
			}
			result = true;
		}

		return result;
	}
	
	// Methods
	@Override
	protected boolean isRouteDisplayed() {
		// No route information is shown on this map.
		return false;
	}
	
	/**
	 * Fits the map to the bounding box of the points, in microdegrees, with 30000 (0.03 degrees)
	 * of padding on each span, then animates to the box centre. For example, latitudes 45,000,000
	 * to 45,100,000 give a span of 130,000 and a centre latitude of 45,050,000.
	 */
	private void adjustZoomLevel(List<GeoPoint> listGeoPoint)
	{
		try
		{
			int intLatMin = Integer.MAX_VALUE;
			int intLonMin = Integer.MAX_VALUE;
			int intLatMax = Integer.MIN_VALUE;
			int intLonMax = Integer.MIN_VALUE;
			
			for (GeoPoint point : listGeoPoint) {
				intLatMin = Math.min(point.getLatitudeE6(), intLatMin);
				intLonMin = Math.min(point.getLongitudeE6(), intLonMin);
				intLatMax = Math.max(point.getLatitudeE6(), intLatMax);
				intLonMax = Math.max(point.getLongitudeE6(), intLonMax);
			}
			
			_mvMap.getController().zoomToSpan(Math.abs(intLatMin - intLatMax) + 30000, Math.abs(intLonMin - intLonMax) + 30000);
			
			// Centre is the minimum plus half the range on each axis.
			int intLatCenter = intLatMin + (intLatMax - intLatMin) / 2;
			int intLonCenter = intLonMin + (intLonMax - intLonMin) / 2;
			GeoPoint centerPoint = new GeoPoint(intLatCenter, intLonCenter);
			_mvMap.getController().animateTo(centerPoint);
		}
		catch(Exception ex)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
	
	// Event handlers
	private Handler handler = new Handler(){
		public void handleMessage(Message msg)
		{
			try
			{
				// Converts each position to a microdegree GeoPoint for the zoom fit, but adds
				// markers only for the first and last index. Five positions give markers at 0 and
				// 4. A single position satisfies both tests in the same pass and gets one marker.
				if(msg.what == INIT_HISTORY)
				{
					List<CPosition> listHistoryDetail = AtvHistoryMap.this._history.getPositions();
					List<CtrlPositionOverlayItem> listOverlayPositionItem = new ArrayList<CtrlPositionOverlayItem>();
					
					List<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
					GeoPoint pointGeo;
					CtrlPositionOverlayItem overlayItem;
					
					int count = 0;
					for (CPosition historyDetail: listHistoryDetail)
					{
						pointGeo = new GeoPoint((int)(historyDetail.getLatitude() * 1000000), (int)(historyDetail.getLongitude() * 1000000));
						listGeoPoint.add(pointGeo);
						if(count == 0 || count == listHistoryDetail.size() - 1)
						{
							overlayItem = new CtrlPositionOverlayItem(pointGeo, historyDetail);
							overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
							listOverlayPositionItem.add(overlayItem);
						}
						count++;
					}
					
					// The open balloon, if any, is handed to the replacement overlay so it stays
					// shown across the rebuild.
					CtrlMapPositionBalloon oldBalloon = null;
					if(_overlayPosition != null)
					{
						if(_overlayPosition.getCurrentBalloon() != null)
							oldBalloon = _overlayPosition.getCurrentBalloon();
						_mvMap.getOverlays().remove(_overlayPosition);
					}
					_overlayPosition = new CtrlPositionItemizedOverlay(_mvMap, listOverlayPositionItem, getApplicationContext());
					if (oldBalloon != null)
					{
						_overlayPosition.redirectBalloon(oldBalloon);
					}
					_mvMap.getOverlays().add(_overlayPosition);
					
					// Zoom is fitted to every position, not only the two markers.
					adjustZoomLevel(listGeoPoint);
				}
				else if(msg.what == REFRESH_HISTORY)
				{
					List<CtrlPositionOverlayItem> listOverlayPositionItem = new ArrayList<CtrlPositionOverlayItem>();
					
					GeoPoint pointGeo;
					CtrlPositionOverlayItem overlayItem;
					
					for(int i = 0; i < _count; i++)
					{
						CPosition historyDetail = _history.getPositions().get(i);
						pointGeo = new GeoPoint((int)(historyDetail.getLatitude() * 1000000), (int)(historyDetail.getLongitude() * 1000000));
						overlayItem = new CtrlPositionOverlayItem(pointGeo, historyDetail);
						overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
						listOverlayPositionItem.add(overlayItem);
					}
					
					CPosition historyDetail = _history.getPositions().get(_history.getPositions().size() - 1);
					pointGeo = new GeoPoint((int)(historyDetail.getLatitude() * 1000000), (int)(historyDetail.getLongitude() * 1000000));
					overlayItem = new CtrlPositionOverlayItem(pointGeo, historyDetail);
					overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_position_n));
					listOverlayPositionItem.add(overlayItem);
					
					CtrlMapPositionBalloon oldBalloon = null;
					if(_overlayPosition != null)
					{
						if(_overlayPosition.getCurrentBalloon() != null)
							oldBalloon = _overlayPosition.getCurrentBalloon();
						_mvMap.getOverlays().remove(_overlayPosition);
					}
					_overlayPosition = new CtrlPositionItemizedOverlay(_mvMap, listOverlayPositionItem, getApplicationContext());
					if (oldBalloon != null)
					{
						_overlayPosition.redirectBalloon(oldBalloon);
					}
					_mvMap.getOverlays().add(_overlayPosition);
					
					_mvMap.invalidate();
					// SeekBar calls onProgressChanged when the value changes, which sets _count to
					// the same value and posts one more REFRESH_HISTORY. That redraw leaves the
					// progress unchanged, so it goes no further.
					_sbProgress.setProgress(_count);
					
					// Follow-me centres on index _count, the position just after the drawn trail.
					// The bound check keeps the index inside the list.
					if(_isFollowme && _count < _history.getPositions().size())
					{
						CPosition historyNow = _history.getPositions().get(_count);
						GeoPoint nowPoint = new GeoPoint((int)(historyNow.getLatitude() * 1000000), (int)(historyNow.getLongitude() * 1000000));
						_mvMap.getController().animateTo(nowPoint);
					}
					
					// The time and speed panel also describes the position at index _count.
					if(_count < _history.getPositions().size())
					{
						CPosition historyNow = _history.getPositions().get(_count);
						TextView tvTime = (TextView)findViewById(R.id.page_history_map_replay_time);
						String timeString = new StringBuilder()
								.append(DateUtils.dateToLocallyFormattedDateString(
										AtvHistoryMap.this, historyNow.getTime())).append(" ").append(DateUtils.dateToLocallyFormattedTimeString(
												AtvHistoryMap.this, historyNow.getTime())).toString();
						tvTime.setText(timeString);
						
						String eventDescription = AppUIUtils.getVehiclePositionStatusDisplayByEventId(AtvHistoryMap.this, historyNow.getEvent());
						
						// Two kinds of events are shown instead of the speed: Startup, Shutdown
						if(eventDescription.equals("Startup"))
						{
							CtrlTextViewOnMap tvSpeed = (CtrlTextViewOnMap) findViewById(R.id.page_history_map_replay_speed);
							tvSpeed.setText(eventDescription);
							tvSpeed.setTextColor(Color.BLACK);
							findViewById(R.id.page_history_map_replay_postspeed_control).setVisibility(View.GONE);
						}
						else if(eventDescription.equals("Shutdown"))
						{
							CtrlTextViewOnMap tvSpeed = (CtrlTextViewOnMap) findViewById(R.id.page_history_map_replay_speed);
							tvSpeed.setText(eventDescription);
							tvSpeed.setTextColor(Color.BLACK);
							findViewById(R.id.page_history_map_replay_postspeed_control).setVisibility(View.GONE);
						}
						else
						{
							// Ordinary positions show the speed. The posted-speed panel is first
							// reset to black text, hidden, the default icon, default padding and
							// empty text, so values from an earlier position do not linger.
							TextView tvSpeed = (TextView) findViewById(R.id.page_history_map_replay_speed);
							tvSpeed.setText(AppUIUtils.speedToString(AtvHistoryMap.this, historyNow.getSpeed()));
							
							if (dataManager.isPostedSpeedFeatureEnabled())
							{
								((CtrlTextViewOnMap) findViewById(R.id.page_history_map_replay_speed)).setTextColor(Color.BLACK);
								findViewById(R.id.page_history_map_replay_postspeed_control).setVisibility(View.GONE);
								((ImageView) findViewById(R.id.page_history_map_replay_speedlimit)).setImageResource(AppUIUtils.getSpeedLimitIcoResID(getApplicationContext()));
								// Display density converts the dp paddings used below to pixels.
								// For example, 13 dp at density 2.0 is 26 px.
								float scale = getResources().getDisplayMetrics().density;
								((TextView) findViewById(R.id.page_history_map_replay_postspeed)).setPadding(0, (int)(AppUIUtils.getSpeedLimitTextTop(getApplicationContext()) * scale), 0, 0);
								((TextView) findViewById(R.id.page_history_map_replay_postspeed)).setText("");
								
								// Only a flag of zero or more builds a SpeedViolationInfo.
								// Otherwise the panel keeps its reset state.
								if (historyNow.getInrixFlag() >= 0)
								{
									SpeedViolationInfo speedViolationInfo = new SpeedViolationInfo(getApplicationContext()
											, historyNow.getGpsFix(), historyNow.getSpeed(), dataManager.getCompanyParameters().getInrixSpeedData()
											 , historyNow.getInrixLevel1Speed(), historyNow.getInrixLevel2Speed());
									if (speedViolationInfo.isExceedInrixSpeed())
									{
										// An over-limit speed turns red and shows the limit as a
										// truncated int, so 55.9 shows as 55. A road-speed limit
										// swaps the icon and uses a fixed 13 dp top padding.
										if (speedViolationInfo.getConvertedInrixSpeed() > 0)
										{
											((CtrlTextViewOnMap) findViewById(R.id.page_history_map_replay_speed)).setTextColor(Color.RED);
											findViewById(R.id.page_history_map_replay_postspeed_control).setVisibility(View.VISIBLE);
											((TextView) findViewById(R.id.page_history_map_replay_postspeed)).setText(String.valueOf((int)speedViolationInfo.getConvertedInrixSpeed()));
											if (speedViolationInfo.isRoadSpeed())
											{
												((ImageView) findViewById(R.id.page_history_map_replay_speedlimit)).setImageResource(R.drawable.ico_roadspeed);
												((TextView) findViewById(R.id.page_history_map_replay_postspeed)).setPadding(0, (int)(13 * scale), 0, 0);
											}
										}
									}
								}
							}						
							else
							{
								findViewById(R.id.page_history_map_replay_postspeed_control).setVisibility(View.GONE);
							}
						}
						
					}	
				}
				else if(msg.what == SHOW_POI)
				{
					_viewShowPOI.setVisibility(View.VISIBLE);
				}
				else if(msg.what == REFRESH_POI)
				{
					// Derives the visible box from the map centre and spans in microdegrees,
					// converted to degrees. A centre latitude of 45,000,000 with a span of 20,000
					// gives 44.99 to 45.01. The box is passed as left longitude, top latitude,
					// right longitude, bottom latitude.
					GeoPoint centerPoint = _mvMap.getMapCenter();
					float startLon = (float)((centerPoint.getLongitudeE6() - _mvMap.getLongitudeSpan() / 2f) / 1E6);
					float endLat = (float)((centerPoint.getLatitudeE6() + _mvMap.getLatitudeSpan() / 2f) / 1E6);
					float endLon = (float)((centerPoint.getLongitudeE6() + _mvMap.getLongitudeSpan() / 2f) / 1E6);
					float startLat = (float)((centerPoint.getLatitudeE6() - _mvMap.getLatitudeSpan() / 2f) / 1E6);
					
					List<CtrlPOIOverlayItem> tempListPOIOverlayItems = new ArrayList<CtrlPOIOverlayItem>();
					// With no POI database the list stays empty, and the overlay is still rebuilt,
					// which clears the old markers.
					if (!dataManager.doesPoiDbExist(AtvHistoryMap.this.getApplicationContext())) {
						// No POI database, so there are no POIs to show
					}
					else {
						List<CPoi> tempListPOIs = dataManager.getPOIsByArea(AtvHistoryMap.this, startLon, endLat, endLon, startLat);
						CtrlPOIOverlayItem overlayItem;
						for(CPoi mapPOI : tempListPOIs)
						{
							overlayItem = new CtrlPOIOverlayItem(new GeoPoint((int)(mapPOI.getLatitude() * 1000000), (int)(mapPOI.getLongitude() * 1000000)), mapPOI);
							overlayItem.setMarker(getResources().getDrawable(R.drawable.ico_map_poi_pin));
							tempListPOIOverlayItems.add(overlayItem);					
						}					
					}
					
					// The open POI balloon is carried over to the new overlay, as with the
					// position overlay.
					CtrlMapPOIBalloon oldBalloon = null;
					if(_overlayPOI != null)
					{
						if(_overlayPOI.getCurrentBalloon() != null)
							oldBalloon = _overlayPOI.getCurrentBalloon();
						_mvMap.getOverlays().remove(_overlayPOI);
					}
					
					_overlayPOI = new CtrlPOIItemizedOverlay(_mvMap, tempListPOIOverlayItems, true, getApplicationContext());
					if (oldBalloon != null)
					{
						_overlayPOI.redirectBalloon(oldBalloon);
					}
					if(_overlayPOI != null)
					{
						_mvMap.getOverlays().remove(_overlayPOI);				
					}
					_mvMap.getOverlays().add(_overlayPOI);
					_mvMap.invalidate();
				}
				else if(msg.what == HIDE_POI)
				{
					// The field is nulled so the Back, touch and toggle checks skip the removed
					// overlay.
					if(_overlayPOI != null)
					{
						_mvMap.getOverlays().remove(_overlayPOI);
						_overlayPOI = null;
						_mvMap.invalidate();
					}					
				}
				else if(msg.what == UPDATE_ACTION)
				{
					((ImageView)findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_play);
				}
			}
			catch(Resources.NotFoundException ex)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	private OnClickListener actionBarButtonOnClickListener = new OnClickListener(){
		public void onClick(View v)
		{
			// The icon always shows the mode a tap switches to: the satellite icon in normal mode
			// and the map icon in satellite mode.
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
	
	private OnClickListener viewOnClickListener = new OnClickListener(){
		public void onClick(View v)
		{
			try
			{
				if(v.equals(_viewAction))
				{
					// Not playing: start a new thread only if none exists or the last one has
					// ended; a thread still running is resumed. A paused replay keeps _count;
					// otherwise replay restarts at 1.
					if(!_palying)
					{
						if(_threadHistoryPlay == null)
						{
							if(!_paused)
								_count = 1;
							else
								_paused = false;
							
							_threadHistoryPlay = new Thread(new HistoryPlay());
							_threadHistoryPlay.start();
						}
						else
						{
							if(!_threadHistoryPlay.isAlive())
							{
								if(!_paused)
									_count = 1;
								else
									_paused = false;
								
								_threadHistoryPlay = new Thread(new HistoryPlay());
								_threadHistoryPlay.start();
							}
							else
								_paused = false;
						}
						_palying = true;
						((ImageView)findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_pause);
					}
					else
					{
						// Pausing only sets the flags. The thread leaves its loop after the
						// current sleep, and _count keeps the position for a later resume.
						if(!_paused)
						{
							_palying = false;
							_paused = true;
							((ImageView)findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_play);
						}
						else
						{
							// With both flags set, a missing thread means a restart at 1. An ended
							// thread means a new thread that continues from the current _count.
							if(_threadHistoryPlay == null)
							{
								_paused = false;
								_count = 1;
								_threadHistoryPlay = new Thread(new HistoryPlay());
								_threadHistoryPlay.start();
							}
							else
							{
								if(!_threadHistoryPlay.isAlive())
								{
									_paused = false;
									_threadHistoryPlay = new Thread(new HistoryPlay());
									_threadHistoryPlay.start();
								}
							}
							_palying = true;
							((ImageView)findViewById(R.id.page_history_map_bottom_action_image)).setImageResource(R.drawable.ico_page_history_map_pause);
						}						
					}
				}
				else if(v.equals(_viewShowPOI))
				{
					// POIs load only when the zoom is more than 5 levels below the maximum away
					// from zoomed-out; with a maximum of 21, that means levels 17 to 21. Turning
					// the toggle off also hides the button when zoomed out.
					_isPOIShowed = !_isPOIShowed;
					if(_isPOIShowed)
					{
						if(_mvMap.getZoomLevel() > _mvMap.getMaxZoomLevel() - 5)
							handler.sendEmptyMessage(REFRESH_POI);
						_viewShowPOI.setBackgroundResource(R.drawable.btn_map_poion);
					}						
					else
					{
						handler.sendEmptyMessage(HIDE_POI);
						if(_mvMap.getZoomLevel() <= _mvMap.getMaxZoomLevel() - 5)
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
					// Takes effect on the next REFRESH_HISTORY, which centres on the current
					// replay position.
					_isFollowme = !_isFollowme;
					_mvMap.invalidate();
					if(_isFollowme)
						_viewFollowme.setBackgroundResource(R.drawable.btn_map_followon);
					else
						_viewFollowme.setBackgroundResource(R.drawable.btn_map_followoff);
				}
				else if(v.equals(_viewDetail))
				{
					Intent intent = new Intent();
					// Marks the details screen as opened from the map rather than from the history
					// list.
					intent.putExtra("FromHistory", false);
					intent.setClass(AtvHistoryMap.this, AtvHistoryInfo.class);
					startActivity(intent);
				}
			}
			catch(Exception ex)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
	            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	private OnSeekBarChangeListener progressChangeListener = new OnSeekBarChangeListener(){
		public void onStartTrackingTouch(SeekBar seekBar)
		{			
		}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress 0 is lifted to 1 so at least the first position is drawn. This runs for
			// user drags and for setProgress alike.
			if(progress == 0)
				progress += 1;
			// Uses the same lock as the replay thread's increment, so a seek and an increment
			// cannot interleave on _count.
			synchronized(AtvHistoryMap.this)
			{
				_count = progress;
			}
			handler.sendEmptyMessage(REFRESH_HISTORY);
		}
		public void onStopTrackingTouch(SeekBar seekBar)
		{			
		}
	};
	
	// Inner private classes
	private class HistoryPlay implements Runnable
	{
		public void run() {
			while(_count < _history.getPositions().size() - 1 && !_paused)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException ex)
				{
				}

				handler.sendEmptyMessage(REFRESH_HISTORY);
				synchronized(AtvHistoryMap.this)
				{
					_count ++;
				}
			}
			_palying = false;
			handler.sendEmptyMessage(UPDATE_ACTION);
		}
	}
	
	public class CITRMapView extends MapView
	{
		/**
		 * Starts at -1 so the first draw always runs the zoom check.
		 */
		private int oldZoomLevel = -1;
		
		public CITRMapView(Context context, AttributeSet attrs) {
			
			super(context, attrs);			
		}

		public CITRMapView(Context context, AttributeSet attrs, int defStyle) {

			super(context, attrs, defStyle);			
		}

		public CITRMapView(Context context, String apiKey) {

			super(context, apiKey);
		}
		/**
		 * Set by any move, so the next finger-up counts as the end of a pan and reloads POIs for
		 * the new area.
		 */
		private boolean _userIsPanning = false;

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				_userIsPanning = true;
			}
			else if ((event.getAction() == MotionEvent.ACTION_UP) && _userIsPanning) {
				_userIsPanning = false;
				if(getZoomLevel() > 
						getMaxZoomLevel() - 5 && _isPOIShowed)
					handler.sendEmptyMessage(REFRESH_POI);
			}
			
			// Any finger-up, including a plain tap, closes an open position balloon.
			if ((event.getAction() == MotionEvent.ACTION_UP) && (_overlayPosition != null) && _overlayPosition.IsBallonShowed())
			{								
				_overlayPosition.HideBallon();
			}
			
			if ((event.getAction() == MotionEvent.ACTION_UP) && (_overlayPOI != null) && _overlayPOI.IsBallonShowed())
			{								
				_overlayPOI.HideBallon();
				hidePOIPolygon();
			}
			
			// The superclass still receives every event, so panning and zooming keep working.
			return super.onTouchEvent(event);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			if(getZoomLevel() != oldZoomLevel)
			{
				if(getZoomLevel() > getMaxZoomLevel() - 5)
				{
					handler.sendEmptyMessage(SHOW_POI);					
					if(_isPOIShowed)
						handler.sendEmptyMessage(REFRESH_POI);
				}
				else
				{
					handler.sendEmptyMessage(HIDE_POI);
					// Set directly because drawing already runs on the UI thread, while the
					// overlay removal waits for its queued message.
					_viewShowPOI.setVisibility(View.INVISIBLE);
					if(_overlayPOI != null && _overlayPOI.IsBallonShowed())
					{
						_overlayPOI.HideBallon();
						hidePOIPolygon();
					}
					
				}
				// Recorded after handling, so the branches above run once per zoom change and not
				// on every frame.
				oldZoomLevel = getZoomLevel();
			}
		}
		
		
		/**
		 * Parses the POI's polygon into paths and replaces any earlier polygon overlay, so at most
		 * one polygon is on the map.
		 */
		public void ShowPOIPolygon(CPoi inputMapPOI)
		{
			List<CPolygonPath> polygonPaths = AppUIUtils.parserPolygon(inputMapPOI.getPolygon());
			if (_overlayPolygon != null)
			{
				_mvMap.getOverlays().remove(_overlayPolygon);
				_overlayPolygon = null;
			}
				
			_overlayPolygon = new CtrlPolygonOverlay(polygonPaths, _mvMap.getContext());
			_mvMap.getOverlays().add(_overlayPolygon);
		}
		
		public void hidePOIPolygon()
		{
			// Safe to call repeatedly; it does nothing when no polygon is shown.
			if(_overlayPolygon != null)
			{
				_mvMap.getOverlays().remove(_overlayPolygon);
				_overlayPolygon = null;
			}
		}
	}
}

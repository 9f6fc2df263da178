/*
 * Shows a scorecard list for the first selected vehicle, with one row per metric: a label, a
 * value, a rank and a coloured segmented bar. onCreate checks the shared application state, builds
 * the ordered list of metric types and attaches an adapter. For each row, the adapter's getView
 * either shows a spinner and starts a one-shot AsyncTask that fills the matching part of the
 * shared CVehicleReport, or draws the data that is already there. Each task calls
 * notifyDataSetChanged on the UI thread when it finishes, so getView runs again and the row moves
 * from spinner to data, or to blank on failure. Tapping a loaded row opens its detail activity.
 */
package com.briratro.android.ui.vehicle;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleReport;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that provides vehicle scorecard landing page.
 * 
 */
public class AtvVehicleScoreCard extends FmAbstractActivity{

	/**
	 * List that holds one row per entry of _vehcleReportTypes; it is given focus again in
	 * onResume.
	 */
	private ListView _listView;
	/**
	 * The adapter whose notifyDataSetChanged every update task calls when it finishes. It is
	 * created in onCreate before the list binds any row, and binding rows is the only thing that
	 * starts those tasks.
	 */
	private AdpVehicleReport _adpVehicleReport;
	/**
	 * Ordered row types, built once in onCreate. A list position is used as an index into this
	 * list by both getView and the click listener, so rows and click targets always match.
	 */
	private List<VehicleReportType> _vehcleReportTypes;
	/**
	 * Report object shared through the application. Background tasks fill its metric fields and
	 * fail flags, and getView reads them on the UI thread to choose between spinner, blank row and
	 * data.
	 */
	private CVehicleReport _vehicleReport;
	/**
	 * Action bar logo view; its click listener opens the home page.
	 */
	private View _viewLogoHomeButton;
	/**
	 * Per-metric guards, because getView runs many times for the same row (scrolling, layout,
	 * notifyDataSetChanged) and must not start a second fetch for a metric already loading.
	 * Nothing in this class clears them, so each metric is fetched at most once per activity
	 * instance.
	 */
	private boolean _updatingScoreCardEngineOn = false;
	private boolean _updatingScoreCardDistance = false;
	private boolean _updatingScoreCardIdling = false;
	private boolean _updatingScoreCardHighSpeed = false;
	private boolean _updatingScoreCardStops = false;
	private boolean _updatingScoreCardAverageSpeed = false;
	/**
	 * One guard serves both the SpeedSeverity and SpeedViolations rows, because both read the same
	 * SpeedSeverityAndViolations field and one task fills it for both.
	 */
	private boolean _updatingScoreCardSpeedSeverityAndViolations = false;
	// get data manager
	private CDataManager dataManager = null;
	
	/**
	 * Checks that the shared data is present before building any view. If a check fails it leaves
	 * early, so later setup never runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// log in case of exception
		try{
			super.onCreate(savedInstanceState);
			// The content view must be set before any findViewById call below, or those lookups
			// find nothing.
			setContentView(R.layout.page_vehicle_report);
			//before using dataManager make sure it is initialized and start point
			dataManager = CDataManager.getInstance(this.getApplicationContext());
			
			// determine if application data has been loaded. If not, return to login screen
			if(!((AppUIShareData)this.getApplication()).isDataLoaded()) {
				// Data not loaded yet: the login screen opens and this activity finishes. The
				// return skips every later step.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				finish();
				return;
			}
			// retrieve vehicle report and selected vehicles from application and check for null data
			if(((AppUIShareData)this.getApplication()).getVehicleReport() == null || 
				((AppUIShareData)this.getApplication()).getSelectedVehicles() == null ||
				((AppUIShareData)this.getApplication()).getSelectedVehicles().size() == 0 ||
				dataManager.getCompanyParameters() == null) {
				// A missing report, a null or empty selection, or missing company parameters
				// closes the screen with no message. getView later reads getCompanyParameters()
				// and selected vehicle 0 without checking, so these checks guard those reads.
				finish();
				return;
			}
			// get vehicle report from application object and store
			_vehicleReport = ((AppUIShareData)this.getApplication()).getVehicleReport();
			
			// configure action bar
			TextView tvActionBar = (TextView)this.findViewById(R.id.control_action_bar_label);
			// Action bar title for this page.
			tvActionBar.setText(this.getString(R.string.page_vehicle_report_action_bar));
			
			// display vehicle name
			TextView tvVehicleName = (TextView)this.findViewById(R.id.page_vhicle_report2_summary_vehicle);
			// Only the label of the first selected vehicle is shown, even when several are
			// selected.
			tvVehicleName.setText((((AppUIShareData)this.getApplication()).getSelectedVehicles().get(0)).getLabel());		
			
			// display vehicle report list center
			// create empty list depending on what type of data is available
			_vehcleReportTypes = new ArrayList<VehicleReportType>();
			// The order of the adds is the row order on screen: Idling, Distance, the optional
			// speed pair, Engine, Stops, HighSpeed, AverageSpeed. That gives 6 rows, or 8 when the
			// posted speed feature is on.
			_vehcleReportTypes.add(VehicleReportType.Idling);
			_vehcleReportTypes.add(VehicleReportType.Distance);
			
			// The two posted-speed rows are added only when the feature is on. Their fetch starts
			// only from getView for those rows, so with the feature off this screen never requests
			// that data.
			if (this.dataManager.isPostedSpeedFeatureEnabled()) {
				_vehcleReportTypes.add(VehicleReportType.SpeedSeverity);
				_vehcleReportTypes.add(VehicleReportType.SpeedViolations);
			}
			
			_vehcleReportTypes.add(VehicleReportType.Engine);
			_vehcleReportTypes.add(VehicleReportType.Stops);
			_vehcleReportTypes.add(VehicleReportType.HighSpeed);
			_vehcleReportTypes.add(VehicleReportType.AverageSpeed);	

			// retrieve list view control from display, create adapter and associate with list view, and set click event
			_listView = (ListView)this.findViewById(R.id.page_vhicle_report2_center);
			// The adapter has no state of its own; it reads the outer activity's list, report and
			// guard fields directly.
			_adpVehicleReport = new AdpVehicleReport();
			_listView.setAdapter(_adpVehicleReport);
			// Taps are handled by vehicleReportOnClickListener, which looks up the row type by
			// position.
			_listView.setOnItemClickListener(vehicleReportOnClickListener);
			
			// set pebble logo click event, which provides a quick link to the home page
			_viewLogoHomeButton = this.findViewById(R.id.control_action_bar_pebble);
			// Opens the home page without finishing this activity, so the scorecard stays on the
			// back stack.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvVehicleScoreCard.this, AtvHome.class);
					AtvVehicleScoreCard.this.startActivity(intent);
				}
			});
		}catch (Exception ex) {
			// Any exception during setup is logged and broadcast. The activity stays open with
			// whatever setup had finished before the throw.
			CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Moves focus back to the list each time the activity comes to the front.
		_listView.requestFocus();
	}
	
	/**
	 * Maps each position to a row type. getView does both the drawing and the lazy loading of each
	 * metric.
	 */
	private class AdpVehicleReport extends BaseAdapter {
				
		public AdpVehicleReport() {
		}

		public int getCount() {
			// Row count is 6 or 8, depending on the posted speed feature checked in onCreate.
			return _vehcleReportTypes.size();
		}

		public Object getItem(int position) {
			return _vehcleReportTypes.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position; the click listener uses position, not id.
			return position;
		}
		
		/**
		 * Draws one row. Every metric branch has three states: data null and no fail flag (spinner
		 * plus a one-time fetch), fail flag set (progress and report both hidden), or data present
		 * (text and bar widths).
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				// A recycled convertView may have been drawn for a different metric. For that
				// reason each branch sets every visibility, text, colour and bar width it relies
				// on, instead of trusting the row's previous state.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater)AtvVehicleScoreCard.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout)inflater.inflate(R.layout.page_vehicle_scorecard_item, null);
				}
                
                // Same position-to-type lookup the click listener uses.
                VehicleReportType type = _vehcleReportTypes.get(position);
				// Spinner area, shown while the metric's fetch is running.
				View viewProgress = convertView.findViewById(R.id.page_vehicle_scorecard_item_progress);
					
				// Holds the label, count, rank and bars; hidden while loading and after a failed
				// fetch.
				View viewReport = convertView.findViewById(R.id.page_vehicle_scorecard_item_report);
				TextView tvReport = (TextView)convertView.findViewById(R.id.page_vehicle_report_item_report);
				TextView tvCount = (TextView)convertView.findViewById(R.id.page_vehicle_report_item_count);
				TextView tvRank = (TextView)convertView.findViewById(R.id.page_vehicle_report_item_rank);

				RelativeLayout rlBar1 = (RelativeLayout)convertView.findViewById(R.id.page_vehicle_report_item_bar1);
				RelativeLayout rlBar2 = (RelativeLayout)convertView.findViewById(R.id.page_vehicle_report_item_bar2);
				// Bar3's width is zeroed on every bind, before the type branch, because only the
				// HighSpeed and SpeedSeverity branches set it. Without this, a row recycled from
				// one of those would keep a stale third segment in a two-bar row.
				RelativeLayout rlBar3 = (RelativeLayout)convertView.findViewById(R.id.page_vehicle_report_item_bar3);
				((RelativeLayout.LayoutParams)rlBar3.getLayoutParams()).width = 0;
				
				// Screen width in pixels. For example, a 1080 px wide screen with density 3.0
				// gives 1080 - (int)(3.0 * 20) = 1020 px for a full bar.
				Display display = ((WindowManager)AtvVehicleScoreCard.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				float density = AtvVehicleScoreCard.this.getResources().getDisplayMetrics().density;
				// full bar width is the screen width less a 20dp margin
				int scorecard_bar_width = display.getWidth() - (int)(density * 20);  

				// Engine-on row: time with the engine on, split into a part up to the company
				// limit and a part beyond it.
				if (type.equals(VehicleReportType.Engine)) {
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.EngineOnOff == null && !_vehicleReport.UpdateEngineOnOffFail) {
						// No data and no failure yet: the spinner shows while the fetch runs.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);

                        if(!_updatingScoreCardEngineOn) {
                            _updatingScoreCardEngineOn = true;
                            // The task runs updateEngineOnOff on the shared report off the UI
                            // thread, then refreshes the list. This branch is not entered again
                            // once the data or the fail flag is set.
                            new UpdateScoreCardEngineOnTask().execute(_vehicleReport);
                        }
					}else {
                        // A failed fetch leaves the field null with its fail flag set. Both
                        // progress and report are hidden, so the row stays blank instead of
                        // spinning forever.
                        if (_vehicleReport.UpdateEngineOnOffFail){
                            viewProgress.setVisibility(View.GONE);
                            viewReport.setVisibility(View.GONE);
                        }
                        else{
                            // Data present: the report area replaces the spinner.
                            viewProgress.setVisibility(View.GONE);
                            viewReport.setVisibility(View.VISIBLE);
                            //engine on
                            tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_engine_on));
                            // EngineOnPeriod is in minutes, which the date formatter turns into
                            // display text.
                            tvCount.setText("("+DateUtils.absoluteMinutesToFormattedString(_vehicleReport.EngineOnOff.EngineOnPeriod)+")");
                            tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this,_vehicleReport.EngineOnOff.EngineOnOffRank));
                            // this is bar layout
                            rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_green1);
                            // Bar1 (green) is the share up to the company limit and bar2 (red) the
                            // share beyond it. Colours are set on every bind because a recycled
                            // row may still carry the yellow or orange of a speed row.
                            rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_green2);
                            rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
                            rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
                            // scale bar width by percent
                            int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.EngineOnOff.EngineOnPercent);
                            // Bar1 and bar2 together fill totalBarWidth, which is the full width
                            // scaled by the metric's percent and truncated. For example, 1020 *
                            // 0.5 gives 510 px.
                            RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
                            RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
                            // Limit in seconds from the company parameters when that check is on.
                            // Otherwise it is Integer.MAX_VALUE, which after the division below is
                            // still far above any real period, so the whole bar stays green.
                            int allowEngineOnInSecond = (dataManager.getCompanyParameters().isEngineOnEnabled() ? dataManager.getCompanyParameters().ExcessivedEngineOn : Integer.MAX_VALUE);
                            // Turns seconds into whole minutes so the value can be compared with
                            // EngineOnPeriod. Integer division drops the remainder: 3600 gives 60,
                            // 90 gives 1.
                            int allowEngineOn = allowEngineOnInSecond == 0 ? 0 : allowEngineOnInSecond / 60; // minutes
                            // A period of zero or less draws an empty bar. This also keeps the
                            // division below from dividing by zero.
                            if (_vehicleReport.EngineOnOff.EngineOnPeriod > 0) {
                            	// EngineOnPeriod is minutes too.
                            	if (_vehicleReport.EngineOnOff.EngineOnPeriod >= allowEngineOn) {
                            		// Over the limit: bar1 gets limit/period of the width. With
                            		// limit 60, period 90 and total 510, bar1 = (int)(510 * 0.667)
                            		// = 340 and bar2 = 170. Taking bar2 as the remainder keeps the
                            		// sum exact despite truncation; a limit of 0 makes the whole
                            		// bar red.
                            		rlbparam1.width = (int)(totalBarWidth * (1.0f * allowEngineOn / _vehicleReport.EngineOnOff.EngineOnPeriod));
                                    rlbparam2.width = totalBarWidth - rlbparam1.width;
                            	}
                            	else {
                            		// Under the limit: the whole scaled bar is green and there is
                            		// no red part.
                            		rlbparam1.width = totalBarWidth;
                                    rlbparam2.width = 0;
                            	}
                            }
                            else {
                            	rlbparam1.width = 0;
                            	rlbparam2.width = 0;
                            }
                        }
                    }
				}else if (type.equals(VehicleReportType.Distance)) {
						
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.DistanceTravelled == null && !_vehicleReport.UpdateDistanceTraverlledFail) {
						// Distance row: same three states as the engine row, using the distance
						// fields and fail flag.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if(!_updatingScoreCardDistance) {
							_updatingScoreCardDistance = true;
							new UpdateScoreCardDistanceTask().execute(_vehicleReport);
						}
					}
					else {		
						if (_vehicleReport.UpdateDistanceTraverlledFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
							//Distance Travelled
							tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_distance_travelled));
							// Distance text comes from AppUIUtils.distanceToString, which does the
							// unit formatting.
							tvCount.setText("("+AppUIUtils.distanceToString(AtvVehicleScoreCard.this,_vehicleReport.DistanceTravelled.DistanceTravelled) + ")");
							tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.DistanceTravelled.DistanceTravelledRank));
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_green1);
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_green2);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
	                        // scale bar width by percent
	                        int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.DistanceTravelled.DistanceTravelledPercent);
	                        RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
	                        // The limit is a float here. When the check is off, Integer.MAX_VALUE
	                        // as a float is never reached, so the bar stays fully green.
	                        float allowDistance = (dataManager.getCompanyParameters().isDistanceTravelledEnabled() ? dataManager.getCompanyParameters().ExcessiveDailyMileage : (float) Integer.MAX_VALUE);
	                        if (_vehicleReport.DistanceTravelled.DistanceTravelled > 0) {
	                        	if (_vehicleReport.DistanceTravelled.DistanceTravelled >= allowDistance) {
	                        		// Over the limit: with limit 200, distance 250 and total 400,
	                        		// bar1 = (int)(400 * 0.8) = 320 and bar2 = 80.
	                        		rlbparam1.width = (int)(totalBarWidth * (1.0f * allowDistance / _vehicleReport.DistanceTravelled.DistanceTravelled));
	                                rlbparam2.width = totalBarWidth - rlbparam1.width;
	                        	}
	                        	else {
	                        		rlbparam1.width = totalBarWidth;
	                                rlbparam2.width = 0;
	                        	}
	                        }
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        }
						}
					}
				}else if (type.equals(VehicleReportType.Idling)) {
						
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.VehicleIdling == null && !_vehicleReport.UpdateVehicleIdlingFail) {
						// Idling row: same three states, using VehicleIdling and its fail flag.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if(!_updatingScoreCardIdling) {
							_updatingScoreCardIdling = true;
							new UpdateScoreCardIdlingTask().execute(_vehicleReport);
						}
					}
					else {
						if (_vehicleReport.UpdateVehicleIdlingFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
							tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_vehicle_idling));
							// VehicleIdlingPeriod goes through the minutes formatter, the same as
							// the engine period.
							tvCount.setText("("+DateUtils.absoluteMinutesToFormattedString(_vehicleReport.VehicleIdling.VehicleIdlingPeriod)+")");						
							tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.VehicleIdling.VehicleIdlingRank));
							rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_green1);
							rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_green2);
							rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
							rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
                        
							int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.VehicleIdling.VehicleIdlingPercent);
							RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
							RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
							// When the check is on, ExcessiveIdlingPerDay is divided by 60 so it
							// can be compared with the minutes period (1800 gives 30). When it is
							// off, Integer.MAX_VALUE is used without division.
							int allowIdling = dataManager.getCompanyParameters().isIdlingEnabled() ? (dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60) : Integer.MAX_VALUE;							
							if (_vehicleReport.VehicleIdling.VehicleIdlingPeriod > 0) {
								if (_vehicleReport.VehicleIdling.VehicleIdlingPeriod >= allowIdling) {
		                    		// Over the limit: with limit 30, period 45 and total 300, bar1
		                    		// = (int)(300 * 0.667) = 200 and bar2 = 100.
		                    		rlbparam1.width = (int)(totalBarWidth * (1.0f *allowIdling / _vehicleReport.VehicleIdling.VehicleIdlingPeriod));
		                            rlbparam2.width = totalBarWidth - rlbparam1.width;
		                    	}
		                    	else {
		                    		rlbparam1.width = totalBarWidth;
		                            rlbparam2.width = 0;
		                    	}
							}
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        }
						}
					}
				}else if (type.equals(VehicleReportType.HighSpeed)) {
						
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.HighSpeed == null && !_vehicleReport.UpdateHighSpeedFail) {
						// High speed row: the one row here besides speed severity that uses all
						// three bar segments.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if(!_updatingScoreCardHighSpeed) {
							_updatingScoreCardHighSpeed = true;
							new UpdateScoreCardHighSpeedTask().execute(_vehicleReport);
						}
					}
					else {
						if (_vehicleReport.UpdateHighSpeedFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
	                        //OverspeedInstances
	                        tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_high_speed));
	                        // The count shown is the sum of the three high-speed counts.
	                        tvCount.setText("("+String.valueOf(_vehicleReport.HighSpeed.HighSpeedCount1 + _vehicleReport.HighSpeed.HighSpeedCount2 + _vehicleReport.HighSpeed.HighSpeedCount3)+")");
	                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.HighSpeed.HighSpeedRank));
	                        // Yellow, orange and red segments, one for each of HighSpeedCount1, 2
	                        // and 3.
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_yellow1);
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_yellow2);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_orange1);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_orange2);
	                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
	                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
	                        int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.HighSpeed.HighSpeedPercent);
	                        RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam3 = (RelativeLayout.LayoutParams)rlBar3.getLayoutParams();
	                        // A total of zero draws empty segments and keeps the divisions below
	                        // from dividing by zero.
	                        int totalNumber = _vehicleReport.HighSpeed.HighSpeedCount1 + _vehicleReport.HighSpeed.HighSpeedCount2 + _vehicleReport.HighSpeed.HighSpeedCount3;
	                        if (totalNumber > 0) {
	                        	// split bar width by each count's share of the total
	                        	rlbparam1.width = (int)(totalBarWidth * (_vehicleReport.HighSpeed.HighSpeedCount1 * 1.0f / totalNumber));
	                            rlbparam2.width = (int)(totalBarWidth * (_vehicleReport.HighSpeed.HighSpeedCount2 * 1.0f / totalNumber));
	                            // Bar3 is the remainder, so it takes up the pixels lost when the
	                            // other two are truncated.
	                            rlbparam3.width = totalBarWidth - rlbparam1.width - rlbparam2.width;
	                        }
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        	rlbparam3.width = 0;
	                        }
						}
					}
				}else if (type.equals(VehicleReportType.Stops)) {
						
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.NoOfStops == null && !_vehicleReport.UpdateNoOfStopsFail) {
						// Stops row: same three states, using NoOfStops and its fail flag.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if(!_updatingScoreCardStops) {
							_updatingScoreCardStops = true;
							new UpdateScoreCardStopsTask().execute(_vehicleReport);
						}
					}
					else {
						if (_vehicleReport.UpdateNoOfStopsFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
	                        //Number of Stops
	                        tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_no_of_stops));
	                        tvCount.setText("("+String.valueOf(_vehicleReport.NoOfStops.NoOfStops)+")");
	                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.NoOfStops.NoOfStopsRank));
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_green1);
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_green2);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
                        
	                        int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.NoOfStops.NoOfStopsPercent);
	                        RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
	                        // The limit is AverageNoOfStop when the stop check is on; otherwise it
	                        // is Integer.MAX_VALUE, which no count reaches.
	                        int allowStops = dataManager.getCompanyParameters().isNumberOfStopEnabled() ? dataManager.getCompanyParameters().AverageNoOfStop : Integer.MAX_VALUE;
	                        if (_vehicleReport.NoOfStops.NoOfStops > 0) {
	                        	if (_vehicleReport.NoOfStops.NoOfStops >= allowStops) {
	                        		// Over the limit: with limit 10, 12 stops and total 600, bar1
	                        		// = (int)(600 * 0.833) = 500 and bar2 = 100.
	                        		rlbparam1.width = (int)(totalBarWidth * (1.0f * allowStops / _vehicleReport.NoOfStops.NoOfStops));
	                                rlbparam2.width = totalBarWidth - rlbparam1.width;
	                        	}
	                        	else {
	                        		rlbparam1.width = totalBarWidth;
	                                rlbparam2.width = 0;
	                        	}
	                        }
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        }
						}
					}
				}else if (type.equals(VehicleReportType.AverageSpeed)) {
		
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.AverageSpeed == null && !_vehicleReport.UpdateAverageSpeedFail) {
						// Average speed row: same three states, using the AverageSpeed fields and
						// fail flag.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if(!_updatingScoreCardAverageSpeed) {
							_updatingScoreCardAverageSpeed = true;
							new UpdateScoreCardAverageSpeedTask().execute(_vehicleReport);
						}
					}
					else {
						if (_vehicleReport.UpdateAverageSpeedFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
	                        //AverageSpeed
	                        tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_average_speed));
	                        // Speed text comes from AppUIUtils.speedToString, which does the unit
	                        // formatting.
	                        tvCount.setText("("+AppUIUtils.speedToString(AtvVehicleScoreCard.this,_vehicleReport.AverageSpeed.AverageSpeed)+")");
	                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.AverageSpeed.AverageSpeedRank));
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_green1);
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_green2);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
	                        int totalBarWidth= (int)(scorecard_bar_width * _vehicleReport.AverageSpeed.AverageSpeedPercent);
	                        RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
	                        // The limit is a float, like distance; when the check is off,
	                        // Integer.MAX_VALUE keeps the bar fully green.
	                        float allowAvgSpeed = (dataManager.getCompanyParameters().isAverageSpeedEnabled() ? dataManager.getCompanyParameters().ExcessiveAverageSpeed : (float) Integer.MAX_VALUE);
	                        if (_vehicleReport.AverageSpeed.AverageSpeed > 0) {
	                        	if (_vehicleReport.AverageSpeed.AverageSpeed >= allowAvgSpeed) {
	                        		// Over the limit: with limit 80, speed 100 and total 400, bar1
	                        		// = (int)(400 * 0.8) = 320 and bar2 = 80.
	                        		rlbparam1.width = (int)(totalBarWidth * (1.0f * allowAvgSpeed / _vehicleReport.AverageSpeed.AverageSpeed));
	                                rlbparam2.width = totalBarWidth - rlbparam1. width;
	                        	}
	                        	else {
	                        		rlbparam1.width = totalBarWidth;
	                                rlbparam2.width = 0;
	                        	}
	                        }
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        }
						}
					}
				}else if (type.equals(VehicleReportType.SpeedSeverity)) {
					
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.SpeedSeverityAndViolations == null && !_vehicleReport.UpdateSpeedSeverityAndViolationsFail) {
						// Speed severity row. It shares the data field, fail flag and fetch guard
						// with the violations row, so whichever of the two binds first starts the
						// single task.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if (!_updatingScoreCardSpeedSeverityAndViolations) {
							_updatingScoreCardSpeedSeverityAndViolations = true;
							new UpdateScoreCardSpeedSeverityAndViolationsTask().execute(_vehicleReport);
						}
					}
					else {
						if (_vehicleReport.UpdateSpeedSeverityAndViolationsFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
	                        //Speed severity
	                        tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_speed_severity));
	                        // The count shown is the sum of the three posted-speed counts.
	                        tvCount.setText("("+String.valueOf(_vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1 + _vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2 + _vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount3)+")");
	                        // Rank and Percent are shared by the severity and violations rows, so
	                        // both show the same rank and overall bar length.
	                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.SpeedSeverityAndViolations.Rank));
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_yellow1);
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_yellow2);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_orange1);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_orange2);
	                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
	                        rlBar3.findViewById(R.id.page_vehicle_report_item_bar3_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
	                        int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.SpeedSeverityAndViolations.Percent);
	                        RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam3 = (RelativeLayout.LayoutParams)rlBar3.getLayoutParams();
	                        int totalNumber = _vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1 + _vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2 + _vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount3;
	                        // A total of zero draws empty segments, as in the high speed row.
	                        if (totalNumber > 0) {
	                        	// split bar width by each count's share of the total
	                        	rlbparam1.width = (int)(totalBarWidth * (_vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1 * 1.0f / totalNumber));
	                            rlbparam2.width = (int)(totalBarWidth * (_vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2 * 1.0f / totalNumber));
	                            rlbparam3.width = totalBarWidth - rlbparam1.width - rlbparam2.width;
	                        }
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        	rlbparam3.width = 0;
	                        }
						}
					}
				}else if (type.equals(VehicleReportType.SpeedViolations)) {
					
					// if data has not yet been retrieved, start progress bar animation 
					// and start background thread to retrieve and assign data
					if (_vehicleReport.SpeedSeverityAndViolations == null && !_vehicleReport.UpdateSpeedSeverityAndViolationsFail) {
						// Violations row. If the severity row already started the shared fetch,
						// the guard is set, so this row only shows its spinner until the same
						// refresh fills both rows.
						viewProgress.setVisibility(View.VISIBLE);
						viewReport.setVisibility(View.GONE);
						if (!_updatingScoreCardSpeedSeverityAndViolations) {
							_updatingScoreCardSpeedSeverityAndViolations = true;
							new UpdateScoreCardSpeedSeverityAndViolationsTask().execute(_vehicleReport);
						}
					}
					else {
						if (_vehicleReport.UpdateSpeedSeverityAndViolationsFail) {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.GONE);
						}
						else {
							viewProgress.setVisibility(View.GONE);
							viewReport.setVisibility(View.VISIBLE);
	                        tvReport.setText(AtvVehicleScoreCard.this.getString(R.string.page_vehicle_report_speed_violations));
	                        // The count shown is the single SpeedViolations figure, not the sum of
	                        // the posted-speed counts.
	                        tvCount.setText("("+String.valueOf(_vehicleReport.SpeedSeverityAndViolations.SpeedViolations)+")");
	                        tvRank.setText(AppUIUtils.GetScoreCardRankDisplay(AtvVehicleScoreCard.this, _vehicleReport.SpeedSeverityAndViolations.Rank));
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_up).setBackgroundResource(R.drawable.control_bar_inner_green1);
	                        rlBar1.findViewById(R.id.page_vehicle_report_item_bar1_down).setBackgroundResource(R.drawable.control_bar_inner_green2);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_up).setBackgroundResource(R.drawable.control_bar_inner_red1);
	                        rlBar2.findViewById(R.id.page_vehicle_report_item_bar2_down).setBackgroundResource(R.drawable.control_bar_inner_red2);
	                        
	                        int totalBarWidth = (int)(scorecard_bar_width * _vehicleReport.SpeedSeverityAndViolations.Percent);
	                        RelativeLayout.LayoutParams rlbparam1 = (RelativeLayout.LayoutParams)rlBar1.getLayoutParams();
	                        RelativeLayout.LayoutParams rlbparam2 = (RelativeLayout.LayoutParams)rlBar2.getLayoutParams();
	                        // The limit comes from getInrixSpeedViolations() when the violations
	                        // check is on; otherwise Integer.MAX_VALUE.
	                        int allowSpeedViolations = dataManager.getCompanyParameters().isSpeedViolationsEnabled() ? dataManager.getCompanyParameters().getInrixSpeedViolations() : Integer.MAX_VALUE;
	                        if (_vehicleReport.SpeedSeverityAndViolations.SpeedViolations > 0) {
	                        	if (_vehicleReport.SpeedSeverityAndViolations.SpeedViolations >= allowSpeedViolations) {
	                        		// Over the limit: with limit 5, 8 violations and total 400,
	                        		// bar1 = (int)(400 * 0.625) = 250 and bar2 = 150.
	                        		rlbparam1.width = (int)(totalBarWidth * (1.0f * allowSpeedViolations / _vehicleReport.SpeedSeverityAndViolations.SpeedViolations));
	                                rlbparam2.width = totalBarWidth - rlbparam1.width;
	                        	}
	                        	else {
	                        		rlbparam1.width = totalBarWidth;
	                                rlbparam2.width = 0;
	                        	}
	                        }
	                        else {
	                        	rlbparam1.width = 0;
	                        	rlbparam2.width = 0;
	                        }
						}
					}
				}
			}catch (Exception ex) {
				// An exception while drawing one row is logged and broadcast, and the row view is
				// still returned, possibly only partly updated.
				CLogger.getInstance(AtvVehicleScoreCard.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvVehicleScoreCard.this.getApplicationContext(), true, this.getClass().getName());	
			}	
			return convertView;
		} // getView
	}

	/**
	 * Row keys only. Declaration order has no effect on screen, because row order comes from the
	 * list built in onCreate.
	 */
	private enum VehicleReportType {Engine, Distance, Idling, HighSpeed, Stops, AverageSpeed, SpeedSeverity, SpeedViolations}

	/**
	 * Each update task takes the shared report as its vararg, fills one metric on a background
	 * thread, then refreshes the list on the UI thread. The refresh makes getView redraw the rows,
	 * which now find the data or a fail flag.
	 */
	private class UpdateScoreCardEngineOnTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				// The report is written here, off the UI thread, and read by getView on the UI
				// thread after onPostExecute.
				report.updateEngineOnOff(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			// Redraws the rows, so the engine row leaves its spinner.
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills DistanceTravelled (or its fail flag) in the background, then refreshes the list.
	 */
	private class UpdateScoreCardDistanceTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				report.updateDistanceTravelled(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {			
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills VehicleIdling (or its fail flag) in the background, then refreshes the list.
	 */
	private class UpdateScoreCardIdlingTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				report.updateVehicleIdling(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills HighSpeed (or its fail flag) in the background, then refreshes the list.
	 */
	private class UpdateScoreCardHighSpeedTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				report.updateHighSpeed(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills NoOfStops (or its fail flag) in the background, then refreshes the list.
	 */
	private class UpdateScoreCardStopsTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				report.updateNoOfStops(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fills AverageSpeed (or its fail flag) in the background, then refreshes the list.
	 */
	private class UpdateScoreCardAverageSpeedTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				report.updateAverageSpeed(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	
	/**
	 * One update fills SpeedSeverityAndViolations, which both speed rows read.
	 */
	private class UpdateScoreCardSpeedSeverityAndViolationsTask extends AsyncTask<CVehicleReport, Void, Void> {
		protected Void doInBackground(CVehicleReport... parms) {
			for(CVehicleReport report : parms) {
				report.updateSpeedSeverityAndViolation(AtvVehicleScoreCard.this.getApplicationContext());
			}
			return null;
		}
		protected void onPostExecute(Void result) {
			// A single refresh redraws both speed rows, so neither needs a task of its own.
			_adpVehicleReport.notifyDataSetChanged();
		}
	}
	

	/**
	 * Opens the detail screen for a tapped row, but only once that row's data is loaded. Taps on
	 * rows still loading or whose fetch failed do nothing.
	 */
	private AdapterView.OnItemClickListener vehicleReportOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				// Position maps to the same list the adapter uses, so the tapped type matches the
				// row drawn there.
				VehicleReportType type = _vehcleReportTypes.get(position);
				
				if (type.equals(VehicleReportType.Engine)) {
					if (_vehicleReport.EngineOnOff != null) {
						// The intent carries no extras; only the target class depends on the row
						// type.
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportEngine.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.Distance)) {
					if (_vehicleReport.DistanceTravelled != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportDistance.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.Idling)) {
					if (_vehicleReport.VehicleIdling != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportIdling.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.HighSpeed)) {
					if (_vehicleReport.HighSpeed != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportHighSpeed.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.Stops)) {
					if (_vehicleReport.NoOfStops != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportStops.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.AverageSpeed)) {
					if (_vehicleReport.AverageSpeed != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportAverageSpeed.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.SpeedSeverity)) {
					// Both speed rows check the same shared field but open different detail
					// activities.
					if (_vehicleReport.SpeedSeverityAndViolations != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportSpeedSeverity.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}else if (type.equals(VehicleReportType.SpeedViolations)) {
					if (_vehicleReport.SpeedSeverityAndViolations != null) {
						Intent intent = new Intent();
						intent.setClass(AtvVehicleScoreCard.this, AtvVehicleReportSpeedViolations.class);
						AtvVehicleScoreCard.this.startActivity(intent);
					}
				}
			}catch (Exception ex) {
				// An exception while opening a detail screen is logged and broadcast, and the
				// scorecard stays as it is.
				CLogger.getInstance(AtvVehicleScoreCard.this.getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvVehicleScoreCard.this.getApplicationContext(), true, this.getClass().getName());	
			}
		}
	};
}

/*
 * Shows a high-speed dashboard with two parts: a pie gauge of three speed bands, and a two-page
 * flipper of stacked bars per vehicle. Touching a bar or its label opens a popup with that
 * vehicle's counts. onCreate checks that app data and company parameters are loaded and wires the
 * views and listeners. It then either draws the data manager's current data at once, or starts the
 * update service and shows the progress view. The service's broadcast reaches a receiver that is
 * registered only between onResume and onPause; the receiver posts success or failure to the
 * handler, which re-reads the data manager and calls populate to fill the gauge and then the bars.
 * Orientation changes swap the portrait and landscape views and dismiss any open popup, while
 * swipes and arrow clicks move the flipper and keep the arrows in step.
 */
package com.briratro.android.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardHighSpeed;
import com.briratro.android.data.model.CReportItemHighSpeed;
import com.briratro.android.service.SvcUpdateDashboardHighSpeed;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.control.CtrlPie;
import com.briratro.android.ui.control.CtrlPieItem;
import com.briratro.android.ui.control.CtrlQuickAction;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * High speed dashboard page.
 * 
 */
public class AtvDashboardHighSpeed extends FmAbstractActivity {
	/**
	 * Assigned in onCreate, then read again by the handler, both populate methods and the popup
	 * whenever fresh data or company parameters are needed.
	 */
	private CDataManager dataManager = null;
	
	/**
	 * Matches the action the update service broadcasts on; the receiver is registered with it only
	 * while the page is resumed, so broadcasts sent while paused are not seen here.
	 */
	private IntentFilter dashboardHighSpeedFilter = new IntentFilter("com.briratro.android." +
		"service.SvcUpdateDashboardHighSpeed");
	
	/**
	 * Message codes posted to the handler; the handler treats any code other than REPORT_SUCCESS,
	 * or success with no data, as a failure.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;
	
	/**
	 * Replaced by the handler on every message and indexed by the touch listener to find the
	 * touched vehicle's item.
	 */
	private CDashboardHighSpeed _dashboardHighSpeed; // to populate report view
	/**
	 * Set by the touch listener just before the popup is built, because the popup's onCreate reads
	 * this field rather than receiving the item.
	 */
	private CReportItemHighSpeed _focusedHighSpeed; // for creating quick action
	/**
	 * Only switchOrientation dismisses it and sets it back to null.
	 */
	private CQADashboardHighSpeed _cqaDashboardHighSpeed; // quick action to display speeds when bar or label is touched
	/**
	 * Filled in onCreate with page one's labels and then page two's, so index i pairs with rlBars
	 * index i and with item i of the high-speed list.
	 */
	private List<TextView> tvLabels;	// labels are clickable
	private List<RelativeLayout> rlBars;
	// control regular portion of screen
	private View _viewPortrait;
	private View _viewLandscape;
	// holds center of screen
	private RelativeLayout _rlPageCenter;
	private ViewFlipper _vfCenter;
	/**
	 * Y of the last ACTION_DOWN in the touched view's coordinates; compared with the ACTION_UP Y
	 * to detect a vertical swipe.
	 */
	private float _startY; // for swipes
	/**
	 * Becomes true at the first pause and stays true, so onResume can tell a return to the page
	 * from the first start.
	 */
	private boolean _wasPaused = false;
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;
	private TextView _tvSpeed1Value;
	private TextView _tvSpeed1Label;
	private TextView _tvSpeed2Value;
	private TextView _tvSpeed2Label;
	private TextView _tvSpeed3Value;
	private TextView _tvSpeed3Label;
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	// bottom-most labels
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvValueLabel;
	private TextView _tvVehicleCount;
	private TextView _tvKeyLow;
	private TextView _tvKeyMed;
	private TextView _tvKeyHigh;
	// description
	private TextView _tvDescription;
	// action bar (used as header)
	private TextView _tvActionBar;
	private View _viewActionBarOrientation;
	private View _viewActionBarProgress;
	private View _viewLogoHomeButton;
	
	/**
	 * Called when the activity handles the change itself instead of being recreated, so the
	 * existing views stay and only their visibility and the header text are switched.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// switch portions of screen for portrait / landscape
		switchOrientation();
	}
	
	/**
	 * The whole setup sits in one try block, so any failure is logged and sent as an exception
	 * broadcast instead of crashing the page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.page_dashboard_highspeed);
			
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// if application data not loaded, go to login page
			if ( ! ((AppUIShareData)getApplication()).isDataLoaded() ) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			
			// check for null company parameters
			if (dataManager.getCompanyParameters() == null) {
				// Finishes without opening another page; every populate path reads SpeedThresholds
				// from these parameters, so it cannot run without them.
				finish();
				return;
			}
			
			// retrieve data
			_dashboardHighSpeed = dataManager.getDashboardHighSpeed();
			
			// Get view references:
			
			// controls that change based on portrait / landscape
			_tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			// switchOrientation reads the action bar label and both of these views, so all three
			// must be found before it is called.
			_viewPortrait = findViewById(R.id.page_dashboard_highspeed_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_highspeed_landscape);
			
			// for show / hide as appropriate when portrait and landscape modes
			switchOrientation();

			// gauge area label references
			_tvSpeed1Value = (TextView) findViewById(R.id.page_dashboard_yellow_value);
			_tvSpeed1Label = (TextView) findViewById(R.id.page_dashboard_yellow_label);
			_tvSpeed2Value = (TextView) findViewById(R.id.page_dashboard_orange_value);
			_tvSpeed2Label = (TextView) findViewById(R.id.page_dashboard_orange_label);
			_tvSpeed3Value = (TextView) findViewById(R.id.page_dashboard_red_value);
			_tvSpeed3Label = (TextView) findViewById(R.id.page_dashboard_red_label);
			// pie containers
			_llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);
			// bottom-most label refers
			_tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView) findViewById(R.id.page_dashboard_value_label);
			_tvDescription = (TextView) findViewById(R.id.page_dashboard_description);
			
			// create the inner white pie
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			// A single white item takes the whole inner pie; the coloured bands belong to the
			// outer pie that populateGaugeView rebuilds.
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.rgb(0xFF, 0xFF, 0xFF);
			// inner pie covers entire area based on percent specified
			whitePieItem.Percent = 1F;
			innerPieItems.add(whitePieItem);
			CtrlPie whitePie = new CtrlPie(this, innerPieItems, false);
			_llPieInnerView.addView(whitePie);

			// center of screen, holds the bars
			_rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_highspeed_center); 
			// The center area and the flipper share one listener with the labels and bars, so a
			// swipe's start and end are compared through the same _startY.
			_rlPageCenter.setOnTouchListener(viewTouchListener); // to handle swipes
			// ViewFlipper contains the pages of the center area
			_vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_highspeed_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);
				
			// reference for report area 
			_tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_vehicle_count);
			_tvKeyLow = (TextView) findViewById(R.id.control_dashboard_key_low);
			_tvKeyMed = (TextView) findViewById(R.id.control_dashboard_key_med);
			_tvKeyHigh = (TextView) findViewById(R.id.control_dashboard_key_high);
			// tvLabels holds speed label references, rlBars holds speed bar references
			tvLabels = new ArrayList<TextView>(); 
			rlBars = new ArrayList<RelativeLayout>();
			
			// locate label areas
			LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_label_area);
			
			// locate bar areas
			LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);
			
			// construct the list of labels that are clickable
			for (int i = 0; i < llLabelArea1.getChildCount(); i++) {
				TextView tvLabel = (TextView) llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
			for (int i = 0; i < llLabelArea2.getChildCount(); i++) {
				TextView tvLabel = (TextView) llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
			
			// construct the list of bars that are clickable
			for (int i = 0; i < llBarArea1.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
			for (int i = 0; i < llBarArea2.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
			
			// orientation switch button on action bar
			_viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
			// The button is made visible here and its click requests the opposite orientation.
			_viewActionBarOrientation.setVisibility(View.VISIBLE);
			_viewActionBarOrientation.setOnClickListener(actionBarButtonOnClickListener);
			((ImageView) findViewById(R.id.control_action_bar_button1_image))
				.setImageResource(R.drawable.ico_control_action_bar_orientation);
			// progress bar for action bar
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			
			// if data is not loaded, get it
			if (dataManager.isHighSpeedDataNotLoadedOrExpired())	{
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardHighSpeed.class));
				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			}
			// if data is available, show it
			else {
				// Data already present is drawn straight away without starting the service.
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardHighSpeed);
			}
			
			// arrows for up and down page navigation
			_ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_highspeed_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);
			_ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_highspeed_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);
			// Runs after both arrows are found; it sets their visibility for whichever flipper
			// child is displayed now.
			switchArrows();
			
			// Home button to display the Home page
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Opens the home page without finishing this one.
			_viewLogoHomeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvDashboardHighSpeed.this, AtvHome.class);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			// Errors are logged, then reported through the shared exception broadcast for this
			// class.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this, true, getClass().getName());
		}
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Registered before the check below, so a broadcast that arrives after the check is still
		// caught.
		this.registerReceiver(refreshDashboardHighSpeed, dashboardHighSpeedFilter);
		// the load may have ended while the page was paused
		if (_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE) {
			if (dataManager.isHighSpeedDataNotLoadedOrExpired()) {
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardHighSpeed.class));
			} else {
				handler.sendEmptyMessage(REPORT_SUCCESS);
			}
		}
	}

	@Override
	protected void onPause() {		
		super.onPause();
		// Pairs with the registerReceiver call in onResume; every later resume counts as a return
		// because _wasPaused stays set.
		unregisterReceiver(refreshDashboardHighSpeed);
		_wasPaused = true;
	}
	
	// receive for dashboard data updates
	private final BroadcastReceiver refreshDashboardHighSpeed = new BroadcastReceiver() {
		// Acts only when the delivering context is this activity. The result comes from a boolean
		// extra keyed by the service class name plus ".IsSuccess"; a missing extra counts as
		// failure.
		public void onReceive(Context context, Intent intent) {
			if (context == AtvDashboardHighSpeed.this) {
				boolean isSuccess = intent.getBooleanExtra(SvcUpdateDashboardHighSpeed.class
						.getName() + ".IsSuccess", false);
				handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);	
			}
		}
	};
	
	// handler to process the broadcast message from service
	private final Handler handler = new Handler() {
		// The data is re-read for failure codes too, and the progress view is hidden in both
		// branches, so each message ends the pending-load state.
		@Override
		public void handleMessage(Message msg) {
			// if successful, data manager will have fresh data
			_dashboardHighSpeed = dataManager.getDashboardHighSpeed();
			// Success with null data still shows the error dialog, so populate never receives null
			// from here.
			if ((msg.what == REPORT_SUCCESS) && (_dashboardHighSpeed != null)) {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardHighSpeed);
			}
			// show error dialog if load fails
			else {
				AppUIUtils.showErrorDialog(AtvDashboardHighSpeed.this,
						getString(R.string.report_data_load_error));
			}
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};
	
	// load screen elements
	private void populate(CDashboardHighSpeed dashboardHighSpeed) {
		// Gauge first, then bars; each half has its own try/catch, so a failure while drawing the
		// gauge does not stop the bars.
		populateGaugeView(dashboardHighSpeed);
		populateBarView(dashboardHighSpeed);  
	}
	
	// populate the dynamic controls of the bar portion
	private void populateBarView(CDashboardHighSpeed dashboardHighSpeed) {
		// Band counts are summed per vehicle; the largest sum scales every bar, so the busiest
		// vehicle fills its full bar width.
		try {
			// list of bar data items
			List<CReportItemHighSpeed> reportItemHighSpeeds = dashboardHighSpeed.HighSpeedList;
			
			// bar chart data point with max events
			int maxHighSpeed = 1; // 1 to avoid divide by zero issues
			// Vehicles with band counts (2,3,5) and (1,1,1) give sums 10 and 3, so the max is 10;
			// with an empty list or all-zero counts it stays 1.
			for (CReportItemHighSpeed reportItemHighSpeed : reportItemHighSpeeds) {
				if ((reportItemHighSpeed.HighSpeedCount1 + reportItemHighSpeed.HighSpeedCount2 + 
						reportItemHighSpeed.HighSpeedCount3) > maxHighSpeed) {
					maxHighSpeed = reportItemHighSpeed.HighSpeedCount1 + reportItemHighSpeed.HighSpeedCount2 + 
						reportItemHighSpeed.HighSpeedCount3;
				}
			}
			
			// vehicle count
			if (dashboardHighSpeed.VehicleAmount > 0) {
				// More than one vehicle uses the plural string and exactly one the singular;
				// [NUMBER] in the chosen string becomes the count, and zero or less shows the
				// no-data text.
				String activeVehicle = dashboardHighSpeed.VehicleAmount > 1
						? getString(R.string.page_dashboard_xxx_active_vehicles)
						: getString(R.string.page_dashboard_xxx_active_vehicle);
				activeVehicle = activeVehicle.replace("[NUMBER]", String.valueOf(dashboardHighSpeed.VehicleAmount));
				_tvVehicleCount.setText(activeVehicle);
			} else {
				_tvVehicleCount.setText(R.string.page_dashboard_no_data_available);
			}
			
			// key labels
			String k1Label, k2Label, k3Label;
			
			// SpeedThresholds equal to 1 selects the high-speed threshold labels, and any other
			// value selects the low-speed ones; the gauge and the popup use the same rule.
			if (dataManager.getCompanyParameters().SpeedThresholds == 1) {
				k1Label = AppUIUtils.getHighSpeedThreshold1(this);
				k2Label = AppUIUtils.getHighSpeedThreshold2(this);
				k3Label = AppUIUtils.getHighSpeedThreshold3(this);
			} else {
				k1Label = AppUIUtils.getLowSpeedThreshold1(this);
				k2Label = AppUIUtils.getLowSpeedThreshold2(this);
				k3Label = AppUIUtils.getLowSpeedThreshold3(this);
			}

			_tvKeyLow.setText(k1Label);
			_tvKeyMed.setText(k2Label);
			_tvKeyHigh.setText(k3Label);
			
			// hide any unused bars
			for (RelativeLayout rlBar : rlBars) {
				// All bars are hidden first so that bars left from an earlier, longer list do not
				// stay visible; only the first size() bars are shown again below.
				rlBar.setVisibility(View.INVISIBLE);
			}

			
			// for each report item
			for (int i = 0; i < reportItemHighSpeeds.size(); i++) {
				// Item i fills label i and bar i. A list longer than the label or bar lists throws
				// and ends in the catch below, and the bars already filled keep their new values.
				CReportItemHighSpeed reportItemHighSpeed = reportItemHighSpeeds.get(i);
				TextView tvLabel = tvLabels.get(i);
				RelativeLayout rlBar = rlBars.get(i);
				
				rlBar.setVisibility(View.VISIBLE);
				
				tvLabel.setText(reportItemHighSpeed.VehicleLabel);
				TextView rlText = ((TextView)rlBar.findViewById(R.id.control_dashboard_highspeed_bar_speed_text));
				// The number on the bar is the vehicle's total across all three bands.
				rlText.setText(String.valueOf(reportItemHighSpeed.HighSpeedCount1 + 
						reportItemHighSpeed.HighSpeedCount2 + reportItemHighSpeed.HighSpeedCount3));
				
				// highspeed1
				RelativeLayout rlSpeed1 = (RelativeLayout)rlBar.findViewById(R.id.control_dashboard_highspeed_bar_speed1);
				RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)rlSpeed1.getLayoutParams();
				// Each segment width is the bar's layout width times its count over maxHighSpeed,
				// truncated to int. With a 200 px bar and max 10, counts (2,3,5) give 40, 60 and
				// 100 px, filling the bar, and counts (1,1,1) give 20 px each.
				layoutParams1.width = (int)(rlBar.getLayoutParams().width 
					* (reportItemHighSpeed.HighSpeedCount1 * 1.0F / maxHighSpeed));
				
				// highspeed2
				RelativeLayout rlSpeed2 = (RelativeLayout)rlBar.findViewById(R.id.control_dashboard_highspeed_bar_speed2);
				RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)rlSpeed2.getLayoutParams();
				layoutParams2.width = (int)(rlBar.getLayoutParams().width 
					* (reportItemHighSpeed.HighSpeedCount2 * 1.0F / maxHighSpeed));
				
				// highspeed3
				RelativeLayout rlSpeed3 = (RelativeLayout)rlBar.findViewById(R.id.control_dashboard_highspeed_bar_speed3);
				RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams)rlSpeed3.getLayoutParams();
				layoutParams3.width = (int)(rlBar.getLayoutParams().width 
					* (reportItemHighSpeed.HighSpeedCount3 * 1.0F / maxHighSpeed));
			}
		} catch (Exception e) {
			// Logged and broadcast like the other handlers; populateGaugeView has already run by
			// this point.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this, true, getClass().getName());
		}
	}
	
	// populate the dynamic controls of the gauge portion
	private void populateGaugeView(CDashboardHighSpeed dashboardHighSpeed) {
		// The pie slices, value labels and description are all rebuilt from the passed data on
		// every call.
		try {
			// retrieve weights for each speed
			float weightHighSpeed1;
			float weightHighSpeed2;
			float weightHighSpeed3;    
			
			// highspeed is auto scaled to 50%
			float percent = 0.5f;
			
			// pie chart data for percentages
			int totalHighSpeed = dashboardHighSpeed.HighSpeed1 + dashboardHighSpeed.HighSpeed2 + dashboardHighSpeed.HighSpeed3;

			// for the pie chart, auto-scale quantities to 50%
			
			if (totalHighSpeed == 0) {
				// no events, so all slices are empty
				weightHighSpeed1 = 0F;
				weightHighSpeed2 = 0F;
				weightHighSpeed3 = 0F;
			} else {
				// Each band's share of the total is halved, so the three weights sum to 0.5:
				// counts 2, 3 and 5 give 0.1, 0.15 and 0.25. The zero branch above avoids dividing
				// by zero when no events exist.
				weightHighSpeed1 = dashboardHighSpeed.HighSpeed1 * percent / totalHighSpeed;
				weightHighSpeed2 = dashboardHighSpeed.HighSpeed2 * percent / totalHighSpeed;
				weightHighSpeed3 = dashboardHighSpeed.HighSpeed3 * percent / totalHighSpeed;
			}
						
			// create outer pie control
			List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem outerPieItem;
			// yellowish-orange
			outerPieItem = new CtrlPieItem();
			// Slices are added in band order 1, 2, 3, the same order as the speed value labels and
			// key labels below.
			outerPieItem.Color = Color.rgb(0xFF, 0xCC, 0x00);
			outerPieItem.Percent = weightHighSpeed1;
			outerPieItems.add(outerPieItem);
			// orange
			outerPieItem = new CtrlPieItem();
			outerPieItem.Color = Color.rgb(0xFF, 0x99, 0x00);
			outerPieItem.Percent = weightHighSpeed2;
			outerPieItems.add(outerPieItem);
			// red
			outerPieItem = new CtrlPieItem();
			outerPieItem.Color = Color.rgb(0xFF, 0x00, 0x00);
			outerPieItem.Percent = weightHighSpeed3;
			outerPieItems.add(outerPieItem);
			// The true flag here differs from the false given to the inner white pie in onCreate.
			CtrlPie outerPie = new CtrlPie(this, outerPieItems, true);
			// The old pie is removed first so that repeated populate calls leave exactly one outer
			// pie.
			_llPieView.removeAllViews();
			_llPieView.addView(outerPie);
			
			// key labels
			String k1Label, k2Label, k3Label;
			
			if (dataManager.getCompanyParameters().SpeedThresholds == 1) {
				k1Label = AppUIUtils.getHighSpeedThreshold1(this);
				k2Label = AppUIUtils.getHighSpeedThreshold2(this);
				k3Label = AppUIUtils.getHighSpeedThreshold3(this);
			} else {
				k1Label = AppUIUtils.getLowSpeedThreshold1(this);
				k2Label = AppUIUtils.getLowSpeedThreshold2(this);
				k3Label = AppUIUtils.getLowSpeedThreshold3(this);
			}
			
			// make all speed labels visible
			_tvSpeed1Value.setVisibility(View.VISIBLE);
			_tvSpeed2Value.setVisibility(View.VISIBLE);
			_tvSpeed3Value.setVisibility(View.VISIBLE);
			_tvSpeed1Label.setVisibility(View.VISIBLE);
			_tvSpeed2Label.setVisibility(View.VISIBLE);
			_tvSpeed3Label.setVisibility(View.VISIBLE);

			_tvSpeed1Value.setText(String.valueOf(dashboardHighSpeed.HighSpeed1));
			_tvSpeed2Value.setText(String.valueOf(dashboardHighSpeed.HighSpeed2));
			_tvSpeed3Value.setText(String.valueOf(dashboardHighSpeed.HighSpeed3));
			_tvSpeed1Label.setText(k1Label);
			_tvSpeed2Label.setText(k2Label);
			_tvSpeed3Label.setText(k3Label);

			// The gauge range runs from 0 to the total event count, so with counts 2, 3 and 5 the
			// max label reads 10.
			_tvMinLabel.setText(String.valueOf(0));
			_tvMaxLabel.setText(String.valueOf(totalHighSpeed));
			_tvValueLabel.setText(getString(R.string.page_dashboard_high_speed_value) + " " + String.valueOf(totalHighSpeed));
			
			// set description
			String strDescription = getString(R.string.page_dashboard_high_speed_description);
			// replace the square brackets with HTML angle brackets
			strDescription = strDescription.replace("[", "<").replace("]", ">");
			// substitute in the data
			strDescription = strDescription.replace("<HIGHSPEED1>", k1Label);
			// The placeholders are matched in angle-bracket form because the brackets were
			// converted first; the same conversion turns any bracketed markup in the string into
			// HTML tags.
			strDescription = strDescription.replace("<HIGHSPEED2>", k2Label);
			strDescription = strDescription.replace("<HIGHSPEED3>", k3Label);
			strDescription = strDescription.replace("<COMPANYNAME>", dataManager.getUser().getName());
			// Html.fromHtml renders the converted markup into styled text for the description
			// view.
			_tvDescription.setText(Html.fromHtml(strDescription));
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
					
	// show or hide controls based on orientation
	private void switchOrientation() {		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Width less than height counts as portrait; a square display counts as landscape, which
		// also adds the last-24-hours suffix to the header.
		if (display.getWidth() < display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar.setText(getString(R.string.page_dashboard_high_speed_action_bar));
		} else {
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);
			_tvActionBar.setText(getString(R.string.page_dashboard_high_speed_action_bar) + " "
					+ getString(R.string.page_dashboard_action_bar_last_24_hours));
		}
		
		// in case quick action is active
		if (_cqaDashboardHighSpeed != null) {
			// Any open popup is dismissed and the reference cleared, so the next touch builds a
			// new one.
			_cqaDashboardHighSpeed.dismiss();
			_cqaDashboardHighSpeed = null;
		}
	}
	
	private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Uses the same width-versus-height test as switchOrientation, so a portrait screen
			// requests landscape and any other requests portrait; the requested orientation then
			// stays fixed instead of following the device.
			try {
				if (view.equals(_viewActionBarOrientation)) {
					Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
					if (display.getWidth() < display.getHeight()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};
	
	private OnTouchListener viewTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {

			try {
				// Returns true for every event so the touched view keeps receiving the gesture;
				// without this, the ACTION_UP that ends a swipe would not arrive here.
				switch (motionEvent.getAction()) {
					// show Quick Action when user presses down on bar or label
					case MotionEvent.ACTION_DOWN: {
						// for labels and bars, show quick action with speed details
						// pass in the bar that is clicked or for which the label is clicked
						for (int i = 0; i < tvLabels.size(); i++) {
							TextView tvLabel = tvLabels.get(i);
							RelativeLayout rlBar = rlBars.get(i);
							// A touch on a label, or on the bar at the same index, opens a popup
							// anchored on the bar, but only when the list has an item at that
							// index.
							if (view.equals(tvLabel) || view.equals(rlBar)) {
								// only if there is data for this item
								if (_dashboardHighSpeed.HighSpeedList.size() > i) {
									// find focused report item so it can be used when constructing quick action view
									_focusedHighSpeed = _dashboardHighSpeed.HighSpeedList.get(i);
									_cqaDashboardHighSpeed = new CQADashboardHighSpeed(rlBar);
									_cqaDashboardHighSpeed.showGrowUp(0, 20);
									// This break leaves only the for loop, so the start Y below is
									// still recorded for a possible swipe.
									break;	
								}
							}
						}
						// for swipe detection on either down or up movement, record initial down position
						_startY = motionEvent.getY();
						break;
					}
					
					// detect release location to see if swiped up or down (next vs. previous in stack) 
					case MotionEvent.ACTION_UP: {
						float endY = motionEvent.getY();
						// swipe up to go to next child (if there is one)
						if (((endY+40) < _startY) && (_vfCenter.getDisplayedChild() != (_vfCenter.getChildCount()-1))) {
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_in));
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_out));
							_vfCenter.showNext();
							switchArrows();
						}
						// swipe down to go to previous child (if there is one)
						if (((endY-40) > _startY) && (_vfCenter.getDisplayedChild() != 0)) {
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_in));
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_out));
							_vfCenter.showPrevious();
							switchArrows();
						}
						break;
					}
					
					default:
						break;
				}
			} catch (Resources.NotFoundException e) {
				// Only resource lookup failures are caught here, such as a missing animation; the
				// listener still returns true afterwards.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			}
			// event was handled
			return true;
		}
	};
	
	private OnClickListener arrowClickListener = new OnClickListener() {		 
		@Override
		public void onClick(View view) {
			try {
				// The up arrow goes to the previous page with the same bottom animations as a
				// downward swipe, and the down arrow to the next page with the top ones; neither
				// wraps past the ends.
				if (view.equals(_ivArrowUp)) {
					if (_vfCenter.getDisplayedChild() != 0) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
				}
				else if (view.equals(_ivArrowDown)) {
					if (_vfCenter.getDisplayedChild() != (_vfCenter.getChildCount()-1)) {
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardHighSpeed.this, R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
					}
				}
			} catch (Resources.NotFoundException e) {
				// Only missing-resource failures from loading the animations are caught; the click
				// is otherwise ignored.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			}

		}
	};
	
	private void switchArrows() {
		// Child 0 shows only the down arrow and child 1 only the up arrow; any other index is
		// treated like child 0. The flipper is expected to hold the two pages whose labels and
		// bars onCreate collected.
		switch (_vfCenter.getDisplayedChild()) {
		case 0:
			_ivArrowUp.setVisibility(View.INVISIBLE);
			_ivArrowDown.setVisibility(View.VISIBLE);
			break;
		case 1:
			_ivArrowUp.setVisibility(View.VISIBLE);
			_ivArrowDown.setVisibility(View.INVISIBLE);
			break;
		default:
			_ivArrowUp.setVisibility(View.INVISIBLE);
			_ivArrowDown.setVisibility(View.VISIBLE);
			break;
		}
	}
		
	// quick action popup showing the speed details of the focused vehicle
	private class CQADashboardHighSpeed extends CtrlQuickAction {
		/**
		 * Anchored to the bar even when its label was touched; the popup is built with the
		 * application context rather than the activity.
		 */
		public CQADashboardHighSpeed(View anchor) {
			super(anchor, getApplicationContext());
		}

		@Override
		protected void onCreate() {
			// Content comes from _focusedHighSpeed at build time; when it is null the inflated
			// layout is shown with its default texts.
			try {
				LinearLayout view = (LinearLayout)((LayoutInflater)getSystemService(
					LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_dashboard_highspeed_action, null);
				
				if (_focusedHighSpeed != null) {
					// populate quick action control with data
					((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_vehicle)).
						setText(_focusedHighSpeed.VehicleLabel);
					
					// Labels change based on company parameters
					// key labels
					
					if (dataManager.getCompanyParameters().SpeedThresholds == 1)	{
						((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed1_text)).
							setText(AppUIUtils.getHighSpeedThreshold1(
									getApplicationContext()));
						((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed2_text)).
							setText(AppUIUtils.getHighSpeedThreshold2(
									getApplicationContext()));
						((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed3_text)).
							setText(AppUIUtils.getHighSpeedThreshold3(
									getApplicationContext()));	
					}
					else {
						((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed1_text)).
								setText(AppUIUtils.getLowSpeedThreshold1(
									getApplicationContext()));
						((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed2_text)).
							setText(AppUIUtils.getLowSpeedThreshold2(
									getApplicationContext()));
						((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed3_text)).
							setText(AppUIUtils.getLowSpeedThreshold3(
									getApplicationContext()));	
					}
					((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed1)).
						setText(String.valueOf(_focusedHighSpeed.HighSpeedCount1));
					((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed2)).
						setText(String.valueOf(_focusedHighSpeed.HighSpeedCount2));
					((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_speed3)).
						setText(String.valueOf(_focusedHighSpeed.HighSpeedCount3));
					((TextView)view.findViewById(R.id.page_dashboard_highspeed_action_total)).
						setText(String.valueOf(_focusedHighSpeed.HighSpeedCount1 + _focusedHighSpeed.HighSpeedCount2 + 
								_focusedHighSpeed.HighSpeedCount3));
				}

				// The view is set whether or not the fields were filled, so the popup always has
				// content.
				setContentView(view);
			} catch (Exception e) {
				// Failures while inflating or filling the popup are logged and broadcast the same
				// way as the page's other failures.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}
}

/*
 * Shows a dashboard of eight report buttons, each a layout holding a label and an image, and opens
 * the matching report activity when either part is clicked. onCreate first sends the user to login
 * and finishes if the application's data is not loaded. Otherwise it binds each report to a layout
 * slot; with the posted-speed feature off, the slots are reshuffled so six reports fill visible
 * positions and the two speed reports sit in hidden slots. One shared click listener tells reports
 * apart by comparing the clicked view with the stored fields. The logo button and the back key
 * both open the home screen.
 */
package com.briratro.android.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

public class AtvDashboard extends FmAbstractActivity {

	/**
	 * Each layout field holds the slot chosen for that report, which with the posted-speed feature
	 * off is not the layout of the same name; the click listener compares against these fields,
	 * not layout ids.
	 */
	private LinearLayout _llEngine;
	private LinearLayout _llDistance;
	private LinearLayout _llIdling;
	private LinearLayout _llHighSpeed;
	private LinearLayout _llStops;
	private LinearLayout _llAverageSpeed;
	private LinearLayout _llSpeedSeverity;
	private LinearLayout _llSpeedViolation;
	/**
	 * Each image field is the image inside its report's slot, and its clicks are routed the same
	 * way as clicks on the slot.
	 */
	private ImageView _ivEngine;
	private ImageView _ivDistance;
	private ImageView _ivIdling;
	private ImageView _ivHighSpeed;
	private ImageView _ivStops;
	private ImageView _ivAverageSpeed;
	private ImageView _ivSpeedSeverity;
	private ImageView _ivSpeedViolation;

	private View _viewLogoHomeButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.page_dashboard);

			// The flag is read from the Application object, which is cast to AppUIShareData.
			boolean isDataLoaded = ((AppUIShareData) getApplication()).isDataLoaded();
			
			// Login is started and this activity is finished without running the rest of the
			// setup.
			if (isDataLoaded == false) {
				
				Intent intent = new Intent(); 
				intent.setClass(AtvDashboard.this, AtvLogin.class); 
				startActivity(intent);
				// Finishing and returning here leaves the rest of setup unrun, so no views are
				// bound and no listeners are attached on this path.
				finish();
				return;
	
			}
			
			TextView tvActionBarLabel = (TextView) this
					.findViewById(R.id.control_action_bar_label);
			tvActionBarLabel.setText(this
					.getString(R.string.page_dashboard_action_bar));

			// All eight slots are looked up before any is assigned, because with the feature off
			// several reports borrow another report's layout.
			LinearLayout llIdling = (LinearLayout) this
					.findViewById(R.id.page_dashboard_idling);
			LinearLayout llDistance = (LinearLayout) this
					.findViewById(R.id.page_dashboard_distance);
			LinearLayout llSpeedSeverity = (LinearLayout) this
					.findViewById(R.id.page_dashboard_speedseverity);
			LinearLayout llSpeedViolation = (LinearLayout) this
					.findViewById(R.id.page_dashboard_speedviolation);
			LinearLayout llEngine = (LinearLayout) this
					.findViewById(R.id.page_dashboard_engine);
			LinearLayout llStops = (LinearLayout) this
					.findViewById(R.id.page_dashboard_stops);
			LinearLayout llHighSpeed = (LinearLayout) this
					.findViewById(R.id.page_dashboard_highspeed);
			LinearLayout llAverageSpeed = (LinearLayout) this
					.findViewById(R.id.page_dashboard_averagespeed);

			// ==========================================================
			// init
			// ==========================================================
			_llIdling = llIdling;
			

			// ==========================================================
			// idling
			// ==========================================================
			TextView tvIdlingLabel = (TextView) _llIdling
					.findViewById(R.id.control_dashboard_button_label);
			tvIdlingLabel.setText(this
					.getString(R.string.page_dashboard_button_idling));
			_ivIdling = (ImageView) _llIdling
					.findViewById(R.id.control_dashboard_button_image);
			_ivIdling.setImageResource(R.drawable.btn_dash_idling);
			_ivIdling.setOnClickListener(dashboardOnClickListener);
			// Both the slot and its image get the listener, so a tap on either the label area or
			// the image opens the report.
			_llIdling.setOnClickListener(dashboardOnClickListener);
			

			// ==========================================================
			// distance
			// ==========================================================
			_llDistance = llDistance;
			TextView tvDistanceLabel = (TextView) _llDistance
					.findViewById(R.id.control_dashboard_button_label);
			tvDistanceLabel.setText(this
					.getString(R.string.page_dashboard_button_distance));
			_ivDistance = (ImageView) _llDistance
					.findViewById(R.id.control_dashboard_button_image);
			_ivDistance.setImageResource(R.drawable.btn_dash_distance);
			_ivDistance.setOnClickListener(dashboardOnClickListener);
			_llDistance.setOnClickListener(dashboardOnClickListener);


			// With the feature off, the speed-severity report takes the high-speed slot, which is
			// hidden below.
			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llSpeedSeverity = llSpeedSeverity;
			}
			else {
				_llSpeedSeverity = llHighSpeed;
			}
			
			// ==========================================================
			// speed severity
			// ==========================================================
			TextView tvSpeedSeverityLabel = (TextView) _llSpeedSeverity
					.findViewById(R.id.control_dashboard_button_label);
			tvSpeedSeverityLabel.setText(this
					.getString(R.string.page_dashboard_button_speed_severity));
			_ivSpeedSeverity = (ImageView) _llSpeedSeverity
					.findViewById(R.id.control_dashboard_button_image);
			_ivSpeedSeverity.setOnClickListener(dashboardOnClickListener);
			_llSpeedSeverity.setOnClickListener(dashboardOnClickListener);

			
			// With the feature off, the speed-violation report takes the average-speed slot, which
			// is also hidden below.
			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llSpeedViolation = llSpeedViolation;
			}
			else {
				_llSpeedViolation = llAverageSpeed;
			}
			
			// ==========================================================
			// speed violation
			// ==========================================================
			TextView tvSpeedViolationLabel = (TextView) _llSpeedViolation
					.findViewById(R.id.control_dashboard_button_label);
			tvSpeedViolationLabel.setText(this
					.getString(R.string.page_dashboard_button_speed_violations));
			
			_ivSpeedViolation = (ImageView) _llSpeedViolation
					.findViewById(R.id.control_dashboard_button_image);
			_ivSpeedViolation.setOnClickListener(dashboardOnClickListener);
			_llSpeedViolation.setOnClickListener(dashboardOnClickListener);

			// These two icons come from a helper that takes the context, unlike the fixed
			// drawables used for the other reports.
			_ivSpeedSeverity.setImageResource(AppUIUtils.getDashboardSpeedSeverityIcoResID(getApplicationContext()));
			_ivSpeedViolation.setImageResource(AppUIUtils.getDashboardSpeedViolationsIcoResID(getApplicationContext()));

			
			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llSpeedSeverity.setVisibility(View.VISIBLE);
				_llSpeedViolation.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the space of the two hidden slots in the
				// layout.
				_llSpeedSeverity.setVisibility(View.INVISIBLE);
				_llSpeedViolation.setVisibility(View.INVISIBLE);
			}
			
			// Each branch reads the feature flag again; the mapping is a one-to-one reshuffle only
			// if every read gives the same value. Traced with the flag off: engine goes to the
			// speed-severity slot, stops to speed-violation, high speed to engine and average
			// speed to stops, so all eight slots stay distinct and none is labelled twice.
			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llEngine = llEngine;
			}
			else {
				_llEngine = llSpeedSeverity;
			}
			
			// ==========================================================
			// engine
			// ==========================================================
			TextView tvEngineLabel = (TextView) _llEngine
					.findViewById(R.id.control_dashboard_button_label);
			tvEngineLabel.setText(this
					.getString(R.string.page_dashboard_button_engine));
			_ivEngine = (ImageView) _llEngine
					.findViewById(R.id.control_dashboard_button_image);
			_ivEngine.setImageResource(R.drawable.btn_dash_engineon);
			_ivEngine.setOnClickListener(dashboardOnClickListener);
			_llEngine.setOnClickListener(dashboardOnClickListener);
			

			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llStops = llStops;
			}
			else {
				_llStops = llSpeedViolation;
			}

			// ==========================================================
			// stops
			// ==========================================================
			TextView tvStopsLabel = (TextView) _llStops
					.findViewById(R.id.control_dashboard_button_label);
			tvStopsLabel.setText(this
					.getString(R.string.page_dashboard_button_stops));
			_ivStops = (ImageView) _llStops
					.findViewById(R.id.control_dashboard_button_image);
			_ivStops.setImageResource(R.drawable.btn_dash_stops);
			_ivStops.setOnClickListener(dashboardOnClickListener);
			_llStops.setOnClickListener(dashboardOnClickListener);


			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llHighSpeed = llHighSpeed;
			}
			else {
				_llHighSpeed = llEngine;
			}

			// ==========================================================
			// high speed
			// ==========================================================
			TextView tvHighSpeedLabel = (TextView) _llHighSpeed
					.findViewById(R.id.control_dashboard_button_label);
			tvHighSpeedLabel.setText(this
					.getString(R.string.page_dashboard_button_high_speed));
			_ivHighSpeed = (ImageView) _llHighSpeed
					.findViewById(R.id.control_dashboard_button_image);
			_ivHighSpeed.setImageResource(R.drawable.btn_dash_highspeed);
			_ivHighSpeed.setOnClickListener(dashboardOnClickListener);
			_llHighSpeed.setOnClickListener(dashboardOnClickListener);

			
			if (CDataManager.getInstance(getApplicationContext()).isPostedSpeedFeatureEnabled()) {
				_llAverageSpeed = llAverageSpeed;
			}
			else {
				_llAverageSpeed = llStops;
			}
			
			// ==========================================================
			// average speed
			// ==========================================================
			TextView tvAverageSpeedLabel = (TextView) _llAverageSpeed
					.findViewById(R.id.control_dashboard_button_label);
			tvAverageSpeedLabel.setText(this
					.getString(R.string.page_dashboard_button_average_speed));
			_ivAverageSpeed = (ImageView) _llAverageSpeed
					.findViewById(R.id.control_dashboard_button_image);
			_ivAverageSpeed.setImageResource(R.drawable.btn_dash_avgspeed);
			_ivAverageSpeed.setOnClickListener(dashboardOnClickListener);
			_llAverageSpeed.setOnClickListener(dashboardOnClickListener);

			
			
			// ================================================
			// LOGO button
			// ================================================
			_viewLogoHomeButton = this
					.findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen on top of the dashboard without finishing it.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvHome.class); 
					startActivity(intent);	
				}
			});

			
		} catch (Exception e) {
			// A failure during setup is logged and broadcast, and the page stays as far as it got.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					this.getClass().getName());
		}

	}

	/**
	 * The field initializer runs when the activity object is built, before onCreate, so the
	 * listener already exists when onCreate attaches it.
	 */
	private View.OnClickListener dashboardOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try {

				// Checks run in this order and the first match wins; because the eight slot fields
				// hold distinct layouts, each click opens exactly one report.
				if (v.equals(_llEngine) || v.equals(_ivEngine)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardEngine.class); 
					startActivity(intent);	
				} else if (v.equals(_llDistance) || v.equals(_ivDistance)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardDistance.class); 
					startActivity(intent);	
				} else if (v.equals(_llIdling) || v.equals(_ivIdling)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardIdling.class); 
					startActivity(intent);					
				} else if (v.equals(_llHighSpeed) || v.equals(_ivHighSpeed)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardHighSpeed.class); 
					startActivity(intent);	
				} else if (v.equals(_llStops) || v.equals(_ivStops)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardStops.class); 
					startActivity(intent);
				} else if (v.equals(_llAverageSpeed) || v.equals(_ivAverageSpeed)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardAverageSpeed.class); 
					startActivity(intent);
				} else if (v.equals(_llSpeedSeverity) || v.equals(_ivSpeedSeverity)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardSpeedSeverity.class); 
					startActivity(intent);
				} else if (v.equals(_llSpeedViolation) || v.equals(_ivSpeedViolation)) {
					Intent intent = new Intent(); 
					intent.setClass(AtvDashboard.this, AtvDashboardSpeedViolations.class); 
					startActivity(intent);
				}
			} catch (Exception e) {
				// If starting a report fails, the error is logged and broadcast and the click has
				// no further effect.
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
						this.getClass().getName());
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens home, and the dashboard is not finished. Other keys and
		// repeated back events return false without calling super.onKeyDown, so the activity's
		// default key handling does not run for them.
		boolean isHandled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
				Intent intent = new Intent(); 
				intent.setClass(AtvDashboard.this, AtvHome.class); 
				startActivity(intent);
				isHandled = true;
			
		}

		return isHandled;
	}
	
}

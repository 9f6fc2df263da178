/*
 * Shows a fleet idling dashboard: a half-circle gauge comparing total idling with a company
 * allowance, plus per-vehicle bars split into allowed and excess parts across two flipper pages.
 * onCreate checks that data is loaded, wires the views, then either populates from the data
 * manager's current dashboard or starts SvcUpdateDashboardIdling and shows a spinner. The
 * service's broadcast is caught by a receiver, passed to a Handler, and the Handler re-reads the
 * data manager and either populates or shows an error dialog. Touching a vehicle row opens a
 * quick-action popup with that vehicle's breakdown, and vertical swipes or arrow taps flip pages.
 * The receiver is live only between onResume and onPause, and _wasPaused lets onResume pick up a
 * load that ended while paused.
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardVehicleIdling;
import com.briratro.android.data.model.CReportItemVehicleIdling;
import com.briratro.android.service.SvcUpdateDashboardIdling;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.control.CtrlPie;
import com.briratro.android.ui.control.CtrlPieItem;
import com.briratro.android.ui.control.CtrlQuickAction;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvDashboardIdling extends FmAbstractActivity {
	private CDataManager dataManager = null;
	/**
	 * The open per-vehicle popup; replaced on each row touch, dismissed and cleared by
	 * switchOrientation.
	 */
	private CQADashboardIdling _cqaDashboardIdling;
		
	private TextView _tvActionBar;
	private View _viewPortrait;
	private View _viewLandscape;
	private TextView _tvVehicleCount;
	private TextView _tvDescription;
	/**
	 * Y of the last ACTION_DOWN, compared on ACTION_UP to detect a vertical swipe.
	 */
	private float _startY;
	
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvValueLabel;
	private View _viewPointer;
	
	/**
	 * Filled in onCreate in the same order as rlBars (page 1 then page 2), so index i in both
	 * lists and in VehicleIdlingList refers to the same vehicle row.
	 */
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;
	private RelativeLayout _rlPageCenter;
	private ViewFlipper _vfCenter;
	
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;
	private View _viewLogoHomeButton;
	
	private TextView _tvAcceptValue;
	private TextView _tvAcceptLabel;
	
	/**
	 * Values for Message.what sent to the handler.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;
	
	private View _viewActionBarOrientation;
	private View _viewActionBarProgress;
	/**
	 * Set in onPause and never reset, so every resume after the first checks for a pending load.
	 */
	private boolean _wasPaused = false;
	/**
	 * Matches the action of the service's result broadcast.
	 */
	private IntentFilter dashboardIdlingFilter = new IntentFilter("com.briratro.android.service.SvcUpdateDashboardIdling");
	private CDashboardVehicleIdling _dashboardVehicleIdling;
	/**
	 * Vehicle whose popup is being built; set by the touch listener and read in
	 * CQADashboardIdling.onCreate.
	 */
	private CReportItemVehicleIdling _focusedVehicleIdling;
	
	private final BroadcastReceiver refreshDashboardIdling = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	//only handle broadcasts delivered to this activity
        	if (context == AtvDashboardIdling.this ){
        		// A missing extra counts as failure because the default is false.
        		boolean isSuccess = intent.getBooleanExtra("com.briratro.android.service.SvcUpdateDashboardIdling.IsSuccess", false);
        		// Only a message code crosses over; the handler does the data read and the view
        		// updates.
        		handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS:REPORT_FAIL);
        	}
        	
        }
    };
    
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        	 	 // The dashboard is re-read on every message, so a success message with no data
        	 	 // still ends in the error dialog.
        	 	 _dashboardVehicleIdling =  dataManager.getDashboardVehicleIdling();
        	    if (msg.what == REPORT_SUCCESS && _dashboardVehicleIdling != null){
        	    	_vfCenter.setVisibility(View.VISIBLE);
       	  		    populate(_dashboardVehicleIdling);
        	    }else{
        	    	AppUIUtils.showErrorDialog(AtvDashboardIdling.this, getString(R.string.report_data_load_error)); 
        	    }
        	    
        	    // The spinner is hidden whichever branch ran.
        	    _viewActionBarProgress.setVisibility(View.INVISIBLE);
        }
    };
    
    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {			
		public void onClick(final View view) {
			try {
				// Only the orientation button uses this listener.
				if ( view.equals(_viewActionBarOrientation)) {
					Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
					
					// Width below height means portrait, so the opposite orientation is requested;
					// a square display counts as landscape and requests portrait.
					if (display.getWidth() < display.getHeight())
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);								
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e); //$NON-NLS-1$
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};
	
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener(){
		public boolean onTouch(View v, MotionEvent m) {
			try {				
				// One listener serves the center area, the flipper, each label and each bar.
				switch (m.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Finds the row whose label or bar was touched; a touch on the page background
					// matches no row.
					for(int i=0;i<tvLabels.size();i++){
						TextView tvLabel = tvLabels.get(i);
						RelativeLayout rlBar = rlBars.get(i);
						if (v.equals(tvLabel) || v.equals(rlBar)){
				        	//Open the mini page.
							if (_dashboardVehicleIdling.VehicleIdlingList.size() > i){
								_focusedVehicleIdling = _dashboardVehicleIdling.VehicleIdlingList.get(i);
								_cqaDashboardIdling = new CQADashboardIdling(rlBar);
								_cqaDashboardIdling.showGrowUp(0, 20);
								// This break leaves only the for loop, so _startY is still
								// recorded below.
								break;
							}				        		
						}
					}
					// Recorded on every down, including ones that opened a popup, so a swipe can
					// start on a row.
					_startY = m.getY();
					break;
			
				case MotionEvent.ACTION_UP:
					// Swipe threshold is 40 px. Down at y=200 and up at y=150 gives 200 > 190, so
					// the next page shows. Up at y=250 gives 200 < 210, so the previous page
					// shows.
					float panDistance = 40;
					float currentY = m.getY();
					if (_startY > currentY + panDistance) {
						// No wrap-around at the last page; the first page is checked the same way
						// below.
						if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1) {
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_top_in));
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_top_out));
							
							_vfCenter.showNext();
							switchArrows();
						}
					}
					if (_startY < currentY - panDistance) {
						if (_vfCenter.getDisplayedChild() != 0) {
							_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_bottom_in));
							_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_bottom_out));
							
							_vfCenter.showPrevious();
							switchArrows();
						}					
					}
					break;
				}
				
				
			} catch (Resources.NotFoundException e) {
				// Only a missing animation resource is caught here; other exceptions leave the
				// listener.
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e); //$NON-NLS-1$
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			
			// Returning true for every event makes the view keep receiving the ACTION_UP that
			// follows a down.
			return true;
		}
	};
	
	private View.OnClickListener arrowClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// Up arrow moves to the previous page with the same animations as a downward swipe;
			// the down arrow mirrors an upward swipe.
			if (v.equals(_ivArrowUp)) {
				if (_vfCenter.getDisplayedChild() != 0) {
					_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_bottom_in));
					_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_bottom_out));
					
					_vfCenter.showPrevious();
					switchArrows();
				}
			} else if (v.equals(_ivArrowDown)) {
				if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1) {
					_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_top_in));
					_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardIdling.this, R.anim.page_dashboard_push_top_out));
					
					_vfCenter.showNext();
					switchArrows();
				}
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-picks the portrait or landscape layout and drops any open popup after rotation.
		switchOrientation();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_dashboard_idling);
			dataManager = CDataManager.getInstance(getApplicationContext());
			// Without loaded app data the login page opens and this activity finishes; the return
			// skips all remaining setup.
			if(!((AppUIShareData) this.getApplication()).isDataLoaded())
	        {
	            final Intent intent = new Intent();
	            intent.setClass(this, AtvLogin.class);
	            startActivity(intent);
	            finish();
	            return;
	        }
			// Later code calls getCompanyParameters() without a null check, so a missing value
			// ends the activity here.
			if(dataManager.getCompanyParameters() == null){
				 finish();
				 return;
			}				
			_dashboardVehicleIdling = dataManager.getDashboardVehicleIdling();
			
			_tvActionBar = (TextView) this.findViewById(R.id.control_action_bar_label);
			_viewPortrait = this.findViewById(R.id.page_dashboard_idling_portrait);
			_viewLandscape = this.findViewById(R.id.page_dashboard_idling_landscape);				
			
			// Needs the three views looked up just above; _cqaDashboardIdling is still null at
			// this point.
			switchOrientation();
			
			_tvAcceptValue = (TextView) this.findViewById(R.id.page_dashboard_green_value);
			_tvAcceptLabel = (TextView) this.findViewById(R.id.page_dashboard_green_label);
			
			_llPieView = (LinearLayout) this.findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout) this.findViewById(R.id.page_dashboard_pie_inner);
			
			_viewPointer = this.findViewById(R.id.page_dashboard_pointer);
			
			_tvMinLabel = (TextView) this.findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView) this.findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView) this.findViewById(R.id.page_dashboard_value_label);
			_tvDescription = (TextView) this.findViewById(R.id.page_dashboard_description);
			                
			// A single white slice of Percent 1 fills the inner pie. It is added once here, while
			// populateGaugeView rebuilds the outer pie on every populate.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
							
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.rgb(255, 255, 255);
			whitePieItem.Percent = 1f;
			innerPieItems.add(whitePieItem);
		
			CtrlPie whitePie = new CtrlPie(this, innerPieItems, false);
			_llPieInnerView.addView(whitePie);
			
			_rlPageCenter = (RelativeLayout) this.findViewById(R.id.page_dashboard_idling_center);
			_rlPageCenter.setOnTouchListener(viewTouchListener);
			
			_vfCenter = (ViewFlipper) this.findViewById(R.id.page_dashboard_idling_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);
			
			_tvVehicleCount = (TextView) this.findViewById(R.id.page_dashboard_vehicle_count);
			
			// The layout's label-area children must be TextViews and the bar-area children
			// RelativeLayouts, or the casts below throw.
			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();
			LinearLayout llLabelArea1 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page2_label_area);
			LinearLayout llBarArea1 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) this.findViewById(R.id.page_dashboard_center_page2_bar_area);
			
			for(int i=0;i<llLabelArea1.getChildCount();i++){
				TextView tvLabel = (TextView) llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}			
			for(int i=0;i<llLabelArea2.getChildCount();i++){
				TextView tvLabel = (TextView) llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}			
			for(int i=0;i<llBarArea1.getChildCount();i++){
				RelativeLayout rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}			
			for(int i=0;i<llBarArea2.getChildCount();i++){
				RelativeLayout rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
			
			_viewActionBarOrientation = this.findViewById(R.id.control_action_bar_button1);
			_viewActionBarOrientation.setVisibility(View.VISIBLE);
			_viewActionBarOrientation.setOnClickListener(actionBarButtonOnClickListener);
			((ImageView)this.findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_orientation);
			
			_viewActionBarProgress = this.findViewById(R.id.control_action_bar_progress);
			// Hidden by default and shown only while a load is running.
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			
			// Missing or expired data starts the service and hides the pages until its broadcast
			// arrives; otherwise the current data is drawn at once.
			if (dataManager.isVehicleIdlingDataNotLoadedOrExpired()){
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardIdling.class));
				_vfCenter.setVisibility(View.INVISIBLE );
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			}else{
				_vfCenter.setVisibility(View.VISIBLE );
	  		  	populate(_dashboardVehicleIdling);
			}
	  		 
			_ivArrowUp = (ImageView) this.findViewById(R.id.page_dashboard_idling_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);
			_ivArrowDown = (ImageView) this.findViewById(R.id.page_dashboard_idling_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);
			// Sets the first-page arrow state: up hidden, down shown.
			switchArrows();
				
			this._viewLogoHomeButton = this.findViewById(R.id.control_action_bar_pebble);
			// Opens the home page without finishing this activity.
			this._viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					final Intent intent = new Intent();
					intent.setClass(AtvDashboardIdling.this, AtvHome.class);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			// Any setup failure is logged and reported by broadcast instead of crashing the
			// activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//Add refreshDashboardIdling receiver
		registerReceiver(refreshDashboardIdling, dashboardIdlingFilter);
		// the load may have ended while the page was paused
		if(_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE){
			// A visible spinner means a load was pending. If the data is now fresh, a success
			// message populates the page; otherwise the service is started again.
			if(dataManager.isVehicleIdlingDataNotLoadedOrExpired()){
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardIdling.class));
			}else{
				handler.sendEmptyMessage(REPORT_SUCCESS);
			}
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts sent while paused are not
		// received.
		unregisterReceiver(refreshDashboardIdling);
		_wasPaused = true;
		
	}
	
	private void populate(CDashboardVehicleIdling dashboardVehicleIdling){
		populateGaugeView(dashboardVehicleIdling);		
                    
		populateBarView(dashboardVehicleIdling);
	}

	private void populateBarView(CDashboardVehicleIdling dashboardVehicleIdling) {
		try {				
			List<CReportItemVehicleIdling> reportItemVehicleIdlings = dashboardVehicleIdling.VehicleIdlingList;
			// Allowance per vehicle, as ExcessiveIdlingPerDay / 60 with integer division; for
			// example, 1800 gives 30.
			int allowMins = 0;
			//Max length
			int maxIdling = 1;
			
			if (dataManager.getCompanyParameters().isIdlingEnabled()){
				allowMins = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;
			}else{
				// With idling limits off, MAX_VALUE makes every period fall below it, so each
				// whole bar is drawn as allowed.
				allowMins = Integer.MAX_VALUE;
			}		
			for(CReportItemVehicleIdling reportItemVehicleIdling:reportItemVehicleIdlings){
				if(reportItemVehicleIdling.VehicleIdlingPeriod > maxIdling)
					maxIdling = reportItemVehicleIdling.VehicleIdlingPeriod;
			}			
			
			if(dashboardVehicleIdling.VehicleAmount > 0){
				String activeVehicle = dashboardVehicleIdling.VehicleAmount > 1 ? getString(R.string.page_dashboard_xxx_active_vehicles) : getString(R.string.page_dashboard_xxx_active_vehicle);
				activeVehicle = activeVehicle.replace("[NUMBER]", String.valueOf(dashboardVehicleIdling.VehicleAmount));
				_tvVehicleCount.setText(activeVehicle);
			}else{
				_tvVehicleCount.setText(R.string.page_dashboard_no_data_available);
			}
			
			//Reset all bars
			for(RelativeLayout layout:rlBars){
				layout.setVisibility(View.INVISIBLE);
			}
			
			// Assumes the list is no longer than the number of rows; a longer list throws in get
			// and is caught below.
			for(int i=0;i<reportItemVehicleIdlings.size();i++){
				CReportItemVehicleIdling reportItemVehicleIdling = reportItemVehicleIdlings.get(i);
				TextView tvLabel = tvLabels.get(i);
				RelativeLayout rlBar = rlBars.get(i);
				rlBar.setVisibility(View.VISIBLE);
				
				tvLabel.setText(reportItemVehicleIdling.VehicleLabel);
				
				((TextView)rlBar.findViewById(R.id.control_dashboard_idling_bar_idling)).setText(DateUtils.absoluteMinutesToFormattedString(reportItemVehicleIdling.VehicleIdlingPeriod));
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_idling_bar_allowed)).getLayoutParams();
				// With allowMins 30, maxIdling 120 and a 300 px row: a period of 90 gives allowed
				// 300*30/120 = 75 px and excess 300*60/120 = 150 px, and a period of 20 gives
				// allowed 50 px and excess 0. The longest vehicle spans the full row.
				if (reportItemVehicleIdling.VehicleIdlingPeriod >= allowMins)
	    		{
	    			float percent = allowMins * 1f / maxIdling;
	    			// Scales the row's declared layout width, not its measured width.
	    			lp.width = (int) (rlBar.getLayoutParams().width * percent);
	    		}
	    		else
	    		{
	    			float percent = reportItemVehicleIdling.VehicleIdlingPeriod * 1f / maxIdling;		
	    			lp.width = (int) (rlBar.getLayoutParams().width * percent);
	    		}
				
				lp = (RelativeLayout.LayoutParams) ((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_idling_bar_excess)).getLayoutParams();
				if (reportItemVehicleIdling.VehicleIdlingPeriod >= allowMins)
                {
                    float percent = (reportItemVehicleIdling.VehicleIdlingPeriod - allowMins) * 1f / maxIdling;                    
                    
                    lp.width = (int) (rlBar.getLayoutParams().width * percent);
                }
                else
                    lp.width = 0;
			}
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	private void populateGaugeView(CDashboardVehicleIdling dashboardVehicleIdling) {
		try {
			float greenPercent = 0;
			float redPercent = 0;
			float degree = 0;
			int maxValue = 0;
			
			// With no vehicles every percent and the angle stay 0, so the gauge draws empty and
			// the pointer stays at the start.
			if (dashboardVehicleIdling.VehicleAmount > 0){
                
				if (dataManager.getCompanyParameters().isIdlingEnabled()){
					// Fleet allowance is the per-vehicle value times the vehicle count; 1800 / 60
					// * 4 = 120.
					int allowIdling = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60 * dashboardVehicleIdling.VehicleAmount;
					// The slices of the half circle sum to 0.5. Below 1.5 times the allowance the
					// scale tops out at that value, with green 0.33 and red 0.17. Allowance 120
					// and Idling 90 give max 180 and a pointer angle of 90/180*180 = 90 degrees.
					if (dashboardVehicleIdling.Idling < allowIdling * 1.5f){
						//Draw two arc(0.33 & 0.17)
						greenPercent = 0.33f;
						redPercent = 0.17f;
						degree = dashboardVehicleIdling.Idling * 1f / (allowIdling * 1.5f) * 180f;
						maxValue = (int) (allowIdling * 1.5f);
					}else{
						// Past that point the scale tops out at the actual idling and green
						// shrinks in proportion. Allowance 120 and Idling 300 give green
						// 0.5*120/300 = 0.2 and red 0.3, with the pointer at the end.
						greenPercent = allowIdling * 0.5f / dashboardVehicleIdling.Idling;				
						redPercent = 0.5f - greenPercent;
						degree = 179.9f;
						maxValue = dashboardVehicleIdling.Idling;
					}
					_tvAcceptValue.setVisibility(View.VISIBLE);
					_tvAcceptValue.setText(DateUtils.absoluteMinutesToFormattedString(allowIdling));
					_tvAcceptLabel.setVisibility(View.VISIBLE);
					String activeVehicle = dashboardVehicleIdling.VehicleAmount > 1 ? getString(R.string.page_dashboard_xxx_active_vehicles) : getString(R.string.page_dashboard_xxx_active_vehicle);
		    		activeVehicle = activeVehicle.replace("[NUMBER]", String.valueOf(dashboardVehicleIdling.VehicleAmount));
					_tvAcceptLabel.setText(activeVehicle);
				}else{
					// Limits off: the whole arc is green, the pointer sits at the end, and the
					// maximum equals the total.
					greenPercent = 0.5f;
					redPercent = 0f;
					degree = 179.9f;
					maxValue = dashboardVehicleIdling.Idling;
					//Draw a single green arc (0.5)
					_tvAcceptLabel.setVisibility(View.INVISIBLE);
				}
				
			}else{
				_tvAcceptLabel.setVisibility(View.INVISIBLE);
			}
			
			List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();
			
			CtrlPieItem greenPieItem = new CtrlPieItem();
			greenPieItem.Color = Color.rgb(153, 204, 0);
			greenPieItem.Percent = greenPercent;
			outerPieItems.add(greenPieItem);

			CtrlPieItem redPieItem = new CtrlPieItem();
			redPieItem.Color = Color.rgb(255, 0, 0);
			redPieItem.Percent = redPercent;
			outerPieItems.add(redPieItem);
			
			CtrlPie outerPie = new CtrlPie(this, outerPieItems, true);
			// Clearing first makes each populate replace the outer pie instead of stacking
			// another.
			_llPieView.removeAllViews();
			_llPieView.addView(outerPie);
			
			_tvMinLabel.setText(DateUtils.absoluteMinutesToFormattedString(0));
			_tvMaxLabel.setText(DateUtils.absoluteMinutesToFormattedString(maxValue));
			_tvValueLabel.setText(this.getString(R.string.page_dashboard_idling_value) + " " + DateUtils.absoluteMinutesToFormattedString(dashboardVehicleIdling.Idling));
			_viewPointer.setVisibility(View.VISIBLE);
			
			//Move the pointer
    		RotateAnimation rotateAnimation = new RotateAnimation(0f, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    		rotateAnimation.setDuration(1000);
    		rotateAnimation.setFillAfter(true);
    		_viewPointer.startAnimation(rotateAnimation);        	

    		//Set the description
    		String description = "";
    				
    		if (dataManager.getCompanyParameters().isIdlingEnabled())
    		{    			
    			// The string resource writes tags with square brackets, which become angle
    			// brackets before Html.fromHtml; the <COMPANYNAME> placeholder then becomes the
    			// user's name. Any other brackets in the text also turn into tags.
    			description = this.getString(R.string.page_dashboard_idling_description_on).replace("[", "<").replace("]", ">");
    			description = description.replace("<COMPANYNAME>", dataManager.getUser().getName()); 
    		}
    		else
    			description = this.getString(R.string.page_dashboard_idling_description_off).replace("[", "<").replace("]", ">");
    			
    		_tvDescription.setText(Html.fromHtml(description));
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e); //$NON-NLS-1$
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	private void switchOrientation(){
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Same width-below-height test as the orientation button.
        if (display.getWidth() < display.getHeight()) {
        	_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar.setText(this.getString(R.string.page_dashboard_idling_action_bar));
        }else {        
        	_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);			
			_tvActionBar.setText(this.getString(R.string.page_dashboard_idling_action_bar) + " " + this.getString(R.string.page_dashboard_action_bar_last_24_hours));
        }
        
        // An open popup is dismissed and dropped on every layout switch.
        if (_cqaDashboardIdling != null)
    	{
    		_cqaDashboardIdling.dismiss();
    		_cqaDashboardIdling = null;
    	}
	}

	private void switchArrows() {
		// Only pages 0 and 1 are told apart; any other index shows the first-page arrows.
		switch (_vfCenter.getDisplayedChild()) {
			case 0: {
				_ivArrowUp.setVisibility(View.INVISIBLE);
				_ivArrowDown.setVisibility(View.VISIBLE);
				break;
			}
			case 1: {
				_ivArrowUp.setVisibility(View.VISIBLE);
				_ivArrowDown.setVisibility(View.INVISIBLE);
				break;
			}
			default: {
				_ivArrowUp.setVisibility(View.INVISIBLE);
				_ivArrowDown.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * Popup anchored to the touched bar. Its content comes from _focusedVehicleIdling, which the
	 * touch listener sets before constructing it.
	 */
	private class CQADashboardIdling extends CtrlQuickAction{
		public CQADashboardIdling(View anchor) {
			super(anchor, AtvDashboardIdling.this.getApplicationContext());
		
		}

		@Override
    	protected void onCreate() {
			try {
				LayoutInflater inflater = (LayoutInflater) AtvDashboardIdling.this.getSystemService( LAYOUT_INFLATER_SERVICE );
		    	LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_dashboard_idling_action, null);
		        
		        if(_focusedVehicleIdling != null){
		        	int allowed = 0;
		        	
		        	if (dataManager.getCompanyParameters().isIdlingEnabled()){
		        		allowed = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;
		        	}else
		        		allowed = Integer.MAX_VALUE;
		        	
		        	// allow is the smaller of the allowance and the period, and excess is the
		        	// rest. Allowance 30 and period 45 give 30 and 15; a period of 20 gives 20 and
		        	// 0; a period equal to the allowance gives excess 0.
		        	int allow = allowed > _focusedVehicleIdling.VehicleIdlingPeriod ? _focusedVehicleIdling.VehicleIdlingPeriod : allowed;
		        	int excess = allowed > _focusedVehicleIdling.VehicleIdlingPeriod ? 0 : _focusedVehicleIdling.VehicleIdlingPeriod - allow;
		        	
		        	((TextView)view.findViewById(R.id.page_dashboard_idling_action_vehicle)).setText(_focusedVehicleIdling.VehicleLabel);
		        	((TextView)view.findViewById(R.id.page_dashboard_idling_action_allowed)).setText(DateUtils.absoluteMinutesToFormattedString(allow));
		        	((TextView)view.findViewById(R.id.page_dashboard_idling_action_excess)).setText(DateUtils.absoluteMinutesToFormattedString(excess));	        	
		        	((TextView)view.findViewById(R.id.page_dashboard_idling_action_total)).setText(DateUtils.absoluteMinutesToFormattedString(_focusedVehicleIdling.VehicleIdlingPeriod));	        	
		        }
		        
		        // The content is set even with no focused vehicle, leaving the layout's own texts
		        // in place.
		        this.setContentView(view);
			} catch (Exception e) {
				CLogger.getInstance(AtvDashboardIdling.this.getApplicationContext()).logError("Exception caught", e); //$NON-NLS-1$
				AppUIUtils.sendExceptionBroadcast(AtvDashboardIdling.this.getApplicationContext(), true, this.getClass().getName());
			}
	    }
	}
}

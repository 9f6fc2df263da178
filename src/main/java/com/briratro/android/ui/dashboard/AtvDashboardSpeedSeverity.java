/*
 * Shows a speed severity dashboard: a gauge pie of three fleet-wide counts, per-vehicle stacked
 * bars spread over the pages of a flipper, and a popup with one vehicle's counts when its bar or
 * label is touched. Data comes from the data manager; when it is missing or expired, the update
 * service is started and its broadcast is forwarded to a handler that re-reads the data and either
 * fills the views or shows an error. The receiver is registered in onResume and unregistered in
 * onPause, and a result that arrives while paused is recovered on the next resume. Vertical swipes
 * and the arrow buttons move between flipper pages, and the action bar button flips the screen
 * orientation. The dashboard snapshot and the focused vehicle are shared between the touch
 * listener and the popup.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardSpeedSeverity;
import com.briratro.android.data.model.CReportItemSpeedSeverity;
import com.briratro.android.service.SvcUpdateDashboardSpeedSeverity;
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
 * Lifecycle order matters: onCreate builds the view lists and may start the update service,
 * onResume registers the receiver, and onPause unregisters it and marks the page as paused.
 */
public class AtvDashboardSpeedSeverity extends FmAbstractActivity {
	
	// Use to retrieve data 
	private CDataManager dataManager=null;
	
	/**
	 * Latest snapshot from the data manager. It is replaced in the handler on every result, and
	 * the touch listener indexes its SpeedSeverityList in parallel with tvLabels and rlBars.
	 */
	private CDashboardSpeedSeverity _dashboardSpeedSeverity;
	/**
	 * Set on ACTION_DOWN before the popup is built, because the popup's onCreate reads it to fill
	 * its text.
	 */
	private CReportItemSpeedSeverity _focusedSpeedSeverity;
	
	private View _viewActionBarOrientation;
	private View _viewActionBarProgress;
	/**
	 * Becomes true at the first pause and is never reset, so onResume can tell the first resume
	 * from later ones.
	 */
	private boolean _wasPaused = false;
	/**
	 * Only one of the portrait and landscape roots is visible at a time; switchOrientation picks
	 * which.
	 */
	private View _viewPortrait;
	private View _viewLandscape;
	private TextView _tvSpeed1Value;
	private TextView _tvSpeed1Label;					private TextView _tvSpeed2Value;
	private TextView _tvSpeed2Label;					private TextView _tvSpeed3Value;
	private TextView _tvSpeed3Label;					private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	private TextView _tvMinLabel;						private TextView _tvMaxLabel;
	private TextView _tvValueLabel;						private TextView _tvDescription;
	private RelativeLayout _rlPageCenter;
	private ViewFlipper _vfCenter;
	private TextView _tvVehicleCount;
	private TextView _tvKayLow;						private TextView _tvKayMed;
	private TextView _tvKayHigh;					private View _viewLogoHomeButton;
	private TextView _tvActionBar;

	/**
	 * Labels from page 1 followed by page 2, so index i matches rlBars index i and report item i.
	 */
	private List<TextView> tvLabels;
	/**
	 * Bars collected in the same page order as tvLabels.
	 */
	private List<RelativeLayout> rlBars;				private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;		
	/**
	 * Y of the last ACTION_DOWN, in the touched view's own coordinates, compared with the
	 * ACTION_UP Y to detect a vertical swipe.
	 */
	private float _startY;
	/**
	 * Open popup for a touched bar, or null; switchOrientation dismisses it and clears this
	 * reference.
	 */
	private CQADashboardSpeedSeverity _cqaDashboardSpeedSeverity;
    /**
     * Only broadcasts with this action reach refreshDashboardSpeedSeverity.
     */
    private IntentFilter dashboardSpeedSeverityFilter = new IntentFilter("com.briratro.android.service.SvcUpdateDashboardSpeedSeverity");

    /**
     * Message codes sent to handler; any value other than REPORT_SUCCESS is treated as a failure.
     */
    private int REPORT_SUCCESS = 0;
    private int REPORT_FAIL = 1;
	
   /**
    * Broadcast receiver used for receiving Speed Severity Dashboard data from the
    * update service
    */
    private final BroadcastReceiver refreshDashboardSpeedSeverity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered through this activity, so the context passed in is
            // expected to be this instance; anything else is ignored.
            if (context == AtvDashboardSpeedSeverity.this) {
                boolean isSuccess = intent.getBooleanExtra("com.briratro.android.service.SvcUpdateDashboardSpeedSeverity.IsSuccess", false);
                handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
            }
        }
    };

    /**
     * Handler used to update the UI once the broadcast result arrives.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-reads the data rather than taking it from the message, so the onResume shortcut
            // can reuse this path with a bare REPORT_SUCCESS.
            _dashboardSpeedSeverity = dataManager.getDashboardSpeedSeverity();
            // Success needs both the success code and non-null data; a success message with no
            // data still shows the error dialog.
            if(msg.what == REPORT_SUCCESS && _dashboardSpeedSeverity != null ) {
                _vfCenter.setVisibility(View.VISIBLE);
                populate(_dashboardSpeedSeverity);
            }
            else {
                AppUIUtils.showErrorDialog(AtvDashboardSpeedSeverity.this, getString(R.string.report_data_load_error));
            }

            // The progress indicator is hidden on both outcomes; onResume uses its visibility to
            // decide whether a load is still pending.
            _viewActionBarProgress.setVisibility(View.INVISIBLE);
        }
    };

	/**
	 * Sets up the page in a fixed order: data checks, view lookups, the static inner pie, touch
	 * wiring, the action bar, the load-or-populate decision, then the arrows and the home button.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
        
	        // The layout must be set before any findViewById below, and before switchOrientation,
	        // which uses the views found here.
	        setContentView(R.layout.page_dashboard_speedseverity);

            dataManager=CDataManager.getInstance(this.getApplicationContext());

            // If app data is not loaded, go back to the login page.
            if(!((AppUIShareData)getApplication()).isDataLoaded()){
                // Without loaded app data the page cannot work, so the user is sent to the login
                // page and this activity closes.
                Intent intent = new Intent();
                intent.setClass(AtvDashboardSpeedSeverity.this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }

			// If data not loaded, finish
			if(dataManager.getCompanyParameters()==null){
				// No company parameters: the page closes without redirecting anywhere.
				finish();
				return;
			}

	        _dashboardSpeedSeverity = dataManager.getDashboardSpeedSeverity();

	        _tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
	        _viewPortrait = findViewById(R.id.page_dashboard_speedseverity_portrait);
	        _viewLandscape = findViewById(R.id.page_dashboard_speedseverity_landscape);
	        // Needs _tvActionBar, _viewPortrait and _viewLandscape to be assigned first;
	        // _cqaDashboardSpeedSeverity is still null here, so no popup is dismissed.
	        switchOrientation();
	        _tvSpeed1Value = (TextView)findViewById(R.id.page_dashboard_yellow_value);
	        _tvSpeed1Label = (TextView)findViewById(R.id.page_dashboard_yellow_label);
			_tvSpeed2Value = (TextView)findViewById(R.id.page_dashboard_orange_value);
			_tvSpeed2Label = (TextView)findViewById(R.id.page_dashboard_orange_label);
			_tvSpeed3Value = (TextView)findViewById(R.id.page_dashboard_red_value);
			_tvSpeed3Label = (TextView)findViewById(R.id.page_dashboard_red_label);
			
			_llPieView = (LinearLayout)findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout)findViewById(R.id.page_dashboard_pie_inner);
			
			_tvMinLabel = (TextView)findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView)findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView)findViewById(R.id.page_dashboard_value_label);
			_tvDescription = (TextView)findViewById(R.id.page_dashboard_description);
	        
			// The inner pie is a single white slice at Percent 1 and never changes, so it is built
			// once here, while the outer pie is rebuilt on each populate.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.rgb(255, 255, 255);
			whitePieItem.Percent = 1;
			innerPieItems.add(whitePieItem);
			CtrlPie whitePie = new CtrlPie(this,innerPieItems,false);
			_llPieInnerView.addView(whitePie);
			
			// Panels
			_rlPageCenter = (RelativeLayout)findViewById(R.id.page_dashboard_speedseverity_center);
			// The same listener is set on the center panel, the flipper, every label and every
			// bar, so a swipe that starts on any of them can change the page.
			_rlPageCenter.setOnTouchListener(viewTouchListener);
			_vfCenter = (ViewFlipper)findViewById(R.id.page_dashboard_speedseverity_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);
			_tvVehicleCount = (TextView)findViewById(R.id.page_dashboard_vehicle_count);
			_tvKayLow = (TextView)findViewById(R.id.control_dashboard_key_low);						_tvKayMed = (TextView)findViewById(R.id.control_dashboard_key_med);
			_tvKayHigh = (TextView)findViewById(R.id.control_dashboard_key_high);					
			// The casts below require every child of the label areas to be a TextView and every
			// child of the bar areas to be a RelativeLayout.
			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();
			LinearLayout llLabelArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_label_area);
			LinearLayout llBarArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_bar_area);
			// Page 1 children are added before page 2 children, which gives the global index used
			// by populateBarView and the touch listener.
			for(int i=0;i<llLabelArea1.getChildCount();i++){
				TextView tvLabel = (TextView)llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
			for(int i=0;i<llLabelArea2.getChildCount();i++){
				TextView tvLabel = (TextView)llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(viewTouchListener);
				tvLabels.add(tvLabel);
			}
			for(int i=0;i<llBarArea1.getChildCount();i++){
				RelativeLayout rlBar = (RelativeLayout)llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
			for(int i=0;i<llBarArea2.getChildCount();i++){
				RelativeLayout rlBar = (RelativeLayout)llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}
	        
	        // Configure the action bar
			_viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
			// The first action bar button is reused as the orientation toggle.
			_viewActionBarOrientation.setVisibility(View.VISIBLE);			_viewActionBarOrientation.setOnClickListener(actionBarButtonOnClickListener);
			((ImageView)findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_orientation);
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			// Hidden by default and shown only while a load is pending.
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			

        // Stale or missing data starts the update service; otherwise the page is filled at once
        // from the cached snapshot.
        if(dataManager.isSpeedSeverityDataNotLoadedOrExpired()){
            startService(new Intent(getApplicationContext(), SvcUpdateDashboardSpeedSeverity.class));

            // The flipper stays hidden until the handler gets a good result, so stale bars are
            // never shown during a load.
            _vfCenter.setVisibility(View.INVISIBLE);
            _viewActionBarProgress.setVisibility(View.VISIBLE);
        }
        else{
            _vfCenter.setVisibility(View.VISIBLE);
            // populate from current data
            populate(_dashboardSpeedSeverity);
        }
	        
			// The arrows are wired after the flipper exists; switchArrows below reads the
			// displayed page, which is 0 at start.
			_ivArrowUp = (ImageView)findViewById(R.id.page_dashboard_speedseverity_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);			_ivArrowDown = (ImageView)findViewById(R.id.page_dashboard_speedseverity_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);
		
			switchArrows();
			
			// Logo button in the action bar
	        _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
	        // Each tap starts the home activity; this page is not finished.
	        _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// Go to the home page
	            	Intent intent = new Intent();
	            	intent.setClass(AtvDashboardSpeedSeverity.this, AtvHome.class);
	             	startActivity(intent);
	            }
	        });        
		}
		catch (Exception e) {
			// Any exception during setup is logged and then reported with sendExceptionBroadcast.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this,true,this.getClass().getName());
		}
    }

	/**
	 * Re-checks the display size and swaps the layouts; an open popup is dismissed by
	 * switchOrientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switchOrientation();
	}
	
	/**
	 * Registers the receiver again after onPause removed it. A broadcast sent while paused was
	 * never received, so after a pause with the progress still showing, the service is restarted
	 * if the data is still stale, or the handler is given a success message so that it reads the
	 * data already stored.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        registerReceiver(refreshDashboardSpeedSeverity, dashboardSpeedSeverityFilter);
        // the load may have ended while the page was paused
        if(_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE){
        	if(dataManager.isSpeedSeverityDataNotLoadedOrExpired()){
        		startService(new Intent(getApplicationContext(), SvcUpdateDashboardSpeedSeverity.class));
        	}else{
        		handler.sendEmptyMessage(REPORT_SUCCESS);
        	}
        }
	}
	
	/**
	 * Unregistering pairs with the registerReceiver call in onResume; results that arrive from now
	 * on are only picked up in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        unregisterReceiver(refreshDashboardSpeedSeverity);
        _wasPaused = true;
	}

	/**
	 * Both views come from the same snapshot; each catches its own exceptions, so a failure in the
	 * gauge does not stop the bars.
	 */
	private void populate(CDashboardSpeedSeverity dashboardSpeedSeverity){
		populateGaugeView(dashboardSpeedSeverity);
		populateBarView(dashboardSpeedSeverity);
	};

	/**
	 * Sets the vehicle count text, the key labels and each vehicle's three stacked segments. Every
	 * segment is scaled against the largest per-vehicle total, so the longest bar fills its full
	 * width.
	 */
	private void populateBarView(CDashboardSpeedSeverity dashboardSpeedSeverity){
		try{
			List<CReportItemSpeedSeverity> reportItemSpeedSeverities = dashboardSpeedSeverity.SpeedSeverityList;
			// Starts at 1 so the division below never divides by zero when every vehicle total is
			// 0.
			int maxPostedSpeed=1;
			for(CReportItemSpeedSeverity reportItemSpeedSeverity : reportItemSpeedSeverities){
				if(reportItemSpeedSeverity.PostedSpeedCount1+reportItemSpeedSeverity.PostedSpeedCount2+reportItemSpeedSeverity.PostedSpeedCount3>maxPostedSpeed){
					maxPostedSpeed = reportItemSpeedSeverity.PostedSpeedCount1+reportItemSpeedSeverity.PostedSpeedCount2+reportItemSpeedSeverity.PostedSpeedCount3;
				}
			}
			// More than one vehicle uses the plural text, exactly one uses the singular, and zero
			// or less shows the no-data text. [NUMBER] is replaced by the count.
			if(dashboardSpeedSeverity.VehicleAmount>0){
				String activeVehicle = dashboardSpeedSeverity.VehicleAmount>1?getString(R.string.page_dashboard_xxx_active_vehicles):getString(R.string.page_dashboard_xxx_active_vehicle);
				activeVehicle = activeVehicle.replace("[NUMBER]", String.valueOf(dashboardSpeedSeverity.VehicleAmount));
				_tvVehicleCount.setText(activeVehicle);
			}
			else{
				_tvVehicleCount.setText(R.string.page_dashboard_no_data_available);
			}
						
			String postedSpeed1Label = AppUIUtils.getSpeedSeverityThreshold1(getApplicationContext());
			String postedSpeed2Label = AppUIUtils.getSpeedSeverityThreshold2(getApplicationContext());
			String postedSpeed3Label = AppUIUtils.getSpeedSeverityThreshold3(getApplicationContext());
			_tvKayLow.setText(postedSpeed1Label);									_tvKayMed.setText(postedSpeed2Label);
			_tvKayHigh.setText(postedSpeed3Label);
			
			// Clear existing values
			for(RelativeLayout rlBar: rlBars){
				rlBar.setVisibility(View.INVISIBLE);
			}
			// Populate with values
			for(int i=0;i<reportItemSpeedSeverities.size();i++){
				CReportItemSpeedSeverity reportItemSpeedSeverity = reportItemSpeedSeverities.get(i);
				TextView tvLabel = tvLabels.get(i);
				RelativeLayout rlBar = rlBars.get(i);
				rlBar.setVisibility(View.VISIBLE);
				tvLabel.setText(reportItemSpeedSeverity.VehicleLabel);
				((TextView)rlBar.findViewById(R.id.control_dashboard_speedseverity_bar_speed_text)).setText(String.valueOf(reportItemSpeedSeverity.PostedSpeedCount1+reportItemSpeedSeverity.PostedSpeedCount2+reportItemSpeedSeverity.PostedSpeedCount3));
				RelativeLayout.LayoutParams layoutParams11 = (android.widget.RelativeLayout.LayoutParams)((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_speedseverity_bar_speed1)).getLayoutParams();
				// The bar's own layout width is used as a pixel width. Example: maximum total 10,
				// bar width 200, counts 4, 3, 3 give segment widths 80, 60, 60; another vehicle
				// with 5, 0, 0 gets 100, 0, 0.
				layoutParams11.width = (int)(rlBar.getLayoutParams().width*((float)reportItemSpeedSeverity.PostedSpeedCount1/(float)maxPostedSpeed));
				RelativeLayout.LayoutParams layoutParams12 = (android.widget.RelativeLayout.LayoutParams)((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_speedseverity_bar_speed2)).getLayoutParams();
				layoutParams12.width = (int)(rlBar.getLayoutParams().width*((float)reportItemSpeedSeverity.PostedSpeedCount2/(float)maxPostedSpeed));
				RelativeLayout.LayoutParams layoutParams13 = (android.widget.RelativeLayout.LayoutParams)((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_speedseverity_bar_speed3)).getLayoutParams();
				layoutParams13.width = (int)(rlBar.getLayoutParams().width*((float)reportItemSpeedSeverity.PostedSpeedCount3/(float)maxPostedSpeed));
			}

		}
		catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this,true,this.getClass().getName());
		}
	}
	
	/**
	 * Builds the outer pie from the three fleet counts and fills the value, min/max, key and
	 * description texts.
	 */
	private void populateGaugeView(CDashboardSpeedSeverity dashboardSpeedSeverity){
		float percent1=0f;
		float percent2=0f;
		float percent3=0f;
		try{
			int totalPostedSpeed = dashboardSpeedSeverity.PostedSpeed1+dashboardSpeedSeverity.PostedSpeed2+dashboardSpeedSeverity.PostedSpeed3;
			// Each share is halved, so the three slices add up to 0.5 of the pie. Example: counts
			// 2, 1, 1 (total 4) give 0.25, 0.125 and 0.125. When the total is 0, all three stay at
			// 0.
			if(totalPostedSpeed!=0){
				percent1 = (float)dashboardSpeedSeverity.PostedSpeed1*0.5f/(float)totalPostedSpeed;
				percent2 = (float)dashboardSpeedSeverity.PostedSpeed2*0.5f/(float)totalPostedSpeed;
				percent3 = (float)dashboardSpeedSeverity.PostedSpeed3*0.5f/(float)totalPostedSpeed;
			}
			// Slice order and colours follow the yellow, orange and red value views filled below.
			List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem outerPieItem1 = new CtrlPieItem();
			outerPieItem1.Color = Color.rgb(255, 204, 0);
			outerPieItem1.Percent = percent1;
			outerPieItems.add(outerPieItem1);
			CtrlPieItem outerPieItem2 = new CtrlPieItem();
			outerPieItem2.Color = Color.rgb(255, 153, 0);
			outerPieItem2.Percent = percent2;
			outerPieItems.add(outerPieItem2);
			CtrlPieItem outerPieItem3 = new CtrlPieItem();
			outerPieItem3.Color = Color.rgb(255, 0, 0);
			outerPieItem3.Percent = percent3;
			outerPieItems.add(outerPieItem3);
			CtrlPie outerPie = new CtrlPie(this,outerPieItems,true);
			// Removing the old pie first keeps only one gauge when populate runs more than once.
			_llPieView.removeAllViews();
			_llPieView.addView(outerPie);

			String postedSpeed1Label = AppUIUtils.getSpeedSeverityThreshold1(getApplicationContext());
			String postedSpeed2Label = AppUIUtils.getSpeedSeverityThreshold2(getApplicationContext());
			String postedSpeed3Label = AppUIUtils.getSpeedSeverityThreshold3(getApplicationContext());
			_tvSpeed1Value.setVisibility(View.VISIBLE);				_tvSpeed2Value.setVisibility(View.VISIBLE);
			_tvSpeed3Value.setVisibility(View.VISIBLE);				_tvSpeed1Label.setVisibility(View.VISIBLE);
			_tvSpeed2Label.setVisibility(View.VISIBLE);				_tvSpeed3Label.setVisibility(View.VISIBLE);
			_tvSpeed1Value.setText(String.valueOf(dashboardSpeedSeverity.PostedSpeed1));	_tvSpeed2Value.setText(String.valueOf(dashboardSpeedSeverity.PostedSpeed2));
			_tvSpeed3Value.setText(String.valueOf(dashboardSpeedSeverity.PostedSpeed3));	_tvSpeed1Label.setText(postedSpeed1Label);
			_tvSpeed2Label.setText(postedSpeed2Label);				_tvSpeed3Label.setText(postedSpeed3Label);
			// The gauge range runs from 0 to the total of the three counts.
			_tvMinLabel.setText(String.valueOf(0));					_tvMaxLabel.setText(String.valueOf(totalPostedSpeed));
			_tvValueLabel.setText(getString(R.string.page_dashboard_speed_severity_value)+ " " + String.valueOf(totalPostedSpeed));
			// Square brackets in the resource string become angle brackets, so the text turns into
			// HTML for Html.fromHtml. Placeholders are matched only in their angle form
			// afterwards: [POSTEDSPEED1] becomes <POSTEDSPEED1> and then the threshold text.
			// Labels are inserted after the conversion, so their own brackets are left as they
			// are.
			String description = getString(R.string.page_dashboard_speed_severity_description);
			description = description.replace("[", "<");
			description = description.replace("]", ">");
			description = description.replace("<POSTEDSPEED1>", postedSpeed1Label);
			description = description.replace("<POSTEDSPEED2>", postedSpeed2Label);
			description = description.replace("<POSTEDSPEED3>", postedSpeed3Label);
			// Fills the company placeholder from the current user's name.
			description = description.replace("<COMPANYNAME>", dataManager.getUser().getName());
			_tvDescription.setText(Html.fromHtml(description));
		}
		catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			// Reports through the application context rather than the activity.
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
		}
	}
		
	/**
	 * Compares the current display width and height. Width less than height counts as portrait; a
	 * square display counts as landscape. Landscape adds a last-24-hours suffix to the action bar
	 * title.
	 */
	private void switchOrientation(){
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(d.getWidth() < d.getHeight()){
			_viewLandscape.setVisibility(View.GONE);		_viewPortrait.setVisibility(View.VISIBLE);
			_tvActionBar.setText(getString(R.string.page_dashboard_speed_severity_action_bar));
		}
		else{
			_viewLandscape.setVisibility(View.VISIBLE);	_viewPortrait.setVisibility(View.GONE);
			_tvActionBar.setText(getString(R.string.page_dashboard_speed_severity_action_bar)+" "+getString(R.string.page_dashboard_action_bar_last_24_hours));
		}
		// Any open popup is dismissed and the reference cleared when the layout is switched.
		if(_cqaDashboardSpeedSeverity!=null){
			_cqaDashboardSpeedSeverity.dismiss();
			_cqaDashboardSpeedSeverity=null;
		}
	}
	
	/**
	 * Page 0 shows only the down arrow and page 1 shows only the up arrow. Any other index shows
	 * the same arrows as page 0.
	 */
	private void switchArrows(){
		switch(_vfCenter.getDisplayedChild()){
		case 0:
			_ivArrowUp.setVisibility(View.INVISIBLE);		_ivArrowDown.setVisibility(View.VISIBLE);
			break;
		case 1:
			_ivArrowUp.setVisibility(View.VISIBLE);			_ivArrowDown.setVisibility(View.INVISIBLE);
			break;
		default:
			_ivArrowUp.setVisibility(View.INVISIBLE);		_ivArrowDown.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Requests the opposite of the current orientation. The requested orientation stays fixed
	 * afterwards rather than following the sensor.
	 */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	try{
	            if (view.equals(_viewActionBarOrientation)) {
	            	Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	            	if(d.getWidth() < d.getHeight())
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            	else
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }
        	}
        	catch (Exception e) {
        		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
        		AppUIUtils.sendExceptionBroadcast(getApplicationContext(),true,this.getClass().getName());
			}
        }
    };
    
    /**
     * On ACTION_DOWN, opens the popup for the touched label or bar and records the start Y. On
     * ACTION_UP, a move of more than 40 pixels changes the page. Example: down at 300 and up at
     * 250 means 300 > 290, so the next page is shown unless the last page is already displayed.
     */
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
    	@Override
		public boolean onTouch(View view, MotionEvent event) {
    		try{
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					for(int i=0;i<tvLabels.size();i++){
						TextView tvLabel = tvLabels.get(i);
						RelativeLayout rlBar = rlBars.get(i);
						// A popup opens only when a report item exists at the same index; the loop
						// stops at the first match.
						if((view.equals(tvLabel)||view.equals(rlBar)) && _dashboardSpeedSeverity.SpeedSeverityList.size()>i){
							_focusedSpeedSeverity = _dashboardSpeedSeverity.SpeedSeverityList.get(i);
							_cqaDashboardSpeedSeverity = new CQADashboardSpeedSeverity(rlBar);
							_cqaDashboardSpeedSeverity.showGrowUp(0,20);
							break;
						}
					}
					// Recorded for every ACTION_DOWN, including touches outside any bar, so a
					// swipe can start anywhere.
					_startY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float currentY = event.getY();
					if(_startY>currentY+40 && _vfCenter.getDisplayedChild()!=_vfCenter.getChildCount()-1){
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_top_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
					}
					// A downward move of more than 40 pixels goes back one page, unless page 0 is
					// showing.
					if(_startY<currentY-40 && _vfCenter.getDisplayedChild()!=0){
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_bottom_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
					break;
				default:
					break;
				}
    		}
    		catch (Resources.NotFoundException e) {
    			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
    		}
			// Returning true consumes ACTION_DOWN, which is needed for the same view to get the
			// matching ACTION_UP.
			return true;
		}
    };

    /**
     * The up arrow acts like a downward swipe and the down arrow like an upward swipe, using the
     * same animations and end-of-range checks.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	try{
	            if (view.equals(_ivArrowUp)) {
	            	if(_vfCenter.getDisplayedChild()!=0){
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_bottom_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_bottom_out));
	            		_vfCenter.showPrevious();
	            		switchArrows();
	            	}
	            }
	            else if (view.equals(_ivArrowDown)) {
	            	if(_vfCenter.getDisplayedChild()!=_vfCenter.getChildCount()-1){
						_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_top_in));
						_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardSpeedSeverity.this, R.anim.page_dashboard_push_top_out));
	            		_vfCenter.showNext();
	            		switchArrows();
	            	}
	            }
        	}
        	catch (Resources.NotFoundException e) {
        		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			}
        }
    };
    
    /**
     * Popup anchored to a bar that shows the focused vehicle's label, three counts with their
     * threshold labels, and their total.
     */
    private class CQADashboardSpeedSeverity extends CtrlQuickAction{
    	public CQADashboardSpeedSeverity(View anchor) {
		    super(anchor, AtvDashboardSpeedSeverity.this.getApplicationContext());
		}
		@Override
		protected void onCreate(){
        	try{
	    		LayoutInflater layoutInflater = (LayoutInflater)AtvDashboardSpeedSeverity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		LinearLayout llAction = (LinearLayout)layoutInflater.inflate(R.layout.page_dashboard_speedseverity_action, null);
	    		// With no focused item, the inflated layout is shown without any values filled in.
	    		if(_focusedSpeedSeverity!=null){
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_vehicle)).setText(_focusedSpeedSeverity.VehicleLabel);
					String postedSpeed1Label = AppUIUtils.getSpeedSeverityThreshold1(AtvDashboardSpeedSeverity.this.getApplicationContext());
					String postedSpeed2Label = AppUIUtils.getSpeedSeverityThreshold2(AtvDashboardSpeedSeverity.this.getApplicationContext());
					String postedSpeed3Label = AppUIUtils.getSpeedSeverityThreshold3(AtvDashboardSpeedSeverity.this.getApplicationContext());
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_speed1_text)).setText(postedSpeed1Label);
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_speed2_text)).setText(postedSpeed2Label);
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_speed3_text)).setText(postedSpeed3Label);
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_speed1)).setText(String.valueOf(_focusedSpeedSeverity.PostedSpeedCount1));
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_speed2)).setText(String.valueOf(_focusedSpeedSeverity.PostedSpeedCount2));
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_speed3)).setText(String.valueOf(_focusedSpeedSeverity.PostedSpeedCount3));
					((TextView)llAction.findViewById(R.id.page_dashboard_speedseverity_action_total)).setText(String.valueOf(_focusedSpeedSeverity.PostedSpeedCount1+_focusedSpeedSeverity.PostedSpeedCount2+_focusedSpeedSeverity.PostedSpeedCount3));
				}
	    		// The layout is set even when filling the values was skipped.
	    		setContentView(llAction);
	        }
        	catch (Exception e) {
        		CLogger.getInstance(AtvDashboardSpeedSeverity.this.getApplicationContext()).logError("Exception caught", e);
        		AppUIUtils.sendExceptionBroadcast(AtvDashboardSpeedSeverity.this.getApplicationContext(),true,this.getClass().getName());
        	}
    	}
    }
}

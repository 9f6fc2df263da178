/*
 * Shows a stops dashboard with two parts: a half-circle gauge of total stops across all vehicles,
 * and per-vehicle bar charts spread over the pages of a view flipper. onCreate checks that login
 * data and company parameters exist, then binds the views. If the cached report is stale, it
 * starts SvcUpdateDashboardStops and waits for the service's broadcast. The receiver turns that
 * broadcast into a handler message; the handler re-reads the report from CDataManager and either
 * populates the screen or shows an error. Touch and arrow listeners flip between bar pages, and
 * touching a bar opens a quick-action popup built from _focusedNoOfStops.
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
import android.text.TextUtils;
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
import com.briratro.android.data.model.CDashboardNoOfStops;
import com.briratro.android.data.model.CReportItemNoOfStops;
import com.briratro.android.service.SvcUpdateDashboardStops;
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

public class AtvDashboardStops extends FmAbstractActivity {
	
	private CDataManager dataManager = null;
    /**
     * The action string matches the broadcast the update service sends. The receiver is registered
     * in onResume and unregistered in onPause, so broadcasts that arrive while paused are not
     * delivered here.
     */
    IntentFilter dashboardStopsFilter = new IntentFilter("com.briratro.android.service.SvcUpdateDashboardStops");
    private final BroadcastReceiver refreshDashboardStops = new BroadcastReceiver(){
    	@Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered through this activity, so onReceive is handed this
            // activity as its context; any other context is ignored.
            if(context == AtvDashboardStops.this){
                // The extra defaults to false, so a broadcast without the flag is handled as a
                // failed load.
                boolean isSuccess = intent.getBooleanExtra("com.briratro.android.service.SvcUpdateDashboardStops.IsSuccess", false);
                handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
            }
        }
    };
    /**
     * The handler is built during activity construction and so handles messages on that thread's
     * looper; both the receiver and onResume post to it rather than touching views directly.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	// The report is re-read whatever the message code is, so a success only shows data if
        	// the data manager has stored it; a null report on success still ends in the error
        	// dialog.
        	_dashboardNoOfStops = dataManager.getDashboardNoOfStops();
        	if(msg.what == REPORT_SUCCESS && _dashboardNoOfStops!= null){
        		_vfCenter.setVisibility(View.VISIBLE);
        		populate(_dashboardNoOfStops);
        	}else{
        		AppUIUtils.showErrorDialog(AtvDashboardStops.this, getString(R.string.report_data_load_error));
        	}
            // The progress indicator is hidden on both outcomes. onResume reads its visibility as
            // the marker of a pending load.
            _viewActionBarProgress.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * These are plain message codes compared against msg.what; the two values only need to differ.
     */
    private int REPORT_SUCCESS = 0;
    private int REPORT_FAIL = 1;
	private View _viewActionBarOrientation;
	private View _viewActionBarProgress;
	/**
	 * Set in onPause and never cleared, so after the first pause every onResume may run the
	 * pending-load check.
	 */
	private boolean _wasPaused = false;
	private View _viewPortrait;
	private View _viewLandscape;
	private TextView _tvActionBar;
	private TextView _tvAcceptValue;
	private TextView _tvAcceptLabel;
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;
	private View _viewPointer;
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvValueLabel;
	private TextView _tvDescription;
	private RelativeLayout _rlPageCenter;
	private ViewFlipper _vfCenter;
	/**
	 * tvLabels and rlBars are filled in parallel, page one's children first and then page two's.
	 * Index i in both lists is the same vehicle slot and matches index i of NoOfStopsList.
	 */
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;
	/**
	 * Y of the last ACTION_DOWN, compared with the ACTION_UP Y to detect a vertical swipe.
	 */
	private float _startY;
	private TextView _tvVehicleCount;
	private View _viewLogoHomeButton;
	private CDashboardNoOfStops _dashboardNoOfStops;
	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;
	private CQADashboardStops _cqaDashboardStops;
	/**
	 * The vehicle item last touched. CQADashboardStops reads it when it builds its content.
	 */
	private CReportItemNoOfStops _focusedNoOfStops;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Toggles the portrait and landscape containers and the action-bar title to match the new
        // display shape, and drops any open popup.
        switchOrientation();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup is wrapped so that any exception is logged and broadcast instead of
		// crashing the activity.
		try{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.page_dashboard_stops);
	        dataManager = CDataManager.getInstance(getApplicationContext());
	        // Without app-level data the user is sent to the login screen. The return skips all
	        // view binding, so the fields below stay null.
	        if(((AppUIShareData)getApplication()).isDataLoaded() == false){
	            Intent intent = new Intent();
	            intent.setClass(this, AtvLogin.class);
	            startActivity(intent);
	            finish();
	            return;
	        }
	        // Company parameters are dereferenced by the gauge, the bars and the popup, so the
	        // page closes if they are missing.
	        if(dataManager.getCompanyParameters() == null){
	            finish();
	            return;
	        }
	        
	        _dashboardNoOfStops = dataManager.getDashboardNoOfStops();
	        
	        _tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
	        
	        _viewPortrait = findViewById(R.id.page_dashboard_stops_portrait);
	        _viewLandscape = findViewById(R.id.page_dashboard_stops_landscape);
	        
	        // This must run after _tvActionBar and both orientation containers are found, because
	        // switchOrientation writes to them.
	        switchOrientation();
	        
	        _tvAcceptValue = (TextView)findViewById(R.id.page_dashboard_green_value);
	        _tvAcceptLabel = (TextView)findViewById(R.id.page_dashboard_green_label);
	        _llPieView = (LinearLayout)findViewById(R.id.page_dashboard_pie);
	        _llPieInnerView = (LinearLayout)findViewById(R.id.page_dashboard_pie_inner);
	        _viewPointer = findViewById(R.id.page_dashboard_pointer);
	        _tvMinLabel = (TextView)findViewById(R.id.page_dashboard_min_label);
	        _tvMaxLabel = (TextView)findViewById(R.id.page_dashboard_max_label);
	        _tvValueLabel = (TextView)findViewById(R.id.page_dashboard_value_label);
	        _tvDescription = (TextView)findViewById(R.id.page_dashboard_description);
	        
	        // The inner pie is one white segment covering 100 percent. It is drawn once here,
	        // while the outer pie is rebuilt on every populate.
	        List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
            CtrlPieItem innerPieItem = new CtrlPieItem();
            innerPieItem.Color = Color.rgb(255, 255, 255);
            innerPieItem.Percent = 1f;
            innerPieItems.add(innerPieItem);
	        CtrlPie pieInner = new CtrlPie(this, innerPieItems, false);
	        _llPieInnerView.addView(pieInner);
	        
	        _rlPageCenter = (RelativeLayout)findViewById(R.id.page_dashboard_stops_center);
	        // The same listener goes on the center area, the flipper and every label and bar, so a
	        // swipe that starts on any of them flips pages.
	        _rlPageCenter.setOnTouchListener(viewTouchListener);
	        
	        _vfCenter = (ViewFlipper)findViewById(R.id.page_dashboard_stops_center_pages);
	        _vfCenter.setOnTouchListener(viewTouchListener);
	        _tvVehicleCount = (TextView)findViewById(R.id.page_dashboard_vehicle_count);
	        
	        tvLabels = new ArrayList<TextView>();
	        rlBars = new ArrayList<RelativeLayout>();
	        LinearLayout llLabelArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_label_area);
	        LinearLayout llLabelArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_label_area);
	        LinearLayout llBarArea1 = (LinearLayout)findViewById(R.id.page_dashboard_center_page1_bar_area);
	        LinearLayout llBarArea2 = (LinearLayout)findViewById(R.id.page_dashboard_center_page2_bar_area);
	        // Each child is cast directly, so these label areas must hold only TextViews and the
	        // bar areas only RelativeLayouts.
	        for(int i = 0; i < llLabelArea1.getChildCount(); i++){
	        	TextView tvLabel = (TextView)llLabelArea1.getChildAt(i);
	        	tvLabel.setOnTouchListener(viewTouchListener);
	        	tvLabels.add(tvLabel);
	        }
	        for(int i = 0; i < llLabelArea2.getChildCount(); i++){
	        	TextView tvLabel = (TextView)llLabelArea2.getChildAt(i);
	        	tvLabel.setOnTouchListener(viewTouchListener);
	        	tvLabels.add(tvLabel);
	        }
	        for(int i = 0; i < llBarArea1.getChildCount(); i++){
	        	RelativeLayout rlBar = (RelativeLayout)llBarArea1.getChildAt(i);
	        	rlBar.setOnTouchListener(viewTouchListener);
	        	rlBars.add(rlBar);
	        }
	        for(int i = 0; i < llBarArea2.getChildCount(); i++){
	        	RelativeLayout rlBar = (RelativeLayout)llBarArea2.getChildAt(i);
	        	rlBar.setOnTouchListener(viewTouchListener);
	        	rlBars.add(rlBar);
	        }
	        
	        //---- Action Bar ----
	        _viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
	        // The action bar's first generic button is reused here as the orientation toggle.
	        _viewActionBarOrientation.setVisibility(View.VISIBLE);
	        _viewActionBarOrientation.setOnClickListener(actionBarButtonOnClickListener);
	        ImageView iv = (ImageView)findViewById(R.id.control_action_bar_button1_image);
	        iv.setImageResource(R.drawable.ico_control_action_bar_orientation);
	        _viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
	        _viewActionBarProgress.setVisibility(View.INVISIBLE);
	        
	        //---- report data ----
	        if(dataManager.isNoOfStopsDataNotLoadedOrExpired()){
	            Intent refreshIntent = new Intent(getApplicationContext(), SvcUpdateDashboardStops.class);
	            startService(refreshIntent);
	            _vfCenter.setVisibility(View.INVISIBLE);
	            _viewActionBarProgress.setVisibility(View.VISIBLE);
	        }else{
	        	_vfCenter.setVisibility(View.VISIBLE);
	        	populate(_dashboardNoOfStops);
	        }
	        
	        //---- Up Down Arrow ----
	        _ivArrowUp = (ImageView)findViewById(R.id.page_dashboard_stops_arrowup);
	        _ivArrowUp.setOnClickListener(arrowClickListener);
	        _ivArrowDown = (ImageView)findViewById(R.id.page_dashboard_stops_arrowdown);
	        _ivArrowDown.setOnClickListener(arrowClickListener);
	        // Must follow the flipper binding, since the arrow visibility depends on the displayed
	        // child.
	        switchArrows();
	        
	        //---- Logo Home button ----
	        _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
	        // Opens the home screen without finishing this page.
	        _viewLogoHomeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intent = new Intent();
                    intent.setClass(AtvDashboardStops.this, AtvHome.class);
                    startActivity(intent);
                }
            });
		}catch(Exception e){
		    CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
    }
	
	@Override
	protected void onResume(){
		super.onResume();
		// Registered on every resume to pair with the unregister in onPause.
		registerReceiver(refreshDashboardStops, dashboardStopsFilter);
		// the load may have ended while the page was paused
		if(_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE){
			if(dataManager.isNoOfStopsDataNotLoadedOrExpired()){
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardStops.class));
			}else{
				handler.sendEmptyMessage(REPORT_SUCCESS);
			}
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		unregisterReceiver(refreshDashboardStops);
		_wasPaused = true;
	}

	/**
	 * The gauge and bars each catch their own exceptions, so a failure in one still lets the other
	 * be drawn.
	 */
	private void populate(CDashboardNoOfStops dashboardNoOfStops){
		populateGaugeView(dashboardNoOfStops);
		populateBarView(dashboardNoOfStops);
	}

	private void populateBarView(CDashboardNoOfStops dashboardNoOfStops){
	    try{
    		List<CReportItemNoOfStops> reportItems = dashboardNoOfStops.NoOfStopsList;
    		// The per-vehicle limit is the company average when the feature is enabled, and
    		// Integer.MAX_VALUE otherwise. With MAX_VALUE, unless a count equals it, every bar
    		// takes the below-limit branch and has zero excess width.
    		final int allowStops = dataManager.getCompanyParameters().isNumberOfStopEnabled() ? dataManager.getCompanyParameters().AverageNoOfStop : Integer.MAX_VALUE;
    		
    		//Get Max No Of Stops group by vehicle
    		int maxStops = 1;
    		for(CReportItemNoOfStops reportItemNoOfStops : reportItems){
    			if(reportItemNoOfStops.NoOfStops > maxStops){
    				maxStops = reportItemNoOfStops.NoOfStops;
    			}
    		}
    		
    		//Show Vehicle Amount
    		if(dashboardNoOfStops.VehicleAmount > 0){
    			// The plural or singular string is picked by count, and its [NUMBER] placeholder
    			// is replaced with the amount.
    			String stringVehicle = dashboardNoOfStops.VehicleAmount > 1 ? getString(R.string.page_dashboard_xxx_active_vehicles) : getString(R.string.page_dashboard_xxx_active_vehicle);
    			stringVehicle = stringVehicle.replace("[NUMBER]", String.valueOf(dashboardNoOfStops.VehicleAmount));
    			_tvVehicleCount.setText(stringVehicle);
    		}else{
    			_tvVehicleCount.setText(R.string.page_dashboard_no_data_available);
    		}
    		
    		//Show Stops
    		//Reset
    		for(RelativeLayout rlBar : rlBars){
    			rlBar.setVisibility(View.INVISIBLE);
    		}
    		// The list must not be longer than the slots found in onCreate; a longer list throws
    		// on tvLabels.get and is caught below, leaving the later bars unset.
    		for(int i = 0; i < reportItems.size(); i++){
	    		CReportItemNoOfStops reportItemNoOfStops = reportItems.get(i);
	    		TextView tvLabel = tvLabels.get(i);
	    		RelativeLayout rlBar = rlBars.get(i);
	    		rlBar.setVisibility(View.VISIBLE);
	    		
	    		tvLabel.setText(reportItemNoOfStops.VehicleLabel);
				((TextView)rlBar.findViewById(R.id.control_dashboard_stops_bar_stops_text)).setText(String.valueOf(reportItemNoOfStops.NoOfStops));
				
				RelativeLayout.LayoutParams lparams_allowed = (RelativeLayout.LayoutParams)((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_stops_bar_allowed)).getLayoutParams();
				if(reportItemNoOfStops.NoOfStops >= allowStops){
		            // Widths scale against the full bar width. For example, with width 300,
		            // maxStops 20 and a limit of 8, a vehicle with 12 stops gets an allowed part
		            // of 300*8/20=120 and an excess part of 300*4/20=60, 180 in total. A vehicle
		            // with 5 stops gets 75 and 0.
		            lparams_allowed.width = (int) (rlBar.getLayoutParams().width * (allowStops * 1.0f / maxStops));
				}else{
					lparams_allowed.width = (int) (rlBar.getLayoutParams().width * (reportItemNoOfStops.NoOfStops * 1.0f / maxStops));
				}
				
				RelativeLayout.LayoutParams lparams_excess = (RelativeLayout.LayoutParams)((RelativeLayout)rlBar.findViewById(R.id.control_dashboard_stops_bar_excess)).getLayoutParams();
				if(reportItemNoOfStops.NoOfStops >= allowStops){
		            lparams_excess.width = (int) (rlBar.getLayoutParams().width * ((reportItemNoOfStops.NoOfStops - allowStops) * 1.0f / maxStops));
				}else{
					lparams_excess.width = 0;
				}
    		}
    		
	    }catch(Exception e){
	        CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
	    }
	}
	
	private void populateGaugeView(CDashboardNoOfStops dashboardNoOfStops){
        try{
            // These defaults apply when there are no vehicles: an empty outer pie, the pointer at
            // 0 and a maximum label of 0.
            float percentOuterGreen = 0;
            float percentOuterRed = 0;
            float angle = 0;
            int maxStops = 0;
            
            if(dashboardNoOfStops.VehicleAmount > 0){
            	if(dataManager.getCompanyParameters().isNumberOfStopEnabled()){
		            // The accepted total is the per-vehicle average times the vehicle count. The
		            // gauge's full scale is 1.5 times that, so green takes two thirds of the half
		            // circle and red one third.
		            int acceptStops = dataManager.getCompanyParameters().AverageNoOfStop * dashboardNoOfStops.VehicleAmount;
		            if(dashboardNoOfStops.Stops < acceptStops * 1.5f){
		                percentOuterGreen = 0.33f;
		                percentOuterRed = 0.17f;
		                // Example: average 10 and 3 vehicles give accept 30 and a scale of 45. For
		                // 27 stops the angle is 27/45*180=108 degrees and the maximum label reads
		                // 45.
		                angle = dashboardNoOfStops.Stops * 1.0f / (acceptStops * 1.5f) * 180;
		                maxStops = (int) (acceptStops * 1.5f);
		            }else{
		                // Once stops reach 1.5 times the accepted total, the scale becomes the
		                // actual total. For 60 stops against accept 30, green is 30*0.5/60=0.25
		                // and red is 0.25, the pointer sits at the end, and the maximum label
		                // reads 60.
		                percentOuterGreen = acceptStops * 0.5f / dashboardNoOfStops.Stops;
		                percentOuterRed = 0.5f - percentOuterGreen;
		                angle = 179.9f;
		                maxStops = dashboardNoOfStops.Stops;
		            }
		            
		            //Labels
		            _tvAcceptValue.setVisibility(View.VISIBLE);
		            _tvAcceptValue.setText(String.valueOf(acceptStops));
		            _tvAcceptLabel.setVisibility(View.VISIBLE);
		            String stringVehicle = dashboardNoOfStops.VehicleAmount > 1 ? getString(R.string.page_dashboard_xxx_active_vehicles) : getString(R.string.page_dashboard_xxx_active_vehicle);
	                stringVehicle = stringVehicle.replace("[NUMBER]", String.valueOf(dashboardNoOfStops.VehicleAmount));
	                _tvAcceptLabel.setText(stringVehicle);
            	}else{
            		// With the limit disabled, the whole half circle is green and the pointer goes
            		// to the end with the maximum equal to the total.
            		percentOuterGreen = 0.5f;
            		percentOuterRed = 0;
		            angle = 179.9f;
		            maxStops = dashboardNoOfStops.Stops;
		            _tvAcceptLabel.setVisibility(View.INVISIBLE);
            	}
            }else{
            	_tvAcceptLabel.setVisibility(View.INVISIBLE);
            }
            
            //Draw Pie
            List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();
            //Green
            CtrlPieItem outerPieItem1 = new CtrlPieItem();
            outerPieItem1.Color = Color.rgb(153, 204, 0);
            outerPieItem1.Percent = percentOuterGreen;
            outerPieItems.add(outerPieItem1);
            //Red
            CtrlPieItem outerPieItem2 = new CtrlPieItem();
            outerPieItem2.Color = Color.rgb(255, 0, 0);
            outerPieItem2.Percent = percentOuterRed;
            outerPieItems.add(outerPieItem2);
            //Add Outer Pie Area
            CtrlPie pieOuter = new CtrlPie(this, outerPieItems, true);
            // Clearing first keeps repeated populate calls from stacking outer pies.
            _llPieView.removeAllViews();
            _llPieView.addView(pieOuter);
            
            //Label
            //Min Max Stops
            _tvMinLabel.setText(String.valueOf(0));
            _tvMaxLabel.setText(String.valueOf(maxStops));
            _tvValueLabel.setText(getString(R.string.page_dashboard_stops_value) + " " + String.valueOf(dashboardNoOfStops.Stops));
            
            //Pointer
            _viewPointer.setVisibility(View.VISIBLE);
            // Rotates about the pointer's own center from 0 to the computed angle over one second.
            // setFillAfter keeps the final rotation, and each populate restarts the sweep from 0.
            RotateAnimation ra = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(1000);
            ra.setFillAfter(true);
            _viewPointer.startAnimation(ra);
            
            //Description
            String description;
            if(dataManager.getCompanyParameters().isNumberOfStopEnabled()){
                // Square brackets in the template become angle brackets, giving the HTML tags
                // Html.fromHtml renders. The <COMPANYNAME> placeholder is therefore matched after
                // the swap. The user's name is HTML-encoded so any markup characters in it show as
                // text.
                description = getString(R.string.page_dashboard_stops_description_on).replace("[", "<").replace("]", ">");
                description = description.replace("<COMPANYNAME>", TextUtils.htmlEncode(dataManager.getUser().getName()));
            }else{
                description = getString(R.string.page_dashboard_stops_description_off).replace("[", "<").replace("]", ">");
            }
            _tvDescription.setText(Html.fromHtml(description));
        }catch(Exception e){
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }
	
	/**
	 * Width below height counts as portrait; a square or wider display counts as landscape.
	 */
	private void switchOrientation(){
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display.getWidth() < display.getHeight()){
			//Controls
            _viewLandscape.setVisibility(View.GONE);
            _viewPortrait.setVisibility(View.VISIBLE);
            _tvActionBar.setText(getString(R.string.page_dashboard_stops_action_bar));
		}else{
			_viewLandscape.setVisibility(View.VISIBLE);
            _viewPortrait.setVisibility(View.GONE);
            _tvActionBar.setText(getString(R.string.page_dashboard_stops_action_bar) + " " + getString(R.string.page_dashboard_action_bar_last_24_hours));
		}
		
		// Any open popup is dismissed and dropped, since its anchor bar may belong to the
		// container that was just hidden.
		if(_cqaDashboardStops != null){
		    _cqaDashboardStops.dismiss();
		    _cqaDashboardStops = null;
        }
	}
	
	/**
	 * Only the up arrow shows on the second page and only the down arrow on the first; any other
	 * index is treated like the first page.
	 */
	private void switchArrows(){
		switch(_vfCenter.getDisplayedChild()){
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
		}
	}
	
	//---- Event Handler ----
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            try{
                // Requests the orientation opposite to the current display shape. The requested
                // orientation then stays fixed until this button is pressed again.
                if(view.equals(_viewActionBarOrientation)){
                    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    if(display.getWidth() < display.getHeight()){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }else{
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }catch(Exception e){
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    };
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
    	@Override
        public boolean onTouch(View view, MotionEvent event) {
    		try{
	    		// Only ACTION_DOWN and ACTION_UP are handled. Returning true below consumes
	    		// ACTION_DOWN, which the view needs to receive the matching ACTION_UP.
	    		switch(event.getAction()){
	            	case MotionEvent.ACTION_DOWN:
	            		for(int i = 0; i < tvLabels.size(); i++){
	            			TextView tvLabel = tvLabels.get(i);
	            			RelativeLayout rlBar = rlBars.get(i);
	            			// The popup opens only when the data has an item at this slot index.
	            			// The break leaves the loop only, so the start Y is still recorded.
	            			if((view.equals(tvLabel) || view.equals(rlBar)) && _dashboardNoOfStops.NoOfStopsList.size() > i){
	            				_focusedNoOfStops = _dashboardNoOfStops.NoOfStopsList.get(i);
	            				// The field keeps the newest popup so that switchOrientation can
	            				// dismiss it.
	            				_cqaDashboardStops = new CQADashboardStops(rlBar);
	            				_cqaDashboardStops.showGrowUp(0, 20);
	            				break;
	            			}
	            		}
	            		_startY = event.getY();
	            		break;
	            	case MotionEvent.ACTION_UP:
	            		float y2 = event.getY();
	            		// Y is measured within the touched view. An upward move of more than 40
	            		// pixels goes to the next page unless the last one is shown.
	            		if(_startY > y2 + 40 && _vfCenter.getDisplayedChild() != (_vfCenter.getChildCount() - 1)){
	            			_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_top_in));
	            			_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_top_out));
	            			_vfCenter.showNext();
	            			switchArrows();
	            		}
	            		// A downward move of more than 40 pixels goes back a page unless the first
	            		// one is shown.
	            		if(_startY < y2 - 40 && _vfCenter.getDisplayedChild() != 0){
	            			_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_bottom_in));
	            			_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_bottom_out));
	            			_vfCenter.showPrevious();
	            			switchArrows();
	            		}
	            		break;
	    		}
    		} catch (Resources.NotFoundException e){
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
            return true;
        }
    };
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
        	try{
	            // The arrows repeat the swipe transitions: up shows the previous page with the
	            // bottom animations, and down shows the next page with the top animations.
	            if(view.equals(_ivArrowUp)){
	            	if(_vfCenter.getDisplayedChild() != 0){
		    			_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_bottom_in));
		    			_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_bottom_out));
		    			_vfCenter.showPrevious();
		    			switchArrows();
		    		}
	            }else if(view.equals(_ivArrowDown)){
    	            if(_vfCenter.getDisplayedChild() != (_vfCenter.getChildCount() - 1)){
	        			_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_top_in));
	        			_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardStops.this, R.anim.page_dashboard_push_top_out));
	        			_vfCenter.showNext();
	        			switchArrows();
	        		}
	            }
        	}catch(Resources.NotFoundException e){
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    };
    
    /**
     * A popup anchored to a touched bar that shows the focused vehicle's allowed, excess and total
     * stops.
     */
    private class CQADashboardStops extends CtrlQuickAction {
		public CQADashboardStops(View anchor) {
			super(anchor, getApplicationContext());
		}

		@Override
		protected void onCreate() {
			try{
				LinearLayout view = (LinearLayout)((LayoutInflater)AtvDashboardStops.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_dashboard_stops_action, null);
				
				if(_focusedNoOfStops != null){
					// Allowed is the smaller of the company average and the vehicle's stops, or
					// all the stops when the limit is disabled; excess is what remains. For
					// example, average 8 and 12 stops give 8 allowed and 4 excess, while 5 stops
					// give 5 and 0.
					int allow = 0;
					int excesses = 0;
					if(dataManager.getCompanyParameters().isNumberOfStopEnabled()){
						allow = dataManager.getCompanyParameters().AverageNoOfStop > _focusedNoOfStops.NoOfStops ? _focusedNoOfStops.NoOfStops : dataManager.getCompanyParameters().AverageNoOfStop;
					}else{
						allow = _focusedNoOfStops.NoOfStops;
					}
					excesses = _focusedNoOfStops.NoOfStops > allow ? _focusedNoOfStops.NoOfStops - allow : 0;
					
					((TextView)view.findViewById(R.id.page_dashboard_stops_action_vehicle)).setText(_focusedNoOfStops.VehicleLabel);
					((TextView)view.findViewById(R.id.page_dashboard_stops_action_allowed)).setText(String.valueOf(allow));
					((TextView)view.findViewById(R.id.page_dashboard_stops_action_excess)).setText(String.valueOf(excesses));
					((TextView)view.findViewById(R.id.page_dashboard_stops_action_total)).setText(String.valueOf(_focusedNoOfStops.NoOfStops));
				}
				
				// The inflated layout is set as content even when no vehicle is focused, in which
				// case its fields keep the layout's defaults.
				setContentView(view);
			}catch(Exception e){
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
		        AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}
}

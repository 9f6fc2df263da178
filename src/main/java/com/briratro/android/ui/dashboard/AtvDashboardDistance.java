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
import com.briratro.android.data.model.CDashboardDistanceTravelled;
import com.briratro.android.data.model.CReportItemDistanceTravelled;
import com.briratro.android.service.SvcUpdateDashboardDistance;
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
 * <p>The distance page, display the gauge and bar view to show the distance details.<br/>
 * </p>
 */
public class AtvDashboardDistance extends FmAbstractActivity {

	private CDataManager		dataManager		= null;

	private float				_startY;

	private TextView _tvActionBar;
	private View _viewPortrait;
	private View _viewLandscape;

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

	private TextView _tvVehicleCount;
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;

	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;

	private View _viewActionBarOrientation;

	private View _viewLogoHomeButton;

	private View _viewActionBarProgress;
	private boolean _wasPaused = false;

	private IntentFilter	dashboardDistanceFilter = new IntentFilter("com.briratro.android.service.SvcUpdateDashboardDistance");

	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;

	private CDashboardDistanceTravelled	_dashboardDistanceTravelled;
	private CReportItemDistanceTravelled _focusedDistanceTravelled;
	private CQADashboardDistance _cqaDashboardDistance;
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		this.switchOrientation();
	}
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_dashboard_distance);

			
			// Everything below reads from this shared data manager. The cached report and the
			// company parameters must already be available for the gauge and the bars.
			dataManager = CDataManager.getInstance(this.getApplicationContext());

			//Have to improve such logic
			if (!((AppUIShareData)this.getApplication()).isDataLoaded()){
				Intent intent = new Intent();
				intent.setClass(AtvDashboardDistance.this, AtvLogin.class);
				startActivity(intent);
				this.finish();
				return;
			}
			
			if(dataManager.getCompanyParameters() == null){
				this.finish();
				return;
			}
			
			_dashboardDistanceTravelled = dataManager.getDashboardDistanceTravelled();
			
			_tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			
			_viewPortrait = findViewById(R.id.page_dashboard_distance_portrait);
			_viewLandscape = findViewById(R.id.page_dashboard_distance_landscape);
			// This must run after the action bar label and both layout roots are looked up,
			// because it writes to all three.
			this.switchOrientation();

			_tvAcceptValue = (TextView) findViewById(R.id.page_dashboard_green_value);
			_tvAcceptLabel = (TextView) findViewById(R.id.page_dashboard_green_label);
			_llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);
			_llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);
			_viewPointer = findViewById(R.id.page_dashboard_pointer);
			_tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView) findViewById(R.id.page_dashboard_value_label);
			_tvDescription = (TextView) findViewById(R.id.page_dashboard_description);
						
			// The inner pie is a single white slice covering the whole circle.
			List<CtrlPieItem> innerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem ipie = new CtrlPieItem();
			ipie.Color = Color.rgb(255, 255, 255);
			ipie.Percent = 1.0f;
			innerPieItems.add(ipie);
			CtrlPie innerPie = new CtrlPie(this, innerPieItems, false);
			_llPieInnerView.addView(innerPie);
			
			_rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_distance_center);
			// The centre area, the flipper, every label and every bar share one touch listener, so
			// a swipe can begin on any of them.
			_rlPageCenter.setOnTouchListener(this.viewTouchListener);
			_vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_distance_center_pages);
			_vfCenter.setOnTouchListener(this.viewTouchListener);
			_tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_vehicle_count);
			
			// Initialize the lists, these are what ultimately need to be populated with data from the Dashboard Distance Travelled objects.
			tvLabels = new ArrayList<TextView>();
			
			// Labels and bars are both collected page 1 first, then page 2. Index i in tvLabels
			// therefore pairs with index i in rlBars, and both populateBarView and the touch
			// listener rely on that pairing.
			rlBars = new ArrayList<RelativeLayout>();

			// These are used just to populate the lists above. The code which has the visual effect with the bars is in the method populateBarView(). 
			LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_label_area);
			LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);
			
			// Collect the TextViews of the first page, one for each vehicle's name (bar label). 
			for (int i = 0; i < llLabelArea1.getChildCount(); i++) {
				TextView tvLabel = (TextView) llLabelArea1.getChildAt(i);
				tvLabel.setOnTouchListener(this.viewTouchListener);
				tvLabels.add(tvLabel);
			}
			
			// The same as above for the second page. 
			for (int i = 0; i < llLabelArea2.getChildCount(); i++) {
				TextView tvLabel = (TextView) llLabelArea2.getChildAt(i);
				tvLabel.setOnTouchListener(this.viewTouchListener);
				tvLabels.add(tvLabel);
			}
			
			// Collect the RelativeLayout controls of the first page (one for each progress bar). 
			//	Each progress bar contains both the allowed and excess part, but we need to make sure the size of each is correct. 
			for (int i = 0; i < llBarArea1.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
				rlBar.setOnTouchListener(this.viewTouchListener);
				rlBars.add(rlBar);
			}
			
			// The same as above for the second page. 
			for (int i = 0; i < llBarArea2.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
				rlBar.setOnTouchListener(this.viewTouchListener);
				rlBars.add(rlBar);
			}

			_viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
			_viewActionBarOrientation.setVisibility(View.VISIBLE);
			_viewActionBarOrientation.setOnClickListener(this.actionBarButtonOnClickListener);

			ImageView iview = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			iview.setImageResource(R.drawable.ico_control_action_bar_orientation);
		
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			
			// Download the report when the data isn't loaded yet or has expired, otherwise show the cached data.
			if(dataManager.isDistanceTravelledDataNotLoadedOrExpired())
			{
				// When the data is stale, the flipper stays hidden and the progress indicator
				// stays visible until the service reports back through the receiver.
				this.startService(new Intent(getApplicationContext(), SvcUpdateDashboardDistance.class));
				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			}
			else
			{
				_vfCenter.setVisibility(View.VISIBLE);
				this.populate(_dashboardDistanceTravelled);
			}
			
			_ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_distance_arrowup);
			_ivArrowUp.setOnClickListener(this.arrowClickListener);
			_ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_distance_arrowdown);
			_ivArrowDown.setOnClickListener(this.arrowClickListener);
			// This has to come after the flipper is found, since the arrows depend on which page
			// it is showing.
			this.switchArrows();
			
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvDashboardDistance.this, AtvHome.class);
					AtvDashboardDistance.this.startActivity(intent);
				}});
			
		} catch (Exception ex) {
			final CLogger logger = CLogger.getInstance(this.getApplicationContext());
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(refreshDashboardDistance, this.dashboardDistanceFilter);
		// the load may have ended while the page was paused
		if(_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE){
			if(dataManager.isDistanceTravelledDataNotLoadedOrExpired()){
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardDistance.class));
			}else{
				handler.sendEmptyMessage(REPORT_SUCCESS);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Registration in onResume and unregistration here must stay paired; unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(refreshDashboardDistance);
		_wasPaused = true;
	}
	
	/**
	 * The broadcast receiver, receive from service and refresh the UI.
	 */
	private final BroadcastReceiver refreshDashboardDistance = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts delivered through this activity's own registration are handled.
			if (context == AtvDashboardDistance.this) {
				boolean isSuccess = intent.getBooleanExtra("com.briratro.android.service.SvcUpdateDashboardDistance.IsSuccess", false);
				// The handler posts the work to the thread that owns it. Whether the load
				// succeeded comes from the intent extra, but the data itself is read again from
				// the data manager.
				handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
			}
		}
	};

	/**
	 * The handler module, receive from the broadcast receiver component and update the main UI.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_dashboardDistanceTravelled = dataManager.getDashboardDistanceTravelled();
			// A success message without data in the data manager is treated like a failure and
			// shows the error dialog.
			if (msg.what == REPORT_SUCCESS && _dashboardDistanceTravelled != null) {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardDistanceTravelled);
			} else {
				AppUIUtils.showErrorDialog(AtvDashboardDistance.this, getString(R.string.report_data_load_error));
			}

			// The progress indicator is hidden on both success and failure.
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};

	private void populate(CDashboardDistanceTravelled dashboardDistanceTravelled)
	{
		this.populateGaugeView(dashboardDistanceTravelled);
		this.populateBarView(dashboardDistanceTravelled);
	}
	
	/**
	 * Populate distance travelled bar view.
	 * </br></br>
	 * <strong>Modifies:</strong> The following variables are modified in this method: {@link #_tvVehicleCount}, {@link #rlBars} and {@link #tvLabels}. 
	 * 
	 * @param dashboardDistanceTravelled : the data in which you want to populate the view.
	 */
	private void populateBarView(CDashboardDistanceTravelled dashboardDistanceTravelled) {
		try {			
			// This will get the list of CReportItemDistanceTravelled (each object has information such as vehicle name/label, distance, etc). 
			List<CReportItemDistanceTravelled> reportItemDistanceTravelleds = dashboardDistanceTravelled.DistanceTravelledList;
			
			// Starting at 1 rather than 0 keeps the width divisions below from dividing by zero
			// when every vehicle has travelled 0 or the list is empty.
			int		maxDistanceTravelled	=	1;
			// With the feature disabled, Integer.MAX_VALUE acts as a threshold no distance
			// reaches, so every bar is drawn fully as allowed and its excess part gets width 0.
			float	handle = Integer.MAX_VALUE;							
			if (dataManager.getCompanyParameters().isDistanceTravelledEnabled()) {
				handle = dataManager.getCompanyParameters().ExcessiveDailyMileage;
			}
			
			// Find the CReportItemDistanceTravelled which has the maximum distance travelled. 
			//	Save it in maxDistanceTravelled. 
			for (CReportItemDistanceTravelled reportItemDistanceTravelled : reportItemDistanceTravelleds) {
				// DistanceTravelled is compared as a whole number here, and the longest distance
				// becomes the full bar width that the others are scaled against.
				if (reportItemDistanceTravelled.DistanceTravelled > maxDistanceTravelled) {
					maxDistanceTravelled = reportItemDistanceTravelled.DistanceTravelled;
				}
			}
			
			// The text resource holds a [NUMBER] placeholder, and the singular form is used only
			// when exactly one vehicle is counted.
			if(dashboardDistanceTravelled.VehicleAmount > 0)
			{
				String	s;
				if(dashboardDistanceTravelled.VehicleAmount > 1)
				{ s = getString(R.string.page_dashboard_xxx_active_vehicles); }
				else
				{ s = getString(R.string.page_dashboard_xxx_active_vehicle); }
				
				s = s.replace("[NUMBER]", String.valueOf(dashboardDistanceTravelled.VehicleAmount));
				_tvVehicleCount.setText(s);
			}
			else
			{ _tvVehicleCount.setText(R.string.page_dashboard_no_data_available); }
			
			// Loop through all relative layouts in the rlBars array. 
			// HIDE all bars. Will display them later, as you need. 
			for (RelativeLayout l : this.rlBars) {
				// All bars are hidden first so that bars left over from an earlier, longer list
				// don't stay on screen. Item i is drawn into label i and bar i, so the list must
				// not hold more items than the layouts have bars; otherwise get(i) throws and the
				// catch below logs it.
				l.setVisibility(View.INVISIBLE);
			}
						
			// Loop through all of the items in the reportItemDistanceTravelleds list. 
			// Each item has data for a specific vehicle: name/label and distance travelled. 
			for (int i = 0; i < reportItemDistanceTravelleds.size(); i++) {
			
				// tempReportItemDistanceTravelled contains the data for this specific vehicle: name/label, distance travelled, etc...	
				CReportItemDistanceTravelled tempReportItemDistanceTravelled = reportItemDistanceTravelleds.get(i);
				 
				// Get a reference to the corresponding text view for this vehicle. 
				TextView tempTextView = this.tvLabels.get(i);
				
				// Get reference to the corresponding progress bar layout for this vehicle. 
				RelativeLayout tempRelativeLayout = this.rlBars.get(i);
				
				// Once you see something, show that bar.
				tempRelativeLayout.setVisibility(View.VISIBLE);
				
				// Set the label to be the same as the one in this CReportItemDistanceTravelled object. 
				tempTextView.setText(tempReportItemDistanceTravelled.VehicleLabel);

				// Use the distance travelled data from the current CReportItemDistanceTravelled object. 
				//	Refer to CReportItemDistanceTravelled for its properties. 
				String distance = AppUIUtils.distanceToString(this, tempReportItemDistanceTravelled.DistanceTravelled);
				TextView tempDistanceTextView = (TextView) tempRelativeLayout.findViewById(R.id.control_dashboard_distance_bar_distance_text);
				tempDistanceTextView.setText(distance);				
				
				// This is the allowed part of the bar.  
				RelativeLayout allowedLayout = (RelativeLayout) tempRelativeLayout.findViewById(R.id.control_dashboard_distance_bar_allowed);				
				RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) allowedLayout.getLayoutParams();
				
				// Set the width of the allowed part of the progress bar
				if (tempReportItemDistanceTravelled.DistanceTravelled >= handle) {
					// then the allowed part gets the allowed distance
					int allowedDistance = (int) ((tempRelativeLayout.getLayoutParams().width) * (1.0f * handle / maxDistanceTravelled));
					// The width comes from the bar's layout parameters rather than its measured
					// size, so the layout must give the bar a fixed width. Example: bar width 300,
					// longest distance 200, threshold 150 and this vehicle 200 gives 300 * 150 /
					// 200 = 225.
					lp0.width = allowedDistance;
				}
				else {
					// Else the allowed part is given the distance of the single object. 
					lp0.width = (int) ((tempRelativeLayout.getLayoutParams().width) *
							(tempReportItemDistanceTravelled.DistanceTravelled * 1.0f / maxDistanceTravelled));
				}
				
				// Work on the excess part.
				RelativeLayout excessLayout = (RelativeLayout) tempRelativeLayout.findViewById(R.id.control_dashboard_distance_bar_excess);				
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) excessLayout.getLayoutParams();

				if (tempReportItemDistanceTravelled.DistanceTravelled >= handle) {
					// Continuing the example, the excess is 300 * (200 - 150) / 200 = 75, so
					// allowed plus excess fills the full 300. A vehicle under the longest distance
					// fills proportionally less.
					int excessDistance = (int) ((tempRelativeLayout.getLayoutParams().width) * ((tempReportItemDistanceTravelled.DistanceTravelled - handle) * 1.0f / maxDistanceTravelled));
					lp1.width = excessDistance;
				}
				else {
					lp1.width = 0;
				}
			}
		} catch (Exception ex) {
			final CLogger logger = CLogger.getInstance(this.getApplicationContext());
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}
	/**
	 * Populate distance travelled gauge view.
	 * 
	 * @param dashboardDistanceTravelled : The data set from which you populate the dashboard gauge's view. 
	 */
	private void populateGaugeView(CDashboardDistanceTravelled dashboardDistanceTravelled) {
		try {
			// Initial percent values for the two slices of the outer pie chart. 			
			float fpercent0 = 0;
			float fpercent1 = 0;
			
			float	fdegree = 0;
			float	fmax = 0;
			
			// With no vehicles, both slices stay 0 and the needle stays at 0 degrees, and the
			// maximum label shows 0.
			if( dashboardDistanceTravelled.VehicleAmount > 0 )
			{
				if (dataManager.getCompanyParameters().isDistanceTravelledEnabled()) {					
					fpercent0 = 0.5f;					
					// The slices are fractions of a full circle, so together they must add up to
					// 0.5 to fill the 180-degree arc the needle sweeps. These first values are
					// replaced in both branches below.
					fdegree = 179.9f;			

					// The allowed total for the fleet is the per-vehicle threshold times the
					// number of vehicles. Example: 100 per vehicle with 4 vehicles gives 400.
					float	totalMax = dataManager.getCompanyParameters().ExcessiveDailyMileage * dashboardDistanceTravelled.VehicleAmount;
					// The gauge scale runs to 1.5 times the allowed total, so green takes 2/3 of
					// the arc (0.33) and red takes the last third (0.17). Example: scale 600,
					// distance 300, needle at 90 degrees.
					if (dashboardDistanceTravelled.DistanceTravelled < 1.5f * totalMax) {
						fpercent0 =	0.33f;
						fpercent1 =	0.17f;
						fdegree = dashboardDistanceTravelled.DistanceTravelled * 1.0f / (1.5f * totalMax) * 180.0f;
						fmax = totalMax * 1.5f;
					}
					else
					{
						// Once the distance passes the scale, the scale grows to the distance and
						// the needle is pinned near the end of the arc. Example: total 400,
						// distance 800, green 0.25 and red 0.25.
						fpercent0 =	0.5f * totalMax / dashboardDistanceTravelled.DistanceTravelled;
						fpercent1 =	0.5f - fpercent0;
						fdegree = 179.9f;
						fmax = dashboardDistanceTravelled.DistanceTravelled;						
					}

					// Fill out the data in the green rectangle. 
					_tvAcceptValue.setVisibility(View.VISIBLE);
					_tvAcceptValue.setText(AppUIUtils.distanceToString(this, totalMax));
					_tvAcceptLabel.setVisibility(View.VISIBLE);
					String s;
					if(dashboardDistanceTravelled.VehicleAmount > 1)
					{ s = getString(R.string.page_dashboard_xxx_active_vehicles); }
					else
					{ s = getString(R.string.page_dashboard_xxx_active_vehicle); }						
					s = s.replace("[NUMBER]", String.valueOf(dashboardDistanceTravelled.VehicleAmount));
					_tvAcceptLabel.setText(s);
				}
				else {
					// Without the feature, the whole arc is green, the needle goes to the end and
					// the maximum equals the distance, so no accepted total is shown.
					fpercent0 = 0.5f;					
					fdegree = 179.9f;
					fmax = (float) dashboardDistanceTravelled.DistanceTravelled;
					_tvAcceptLabel.setVisibility(View.INVISIBLE);
				}
			}
			else {
				_tvAcceptLabel.setVisibility(View.INVISIBLE);
			}

			List<CtrlPieItem> outerPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem pie0 = new CtrlPieItem();
			pie0.Color = Color.rgb(153, 204, 0);//Green
			pie0.Percent = fpercent0;
			outerPieItems.add(pie0);
			CtrlPieItem pie1 = new CtrlPieItem();
			pie1.Color = Color.rgb(255, 0, 0);//Red
			pie1.Percent = fpercent1;
			outerPieItems.add(pie1);
			CtrlPie outerPie = new CtrlPie(this, outerPieItems, true);
			
			_llPieView.removeAllViews();
			_llPieView.addView(outerPie);

			_tvMinLabel.setText(AppUIUtils.distanceToString(this, 0.0f));
			_tvMaxLabel.setText(AppUIUtils.distanceToString(this, fmax));
			_tvValueLabel.setText(getString(R.string.page_dashboard_distance_value) + " " + AppUIUtils.distanceToString(this, dashboardDistanceTravelled.DistanceTravelled));
			
			// Show the needle.
			_viewPointer.setVisibility(View.VISIBLE);
			// Create the rotation animation, set its duration and keep its end state.
			RotateAnimation an = new RotateAnimation(0, fdegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// The needle rotates about its own centre over one second, and fillAfter keeps it at
			// the final angle instead of snapping back to 0.
			an.setDuration(1000);
			an.setFillAfter(true);			
			_viewPointer.startAnimation(an);

			String	s;
			if (dataManager.getCompanyParameters().isDistanceTravelledEnabled()) {
				// If Distance Travelled is enabled then display the corresponding string. 
				s = getString(R.string.page_dashboard_distance_description_on).replace("[", "<").replace("]", ">");
				// The [ and ] in the string resource become < and >, so Html.fromHtml renders them
				// as tags. The placeholder therefore has to be matched in its converted
				// <COMPANYNAME> form, and the name is the user's name from the data manager.
				s = s.replace("<COMPANYNAME>", dataManager.getUser().getName());
			}
			else
			{ s = getString(R.string.page_dashboard_distance_description_off).replace("[",  "<").replace("]", ">"); }						

			_tvDescription.setText(Html.fromHtml(s));
		} catch (Exception ex) {
			final CLogger logger = CLogger.getInstance(this.getApplicationContext());
			logger.logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}
 
	//Configure the element according to the orientation.
	private void switchOrientation() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getWidth() < display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);
            _tvActionBar.setText(getString(R.string.page_dashboard_distance_action_bar));
		}
		else {
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);
            _tvActionBar.setText(getString(R.string.page_dashboard_distance_action_bar) + " " 
            		+ getString(R.string.page_dashboard_action_bar_last_24_hours));
		}
		
		// Any open quick action is dismissed and cleared whenever the layout switches.
		if (_cqaDashboardDistance != null) {
			_cqaDashboardDistance.dismiss();
			_cqaDashboardDistance = null;
		}
	}
	
	/**
	 * Show/Hide the up & down arrows according to which page is currently displayed.
	 */
	private void switchArrows() {
		// Page 0 shows only the down arrow and page 1 only the up arrow. Any other page is treated
		// like page 0.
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
	
	//View touch Listener handler
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		
		public boolean onTouch(View v, MotionEvent event) {
			try {
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Show the quick action for the touched bar or label.
						for (int i = 0; i < tvLabels.size(); i++) {
							TextView tv = tvLabels.get(i);
							RelativeLayout rlBar = rlBars.get(i);
							// Labels beyond the number of data items stay in the lists, so the
							// size check stops a touch on an empty slot from opening a quick
							// action. The break below leaves only the search loop, not the switch.
							if ((v.equals(tv) || v.equals(rlBar))
									&& _dashboardDistanceTravelled.DistanceTravelledList.size() > i) {
								_focusedDistanceTravelled = _dashboardDistanceTravelled.DistanceTravelledList.get(i);
								_cqaDashboardDistance = new CQADashboardDistance(rlBar);
								_cqaDashboardDistance.showGrowUp(0, 20);
								break;
							}
						}
						
						// The press position is saved so that ACTION_UP can tell a swipe from a
						// tap.
						_startY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						// A vertical move of more than 40 pixels counts as a swipe. Moving up
						// shows the next page and moving down shows the previous one, and the ends
						// of the flipper are not wrapped.
						float moveY = event.getY();
						// Update to support pull down/pull up manually.
						if (_startY > moveY + 40) {
							// Swipe bottom to top.							
							if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1)
							{
								_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_top_in));
								_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_top_out));
								_vfCenter.showNext();
								switchArrows();
							}
						}
						if (_startY < moveY - 40) {
							// Swipe top to bottom.							
							if (_vfCenter.getDisplayedChild() != 0) 
							{ 
								_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_in));
								_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_out));
								_vfCenter.showPrevious();
								switchArrows();
							}
						}
						break;							
				}
			} catch (Resources.NotFoundException ex) {
				final CLogger logger = CLogger.getInstance(getApplicationContext());
				logger.logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			// The listener returns true so that it keeps receiving the ACTION_UP of the same
			// gesture, which the swipe needs.
			return true;
		}
	};
	
	// Implement click handler for the up/down arrows.
	private View.OnClickListener arrowClickListener = new View.OnClickListener() {	
		public void onClick(View v) {
			// The up arrow uses the same animations and direction as a top-to-bottom swipe, and
			// the down arrow matches a bottom-to-top swipe.
			if (v.equals(_ivArrowUp)) {
				if (_vfCenter.getDisplayedChild() != 0) {
					_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_in));
					_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_bottom_out));
					_vfCenter.showPrevious();
					switchArrows();	
				}
			}
			else if (v.equals(_ivArrowDown)) {
				if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1){
					_vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_top_in));
					_vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardDistance.this, R.anim.page_dashboard_push_top_out));
					_vfCenter.showNext();
					
					switchArrows();
				}
			}
		}
	};

	// The control action bar orientation button handler.
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				if (view.equals(_viewActionBarOrientation)) {
					
	                WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	                Display display = wManager.getDefaultDisplay();
	                // The orientation requested is the opposite of what the current display
	                // dimensions show, and it stays fixed until it is requested again.
	                if (display.getWidth() < display.getHeight()) { 
		                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            }
	                else {
	                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                }
				}
			}
			catch(Exception ex)
			{
				final CLogger logger = CLogger.getInstance(getApplicationContext());
				logger.logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	/**
	 * Distance travelled quick action.
	 *
	 */
	private class CQADashboardDistance extends CtrlQuickAction {

		public CQADashboardDistance(View anchor) {
			super(anchor, AtvDashboardDistance.this.getApplicationContext());
		}

		@Override
		protected void onCreate() {
			try {
				LayoutInflater inflater = (LayoutInflater) AtvDashboardDistance.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.page_dashboard_distance_action, null);
				// If no bar has been focused, the quick action shows the layout without any values
				// filled in.
				if (_focusedDistanceTravelled != null) {
					float allow = 0;
	                float excess = 0;
	                float handle = Integer.MAX_VALUE;
	                
	                if (dataManager.getCompanyParameters().isDistanceTravelledEnabled()) {
	                	handle = dataManager.getCompanyParameters().ExcessiveDailyMileage;
	                }
	                
	                // This uses the same threshold rule as the bars: a distance at or above the
	                // threshold is split into allowed and excess. Example: threshold 150 and
	                // distance 200 give 150 allowed and 50 excess, while a disabled feature always
	                // gives 0 excess.
	                if (!(handle > _focusedDistanceTravelled.DistanceTravelled)) {
	                	allow = handle;
	                	excess = _focusedDistanceTravelled.DistanceTravelled - allow;
	                }
	                else {
	                	allow = _focusedDistanceTravelled.DistanceTravelled;
	                	excess = 0;
	                }
	                
					TextView tv = (TextView) layout.findViewById(R.id.page_dashboard_distance_action_vehicle);
					tv.setText(_focusedDistanceTravelled.VehicleLabel);
					
					tv = (TextView) layout.findViewById(R.id.page_dashboard_distance_action_allowed);
					String distance = AppUIUtils.distanceToString(AtvDashboardDistance.this, allow);
	                tv.setText(distance);         
	                
	                tv = (TextView) layout.findViewById(R.id.page_dashboard_distance_action_excess);
	                distance = AppUIUtils.distanceToString(AtvDashboardDistance.this, excess);
	                tv.setText(distance);   
	                
	                tv = (TextView) layout.findViewById(R.id.page_dashboard_distance_action_total);
	                distance = AppUIUtils.distanceToString(AtvDashboardDistance.this, _focusedDistanceTravelled.DistanceTravelled);
	                tv.setText(distance);
				}
				setContentView(layout);
			} catch (Exception ex) {
				final CLogger logger = CLogger.getInstance(AtvDashboardDistance.this.getApplicationContext());
				logger.logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvDashboardDistance.this.getApplicationContext(), true, this.getClass().getName());
			}
		}
	}
}

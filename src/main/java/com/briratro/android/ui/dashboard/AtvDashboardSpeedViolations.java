/*
 * Shows a fleet's speed violations as a half-circle gauge and as one horizontal bar per vehicle,
 * each bar split into an allowed part and an excess part. onCreate wires up the views. It then
 * either fills them from the data manager at once or starts the update service, whose broadcast
 * goes to the receiver, then to the handler, which re-reads the data and calls populate. Touching
 * a label or bar opens a quick-action popup for that vehicle by way of the shared focused item,
 * while vertical swipes and the arrow buttons flip the flipper's pages. The receiver is registered
 * only between onResume and onPause, so onResume re-checks a load that may have ended while
 * paused.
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
import com.briratro.android.data.model.CDashboardSpeedViolations;
import com.briratro.android.data.model.CReportItemSpeedViolations;
import com.briratro.android.service.SvcUpdateDashboardSpeedViolations;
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
 * AtvDashboardSpeedViolations.java
 * 
 * The Speed Violations dashboard activity which shows the speed violations as
 * a gauge and as bars per vehicle.
 */
public class AtvDashboardSpeedViolations extends FmAbstractActivity {

	/**
	 * Set in onCreate; the handler, the popup and both populate methods read company parameters
	 * and report data through it, so it must exist before any of them run.
	 */
	private CDataManager dataManager = null;

	/**
	 * Action of the broadcast handled by the receiver below; the filter is registered in onResume
	 * and unregistered in onPause.
	 */
	IntentFilter dashboardSpeedViolationsFilter = new IntentFilter(
			"com.briratro.android.service.SvcUpdateDashboardSpeedViolatiobns");

	/**
	 * Latest dashboard data, replaced from the data manager in onCreate and on every handler
	 * message, and read by the touch listener to map a touched bar index to a vehicle.
	 */
	private CDashboardSpeedViolations _dashboardSpeedViolations;
	private View _viewPortrait;
	private View _viewLandscape;
	private TextView _tvAcceptValue;
	private TextView _tvAcceptLabel;

	private View _viewPointer;
	private TextView _tvMinLabel;
	private TextView _tvMaxLabel;
	private TextView _tvValueLabel;
	private TextView _tvDescription;
	
	private LinearLayout _llPieView;
	private LinearLayout _llPieInnerView;

	private ImageView _ivArrowUp;
	private ImageView _ivArrowDown;

	private ViewFlipper _vfCenter;

	private RelativeLayout _rlPageCenter;

	/**
	 * Y of the last ACTION_DOWN, kept so ACTION_UP can measure the vertical swipe distance.
	 */
	private float _startY;

	private View _viewActionBarOrientation;
	private View _viewActionBarProgress;
	/**
	 * Set on the first pause and never cleared, so onResume checks for a pending load only after
	 * the activity has been paused at least once.
	 */
	private boolean _wasPaused = false;
	private TextView _tvActionBar;
	
	private View _viewLogoHomeButton;

	/**
	 * Labels and bars of all pages in page order, so index i in each list belongs to the i-th
	 * report item.
	 */
	private List<TextView> tvLabels;
	private List<RelativeLayout> rlBars;

	private TextView _tvVehicleCount;

	/**
	 * Item last touched; it is set before the popup is constructed so the popup's onCreate can
	 * fill in this vehicle's values.
	 */
	private CReportItemSpeedViolations _focusedSpeedViolations;
	private CQADashboardSpeedViolations _cqaDashboardSpeedViolations;

	/**
	 * Message codes for the handler; any value other than REPORT_SUCCESS takes the error path.
	 */
	private int REPORT_SUCCESS = 0;
	private int REPORT_FAIL = 1;

	/* Event handler after receiving the broadcast message */
	private final BroadcastReceiver refreshDashboardSpeedViolations = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Broadcasts whose context is not this activity are ignored.
			if (context != AtvDashboardSpeedViolations.this)
				return;
			// A missing extra counts as failure.
			boolean isSuccess = intent
					.getBooleanExtra(
							"com.briratro.android.service.SvcUpdateDashboardSpeedViolatiobns.IsSuccess",
							false);

			// Hands the result to the handler, which updates the views.
			handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
		}
	};

	/**
	 * Created during activity construction, so it runs on the main thread's looper and may touch
	 * views.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Data is re-read here rather than taken from the intent, so the handler shows
			// whatever the data manager holds now, also when onResume posts a success message with
			// no broadcast.
			_dashboardSpeedViolations = dataManager
					.getDashboardSpeedViolations();
			// A success message with no data still shows the error dialog.
			if (msg.what == REPORT_SUCCESS && _dashboardSpeedViolations != null) {
				_vfCenter.setVisibility(View.VISIBLE);
				populate(_dashboardSpeedViolations);
			} else {
				AppUIUtils
						.showErrorDialog(AtvDashboardSpeedViolations.this,
								AtvDashboardSpeedViolations.this
										.getString(R.string.report_data_load_error));
			}
			// Hidden in both branches, which also tells onResume that no load is pending.
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * for action bar buttons
	 */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			try {
				// The target orientation comes from the current display size: a display taller
				// than wide requests landscape, anything else requests portrait, and the requested
				// orientation then stays fixed.
				if (v.equals(_viewActionBarOrientation)) {
					Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
							.getDefaultDisplay();

					// detect the current orientation
					if (display.getWidth() < display.getHeight()) {
						// change to landscape
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						// change to portrait
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			} catch (Exception ex) {
				// Errors are logged and reported through an exception broadcast instead of
				// escaping the click.
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}
		}
	};

	/**
	 * for the labels, bars and pager
	 */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {

		// Shared by the page container, the flipper, every label and every bar; it always returns
		// true, so it consumes every touch it receives.
		public boolean onTouch(View v, MotionEvent e) {

			try {
				// Only press and release act; other actions are consumed with no effect.
				switch (e.getAction()) {

				// when pressed
				case MotionEvent.ACTION_DOWN:
					// Only the first matching index opens a popup, and a label or bar past the end
					// of the report list opens none.
					for (int i = 0; i < tvLabels.size(); i++) {
						TextView tvLabel = tvLabels.get(i);
						RelativeLayout rlBar = rlBars.get(i);

						// if the view is clicked
						if ((v.equals(tvLabel) || v.equals(rlBar))
								&& _dashboardSpeedViolations.SpeedViolationsList
										.size() > i) {

							_focusedSpeedViolations = _dashboardSpeedViolations.SpeedViolationsList
									.get(i);
							// Replaces the reference to any earlier popup; switchOrientation
							// dismisses only the one held here.
							_cqaDashboardSpeedViolations = new CQADashboardSpeedViolations(
									rlBar);
							_cqaDashboardSpeedViolations.showGrowUp(0, 20);

							break;
						}
					}
					// Recorded for every press, also one that opened a popup, so a swipe that
					// starts on a bar still flips pages.
					_startY = e.getY();
					break;

				// when released
				case MotionEvent.ACTION_UP:
					// A swipe must exceed 40 pixels vertically: a finger moving up (press at 300,
					// release at 250) shows the next page unless the last page is showing, and a
					// finger moving down shows the previous page unless the first page is showing.
					float tempY = e.getY();

					// toggle between previous and next page
					if (_startY > tempY + 40
							&& _vfCenter.getDisplayedChild() != _vfCenter
									.getChildCount() - 1) {
						// Push-top animations mark moving forward and push-bottom ones moving
						// back, the same pairs the arrow buttons use.
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_top_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						// Keeps the arrows' visibility in step with the new page.
						switchArrows();
					}
					if (_startY < tempY - 40
							&& _vfCenter.getDisplayedChild() != 0) {
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_bottom_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
					break;
				}
			} catch (Resources.NotFoundException ex) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}
			return true;
		}
	};
	
	/**
	 * Quick action bar to display speed violatiosn data
	 */
	private class CQADashboardSpeedViolations extends CtrlQuickAction {

		/**
		 * The touched bar is the popup's anchor.
		 */
		public CQADashboardSpeedViolations(View anchor) {
			super(anchor, AtvDashboardSpeedViolations.this.getApplicationContext());
		}

		@Override
		protected void onCreate() {
			// Allowed is the smaller of the threshold and the vehicle's total when the setting is
			// on, else the whole total, and excess is whatever lies above allowed. With threshold
			// 5 and total 8 the popup shows allowed 5, excess 3 and total 8; with threshold 10 and
			// total 8 it shows 8, 0 and 8.
			try {
				LayoutInflater inflater = (LayoutInflater) AtvDashboardSpeedViolations.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout rootView = (LinearLayout) inflater.inflate(
						R.layout.page_dashboard_speedviolations_action, null);

				// With no focused item the inflated layout keeps its default text.
				if (_focusedSpeedViolations != null) {
					int intlAllowedSpeedViolations;
					int intlExessSpeedViolations;

					if (dataManager.getCompanyParameters()
							.isSpeedViolationsEnabled()) {
						if (dataManager.getCompanyParameters()
								.getInrixSpeedViolations() > _focusedSpeedViolations.SpeedViolations) {
							intlAllowedSpeedViolations = _focusedSpeedViolations.SpeedViolations;
						} else {
							intlAllowedSpeedViolations = dataManager
									.getCompanyParameters()
									.getInrixSpeedViolations();
						}
					} else {
						intlAllowedSpeedViolations = _focusedSpeedViolations.SpeedViolations;
					}

					if (_focusedSpeedViolations.SpeedViolations > intlAllowedSpeedViolations) {
						intlExessSpeedViolations = _focusedSpeedViolations.SpeedViolations
								- intlAllowedSpeedViolations;
					} else {
						intlExessSpeedViolations = 0;
					}

					((TextView) rootView
							.findViewById(R.id.page_dashboard_speedviolations_action_vehicle))
							.setText(_focusedSpeedViolations.VehicleLabel);
					((TextView) rootView
							.findViewById(R.id.page_dashboard_speedviolations_action_allowed))
							.setText(String
									.valueOf(intlAllowedSpeedViolations));
					((TextView) rootView
							.findViewById(R.id.page_dashboard_speedviolations_action_excess))
							.setText(String.valueOf(intlExessSpeedViolations));
					((TextView) rootView
							.findViewById(R.id.page_dashboard_speedviolations_action_total))
							.setText(String.valueOf(_focusedSpeedViolations.SpeedViolations));
				}

				// Content is set even when the item is null, so the popup always has a view.
				setContentView(rootView);
			} catch (Exception ex) {
				CLogger.getInstance(AtvDashboardSpeedViolations.this.getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(AtvDashboardSpeedViolations.this.getApplicationContext(),
						true, getClass().getName());
			}
		}
	}

	/**
	 * Up/Down arrows
	 */
	private View.OnClickListener arrowClickListener = new View.OnClickListener() {

		// Arrow taps mirror the swipe gestures and do nothing on the first page (up) or the last
		// page (down).
		public void onClick(View v) {

			try {
				// up arrow
				if (v.equals(_ivArrowUp)) {
					// switch to previous page
					if (_vfCenter.getDisplayedChild() != 0) {
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_bottom_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_bottom_out));
						_vfCenter.showPrevious();
						switchArrows();
					}
				}
				// down arrow
				else if (v.equals(_ivArrowDown)) {
					// swith to next page
					if (_vfCenter.getDisplayedChild() != _vfCenter
							.getChildCount() - 1) {
						_vfCenter
								.setInAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_top_in));
						_vfCenter
								.setOutAnimation(AnimationUtils
										.loadAnimation(
												AtvDashboardSpeedViolations.this,
												R.anim.page_dashboard_push_top_out));
						_vfCenter.showNext();
						switchArrows();
					}
				}
			} catch (Resources.NotFoundException ex) {
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}
		}
	};

	/**
	 * Re-runs the layout switch; no setContentView is called here, so the current views and data
	 * are kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// update accordingly for the orientation change
		switchOrientation();
	}

	/**
	 * Views are set up in an order that matters: the portrait and landscape containers and the
	 * action bar label must be found before switchOrientation, the labels, bars and flipper before
	 * populate, and the arrows before switchArrows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_dashboard_speedviolations);

			dataManager = CDataManager.getInstance(getApplicationContext());

			// redirect to login if the data has not been loaded
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				// Without loaded app data the user is sent to the login screen and this activity
				// closes.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// Every populate path reads company parameters, so the page closes without them.
			if (dataManager.getCompanyParameters() == null) {
				// something is wrong for the data
				finish();
				return;
			}

			// Load SpeedViolations dashboard data from data manager
			_dashboardSpeedViolations = dataManager
					.getDashboardSpeedViolations();

			// Access action bar control by ID
			_tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);

			// Access portrait control (include all controls) by ID
			_viewPortrait = findViewById(R.id.page_dashboard_speedviolations_portrait);
			// Access landscape control (include all controls) by ID
			_viewLandscape = findViewById(R.id.page_dashboard_speedviolations_landscape);
			// switch orientation
			switchOrientation();

			// Access speed value view
			_tvAcceptValue = (TextView) findViewById(R.id.page_dashboard_green_value);
			_tvAcceptLabel = (TextView) findViewById(R.id.page_dashboard_green_label);

			// Access pie view
			_llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);

			_llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);

			_viewPointer = findViewById(R.id.page_dashboard_pointer);

			_tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
			_tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);
			_tvValueLabel = (TextView) findViewById(R.id.page_dashboard_value_label);

			_tvDescription = (TextView) findViewById(R.id.page_dashboard_description);

			// A single full-circle white pie item forms the gauge's inner face; it is added once,
			// while the colored pie in the other container is replaced on each populate.
			List<CtrlPieItem> listPieItem = new ArrayList<CtrlPieItem>();

			CtrlPieItem whitePieItem = new CtrlPieItem();
			whitePieItem.Color = Color.rgb(255, 255, 255);
			whitePieItem.Percent = 1.0f;
			listPieItem.add(whitePieItem);

			// add a full white pie as the inner part of the gauge
			CtrlPie whitePie = new CtrlPie(this, listPieItem, false);

			_llPieInnerView.addView(whitePie);

			// pager
			_rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_speedviolations_center);
			_rlPageCenter.setOnTouchListener(viewTouchListener);

			_vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_speedviolations_center_pages);
			_vfCenter.setOnTouchListener(viewTouchListener);

			// vehicle amount
			_tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_vehicle_count);

			// labels and bars
			tvLabels = new ArrayList<TextView>();
			rlBars = new ArrayList<RelativeLayout>();

			// Page 1 children are added before page 2 children, so the lists run across pages in
			// order; each label area child must be a TextView and each bar area child a
			// RelativeLayout, or the cast throws.
			LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_label_area);
			LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_label_area);

			LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
			LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);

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

			for (int i = 0; i < llBarArea1.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea1
						.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}

			for (int i = 0; i < llBarArea2.getChildCount(); i++) {
				RelativeLayout rlBar = (RelativeLayout) llBarArea2
						.getChildAt(i);
				rlBar.setOnTouchListener(viewTouchListener);
				rlBars.add(rlBar);
			}

			// Access orientation action menu item
			_viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
			// The action bar's first button is reused as the orientation toggle.
			_viewActionBarOrientation.setVisibility(View.VISIBLE);
			_viewActionBarOrientation
					.setOnClickListener(actionBarButtonOnClickListener);
			((ImageView) findViewById(R.id.control_action_bar_button1_image))
					.setImageResource(R.drawable.ico_control_action_bar_orientation);

			// Hidden by default; only the stale-data branch below shows it.
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);

			// if data is not loaded, or expired, update data immediately
			if (dataManager.isSpeedViolationsDataNotLoadedOrExpired()) {
				// Missing or stale data starts the update service, hides the pages and shows the
				// progress indicator until the handler runs.
				startService(new Intent(getApplicationContext(),
						SvcUpdateDashboardSpeedViolations.class));
				_vfCenter.setVisibility(View.INVISIBLE);
				_viewActionBarProgress.setVisibility(View.VISIBLE);
			} else {
				// if the data is available and not expired
				_vfCenter.setVisibility(View.VISIBLE);
				// Fresh data is shown at once with no service call.
				populate(_dashboardSpeedViolations);
			}

			// up/down arrows
			_ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_speedviolations_arrowup);
			_ivArrowUp.setOnClickListener(arrowClickListener);

			_ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_speedviolations_arrowdown);
			_ivArrowDown.setOnClickListener(arrowClickListener);

			// switch arrow accordingly
			switchArrows();

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen without finishing this activity.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					//go to home screen
					Intent intent = new Intent();
					intent.setClass(AtvDashboardSpeedViolations.this,
							AtvHome.class);
					startActivity(intent);
				}
			});


		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before the pending-load check, so a broadcast sent after this point is not
		// missed.
		registerReceiver(refreshDashboardSpeedViolations,
				dashboardSpeedViolationsFilter);
		// the load may have ended while the page was paused
		if(_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE){
			// A progress indicator still visible after a pause means a load was started but its
			// result never reached the handler. If the data is still stale the service runs again;
			// otherwise a success message is posted so the handler shows the data already stored.
			if(dataManager.isSpeedViolationsDataNotLoadedOrExpired()){
				startService(new Intent(getApplicationContext(), SvcUpdateDashboardSpeedViolations.class));
			}else{
				handler.sendEmptyMessage(REPORT_SUCCESS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Broadcasts sent while paused are not received; onResume makes up for that.
		unregisterReceiver(refreshDashboardSpeedViolations);
		_wasPaused = true;
	}

	/**
	 * Populate the screen with data.
	 * 
	 * @param dashboardSpeedViolations
	 */
	private void populate(CDashboardSpeedViolations dashboardSpeedViolations) {
		// Gauge first, then bars, both from the same data object.
		populateGaugeView(dashboardSpeedViolations);
		populateBarView(dashboardSpeedViolations);
	}

	/**
	 * Populate the bar view data.
	 * 
	 * @param dashboardSpeedViolations
	 */
	private void populateBarView(CDashboardSpeedViolations dashboardSpeedViolations) {
		try {
			// Draws one bar per report item and indexes the label and bar lists directly, so it
			// relies on the report list being no longer than the number of bars.
			List<CReportItemSpeedViolations> reportItemSpeedViolationsList = dashboardSpeedViolations.SpeedViolationsList;
			
			int intlAverageSpeedViolation = 0;
			
			// With the setting off the threshold is Integer.MAX_VALUE, so every item takes the
			// below-threshold branch and no bar gets an excess part.
			if (dataManager.getCompanyParameters()
					.isSpeedViolationsEnabled()) {
				intlAverageSpeedViolation = dataManager.getCompanyParameters()
						.getInrixSpeedViolations();
			} else {
				intlAverageSpeedViolation = Integer.MAX_VALUE;
			}
			
			// Starts at 1 so the width ratios never divide by zero, also for an empty list or
			// all-zero counts.
			int intlMaxSpeedViolation = 1;

			for (CReportItemSpeedViolations reportItemSpeedViolations : reportItemSpeedViolationsList) {
				if (reportItemSpeedViolations.SpeedViolations > intlMaxSpeedViolation) {
					intlMaxSpeedViolation = reportItemSpeedViolations.SpeedViolations;
				}
			}

			// The count text picks the singular or plural string by vehicle count and fills its
			// [NUMBER] placeholder; zero or fewer vehicles shows the no-data text instead.
			if (dashboardSpeedViolations.VehicleAmount > 0) {
				String strTemp;

				if (dashboardSpeedViolations.VehicleAmount > 1) {
					strTemp = getString(R.string.page_dashboard_xxx_active_vehicles);
				} else {
					strTemp = getString(R.string.page_dashboard_xxx_active_vehicle);
				}

				strTemp = strTemp.replace(
						"[NUMBER]",
						String.valueOf(dashboardSpeedViolations.VehicleAmount));

				_tvVehicleCount.setText(strTemp);
			} else {
				_tvVehicleCount
						.setText(R.string.page_dashboard_no_data_available);
			}

			// All bars are hidden first, so bars left over from a longer earlier list do not stay
			// visible.
			for (RelativeLayout rlBar : rlBars) {
				rlBar.setVisibility(View.INVISIBLE);
			}

			for (int i = 0; i < reportItemSpeedViolationsList.size(); i++) {
				CReportItemSpeedViolations reportItemSpeedViolations = reportItemSpeedViolationsList
						.get(i);

				TextView tvLabel = tvLabels.get(i);
				RelativeLayout rlBar = rlBars.get(i);

				rlBar.setVisibility(View.VISIBLE);

				tvLabel.setText(reportItemSpeedViolations.VehicleLabel);

				((TextView) rlBar
						.findViewById(R.id.control_dashboard_speedviolations_bar_speedviolations_text))
						.setText(String
								.valueOf(reportItemSpeedViolations.SpeedViolations));

				RelativeLayout.LayoutParams layoutParams;

				// Each part's width is the bar's own layout width times a count divided by the
				// largest count: allowed uses min(count, threshold) and excess uses count minus
				// threshold. With bar width 200, largest count 10 and threshold 4, a count of 10
				// gives 80 and 120, and a count of 3 gives 60 and 0.
				layoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) rlBar
						.findViewById(R.id.control_dashboard_speedviolations_bar_allowed))
						.getLayoutParams();

				if (reportItemSpeedViolations.SpeedViolations >= intlAverageSpeedViolation) {
					layoutParams.width = (int) (rlBar.getLayoutParams().width * (intlAverageSpeedViolation * 1.0f
							/ intlMaxSpeedViolation));
				} else {
					layoutParams.width = (int) (rlBar.getLayoutParams().width * (reportItemSpeedViolations.SpeedViolations * 1.0f
							/ intlMaxSpeedViolation));
				}

				layoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) rlBar
						.findViewById(R.id.control_dashboard_speedviolations_bar_excess))
						.getLayoutParams();

				if (reportItemSpeedViolations.SpeedViolations >= intlAverageSpeedViolation) {
					layoutParams.width = (int) (rlBar.getLayoutParams().width * ((reportItemSpeedViolations.SpeedViolations - intlAverageSpeedViolation) * 1.0f
							/ intlMaxSpeedViolation));
				} else {
					layoutParams.width = 0;
				}
			}
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	/**
	 * Populate the gauge view data.
	 * 
	 * @param dashboardSpeedViolations
	 */
	private void populateGaugeView(CDashboardSpeedViolations dashboardSpeedViolations) {
		try {
			// With no vehicles these defaults remain: scale 0, an empty colored pie and a pointer
			// at 0 degrees.
			int intlMax = 0;
			float fltFirstPercentage = 0.0f;
			float fltSecondPercentage = 0.0f;
			float fltAngle = 0;

			if (dashboardSpeedViolations.VehicleAmount > 0) {
				if (dataManager.getCompanyParameters()
						.isSpeedViolationsEnabled()) {
					// The expected total is the per-vehicle threshold times the vehicle count, and
					// the gauge's full scale is 1.5 times that. The two colored items add up to
					// 0.5 of the pie, so green fills about the first two thirds of the half
					// circle.
					int intlAverageSpeedViolation = dataManager
							.getCompanyParameters()
							.getInrixSpeedViolations()
							* dashboardSpeedViolations.VehicleAmount;

					// Below 1.5 times the expected total the pointer angle is proportional:
					// threshold 4 and 5 vehicles give 20 expected and a scale of 30, so a total of
					// 12 points to 12 / 30 * 180 = 72 degrees.
					if (dashboardSpeedViolations.SpeedViolations < intlAverageSpeedViolation * 1.5f) {
						intlMax = (int) (intlAverageSpeedViolation * 1.5f);
						fltFirstPercentage = 0.33f;
						fltSecondPercentage = 0.17f;
						fltAngle = dashboardSpeedViolations.SpeedViolations * 1.0f
								/ (intlAverageSpeedViolation * 1.5f) * 180;

					} else {
						// At or above 1.5 times the expected total the scale ends at the actual
						// total, green shrinks to its share and the pointer stops at 179.9
						// degrees; with 20 expected and a total of 50, green is 0.2 and red 0.3.
						intlMax = dashboardSpeedViolations.SpeedViolations;
						fltFirstPercentage = 0.5f * intlAverageSpeedViolation
								/ dashboardSpeedViolations.SpeedViolations;
						fltSecondPercentage = 0.5f - fltFirstPercentage;
						fltAngle = 179.9f;
					}

					// Shows the expected total, labelled with a singular or plural vehicle string.
					_tvAcceptValue.setVisibility(View.VISIBLE);
					_tvAcceptValue.setText(String
							.valueOf(intlAverageSpeedViolation));

					_tvAcceptLabel.setVisibility(View.VISIBLE);

					String strTemp;

					if (dashboardSpeedViolations.VehicleAmount > 1) {
						strTemp = getString(R.string.page_dashboard_xxx_active_vehicles);
					} else {
						strTemp = getString(R.string.page_dashboard_xxx_active_vehicle);
					}

					strTemp = strTemp
							.replace(
									"[NUMBER]",
									String.valueOf(dashboardSpeedViolations.VehicleAmount));

					_tvAcceptLabel.setText(strTemp);
				} else {
					// With the setting off the whole half is green, the scale ends at the total
					// and the pointer sits at the far end.
					intlMax = dashboardSpeedViolations.SpeedViolations;
					fltFirstPercentage = 0.5f;
					fltSecondPercentage = 0f;
					fltAngle = 179.9f;
					_tvAcceptLabel.setVisibility(View.INVISIBLE);
				}
			} else {
				_tvAcceptLabel.setVisibility(View.INVISIBLE);
			}

			// data for pie chart
			List<CtrlPieItem> listPieItem = new ArrayList<CtrlPieItem>();

			// Green for the allowed share, then red for the excess share.
			CtrlPieItem item1 = new CtrlPieItem();
			item1.Color = Color.rgb(153, 204, 00);
			item1.Percent = fltFirstPercentage;
			listPieItem.add(item1);

			CtrlPieItem item2 = new CtrlPieItem();
			item2.Color = Color.rgb(255, 0, 0);
			item2.Percent = fltSecondPercentage;
			listPieItem.add(item2);

			// add a pie chart to represent the allowed and excess range
			CtrlPie pie = new CtrlPie(this, listPieItem, true);

			// The previous pie is removed so repeated populates do not stack charts.
			_llPieView.removeAllViews();
			_llPieView.addView(pie);

			_tvMinLabel.setText(String.valueOf(0));
			_tvMaxLabel.setText(String.valueOf(intlMax));
			_tvValueLabel
					.setText(getString(R.string.page_dashboard_speed_violations_value)
							+ " " + String.valueOf(dashboardSpeedViolations.SpeedViolations));

			_viewPointer.setVisibility(View.VISIBLE);

			// add rotation animation to the pointer
			RotateAnimation animation = new RotateAnimation(0, fltAngle,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

			// The pointer turns from 0 around its own center over one second, and fill-after keeps
			// it at the final angle once the animation ends.
			animation.setDuration(1000);
			animation.setFillAfter(true);
			_viewPointer.startAnimation(animation);

			// switch description accordingly to the speed violations setting
			String strDescription = "";
			// Square brackets in the description resource become angle brackets so they reach
			// Html.fromHtml as tags; with the setting on, the resulting <COMPANYNAME> placeholder
			// is then filled with the user's name.
			if (dataManager.getCompanyParameters()
					.isSpeedViolationsEnabled()) {
				strDescription = getString(R.string.page_dashboard_speed_violations_description_on);
				strDescription = strDescription.replace("[", "<").replace("]",
						">");
				strDescription = strDescription.replace("<COMPANYNAME>",
						dataManager.getUser().getName());
			} else {
				strDescription = getString(R.string.page_dashboard_speed_violations_description_off);
				strDescription = strDescription.replace("[", "<").replace("]",
						">");
			}

			_tvDescription.setText(Html.fromHtml(strDescription));
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	/**
	 * Switch between the portrait and the landscape layouts.
	 */
	private void switchOrientation() {
		// A display taller than wide counts as portrait, and a square one counts as landscape;
		// landscape also adds the last-24-hours suffix to the title.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display.getWidth() < display.getHeight()) {
			_viewLandscape.setVisibility(View.GONE);
			_viewPortrait.setVisibility(View.VISIBLE);

			_tvActionBar
					.setText(getString(R.string.page_dashboard_speed_violations_action_bar));
		} else {
			_viewLandscape.setVisibility(View.VISIBLE);
			_viewPortrait.setVisibility(View.GONE);

			_tvActionBar
					.setText(getString(R.string.page_dashboard_speed_violations_action_bar)
							+ " "
							+ getString(R.string.page_dashboard_action_bar_last_24_hours));
		}

		// Any open popup is dismissed and dropped on each switch, including the first call from
		// onCreate, when there is none yet.
		if (_cqaDashboardSpeedViolations != null) {
			_cqaDashboardSpeedViolations.dismiss();
			_cqaDashboardSpeedViolations = null;
		}
	}

	/**
	 * Switch arrows up/down accordingly.
	 */
	private void switchArrows() {
		// Page 0 shows only the down arrow and page 1 only the up arrow; any other index is
		// treated like page 0.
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

}

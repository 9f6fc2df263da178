/*
 * Shows an engine on/off dashboard: a half-circle gauge compares the fleet's total engine-on
 * minutes with the allowed total, and per-vehicle bars split each vehicle's time into allowed,
 * excess and engine-off parts across two flippable pages. Data comes from CDataManager. When it is
 * missing or expired, onCreate starts SvcUpdateDashboardEngineOnOff and shows a progress
 * indicator. The receiver, registered only between onResume and onPause, turns the service's
 * broadcast into a handler message, and the handler re-reads the data and calls populate. Pressing
 * a vehicle's label or bar records that vehicle and opens a popup with its figures. Swipes or the
 * arrow icons flip between the pages.
 */
package com.briratro.android.ui.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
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
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardEngineOnOff;
import com.briratro.android.data.model.CReportItemEngineOnOff;
import com.briratro.android.service.SvcUpdateDashboardEngineOnOff;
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

public class AtvDashboardEngine extends FmAbstractActivity {

    /**
     * Pixel width (80 dp scaled by screen density) below which the engine-on segment hides its
     * time text.
     */
    private int _leftBarThreshold;

    /**
     * Pixel width (240 dp scaled by density) at or above which the engine-on segment hides the
     * engine-off time text.
     */
    private int _rightBarThreshold;

    private TextView _tvActionBar;

    private View _viewActionBarOrientation;

    /**
     * Besides showing progress, its VISIBLE state tells onResume that a load started earlier has
     * not yet been shown.
     */
    private View _viewActionBarProgress;
    /**
     * Stays false until the first onPause, so the first onResume after onCreate does not re-check
     * a pending load.
     */
    private boolean _wasPaused = false;

    private RelativeLayout _rlPageCenter;

    private ViewFlipper _vfCenter;

    /**
     * Label views from page 1 followed by page 2; index i here, in rlBars and in EngineOnOffList
     * all refer to the same vehicle row.
     */
    private List<TextView> tvLabels;

    /**
     * Bar views in the same page order as tvLabels, so the two lists must have equal length and
     * matching order.
     */
    private List<RelativeLayout> rlBars;

    private TextView _tvAcceptValue;

    private TextView _tvAcceptLabel;

    private LinearLayout _llPieView;

    private LinearLayout _llPieInnerView;

    private View _viewPointer;

    private TextView _tvMinLabel;

    private TextView _tvMaxLabel;

    private TextView _tvValueLabel;

    private TextView _tvDescription;

    private TextView _tvVehicleCount;

    private CDataManager dataManager = null;

    /**
     * Latest snapshot read from the data manager; the touch listener uses it to map a row index to
     * a vehicle item.
     */
    private CDashboardEngineOnOff _dashboardEngineOnOff;

    /**
     * Set on ACTION_DOWN over a label or bar, and read by CQADashboardEngine.onCreate to fill the
     * popup.
     */
    private CReportItemEngineOnOff _focusedEngineOnOff;

    /**
     * The action string must match the one the update service broadcasts, or the handler never
     * runs after a load.
     */
    private IntentFilter dashboardEngineOnOffFilter = new IntentFilter("com.briratro.android.service.SvcUpdateDashboardEngine");

    /**
     * The popup currently open; each touch on a row replaces it, and switchOrientation dismisses
     * it and clears it to null.
     */
    private CQADashboardEngine _cqaDashboardEngine;

    /**
     * Y position from the last ACTION_DOWN, compared with the ACTION_UP position to detect a
     * vertical swipe.
     */
    private float _startY;

    private ImageView _ivArrowUp;

    private ImageView _ivArrowDown;

    /**
     * Handler message codes; the handler treats any value other than REPORT_SUCCESS as a failure.
     */
    private int REPORT_SUCCESS = 0;

    private int REPORT_FAIL = 1;

    /**
     * Passes the service result on as a handler message; a missing IsSuccess extra defaults to
     * false and so counts as a failure.
     */
    private final BroadcastReceiver refreshDashboardEngineOnOff = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The receiver is registered on this activity, so this check drops any delivery whose
            // context is not this instance.
            if (context == AtvDashboardEngine.this) {
                final boolean isSuccess = intent.getBooleanExtra("com.briratro.android.service.SvcUpdateDashboardEngine.IsSuccess", false);

                AtvDashboardEngine.this.handler.sendEmptyMessage(isSuccess ? REPORT_SUCCESS : REPORT_FAIL);
            }
        }
    };

    /**
     * Created on the main thread, so the no-argument Handler runs messages on its looper, where
     * the views may be changed.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Ignores any payload and re-reads the stored data, so success with a null result
            // still ends in the error dialog.
            _dashboardEngineOnOff = AtvDashboardEngine.this.dataManager.getDashboardEngineOnOff();

            if (msg.what == REPORT_SUCCESS && _dashboardEngineOnOff != null) {
                _vfCenter.setVisibility(View.VISIBLE);

                populate(_dashboardEngineOnOff);
            } else {
                final String message = getString(R.string.report_data_load_error);
                AppUIUtils.showErrorDialog(AtvDashboardEngine.this, message);
            }

            // The progress indicator is hidden on both success and failure; onResume relies on
            // this to see that no load is pending.
            AtvDashboardEngine.this._viewActionBarProgress.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Only the orientation button is wired to this listener; it locks the activity to the
     * orientation opposite the current display shape.
     */
    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                if (view.equals(AtvDashboardEngine.this._viewActionBarOrientation)) {
                    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                    if (display.getWidth() < display.getHeight()) {
                        // The current display shape decides which orientation to switch to.
                        AtvDashboardEngine.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        AtvDashboardEngine.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            } catch (final Exception ex) {
                // Errors are logged and broadcast rather than rethrown, so the click never crashes
                // the activity.
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    };

    /**
     * Attached to the centre layout, the flipper, every label and every bar; it both picks a
     * vehicle and detects vertical swipes.
     */
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            try {
                switch (event.getAction()) {
                    // Finds the row whose label or bar received the press; a press elsewhere only
                    // records the start Y.
                    case MotionEvent.ACTION_DOWN: {
                        for (int i = 0; i < tvLabels.size(); i++) {
                            final TextView tvLabel = tvLabels.get(i);
                            final RelativeLayout rlBar = rlBars.get(i);

                            if (view.equals(tvLabel) || view.equals(rlBar)) {
                                // Rows with no data item (fewer vehicles than rows) are ignored,
                                // so no popup opens for them.
                                if (AtvDashboardEngine.this._dashboardEngineOnOff.EngineOnOffList.size() > i) {
                                    _focusedEngineOnOff = AtvDashboardEngine.this._dashboardEngineOnOff.EngineOnOffList.get(i);

                                    // The popup is anchored to the bar even when the press landed
                                    // on the label.
                                    _cqaDashboardEngine = new CQADashboardEngine(rlBar);
                                    _cqaDashboardEngine.showGrowUp(0, 20);
                                    // This break leaves only the for loop, so the start Y below is
                                    // still recorded for the same gesture.
                                    break;
                                }
                            }
                        }

                        AtvDashboardEngine.this._startY = event.getY();
                        break;
                    }

                    // Example: press at Y 300 and release at Y 250 gives 300 > 290, so the next
                    // page shows; release at Y 350 gives 300 < 310, so the previous page shows.
                    case MotionEvent.ACTION_UP: {
                        final float endY = event.getY();

                        // a vertical swipe of more than 40 pixels flips the page
                        if (AtvDashboardEngine.this._startY > endY + 40.0F) {
                            // Does nothing on the last page, so swiping never wraps around to the
                            // first page.
                            if (AtvDashboardEngine.this._vfCenter.getDisplayedChild() != AtvDashboardEngine.this._vfCenter.getChildCount() - 1) {
                                AtvDashboardEngine.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_top_in));
                                AtvDashboardEngine.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_top_out));
                                AtvDashboardEngine.this._vfCenter.showNext();

                                switchArrows();
                            }
                        }

                        // Swipe downward; ignored on the first page.
                        if (AtvDashboardEngine.this._startY < endY - 40.0F) {
                            if (AtvDashboardEngine.this._vfCenter.getDisplayedChild() != 0) {
                                AtvDashboardEngine.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_bottom_in));
                                AtvDashboardEngine.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_bottom_out));
                                AtvDashboardEngine.this._vfCenter.showPrevious();

                                switchArrows();
                            }
                        }
                    }
                }
            } catch (final Resources.NotFoundException ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }

            // Returning true consumes ACTION_DOWN, which Android requires before it delivers the
            // matching ACTION_UP to this view.
            return true;
        }
    };

    /**
     * Uses the same animations and bounds as the swipes: up acts like a downward swipe, down like
     * an upward swipe.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            if (view.equals(_ivArrowUp)) {
                if (AtvDashboardEngine.this._vfCenter.getDisplayedChild() != 0) {
                    AtvDashboardEngine.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_bottom_in));
                    AtvDashboardEngine.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_bottom_out));
                    AtvDashboardEngine.this._vfCenter.showPrevious();

                    switchArrows();
                }
            } else if (view.equals(_ivArrowDown)) {
                if (AtvDashboardEngine.this._vfCenter.getDisplayedChild() != AtvDashboardEngine.this._vfCenter.getChildCount() - 1) {
                    AtvDashboardEngine.this._vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_top_in));
                    AtvDashboardEngine.this._vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvDashboardEngine.this, R.anim.page_dashboard_push_top_out));
                    AtvDashboardEngine.this._vfCenter.showNext();

                    switchArrows();
                }
            }
        }
    };

    private View _viewLogoHomeButton;

    private View _viewPortrait;

    private View _viewLandscape;

    /**
     * Re-applies the portrait or landscape view choice for the new display shape and dismisses any
     * open popup.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switchOrientation();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.dataManager = CDataManager.getInstance(getApplicationContext());
            // Example: at density 2.0 the thresholds become 160 and 480 pixels.
            _leftBarThreshold = (int) (80.0F * getResources().getDisplayMetrics().density);
            _rightBarThreshold = (int) (240.0F * getResources().getDisplayMetrics().density);
            // The layout is set before the login check, so a finished instance never runs
            // findViewById on an empty window.
            setContentView(R.layout.page_dashboard_engine);

            // Opens the login screen when shared data is not loaded, and finishes this screen
            // without running the setup below.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                final Intent mainActivity = new Intent();
                mainActivity.setClass(this, AtvLogin.class);

                startActivity(mainActivity);
                finish();
                return;
            }

            // May be stale or null here; it is only populated straight away when the data manager
            // reports it loaded and not expired.
            _dashboardEngineOnOff = this.dataManager.getDashboardEngineOnOff();
            _tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);

            _viewPortrait = findViewById(R.id.page_dashboard_engine_portrait);
            _viewLandscape = findViewById(R.id.page_dashboard_engine_landscape);
            // Needs _tvActionBar and both orientation views to be assigned first; no popup exists
            // yet, so nothing is dismissed.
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

            // The inner pie is a single white item covering the whole circle, built once;
            // populateGaugeView only rebuilds the outer pie.
            final List<CtrlPieItem> pieItems = new ArrayList<CtrlPieItem>();
            final CtrlPieItem pieItem = new CtrlPieItem();
            pieItem.Color = Color.rgb(255, 255, 255);
            pieItem.Percent = 1.0F;
            pieItems.add(pieItem);

            final CtrlPie innerPie = new CtrlPie(this, pieItems, false);
            this._llPieInnerView.addView(innerPie);

            _rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_engine_center);
            _rlPageCenter.setOnTouchListener(viewTouchListener);

            _vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_engine_center_pages);
            _vfCenter.setOnTouchListener(viewTouchListener);

            _tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_vehicle_count);

            // Each child of the label areas must be a TextView and each child of the bar areas a
            // RelativeLayout, or the casts throw and the catch below ends setup.
            tvLabels = new ArrayList<TextView>();
            rlBars = new ArrayList<RelativeLayout>();

            final LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_label_area);
            final LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_label_area);
            final LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
            final LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);

            for (int i = 0; i < llLabelArea1.getChildCount(); i++) {
                final TextView tvLabel = (TextView) llLabelArea1.getChildAt(i);
                tvLabel.setOnTouchListener(viewTouchListener);
                tvLabels.add(tvLabel);
            }
            for (int i = 0; i < llLabelArea2.getChildCount(); i++) {
                final TextView tvLabel = (TextView) llLabelArea2.getChildAt(i);
                tvLabel.setOnTouchListener(viewTouchListener);
                tvLabels.add(tvLabel);
            }
            for (int i = 0; i < llBarArea1.getChildCount(); i++) {
                final RelativeLayout rlBar = (RelativeLayout) llBarArea1.getChildAt(i);
                rlBar.setOnTouchListener(viewTouchListener);
                rlBars.add(rlBar);
            }
            for (int i = 0; i < llBarArea2.getChildCount(); i++) {
                final RelativeLayout rlBar = (RelativeLayout) llBarArea2.getChildAt(i);
                rlBar.setOnTouchListener(viewTouchListener);
                rlBars.add(rlBar);
            }

            this._viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
            this._viewActionBarOrientation.setVisibility(View.VISIBLE);
            this._viewActionBarOrientation.setOnClickListener(actionBarButtonOnClickListener);

            ((ImageView) findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_orientation);

            this._viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
            this._viewActionBarProgress.setVisibility(View.INVISIBLE);

            // The flipper stays hidden until the handler receives a success message; the result
            // arrives only through the receiver registered in onResume.
            if (this.dataManager.isEngineOnOffDataNotLoadedOrExpired()) {
                final Intent mainActivity = new Intent(getApplicationContext(), SvcUpdateDashboardEngineOnOff.class);
                startService(mainActivity);
                _vfCenter.setVisibility(View.INVISIBLE);
                this._viewActionBarProgress.setVisibility(View.VISIBLE);
            } else {
                _vfCenter.setVisibility(View.VISIBLE);

                populate(_dashboardEngineOnOff);
            }

            // The arrows are set up after the page state is known; switchArrows reads the
            // flipper's current page index.
            this._ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_engine_arrowup);
            this._ivArrowUp.setOnClickListener(arrowClickListener);
            this._ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_engine_arrowdown);
            this._ivArrowDown.setOnClickListener(arrowClickListener);
            switchArrows();

            this._viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            // Opens the home screen without finishing this one.
            this._viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final Intent mainActivity = new Intent();
                    mainActivity.setClass(AtvDashboardEngine.this, AtvHome.class);

                    startActivity(mainActivity);
                }
            });

        } catch (Exception ex) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and paired with the unregister in onPause, so broadcasts sent
        // while paused are not received.
        registerReceiver(refreshDashboardEngineOnOff, dashboardEngineOnOffFilter);
        // the load may have ended while the page was paused
        if(_wasPaused && _viewActionBarProgress != null && _viewActionBarProgress.getVisibility() == View.VISIBLE){
            if(dataManager.isEngineOnOffDataNotLoadedOrExpired()){
                startService(new Intent(getApplicationContext(), SvcUpdateDashboardEngineOnOff.class));
            }else{
                handler.sendEmptyMessage(REPORT_SUCCESS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // _wasPaused marks that a broadcast may have been missed before the next onResume.
        unregisterReceiver(refreshDashboardEngineOnOff);
        _wasPaused = true;
    }

    /**
     * The gauge is drawn first and the bars second; each method catches its own errors, so a
     * failure in one does not stop the other.
     */
    private void populate(final CDashboardEngineOnOff dashboardEngineOnOff) {
        populateGaugeView(dashboardEngineOnOff);
        populateBarView(dashboardEngineOnOff);
    }

    /**
     * Lays out one bar per item: the engine-on width is its share of on plus off time, split into
     * allowed and excess parts, with the rest of the bar for engine-off.
     */
    private void populateBarView(final CDashboardEngineOnOff dashboardEngineOnOff) {
        try {
            final List<CReportItemEngineOnOff> engineOnOffs = dashboardEngineOnOff.EngineOnOffList;

            // When the company parameter is disabled, the limit stays Integer.MAX_VALUE; after
            // dividing by 60 it is still far above any real period, so no excess is drawn.
            int allowEngineOn = Integer.MAX_VALUE;

            if (dataManager.getCompanyParameters().isEngineOnEnabled()) {
                allowEngineOn = dataManager.getCompanyParameters().ExcessivedEngineOn;
            }

            // seconds to minutes
            if (allowEngineOn == 0) {
                allowEngineOn = 0;
            } else {
                allowEngineOn = allowEngineOn / 60;
            }

            // The string resources hold a [NUMBER] placeholder; the plural variant is used only
            // when more than one vehicle is counted.
            if (dashboardEngineOnOff.VehicleAmount > 0) {
                String str;

                if (dashboardEngineOnOff.VehicleAmount > 1) {
                    str = getString(R.string.page_dashboard_xxx_active_vehicles);
                } else {
                    str = getString(R.string.page_dashboard_xxx_active_vehicle);
                }

                str = str.replace("[NUMBER]", String.valueOf(dashboardEngineOnOff.VehicleAmount));

                _tvVehicleCount.setText(str);
            } else {
                _tvVehicleCount.setText(R.string.page_dashboard_no_data_available);
            }

            // All bars are hidden first, so rows left over from an earlier, larger data set do not
            // stay visible.
            for (RelativeLayout rlBar : rlBars) {
                rlBar.setVisibility(View.INVISIBLE);
            }

            for (int i = 0; i < engineOnOffs.size(); i++) {
                final CReportItemEngineOnOff engineOnOff = engineOnOffs.get(i);
                final TextView tvLabel = tvLabels.get(i);
                final RelativeLayout rlBar = rlBars.get(i);

                rlBar.setVisibility(View.VISIBLE);

                tvLabel.setText(engineOnOff.VehicleLabel);

                TextView tvBar1EngineOnTime = (TextView) rlBar.findViewById(R.id.control_dashboard_engine_bar_engineon_time);
                TextView tvBar1EngineOffTime = (TextView) rlBar.findViewById(R.id.control_dashboard_engine_bar_engineoff_time);

                tvBar1EngineOnTime.setText(DateUtils.absoluteMinutesToFormattedString(engineOnOff.EngineOnPeriod));
                tvBar1EngineOffTime.setText(DateUtils.absoluteMinutesToFormattedString(engineOnOff.EngineOffPeriod));

                final RelativeLayout rlBar1EngineOn = (RelativeLayout) rlBar.findViewById(R.id.control_dashboard_engine_bar_engineon);
                final RelativeLayout.LayoutParams layoutParamsEngineOn = (RelativeLayout.LayoutParams) rlBar1EngineOn.getLayoutParams();
                // Example: a 300 px bar with 90 on and 30 off minutes gives 300 × 90 / 120 = 225
                // px. If both periods are 0, the float ratio is NaN and the int cast gives 0.
                layoutParamsEngineOn.width = (int) (rlBar.getLayoutParams().width * ((engineOnOff.EngineOnPeriod * 1.0F) / (engineOnOff.EngineOnPeriod + engineOnOff.EngineOffPeriod)));

                // With the density 2.0 thresholds, 225 px is at least 160 and so shows the on-time
                // text, and it is below 480 and so also shows the off-time text.
                if (layoutParamsEngineOn.width < _leftBarThreshold) {
                    tvBar1EngineOnTime.setVisibility(View.GONE);
                } else {
                    tvBar1EngineOnTime.setVisibility(View.VISIBLE);
                }

                if (layoutParamsEngineOn.width >= _rightBarThreshold) {
                    tvBar1EngineOffTime.setVisibility(View.GONE);
                } else {
                    tvBar1EngineOffTime.setVisibility(View.VISIBLE);
                }

                final RelativeLayout rlBar1Allowed = (RelativeLayout) rlBar.findViewById(R.id.control_dashboard_engine_bar_allowed);
                final RelativeLayout.LayoutParams layoutParamsAllowed = (RelativeLayout.LayoutParams) rlBar1Allowed.getLayoutParams();

                // Example: a limit of 60, 90 on minutes and 225 px give an allowed part of 225 ×
                // 60 / 90 = 150 px and an excess of 225 × 30 / 90 = 75 px. Together they fill the
                // engine-on width.
                if (engineOnOff.EngineOnPeriod >= allowEngineOn) {
                    layoutParamsAllowed.width = (int) (layoutParamsEngineOn.width * ((allowEngineOn * 1.0F) / engineOnOff.EngineOnPeriod));
                } else {
                    layoutParamsAllowed.width = layoutParamsEngineOn.width;
                }

                final RelativeLayout rlBar1Excess = (RelativeLayout) rlBar.findViewById(R.id.control_dashboard_engine_bar_excess);
                final RelativeLayout.LayoutParams layoutParamsExcess = (RelativeLayout.LayoutParams) rlBar1Excess.getLayoutParams();

                // Below the limit, the whole engine-on width counts as allowed and the excess part
                // collapses to 0.
                if (engineOnOff.EngineOnPeriod >= allowEngineOn) {
                    layoutParamsExcess.width = (int) (layoutParamsEngineOn.width * ((1.0F * (engineOnOff.EngineOnPeriod - allowEngineOn)) / engineOnOff.EngineOnPeriod));
                } else {
                    layoutParamsExcess.width = 0;
                }
            }
        } catch (Exception ex) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * The two pie fractions sum to 0.5 whenever vehicles exist, drawing a half circle that the
     * pointer sweeps from 0 to 180 degrees; with no vehicles everything stays at 0.
     */
    private void populateGaugeView(final CDashboardEngineOnOff dashboardEngineOnOff) {
        try {
            float pieAccept = 0.0F;
            float pieViolate = 0.0F;
            float pointerRotate = 0.0F;

            int endRange = 0;

            if (dashboardEngineOnOff.VehicleAmount > 0) {
                if (dataManager.getCompanyParameters().isEngineOnEnabled()) {
                    // The per-vehicle limit in minutes times VehicleAmount gives the fleet
                    // allowance that EngineOn is compared with.
                    final int excessedEngineOnMinute = dataManager.getCompanyParameters().ExcessivedEngineOn / 60;

                    final int excessedEngineOnMinuteForSum = excessedEngineOnMinute * dashboardEngineOnOff.VehicleAmount;

                    String str;

                    // Example: 60 allowed minutes × 4 vehicles = 240 and a scale end of 360.
                    // EngineOn 180 turns the pointer 180 / 360 × 180 = 90 degrees, and the
                    // allowance sits at 0.33 / 0.5, two thirds of the dial.
                    if (dashboardEngineOnOff.EngineOn < (excessedEngineOnMinuteForSum * 1.5F)) {
                        pieAccept = 0.33F;
                        pieViolate = 0.17F;
                        pointerRotate = (dashboardEngineOnOff.EngineOn * 1.0F) / (excessedEngineOnMinuteForSum * 1.5F) * 180.0F;
                        endRange = (int) (excessedEngineOnMinuteForSum * 1.5F);
                    } else {
                        // Example: EngineOn 480 with an allowance of 240 gives an accept share of
                        // 0.5 × 240 / 480 = 0.25 and a violate share of 0.25; the pointer stops at
                        // the end and the scale ends at 480.
                        pieAccept = (0.5F * excessedEngineOnMinuteForSum) / dashboardEngineOnOff.EngineOn;
                        pieViolate = 0.5F - pieAccept;
                        pointerRotate = 179.9F;
                        endRange = dashboardEngineOnOff.EngineOn;
                    }

                    _tvAcceptValue.setVisibility(View.VISIBLE);
                    _tvAcceptValue.setText(DateUtils.absoluteMinutesToFormattedString(excessedEngineOnMinuteForSum));
                    _tvAcceptLabel.setVisibility(View.VISIBLE);

                    if (dashboardEngineOnOff.VehicleAmount > 1) {
                        str = getString(R.string.page_dashboard_xxx_active_vehicles);
                    } else {
                        str = getString(R.string.page_dashboard_xxx_active_vehicle);
                    }

                    str = str.replace("[NUMBER]", String.valueOf(dashboardEngineOnOff.VehicleAmount));
                    _tvAcceptLabel.setText(str);
                } else {
                    // With the limit disabled, the whole half circle is green and the scale ends
                    // at the fleet's actual engine-on total.
                    pieAccept = 0.5F;
                    pieViolate = 0.0F;
                    pointerRotate = 179.9F;
                    endRange = dashboardEngineOnOff.EngineOn;

                    _tvAcceptLabel.setVisibility(View.INVISIBLE);
                }
            } else {
                pieAccept = 0.0F;
                pieViolate = 0.0F;
                pointerRotate = 0.0F;
                endRange = 0;

                _tvAcceptLabel.setVisibility(View.INVISIBLE);
            }

            final List<CtrlPieItem> pieItems = new ArrayList<CtrlPieItem>();
            CtrlPieItem pieItem = new CtrlPieItem();
            pieItem.Color = Color.rgb(153, 204, 0);
            pieItem.Percent = pieAccept;
            pieItems.add(pieItem);

            pieItem = new CtrlPieItem();
            pieItem.Color = Color.rgb(255, 0, 0);
            pieItem.Percent = pieViolate;
            pieItems.add(pieItem);

            // The previous outer pie is removed before adding the new one, so repeated loads do
            // not stack pies.
            final CtrlPie outerPie = new CtrlPie(this, pieItems, true);
            this._llPieView.removeAllViews();
            this._llPieView.addView(outerPie);

            _tvMinLabel.setText(DateUtils.absoluteMinutesToFormattedString(0));
            _tvMaxLabel.setText(DateUtils.absoluteMinutesToFormattedString(endRange));

            _tvValueLabel.setText(getString(R.string.page_dashboard_engine_value) + " " + DateUtils.absoluteMinutesToFormattedString(dashboardEngineOnOff.EngineOn));
            _viewPointer.setVisibility(View.VISIBLE);

            // Pivot type 1 is Animation.RELATIVE_TO_SELF, so the pointer turns about its own
            // centre; each populate restarts from 0 degrees, and fillAfter keeps the final angle.
            final RotateAnimation animatePointer = new RotateAnimation(0.0F, pointerRotate, 1, 0.5F, 1, 0.5F);
            animatePointer.setDuration(1000L);
            animatePointer.setFillAfter(true);
            _viewPointer.startAnimation(animatePointer);

            String str;

            if (dataManager.getCompanyParameters().isEngineOnEnabled()) {
                str = getString(R.string.page_dashboard_engine_description_on);
                // The resource writes HTML tags with square brackets; after conversion, the
                // [COMPANYNAME] placeholder becomes <COMPANYNAME> and is replaced with the user's
                // name before Html.fromHtml renders it.
                str = str.replace("[", "<").replace("]", ">");
                str = str.replace("<COMPANYNAME>", dataManager.getUser().getName());
            } else {
                str = getString(R.string.page_dashboard_engine_description_off);
                str = str.replace("[", "<").replace("]", ">");
            }

            _tvDescription.setText(Html.fromHtml(str));

        } catch (Exception ex) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * Chooses the layout by comparing display width and height, not newConfig; landscape also
     * appends the last-24-hours suffix to the title.
     */
    private void switchOrientation() {
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display.getWidth() < display.getHeight()) {
            _viewLandscape.setVisibility(View.GONE);
            _viewPortrait.setVisibility(View.VISIBLE);

            _tvActionBar.setText(getString(R.string.page_dashboard_engine_action_bar));
        } else {
            _viewLandscape.setVisibility(View.VISIBLE);
            _viewPortrait.setVisibility(View.GONE);

            _tvActionBar.setText(getString(R.string.page_dashboard_engine_action_bar) + " " + getString(R.string.page_dashboard_action_bar_last_24_hours));
        }

        // A popup anchored to a view that was just hidden or moved is dismissed and cleared, so
        // the next press creates a new one.
        if (_cqaDashboardEngine != null) {
            _cqaDashboardEngine.dismiss();
            _cqaDashboardEngine = null;
        }
    }

    /**
     * Page 0 shows only the down arrow and page 1 only the up arrow; any other index is treated
     * like page 0.
     */
    private void switchArrows() {
        switch (this._vfCenter.getDisplayedChild()) {
            case 0:
                this._ivArrowUp.setVisibility(View.INVISIBLE);
                this._ivArrowDown.setVisibility(View.VISIBLE);
                break;

            case 1:
                this._ivArrowUp.setVisibility(View.VISIBLE);
                this._ivArrowDown.setVisibility(View.INVISIBLE);
                break;

            default:
                this._ivArrowUp.setVisibility(View.INVISIBLE);
                this._ivArrowDown.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The popup is anchored to the pressed bar; its content comes from _focusedEngineOnOff, which
     * the touch listener sets before constructing it.
     */
    private class CQADashboardEngine extends CtrlQuickAction {

        public CQADashboardEngine(View anchor) {
            super(anchor, AtvDashboardEngine.this.getApplicationContext());
        }

        @Override
        protected void onCreate() {
            final LayoutInflater inflater = (LayoutInflater) AtvDashboardEngine.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent; the view is handed to the popup through setContentView
            // below.
            final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.page_dashboard_engine_action, null);

            if (_focusedEngineOnOff != null) {
                // Computes the limit as populateBarView does, then clamps it to the vehicle's
                // engine-on period so that allowed plus excess equals that period.
                int allowedEngineOn = Integer.MAX_VALUE;

                if (dataManager.getCompanyParameters().isEngineOnEnabled()) {
                    allowedEngineOn = dataManager.getCompanyParameters().ExcessivedEngineOn;
                }

                // seconds to minutes
                if (allowedEngineOn == 0) {
                    allowedEngineOn = 0;
                } else {
                    allowedEngineOn = allowedEngineOn / 60;
                }

                // Example: a limit of 60 and 90 on minutes give allowed 60 and excess 30; 45 on
                // minutes give allowed 45 and excess 0; a disabled limit is clamped to the on
                // period, so excess is 0.
                if (allowedEngineOn > _focusedEngineOnOff.EngineOnPeriod) {
                    allowedEngineOn = _focusedEngineOnOff.EngineOnPeriod;
                }

                int excess = allowedEngineOn > _focusedEngineOnOff.EngineOnPeriod ? 0 : (_focusedEngineOnOff.EngineOnPeriod - allowedEngineOn);

                ((TextView) view.findViewById(R.id.page_dashboard_engine_action_vehicle)).setText(_focusedEngineOnOff.VehicleLabel);
                ((TextView) view.findViewById(R.id.page_dashboard_engine_action_allowed)).setText(DateUtils.absoluteMinutesToFormattedString(allowedEngineOn));
                ((TextView) view.findViewById(R.id.page_dashboard_engine_action_excess)).setText(DateUtils.absoluteMinutesToFormattedString(excess));
                ((TextView) view.findViewById(R.id.page_dashboard_engine_action_stoptime)).setText(DateUtils.absoluteMinutesToFormattedString(_focusedEngineOnOff.EngineOffPeriod));
            }

            // Without a focused vehicle, the inflated layout is shown without its text fields
            // filled in.
            setContentView(view);
        }
    }
}

/*
 * Shows an average-speed dashboard with two parts: a pie gauge with an animated pointer for the
 * overall average, and a ViewFlipper of pages of per-vehicle bars, each split into an allowed part
 * and an excess part. onCreate binds the views, then either draws cached data from CDataManager or
 * starts SvcUpdateDashboardAverageSpeed and shows the action bar spinner. The service's broadcast
 * reaches the receiver, which posts a result code to the handler; the handler re-reads the data
 * manager and calls populate. The label list, the bar list and the report item list are matched by
 * index, so touching a label or bar opens a quick action popup for that item. Swipes and arrow
 * clicks flip pages, and switchOrientation swaps the portrait and landscape layouts.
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
import com.briratro.android.data.model.CDashboardAverageSpeed;
import com.briratro.android.data.model.CReportItemAverageSpeed;
import com.briratro.android.service.SvcUpdateDashboardAverageSpeed;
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

public class AtvDashboardAverageSpeed extends FmAbstractActivity {

    /* Views */
    private TextView _tvVehicleCount;
    /**
     * Title view; switchOrientation sets its text, so it must be bound before the first
     * switchOrientation call.
     */
    private TextView _tvActionBar;
    private ViewFlipper _vfCenter;
    private LinearLayout _llPieInnerView;
    private LinearLayout _llPieView;
    private View _viewPointer;
    private RelativeLayout _rlPageCenter;
    private View _viewPortrait;
    private View _viewLandscape;
    private TextView _tvAcceptLabel;
    private TextView _tvAcceptValue;
    private TextView _tvMinLabel;
    private TextView _tvMaxLabel;
    private TextView _tvValueLabel;
    private TextView _tvDescription;
    private ImageView _ivArrowUp;
    private ImageView _ivArrowDown;
    /**
     * Labels from page 1 followed by page 2, in layout order; index i here belongs to index i of
     * rlBars and of AverageSpeedList.
     */
    private List<TextView> tvLabels;
    /**
     * Bar containers collected in the same page and child order as tvLabels, so both lists must
     * hold the same number of views.
     */
    private List<RelativeLayout> rlBars;
    private View _viewActionBarOrientation;
    private View _viewActionBarProgress;
    private View _viewLogoHomeButton;

    /* QuickActions */
    private CQADashboardAverageSpeed _cqaDashboardAverageSpeed;

    /* Parameters */
    private CDashboardAverageSpeed _dashboardAverageSpeed;
    /**
     * Report item last picked by a touch on a label or bar; the quick action popup reads it while
     * building its content, so it is set before the popup is created.
     */
    private CReportItemAverageSpeed _focusedAverageSpeed;
    /**
     * Stays null if super.onCreate or setContentView throws, and the handler and onResume
     * dereference it without a check.
     */
    private CDataManager dataManager = null;

    /**
     * Y position of the last ACTION_DOWN; ACTION_UP compares against it to detect a vertical
     * swipe.
     */
    private float _startY;
    /**
     * Lets onResume tell the first resume after onCreate, where onCreate already started any load,
     * from later resumes that may have missed the broadcast.
     */
    private boolean _wasPaused = false;

    /* Broadcast signals */
    private IntentFilter dashboardAverageSpeedFilter = new IntentFilter(
            "com.briratro.android.service.SvcUpdateDashboardAverageSpeed");
    /**
     * Message codes sent to the handler; the handler only checks for REPORT_SUCCESS, so any other
     * value takes the error path.
     */
    private int REPORT_SUCCESS = 0;
    private int REPORT_FAIL = 1;

    /**
     * Results come from SvcUpdateDashboardAverageSpeed as a broadcast. The receiver is registered
     * in onResume and unregistered in onPause, so a result that arrives while the page is paused
     * is not seen; onResume then re-reads the data or requests it again.
     */
    private final BroadcastReceiver refreshDashboardAverageSpeed = new BroadcastReceiver() {
        // Converts the broadcast into a handler message so all view updates run in the handler.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when the delivering context is this activity instance; any other context
            // is ignored.
            if (context == AtvDashboardAverageSpeed.this) {
                // A broadcast without the IsSuccess extra counts as a failure, because the default
                // is false.
                boolean success = intent
                        .getBooleanExtra(
                                "com.briratro.android.service.SvcUpdateDashboardAverageSpeed.IsSuccess",
                                false);

                // The intent carries only a flag and no data; the handler fetches the result from
                // the data manager.
                handler.sendEmptyMessage(success ? REPORT_SUCCESS
                        : REPORT_FAIL);
            }
        }
    };

    /* Handlers */
    private final Handler handler = new Handler() {
        // Runs on the thread whose looper was current when the field was created, normally the
        // main thread, so it may touch views.
        @Override
        public void handleMessage(Message msg) {

            // Replaces the cached report on every message; touch handling then reads this same
            // object, keeping the bar indexes in line with the item list.
            _dashboardAverageSpeed = dataManager.getDashboardAverageSpeed();

            // A success flag alone is not enough: if the data manager still returns null, the
            // error dialog is shown instead of populating.
            if (msg.what == REPORT_SUCCESS
                    && _dashboardAverageSpeed != null) {
                _vfCenter.setVisibility(View.VISIBLE);

                populate(_dashboardAverageSpeed);

            } else {
                AppUIUtils.showErrorDialog(
                        AtvDashboardAverageSpeed.this,
                        getString(R.string.report_data_load_error));
            }

            // Hides the spinner on both paths; onResume uses the spinner's visibility to decide
            // whether a load is still pending.
            _viewActionBarProgress.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Rebuilds nothing; it only swaps which layout is visible and retitles the action bar, so
     * bound views and loaded data carry over.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switchOrientation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and reported through sendExceptionBroadcast instead
        // of crashing; views bound after the failing step stay null.
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.page_dashboard_averagespeed);

            /* Data manager */
            dataManager = CDataManager.getInstance(getApplicationContext());

            // Starts the login screen when app data isn't loaded, and finishes this screen without
            // running the setup below.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                this.startActivity(intent);
                this.finish();
                return;
            }

            // Read before the views are bound; it may be stale or null at this point, which the
            // loading check further down handles.
            _dashboardAverageSpeed = dataManager
                    .getDashboardAverageSpeed();

            /* Bind Views */
            _tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);

            // Both orientation containers are in the same layout; switchOrientation only toggles
            // their visibility.
            _viewPortrait = findViewById(R.id.page_dashboard_averagespeed_portrait);
            _viewLandscape = findViewById(R.id.page_dashboard_averagespeed_landscape);

            // Needs _tvActionBar and both orientation views, which are bound above.
            // _cqaDashboardAverageSpeed is still null here, so no popup is dismissed.
            switchOrientation();

            _tvAcceptValue = (TextView) findViewById(R.id.page_dashboard_green_value);
            _tvAcceptLabel = (TextView) findViewById(R.id.page_dashboard_green_label);
            _llPieView = (LinearLayout) findViewById(R.id.page_dashboard_pie);
            _llPieInnerView = (LinearLayout) findViewById(R.id.page_dashboard_pie_inner);
            _viewPointer = findViewById(R.id.page_dashboard_pointer);
            _tvMinLabel = (TextView) findViewById(R.id.page_dashboard_min_label);
            _tvMaxLabel = (TextView) findViewById(R.id.page_dashboard_max_label);
            _tvValueLabel = (TextView) findViewById(R.id.page_dashboard_value_label);
            _tvDescription = (TextView) findViewById(R.id.page_dashboard_description);

            /* Inner Circle */
            List<CtrlPieItem> listItemsInner = new ArrayList<CtrlPieItem>();
            // One white slice at 100 percent fills the inner pie; it is added once and never
            // rebuilt, unlike the outer gauge in populateGaugeView.
            CtrlPieItem cpiGreen = new CtrlPieItem();

            cpiGreen.Color = Color.rgb(255, 255, 255);
            cpiGreen.Percent = 1F;

            listItemsInner.add(cpiGreen);

            CtrlPie ctrlPieInner = new CtrlPie(AtvDashboardAverageSpeed.this,
                    listItemsInner, false);
            _llPieInnerView.addView(ctrlPieInner);

            _rlPageCenter = (RelativeLayout) findViewById(R.id.page_dashboard_averagespeed_center);
            // The same touch listener is set on the center area, the flipper, and every label and
            // bar, so a swipe started on any of them can flip pages.
            _rlPageCenter.setOnTouchListener(viewTouchListener);

            _vfCenter = (ViewFlipper) findViewById(R.id.page_dashboard_averagespeed_center_pages);
            _vfCenter.setOnTouchListener(viewTouchListener);

            _tvVehicleCount = (TextView) findViewById(R.id.page_dashboard_vehicle_count);
            // Filled in the fixed order page 1 then page 2; the casts assume the label areas hold
            // only TextViews and the bar areas only RelativeLayouts.
            tvLabels = new ArrayList<TextView>();
            rlBars = new ArrayList<RelativeLayout>();

            /* Bind page 1 and page 2 views */
            LinearLayout llLabelArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_label_area);
            LinearLayout llLabelArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_label_area);
            LinearLayout llBarArea1 = (LinearLayout) findViewById(R.id.page_dashboard_center_page1_bar_area);
            LinearLayout llBarArea2 = (LinearLayout) findViewById(R.id.page_dashboard_center_page2_bar_area);

            // Labels of page 1 come first, so page 1's child count decides where page 2's indexes
            // start. For example, 5 labels on page 1 make page 2's first label index 5.
            for (int i = 0; i < llLabelArea1.getChildCount(); i++) {
                TextView textView = (TextView) llLabelArea1.getChildAt(i);
                textView.setOnTouchListener(viewTouchListener);
                tvLabels.add(textView);
            }
            for (int i = 0; i < llLabelArea2.getChildCount(); i++) {
                TextView textView = (TextView) llLabelArea2.getChildAt(i);
                textView.setOnTouchListener(viewTouchListener);
                tvLabels.add(textView);
            }
            // Bars follow the same order as the labels so that tvLabels.get(i) and rlBars.get(i)
            // are the label and bar of one row.
            for (int i = 0; i < llBarArea1.getChildCount(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) llBarArea1
                        .getChildAt(i);
                relativeLayout.setOnTouchListener(viewTouchListener);
                rlBars.add(relativeLayout);
            }
            for (int i = 0; i < llBarArea2.getChildCount(); i++) {
                RelativeLayout relativeLayout = (RelativeLayout) llBarArea2
                        .getChildAt(i);
                relativeLayout.setOnTouchListener(viewTouchListener);
                rlBars.add(relativeLayout);
            }

            // The first action bar button is reused as the orientation toggle and made visible
            // only on this page.
            _viewActionBarOrientation = findViewById(R.id.control_action_bar_button1);
            _viewActionBarOrientation.setVisibility(View.VISIBLE);
            _viewActionBarOrientation
                    .setOnClickListener(actionBarButtonOnClickListener);
            ((ImageView) findViewById(R.id.control_action_bar_button1_image))
                    .setImageResource(R.drawable.ico_control_action_bar_orientation);

            // Hidden by default; the branch below shows it only while a load is pending.
            _viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
            _viewActionBarProgress.setVisibility(View.INVISIBLE);

            // Either starts a background load and waits for the broadcast with the pages hidden,
            // or draws the cached report now. In the first case the populate call comes later from
            // the handler.
            if (dataManager.isAverageSpeedDataNotLoadedOrExpired()) {
                startService(new Intent(getApplicationContext(),
                        SvcUpdateDashboardAverageSpeed.class));
                _vfCenter.setVisibility(View.INVISIBLE);

                _viewActionBarProgress
                        .setVisibility(View.VISIBLE);
            } else {
                _vfCenter.setVisibility(View.VISIBLE);

                populate(_dashboardAverageSpeed);

            }

            // The arrows are bound after the data branch, but switchArrows below reads only the
            // flipper, which is bound earlier.
            _ivArrowUp = (ImageView) findViewById(R.id.page_dashboard_averagespeed_arrowup);
            _ivArrowUp.setOnClickListener(arrowClickListener);
            _ivArrowDown = (ImageView) findViewById(R.id.page_dashboard_averagespeed_arrowdown);
            _ivArrowDown.setOnClickListener(arrowClickListener);

            // Sets the arrows for whichever page the flipper shows at start, normally page 0.
            switchArrows();

            // Opens the home screen without finishing this one, so this screen stays on the back
            // stack.
            _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AtvDashboardAverageSpeed.this,
                            AtvHome.class);
                    startActivity(intent);
                }
            });

        } catch (Exception ex) {
            // Same failure path used by the listeners: log the exception and report it through
            // AppUIUtils.
            CLogger.getInstance(getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
                    getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause, so broadcasts are received only while the
        // screen is in the foreground.
        registerReceiver(refreshDashboardAverageSpeed, dashboardAverageSpeedFilter);
        // Only after an earlier pause, and only while the spinner still shows, that is, a load
        // began but its result was not handled. The null check covers a setup that returned early
        // or failed before the spinner was bound.
        if (_wasPaused && _viewActionBarProgress != null
                && _viewActionBarProgress.getVisibility() == View.VISIBLE) {
            // If the cache is still not loaded or expired the service is started again; if the
            // service finished during the pause, the fresh cache is drawn through the normal
            // handler success path.
            if (dataManager.isAverageSpeedDataNotLoadedOrExpired()) {
                startService(new Intent(getApplicationContext(),
                        SvcUpdateDashboardAverageSpeed.class));
            } else {
                handler.sendEmptyMessage(REPORT_SUCCESS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the registration in onResume; a broadcast sent while paused is dropped here
        // and is recovered by the check in onResume.
        unregisterReceiver(refreshDashboardAverageSpeed);
        _wasPaused = true;
    }

    /**
     * Both views read the same report; the gauge shows the overall average and the bars show each
     * vehicle.
     */
    private void populate(CDashboardAverageSpeed dashboardAverageSpeed) {

        this.populateGaugeView(dashboardAverageSpeed);
        this.populateBarView(dashboardAverageSpeed);
    }

    /**
     * Scales every bar against the largest average in the list, so the fastest vehicle fills its
     * bar's full width. Each bar is drawn as an allowed segment plus an excess segment.
     */
    private void populateBarView(
            CDashboardAverageSpeed dashboardAverageSpeed) {

        try {

        // Must have no more items than there are bars in rlBars; each item i fills bar i.
        List<CReportItemAverageSpeed> reportItemAverageSpeeds = dashboardAverageSpeed.AverageSpeedList;

        // Starting at 1 keeps the divisor above zero for an empty list or all-zero speeds, and
        // lists whose speeds are all below 1 are scaled against 1.
        float maxAverageSpeed = 1;
        float allowAverageSpeed;

        if (dataManager.getCompanyParameters()
                .isAverageSpeedEnabled()) {

            // The company limit; averages at or above it get an excess segment.
            allowAverageSpeed = dataManager.getCompanyParameters().ExcessiveAverageSpeed;
        } else {

            // No limit when the average speed check is disabled
            allowAverageSpeed = 2.1474836E09F;
        }

        // Finds the largest average, which becomes the full-width reference for every bar.
        for (CReportItemAverageSpeed reportItemAverageSpeed : reportItemAverageSpeeds) {

            if (reportItemAverageSpeed.AverageSpeed > maxAverageSpeed) {
                maxAverageSpeed = reportItemAverageSpeed.AverageSpeed;
            }
        }

        // One vehicle picks the singular string and more than one the plural; [NUMBER] is replaced
        // with the count. Zero or fewer vehicles shows the no-data text.
        if (dashboardAverageSpeed.VehicleAmount > 0) {
            String strNumerOfVehicles = dashboardAverageSpeed.VehicleAmount > 1 ? getString(R.string.page_dashboard_xxx_active_vehicles)
                    : getString(R.string.page_dashboard_xxx_active_vehicle);
            strNumerOfVehicles = strNumerOfVehicles.replace("[NUMBER]", String
                    .valueOf(dashboardAverageSpeed.VehicleAmount));

            _tvVehicleCount.setText(strNumerOfVehicles);
        } else {
            _tvVehicleCount
                    .setText(R.string.page_dashboard_no_data_available);
        }

        // Hides every bar first so bars filled by an earlier call with more items do not stay
        // visible.
        for (RelativeLayout rlBar : rlBars) {

            rlBar.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < reportItemAverageSpeeds.size(); i++) {

            CReportItemAverageSpeed reportItemAverageSpeed = reportItemAverageSpeeds
                    .get(i);

            // Label i and bar i show item i; bars past the end of the list stay hidden.
            TextView tvLabel = tvLabels.get(i);
            RelativeLayout rlBar = rlBars.get(i);
            rlBar.setVisibility(View.VISIBLE);

            tvLabel.setText(reportItemAverageSpeed.VehicleLabel);

            TextView tv = (TextView) rlBar
                    .findViewById(R.id.control_dashboard_averagespeed_bar_averagespeed_text);
            tv.setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this,
                    reportItemAverageSpeed.AverageSpeed));

            // The widths below rely on each bar having a fixed layout width. Example: bar width
            // 200, max 120, limit 80. Speed 100 gives an allowed segment of 200*80/120 = 133 and
            // an excess of 200*20/120 = 33. Speed 60 gives 100 and 0.
            RelativeLayout rl = (RelativeLayout) rlBar
                    .findViewById(R.id.control_dashboard_averagespeed_bar_allowed);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl
                    .getLayoutParams();
            // When the limit is disabled, no average reaches the very large limit, so every bar is
            // drawn as allowed only and the excess is 0.
            if (reportItemAverageSpeed.AverageSpeed >= allowAverageSpeed) {
                // Width is same as the allowed average speed
                params.width = (int) (rlBar.getLayoutParams().width * (1f
                        * allowAverageSpeed / maxAverageSpeed));
            } else {
                // Width is same as the real average speed
                params.width = (int) (rlBar.getLayoutParams().width * (1f
                        * reportItemAverageSpeed.AverageSpeed / maxAverageSpeed));
            }

            // The excess segment is sized in the same units, so allowed plus excess equals the bar
            // width times speed over max.
            rl = (RelativeLayout) rlBar
                    .findViewById(R.id.control_dashboard_averagespeed_bar_excess);
            params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
            if (reportItemAverageSpeed.AverageSpeed >= allowAverageSpeed) {
                // Width is the difference between allowed and real average
                // speed
                params.width = (int) (rlBar.getLayoutParams().width * (1f
                        * (reportItemAverageSpeed.AverageSpeed - allowAverageSpeed) / maxAverageSpeed));
            } else {
                // No excess
                params.width = 0;
            }
        }

        } catch (Exception ex){
        // A failure while filling the bars is logged and reported; bars not yet filled keep their
        // earlier state.
        CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
        AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
    }
    }

    /**
     * The colored slices always add up to 0.5 of the pie, and the pointer rotates from 0 to at
     * most 180 degrees across them. The max label shows the speed at the end of that sweep.
     */
    private void populateGaugeView(
            CDashboardAverageSpeed dashboardAverageSpeed) {

        try {
        // Defaults for the limit-disabled case: an all-green half with no red.
        float percentGreen = 0.5f;
        float percentRed = 0f;
        float degree = 0f;
        float max = 0f;

        // With no vehicles, both slices are 0, the pointer stays at 0 degrees and the max label
        // shows 0.
        if (dashboardAverageSpeed.VehicleAmount > 0) {
            if (dataManager.getCompanyParameters()
                    .isAverageSpeedEnabled()) {

                float allowAverageSpeed = dataManager.getCompanyParameters().ExcessiveAverageSpeed;
                // Below 1.5 times the limit, the scale ends at 1.5 times the limit, so the limit
                // sits two thirds of the way along. Example: limit 80 gives max 120, and an
                // average of 60 puts the pointer at 60/120*180 = 90 degrees.
                if (dashboardAverageSpeed.AverageSpeed < allowAverageSpeed
                        * 1.5f) {
                    // If the average speed < allowed speed * 150%

                    percentGreen = 0.5f * 0.66f;
                    // Splits the 0.5 half into 0.33 green and 0.17 red, which puts the color
                    // change at about two thirds of the sweep, matching the limit's place on the
                    // 1.5-times scale.
                    percentRed = 0.5f * 0.34f;

                    degree = 1f * dashboardAverageSpeed.AverageSpeed
                            / (allowAverageSpeed * 1.5f) * 180;
                    max = allowAverageSpeed * 1.5f;
                } else {
                    // If the average speed >= allowed speed * 150%

                    percentGreen = 0.5f * allowAverageSpeed
                            / dashboardAverageSpeed.AverageSpeed;
                    // At or above 1.5 times the limit, the scale ends at the average itself and
                    // the pointer is pinned at the end. Green shrinks to the limit's share;
                    // example: limit 80 and average 160 give 0.25 green and 0.25 red.
                    percentRed = 0.5f - percentGreen;

                    // Pins the pointer just short of 180 degrees, and max becomes the average, so
                    // the max label equals the value label.
                    degree = 179.9f;
                    max = dashboardAverageSpeed.AverageSpeed;
                }

                // The limit value is made visible here but is not hidden in the other branches.
                _tvAcceptValue.setVisibility(View.VISIBLE);
                _tvAcceptValue.setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this,
                        allowAverageSpeed));
                _tvAcceptLabel.setVisibility(View.VISIBLE);
                // Uses the same singular or plural [NUMBER] text as the vehicle count under the
                // bars.
                String strNumerOfVehicles = dashboardAverageSpeed.VehicleAmount > 1 ? getString(R.string.page_dashboard_xxx_active_vehicles)
                        : getString(R.string.page_dashboard_xxx_active_vehicle);
                strNumerOfVehicles = strNumerOfVehicles.replace(
                        "[NUMBER]",
                        String.valueOf(dashboardAverageSpeed.VehicleAmount));
                _tvAcceptLabel.setText(strNumerOfVehicles);
            } else {
                // With the check off there is no limit to scale against, so the pointer goes to
                // the end and the whole half stays green.
                degree = 179.9f;
                max = dashboardAverageSpeed.AverageSpeed;

                _tvAcceptLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            percentGreen = 0f;

            _tvAcceptLabel.setVisibility(View.INVISIBLE);
        }

        // A new gauge pie is built on every call; the slice order is green then red.
        List<CtrlPieItem> listItems2 = new ArrayList<CtrlPieItem>();
        CtrlPieItem cpiGreen = new CtrlPieItem();
        cpiGreen.Color = Color.rgb(153, 204, 0);
        cpiGreen.Percent = percentGreen;
        CtrlPieItem cpiRed = new CtrlPieItem();
        cpiRed.Color = Color.rgb(255, 0, 0);
        cpiRed.Percent = percentRed;
        listItems2.add(cpiGreen);
        listItems2.add(cpiRed);
        CtrlPie ctrlPie2 = new CtrlPie(AtvDashboardAverageSpeed.this,
                listItems2, true);

        // Clears the pie from any earlier call, so repeated populates replace the gauge instead of
        // stacking pies.
        _llPieView.removeAllViews();
        _llPieView.addView(ctrlPie2);

        // The scale always starts at 0; the end label comes from max computed above.
        _tvMinLabel
                .setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this, 0));
        _tvMaxLabel
                .setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this, max));

        _tvValueLabel.setText(getString(R.string.page_dashboard_average_speed_value)
                + " " + AppUIUtils.speedToString(AtvDashboardAverageSpeed.this,
                dashboardAverageSpeed.AverageSpeed));

        _viewPointer.setVisibility(View.VISIBLE);

        // Rotates about the pointer's center, starting from 0 on every call, so each refresh
        // replays the sweep.
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, degree,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnim.setDuration(1000);
        // Keeps the pointer at the final angle after the one-second animation ends; without it the
        // pointer would snap back to 0.
        rotateAnim.setFillAfter(true);
        _viewPointer.startAnimation(rotateAnim);

        String strDescription;
        // The description strings write HTML tags with square brackets, which are turned into
        // angle brackets before Html.fromHtml renders them.
        if (dataManager.getCompanyParameters()
                .isAverageSpeedEnabled()) {

            strDescription = getString(R.string.page_dashboard_average_speed_description_on).replace(
                    "[", "<").replace("]", ">");

            // Placeholder replacement runs after the bracket conversion, so the resource writes it
            // as [COMPANYNAME]; the text inserted is the current user's name from the data
            // manager.
            strDescription = strDescription.replace("<COMPANYNAME>",
                    dataManager.getUser().getName());
        } else {
            strDescription = getString(R.string.page_dashboard_average_speed_description_off).replace(
                    "[", "<").replace("]", ">");
        }

        _tvDescription.setText(Html.fromHtml(strDescription));

        } catch (Exception ex){
        CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
        AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
    }

    }

    /**
     * Chooses the layout from the current display size, not from the configuration, so it also
     * works when called from onCreate.
     */
    private void switchOrientation() {

        boolean portrait = false;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // A square display counts as landscape, because only a strictly smaller width means
        // portrait.
        if (display.getWidth() < display.getHeight()) {
            portrait = true;
        }

        if (portrait) {
            _viewLandscape.setVisibility(View.GONE);
            _viewPortrait.setVisibility(View.VISIBLE);
            _tvActionBar
                    .setText(getString(R.string.page_dashboard_average_speed_action_bar));
        } else {

            // The landscape title adds the last-24-hours suffix to the page title.
            _viewLandscape.setVisibility(View.VISIBLE);
            _viewPortrait.setVisibility(View.GONE);

            _tvActionBar
                    .setText(getString(R.string.page_dashboard_average_speed_action_bar)
                            + " "
                            + getString(R.string.page_dashboard_action_bar_last_24_hours));
        }

        // Closes and forgets any open quick action popup when the layout changes; the next touch
        // on a label or bar creates a new one.
        if (_cqaDashboardAverageSpeed != null) {
            _cqaDashboardAverageSpeed.dismiss();
            _cqaDashboardAverageSpeed = null;
        }
    }

    private void switchArrows() {
        // Page 0 shows only the down arrow and page 1 only the up arrow; any other index is
        // treated like page 0.
        switch (_vfCenter.getDisplayedChild()) {
            case 0: {
                _ivArrowDown.setVisibility(View.VISIBLE);
                _ivArrowUp.setVisibility(View.INVISIBLE);
            }
            break;
            case 1: {
                _ivArrowDown.setVisibility(View.INVISIBLE);
                _ivArrowUp.setVisibility(View.VISIBLE);
            }
            break;
            default: {
                _ivArrowDown.setVisibility(View.VISIBLE);
                _ivArrowUp.setVisibility(View.INVISIBLE);
            }
        }
    }

    /* Listeners */
    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {

        // Toggles orientation by requesting the opposite fixed orientation, which then stays
        // locked to that value until the next tap.
        @Override
        public void onClick(View v) {
            try {

                if (v.equals(_viewActionBarOrientation)) {
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();

                    // Uses the same width-against-height test as switchOrientation, so a square
                    // display is treated as landscape and switched to portrait.
                    if (display.getWidth() < display.getHeight()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError(
                        "Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
                        true, getClass().getName());
            }
        }
    };

    /**
     * Handles both taps and swipes: ACTION_DOWN opens a quick action for a touched row and records
     * the start Y, and ACTION_UP flips pages when the finger moved more than 40 pixels vertically.
     */
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            try {

                // Other actions, such as ACTION_MOVE, do nothing; the listener still consumes them
                // by returning true.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Finds the row whose label or bar was touched; this assumes rlBars has at
                        // least as many entries as tvLabels.
                        for (int i = 0; i < tvLabels.size(); i++) {
                            TextView textView = tvLabels.get(i);
                            RelativeLayout relativeLayout = rlBars.get(i);

                            if (v.equals(textView) || v.equals(relativeLayout)) {
                                // Rows whose bar is hidden because the list is shorter do not open
                                // a popup.
                                if (_dashboardAverageSpeed.AverageSpeedList
                                        .size() > i) {
                                    _focusedAverageSpeed = _dashboardAverageSpeed.AverageSpeedList
                                            .get(i);

                                    // The popup is anchored to the bar even when the label was
                                    // touched; _focusedAverageSpeed is set just before, so the
                                    // popup content shows this row.
                                    _cqaDashboardAverageSpeed = new CQADashboardAverageSpeed(
                                            relativeLayout);
                                    _cqaDashboardAverageSpeed.showGrowUp(0, 20);

                                    // Leaves only the search loop, not the switch, so the start Y
                                    // below is still recorded.
                                    break;
                                }
                            }
                        }

                        // Recorded on every ACTION_DOWN, including touches that opened a popup.
                        _startY = event.getY();
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        float tempY = event.getY();

                        // The Y value falls as the finger moves up. Example: down at 300 and up at
                        // 250 gives 300 > 290, so the next page is shown; up at 270 is inside the
                        // 40-pixel dead zone on both sides and does nothing.
                        if (_startY > tempY + 40) {
                            // Slide Up

                            if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1) {
                                // Does nothing on the last page, so swiping up never wraps around
                                // to the first page.
                                _vfCenter.setInAnimation(AnimationUtils
                                        .loadAnimation(
                                                AtvDashboardAverageSpeed.this,
                                                R.anim.page_dashboard_push_top_in));

                                _vfCenter.setOutAnimation(AnimationUtils
                                        .loadAnimation(AtvDashboardAverageSpeed.this,
                                                R.anim.page_dashboard_push_top_out));

                                // Moves to the next page; switchArrows below then updates the
                                // arrows for the new page.
                                _vfCenter.showNext();

                                switchArrows();
                            }
                        }

                        // The mirror test: the finger moved down by more than 40 pixels, so the
                        // previous page is shown unless the first page is already showing.
                        if (_startY < tempY - 40) {
                            // Slide Down

                            if (_vfCenter.getDisplayedChild() != 0) {
                                // Uses the same animation pair as the up arrow, so a down swipe
                                // and an up-arrow click look the same.
                                _vfCenter
                                        .setInAnimation(AnimationUtils
                                                .loadAnimation(
                                                        AtvDashboardAverageSpeed.this,
                                                        R.anim.page_dashboard_push_bottom_in));

                                _vfCenter.setOutAnimation(AnimationUtils
                                        .loadAnimation(AtvDashboardAverageSpeed.this,
                                                R.anim.page_dashboard_push_bottom_out));

                                _vfCenter.showPrevious();

                                switchArrows();
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }

            } catch (Resources.NotFoundException ex) {
                CLogger.getInstance(getApplicationContext()).logError(
                        "Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
                        true, getClass().getName());
            }

            // Always consumes the event, so the touched label, bar or flipper receives no further
            // handling for it.
            return true;
        }
    };

    /**
     * Same paging as the swipes: the up arrow goes to the previous page and the down arrow to the
     * next, each bounded at the ends without wrapping.
     */
    private View.OnClickListener arrowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {

                // Matches the down swipe, including its bottom-in and bottom-out animations.
                if (v.equals(_ivArrowUp)) {
                    if (_vfCenter.getDisplayedChild() != 0) {
                        _vfCenter
                                .setInAnimation(AnimationUtils
                                        .loadAnimation(
                                                AtvDashboardAverageSpeed.this,
                                                R.anim.page_dashboard_push_bottom_in));

                        _vfCenter.setOutAnimation(AnimationUtils
                                .loadAnimation(AtvDashboardAverageSpeed.this,
                                        R.anim.page_dashboard_push_bottom_out));

                        _vfCenter.showPrevious();

                        switchArrows();
                    }
                } else if (v.equals(_ivArrowDown)) {
                    // Matches the up swipe; nothing happens on the last page.
                    if (_vfCenter.getDisplayedChild() != _vfCenter.getChildCount() - 1) {
                        _vfCenter.setInAnimation(AnimationUtils.loadAnimation(
                                AtvDashboardAverageSpeed.this, R.anim.page_dashboard_push_top_in));

                        _vfCenter.setOutAnimation(AnimationUtils.loadAnimation(
                                AtvDashboardAverageSpeed.this, R.anim.page_dashboard_push_top_out));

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

    /* QuickActions */
    private class CQADashboardAverageSpeed extends CtrlQuickAction {

        /**
         * Anchored to the bar view passed in; the popup reads the outer activity's fields, so it
         * holds no data of its own.
         */
        public CQADashboardAverageSpeed(View listView) {
            super(listView, AtvDashboardAverageSpeed.this.getApplicationContext());
        }

        /**
         * Builds the popup content from _focusedAverageSpeed; if that is null, the inflated layout
         * is shown without any values filled in.
         */
        @Override
        protected void onCreate() {
            LayoutInflater layoutInflater = (LayoutInflater) AtvDashboardAverageSpeed.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent, so the layout's own root layout parameters are not applied.
            final LinearLayout view = (LinearLayout) layoutInflater
                    .inflate(R.layout.page_dashboard_averagespeed_action, null);

            if (_focusedAverageSpeed != null) {

                TextView tv;
                float allowedSpeed;
                // Uses the same limit rule as the bars, so the popup numbers match the bar
                // segments.
                if (dataManager.getCompanyParameters()
                        .isAverageSpeedEnabled()) {

                    allowedSpeed = dataManager.getCompanyParameters().ExcessiveAverageSpeed;
                } else {
                    // No limit when the average speed check is disabled
                    allowedSpeed = 2.1474836E09F;
                }

                float allowed;
                // Allowed is the smaller of the limit and the speed, and excess is the rest.
                // Example: limit 80 and speed 100 give 80 allowed, 20 excess and 100 total; speed
                // 60 gives 60, 0 and 60.
                if (allowedSpeed <= _focusedAverageSpeed.AverageSpeed) {
                    allowed = allowedSpeed;
                } else {
                    allowed = _focusedAverageSpeed.AverageSpeed;
                }

                float excess;
                if (allowedSpeed <= _focusedAverageSpeed.AverageSpeed) {
                    excess = _focusedAverageSpeed.AverageSpeed - allowed;
                } else {
                    excess = 0f;
                }

                // Each value is written into its own text view in the inflated layout; the total
                // is always the vehicle's full average.
                tv = (TextView) view
                        .findViewById(R.id.page_dashboard_averagespeed_action_vehicle);
                tv.setText(_focusedAverageSpeed.VehicleLabel);

                tv = (TextView) view
                        .findViewById(R.id.page_dashboard_averagespeed_action_allowed);
                tv.setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this, allowed));

                tv = (TextView) view
                        .findViewById(R.id.page_dashboard_averagespeed_action_excess);
                tv.setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this, excess));

                tv = (TextView) view
                        .findViewById(R.id.page_dashboard_averagespeed_action_total);
                tv.setText(AppUIUtils.speedToString(AtvDashboardAverageSpeed.this,
                        _focusedAverageSpeed.AverageSpeed));
            }

            // Installs the content whether or not it was filled in; CtrlQuickAction then displays
            // it.
            setContentView(view);
        }
    }
}

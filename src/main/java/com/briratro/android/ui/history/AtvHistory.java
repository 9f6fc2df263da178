/*
 * Shows one vehicle's journeys grouped under day headers, with a duration bar and a distance bar
 * per journey scaled against the largest values in the list. Journeys, the summary date range, the
 * selected vehicles and the chosen journey detail are passed through the application object
 * (AppUIShareData), which onCreate reads and the background tasks write back to. A slide-in refine
 * panel edits a separate start/end range; OK validates it and then downloads new journeys with
 * DownloadHistoryInBg, which redraws the list via loadData. Tapping a journey stores it in
 * _focusedJourney and opens a quick-action popup whose buttons fetch that journey's detail and
 * open the map replay or the info page.
 */
package com.briratro.android.ui.history;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.control.CtrlQuickAction;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.vehicle.AtvVehicle;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AtvHistory extends FmAbstractActivity {

    /* =====================================================================================
     * region Member Fields
     * =====================================================================================
     */

    private CDataManager dataManager = null;
    /**
     * The first entry of the application's selected vehicles, set in onCreate and used for every
     * data request on this page.
     */
    private CVehicle _vehicle;
    /**
     * Start of the range being edited in the refine panel; it starts as a default period ending
     * today and is written to shared data only after a download succeeds, so it can differ from
     * the summary shown above the list.
     */
    private Calendar _startDate;
    private Calendar _endDate;
    /**
     * Journeys currently drawn; loadData walks them in order, so day headers come out right only
     * when journeys of the same day sit next to each other.
     */
    private List<CJourney> _journeys;
    /**
     * Set by a tap on a row (from the row's tag) and read later by the detail tasks on a
     * background thread, so it must be set before either task runs.
     */
    private CJourney _focusedJourney;

    private LinearLayout _llCenter;
    /**
     * Running maxima used as bar-width denominators; the starting values 1 and 0.1 keep the
     * divisions in loadData from being by zero when every journey has zero duration or distance.
     */
    private int largestDuration = 1;
    private float largestDistance = 0.1f;
    /**
     * Shared by all three background tasks: each onPreExecute replaces it and each onPostExecute
     * dismisses whichever dialog it holds at that moment.
     */
    private ProgressDialog _progressDialog;

    private View _viewLogoHomeButton;
    private TextView _tvHistoryRefineStartDate;
    private TextView _tvHistoryRefineEndDate;
    private LinearLayout _llHistoryRefineStartDate;
    private LinearLayout _llHistoryRefineEndDate;
    /**
     * True while the refine panel is visible; the action bar toggle, Cancel, a successful download
     * and the back key all read and reset it.
     */
    private boolean _isRefineShowed;
    private View _ivActionBarRefine;
    private RelativeLayout _rlHistoryRefine;
    private Button _btRefineOk;
    private Button _btRefineCancel;
    /**
     * Number of days added to the start date in isMoreThanMaxDaySpan; with 2, a range may cover at
     * most three calendar days, counting both ends.
     */
    private static int MAX_TIMESPAN = 2;

    // endregion Member Fields

    /* =====================================================================================
     * region Activity's Life Cycle (override)
     * =====================================================================================
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Bar widths depend on the display width, so when the activity handles the change itself
        // the list is rebuilt with the new width.
        super.onConfigurationChanged(newConfig);

        // UI: load data again
        if (_journeys != null) {
            loadData(_journeys);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Every step is inside the try so that a failure while building the page is logged and
            // broadcast instead of crashing the activity.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.page_history);

            // Obtained before the shared-data checks so that the background tasks always find it
            // set whenever the page gets past them.
            dataManager = CDataManager.getInstance(getApplicationContext());

            // Go back to the login page if the shared data isn't loaded
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                // Shared data is not loaded, so there is nothing to show: the user is sent to the
                // login screen and this activity finishes at once.
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }

            // Get Shared Data from Application
            if (((AppUIShareData) getApplication()).getJourneys() == null || ((AppUIShareData) getApplication()).getSelectedVehicles().size() == 0) {
                // Nothing can be drawn without a journey list and at least one selected vehicle,
                // so the page closes; an empty journey list still passes and shows an empty page.
                finish();
                return;
            }
            _vehicle = ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
            _journeys = ((AppUIShareData) getApplication()).getJourneys();

            // Raises the top area above its siblings so later views in the same parent, such as
            // the list or the refine panel, do not draw over it.
            findViewById(R.id.page_history_top).bringToFront();

            // Init Action Bar
            TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(getString(R.string.page_history_action_bar));
            _ivActionBarRefine = findViewById(R.id.control_action_bar_button1);
            // The first generic action-bar button is turned into the refine toggle; it is hidden
            // by default in the shared layout.
            _ivActionBarRefine.setVisibility(View.VISIBLE);
            ImageView ivActionBarRefine = (ImageView) findViewById(R.id.control_action_bar_button1_image);
            ivActionBarRefine.setImageResource(R.drawable.ico_control_action_bar_refine);
            _ivActionBarRefine.setOnClickListener(actionBarButtonOnClickListener);

            // Init Center LinearLayout
            _llCenter = (LinearLayout) findViewById(R.id.page_history_center);

            // init Summary
            // init vehicle
            ((TextView) findViewById(R.id.page_history_summary_vehicle)).setText(_vehicle.getLabel());
            // initStartDate
            ((TextView) findViewById(R.id.page_history_summary_startdate)).setText(DateUtils.calendarToLocallyFormattedDateString(this,
                    ((AppUIShareData) getApplication()).getStartDate()));
            // init EndDate
            ((TextView) findViewById(R.id.page_history_summary_enddate)).setText(DateUtils.calendarToLocallyFormattedDateString(this,
                    ((AppUIShareData) getApplication()).getEndDate()));

            // Loading Data to UI
            loadData(_journeys);

            Calendar now = DateUtils.getLocalCalendar(getApplicationContext());
            // The refine range defaults to the configured period ending today; with a period of 7
            // the start moves back 6 days, so both ends count and the range covers 7 days.
            now.add(Calendar.DAY_OF_MONTH, -(PreferenceConfig.getInstance(this).getHistoryDefaultPeriod() - 1));
            _startDate = now;
            // A fresh calendar, not the one stored in now, so that editing the start date in a
            // picker never moves the end date.
            _endDate = DateUtils.getLocalCalendar(getApplicationContext());

            _rlHistoryRefine = (RelativeLayout) findViewById(R.id.page_history_refine);
            _llHistoryRefineStartDate = (LinearLayout) findViewById(R.id.page_history_refine_startdate);
            _llHistoryRefineStartDate.setOnClickListener(historyRefineOnClickListener);

            _llHistoryRefineEndDate = (LinearLayout) findViewById(R.id.page_history_refine_enddate);
            _llHistoryRefineEndDate.setOnClickListener(historyRefineOnClickListener);

            _tvHistoryRefineStartDate = (TextView) findViewById(R.id.page_history_refine_startdate_value);
            // Shows the default refine range, not the range of the journeys on screen, which the
            // summary labels show instead.
            _tvHistoryRefineStartDate.setText(DateUtils.calendarToLocallyFormattedDateString(this, this._startDate));

            _tvHistoryRefineEndDate = (TextView) findViewById(R.id.page_history_refine_enddate_value);
            _tvHistoryRefineEndDate = (TextView) findViewById(R.id.page_history_refine_enddate_value);
            _tvHistoryRefineEndDate.setText(DateUtils.calendarToLocallyFormattedDateString(this, this._endDate));

            _btRefineOk = (Button) findViewById(R.id.page_history_refine_ok);
            _btRefineOk.setOnClickListener(this.refineOkButtonOnClickListner);

            _btRefineCancel = (Button) findViewById(R.id.page_history_refine_cancel);
            _btRefineCancel.setOnClickListener(refineCancelButtonOnClickListner);

            _viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
            // The logo goes home; the route-replay flag is cleared first so that a later back
            // press here does not return to the route-replay vehicle screen.
            _viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((AppUIShareData) getApplication()).setIsHistoryFromRouteReplay(false);
                    Intent intent = new Intent();
                    intent.setClass(AtvHistory.this, AtvHome.class);
                    startActivity(intent);

                }
            });
        } catch (Exception e) {
            // Any failure in setup is logged and reported through a broadcast; the true flag is
            // passed on to AppUIUtils unchanged.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    /**
     * Rebuilds the whole list: a first pass collects the distinct day labels and the largest
     * duration and distance, and a second pass inflates one row per journey, inserting a day
     * header before the first row of each day.
     */
    private void loadData(List<CJourney> journeys) {
        // The maxima are reset on each call, so a reload after a refine or a rotation scales to
        // the new list only.
        largestDuration = 1;
        largestDistance = 0.1f;
        // Old headers and rows are dropped before the new ones are added, so repeated calls never
        // stack lists.
        _llCenter.removeAllViews();
        List<String> journeyDates = new ArrayList<String>();
        for (CJourney journey : journeys) {
            // A day label is added only when it differs from the last one added; for journeys on
            // Mon, Mon, Tue the list becomes [Mon, Tue].
            if (journeyDates.size() == 0) {
                journeyDates.add(DateUtils.dateToLocallyFormattedDateString(this, journey.getStartTime()));
            } else if (!journeyDates.get(journeyDates.size() - 1).equals(DateUtils.dateToLocallyFormattedDateString(this, journey.getStartTime()))) {
                journeyDates.add(DateUtils.dateToLocallyFormattedDateString(this, journey.getStartTime()));
            }
            if (journey.getDuration() > largestDuration) {
                largestDuration = journey.getDuration();
            }
            if (journey.getDistance() > largestDistance) {
                largestDistance = journey.getDistance();
            }
        }

        // The display width is read on every load, which is what makes the reload in
        // onConfigurationChanged pick up a new orientation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        final float density = getResources().getDisplayMetrics().density;
        // Bars share the screen width minus 180 dp converted to pixels; at 720 px wide and density
        // 2 that leaves 720 - 360 = 360 px for a full bar.
        int bar_width = display.getWidth() - (int) (180 * density);

        for (CJourney journey : _journeys) {
            // The day list is used as a queue: when a journey's day matches its head, a header is
            // added and the head removed; with [Mon, Tue] the first Mon row gets a header, the
            // second does not, and the Tue row gets one.
            if (journeyDates.size() > 0 && journeyDates.get(0).equals(DateUtils.dateToLocallyFormattedDateString(this, journey.getStartTime()))) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout llHistoryGroup = (LinearLayout) inflater.inflate(R.layout.page_history_group, null);
                ((TextView) llHistoryGroup.findViewById(R.id.page_history_group_date)).setText(journeyDates.get(0));
                _llCenter.addView(llHistoryGroup);
                journeyDates.remove(0);
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout llHistoryItem = (LinearLayout) inflater.inflate(R.layout.page_history_item, null);
            llHistoryItem.setClickable(true);
            // The journey is kept on the row so the shared click listener can tell which journey
            // was tapped.
            llHistoryItem.setTag(journey);
            llHistoryItem.setOnClickListener(this.historyItemOnClickListener);

            ((TextView) llHistoryItem.findViewById(R.id.page_history_item_time)).setText(DateUtils.dateToLocallyFormattedTimeString(this,
                    journey.getStartTime()));

            // Duration Bar
            View duration_bar = llHistoryItem.findViewById(R.id.page_history_item_duration_bar);
            ViewGroup.LayoutParams layoutParams = duration_bar.getLayoutParams();
            // Multiplying by 1f forces a float division so shorter journeys get a proportional
            // bar; with 360 px, a 15-minute trip when the longest is 30 gets (int)(360 * 0.5) =
            // 180 px.
            layoutParams.width = (int) (bar_width * (journey.getDuration() * 1f / largestDuration));
            ((TextView) llHistoryItem.findViewById(R.id.page_history_item_duration)).setText(String.valueOf(journey.getDuration()) + " "
                    + getString(R.string.page_history_mins));

            // Distance Bar
            View distance_bar = llHistoryItem.findViewById(R.id.page_history_item_distance_bar);
            layoutParams = distance_bar.getLayoutParams();
            // Distance is already a float, so the ratio is fractional as it stands; a journey with
            // the largest distance gets the full bar width.
            layoutParams.width = (int) (bar_width * (journey.getDistance() / largestDistance));

            ((TextView) llHistoryItem.findViewById(R.id.page_history_item_distance)).setText(AppUIUtils.distanceToString(this,
                    journey.getDistance()));

            _llCenter.addView(llHistoryItem);
        }
    }

    /**
     * Popup anchored on a tapped row that offers map replay and detail for _focusedJourney.
     */
    private class CQAHistory extends CtrlQuickAction implements View.OnClickListener {
        /* =====================================================================================
         * region Member Fields
         * =====================================================================================
         */
        private View _btnMap;
        private View _btnDetail;

        // endregion

        /*=====================================================================================
         * region Constructor(s)
         *=====================================================================================
         */
        public CQAHistory(View anchor) {
            // The popup takes the application context rather than the activity.
            super(anchor, AtvHistory.this.getApplicationContext());
        }

        // endregion

        /*=====================================================================================
         * region QuickAction Event Handler (override)
         *=====================================================================================
         */
        @Override
        protected void onCreate() {
            try {
                LayoutInflater mInflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                // The action layout is inflated fresh each time the popup is created, so each
                // popup gets its own pair of buttons.
                LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.page_history_item_action, null);

                _btnMap = view.findViewById(R.id.page_history_item_action_map);
                ((TextView) _btnMap.findViewById(R.id.control_action_button_label)).setText(getString(R.string.page_history_item_action_replay));
                ((ImageView) _btnMap.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_map);
                // The popup itself handles both clicks, so onClick tells them apart by the view
                // identity stored in _btnMap and _btnDetail.
                _btnMap.setOnClickListener(this);

                _btnDetail = view.findViewById(R.id.page_history_item_action_detail);
                ((TextView) _btnDetail.findViewById(R.id.control_action_button_label)).setText(getString(R.string.page_history_item_action_detail));
                ((ImageView) _btnDetail.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_details);
                _btnDetail.setOnClickListener(this);

                setContentView(view);
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }

        @Override
        public void onClick(View view) {
            // Each branch starts a task only if a journey is focused; both tasks read
            // _focusedJourney when they run, not when they are created.
            if (view.equals(_btnMap)) {
                // When Replay tapped
                if (_focusedJourney != null) {
                    HistoryMapRequestTask mapTask = new HistoryMapRequestTask();
                    mapTask.execute();
                }
            } else if (view.equals(_btnDetail)) {
                // When Info tapped
                if (_focusedJourney != null) {
                    HistoryInfoRequestTask infoTask = new HistoryInfoRequestTask();
                    infoTask.execute();
                }
            }

            // The popup closes after any tap inside it, whether or not a task was started.
            dismiss();
        }
        // endregion
    }

    /**
     * Downloads the journeys for the refine range off the UI thread and, on success, makes them
     * the page's data.
     */
    private class DownloadHistoryInBg extends AsyncTask<Void, Void, List<CJourney>> {
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            _progressDialog = ProgressDialog.show(AtvHistory.this, "", getString(R.string.alert_dialog_progressing), true, false);
        }

        @Override
        protected List<CJourney> doInBackground(Void... params) {
            // The start is widened to the start of its day and the end to the end of its day, so
            // both picked days are included in full whatever time of day the calendars hold.
            String strStartDate = DateUtils.getStartOfDayTimeStampFromCalendar(_startDate);
            String strEndDate = DateUtils.getEndOfDayTimeStampFromCalendar(_endDate);
            // Runs on a background thread; a null result is treated as a failed request in
            // onPostExecute.
            List<CJourney> histories = dataManager.getJourneys(AtvHistory.this, _vehicle, strStartDate, strEndDate);
            return histories;
        }

        @Override
        protected void onPostExecute(List<CJourney> result) {
            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                // Only a successful result changes state: the range and journeys are written to
                // shared data first, so a later onCreate or another screen sees the same list as
                // this page.
                if (result != null) {
                    ((AppUIShareData) getApplication()).setStartDate(_startDate);
                    ((AppUIShareData) getApplication()).setEndDate(_endDate);
                    ((AppUIShareData) getApplication()).setJourneys(result);

                    _llCenter.removeAllViews();

                    ((TextView) findViewById(R.id.page_history_summary_vehicle)).setText(_vehicle.getLabel());
                    // initStartDate
                    ((TextView) findViewById(R.id.page_history_summary_startdate)).setText(DateUtils.calendarToLocallyFormattedDateString(
                            AtvHistory.this, _startDate));
                    // init EndDate
                    ((TextView) findViewById(R.id.page_history_summary_enddate)).setText(DateUtils.calendarToLocallyFormattedDateString(
                            AtvHistory.this, _endDate));

                    // The field is replaced before loadData, because loadData draws rows from the
                    // field.
                    _journeys = result;
                    loadData(_journeys);

                    // The refine panel is closed only after a successful download; on failure it
                    // stays open so the user can change the dates.
                    if (_isRefineShowed) {
                        _isRefineShowed = false;
                        _rlHistoryRefine.setVisibility(View.GONE);
                        _rlHistoryRefine.startAnimation(AnimationUtils.loadAnimation(AtvHistory.this, R.anim.page_history_refine_out));
                    }

                } else {
                    // The previous journeys, dates and summary stay as they were when the request
                    // returns nothing.
                    AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_vehicle_request_history_error));
                }
            } catch (Resources.NotFoundException e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    }

	/*=====================================================================================
     * region Helper Function(s)
	 *=====================================================================================
	 */

    private class HistoryInfoRequestTask extends AsyncTask<Void, Void, CJourney> {
        /**
         * Fetches full detail of the focused journey and opens the info page with it.
         */
        @Override
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(AtvHistory.this, "", getString(R.string.alert_dialog_progressing), true, false);
        }

        @Override
        protected CJourney doInBackground(Void... params) {
            // The focused journey's detail is requested on a background thread; its positions are
            // what onPostExecute checks.
            CJourney history = dataManager.getJourneyDetail(AtvHistory.this, _vehicle, _focusedJourney);
            return history;
        }

        @Override
        protected void onPostExecute(CJourney result) {
            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                // The info page needs at least one position; a missing detail, a null list or an
                // empty list all show the same error dialog.
                if (result == null || result.getPositions() == null || result.getPositions().size() <= 0) {
                    AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_history_request_map_error));
                } else {
                    ((AppUIShareData) getApplication()).setHistory(result);
                    Intent intent = new Intent();
                    intent.putExtra("FromHistory", true);
                    intent.setClass(AtvHistory.this, AtvHistoryInfo.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    }

    /**
     * Fetches full detail of the focused journey and opens the map replay with it.
     */
    private class HistoryMapRequestTask extends AsyncTask<Void, Void, CJourney> {
        @Override
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(AtvHistory.this, "", getString(R.string.alert_dialog_progressing), true, false);
        }

        @Override
        protected CJourney doInBackground(Void... params) {
            CJourney history = dataManager.getJourneyDetail(AtvHistory.this, _vehicle, _focusedJourney);
            return history;
        }

        @Override
        protected void onPostExecute(CJourney result) {
            try {
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                // A replay needs at least two positions
                if (result == null || result.getPositions() == null || result.getPositions().size() < 2) {
                    AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_history_request_map_error));
                } else {
                    ((AppUIShareData) getApplication()).setHistory(result);
                    Intent intent = new Intent();
                    intent.setClass(AtvHistory.this, AtvHistoryMap.class);
                    startActivity(intent);
                }
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    }

    /**
     * Both dates are copied to midnight of their day with all smaller fields cleared, then the
     * start is moved forward MAX_TIMESPAN days and the range is too long if that is still before
     * the end; start 1st and end 3rd gives 3rd vs 3rd, equal, so it passes, while end 4th fails.
     */
    private boolean isMoreThanMaxDaySpan() {
        boolean exceedLimit = false;
        try {
            Calendar startDate = Calendar.getInstance();
            startDate.clear();
            startDate.set(_startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH), _startDate.get(Calendar.DAY_OF_MONTH), 0, 0);

            Calendar endDate = Calendar.getInstance();
            endDate.clear();
            endDate.set(_endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH), _endDate.get(Calendar.DAY_OF_MONTH), 0, 0);

            startDate.add(Calendar.DAY_OF_MONTH, MAX_TIMESPAN);
            int result = startDate.compareTo(endDate);
            if (result < 0)
                exceedLimit = true;

        } catch (Exception E) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", E);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            // On any error the span is treated as allowed, so the later checks in the OK handler
            // still run.
            exceedLimit = false;
        }

        return exceedLimit;
    }

    /**
     * Returns true when the chosen end day at midnight lies after the current time with its time
     * fields reset: an end date of today gives false and tomorrow gives true.
     */
    private boolean isEndDateInFuture() {
        boolean inFuture = false;

        // Current calendar with hour, minutes, seconds & milliseconds reset
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        Calendar endDate = Calendar.getInstance();
        // Only the day of the end date is kept; its time of day is replaced by zeros before
        // comparing.
        endDate.set(_endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH), _endDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        endDate.set(Calendar.MILLISECOND, 0);

        // Check to see if endDate is after current date
        inFuture = endDate.after(now);

        return inFuture;
    }

    /**
     * Same test as isEndDateInFuture applied to the start date, so a start of today is accepted
     * and tomorrow is rejected.
     */
    private boolean isStartDateInFuture() {
        boolean inFuture = false;

        // Current calendar with hour, minutes, seconds & milliseconds reset
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        Calendar startDate = Calendar.getInstance();
        startDate.set(_startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH), _startDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // Check to see if startDate is after current date
        inFuture = startDate.after(now);

        return inFuture;
    }

    // endregion

    /* =====================================================================================
     * region Listener(s)
     * =====================================================================================
     */
    private OnClickListener refineOkButtonOnClickListner = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // An end date before the start passes the span check, because start plus two days is
            // then after the end, so it reaches its own check further down.
            if (isMoreThanMaxDaySpan())
                AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_history_excess_max_days));
            else if (isEndDateInFuture())
                AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_history_end_date_in_future));
            else if (isStartDateInFuture())
                AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_history_start_date_in_future));
            else if (_endDate.before(_startDate))
                AppUIUtils.showErrorDialog(AtvHistory.this, getString(R.string.page_history_end_date_before_start_date));
            else {
                // Only reached when all four checks pass; the panel stays open until the download
                // returns.
                DownloadHistoryInBg downBg = new DownloadHistoryInBg();
                downBg.execute();
            }

        }
    };

    /**
     * Hides the panel with its slide-out animation; the edited dates are kept and show again the
     * next time the panel opens.
     */
    private OnClickListener refineCancelButtonOnClickListner = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_isRefineShowed) {
                _isRefineShowed = false;
                _rlHistoryRefine.setVisibility(View.GONE);
                _rlHistoryRefine.startAnimation(AnimationUtils.loadAnimation(AtvHistory.this, R.anim.page_history_refine_out));
            }
        }
    };

    /**
     * Toggles the refine panel; visibility is changed before the animation starts so the view
     * state and _isRefineShowed always agree.
     */
    private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (v.equals(_ivActionBarRefine)) {
                if (!_isRefineShowed) {
                    _isRefineShowed = true;
                    _rlHistoryRefine.setVisibility(View.VISIBLE);
                    _rlHistoryRefine.startAnimation(AnimationUtils.loadAnimation(AtvHistory.this, R.anim.page_history_refine_in));
                } else {
                    _isRefineShowed = false;
                    _rlHistoryRefine.setVisibility(View.GONE);
                    _rlHistoryRefine.startAnimation(AnimationUtils.loadAnimation(AtvHistory.this, R.anim.page_history_refine_out));
                }
            }
        }
    };

    private OnClickListener historyItemOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Reads the journey stored on the row by loadData; a view without that tag opens no
            // popup.
            _focusedJourney = (CJourney) v.getTag();
            if (_focusedJourney != null) {
                CQAHistory qA = new CQAHistory(v);
                qA.showGrowUp(0, 10);
            }
        }
    };

    /**
     * Both date rows share this listener and are told apart by comparing the clicked view with the
     * stored rows.
     */
    private OnClickListener historyRefineOnClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (v.equals(_llHistoryRefineStartDate)) {
                showStartDate();
            } else if (v.equals(_llHistoryRefineEndDate)) {
                showEndDate();
            }
        }
    };

    // endregion Listener(s)

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first back press (no repeat) is handled; every other key returns false, so it is
        // reported as not handled.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // An open refine panel is closed first, without the slide-out animation, and the press
            // is consumed.
            if (_isRefineShowed) {
                _isRefineShowed = false;
                _rlHistoryRefine.setVisibility(View.GONE);
                result = true;
            } else {
                // The flag set elsewhere decides which screen back leads to; the home logo clears
                // it, so back after the logo always goes to the vehicle page.
                if (((AppUIShareData) getApplication()).IsHistoryFromRouteReplay()) {
                    Intent intent = new Intent();
                    intent.setClass(this, AtvHistoryVehicle.class);
                    startActivity(intent);
                    result = true;
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, AtvVehicle.class);
                    startActivity(intent);
                    result = true;
                }
            }

        }
        return result;
    }

    // Show Start Date Picker

    private void showStartDate() {
        // The picker opens on the current start date; Calendar and DatePicker both count months
        // from zero, so the values pass through unchanged.
        DatePickerDialog dlgDatePicker = new DatePickerDialog(AtvHistory.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The field calendar is changed in place and keeps its time of day; nothing is
                // checked here, as the OK handler validates the range.
                _startDate.set(Calendar.YEAR, year);
                _startDate.set(Calendar.MONTH, monthOfYear);
                _startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                _tvHistoryRefineStartDate.setText(DateUtils.calendarToLocallyFormattedDateString(AtvHistory.this, _startDate));

            }
        }, _startDate.get(Calendar.YEAR), _startDate.get(Calendar.MONTH), _startDate.get(Calendar.DAY_OF_MONTH));

        dlgDatePicker.show();
    }

    // Show End Date Picker
    private void showEndDate() {
        // Same as showStartDate for the end date; the picked day is written straight into _endDate
        // and only its label is refreshed.
        DatePickerDialog dlgDatePicker = new DatePickerDialog(AtvHistory.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                _endDate.set(Calendar.YEAR, year);
                _endDate.set(Calendar.MONTH, monthOfYear);
                _endDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                _tvHistoryRefineEndDate.setText(DateUtils.calendarToLocallyFormattedDateString(AtvHistory.this, _endDate));

            }
        }, _endDate.get(Calendar.YEAR), _endDate.get(Calendar.MONTH), _endDate.get(Calendar.DAY_OF_MONTH));

        dlgDatePicker.show();
    }

}

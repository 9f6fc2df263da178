/*
 * Shows a summary report for one user: totals for idling, driving, stops, standing, distance and
 * engine-on time at the top, with a list of per-vehicle figures below. The user, the period and
 * the report are read from the shared application object, which an earlier screen must have
 * filled. If the data is not loaded, the screen redirects to login; if the user or the report is
 * missing, it closes. The refine button opens the period picker. onResume compares the period on
 * screen with the application's report period, and when they differ it refetches on a background
 * task that rebinds the totals and the list on success.
 */
package com.briratro.android.ui.report.summaryreport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CSummaryReport;
import com.briratro.android.data.model.CSummaryReportUser;
import com.briratro.android.data.model.CSummaryReportVehicle;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.report.AtvReportPeriod;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.Calendar;

public class AtvSummaryReport extends FmAbstractActivity {

    private CDataManager dataManager = null;

    private ListView _listView;
    private AdpSummaryReport _adpSummaryReport;
    private CSummaryReport _summaryReport;
    /**
     * Period the shown report was fetched for; onResume compares it with the application's current
     * report period to decide whether to refetch.
     */
    private int _summaryReportPeriod;
    private CSummaryReportUser _summaryReportUser;
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog _progressDialog;

    private View _ivActionBarRefine;
    private View _viewLogo;

    // //////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.page_summary_report);

            dataManager = CDataManager.getInstance(getApplicationContext());

            // Without loaded application data the user is sent to login and this screen finishes;
            // the return skips all setup below.
            if (((AppUIShareData) getApplication()).isDataLoaded() == false) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                this.finish();
                return;
            }

            // check we have previous data
            if ((((AppUIShareData) getApplication()).getSummaryReportUser() == null)
                    || (((AppUIShareData) getApplication()).getSummaryReport() == null)) {
                // Rendering needs both the chosen user and a previously fetched report, so if
                // either is missing the screen closes without showing anything.
                this.finish();
                return;
            }

            // Config Action Bar
            ((TextView) findViewById(R.id.control_action_bar_label)).setText(getString(R.string.page_summary_report_action_bar));

            _ivActionBarRefine = findViewById(R.id.control_action_bar_button1);
            _ivActionBarRefine.setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_refine);
            // The shared listener checks which view was clicked, so only this button opens the
            // period picker.
            _ivActionBarRefine.setOnClickListener(actionBarButtonOnClickListener);

            // Load the shared report data
            _summaryReportUser = ((AppUIShareData) getApplication()).getSummaryReportUser();
            // This value comes from the summary-specific getter, while onResume reads
            // getReportPeroid; any difference between the two triggers a refetch.
            _summaryReportPeriod = ((AppUIShareData) getApplication()).getSummaryReportPeroid();
            _summaryReport = ((AppUIShareData) getApplication()).getSummaryReport();

            ((TextView) findViewById(R.id.page_summary_report_user)).setText(_summaryReportUser.getName());

            // set the period
            ((TextView) findViewById(R.id.page_summary_report_date)).setText(AppUIUtils.GetReportPeriodDisplay(this, _summaryReportPeriod));

            // set the default values
            ((TextView) findViewById(R.id.page_summary_report_summary_idling)).setText(getCorrectTimeString(_summaryReport.TotalIdling));
            ((TextView) findViewById(R.id.page_summary_report_summary_driving)).setText(getCorrectTimeString(_summaryReport.TotalDriving));
            ((TextView) findViewById(R.id.page_summary_report_summary_stops)).setText(_summaryReport.TotalStops);
            ((TextView) findViewById(R.id.page_summary_report_summary_standing)).setText(getCorrectTimeString(_summaryReport.TotalStanding));
            // now check if unknown
            if (_summaryReport.TotalDistance.equals(""))
                ((TextView) findViewById(R.id.page_summary_report_summary_distance)).setText(_summaryReport.TotalDistance);
            else
                ((TextView) findViewById(R.id.page_summary_report_summary_distance)).setText(AppUIUtils.distanceToString(this,
                        Float.valueOf(_summaryReport.TotalDistance)));
            ((TextView) findViewById(R.id.page_summary_report_summary_engine_on)).setText(getCorrectTimeString(_summaryReport.TotalEngineOn));

            // Find Control
            _listView = (ListView) findViewById(R.id.page_summary_report_center);

            // Create Adapter
            _adpSummaryReport = new AdpSummaryReport();

            // Config Control
            _listView.setAdapter(_adpSummaryReport);

            // setup click handler on logo button
            _viewLogo = findViewById(R.id.control_action_bar_pebble);
            // Tapping the logo opens the home page and leaves this activity running.
            _viewLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launch home page
                    Intent intent = new Intent();
                    intent.setClass(AtvSummaryReport.this, AtvHome.class);
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            // Setup failures are logged and broadcast instead of propagating, which can leave
            // totals or the list unbound.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // make sure if they changed period, force refresh
        int period = ((AppUIShareData) getApplication()).getReportPeroid();
        // This also runs on the first resume after onCreate, so a saved report whose period
        // differs from the current one is refetched at once; a period changed in the picker is
        // picked up the same way on return.
        if (_summaryReportPeriod != period) {
            // Each mismatch starts a new task; its onPostExecute runs on the UI thread and updates
            // this activity's fields and views.
            new RequestSummaryReportTask().execute();
        }
    }

    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The check against the refine button keeps this listener safe to attach to other
            // action bar views later.
            if (view.equals(_ivActionBarRefine)) {
                Intent intent = new Intent();
                intent.setClass(AtvSummaryReport.this, AtvReportPeriod.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Handle the system telling us the user has pressed a key on the keypad
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Only the first key-down of a back press is handled; key repeats and all other keys
        // return false and are left to other handlers.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // user pressed back. Return to User select page
            Intent intent = new Intent();
            intent.setClass(this, AtvSummaryReportUser.class);
            // Back opens the user-selection page; this handler neither finishes the activity nor
            // calls super.onKeyDown.
            startActivity(intent);
            handled = true;
        }

        return handled;
    }

    /**
     * Turns "H:M" text into display text: "2:05" becomes "2h 5m" and "0:45" becomes "45m" (minutes
     * are not zero-padded). Text that does not split into exactly two parts is returned unchanged.
     * A part that is not an integer, or a null input, is logged and the input is returned as it
     * was.
     */
    private String getCorrectTimeString(String time) {

        try {
            String[] temp = time.split(":");
            if (temp.length == 2) {
                int h = Integer.valueOf(temp[0]);
                int m = Integer.valueOf(temp[1]);

                // A zero hour part is dropped, so "00:07" shows as "7m" instead of "0h 7m".
                if (h == 0)
                    time = String.valueOf(m) + "m";
                else
                    time = String.valueOf(h) + "h " + String.valueOf(m) + "m";
            }
        } catch (Exception ex) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }

        return time;
    }

    /**
     * Adapter over the current report's vehicle list. It reads _summaryReport on every call, so
     * replacing that field and calling notifyDataSetChanged is enough to show the new rows.
     */
    private class AdpSummaryReport extends BaseAdapter {
        public AdpSummaryReport() {
        }

        public int getCount() {
            return _summaryReport.SummaryReportVehicles.size();
        }

        public Object getItem(int index) {
            return _summaryReport.SummaryReportVehicles.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                LayoutInflater layoutInflater;
                CSummaryReportVehicle vehicleSummary;

                // Create Item Control
                if (convertView == null) {
                    // create if null
                    layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // A row is inflated only when there is none to recycle; each field below is
                    // rewritten, so no data carries over from a recycled row.
                    convertView = (RelativeLayout) layoutInflater.inflate(R.layout.page_summary_report_item, null);
                }

                // now we can set all fields
                vehicleSummary = _summaryReport.SummaryReportVehicles.get(position);

                // ///// Set Item Data

                // setup details
                ((TextView) convertView.findViewById(R.id.page_summary_report_item_bar_vehicle)).setText(vehicleSummary.Label);
                ((TextView) convertView.findViewById(R.id.page_summary_report_item_idling)).setText(getCorrectTimeString(vehicleSummary.Idling));
                ((TextView) convertView.findViewById(R.id.page_summary_report_item_driving)).setText(getCorrectTimeString(vehicleSummary.Driving));
                ((TextView) convertView.findViewById(R.id.page_summary_report_item_stops)).setText(vehicleSummary.Stops);
                ((TextView) convertView.findViewById(R.id.page_summary_report_item_standing))
                        .setText(getCorrectTimeString(vehicleSummary.Standing));
                // now check if unknown
                if (vehicleSummary.Distance.equals(""))
                    ((TextView) convertView.findViewById(R.id.page_summary_report_item_distance)).setText(vehicleSummary.Distance);
                else
                    ((TextView) convertView.findViewById(R.id.page_summary_report_item_distance)).setText(AppUIUtils.distanceToString(
                            AtvSummaryReport.this, Float.valueOf(vehicleSummary.Distance)));
                ((TextView) convertView.findViewById(R.id.page_summary_report_item_engine_on))
                        .setText(getCorrectTimeString(vehicleSummary.EngineOn));
                // now check if unknown
                if (vehicleSummary.MaxSpeed.equals(""))
                    ((TextView) convertView.findViewById(R.id.page_summary_report_item_max_speed)).setText(vehicleSummary.MaxSpeed);
                else
                    ((TextView) convertView.findViewById(R.id.page_summary_report_item_max_speed)).setText(AppUIUtils.speedToString(
                            AtvSummaryReport.this, Float.valueOf(vehicleSummary.MaxSpeed)));

            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }

            // The row is returned even if binding failed, so the list always gets the view back,
            // possibly with stale or partly set fields.
            return convertView;
        }
    };

    // //////////////////////////////////////////////////////////////////////////////
    // AsyncTask
    // //////////////////////////////////////////////////////////////////////////////

    private class RequestSummaryReportTask extends AsyncTask<Void, Void, CSummaryReport> {
        /**
         * Shows an indeterminate, non-cancelable progress dialog that blocks input until
         * onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            _progressDialog = ProgressDialog.show(AtvSummaryReport.this, "", getString(R.string.alert_dialog_progressing), true, false);
        }

        /**
         * Runs off the UI thread. It builds a time window ending now and asks the data manager for
         * the chosen user's report over that window.
         */
        protected CSummaryReport doInBackground(Void... params) {

            // Get the users details
            Calendar startDate;
            // Both calendars start at the current local time; only the start is moved back below.
            Calendar endDate;
            CSummaryReport summaryReport;
            int period;
            String includeWeekend;

            // format date
            startDate = DateUtils.getLocalCalendar(getApplicationContext());
            endDate = DateUtils.getLocalCalendar(getApplicationContext());
            // The period is read fresh from the application rather than taken from
            // _summaryReportPeriod, so the request uses the newly chosen period.
            period = ((AppUIShareData) getApplication()).getReportPeroid();
            // A period of 1 gives the last 24 hours; any other value gives the last seven calendar
            // days.
            if (period == 1)
                startDate.add(Calendar.HOUR_OF_DAY, -24);
            else
                startDate.add(Calendar.DAY_OF_MONTH, -7);
            // Whether weekends count is derived from the same period value and passed through to
            // the request as text.
            includeWeekend = AppUIUtils.GetReportPeriodIncludeWeekend(period);

            // Request Data from Server
            summaryReport = dataManager.getSummaryReport(_summaryReportUser.getEncId(), DateUtils.getTimeStampFromCalendar(startDate),
                    DateUtils.getTimeStampFromCalendar(endDate), includeWeekend);

            // onPostExecute treats a null return as a failed request.
            return summaryReport;
        }

        protected void onPostExecute(CSummaryReport result) {
            try {
                // Guards against the dialog never having been created before it is dismissed.
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                if (result != null) {
                    // Save the Data
                    _summaryReportPeriod = ((AppUIShareData) getApplication()).getReportPeroid();
                    _summaryReport = result;

                    ((TextView) findViewById(R.id.page_summary_report_user)).setText(_summaryReportUser.getName());

                    // set the period
                    ((TextView) findViewById(R.id.page_summary_report_date)).setText(AppUIUtils.GetReportPeriodDisplay(
                            AtvSummaryReport.this, _summaryReportPeriod));

                    // set the default values
                    ((TextView) findViewById(R.id.page_summary_report_summary_idling)).setText(getCorrectTimeString(_summaryReport.TotalIdling));
                    ((TextView) findViewById(R.id.page_summary_report_summary_driving)).setText(getCorrectTimeString(_summaryReport.TotalDriving));
                    ((TextView) findViewById(R.id.page_summary_report_summary_stops)).setText(_summaryReport.TotalStops);
                    ((TextView) findViewById(R.id.page_summary_report_summary_standing))
                            .setText(getCorrectTimeString(_summaryReport.TotalStanding));
                    // now check if unknown
                    if (_summaryReport.TotalDistance.equals(""))
                        ((TextView) findViewById(R.id.page_summary_report_summary_distance)).setText(_summaryReport.TotalDistance);
                    else
                        ((TextView) findViewById(R.id.page_summary_report_summary_distance)).setText(AppUIUtils.distanceToString(
                                AtvSummaryReport.this, Float.valueOf(_summaryReport.TotalDistance)));
                    ((TextView) findViewById(R.id.page_summary_report_summary_engine_on))
                            .setText(getCorrectTimeString(_summaryReport.TotalEngineOn));

                    // Notify the Update
                    _adpSummaryReport.notifyDataSetChanged();
                } else {
                    // On failure the previous report, totals and rows stay on screen, and only
                    // this error dialog is added.
                    AppUIUtils.showErrorDialog(AtvSummaryReport.this,
                            getString(R.string.page_summary_report_user_request_summary_resport_error));
                }
            } catch (Exception ex) {
                // Binding errors, such as a distance that is neither empty nor numeric, are logged
                // and broadcast, leaving the remaining fields as they were.
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    };
}

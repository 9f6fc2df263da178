/*
 * Downloads the speed-severity dashboard for the last 24 hours on a background thread, saves the
 * parsed result in the data manager and then shuts the service down. startThread launches a worker
 * only when the static thread field is empty. The worker requires a network connection and a
 * logged-in user, sends a secure XML GET tagged with an app-area constant, and checks status,
 * authorisation and upgrade flags before parsing. Its finally block records the refresh time or
 * null, broadcasts the success flag and calls stopSelf, after which onDestroy clears the static
 * thread.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardSpeedSeverity;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardSpeedSeverity;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.constants.Constants;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;

public class SvcUpdateDashboardSpeedSeverity extends Service {
    /**
     * Static, so it outlives any one instance; startThread sets it and stopThread clears it.
     */
    private static Thread _thread = null;
    private CDataManager dataManager = null;
    private ILogger logger = null;

    public SvcUpdateDashboardSpeedSeverity() {
    }

    /**
     * The fields assigned here are dereferenced later by onDestroy and the worker; the platform
     * calls onCreate before onStart, so they are set in time.
     */
    public void onCreate() {
        super.onCreate();
        this.dataManager = CDataManager.getInstance(this.getApplicationContext());
        this.logger = CLogger.getInstance(this.getApplicationContext());
        this.logger.logDebug("SvcUpdateDashboardSpeedSeverity service created.");
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.startThread();
    }

    public void onDestroy() {
        super.onDestroy();
        this.stopThread();
        this.logger.logDebug("SvcUpdateDashboardSpeedSeverity service destroyed.");
    }

    /**
     * Guarded by the static field: a start request arriving while a worker is recorded only logs
     * that it is still running.
     */
    private synchronized void startThread() {
        if(_thread == null) {
            _thread = new Thread(this._runner);
            _thread.start();
            this.logger.logDebug("SvcUpdateDashboardSpeedSeverity New thread.");
        } else {
            this.logger.logDebug("SvcUpdateDashboardSpeedSeverity Thread is still Running");
        }

    }

    /**
     * Takes the thread out of the field before interrupting it, so the next startThread sees null
     * and starts a new worker.
     */
    private synchronized void stopThread() {
        if(_thread != null) {
            Thread moribund = _thread;
            _thread = null;
            moribund.interrupt();
        }

    }

    /**
     * Null here means the service cannot be bound and is used only through start requests.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable _runner = new Runnable() {
        public void run() {
            // The initial false covers the missing-user branch, which never assigns it; only
            // storing a parsed result sets true.
            boolean success = false;

            try {
                if(CDeviceInfoManager.getInstance(SvcUpdateDashboardSpeedSeverity.this.getApplicationContext()).isDeviceConnected()) {
                    SvcUpdateDashboardSpeedSeverity.this.logger.logDebug("SvcUpdateDashboardSpeedSeverity Working.");
                    if(SvcUpdateDashboardSpeedSeverity.this.dataManager.getUser() != null) {
                        // End is now on the local calendar and start is exactly 24 hours earlier:
                        // a calendar at 23:45 gives en at 23:45 and st at 23:45 the day before.
                        Calendar calendar = DateUtils.getLocalCalendar(SvcUpdateDashboardSpeedSeverity.this.getApplicationContext());
                        String endLocal = DateUtils.getTimeStampFromCalendar(calendar);
                        calendar.add(Calendar.HOUR_OF_DAY, -24);
                        String startLocal = DateUtils.getTimeStampFromCalendar(calendar);
                        // The ap value is formatted with %d, so Constants.APP_AREA_SPRITE must be
                        // an integral value or String.format throws, which the catch below turns
                        // into a failure.
                        String url = String.format("%s/dash/spdsvr?ct=10&wkn=0&st=%s&en=%s&ap=%d", SvcUpdateDashboardSpeedSeverity.this.dataManager.getServiceUrl(), startLocal, endLocal, Constants.APP_AREA_SPRITE);
                        RESTClient httpClient = new RESTClient(SvcUpdateDashboardSpeedSeverity.this.getApplicationContext());
                        XMLResponse response = httpClient.doGetXmlSecureUrl(url);
                        // A null response, a null body or a non-200 status skips parsing and is
                        // logged as a failed request.
                        if(response != null && response.getResponseBody() != null && response.getStatusCode() == 200) {
                            if(response.isAuthStatus()) {
                                // A forced upgrade logs out for upgrade and leaves success false;
                                // the body is not parsed.
                                if(response.isMustUpgrade()) {
                                    SvcUpdateDashboardSpeedSeverity.this.logger.logError("client forced to upgrade");
                                    SvcUpdateDashboardSpeedSeverity.this.dataManager.doLogoutForForcedUpgrade();
                                } else {
                                    CDashboardSpeedSeverity dashboardSpeedSeverity = (new PrsDashboardSpeedSeverity(SvcUpdateDashboardSpeedSeverity.this.getApplicationContext())).parse(response.getResponseBody());
                                    if(dashboardSpeedSeverity != null) {
                                        SvcUpdateDashboardSpeedSeverity.this.dataManager.setDashboardSpeedSeverity(dashboardSpeedSeverity);
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                }
                            } else {
                                // An unauthorised reply ends the session through a secure logout
                                // and reports failure.
                                SvcUpdateDashboardSpeedSeverity.this.logger.logError("web service authorisation has failed");
                                SvcUpdateDashboardSpeedSeverity.this.dataManager.doSecureLogout();
                                success = false;
                            }
                        } else {
                            SvcUpdateDashboardSpeedSeverity.this.logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
                            success = false;
                        }
                    } else {
                        SvcUpdateDashboardSpeedSeverity.this.logger.logError("dataManager.getUser() returns null");
                    }
                } else {
                    SvcUpdateDashboardSpeedSeverity.this.logger.logDebug("SvcUpdateDashboardSpeedSeverity Disconnected.");
                    success = false;
                }
            } catch (Exception e) {
                SvcUpdateDashboardSpeedSeverity.this.logger.logError("Exception caught", e);
                success = false;
            } finally {
                // Runs on every path, including the catch: success stores the current time as the
                // last refresh, failure stores null, and the broadcast reports the same flag.
                SvcUpdateDashboardSpeedSeverity.this.dataManager.setLastRefreshSpeedSeverity(success ? Calendar.getInstance() : null);
                Intent intent = new Intent("com.briratro.android.service.SvcUpdateDashboardSpeedSeverity");
                intent.putExtra("com.briratro.android.service.SvcUpdateDashboardSpeedSeverity.IsSuccess", success);
                SvcUpdateDashboardSpeedSeverity.this.sendBroadcast(intent);
                // Stops after a single fetch; the resulting onDestroy call resets the static
                // thread so the next start fetches again.
                SvcUpdateDashboardSpeedSeverity.this.stopSelf();
            }

        }
    };
}

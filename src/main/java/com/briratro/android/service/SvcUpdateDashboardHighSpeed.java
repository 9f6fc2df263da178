/*
 * Refreshes the high-speed dashboard data from the web service on a background thread, then
 * reports the outcome and stops itself. Each start request goes to startThread, which spawns one
 * worker held in a static field. The worker checks connectivity and a logged-in user, fetches the
 * last 24 hours, parses the XML reply and stores it in the data manager. Every run ends by
 * recording the refresh time, broadcasting a success flag and calling stopSelf, whose resulting
 * onDestroy clears the static thread so a later start can spawn a new one.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardHighSpeed;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardHighSpeed;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;

public class SvcUpdateDashboardHighSpeed extends Service {
    /**
     * Static, so it is shared by every instance of this service; it is non-null from startThread
     * until stopThread clears it.
     */
    private static Thread _thread = null;
    private CDataManager dataManager = null;
    private ILogger logger = null;

    public SvcUpdateDashboardHighSpeed() {
    }

    /**
     * Both fields must be set here because onDestroy and the worker use them without null checks.
     */
    public void onCreate() {
        super.onCreate();
        this.dataManager = CDataManager.getInstance(this.getApplicationContext());
        this.logger = CLogger.getInstance(this.getApplicationContext());
        this.logger.logDebug("SvcUpdateDashboardHighSpeed service created.");
    }

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.startThread();
    }

    public void onDestroy() {
        super.onDestroy();
        this.stopThread();
        this.logger.logDebug("SvcUpdateDashboardHighSpeed service destroyed.");
    }

    /**
     * Starts a worker only when none is recorded, so a start request arriving while a fetch is
     * running adds no second fetch.
     */
    private synchronized void startThread() {
        if(_thread == null) {
            _thread = new Thread(this._runner);
            _thread.start();
            this.logger.logDebug("SvcUpdateDashboardHighSpeed New thread.");
        } else {
            this.logger.logDebug("SvcUpdateDashboardHighSpeed Thread is still Running");
        }

    }

    /**
     * Clears the field before interrupting, so a start after this point creates a fresh thread.
     */
    private synchronized void stopThread() {
        if(_thread != null) {
            Thread moribund = _thread;
            _thread = null;
            moribund.interrupt();
        }

    }

    /**
     * Returning null makes the service start-only, so no client can bind to it.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable _runner = new Runnable() {
        public void run() {
            // Stays false unless parsed data is stored, so no connection, no user, a bad reply,
            // failed auth, a forced upgrade, a null parse or an exception all report failure.
            boolean success = false;

            try {
                if(CDeviceInfoManager.getInstance(SvcUpdateDashboardHighSpeed.this.getApplicationContext()).isDeviceConnected()) {
                    SvcUpdateDashboardHighSpeed.this.logger.logDebug("SvcUpdateDashboardHighSpeed Working.");
                    if(SvcUpdateDashboardHighSpeed.this.dataManager.getUser() != null) {
                        // The request covers the 24 hours ending now in local time: if the
                        // calendar reads 14:00, en is that 14:00 and st is 14:00 one day earlier.
                        Calendar calendar = DateUtils.getLocalCalendar(SvcUpdateDashboardHighSpeed.this.getApplicationContext());
                        String endLocal = DateUtils.getTimeStampFromCalendar(calendar);
                        subtractOneDay(calendar);
                        String startLocal = DateUtils.getTimeStampFromCalendar(calendar);
                        String url = String.format("%s/dash/speed?ct=10&wkn=0&st=%s&en=%s", SvcUpdateDashboardHighSpeed.this.dataManager.getServiceUrl(), startLocal, endLocal);
                        RESTClient httpClient = new RESTClient(SvcUpdateDashboardHighSpeed.this.getApplicationContext());
                        XMLResponse response = httpClient.doGetXmlSecureUrl(url);
                        // A null response, a missing body or any status other than 200 counts as a
                        // failed fetch.
                        if(response != null && response.getResponseBody() != null && response.getStatusCode() == 200) {
                            if(response.isAuthStatus()) {
                                // A forced upgrade logs the user out without parsing and leaves
                                // success false.
                                if(response.isMustUpgrade()) {
                                    SvcUpdateDashboardHighSpeed.this.logger.logError("client forced to upgrade");
                                    SvcUpdateDashboardHighSpeed.this.dataManager.doLogoutForForcedUpgrade();
                                } else {
                                    CDashboardHighSpeed dashboardHighSpeed = (new PrsDashboardHighSpeed(SvcUpdateDashboardHighSpeed.this.getApplicationContext())).parse(response.getResponseBody());
                                    if(dashboardHighSpeed != null) {
                                        SvcUpdateDashboardHighSpeed.this.dataManager.setDashboardHighSpeed(dashboardHighSpeed);
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                }
                            } else {
                                // Failed authorisation on an otherwise good reply ends the session
                                // through a secure logout.
                                SvcUpdateDashboardHighSpeed.this.logger.logError("web service authorisation has failed");
                                SvcUpdateDashboardHighSpeed.this.dataManager.doSecureLogout();
                                success = false;
                            }
                        } else {
                            SvcUpdateDashboardHighSpeed.this.logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
                            success = false;
                        }
                    } else {
                        SvcUpdateDashboardHighSpeed.this.logger.logError("dataManager.getUser() returns null");
                    }
                } else {
                    SvcUpdateDashboardHighSpeed.this.logger.logDebug("SvcUpdateDashboardHighSpeed Disconnected.");
                    success = false;
                }
            } catch (Exception e) {
                SvcUpdateDashboardHighSpeed.this.logger.logError("Exception caught", e);
                success = false;
            } finally {
                // Runs on every path: the last-refresh time becomes now on success and null on
                // failure, before listeners get the IsSuccess flag.
                SvcUpdateDashboardHighSpeed.this.dataManager.setLastRefreshDashHighSpeed(success ? Calendar.getInstance() : null);
                Intent intent = new Intent("com.briratro.android.service.SvcUpdateDashboardHighSpeed");
                intent.putExtra("com.briratro.android.service.SvcUpdateDashboardHighSpeed.IsSuccess", success);
                SvcUpdateDashboardHighSpeed.this.sendBroadcast(intent);
                // Ends the service after one fetch; the platform then calls onDestroy, which
                // clears the static thread.
                SvcUpdateDashboardHighSpeed.this.stopSelf();
            }

        }

        // Moves the calendar back by one day (24 hours).
        private void subtractOneDay(Calendar calendar) {
            calendar.add(Calendar.HOUR_OF_DAY, -24);
        }
    };
}

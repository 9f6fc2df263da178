/*
 * Fetches the vehicle idling dashboard for the past 24 hours on a worker thread, stores it in the
 * data manager, then announces the result and stops. onCreate obtains the shared data manager and
 * logger, and each start calls startThread, which launches a worker only if the static thread
 * field is empty. The worker sends one secure XML GET, branches on the reply's status, auth and
 * upgrade flags, and parses the body on success. Its finally block always records the refresh time
 * or null, broadcasts a success flag and calls stopSelf, leading to onDestroy clearing the static
 * field.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardVehicleIdling;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardIdling;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;

public class SvcUpdateDashboardIdling extends Service {
    /**
     * Because it is static, it is shared across instances; it holds the worker from startThread
     * until stopThread resets it.
     */
    private static Thread _thread = null;
    private CDataManager dataManager = null;
    private ILogger logger = null;

    public SvcUpdateDashboardIdling() {
    }

    public void onCreate() {
        // A failure while obtaining the data manager or logger is logged and reported through an
        // exception broadcast carrying true and this class's name instead of being thrown.
        try {
            super.onCreate();
            this.dataManager = CDataManager.getInstance(this.getApplicationContext());
            this.logger = CLogger.getInstance(this.getApplicationContext());
            this.logger.logDebug("SvcUpdateDashboardIdling service created.");
        } catch (Exception e) {
            this.logger.logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
        }

    }

    /**
     * Each start request reaches startThread; while a worker is recorded, the request only logs.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.startThread();
    }

    public void onDestroy() {
        super.onDestroy();
        this.stopThread();
        this.logger.logDebug("SvcUpdateDashboardIdling service destroyed.");
    }

    private synchronized void startThread() {
        if(_thread == null) {
            _thread = new Thread(this._runner);
            _thread.start();
            this.logger.logDebug("SvcUpdateDashboardIdling New thread.");
        } else {
            this.logger.logDebug("SvcUpdateDashboardIdling Thread is still Running");
        }

    }

    /**
     * Reading and clearing the field inside the synchronized method lets a later start create a
     * new worker even if the old one is still finishing.
     */
    private synchronized void stopThread() {
        if(_thread != null) {
            Thread moribund = _thread;
            _thread = null;
            moribund.interrupt();
        }

    }

    /**
     * No binding is offered; the service works only through start requests.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Runnable _runner = new Runnable() {
        public void run() {
            // Becomes true only after parsed idling data is stored; a missing user leaves it at
            // its initial false.
            boolean success = false;

            try {
                if(CDeviceInfoManager.getInstance(SvcUpdateDashboardIdling.this.getApplicationContext()).isDeviceConnected()) {
                    SvcUpdateDashboardIdling.this.logger.logDebug("SvcUpdateDashboardIdling Working.");
                    if(SvcUpdateDashboardIdling.this.dataManager.getUser() != null) {
                        // The end timestamp is taken first, then the same calendar moves back 24
                        // hours for the start, so 08:15 now gives st at 08:15 the previous day and
                        // en at 08:15 today.
                        Calendar calendar = DateUtils.getLocalCalendar(SvcUpdateDashboardIdling.this.getApplicationContext());
                        String endLocal = DateUtils.getTimeStampFromCalendar(calendar);
                        calendar.add(Calendar.HOUR_OF_DAY, -24);
                        String startLocal = DateUtils.getTimeStampFromCalendar(calendar);
                        String url = String.format("%s/dash/idl?ct=10&wkn=0&st=%s&en=%s", SvcUpdateDashboardIdling.this.dataManager.getServiceUrl(), startLocal, endLocal);
                        RESTClient httpClient = new RESTClient(SvcUpdateDashboardIdling.this.getApplicationContext());
                        XMLResponse response = httpClient.doGetXmlSecureUrl(url);
                        // Only a 200 reply with a body is inspected; anything else, including a
                        // null response, is logged as a failed request.
                        if(response != null && response.getResponseBody() != null && response.getStatusCode() == 200) {
                            // Authorisation is checked before the upgrade flag, so an unauthorised
                            // reply triggers a secure logout whatever it says about upgrading.
                            if(response.isAuthStatus()) {
                                if(response.isMustUpgrade()) {
                                    SvcUpdateDashboardIdling.this.logger.logError("client forced to upgrade");
                                    SvcUpdateDashboardIdling.this.dataManager.doLogoutForForcedUpgrade();
                                } else {
                                    // A null parse result leaves the stored idling data untouched
                                    // and reports failure.
                                    CDashboardVehicleIdling dashboardVehicleIdling = (new PrsDashboardIdling(SvcUpdateDashboardIdling.this.getApplicationContext())).parse(response.getResponseBody());
                                    if(dashboardVehicleIdling != null) {
                                        SvcUpdateDashboardIdling.this.dataManager.setDashboardVehicleIdling(dashboardVehicleIdling);
                                        success = true;
                                    } else {
                                        success = false;
                                    }
                                }
                            } else {
                                SvcUpdateDashboardIdling.this.logger.logError("web service authorisation has failed");
                                SvcUpdateDashboardIdling.this.dataManager.doSecureLogout();
                                success = false;
                            }
                        } else {
                            SvcUpdateDashboardIdling.this.logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
                            success = false;
                        }
                    } else {
                        SvcUpdateDashboardIdling.this.logger.logError("dataManager.getUser() returns null");
                    }
                } else {
                    SvcUpdateDashboardIdling.this.logger.logDebug("SvcUpdateDashboardIdling Disconnected.");
                    success = false;
                }
            } catch (Exception e) {
                SvcUpdateDashboardIdling.this.logger.logError("Exception caught", e);
                success = false;
            } finally {
                // Always runs: success stamps the last refresh with the current time, failure
                // stores null, and the broadcast carries the same flag.
                SvcUpdateDashboardIdling.this.dataManager.setLastRefreshVehicleIdling(success ? Calendar.getInstance() : null);
                Intent intent = new Intent("com.briratro.android.service.SvcUpdateDashboardIdling");
                intent.putExtra("com.briratro.android.service.SvcUpdateDashboardIdling.IsSuccess", success);
                SvcUpdateDashboardIdling.this.sendBroadcast(intent);
                // One fetch per start: stopping here triggers onDestroy, which clears the static
                // thread.
                SvcUpdateDashboardIdling.this.stopSelf();
            }

        }
    };
}

/*
 * Fetches the last 24 hours' average-speed dashboard data from the web service on a background
 * thread, stores it in CDataManager and broadcasts whether that worked. startThread launches
 * _runner only while the static _thread is null. The runner checks connectivity and the user, then
 * requests and parses the XML. Its finally block records the refresh time, broadcasts and calls
 * stopSelf, and the onDestroy that follows clears _thread.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardAverageSpeed;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardAverageSpeed;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.net.HttpURLConnection;
import java.util.Calendar;

public class SvcUpdateDashboardAverageSpeed extends Service {
	/**
	 * Static, so it spans service instances; a non-null value means a fetch is under way, and a
	 * new start request then only logs instead of launching a second thread.
	 */
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private ILogger logger = null;

	@Override
	public void onCreate() {
		super.onCreate();
		dataManager = CDataManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logDebug("SvcUpdateDashboardAverageSpeed service created.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();
		logger.logDebug("SvcUpdateDashboardAverageSpeed service destroyed.");
	}

	private synchronized void startThread() {
		if (_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardAverageSpeed New thread.");
		} else {
			logger.logDebug("SvcUpdateDashboardAverageSpeed Thread is still Running");
		}
	}

	private synchronized void stopThread() {
		if (_thread != null) {
			// The field is cleared before interrupting so a later startThread creates a fresh
			// thread; the old thread is not waited for.
			Thread moribund = _thread;
			_thread = null;
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			// Stays false unless parsed data is stored; every other branch and any exception leave
			// it false.
			boolean isDataUpdated = false;
			try {
				if (CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
					logger.logDebug("SvcUpdateDashboardAverageSpeed Working.");
					Calendar calNow = DateUtils.getLocalCalendar(getApplicationContext());
					String strNowTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);

					// calPast24Hour is the same object as calNow, so the now timestamp must be
					// formatted before this shift; for example, 10:00 today becomes 10:00
					// yesterday.
					Calendar calPast24Hour = calNow;
					calPast24Hour.add(Calendar.HOUR_OF_DAY, -24);
					String strPast24HourTimeStamp = DateUtils.getTimeStampFromCalendar(calPast24Hour);

					if (dataManager.getUser() != null) {
						// Produces <serviceUrl>/dash/avgspd?ct=10&wkn=0&st=<start>&en=<now>, with
						// ct and wkn fixed and the window taken from the two timestamps above.
						String urlavgSpeed = String.format("%s/dash/avgspd" + "?ct=10" + "&wkn=0" + "&st=%s" + "&en=%s",
								dataManager.getServiceUrl(), strPast24HourTimeStamp, strNowTimeStamp);

						RESTClient restClient = new RESTClient(getApplicationContext());
						XMLResponse xmlResponse = restClient.doGetXmlSecureUrl(urlavgSpeed);
						CDashboardAverageSpeed avgSpeed = null;
						// Short-circuit order matters: a null response is rejected before its body
						// or status is read, and any non-200 status counts as failure.
						if (xmlResponse == null || xmlResponse.getResponseBody() == null || xmlResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
							logger.logError("RESTClient.DoGetXML: " + urlavgSpeed + " fail - " + urlavgSpeed);
							isDataUpdated = false;
						} else {
							// Authorisation is checked before the upgrade flag, and either case
							// logs the user out without parsing the body.
							if (!xmlResponse.isAuthStatus()) {
								logger.logError("web service authorisation has failed");
								dataManager.doSecureLogout();
								isDataUpdated = false;
							} else if (xmlResponse.isMustUpgrade()) {
								logger.logError("client forced to upgrade");
								dataManager.doLogoutForForcedUpgrade();
								isDataUpdated = false;
							} else {
								PrsDashboardAverageSpeed prsAvgSpeed = new PrsDashboardAverageSpeed(getApplicationContext());

								avgSpeed = prsAvgSpeed.parse(xmlResponse.getResponseBody());
								if (avgSpeed != null) {
									dataManager.setDashboardAverageSpeed(avgSpeed);
									isDataUpdated = true;
								} else {
									isDataUpdated = false;
								}
							}
						}
					} else {
						logger.logError("dataManager.getUser() returns null");
						isDataUpdated = false;
					}
				} else {
					isDataUpdated = false;
					logger.logDebug("SvcUpdateDashboardAverageSpeed Disconnected.");
				}
			} catch (Exception e) {
				isDataUpdated = false;
				logger.logError("Exception caught", e);
			} finally {
				// Runs on every path: a successful run records the current time, and any failure
				// stores null.
				dataManager.setLastRefreshDashAverageSpeed(isDataUpdated ? Calendar.getInstance() : null);
				Intent intent = new Intent("com.briratro.android.service.SvcUpdateDashboardAverageSpeed");
				intent.putExtra("com.briratro.android.service.SvcUpdateDashboardAverageSpeed.IsSuccess", isDataUpdated);
				sendBroadcast(intent);

				// Stopping the service leads to onDestroy, which clears _thread so the next start
				// spawns a new worker.
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

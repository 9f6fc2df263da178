/*
 * Retrieves the distance-travelled dashboard data for the past 24 hours from the web service on a
 * worker thread, saves it through CDataManager and announces success or failure by broadcast.
 * Start requests share the static _thread, so only one fetch runs at a time. _runner makes one
 * request, and its finally block records the refresh time, broadcasts and calls stopSelf.
 * onDestroy then resets _thread.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardDistanceTravelled;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardDistance;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.net.HttpURLConnection;
import java.util.Calendar;

public class SvcUpdateDashboardDistance extends Service {
	/**
	 * Shared by every instance of this class; startThread and stopThread are its only writers.
	 */
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private ILogger logger = null;

	@Override
	public void onCreate() {
		super.onCreate();
		dataManager = CDataManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logDebug("SvcUpdateDashboardDistance service created.");

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A start request that arrives while a fetch is running is only logged, so it gets no
		// fetch of its own.
		startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();
		logger.logDebug("SvcUpdateDashboardDistance service destroyed.");
	}

	private synchronized void startThread() {
		if (_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardDistance New thread.");
		} else {
			logger.logDebug("SvcUpdateDashboardDistance Thread is still Running");
		}
	}

	private synchronized void stopThread() {
		if (_thread != null) {
			Thread moribund = _thread;
			_thread = null;
			// Interrupting does not wait for the thread; clearing the field first lets the next
			// start create a new one.
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			boolean isDataUpdated = false;

			try {
				if (CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
					logger.logDebug("SvcUpdateDashboardDistance running");

					// The user check comes before the timestamps here, so a missing user skips the
					// request without any date work.
					if (dataManager.getUser() != null) {
						Calendar calNow = DateUtils.getLocalCalendar(getApplicationContext());
						String strNowTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);

						// Both names refer to one Calendar, so strNowTimeStamp is taken before the
						// 24-hour shift; 08:30 now gives a start of 08:30 the previous day.
						Calendar calPast24Hour = calNow;
						calPast24Hour.add(Calendar.HOUR_OF_DAY, -24);
						String strPast24HourTimeStamp = DateUtils.getTimeStampFromCalendar(calPast24Hour);

						// Yields <serviceUrl>/dash/dist?ct=10&wkn=0&st=<start>&en=<now>; only the
						// two timestamps vary between runs.
						String urlDashboardDistance = String.format("%s/dash/dist" + "?ct=10" + "&wkn=0" + "&st=%s" + "&en=%s",
								dataManager.getServiceUrl(), strPast24HourTimeStamp, strNowTimeStamp);

						RESTClient restClient = new RESTClient(getApplicationContext());
						XMLResponse xmlResponse = restClient.doGetXmlSecureUrl(urlDashboardDistance);
						CDashboardDistanceTravelled dashDist = null;

						// A null response or body, or any status other than 200, is a failure; the
						// null check comes first so no getter runs on null.
						if (xmlResponse == null || xmlResponse.getResponseBody() == null || xmlResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
							logger.logError("RESTClient.DoGetXML: " + urlDashboardDistance + " fail - " + urlDashboardDistance);
							isDataUpdated = false;
						} else {
							if (!xmlResponse.isAuthStatus()) {
								logger.logError("web service authorisation has failed");
								dataManager.doSecureLogout();
								isDataUpdated = false;
							} else if (xmlResponse.isMustUpgrade()) {
								logger.logError("client forced to upgrade");
								dataManager.doLogoutForForcedUpgrade();
								isDataUpdated = false;
							} else {
								PrsDashboardDistance prsDistance = new PrsDashboardDistance(getApplicationContext());
								dashDist = prsDistance.parse(xmlResponse.getResponseBody());

								// A null parse result keeps the previously stored distance and
								// reports failure.
								if (dashDist != null) {
									dataManager.setDashboardDistanceTravelled(dashDist);
									isDataUpdated = true;
								} else {
									isDataUpdated = false;
								}
							}
						}
					} else {
						isDataUpdated = false;
						logger.logError("SvcUpdateDashboardDistance user data missing");
					}
				} else {
					isDataUpdated = false;
					logger.logDebug("SvcUpdateDashboardDistance Disconnected.");
				}
			} catch (Exception e) {
				isDataUpdated = false;
				logger.logError("Exception caught", e);
			} finally {
				// Null here marks a failed refresh; success stores the current time from
				// Calendar.getInstance.
				dataManager.setLastRefreshDistanceTravelled(isDataUpdated ? Calendar.getInstance() : null);
				Intent intent = new Intent("com.briratro.android.service.SvcUpdateDashboardDistance");
				intent.putExtra("com.briratro.android.service.SvcUpdateDashboardDistance.IsSuccess", isDataUpdated);
				sendBroadcast(intent);

				stopSelf();
			}
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		// Null binder: the service is only started, never bound.
		return null;
	}
}

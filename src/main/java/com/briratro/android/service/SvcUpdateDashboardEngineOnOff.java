/*
 * Requests the engine on/off dashboard data covering the previous 24 hours from the web service on
 * a background thread, stores the parsed result in CDataManager and broadcasts the outcome. The
 * static _thread lets startThread skip launching while a fetch runs. _runner moves from the
 * connectivity and user checks through the XML request and parse. Its finally block then records
 * the refresh time, broadcasts and calls stopSelf, and the following onDestroy clears _thread.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardEngineOnOff;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardEngine;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.net.HttpURLConnection;
import java.util.Calendar;

public class SvcUpdateDashboardEngineOnOff extends Service {
	/**
	 * Static worker handle; it is non-null while a fetch is in progress and cleared only by
	 * stopThread.
	 */
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private CLogger logger = null;

	@Override
	public void onCreate() {
		super.onCreate();
		dataManager = CDataManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logDebug("SvcUpdateDashboardEngineOnOff service created.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Every start request goes through startThread, which only logs if a worker already
		// exists.
		startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopThread();
		logger.logDebug("SvcUpdateDashboardEngineOnOff service destroyed.");
	}

	private synchronized void startThread() {
		if (_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logDebug("SvcUpdateDashboardEngineOnOff New thread.");
		} else {
			logger.logDebug("SvcUpdateDashboardEngineOnOff Thread is still Running");
		}
	}

	private synchronized void stopThread() {
		if (_thread != null) {
			Thread moribund = _thread;
			_thread = null;
			moribund.interrupt();
		}
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			boolean isDataUpdated = false;
			try {
				if (CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
					logger.logDebug("SvcUpdateDashboardEngineOnOff Working.");
					if (dataManager.getUser() != null) {
						Calendar calNow = DateUtils.getLocalCalendar(getApplicationContext());
						String strNowTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);

						// calPast24Hour aliases calNow, so the now timestamp has to be formatted
						// first; moving 24 hours back turns 23:15 today into 23:15 yesterday.
						Calendar calPast24Hour = calNow;
						calPast24Hour.add(Calendar.HOUR_OF_DAY, -24);
						String strPast24HourTimeStamp = DateUtils.getTimeStampFromCalendar(calPast24Hour);

						// Builds <serviceUrl>/dash/eng?ct=10&wkn=0&st=<start>&en=<now>, with ct
						// and wkn fixed.
						String urlEngineOnOff = String.format("%s/dash/eng" + "?ct=10" + "&wkn=0" + "&st=%s" + "&en=%s",
								dataManager.getServiceUrl(), strPast24HourTimeStamp, strNowTimeStamp);

						RESTClient restClient = new RESTClient(getApplicationContext());
						XMLResponse xmlResponse = restClient.doGetXmlSecureUrl(urlEngineOnOff);
						CDashboardEngineOnOff engOnOff = null;
						// Transport-level failure covers a null reply, a null body or a non-200
						// status; no logout happens on this path.
						if (xmlResponse == null || xmlResponse.getResponseBody() == null || xmlResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
							logger.logError("RESTClient.DoGetXML: " + urlEngineOnOff + " fail - " + urlEngineOnOff);
							isDataUpdated = false;
						} else {
							// A failed authorisation flag wins over the upgrade flag; both call a
							// CDataManager logout and skip parsing.
							if (!xmlResponse.isAuthStatus()) {
								logger.logError("web service authorisation has failed");
								dataManager.doSecureLogout();
								isDataUpdated = false;
							} else if (xmlResponse.isMustUpgrade()) {
								logger.logError("client forced to upgrade");
								dataManager.doLogoutForForcedUpgrade();
								isDataUpdated = false;
							} else {
								PrsDashboardEngine prsDashboardEngine = new PrsDashboardEngine(getApplicationContext());

								engOnOff = prsDashboardEngine.parse(xmlResponse.getResponseBody());

								// Only a non-null parse result is stored and counts as success.
								if (engOnOff != null) {
									dataManager.setDashboardEngineOnOff(engOnOff);
									isDataUpdated = true;
								} else {
									isDataUpdated = false;
								}
							}
						}
					} else {
						logger.logError("SvcUpdateDashboardEngineOnOff dataManager.getUser() is null");
						isDataUpdated = false;
					}
				} else {
					isDataUpdated = false;
					logger.logDebug("SvcUpdateDashboardEngineOnOff disconnected.");
				}
			} catch (Exception e) {
				// Any exception, including one from the logout calls or the parser, ends as
				// failure while finally still runs.
				isDataUpdated = false;
				logger.logError("Exception caught", e);
			} finally {
				dataManager.setLastRefreshDashEngineOnOff(isDataUpdated ? Calendar.getInstance() : null);
				// The action and extra name here use SvcUpdateDashboardEngine rather than the
				// class name, so receivers must register for this exact string.
				Intent intent = new Intent("com.briratro.android.service.SvcUpdateDashboardEngine");
				intent.putExtra("com.briratro.android.service.SvcUpdateDashboardEngine.IsSuccess", isDataUpdated);
				sendBroadcast(intent);

				// Stopping triggers onDestroy, which resets _thread so a later start launches a
				// fresh worker.
				stopSelf();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

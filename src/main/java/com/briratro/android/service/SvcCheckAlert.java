/*
 * Polls on a timer for the timestamp of the newest unconfirmed alert. It raises a device
 * notification when that timestamp is newer than the one CDataManager last stored and is within
 * the configured age. onCreate reads the settings and starts the Timer. Each timer run calls
 * doCheckAlert when the device is connected and no check is in progress. onDestroy cancels the
 * task and the timer. The latest-alert timestamp held by CDataManager is the state shared across
 * runs, and it decides whether a later poll counts as new.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsString;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SvcCheckAlert extends Service {
	private Timer _timer;
	private CDataManager dataManager = null;
	private ILogger logger = null;
	/**
	 * Static, so the guard covers every instance of this service in the process. It is set and
	 * cleared around each doCheckAlert call on the timer thread.
	 */
	private static boolean _isRunning = false;
	private int alertMaxAgeDays; // alerts older than this age are ignored


	@Override
	public void onCreate() {
		super.onCreate();
		
		dataManager = CDataManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		
		// A number of days added to the alert's own time. The alert is accepted only while that
		// sum is not before now.
		alertMaxAgeDays = ConfigManager.getInstance(getApplicationContext()).getInt("alert_last_days");
		
		_timer = new Timer();
		int frequency = PreferenceConfig.getInstance(getApplicationContext()).getAlertPullingInterval();		
		// A delay of 0 runs the first check at once. The preference is in seconds, so an interval
		// of 60 gives a period of 60000 ms. It is read only here, so a changed preference applies
		// only when the service is created again.
		_timer.schedule(_task, 0, (frequency*1000)); 

		logger.logInfo("SvcCheckAlert service created.");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (_timer != null) {
			// Cancelling the task and then the timer stops later runs. A run already in progress
			// still finishes.
			_task.cancel();
			
			_timer.cancel();
			_timer = null;
		}

		logger.logInfo("SvcCheckAlert service destroyed.");
	}

	private TimerTask _task = new TimerTask() {

		@Override
		public void run() {
			
			if (CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
				if (_isRunning == false) {
					_isRunning = true;
					
					doCheckAlert();
					
					_isRunning = false;
				} else {
					CLogger.getInstance(getApplicationContext()).logInfo("SvcCheckAlert is already running.");
				}
			} else {
				CLogger.getInstance(getApplicationContext()).logInfo("SvcCheckAlert is disconnected");
			}
		}
	}; 

	// do not get the actual alert details via an HTTP call
	// just call the web service that returns the timestamp (as a string) of the newest UNCONFIRMED alert (note just the newest, not all the unconfirmed alerts)
	// if this is newer than the previous latest alert we know about then an alert has been fired server side and the device user needs alerting on the device
	private void doCheckAlert() {
		logger.logInfo("SvcCheckAlert.doCheckAlert working.");
		
		boolean newAlertFired = false;
		
		if (dataManager.getUser() != null) {
			String url = String.format("%s/%s", dataManager.getServiceUrl(), "alts/checkunconf");
			RESTClient restClient = new RESTClient(this.getApplicationContext());
			XMLResponse getResponse = restClient.doGetXmlSecureUrl(url);
			if ((getResponse != null) && (getResponse.getResponseBody() != null) && (getResponse.getStatusCode() == 200)) {
				// An authorisation failure or a forced upgrade logs the user out and skips
				// parsing, so no notification follows.
				if (!getResponse.isAuthStatus()) {
					logger.logError("web service authorisation has failed");
					dataManager.doSecureLogout();
				}
				else if (getResponse.isMustUpgrade()) {
					logger.logError("client forced to upgrade");
					dataManager.doLogoutForForcedUpgrade();
				}
				else
				{
					try {
						String dateTime = new PrsString(this.getApplicationContext()).parse(getResponse.getResponseBody());
						if ((dateTime != null) && (dateTime.length() > 0)) {
							Date dateOfNewestAlert = DateUtils.utcTimeStampToDate(dateTime);
							
							Calendar offsetCal = Calendar.getInstance();
							offsetCal.setTime(dateOfNewestAlert);
							// Example: an alert from noon ten days ago with alertMaxAgeDays 7
							// gives noon three days ago, which is before now, so it is ignored. An
							// alert from five days ago gives two days ahead, so it passes.
							offsetCal.add(Calendar.DATE, alertMaxAgeDays);
							
							// When no timestamp is stored yet, any alert within the age limit
							// counts as new. Otherwise it must also be strictly later than the
							// stored one, so the same timestamp never notifies twice.
							if (dataManager.getLatestAlertTimeStamp() != null) {
								if ((dateOfNewestAlert.compareTo(dataManager.getLatestAlertTimeStamp()) > 0) 
										&& (offsetCal.compareTo(Calendar.getInstance()) >= 0)) {// this is a new alert and it is not too old
									dataManager.setLatestAlertTimeStamp(dateOfNewestAlert);
									newAlertFired = true;
								}
							}
							else {
								if (offsetCal.compareTo(Calendar.getInstance()) >= 0) {// this is a new alert and it is not too old
									dataManager.setLatestAlertTimeStamp(dateOfNewestAlert);
									newAlertFired = true;
								}
							}
						}
					} catch (Exception e) {
						// A parse or date failure is logged and treated as no new alert.
						logger.logError("SvcCheckAlert.doCheckAlert(). Exception caught", e);
						newAlertFired = false;
					}					
				}
			} else {
				logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
			}
		}
		else {
			logger.logError("dataManager.getUser() is null.");
			newAlertFired = false;
		}
		
		if (newAlertFired && PreferenceConfig.getInstance(getApplicationContext()).getNotificationActive()) {
			// Only after a new alert does a second call fetch the full unconfirmed count. That
			// count is stored and shown in the notification. A count of zero sends nothing.
			int count = SvcManager.getInstance(getApplicationContext()).getUnconfirmedAlertsCount();
			if (count>0) {
				dataManager.setUnconfirmedAlertCount(count);
				AppUIUtils.sendAlertNotify(getApplication(), getApplicationContext(), count);
			}
		}
	}
}

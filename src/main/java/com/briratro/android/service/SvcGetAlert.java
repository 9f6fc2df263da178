/*
 * A started service that downloads alerts on a worker thread and hands them to CDataManager.
 * onStart launches the thread unless one is still held. The runner fetches up to the configured
 * maximum number of alerts for the data manager's duration. It then broadcasts whether it
 * succeeded and stops the service, and onDestroy frees the thread slot.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.List;

public class SvcGetAlert extends Service {

	private CDataManager dataManager = null;
	private CLogger logger = null;
	/**
	 * Static, so the one-thread rule spans service instances. It is cleared only by stopThread.
	 */
	private static Thread _thread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dataManager = CDataManager.getInstance(getApplicationContext());
		logger = CLogger.getInstance(getApplicationContext());
		logger.logInfo("SvcGetAlert service created.");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
	   // start the worker thread unless one is already running
	   startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// stop the thread each time the service is destroyed
		stopThread();
		
		logger.logInfo("SvcGetAlert service destroyed.");
	}

	private Runnable _runner = new Runnable() {
		public void run() {
			Intent alertIntent;
			boolean success = false;
			try {
				if (CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
					logger.logInfo("SvcGetAlert Working.");

					if (dataManager.getUser() != null) {
						int duration = dataManager.getAlertDuration();

						// Max alerts to download
						PreferenceConfig pc = PreferenceConfig.getInstance(getApplicationContext());
						List<CAlert> alerts = SvcManager.getInstance(getApplicationContext()).getAlerts(String.valueOf(duration), pc.getMaxAlertsToDownload());
						if (alerts != null) {
							dataManager.updateAlerts(getApplicationContext(),alerts);
							success = true;
						}
					} else {
						logger.logError("dataManager.getUser() returns null");
					}
				} else {
					logger.logDebug("SvcGetAlert Disconnected.");
				}
			} catch (Exception ex) {
				logger.logError("Exception caught", ex);
				success = false;
			} finally {
				// This runs even when the device is offline, no user is set or an exception
				// occurred, so listeners always get a result. IsSuccess is true only when a
				// non-null list was stored. stopSelf then leads to onDestroy and stopThread.
				alertIntent = new Intent("com.briratro.android.service.SvcGetAlert");
				alertIntent.putExtra("com.briratro.android.service.SvcGetAlerts.IsSuccess", success);
				sendBroadcast(alertIntent);
				stopSelf();			
			}
		}
	};
	
	/**
	 * Synchronized with stopThread so a start and a stop cannot both act on the same field value.
	 */
	private synchronized void startThread() {
		if (_thread == null) {
			_thread = new Thread(_runner);
			_thread.start();
			logger.logInfo("SvcGetAlert New Thread.");
		} else {
			logger.logInfo("SvcGetAlert Thread is still Running");
		}
	}
	
	private synchronized void stopThread() {
		if (_thread != null) {
			Thread moribund = _thread;
			// Clearing the field before interrupting lets the next onStart create a fresh thread.
			_thread = null;
			moribund.interrupt();
		}
	}
}

/*
 * Retries on a timer to download the POI SQLite database once the server reports it as available.
 * Each run asks chkpoidbstat for the status. When the status is AVAILABLE, the run fetches the
 * named file from the given S3 bucket into the app's poi.db path and checks that the file opens.
 * It then runs the dynamic POI sync and creates the CDataManager flag file. The service stops
 * itself after a valid download or once the attempt counter passes the configured limit. isRunning
 * keeps two runs from overlapping.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPoiDbStatus;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PoiDbStatusParser;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.config.IConfigManager;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;
import com.briratro.android.utility.s3.CFMS3Utility;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SvcGetPOIs extends Service {

	private Timer timer;
	private Context context = null;
	private boolean isRunning = false;
	private String checkPoiUrl = null;
	private ILogger logger = null;
	private Service self = null;
	private int maxRetryAttempts = 0;
	/**
	 * Counts finished runs that did not end with a valid database, including runs skipped because
	 * the device was offline.
	 */
	private int downloadAttempts = 0;
	private CDataManager dataManager = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
        dataManager = CDataManager.getInstance(context);
        checkPoiUrl = dataManager.getServiceUrl() + "/chkpoidbstat";
        
        IConfigManager configMgr = ConfigManager.getInstance(context);
        maxRetryAttempts = configMgr.getInt("poi_service_retry_attempts");
        
		int frequency = configMgr.getInt("poi_service_retry_freq_seconds");
		
		logger = CLogger.getInstance(getApplicationContext());

		self = this;

		context = getApplicationContext();

		timer = new Timer();
		// The frequency is in seconds from config, and a delay of 0 makes the first attempt
		// immediate.
		timer.schedule(task, 0, (frequency * 1000));

		logger.logInfo("SvcGetPOIs service created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (timer != null) {
			task.cancel();
			timer.cancel();
		}

		logger.logInfo("SvcGetPOIs service destroyed.");
	}
	
	/**
	 * Treats the file as valid when SQLite opens and closes it without an exception. Any failure
	 * is logged and gives false.
	 */
	private boolean isDbFileValid(String dbFilePath)
	{
		boolean isValid = false;
		SQLiteDatabase db = null;
		
		try
		{
			db = openOrCreateDatabase(dbFilePath, MODE_PRIVATE, null);
			db.close();
			isValid = true;
		}
		catch (Exception ex)
		{
			logger.logError("Download DB failed - " + dbFilePath, ex);
		}
		
		return isValid;
	}

	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			
			// A run that finds the flag set returns before the try, so it neither counts as an
			// attempt nor clears the flag.
			if (isRunning) {
				logger.logInfo("SvcGetPOIs is already running! Quitting.");
				return;
			} else {
				isRunning = true;
			}

			boolean dbAvailable = false;
			String bucket = null;
			boolean dbDownloadedAndValid = false;

			try {
				CPoiDbStatus poiDbStatus = null;
				// Returning here still runs the finally, so an offline run counts toward the retry
				// limit.
				if (!CDeviceInfoManager.getInstance(context).isDeviceConnected())
					return;

				RESTClient restClient = new RESTClient(getApplicationContext());
				XMLResponse getResponse = restClient.doGetXmlSecureUrl(checkPoiUrl);
				if ((getResponse != null) && (getResponse.getResponseBody() != null) && (getResponse.getStatusCode() == 200)) {
					
					if (!getResponse.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if (getResponse.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						poiDbStatus = new PoiDbStatusParser(context).parse(getResponse.getResponseBody());
						// The status is compared case-sensitively. Any other value leaves
						// dbAvailable false, so the run ends as a failed attempt.
						if ((poiDbStatus != null) && (poiDbStatus.getStatus().equals("AVAILABLE")) )	{
							dbAvailable = true;	
							bucket = poiDbStatus.getAmazonBucket();
						}
					}
										
					if (dbAvailable) {
						CFMS3Utility s3 = new CFMS3Utility(context);
						String key = poiDbStatus.getFileName();
						String destDbFilePath = context.getDatabasePath("poi.db").getPath();
						if (s3.getFile(bucket, key, destDbFilePath)) {
							logger.logInfo("POI DB successfully downloaded");
							if (isDbFileValid("poi.db"))
							{
								// Always download dynamic POI file (SQLLite) if there is a valid database
								if (!dataManager.doDynamicPoiSync())
								{
									logger.logError("doDynamicPoiSync() failed");
								}
								// A failed dynamic sync is only logged. The flag file is still
								// created and the run still counts as a success. createNewFile
								// leaves an existing file as it is.
								File file = new File(dataManager.getDatabaseFlagFile());
								file.createNewFile();
								// POI database downloaded OK - set flag so we get no more download attempts
								dbDownloadedAndValid = true;
							}
							else {
								logger.logError("The POI DB that has been downloaded is not valid - will delete and retry download");
								// Deleting the invalid file means the next run downloads it again
								// from scratch.
								File file = new File (destDbFilePath);
								file.delete();								
							}
						}
						else {
							logger.logInfo("POI DB failed to download on download attempt " + downloadAttempts);
						}
					} 
				} else {
					logger.logError("RESTClient.DoGetXML failed for URL = " + checkPoiUrl);
				}
			} catch (Exception ex) {
				logger.logError("Exception caught", ex);
			} finally {
				if (dbDownloadedAndValid) {
					logger.logInfo("POI DB downloaded and valid - quitting");
					stopSelf();
				}
				else {
					// The post-increment compares the old count. With maxRetryAttempts 3, runs
					// whose old counts are 0 to 3 continue. The fifth failed run, whose old count
					// is 4, stops the service.
					if (downloadAttempts++ > maxRetryAttempts) {
						logger.logError("Max download retry attempt exceeded - quitting!");
						
						self.stopSelf();
					}
				}
				
				isRunning = false;
			}
		}
	};
}

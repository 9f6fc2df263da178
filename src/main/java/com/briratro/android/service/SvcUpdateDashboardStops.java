/*
 * Refreshes the dashboard stop count for the last 24 hours on a background thread started from
 * onStart, but only when the device is connected and a user is stored. The worker GETs the stops
 * XML, parses it and stores the result in CDataManager. A failed auth check logs out, and a
 * forced-upgrade reply triggers the upgrade logout. The finally block always records the refresh
 * time or null, broadcasts IsSuccess and stops the service. onDestroy then clears the static
 * thread so the next start can run.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardNoOfStops;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardStops;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;

public class SvcUpdateDashboardStops extends Service {
	
	/**
	 * Shared across every instance of this service. It stays non-null from startThread until
	 * onDestroy clears it, even after the worker has finished its run.
	 */
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private ILogger logger = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Logs through CLogger.getInstance directly because the logger field is not assigned until
		// two lines later.
		CLogger.getInstance(this.getApplicationContext()).logDebug("SvcUpdateDashboardStops service created.");
		this.dataManager = CDataManager.getInstance(getApplicationContext());
		this.logger = CLogger.getInstance(getApplicationContext());
		
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
 
        super.onStart(intent,startId);
        
        // Create a new thread
 		startThread();
 		 
    }
    
    @Override
    public void onDestroy() {
 
        super.onDestroy();
 
        stopThread();
        this.logger.logDebug("SvcUpdateDashboardStops service destroyed.");
        
    }
    
    /**
     * Synchronized so that two onStart calls on this instance cannot both see null and start two
     * workers.
     */
    private synchronized void startThread(){
 		
    	// Check for existing thread
    	if(_thread == null){
 			
 			//Create a new thread
 			_thread = new Thread(_runner);
 			_thread.start();
 			
 			this.logger.logDebug("SvcUpdateDashboardStops New thread.");
 			
 		}else{
 			this.logger.logDebug("SvcUpdateDashboardStops Thread is still Running");
 		}
 		
 	}
    
    /**
     * Nulls the shared field first so that a start right after destroy is not refused, then
     * interrupts the detached worker.
     */
    private synchronized void stopThread(){
 		
    	if(_thread != null ){
 			
    		//Store the reference locally and set shared variable to null
 			Thread moribund = _thread;
 			_thread = null;
 			 
 			//Interrupt thread
 			moribund.interrupt();
 			
 		}
    	
 	}

	private Runnable _runner = new Runnable(){
 		
    	// Starts false and is set to true only in the branch that stores a parsed stops result, so
    	// every other path reports failure.
    	boolean success = false;
    	
    	public void run(){
    		
    		try{
    			// Check if connected
    			if(CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
    				// Log that the worker is running
	    			
	    			CLogger.getInstance(getApplicationContext()).logDebug("SvcUpdateDashboardStops Working.");
	    			
	    			// Check if user is logged in
	    			if(dataManager.getUser() != null){
	    				// Get the Now time
	    				Calendar endTimeClndr = DateUtils.getLocalCalendar(getApplicationContext());
	    				String endTimeStr = DateUtils.getTimeStampFromCalendar(endTimeClndr); // Now
	    			
	    				// Subtracting 24 from HOUR_OF_DAY rolls the date back a day; for example,
	    				// an end of 14:30 gives a start of 14:30 on the previous day. endTimeStr
	    				// was formatted first because add changes the calendar in place.
	    				endTimeClndr.add(Calendar.HOUR_OF_DAY, -24);
	    				String startTimeStr = DateUtils.getTimeStampFromCalendar(endTimeClndr); // last 24 hours
	    			
	    				// Generate the url to go to
	    				String url = String.format("%s/dash/stops?ct=10&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), startTimeStr, endTimeStr);
	    			
	    				// Create a REST client
	    				RESTClient client = new RESTClient(getApplicationContext());
	    				// The request window runs from startTimeStr to endTimeStr, with ct and wkn
	    				// sent as fixed values and no ap parameter.
	    				XMLResponse response = client.doGetXmlSecureUrl(url);
	    				
	    				// Status and body are checked before isAuthStatus is read.
	    				if ((response == null) || (response.getResponseBody() == null) || (response.getStatusCode() != 200)) {
	    					// A transport failure, missing body or non-200 status ends here with
	    					// success still false and no logout.
	    					CLogger.getInstance(getApplicationContext()).logError("RESTClient.DoGetXML: " + url + " fail - " + url);
	    				}
	    				else if(!response.isAuthStatus()) {
	    					// Check if auth succeeded
	    					CLogger.getInstance(getApplicationContext()).logError("web service authorisation has failed");
	    					// trigger logout activity...
	    					dataManager.doSecureLogout();
	    				} 
	    				else if(response.isMustUpgrade()) {
	    					CLogger.getInstance(getApplicationContext()).logError("client forced to upgrade");
	    					// Only reached once auth has passed, so an auth failure always takes
	    					// precedence over a forced upgrade.
	    					dataManager.doLogoutForForcedUpgrade();
	    				}
	    				else {
	    					PrsDashboardStops parser = new PrsDashboardStops(getApplicationContext());
	    					CDashboardNoOfStops parserObject = parser.parse(response.getResponseBody());
	    				
	    					// A null parse keeps the previously stored stops data and reports
	    					// failure.
	    					if ( parserObject != null) {
	    						dataManager.setDashboardNoOfStops(parserObject);
	    						success = true;
	    					} 
	    				}
	    			
	    			}else{
	        			CLogger.getInstance(getApplicationContext()).logError("dataManager.getUser() is null");
	    			}
    			} else {
    				CLogger.getInstance(getApplicationContext()).logDebug("SvcUpdateDashboardStops not connected");
	    		}
    		}catch(Exception e){
    			CLogger.getInstance(getApplicationContext()).logError(
    				"Exception caught", e);
    		}finally{
    			// Executed even after an exception. Success stamps Calendar.getInstance();
    			// otherwise the last-refresh value is set to null.
    			dataManager.setLastRefreshNoOfStops( success ? Calendar.getInstance() : null);
    			Intent noOfStopsIntent = new Intent("com.briratro.android.service.SvcUpdateDashboardStops");
    			noOfStopsIntent.putExtra("com.briratro.android.service.SvcUpdateDashboardStops.IsSuccess", success);
    			// Receivers filter on this action string and read the IsSuccess boolean.
    			sendBroadcast(noOfStopsIntent);
    			// Leads to onDestroy, which clears the static thread so the next start can run a
    			// new refresh.
    			stopSelf();
    		}
    	}
	};
}

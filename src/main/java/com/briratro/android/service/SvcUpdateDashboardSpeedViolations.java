/*
 * Refreshes the dashboard speed-violation data in the background each time the service is started.
 * onStart launches a single worker thread. If the device is connected and a user is stored, the
 * worker requests the last 24 hours of violations with a secure GET, parses the XML reply and
 * hands the result to CDataManager. Whatever the outcome, the worker records the refresh time (or
 * null), broadcasts an IsSuccess flag and stops the service. onDestroy then clears the shared
 * thread reference so that a later start can run again.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CDashboardSpeedViolations;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsDashboardSpeedViolations;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.constants.Constants;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;

public class SvcUpdateDashboardSpeedViolations extends Service {
	
	/**
	 * Static, so every instance of this service class shares it. Non-null means a worker was
	 * started and onDestroy has not yet cleared it.
	 */
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private ILogger logger = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null means this service can only be started, never bound.
		return null;
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// These are fetched here because onCreate runs before onStart, so the worker thread
		// started there always finds them set.
		this.dataManager = CDataManager.getInstance(this.getApplicationContext());
		this.logger = CLogger.getInstance(this.getApplicationContext());
		this.logger.logDebug("SvcUpdateDashboardSpeedViolations service created.");
				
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
        this.logger.logDebug("SvcUpdateDashboardSpeedViolations service destroyed.");
        
    }
    
    /**
     * A second start while the worker exists only logs. It does not queue another refresh, so
     * overlapping requests collapse into the one already running.
     */
    private synchronized void startThread(){
 		
    	// Check for existing thread
    	if(_thread == null){
 			
 			//Create a new thread
 			_thread = new Thread(_runner);
 			_thread.start();
 			
 			this.logger.logDebug("SvcUpdateDashboardSpeedViolations New thread.");
 			
 		}else{
 			this.logger.logDebug("SvcUpdateDashboardSpeedViolations Thread is still Running");
 		}
 		
 	}
    
    /**
     * Clears the shared reference before interrupting, so a start arriving afterwards creates a
     * fresh thread; the interrupt is the only signal sent to the old worker.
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
 		
    	// Read by the finally block. It becomes true only after a parsed result has been stored in
    	// the data manager.
    	boolean success = false;
    	
    	public void run(){
    		
    		try{
    			
    			// Check if connected
    			if(CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
    			
        			
	    			// Log that the worker is running
	    			logger.logDebug("SvcUpdateDashboardSpeedViolations Working.");
	    			
	    			// Check if user is logged in
	    			if(dataManager.getUser() != null){
	    				// Get the Now time
	    				Calendar endTimeClndr = DateUtils.getLocalCalendar(getApplicationContext());
	    				String endTimeStr = DateUtils.getTimeStampFromCalendar(endTimeClndr); // Now
	    				
	    				// Moving the same calendar back 24 hours gives the window start; for
	    				// example, an end of 09:00 yields a start of 09:00 the previous day. The
	    				// end string must be taken before this add, because the add changes
	    				// endTimeClndr in place.
	    				endTimeClndr.add(Calendar.HOUR_OF_DAY, -24);
	    				String startTimeStr = DateUtils.getTimeStampFromCalendar(endTimeClndr); // last 24 hours
	    				
	    				// Generate the url to go to
	    				String url = String.format("%s/dash/spdvl?ct=10&wkn=0&st=%s&en=%s&ap=%d", dataManager.getServiceUrl(), startTimeStr, endTimeStr, Constants.APP_AREA_SPRITE);
	    				
	    				// Create a REST client
	    				RESTClient client = new RESTClient(getApplicationContext());
	    				// The query carries the window built above plus fixed ct, wkn and app-area
	    				// values, and is sent through the client's secure GET.
	    				XMLResponse response = client.doGetXmlSecureUrl(url);
	    				
	    				// The order matters: the null test guards the later getters, and only a
	    				// 200 reply with a body reaches the auth and upgrade checks. Any of these
	    				// failures leaves success false.
	    				if ( (response == null) || (response.getResponseBody() == null) || (response.getStatusCode() != 200)) {
	    					logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
	    				}
	    				else if(!response.isAuthStatus()){
	    					// Check if auth succeeded
	    					logger.logError("web service authorisation has failed");
	    					// trigger logout activity...
	    					dataManager.doSecureLogout();
	    				} 
	    				else if(response.isMustUpgrade()){
	    					// Check if client is forced to upgrade.
	    					logger.logError("client forced to upgrade");
	    					// trigger logout activity...
	    					dataManager.doLogoutForForcedUpgrade();
	    				}
	    				else {
	    					PrsDashboardSpeedViolations parser = new PrsDashboardSpeedViolations(getApplicationContext());
	    					CDashboardSpeedViolations parserObject = parser.parse(response.getResponseBody());
	    				
	    					// A null parse result leaves the stored data unchanged and success
	    					// false.
	    					if ( parserObject != null) {
	    						dataManager.setDashboardSpeedViolations(parserObject);
	    						success = true;
	    					}
	    				}
	    			
	    			}else{
	        			logger.logError("dataManager.getUser() returns null");
	    			}
    			} else {
    				logger.logDebug("SvcUpdateDashboardSpeedViolations Disconnected.");
	    		}
    		}catch(Exception e){
    			logger.logError("Exception caught", e);
    		}finally{
    			// Runs on every path, including after an exception. A success stamps the current
    			// time; anything else stores null.
    			dataManager.setLastRefreshSpeedViolations( success ? Calendar.getInstance() : null );
    			Intent speedViolationsIntent = new Intent("com.briratro.android.service.SvcUpdateDashboardSpeedViolatiobns");
    			speedViolationsIntent.putExtra("com.briratro.android.service.SvcUpdateDashboardSpeedViolatiobns.IsSuccess", success);
    			// Listeners receive this action with a boolean IsSuccess extra.
    			sendBroadcast(speedViolationsIntent);
    			// Stopping the service leads to onDestroy, which clears _thread.
    			stopSelf();
    		}
    	}
	};
}

/*
 * Refreshes vehicle data in three dependent stages on a worker thread started by onStart. It
 * fetches vehicle groups through SvcManager, then GETs the vehicle list, then POSTs the stored
 * vehicles' ids to fetch their latest positions, writing each result into CDataManager. The second
 * and third stages run only while the success flag set by the earlier ones is true, and the whole
 * run needs a connection and a stored user. The worker always broadcasts the outcome and stops the
 * service, after which onDestroy clears the shared thread reference so a later start can launch
 * another run.
 */
package com.briratro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleGroup;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsPostions;
import com.briratro.android.service.parser.PrsVehicles;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.List;

public class SvcUpdateVehicles extends Service {
	
	/**
	 * Static and shared by all instances; it is cleared only by stopThread from onDestroy.
	 */
	private static Thread _thread = null;
	private CDataManager dataManager = null;
	private SvcManager svcManager=null;
	/**
	 * Read only when building the position URL, where it sets the poi flag.
	 */
	private PreferenceConfig preferenceConfig = null;
	private CLogger logger = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		this.dataManager = CDataManager.getInstance(this.getApplicationContext());
		this.svcManager = SvcManager.getInstance(this.getApplicationContext());
		this.preferenceConfig = PreferenceConfig.getInstance(getApplicationContext());
		this.logger = CLogger.getInstance(this.getApplicationContext());
		this.logger.logDebug("SvcUpdateVehicles service created.");
				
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
        this.logger.logDebug("SvcUpdateVehicles service destroyed.");
        
    }
    
    /**
     * If a worker already exists, a new start only logs and does not begin a second refresh.
     */
    private synchronized void startThread(){
 		
    	// Check for existing thread
    	if(_thread == null){
 			
 			//Create a new thread
 			_thread = new Thread(_runner);
 			_thread.start();
 			
 			this.logger.logDebug("SvcUpdateVehicles New thread.");
 			
 		}else{
 			this.logger.logDebug("SvcUpdateVehicles Thread is still Running");
 		}
 		
 	}
    
    /**
     * Detaches the shared reference before interrupting, so the next start is not blocked by the
     * old worker.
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
 		
    	// Carries the result from stage to stage. The vehicle and position stages check it before
    	// running, and its final value is what the broadcast reports.
    	boolean success = false;
    	
    	public void run(){
    		
    		try{
    			// Check if connected
    			if(CDeviceInfoManager.getInstance(getApplicationContext()).isDeviceConnected()) {
	    			// Log that the worker is running
	    			logger.logDebug("SvcUpdateVehicles Working.");
	    			
	    			// Check if user is logged in
	    			if(dataManager.getUser() != null){
	    				
	        			// Fetch the vehicle groups
	        			List<CVehicleGroup> listVehicleGroup = svcManager.getVehicleGroups();
	        			
	        			// A null group list fails the run here, so neither vehicles nor positions
	        			// are requested.
	        			if( listVehicleGroup != null ){
	        				
	        				// Groups are stored before the vehicle list is fetched.
	        				dataManager.updateVehicleGroups(getApplicationContext(), listVehicleGroup);
	        				
	        				this.success = true;
	        			}else{
	        	    		this.success = false;
	        	    	}

	    			}else{
	        			logger.logError("dataManager.getUser() returns null");
	    				
	        			this.success = false;
	    			}
	    			
	    			// If we successfully got vehicle groups, fetch and store the vehicles
	    			if (this.success) {		    			
		    			// Check if user is logged in
		    			if(dataManager.getUser() != null){
			    			// The vehicle list request has no query parameters; it is only the
			    			// service URL followed by /vehs.
			    			String url = String.format("%s/vehs", dataManager.getServiceUrl());
		    				
		    				// Create a REST client
		    				RESTClient client = new RESTClient(getApplicationContext());
		    				XMLResponse response = client.doGetXmlSecureUrl(url);
		    				
		        			// The null response is tested first so that the later getters are
		        			// never called on null.
		        			if ( (response == null) || (response.getResponseBody() == null) || (response.getStatusCode() != 200)) {
		        				logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
		        			}
		        			else if(!response.isAuthStatus()){
		        				// Check if auth succeeded
		        				logger.logError("web service authorisation has failed");
		        				// trigger logout activity...
		        				dataManager.doSecureLogout();
		        			} else if(response.isMustUpgrade()){
    							// Check if client is forced to upgrade.
    							logger.logError("client forced to upgrade");
    							// trigger logout activity...
    							dataManager.doLogoutForForcedUpgrade();
	    					}
		    				else {
		    					PrsVehicles parser = new PrsVehicles(getApplicationContext());
		    					List<CVehicle> parserObject = parser.parse(response.getResponseBody());
		    				
		    					if ( parserObject != null) {
		    						// The vehicles stored here are what the position stage reads
		    						// back through getVehicles().
		    						dataManager.updateVehicles(getApplicationContext(), parserObject);
		    						
		    						this.success = true;
		    					}  else{
		    	        			this.success = false;
		    	    			}
		    				} 
		    			
		    			}else{
		        			logger.logError("dataManager.getUser() returns null");
		    				
		        			this.success = false;
		    			} 
	    			}
	    			
	    			// Fetch the latest positions of the stored vehicles
	    			if (this.success) {
	    				// Positions are requested only when the data manager holds a vehicle list,
	    				// which the previous stage has just updated.
	    				if(dataManager.getVehicles() != null){
	    					// poi is "1" when the show-near-POI preference is on and "0"
	    					// otherwise.
	    					String url = String.format("%s/posaddr?poi=%s", dataManager.getServiceUrl(), preferenceConfig.getShowNearPOI() ? "1" : "0");
		    				
		    				// The vehicle ids travel in the POST body as XML rather than in the
		    				// URL.
		    				String xml = toXmlString(dataManager.getVehicles());
		    				
		    				// Create a REST client
		    				RESTClient client = new RESTClient(getApplicationContext());
		    				// Uses the POST variant of the secure client, and the reply is checked
		    				// in the same order as the GET replies.
		    				XMLResponse response = client.doPostXmlSecureUrl(url, xml);
		    				
		    				if ((response == null) || (response.getResponseBody() == null) || (response.getStatusCode() != 200)) {
		    					logger.logError("SvcUpdateVehicles Get from url failed - " + url);
		    				}
		    				else if(!response.isAuthStatus()){
		    					// Check if auth succeeded
		    					logger.logError("web service authorisation has failed");
		    					// trigger logout activity...
		    					dataManager.doSecureLogout();
		    				} else if(response.isMustUpgrade()){
		    					// Check if client is forced to upgrade.
		    					logger.logError("client forced to upgrade");
		    					// trigger logout activity...
		    					dataManager.doLogoutForForcedUpgrade();
	    					}
		    				else {
		    					PrsPostions parser = new PrsPostions(getApplicationContext());
		    					List<CPosition> parserObject = parser.parse(response.getResponseBody());
		    					
		    					if ( parserObject != null) {
		    						// The parsed positions are stored and the run counts as
		    						// successful.
		    						dataManager.updatePositions(getApplicationContext(), parserObject);
		    						
		    						this.success = true;
		    					} else{
		    						this.success = false;
		    					}
		    				}
	    				}else{
		        			logger.logError("dataManager.getUser() is null");
		        			
		        			this.success = false;
	    				}
	    			}
	    			
    			} else {
    				logger.logDebug("SvcUpdateVehicles Disconnected.");
    				
	    			this.success = false;
	    		}
    		}catch(Exception e){
    			
    			// An exception from any stage lands here and forces a failed result.
    			logger.logError("Exception caught", e);
    			this.success = false;
    		}finally{
    			// No last-refresh time is recorded for this refresh; only the outcome is broadcast
    			// before the service stops.
    			Intent vehiclesIntent = new Intent("com.briratro.android.service.SvcUpdateVehicles");
    			vehiclesIntent.putExtra("com.briratro.android.service.SvcUpdateVehicles.IsSuccess", this.success);
    			sendBroadcast(vehiclesIntent);
    			stopSelf();
    		}
    	}
	};
	
	/**
	 * Builds a namespaced ArrayOfint document with one int element per vehicle id, in list order.
	 * For example, ids 5 and 7 give <int>5</int><int>7</int> between the root tags. An empty list
	 * gives just the root element, and a null list throws on the loop.
	 */
	public String toXmlString(List<CVehicle> listVehicle) {
		
		StringBuilder xml = new StringBuilder("");
		xml.append("<ArrayOfint xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		
		for (CVehicle vehicle : listVehicle) {
	          // Each id is written as its decimal string with no escaping, which an integer does
	          // not need.
	          xml.append("<int>" + String.valueOf(vehicle.getId()) + "</int>");
	      }
      
        xml.append("</ArrayOfint>");
        
        return xml.toString();
		
	}
}

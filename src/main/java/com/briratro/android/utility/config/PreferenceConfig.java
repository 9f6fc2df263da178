/*
 * Keeps user settings in a private SharedPreferences file named by SETTING_NAME, with one typed
 * key per setting. Each getter returns a fixed default when nothing has been saved. Setters commit
 * at once and log any exception through CLogger instead of throwing it. getInstance hands out one
 * shared instance, while the public constructor can make more instances that read and write the
 * same preferences file.
 */
package com.briratro.android.utility.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratro.android.utility.logging.CLogger;

public class PreferenceConfig 
{	
	private static final String SETTING_NAME = "PreferenceConfig";
	
	/**
	 * Kept only so that setters can reach CLogger when a write fails.
	 */
	private Context _context;
	private SharedPreferences _setting;
	private static PreferenceConfig _instance = null;
	
	public PreferenceConfig(Context context)
	{
		_setting = context.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);	
		_context = context;
	}
	
	/**
	 * The context matters only on the first call, and later calls ignore it.
	 */
	public static synchronized PreferenceConfig getInstance(Context context)
	{
		if(_instance == null)
		{
			_instance = new PreferenceConfig(context);
		}
		return _instance;
	}
	
		
	// LIVEFLEETPAGESIZE
	public int getLiveFleetPageSize(){
		// Returns 250 when no page size has been saved.
		return _setting.getInt("LIVE_FLEET_PAGE_SIZE", 250);
	}
	public void setLiveFleetPageSize(int liveFleetPageSize){
		try {
            // commit writes synchronously on the calling thread. An exception is logged with the
            // method name and is not rethrown.
            _setting.edit().putInt("LIVE_FLEET_PAGE_SIZE", liveFleetPageSize).commit();
        } catch (Exception e) {
        	CLogger.getInstance(_context).logError("setLiveFleetPageSize "+ e.getMessage());        	
        }
	}
	
	// MAPREFRESHINTERVAL
	public int getMapRefreshInterval(){
		// Returns 30 until a value is saved.
		return _setting.getInt("MAP_REFRESH_INTERVAL", 30);
	}
	public void setMapRefreshInterval(int mapRefreshInterval){
		try {
            _setting.edit().putInt("MAP_REFRESH_INTERVAL", mapRefreshInterval).commit();
        } catch (Exception e) {
        	CLogger.getInstance(_context).logError("PreferenceConfig.setMapRefreshInterval "+ e.getMessage());
        }
	}
	
	// SHOWNEARPOI
	public boolean getShowNearPOI(){
		// Points near the map are hidden by default.
		return _setting.getBoolean("NEARPOI", false);
	}
	public void setShowNearPOI(boolean showNearPOI){
		try {
            _setting.edit().putBoolean("NEARPOI", showNearPOI).commit();
        } catch (Exception e) {
        	CLogger.getInstance(_context).logError("PreferenceConfig.setShowNearPOI "+ e.getMessage());
        }     
	}
	
	// ALERT PULL INTERVAL
	public int getAlertPullingInterval(){
		// Returns 30 until a value is saved.
		return _setting.getInt("ALERT_PULLING_INTERVAL", 30);
	}
	public void setAlertPullingInterval(int alertPullingInterval){
		try {
            _setting.edit().putInt("ALERT_PULLING_INTERVAL", alertPullingInterval).commit();
        } catch (Exception e) {
        	CLogger.getInstance(_context).logError("PreferenceConfig.setAlertPullingInterval "+ e.getMessage());
        }     
	}
	
	// HISTORY DEFAULT PERIOD
	public int getHistoryDefaultPeriod(){
		// Returns 3 until setHistoryDefaultPeriod stores a value.
		return _setting.getInt("HISTORY_DEFAULT_PERIOD", 3);
	}
	
    // Three day reports
    public int getThreeDayReportPeriod(){
        // This class has no setter for this key or the seven-day one, so these getters return
        // their defaults, 3 and 7, unless the key already exists in the file.
        return _setting.getInt("THREE_REPORT_PERIOD", 3);
    }
    
    // Seven day reports
    public int getSevenDayReportPeriod(){
        return _setting.getInt("SEVEN_REPORT_PERIOD", 7);
    }

	public void setHistoryDefaultPeriod(int historyDefaultPeriod) {
		try {
            _setting.edit().putInt("HISTORY_DEFAULT_PERIOD", historyDefaultPeriod).commit();
        } catch (Exception e) {
        	CLogger.getInstance(_context).logError("PreferenceConfig.setHistoryDefaultPeriod "+ e.getMessage());
        }
		
	}
	
	// NOTIFICATION
	public boolean getNotificationActive()
	{
		// Notifications are on by default.
		return _setting.getBoolean("NOTIFICATION", true);
	}
	public void setNotificationActive(Boolean notification)
	{
		try {
		    // The Boolean is unboxed here, so a null argument throws NullPointerException, which
		    // is caught and logged.
		    _setting.edit().putBoolean("NOTIFICATION", notification).commit();
		} catch (Exception e) {
			CLogger.getInstance(_context).logError("PreferenceConfig.setNotificationActive "+ e.getMessage());
		}
	}
	
	// REGION
	public int getRegionIndex(){
		// Returns -1 when no region index has ever been saved.
		return _setting.getInt("Region", -1);
	}
	public void setRegionIndex(int index) {
		try {
            _setting.edit().putInt("Region", index).commit();
        } catch (Exception e) {
        	CLogger.getInstance(_context).logError("PreferenceConfig.setRegionIndex "+ e.getMessage());
        } 
	}

	// MAX ALERTS TO DOWNLOAD
    public int getMaxAlertsToDownload(){
        // Returns 100 until a value is saved.
        return _setting.getInt("MAX_ALERTS_TO_DOWNLOAD", 100);
    }
    public void setMaxAlertsToDownload(int maxAlertsToDownload){
        try {
            _setting.edit().putInt("MAX_ALERTS_TO_DOWNLOAD", maxAlertsToDownload).commit();
        } catch (Exception e) {
            CLogger.getInstance(_context).logError("PreferenceConfig.setMaxAlertsToDownload "+ e.getMessage());
        } 
    }

	
	
}

/*
 * Provides static UI helpers for the Android app: dialogs for forced logout, exception log upload
 * and errors, an exception broadcast, status-bar notifications for alerts, and lookups that turn
 * numeric codes from the data layer into drawable IDs, colours and display strings. Many helpers
 * read the logged-in user's country code, speed unit, distance unit and conversion factor through
 * the CDataManager singleton, so they expect a user to be loaded. The only mutable shared state is
 * a static flag that stops a second exception dialog from showing while one is open. Several
 * mappings exist in both directions, such as region and POI type, so both directions must be
 * changed together when codes are added.
 */
package com.briratro.android.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CCompanyParameters;
import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.data.model.CPolygonPoint;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.alert.AtvAlert;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.tasks.LogUploaderAsynTask;
import com.briratro.android.utility.constants.Constants;
import com.briratro.android.utility.logging.CLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods plus one inner listener class; the shown code creates an instance only
 * to build that non-static inner class in showForcedLogoutDialog.
 */
public class AppUIUtils {

	/**
	 * Shared by every call of showExceptionDialog: it is set just before a dialog is shown and
	 * cleared by either of its buttons, so while one exception dialog is open, further requests
	 * build a dialog but never show it.
	 */
	private static boolean dialogActive = false;
 
	/**
	 * Allowed characters for isStringValid; each input character is matched against this set by a
	 * linear scan, so adding a character here widens what passes validation.
	 */
	static private String validChars = "abcdefghikljmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ\n.,%$£€!()@|[]{}+- ¬`:;_=^# 0123456789";
	
	/**
	 * Returns true only when every character of str appears in validChars. The inner loop stops at
	 * the first match and the outer loop stops at the first unmatched character, so the result is
	 * the match flag of the last character examined. An empty string returns false because the
	 * flag starts false and the loop never runs; a null str throws. Example: "ab!" passes, while
	 * "ab*" stops at '*' and returns false.
	 */
	public static boolean isStringValid(String str){		
	    boolean success = false;
		for(int i = 0; i < str.length(); i++){			
			// Reset for each character so a match on an earlier character cannot carry over to
			// this one.
			success = false;
			for (int j = 0; j < validChars.length(); j++){
				if(str.charAt(i) == validChars.charAt(j)){
					success = true;
					break;
				}
			}
			
			if(!success)
				break;
		}
		
		return success;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	public static void showForcedLogoutDialog(Activity activity, Context context, int type){
		
		// Cleanup and logout run first, before the dialog is built, so the session is already gone
		// whatever the user does next; the dialog only offers the way back to the login screen.
		CDataManager.getInstance(context).doCleanupAndLogout();
	
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String message = null;
		// Only these two types have a message. Any other type leaves message null.
		if(type == Constants.FORCED_LOGOUT_TYPE_AUTH_FAILURE){
			message = context.getString(R.string.forced_logout_dialog_security);
		}else if(type == Constants.FORCED_LOGOUT_TYPE_MUST_UPGRADE){
			message = context.getString(R.string.forced_logout_dialog_upgrade);
		}
		
		// show a dialog
		AppUIUtils utils = new AppUIUtils();
    	// CustomOnClickListener is a non-static inner class, so it needs an enclosing AppUIUtils
    	// instance, which is why one is created just above.
    	CustomOnClickListener clickListener = utils.new CustomOnClickListener(activity,context) ;
    	
        // Not cancelable, so back presses and outside taps cannot dismiss it; OK is the only exit,
        // and it opens the login screen.
        AlertDialog alert = builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",clickListener)
                .create();	
        alert.setTitle("Logging Out");
        alert.show();
	}
	
	/**
	 * Button listener for the forced-logout dialog; it keeps the activity to resolve the login
	 * class and the context to launch it.
	 */
	private class CustomOnClickListener implements DialogInterface.OnClickListener {
		 
        private Activity activity = null;
        private Context context = null;
 
        public CustomOnClickListener(Activity activity,Context context) {
            this.activity = activity;
            this.context = context;
        }
 
        /**
         * Builds an explicit intent for AtvLogin and starts it from the stored context; the dialog
         * itself is dismissed by the standard AlertDialog button handling, not here.
         */
        public void onClick(DialogInterface dialog, int id) {
            // Start login activity
        	
            Intent loginIntent = new Intent();
            loginIntent.setClass(activity, AtvLogin.class);
            context.startActivity(loginIntent);       
        }
    }
	
	/**
	 * Shows a non-cancelable dialog that names className and offers to upload the application log.
	 * The dialog is always built, but it is shown only when dialogActive is false; the flag then
	 * stays true until Upload or Cancel clears it, so a burst of exceptions produces one dialog at
	 * a time. context is final because the upload listener captures it.
	 */
	public static void showExceptionDialog(Activity activity, boolean isSevere, String className, final Context context){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// className is concatenated as given, so a null value appears as the text "null" in the
		// message.
		String message = "An exception has been caught in the following class - [" + className + "]. " +
				"Please press upload to upload your application log file for inspection.";
				
		
		builder = builder
        .setMessage(message)
        .setCancelable(false)        
        .setPositiveButton("Upload",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                    	
	                   // Starts the asynchronous log upload with the captured context, then closes
	                   // the dialog and clears the flag so the next exception can show a dialog
	                   // again.
	                   LogUploaderAsynTask uploader = new LogUploaderAsynTask();
	                   uploader.execute(context);
	                   dialog.cancel();
	                   dialogActive = false;                    	                    
                    }
                });
				        		
		builder.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancel must also clear the flag; otherwise no later exception dialog would ever
				// be shown.
				dialog.cancel();
				dialogActive = false;				
			}
	 
		});
		
		AlertDialog alert = builder.create();
		alert.setTitle("Problem");
		
		// The flag is checked only after the dialog is built, so a suppressed call still creates a
		// builder and dialog but has no visible effect.
		if(!dialogActive){
			dialogActive = true;
			alert.show();
		}
		
		
	}		
	

	
	/**
	 * Broadcasts an exception notice under a fixed action string. Receivers must read the severity
	 * as a boolean extra and the class name under the Message extra key; the action and both keys
	 * must match exactly on the receiving side.
	 */
	public static void sendExceptionBroadcast(Context context, boolean isSevere, String className)
	{
		Intent intent = new Intent("com.briratro.android.ExceptionCaught");
		intent.putExtra("com.briratro.android.ExceptionCaught.Severity", isSevere);
		intent.putExtra("com.briratro.android.ExceptionCaught.Message", className);
		context.sendBroadcast(intent);
	}

	/**
	 * Shows a plain message dialog with a single OK button. The click listener is empty because
	 * pressing a dialog button already dismisses the dialog.
	 */
	public static void showErrorDialog(Context context, String errorMessage) 
	{
		AlertDialog alertDialog;
	
		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setMessage(errorMessage);
		
		
		// The button label comes from string resources, unlike the hard-coded labels in the other
		// dialogs here.
		alertDialog.setButton(context.getString(R.string.alert_dialog_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
							    // User clicked OK.
					}
		});

	
		alertDialog.show();
	}
	
	/**
	 * Maps region code 0 to the EU label and 1 to the US label; any other value yields an empty
	 * string. getRegionValue reverses this mapping, so the two methods must change together.
	 */
	public static String getRegionString(Context context, int region){
		
		String regionStr = "";		
		if(region == 0){
			regionStr = context.getString(R.string.page_login_region_eu);					
		}else if(region == 1){
			regionStr = context.getString(R.string.page_login_region_us);
		}
		
		return regionStr;
	}
	
	/**
	 * Reverse of getRegionString: compares regionStr against the same two resource strings. Any
	 * unmatched text, including an empty string, returns 0, the EU code, so an unknown label
	 * silently becomes EU; a null regionStr throws.
	 */
	public static int getRegionValue(Context context, String regionStr){
		
		int region = 0;		
		String euRegion = context.getString(R.string.page_login_region_eu);
		String usRegion = context.getString(R.string.page_login_region_us);
		
		if(regionStr.equals(euRegion)){
			region = 0;	
		}else if(regionStr.equals(usRegion)){
			region = 1;
		}
		
		return region;
	}
	
	/**
	 * Chooses the speed-severity dashboard button from the user's country code: IE and any
	 * unlisted code use the Irish drawable, CA and US share one, and both UK and GB map to the UK
	 * drawable. The country code must not be null because equals is called on it.
	 */
	public static int getDashboardSpeedSeverityIcoResID(Context context) {
		
		String input = CDataManager.getInstance(context).getUser().getCountryCode();
		int speedSeverityResID = R.drawable.btn_dash_speedseverity_irl;
		
		if (input.equals("IE")) {
			speedSeverityResID = R.drawable.btn_dash_speedseverity_irl;
		} else if (input.equals("CA") || input.equals("US")) {
			speedSeverityResID = R.drawable.btn_dash_speedseverity_usa;
		} else if (input.equals("UK") || input.equals("GB")) {
			speedSeverityResID = R.drawable.btn_dash_speedseverity_uk;
		} else {
			speedSeverityResID = R.drawable.btn_dash_speedseverity_irl;
		}
		
		return speedSeverityResID;
	}
	
	/**
	 * Same country mapping as getDashboardSpeedSeverityIcoResID, applied to the speed-violations
	 * button; keep the two in step when adding countries.
	 */
	public static int getDashboardSpeedViolationsIcoResID(Context context) {
		 
		String input = CDataManager.getInstance(context).getUser().getCountryCode();
		int speedViolationsResID = R.drawable.btn_dash_speedviolations_irl;
		
		if (input.equals("IE")) {
			speedViolationsResID = R.drawable.btn_dash_speedviolations_irl;
		} else if (input.equals("CA") || input.equals("US")) {
			speedViolationsResID = R.drawable.btn_dash_speedviolations_usa;
		} else if (input.equals("UK") || input.equals("GB")) {
			speedViolationsResID = R.drawable.btn_dash_speedviolations_uk;
		} else {
			speedViolationsResID = R.drawable.btn_dash_speedviolations_irl;
		}		
	
		return speedViolationsResID;
	}
 
	/**
	 * Multiplies the raw speed by the user's km-to-mile factor, rounds to a whole number with the
	 * default locale's number format, and appends the lowercased speed unit. DecimalFormat rounds
	 * half-even, so with a factor of 0.5 a speed of 125 gives 62.5, which prints as "62". The
	 * locale format may also insert grouping separators for large values.
	 */
	public static String speedToString(Context context,float speed){

		float speedTrans = speed * CDataManager.getInstance(context).getUser().getKm2Mile();

		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);
	    
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();
		String strSpeed = nf.format(speedTrans) + " " + unit;
		
		return strSpeed;
	}

	/**
	 * Address lines 0 to 2 that the geocoder gave, then the country code, joined with ", ".
	 */
	public static String formatAddress(Address address){
		// Absent lines are skipped, so no empty segment appears. A null country code would be
		// appended as the text "null" by StringBuilder.
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i <= 2; i++){
			String line = address.getAddressLine(i);
			if(line != null){
				sb.append(line).append(", ");
			}
		}
		sb.append(address.getCountryCode());
		return sb.toString();
	}
	
	/**
	 * Converts with the same factor as speedToString but rounds with Math.round, which rounds half
	 * up, and returns bare digits without a unit or grouping. Example: with a factor of 1, 49.5
	 * becomes 50 and is returned as "50".
	 */
	public static String speedLimitToString(Context context,float speed){
				
		speed = (float)Math.round(speed * CDataManager.getInstance(context).getUser().getKm2Mile());
		String strSpeed = String.valueOf((int)speed);
		
		return strSpeed;
	}
	
	/**
	 * Converts the distance with the user's factor, keeps at most two decimals, and appends the
	 * lowercased distance unit. Example: 12.3456 with a factor of 1 formats as "12.35".
	 */
	public static String distanceToString(Context context,float distance){
		
		float distTrans = distance * CDataManager.getInstance(context).getUser().getKm2Mile();
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(2);
	    
		String unit = CDataManager.getInstance(context).getUser().getDistanceUnit().toLowerCase();
		
		// Any unit other than exactly "km" gets an "s" appended, whatever the distance value.
		if(!unit.equals("km")){
			unit = unit + "s";
		}
		
		String strDistance = nf.format(distTrans) + " " + unit;
		
		return strDistance;
	}
	
	/**
	 * Returns the first high-speed threshold label: 110 in the user's unit, or 70 when the
	 * lowercased unit is exactly "mph". This label and those from getHighSpeedThreshold2 and 3
	 * match the band edges that GetSpeedBallImageNameForSpeed uses when SpeedThresholds is 1, so a
	 * change to one must be mirrored in the other.
	 */
	public static String getHighSpeedThreshold1(Context context) {
		
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
		int speed = 110;

		if (unit.equals("mph")) {
			speed = 70;
		} 
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);		
		
	    String strSpeed = nf.format(speed) + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Second high-speed label: 130, or 80 for mph, which is the lower edge of the medium band for
	 * SpeedThresholds 1.
	 */
	public static String getHighSpeedThreshold2(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
		int speed = 130;

		if (unit.equals("mph")) {
			speed = 80;
		} 
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);		
		
	    String strSpeed = nf.format(speed) + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Third high-speed label: 145, or 90 for mph, which is the lower edge of the top band for
	 * SpeedThresholds 1.
	 */
	public static String getHighSpeedThreshold3(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
		int speed = 145;

		if (unit.equals("mph")) {
			speed = 90;
		} 
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);		
		
	    String strSpeed = nf.format(speed) + " " + unit;
	    
		return strSpeed;
	}
	
	/**
	 * Low-speed labels mirror the SpeedThresholds 0 bands in GetSpeedBallImageNameForSpeed: 80, 95
	 * and 110, or 50, 60 and 70 for mph. This method gives the first.
	 */
	public static String getLowSpeedThreshold1(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
		int speed = 80;

		if (unit.equals("mph")) {
			speed = 50;
		} 
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);		
		
	    String strSpeed = nf.format(speed) + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Second low-speed label: 95, or 60 for mph.
	 */
	public static String getLowSpeedThreshold2(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
		int speed = 95;

		if (unit.equals("mph")) {
			speed = 60;
		} 
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);		
		
	    String strSpeed = nf.format(speed) + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Third low-speed label: 110, or 70 for mph, which is the lower edge of the top band for
	 * SpeedThresholds 0.
	 */
	public static String getLowSpeedThreshold3(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
		int speed = 110;

		if (unit.equals("mph")) {
			speed = 70;
		} 
		
		NumberFormat nf = DecimalFormat.getInstance();
	    nf.setMaximumFractionDigits(0);		
		
	    String strSpeed = nf.format(speed) + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Severity range labels are fixed text, not formatted numbers: 0-10, 11-25 and 26+ in the
	 * default unit, or 0-5, 6-15 and 16+ for mph. This method gives the first range.
	 */
	public static String getSpeedSeverityThreshold1(Context context) {
		
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
        String speed = "0-10";

		if (unit.equals("mph")) {
			speed = "0-5";
		} 
		
	    String strSpeed = speed + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Middle severity range: 11-25, or 6-15 for mph.
	 */
	public static String getSpeedSeverityThreshold2(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
        String speed = "11-25";

		if (unit.equals("mph")) {
			speed = "6-15";
		} 
		
	    String strSpeed = speed + " " + unit;
	    
		return strSpeed;
	}

	/**
	 * Open-ended top severity range: 26+, or 16+ for mph.
	 */
	public static String getSpeedSeverityThreshold3(Context context) {
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				
        String speed = "26+";

		if (unit.equals("mph")) {
			speed = "16+";
		} 
		
	    String strSpeed = speed + " " + unit;

		return strSpeed;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public static int getVehicleGroupBG(int groupColor){
		
		// Maps group colour codes 1 to 11 to background drawables; 0, negative codes and codes
		// above 11 get the neutral background. The close-button, item and text-colour lookups
		// below use the same numbering and must be extended together.
		int normalBG = 0;		
		switch(groupColor){
			case 1:
				normalBG = R.drawable.page_vehicle_group_black;					
				break;
			case 2:
				normalBG = R.drawable.page_vehicle_group_blue;
				break;
			case 3:
				normalBG = R.drawable.page_vehicle_group_brown;
				break;
			case 4:
				normalBG = R.drawable.page_vehicle_group_green;
				break;
			case 5:
				normalBG = R.drawable.page_vehicle_group_grey;
				break;
			case 6:
				normalBG = R.drawable.page_vehicle_group_navy;
				break;
			case 7:
				normalBG = R.drawable.page_vehicle_group_orange;
				break;
			case 8:
				normalBG = R.drawable.page_vehicle_group_red;
				break;
			case 9:
				normalBG = R.drawable.page_vehicle_group_white;
				break;
			case 10:
				normalBG = R.drawable.page_vehicle_group_wine;
				break;
			case 11:
				normalBG = R.drawable.page_vehicle_group_yellow;
				break;
			default:
				normalBG = R.drawable.page_vehicle_group_normal;
				break;
		}
		return normalBG;
	}
	
	/**
	 * Same codes as getVehicleGroupBG, but an unknown code falls back to the black close button
	 * rather than a neutral one.
	 */
	public static int GetVehicleGroupCloseButton(int groupColor){
		int closeButton = 0;		
		
		switch(groupColor){
			case 1:
				closeButton = R.drawable.btn_vehicle_group_black_close;					
				break;
			case 2:
				closeButton = R.drawable.btn_vehicle_group_blue_close;
				break;
			case 3:
				closeButton = R.drawable.btn_vehicle_group_brown_close;
				break;
			case 4:
				closeButton = R.drawable.btn_vehicle_group_green_close;
				break;
			case 5:
				closeButton = R.drawable.btn_vehicle_group_grey_close;
				break;
			case 6:
				closeButton = R.drawable.btn_vehicle_group_navy_close;
				break;
			case 7:
				closeButton = R.drawable.btn_vehicle_group_orange_close;
				break;
			case 8:
				closeButton = R.drawable.btn_vehicle_group_red_close;
				break;
			case 9:
				closeButton = R.drawable.btn_vehicle_group_white_close;
				break;
			case 10:
				closeButton = R.drawable.btn_vehicle_group_wine_close;
				break;
			case 11:
				closeButton = R.drawable.btn_vehicle_group_yellow_close;
				break;
			default:
				closeButton = R.drawable.btn_vehicle_group_black_close;
				break;
		}
		return closeButton;
	}
	
	/**
	 * Item background for the same codes; unknown codes use the neutral item drawable.
	 */
	public static int GetVehicleGroupItemColor(int groupColor){
		int itemBG = 0;		
		
		switch(groupColor){
			case 1:
				itemBG = R.drawable.page_vehicle_group_item_black;					
				break;
			case 2:
				itemBG = R.drawable.page_vehicle_group_item_blue;
				break;
			case 3:
				itemBG = R.drawable.page_vehicle_group_item_brown;
				break;
			case 4:
				itemBG = R.drawable.page_vehicle_group_item_green;
				break;
			case 5:
				itemBG = R.drawable.page_vehicle_group_item_grey;
				break;
			case 6:
				itemBG = R.drawable.page_vehicle_group_item_navy;
				break;
			case 7:
				itemBG = R.drawable.page_vehicle_group_item_orange;
				break;
			case 8:
				itemBG = R.drawable.page_vehicle_group_item_red;
				break;
			case 9:
				itemBG = R.drawable.page_vehicle_group_item_white;
				break;
			case 10:
				itemBG = R.drawable.page_vehicle_group_item_wine;
				break;
			case 11:
				itemBG = R.drawable.page_vehicle_group_item_yellow;
				break;
			default:
				itemBG = R.drawable.page_vehicle_group_item_normal;
				break;
		}
		return itemBG;
	}
	
	/**
	 * Text colour for each group code; code 1 and unknown codes both give white, rgb(255,255,255).
	 */
	public static int GetVehicleGroupTextColor(int groupColor){
		int textColor = Color.rgb(255,255,255);		
		
		switch(groupColor){
			case 1:
				textColor = Color.rgb(255,255,255);					
				break;
			case 2:
				textColor = Color.rgb(204,255,255);
				break;
			case 3:
				textColor = Color.rgb(255,255,204);
				break;
			case 4:
				textColor = Color.rgb(0,51,0);
				break;
			case 5:
				textColor = Color.rgb(51,51,51);
				break;
			case 6:
				textColor = Color.rgb(204,204,255);
				break;
			case 7:
				textColor = Color.rgb(102,0,0);
				break;
			case 8:
				textColor = Color.rgb(51,0,0);
				break;
			case 9:
				textColor = Color.rgb(0,0,0);
				break;
			case 10:
				textColor = Color.rgb(255,153,153);
				break;
			case 11:
				textColor = Color.rgb(255,102,0);
				break;
			default:
				textColor = Color.rgb(255,255,255);
				break;
		}
		return textColor;
	}

	//////////////////////////////////////////////////////////////////////////////////////////	
	public static String getVehiclePositionStatusDisplayByEventId(Context context, int eventID) 
	{
		// Labels events 1, 18 and 19; every other event keeps the unknown label. The colour and
		// icon helpers below use the same three event IDs.
		String status = context.getString(R.string.vehicle_position_status_unknow);
		switch(eventID)
		{
		case 1:
			status = context.getString(R.string.vehicle_position_status_position);
			break;
		case 18:
			status = context.getString(R.string.vehicle_position_status_startup);
			break;
		case 19:
			status = context.getString(R.string.vehicle_position_status_shutdown);
			break;
		default:
			break;			
		}
		return status;
	}
	
	public static int getVehiclePositionStatusColorByStatusID(int eventID)
	{
		// Gray for any event other than 1, 18 and 19.
		int color = Color.GRAY; 
	
		switch(eventID){
		case 1:		
			color = Color.rgb(0,153,255);
			break;
		case 19:	
			color = Color.rgb(255,0,0);
			break;
		case 18:
			color = Color.rgb(0,153,51);
			break;
		}	
		
		return color;		
		
	}
	
	public static int getVehiclePositionIcoResIDByEventIdAndPosition(int eventID, String position,boolean isFollow, boolean useGlobalIco){
		// Picks a map marker from the event ID, an eight-point compass string (N, NE, E, SE, S,
		// SW, W, NW) and the follow flag. The starting value is also the result for unknown events
		// and for a direction matching none of the eight, even for startup or shutdown events.
		// position must be non-null for events 1, 18 and 19, except for a shutdown outside follow
		// mode with useGlobalIco false.
		int ico = R.drawable.ico_map_position_n;
		if(!isFollow)
		{
			switch(eventID){
			case 1:
				if(position.equals("E"))
					ico = R.drawable.ico_map_position_e;
				else if (position.equals("N"))
					ico = R.drawable.ico_map_position_n;
				else if(position.equals("NE"))
					ico = R.drawable.ico_map_position_ne;
				else if(position.equals("NW"))
					ico = R.drawable.ico_map_position_nw;
				else if(position.equals("S"))
					ico = R.drawable.ico_map_position_s;
				else if(position.equals("SE"))
					ico = R.drawable.ico_map_position_se;
				else if(position.equals("SW"))
					ico = R.drawable.ico_map_position_sw;
				else if(position.equals("W"))
					ico = R.drawable.ico_map_position_w;
				break;
			case 19:
				// useGlobalIco is read only here: when it is false, a shutdown outside follow mode
				// uses a single icon with no direction, and position is never examined.
				if (!useGlobalIco)
					ico = R.drawable.ico_action_shutdown;
				else if(position.equals("E"))
					ico = R.drawable.ico_map_shutdown_e;
				else if (position.equals("N"))
					ico = R.drawable.ico_map_shutdown_n;
				else if(position.equals("NE"))
					ico = R.drawable.ico_map_shutdown_ne;
				else if(position.equals("NW"))
					ico = R.drawable.ico_map_shutdown_nw;
				else if(position.equals("S"))
					ico = R.drawable.ico_map_shutdown_s;
				else if(position.equals("SE"))
					ico = R.drawable.ico_map_shutdown_se;
				else if(position.equals("SW"))
					ico = R.drawable.ico_map_shutdown_sw;
				else if(position.equals("W"))
					ico = R.drawable.ico_map_shutdown_w;				
				break;
			case 18:
				if(position.equals("E"))
					ico = R.drawable.ico_map_startup_e;
				else if (position.equals("N"))
					ico = R.drawable.ico_map_startup_n;
				else if(position.equals("NE"))
					ico = R.drawable.ico_map_startup_ne;
				else if(position.equals("NW"))
					ico = R.drawable.ico_map_startup_nw;
				else if(position.equals("S"))
					ico = R.drawable.ico_map_startup_s;
				else if(position.equals("SE"))
					ico = R.drawable.ico_map_startup_se;
				else if(position.equals("SW"))
					ico = R.drawable.ico_map_startup_sw;
				else if(position.equals("W"))
					ico = R.drawable.ico_map_startup_w;
				break;
			}
		}
		else
		{
			// Follow mode uses a separate icon set and ignores useGlobalIco, so a shutdown gets a
			// directional follow icon whenever the direction is one of the eight.
			switch(eventID){
			case 1:
				if(position.equals("E"))
					ico = R.drawable.ico_map_follow_position_e;
				else if (position.equals("N"))
					ico = R.drawable.ico_map_follow_position_n;
				else if(position.equals("NE"))
					ico = R.drawable.ico_map_follow_position_ne;
				else if(position.equals("NW"))
					ico = R.drawable.ico_map_follow_position_nw;
				else if(position.equals("S"))
					ico = R.drawable.ico_map_follow_position_s;
				else if(position.equals("SE"))
					ico = R.drawable.ico_map_follow_position_se;
				else if(position.equals("SW"))
					ico = R.drawable.ico_map_follow_position_sw;
				else if(position.equals("W"))
					ico = R.drawable.ico_map_follow_position_w;
				break;
			case 19:
				if(position.equals("E"))
					ico = R.drawable.ico_map_follow_shutdown_e;
				else if (position.equals("N"))
					ico = R.drawable.ico_map_follow_shutdown_n;
				else if(position.equals("NE"))
					ico = R.drawable.ico_map_follow_shutdown_ne;
				else if(position.equals("NW"))
					ico = R.drawable.ico_map_follow_shutdown_nw;
				else if(position.equals("S"))
					ico = R.drawable.ico_map_follow_shutdown_s;
				else if(position.equals("SE"))
					ico = R.drawable.ico_map_follow_shutdown_se;
				else if(position.equals("SW"))
					ico = R.drawable.ico_map_follow_shutdown_sw;
				else if(position.equals("W"))
					ico = R.drawable.ico_map_follow_shutdown_w;
				break;
			case 18:
				if(position.equals("E"))
					ico = R.drawable.ico_map_follow_startup_e;
				else if (position.equals("N"))
					ico = R.drawable.ico_map_follow_startup_n;
				else if(position.equals("NE"))
					ico = R.drawable.ico_map_follow_startup_ne;
				else if(position.equals("NW"))
					ico = R.drawable.ico_map_follow_startup_nw;
				else if(position.equals("S"))
					ico = R.drawable.ico_map_follow_startup_s;
				else if(position.equals("SE"))
					ico = R.drawable.ico_map_follow_startup_se;
				else if(position.equals("SW"))
					ico = R.drawable.ico_map_follow_startup_sw;
				else if(position.equals("W"))
					ico = R.drawable.ico_map_follow_startup_w;
				break;
			}
		}	
		
		return ico;
		
	}
	
	public static int getSpeedLimitIcoResID(Context context){
		
		// Only CA and US switch to the alternate speed-limit icon; every other country code,
		// including unlisted ones, uses the UK icon.
		int speedLimitResID = R.drawable.ico_speedlimit_uk;
		String input = CDataManager.getInstance(context).getUser().getCountryCode();
		
		if (input.equals("IE")) {
			speedLimitResID = R.drawable.ico_speedlimit_uk;
		} else if (input.equals("CA") || input.equals("US")) {
			speedLimitResID = R.drawable.ico_speedlimit;
		} else if (input.equals("UK") || input.equals("GB")) {
			speedLimitResID = R.drawable.ico_speedlimit_uk;
		} else {
			speedLimitResID = R.drawable.ico_speedlimit_uk;
		}
		
		return speedLimitResID;
	}
	
	public static int getSpeedLimitTextTop(Context context){
		
		// Vertical text offset for the speed-limit number, paired with getSpeedLimitIcoResID: 13
		// for CA and US, whose icon differs, and 6 for all others. Change both methods together
		// when adding a country.
		int textTop = 6;		
		String input = CDataManager.getInstance(context).getUser().getCountryCode();
		
		if (input.equals("IE")) {
			textTop = 6;
		} else if (input.equals("CA") || input.equals("US")) {
			textTop = 13;
		} else if (input.equals("UK") || input.equals("GB")) {
			textTop = 6;
		} else {
			textTop = 6;
		}
		
		return textTop;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// parse polygon
	public static List<CPolygonPath> parserPolygon(String polygon)
	{
		// Parses text of the form "lat,lon|lat,lon;lat,lon|...", where ';' separates paths, '|'
		// separates points and ',' separates latitude from longitude. Example: "1.5,2.5|3,4;"
		// gives one path with the points (1.5, 2.5) and (3, 4), because split drops the trailing
		// empty piece.
		String[] paths = polygon.split(";");
		List<CPolygonPath> polygonPaths = new ArrayList<CPolygonPath>();
		
		for(String path : paths)
		{
			// Empty pieces, such as one before a leading ';' or between doubled separators, are
			// skipped rather than turned into empty paths.
			if(!path.equals(""))
			{
				// The pipe is escaped because split takes a regular expression, where a bare '|'
				// means alternation, matches the empty string and would split between every
				// character.
				String[] points = path.split("\\|");
				CPolygonPath polygonPath = new CPolygonPath();
				List<CPolygonPoint> polygonPoints = new ArrayList<CPolygonPoint>();	

				for(String point : points)
				{
					if(!point.equals(""))
					{
						String[] lanlon = point.split(",");							
							
						// Points without exactly two comma-separated fields are dropped silently.
						// A field that is not a number makes parseDouble throw
						// NumberFormatException, which aborts the whole parse.
						if(lanlon.length == 2)
						{
							CPolygonPoint polygonPoint = new CPolygonPoint();
							polygonPoint.setLatitude(Double.parseDouble(lanlon[0]));
							polygonPoint.setLongitude(Double.parseDouble(lanlon[1]));
							polygonPoints.add(polygonPoint);				
						}	
					}
				}					
				// A path whose points were all dropped is still added, with an empty point list.
				polygonPath.setPolygonPoints(polygonPoints);
				polygonPaths.add(polygonPath);
			}
		}		
				
		return polygonPaths;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static String getAlertTypeDisplay(Context context, int alertType){
		
		// Alert types 1 to 9 map to labels; anything else returns an empty string.
		String type = "";
		
		switch(alertType){
		case 1:
			type = context.getString(R.string.alert_type_poi_entry);
			break;
		case 2:
			type = context.getString(R.string.alert_type_speed);
			break;
		case 3:
			type = context.getString(R.string.alert_type_poi_exit);
			break;
		case 4:
			type = context.getString(R.string.alert_type_poi_duration);
			break;
		case 5:
			type = context.getString(R.string.alert_type_veh_act);
			break;
		case 6:
			type = context.getString(R.string.alert_type_idling);
			break;
		case 7:
			type = context.getString(R.string.alert_type_panic);
			break;
		case 8:
			type = context.getString(R.string.alert_type_pto_act);
			break;
		case 9:
			type = context.getString(R.string.alert_type_fleet_status);
			break;
		}
		
		return type;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// fleet status alert
	public static String getFleetStatusAlertVehicleStatusDisplayByEventId(Context context, int eventID) 
	{
		// Same labels as the vehicle position helpers, but fleet-status alerts report startup as
		// 122 and shutdown as 123 instead of 18 and 19; event 1 is shared.
		String status = context.getString(R.string.vehicle_position_status_unknow);
		switch(eventID)
		{
		case 1:
			status = context.getString(R.string.vehicle_position_status_position);
			break;
		case 122:
			status = context.getString(R.string.vehicle_position_status_startup);
			break;
		case 123:
			status = context.getString(R.string.vehicle_position_status_shutdown);
			break;
		default:
			break;			
		}
		return status;
	}
	
	public static int getFleetStatusAlertVehicleStatusColorByStatusID(int eventID)
	{
		// Startup 122 and shutdown 123 get the same colours as events 18 and 19 in
		// getVehiclePositionStatusColorByStatusID.
		int color = Color.GRAY; 
	
		switch(eventID){
		case 1:		
			color = Color.rgb(0,153,255);
			break;
		case 122:
			color = Color.rgb(0,153,51);
			break;
		case 123:	
			color = Color.rgb(255,0,0);
			break;
		}	
		
		return color;		
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static int GetAlertTypeIcoResID(int alertType){

		// The default also serves type 4, which getAlertTypeDisplay labels but which has no case
		// here, and every unknown type.
		int alertIcoResID = R.drawable.ico_alert_vehicleactivity;
		
		switch(alertType){
			case 1:
				alertIcoResID = R.drawable.ico_alert_poientry;
				break;	
			case 3:
				alertIcoResID = R.drawable.ico_alert_poiexit;
				break;
			case 2:
				alertIcoResID = R.drawable.ico_alert_speeding;
				break;
			case 5:
				alertIcoResID = R.drawable.ico_alert_vehicleactivity;
				break;
			case 6:
				alertIcoResID = R.drawable.ico_alert_idling;
				break;
			case 7:
				alertIcoResID = R.drawable.ico_alert_panic;
				break;
			case 9:
				alertIcoResID = R.drawable.ico_alert_fleetstatus;
				break;
			case 8:
				alertIcoResID = R.drawable.ico_alert_pto;
				break;
		}
		
		return alertIcoResID;
		
	}
	//////////////////////////////////////////////////////////////////////////////////////////
	public static int GetPOITypeMapIcoResID(int poiType)
	{
		// POI types 6, 8 and 12 to 17 have map icons; type 17 and unknown types both get the plain
		// pin. GetPOITypeDisplay and GetPOITypeIcoResID use the same set of types.
		int icoResID = R.drawable.ico_map_poi_pin;
		
		switch(poiType)
		{
		case 6:				
			icoResID = R.drawable.ico_map_poi_depot;
			break;
		case 8:
			icoResID = R.drawable.ico_map_poi_filling;
			break;
		case 16:
			icoResID = R.drawable.ico_map_poi_restaurant;
			break;		
		case 15:	
			icoResID = R.drawable.ico_map_poi_company;
			break;
		case 12:
			icoResID = R.drawable.ico_map_poi_residential;
			break;
		case 13:
			icoResID = R.drawable.ico_map_poi_area;
			break;
		case 14:
			icoResID = R.drawable.ico_map_poi_client;
			break;
		case 17:
			icoResID = R.drawable.ico_map_poi_pin;		
			break;
		}		
		
		return icoResID;		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static String GetPOITypeDisplay(Context context, int poiType)
	{
		// Unknown types return an empty string. GetPOITypeByDisplay reverses this mapping by
		// comparing against each of these labels.
		String poiTypeDisplay = "";
		
		switch(poiType)
		{
		case 6:
			poiTypeDisplay = context.getString(R.string.poi_type_depot);			
			break;
		case 8:		
			poiTypeDisplay = context.getString(R.string.poi_type_filling_station);			
			break;
		case 16:
			poiTypeDisplay = context.getString(R.string.poi_type_restaurant);			
			break;		
		case 15:	
			poiTypeDisplay = context.getString(R.string.poi_type_poi_company);				
			break;
		case 12:	
			poiTypeDisplay = context.getString(R.string.poi_type_residential);			
			break;
		case 13:			
			poiTypeDisplay = context.getString(R.string.poi_type_barred_location);
			break;
		case 14:		
			poiTypeDisplay = context.getString(R.string.poi_type_client);
			break;
		case 17:	
			poiTypeDisplay = context.getString(R.string.poi_type_location);
			break;
		}		
		
		return poiTypeDisplay;		
	}	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static int GetPOITypeIcoResID(int poiType)
	{
		// List icons for the same POI types as GetPOITypeMapIcoResID, with the plain pin as the
		// fallback.
		int icoResID = R.drawable.ico_poi_pin;
		
		switch(poiType)
		{
		case 6:				
			icoResID = R.drawable.ico_poi_depot;
			break;
		case 8:
			icoResID = R.drawable.ico_poi_filling;
			break;
		case 16:
			icoResID = R.drawable.ico_poi_restaurant;
			break;		
		case 15:	
			icoResID = R.drawable.ico_poi_company;
			break;
		case 12:
			icoResID = R.drawable.ico_poi_residential;
			break;
		case 13:
			icoResID = R.drawable.ico_poi_area;
			break;
		case 14:
			icoResID = R.drawable.ico_poi_client;
			break;
		case 17:
			icoResID = R.drawable.ico_poi_pin;		
			break;
		}		
		
		return icoResID;		
	}	
	
	public static int GetPOITypeByDisplay(Context context , String typeDisplayString)
	{
		// Reverse lookup: calls GetPOITypeDisplay for each known type in turn and returns the
		// first type whose label equals typeDisplayString. No match falls back to 6, and if two
		// types ever shared a label, the one tested first would win. A new POI type must be added
		// to this chain as well.
		int poiType = 6;
		
		if(typeDisplayString.equals(GetPOITypeDisplay(context,6)))
			poiType = 6;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,8)))
			poiType = 8;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,12)))
			poiType = 12;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,13)))
			poiType = 13;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,14)))
			poiType = 14;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,15)))
			poiType = 15;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,16)))
			poiType = 16;
		else if(typeDisplayString.equals(GetPOITypeDisplay(context,17)))
			poiType = 17;
	
		return poiType;		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static String GetReportPeriodDisplay(Context context,int ScoreCardJourneyPeriod)
	{
		// Period 3 shows the last five working days, 2 the last week, and any other value the last
		// 24 hours.
		String scDisplay = context.getString( R.string.page_report_period_last_24_hours);
		if(ScoreCardJourneyPeriod == 3)
			scDisplay = context.getString( R.string.page_report_period_last_5_working_days);
		else if(ScoreCardJourneyPeriod == 2)
			scDisplay = context.getString( R.string.page_report_period_last_week);

		return scDisplay;
	}
	
	public static String GetReportPeriodIncludeWeekend(int ScoreCardJourneyPeriod)
	{
		// Returns the text flag "0" only for period 3, the working-days period, and "1" for every
		// other period, matching the labels chosen in GetReportPeriodDisplay.
		String weekend = "1";
		if(ScoreCardJourneyPeriod == 3)
			weekend = "0";

		return weekend;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static int GetSummaryReportIcoResID(String type){
		
		// Matches "User", "Area" and "Company" case-sensitively; "User" and any other text get the
		// user icon. A null type throws.
		int summaryReportResID = R.drawable.ico_report_user;
		
		if(type.equals("User"))
			summaryReportResID = R.drawable.ico_report_user;
		else if (type.equals("Area"))
			summaryReportResID = R.drawable.ico_report_area;
		else if (type.equals("Company"))
			summaryReportResID = R.drawable.ico_report_company;
		
		return summaryReportResID;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static String GetScoreCardRankDisplay(Context context,int rank){
		
		// Rank 0 gets the resource word without a number. Otherwise the teen check on rank % 100
		// runs before the last-digit checks, so 11, 12 and 13 take "th": 111 gives 111th and 112
		// gives 112th, while 21 gives 21st and 22 gives 22nd. Negative ranks give negative
		// remainders in Java, so they always fall through to "th".
		String rankDisplay = "";
		
		if (rank == 0) {
			rankDisplay = context.getString(R.string.page_vehicle_report_first);
		} 
		else if ((rank%100) == 11) {
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_th);
		} 
		else if ((rank % 100) == 12) {
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_th);
		} 
		else if ((rank % 100) == 13){
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_th);
		}
		else if((rank % 10) == 1) {
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_st);
		}
		else if (( rank % 10) == 2) {
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_nd);
		}
		else if ((rank%10) == 3) {
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_rd);
		}
		else {
			rankDisplay = String.valueOf(rank) + context.getString(R.string.page_vehicle_report_th);
		}
		
		return rankDisplay;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public static void sendAlertNotify(Application application, Context context, int untConfirmedAlertCount) {	
		
		// A fixed notification ID makes each new alert notification replace the previous one
		// instead of adding another entry.
		int ALERT_NOTIF_ID = 999;
		
		try{
			// Everything, including the cast of application to AppUIShareData, runs inside this
			// try. Any failure is logged and swallowed, so callers never see an exception and may
			// end up with no notification.
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			int icon = R.drawable.icon;
			String title =  context.getString(R.string.notify_alert_title);	
			String text = context.getString(R.string.notify_alert_text);
			// The resource text carries an [N] placeholder, which is replaced here by the
			// unconfirmed alert count.
			text = text.replace("[N]", String.valueOf(untConfirmedAlertCount));
			
			//set default
			((AppUIShareData)application).setAlertSearchKeyword("");
			((AppUIShareData)application).setAlertType(-1);
			((AppUIShareData)application).setAlertFirstPosition(-1);
			((AppUIShareData)application).setAlertFirstTop(0);	
			((AppUIShareData)application).setIsAlertFromHome(true);
			
			// The shared alert-list settings were reset just above, before the steps most likely
			// to fail, so they stay reset even if building or posting the notification throws.
			Notification n  = new Notification(icon, title, System.currentTimeMillis());
			Intent intent = new Intent(context, AtvAlert.class);
			
			// Request code 0 and flags 0: the pending intent opens AtvAlert when the notification
			// is tapped.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
			n.setLatestEventInfo(context, title, text, pIntent);
			// DEFAULT_ALL applies the system default sound, vibration and lights.
			n.defaults = Notification.DEFAULT_ALL;
			
			nm.notify(ALERT_NOTIF_ID, n);		

		}catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
        }	
	}
	
	/**
	 * Same as sendAlertNotify, including notification ID 999, so each call replaces the other
	 * method's notification. It also appends the panic count to the text when that count is
	 * non-zero. Example: 3 alerts and 1 panic give the template with [N] set to 3, followed by "
	 * (", the panic label and ": 1)".
	 */
	public static void sendAlertNotifyWithPanic(Application application, Context context, int untConfirmedAlertCount, int untConfirmedPanicCount) {	
		
		int ALERT_NOTIF_ID = 999;
		
		try{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			int icon = R.drawable.icon;
			String title =  context.getString(R.string.notify_alert_title);	
			String text = context.getString(R.string.notify_alert_text);
			text = text.replace("[N]", String.valueOf(untConfirmedAlertCount));
			if (untConfirmedPanicCount != 0) {
				text = text + " (" + context.getString(R.string.alert_type_panic) + ": " + untConfirmedPanicCount + ")";
			}
			
			//set default
			((AppUIShareData)application).setAlertSearchKeyword("");
			((AppUIShareData)application).setAlertType(-1);
			((AppUIShareData)application).setAlertFirstPosition(-1);
			((AppUIShareData)application).setAlertFirstTop(0);		
			((AppUIShareData)application).setIsAlertFromHome(true);		
			
			Notification n  = new Notification(icon, title, System.currentTimeMillis());
			Intent intent = new Intent(context, AtvAlert.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
			n.setLatestEventInfo(context, title, text, pIntent);
			n.defaults = Notification.DEFAULT_ALL;
			
			nm.notify(ALERT_NOTIF_ID, n);		

		}catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
        }	
	}
	
	public static void clearAlertNotify(Context context) {	
		
		try{
			// cancelAll removes every notification this app has posted, not only the alert
			// notification with ID 999.
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}catch (Exception e) {
			CLogger.getInstance(context).logError("Exception caught", e);
        }		
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public static int GetSpeedBallImageNameForSpeed(Context context, float speed) {
		
		// Returns a history speed-band drawable, or -1 for no icon. It converts the speed with the
		// user's factor, then picks the band table from the unit (exactly "mph" or anything else)
		// and the company's SpeedThresholds (1 or 0). Example: a non-mph unit, SpeedThresholds 1
		// and a converted 135 give the medium icon, since 130 <= 135 < 145.
		CDataManager manager = CDataManager.getInstance(context);	
		CCompanyParameters parameters = manager.getCompanyParameters();	
		
		// Callers must treat -1 as no icon; it is not a valid resource ID.
		if (parameters == null) {			
			return -1;
		}		
			
		// speed Threshold
		String unit = CDataManager.getInstance(context).getUser().getSpeedUnit().toLowerCase();				

		float speedTrans = speed * CDataManager.getInstance(context).getUser().getKm2Mile();
	
		if (unit.equals("mph")) {
			// For mph with SpeedThresholds 1, the bands are 70 to 80 low, 80 to 90 medium, and 90
			// and up high, each lower edge inclusive.
			if (manager.getCompanyParameters().SpeedThresholds == 1) {
				if (speedTrans < 70) {
					return -1;
				} else if (speedTrans >= 70 && speedTrans < 80) {
					return R.drawable.ico_page_history_info_speed_low;
				} else if (speedTrans >= 80 && speedTrans < 90) {
					return R.drawable.ico_page_history_info_speed_medium;
				} else if (speedTrans >= 90) {
					return R.drawable.ico_page_history_info_speed_high;
				} else {
					// A NaN speed fails every comparison and lands in this final else.
					return -1;
				}
			} else if (manager.getCompanyParameters().SpeedThresholds == 0) {
				// For mph with SpeedThresholds 0, the lower bands start at 50, 60 and 70.
				if (speedTrans < 50) {
					return -1;
				} else if (speedTrans >= 50 && speedTrans < 60) {
					return R.drawable.ico_page_history_info_speed_low;
				} else if (speedTrans >= 60 && speedTrans < 70) {
					return R.drawable.ico_page_history_info_speed_medium;
				} else if (speedTrans >= 70) {					
					return R.drawable.ico_page_history_info_speed_high;
				} else {
					return -1;
				}
			}
			
		} else {
			// For other units with SpeedThresholds 1, the bands start at 110, 130 and 145, the
			// same values as the high-speed threshold labels.
			if (manager.getCompanyParameters().SpeedThresholds == 1) {
				if (speedTrans < 110) {
					return -1;
				} else if (speedTrans >= 110 && speedTrans < 130) {
					return R.drawable.ico_page_history_info_speed_low;
				} else if (speedTrans >= 130 && speedTrans < 145) {
					return R.drawable.ico_page_history_info_speed_medium;
				} else if (speedTrans >= 145) {
					return R.drawable.ico_page_history_info_speed_high;
				} else {
					return -1;
				}
			} else if (manager.getCompanyParameters().SpeedThresholds == 0) {
				// For other units with SpeedThresholds 0, the bands start at 80, 95 and 110, the
				// same values as the low-speed threshold labels.
				if (speedTrans < 80) {
					return -1;
				} else if (speedTrans >= 80 && speedTrans < 95) {
					return R.drawable.ico_page_history_info_speed_low;
				} else if (speedTrans >= 95 && speedTrans < 110) {
					return R.drawable.ico_page_history_info_speed_medium;
				} else if (speedTrans >= 110) {					
					return R.drawable.ico_page_history_info_speed_high;
				} else {
					return -1;
				}
			}
		}

		// Reached only when SpeedThresholds is neither 0 nor 1.
		return -1;
	}
	
	/**
	 * True only for an event-1 position with a speed above 16.1 and up to 300 inclusive, and a GPS
	 * fix value of exactly 3; all four conditions must hold. Example: a speed of exactly 16.1 is
	 * rejected, while 300.0 is accepted.
	 */
	public static boolean needToResolveInrixData(CPosition position) {
		return position.getEvent() == 1 &&
				position.getSpeed() > 16.1 &&
				position.getSpeed() <= 300.0f &&
				position.getGpsFix() == 3;
	}
}

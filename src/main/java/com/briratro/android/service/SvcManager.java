/*
 * Provides one shared object that turns app requests into XML web service calls and turns the
 * replies into model objects. Each network method first asks the device info manager whether the
 * device is connected. It then builds a URL from the data manager's service URL plus a path and
 * query, sends it through a RESTClient, and hands the body of a 200 reply to a matching Prs
 * parser. For most calls, a reply whose auth status is false triggers a secure logout, and a reply
 * flagged must-upgrade triggers a forced-upgrade logout. In those cases, and on any failure or
 * exception, the method returns null, false or -1 instead of throwing. The builder methods produce
 * the XML request bodies and pass free text through escapeXml; several calls read the current user
 * from the data manager, so they expect one to be held there.
 */
package com.briratro.android.service;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CCompanyParameters;
import com.briratro.android.data.model.CFleetStatusAlertDetail;
import com.briratro.android.data.model.CInrixSpeeds;
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CJourneyReport;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CReportItemAverageSpeed;
import com.briratro.android.data.model.CReportItemDistanceTravelled;
import com.briratro.android.data.model.CReportItemEngineOnOff;
import com.briratro.android.data.model.CReportItemHighSpeed;
import com.briratro.android.data.model.CReportItemNoOfStops;
import com.briratro.android.data.model.CReportItemSpeedSeverityAndViolations;
import com.briratro.android.data.model.CReportItemVehicleIdling;
import com.briratro.android.data.model.CSummaryReport;
import com.briratro.android.data.model.CSummaryReportUser;
import com.briratro.android.data.model.CUser;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleGroup;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.parser.PrsAlerts;
import com.briratro.android.service.parser.PrsBoolean;
import com.briratro.android.service.parser.PrsCompanyParameters;
import com.briratro.android.service.parser.PrsFleetStatusAlertDetails;
import com.briratro.android.service.parser.PrsInrixSpeeds;
import com.briratro.android.service.parser.PrsInteger;
import com.briratro.android.service.parser.PrsJourneyReport;
import com.briratro.android.service.parser.PrsJourneys;
import com.briratro.android.service.parser.PrsPostions;
import com.briratro.android.service.parser.PrsScoreCardAverageSpeed;
import com.briratro.android.service.parser.PrsScoreCardDistance;
import com.briratro.android.service.parser.PrsScoreCardEngine;
import com.briratro.android.service.parser.PrsScoreCardHighSpeed;
import com.briratro.android.service.parser.PrsScoreCardIdling;
import com.briratro.android.service.parser.PrsScoreCardSpeedSeverityAndViolations;
import com.briratro.android.service.parser.PrsScoreCardStops;
import com.briratro.android.service.parser.PrsString;
import com.briratro.android.service.parser.PrsSummaryReport;
import com.briratro.android.service.parser.PrsSummaryReportUsers;
import com.briratro.android.service.parser.PrsUser;
import com.briratro.android.service.parser.PrsVehicleGroups;
import com.briratro.android.service.parser.PrsVehicles;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.MiscUtilities;
import com.briratro.android.utility.constants.Constants;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SvcManager {

	/**
	 * Created by the first getInstance call and then handed to every later caller for the life of
	 * the process.
	 */
	private static SvcManager instance = null;
	
	/**
	 * Every failure in this class is logged here and then swallowed, so callers see only the null,
	 * false or -1 return value.
	 */
	private ILogger logger = null;
	/**
	 * Context passed to every parser, date helper and logger. It is the one given to the first
	 * getInstance call.
	 */
	private Context context = null;
	/**
	 * Supplies the service and login URLs, the current user, the app version name and the unique
	 * device id. It also performs the logouts that follow an auth failure or a forced upgrade.
	 */
	private CDataManager dataManager = null;
	/**
	 * Each network method tests isDeviceConnected on this first and returns its failure value
	 * without sending anything when the device is offline.
	 */
	private CDeviceInfoManager deviceInfoManager = null;
	
	/**
	 * Client shared by most requests. The scorecard methods create a separate RESTClient for each
	 * call instead of using this one.
	 */
	private RESTClient restClient = null;
	
	/**
	 * Private, so getInstance is the only way to get an object. The logger, data manager and
	 * device info manager are fetched through their own getInstance calls with the same context.
	 */
	private SvcManager(Context _context) {
		context = _context;
		logger = CLogger.getInstance(_context);		
		dataManager = CDataManager.getInstance(context);
		deviceInfoManager = CDeviceInfoManager.getInstance(context);
		restClient = new RESTClient(context);
	}
	
	/**
	 * Builds the instance only while none exists. Later calls return that same object and ignore
	 * their context argument.
	 */
	public static SvcManager getInstance(Context _context) {
		if (instance == null) {
			instance = new SvcManager(_context);
		}
		return instance;
	}
	
	/**
	 * Builds the body that getJourneyDetail posts. Start and stop arrive as UTC dates and are
	 * shifted to the device's local calendar, then written as XSD local dates. Duration, distance
	 * and idling are written with String.valueOf, so a duration of 600 becomes <dur>600</dur>. The
	 * finished text is <journey> wrapping start, stop, dur, dst and idl.
	 */
	public String journeyToXmlString(CJourney journey) {
    	String journeyXml = "";

		String startXmlElement = "";
		String stopXmlElement = "";
		String durationXmlElement = "";
		String idlingXmlElement = "";
		String distanceXmlElement = "";

		String journeyXmlElements = "";
		
		String rootOpen = "<journey>";
		String rootClose = "</journey>";

		Calendar cal;

		//convert the UTC start and stop times to local dates
		cal = DateUtils.utcDateToLocalCalendar(context, journey.getStartTime());
		// The same Calendar variable is reused for the stop time, so each timestamp must be
		// formatted before cal is reassigned.
		String timeStamp = DateUtils.calendarToXsdLocalDateAsString(cal);
		startXmlElement = "<start>" + timeStamp + "</start>";
		
		cal = DateUtils.utcDateToLocalCalendar(context, journey.getStopTime());
		timeStamp = DateUtils.calendarToXsdLocalDateAsString(cal);
		stopXmlElement = "<stop>" + timeStamp + "</stop>";
		
		//we can pass these values untouched
		durationXmlElement = "<dur>" + String.valueOf(journey.getDuration() ) + "</dur>";
		distanceXmlElement = "<dst>" + String.valueOf(journey.getDistance()) + "</dst>";
		idlingXmlElement = "<idl>" + String.valueOf(journey.getIdling()) + "</idl>";

		// The order of this concatenation fixes the order of the child elements in the body:
		// start, stop, dur, dst, idl.
		journeyXmlElements = startXmlElement + 
							 stopXmlElement +	
							 durationXmlElement +
							 distanceXmlElement +
							 idlingXmlElement;
	
		journeyXml = rootOpen + journeyXmlElements + rootClose;

		return journeyXml;
	}
	
	/**
	 * Wraps one escaped value in the serialization string element. For example "a&b" becomes
	 * <string xmlns="...">a&amp;b</string>.
	 */
	public String toXmlString(String inputString) {
		String rootOpen = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">";
		String rootClose = "</string>";

		return rootOpen + escapeXml(inputString) + rootClose;
	}
	
	/**
	 * Replaces the five XML special characters with entities and copies every other character
	 * unchanged. For example "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". String.valueOf
	 * turns a null value into the text "null".
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		// Sized to the input length as a starting capacity. Each entity is longer than the
		// character it replaces, and the builder grows as needed.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only these five characters change. Every other character, including line breaks and
			// control characters, is copied as it is.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds the body for addPoi inside a Poi root that declares the i prefix used by the nil
	 * marker further down. Name, address, contact name, contact number and note go through
	 * escapeXml, so a name of A&B Depot is sent as A&amp;B Depot. Id, latitude, longitude and type
	 * are concatenated as they are. A null text field is sent as the word null, because escapeXml
	 * uses String.valueOf.
	 */
	public String poiToXmlString(CPoi poi){
		String id = "<id>" + poi.getId() + "</id>";
		String latitude = "<lt>" + poi.getLatitude() + "</lt>";
		String longitude = "<ln>" + poi.getLongitude() + "</ln>";
		String type = "<id>" + poi.getPoiType() + "</id>";
		String name = "<name>" + escapeXml(poi.getName()) + "</name>";
		String address = "<addr>" + escapeXml(poi.getAddress()) + "</addr>";
		String contactName = "<cname>" + escapeXml(poi.getContactName()) + "</cname>";
		String contactNumber = "<cnum>" + escapeXml(poi.getContactNumber()) + "</cnum>";
		// extid is always sent empty, whatever the POI holds.
		String extid = "<extid></extid>";
		String note = "<note>" + escapeXml(poi.getNote()) + "</note>";

		// The i prefix declared on this root is needed by the i:nil attribute written inside the
		// type element below.
		String rootOpen = "<Poi xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">";
		
		String rootClose = "</Poi>";
		

		// The type string is wrapped in an outer type element together with an empty na child
		// marked i:nil. The elements appear in the order of this concatenation, from id through
		// note.
		String xmlResult = 	rootOpen + id + latitude + longitude + "<type>" + type + "<na i:nil=\"true\"/></type>" + name + address + contactName + contactNumber + extid + note + rootClose;
		
		return(xmlResult);
	}
		
	/**
	 * Builds the DevPushReg body for registerForPushNotifications. The registration id's UTF-8
	 * bytes go through MiscUtilities.convertToHex and are sent as devid. The body also carries the
	 * current user's biscuit and a fixed devtype of 1. A null or empty registration id skips all
	 * of this and yields an empty string.
	 */
	private String generatePushRegistrationPostBody(String registrationId) {
		StringBuilder sb = new StringBuilder("");
		String deviceId = "";
		
		if(registrationId != null && registrationId.length() > 0){
			try {
				// The hex conversion runs before anything is appended, so an encoding failure
				// leaves the builder empty.
				deviceId = MiscUtilities.convertToHex(registrationId.getBytes("UTF8"));
				sb.append("<DevPushReg>");
				// Throws if the data manager holds no user. The catch below then turns the whole
				// body into an empty string.
				sb.append("<biscuit>" + dataManager.getUser().getBiscuit() + "</biscuit>");
				sb.append("<devid>" + deviceId + "</devid>");
				sb.append("<devtype>1</devtype>");
				sb.append("</DevPushReg>");
		
			} catch (Exception err) {
				logger.logError("Exception caught", err);
				// Clearing the builder makes any failure, such as a missing user, return an empty
				// string rather than a half-built body.
				sb.setLength(0);
			}
		}

		return sb.toString();
	}
	
	/**
	 * Sends a loginreq body built by buildXmlLoginRequest to the URL the data manager gives for
	 * the chosen region, and parses a 200 reply into a user. This uses doPostXml rather than the
	 * secure-URL methods used by the later calls. It also does not check the auth status or the
	 * upgrade flag. Returns null when offline, when the post fails or returns another status, or
	 * when anything throws.
	 */
	public CUser login(String username, String password, int loginRegion) {
		CUser user = null;
		
		try {
			if (CDeviceInfoManager.getInstance(context).isDeviceConnected()) {
				//create login request xml body
				String bodyXml = buildXmlLoginRequest(username, password);
				
				//get service url for login
				String postUrl = dataManager.getLoginServiceUrl(loginRegion);
								
				//do post and get back result
				XMLResponse result = restClient.doPostXml(postUrl, bodyXml);				

				//parse xml response and populate User object	
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
						user = new PrsUser(context).parse(result.getResponseBody());
					}
				else{
					//user stays null and login fails
					logger.logError("Post to url failed - " + postUrl);
				}
			}
		} 
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			// Resetting to null here means a parser exception after a partial assignment still
			// reports a failed login.
			user = null;
		}
		
		return user;
	}
	
	
	/**
	 * Builds the loginreq body. Login, pwd and devinfo are escaped, and clver carries the app
	 * version name from the data manager. devinfo is one line naming the app version, Android
	 * release, SDK value and device id, each in square brackets after its key.
	 */
	private String buildXmlLoginRequest(String login, String password) {
		
		String spriteVersionName = dataManager.getSpriteVersionName();
		// The device id slot is filled only when the telephony service exists and returns a
		// non-empty id. A missing service or a null or empty id puts device_id=[N/A] in the text
		// instead, and the rest of the line stays the same.
		String deviceInfo = "";
		
		// get TelephonyManager of device
		TelephonyManager telephonyManager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));

		// check retrieved TelephonyManager and device id
		if ((null != telephonyManager) && (telephonyManager.getDeviceId() != null) && (false == telephonyManager.getDeviceId().equalsIgnoreCase(""))) 
		{
			// nominal retrieval
			deviceInfo = String.format("Android - sprite_version=[%s] android_release=[%s] android_sdk=[%s] device_id=[%s]", spriteVersionName, Build.VERSION.RELEASE, Build.VERSION.SDK, telephonyManager.getDeviceId()); 
		} 
		else 
		{
			// abnormal retrieval
			deviceInfo = String.format("Android - sprite_version=[%s] android_release=[%s] android_sdk=[%s] device_id=[%s]", spriteVersionName, Build.VERSION.RELEASE, Build.VERSION.SDK, "N/A"); 
		}
				
		
		// Escaping keeps a password containing < or & from breaking the body; for example a&b is
		// sent as a&amp;b.
		String loginElement = "<login>" + escapeXml(login) + "</login>";
		String passwordElement = "<pwd>" + escapeXml(password) + "</pwd>";
		String deviceInfoElement = "<devinfo>" + escapeXml(deviceInfo) + "</devinfo>";
		String clientVersionElement = "<clver>" + spriteVersionName + "</clver>";

		String rootOpen = "<loginreq>";
		String rootClose = "</loginreq>";
		
		// The children follow the order login, pwd, devinfo, clver inside the loginreq root.
		String bodyXml = rootOpen + loginElement + passwordElement + deviceInfoElement + clientVersionElement + rootClose;

		return bodyXml;
	}
	
	//get up to n alerts for the time range specified
	public List<CAlert> getAlerts(String timeRangeCode, int maxCount) {
		// Fetches alerts from alts/max. The time range code goes in d and maxCount in n, so a
		// maxCount of 20 ends the query with &n=20. Both values are placed in the query as given,
		// with no URL encoding. Returns the parsed list, or null when offline, on a failed or
		// non-200 reply, after an auth or upgrade logout, or on an exception.
		List<CAlert> alerts = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/alts/max?d=%s&n=%d", dataManager.getServiceUrl(), timeRangeCode, maxCount);
								
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate alerts
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					// Auth status is checked before the upgrade flag, so a reply that fails auth
					// and also demands an upgrade leads only to the secure logout. This ordering
					// is the same in every secure call below.
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//alerts will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						alerts = new PrsAlerts(context).parse(result.getResponseBody());	
					} 
				}
				else{
					//alerts will be null
					logger.logError("SvcManager.GetAlerts Get from url failed - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			alerts = null;
		}				
		return alerts;
	}

	//returns -1 on error
	public int getUnconfirmedAlertsCount() {
		// Starts at -1, so being offline, an auth or upgrade logout and a failed reply all return
		// -1. Only a parsed reply replaces it, which lets callers tell a real count of 0 from a
		// failure.
		int unconfirmedAlertsCount = -1;
		try {
			if (deviceInfoManager.isDeviceConnected()) {

				// The count request carries no query, so the server decides which alerts are
				// unconfirmed.
				String url = String.format("%s/alts/countuncnf", dataManager.getServiceUrl());
				
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and read the count
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						unconfirmedAlertsCount = new PrsInteger(context).parse(result.getResponseBody());	
					} 
				}
				else{
					//unconfirmedAlertsCount stays at default (-1)
					logger.logError("SvcManager.getUnconfirmedAlertsCount Get from url failed - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			// Set back to -1 so that an exception thrown after a partial parse still reports a
			// failure rather than a count.
			unconfirmedAlertsCount = -1;
		}				
		return unconfirmedAlertsCount;
	}
	
	
	
	/*
	 * get detailed information about fleet status alert
	 */
	public List<CFleetStatusAlertDetail> getFleetStatusAlertDetails(CAlert alertObject) {
		
		// Requests the details of one fleet status alert from alts/stdtl. The alert is identified
		// by its timestamp as a UTC time stamp in at, its alert id in id and its rule id in rid. A
		// null alert throws inside the try, so it returns null like any other failure.
		List<CFleetStatusAlertDetail> alertDetails = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				// DateUtils.dateToUtcTimeStamp formats the alert time. The id values are inserted
				// with %s, so whatever their types print as is what the server receives.
				String url = String.format("%s/alts/stdtl?at=%s&id=%s&rid=%s", dataManager.getServiceUrl(), DateUtils.dateToUtcTimeStamp(alertObject.getTimestamp()), alertObject.getAlertID(), alertObject.getRuleId());
								
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate alert details
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						alertDetails = new PrsFleetStatusAlertDetails(context).parse(result.getResponseBody());
					} 
				}
				else{
					//alert details will be null
					logger.logError("SvcManager.getFleetStatusAlertDetail Get from url failed - " + url);
				}
				
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			alertDetails = null;
		}				
		return alertDetails;
	}
	
	

	//just get the vehicles for this company
	public List<CVehicle> getVehicles() {
		// Lists the company's vehicles from the vehs path with no query. Returns null when
		// offline, on a failed reply, after an auth or upgrade logout, or on an exception.
		List<CVehicle> vehicles = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				// The path is formatted in as a second %s, giving the service URL followed by
				// /vehs.
				String url = String.format("%s/%s", dataManager.getServiceUrl(), "vehs");
								
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate Vehicles object	
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//vehicles will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						vehicles = new PrsVehicles(context).parse(result.getResponseBody());	
					} 
				}
				else{
					//vehicles will be null
					logger.logError("SvcManager.GetVehicles Get from url failed - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			vehicles = null;
		}
		
		return vehicles;
	}
	
	/**
	 * Posts the ids of the given vehicles, serialized by vehicleListToXmlString, to posaddr and
	 * parses the reply into positions. poi is 1 when getPoi is true and 0 otherwise. A null list
	 * throws inside the try and yields null. An empty list still posts an ArrayOfint with no
	 * children.
	 */
	public List<CPosition> getPositions(List<CVehicle> vehicleIDList, boolean getPoi) {
		List<CPosition> positions = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/posaddr?poi=%s", dataManager.getServiceUrl(), (getPoi ? "1" : "0"));

				// Built inside the try, so a null list or a null vehicle in it ends as a logged
				// exception and a null return.
				String bodyXml = vehicleListToXmlString(vehicleIDList);
			
				//do a post, and get back result
				XMLResponse result = restClient.doPostXmlSecureUrl(url, bodyXml);	
					
				//parse xml response and populate Positions object	
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//positions will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						positions = new PrsPostions(context).parse(result.getResponseBody());
					} 
				}
				else{
					//positions will be null
					logger.logError("SvcManager.GetPositions Get from url failed - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			positions = null;
		}				
		return positions;
	}
	
	/**
	 * Fetches the journeys of one vehicle between two caller-supplied time stamps. The stamps go
	 * into st and en unchanged, not reformatted or URL-encoded here; vehicle 12 gives
	 * jrnys?v=12&st=...&en=.... Returns null on any failure, after a logout, or when offline.
	 */
	public List<CJourney> getJourneys(int vehicleID, String startTimeStamp, String endTimeStamp) {
		
		List<CJourney> histories = null;
		
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/jrnys?v=%s&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
																
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate journeys
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//journeys will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						histories = new PrsJourneys(context).parse(result.getResponseBody());
					} 
				}
				else{
					//journeys will be null
					logger.logError("SvcManager.GetHistories Get from url failed - " + url);
				}			
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			histories = null;
		}				
		return histories;
		
	}
	
	/**
	 * Fetches the positions along one journey. It posts that journey's start, stop, duration,
	 * distance and idling as XML from journeyToXmlString, with the vehicle id in the v query
	 * value. The reply is parsed by the same position parser that getPositions uses. A null
	 * journey throws inside journeyToXmlString, and the method then returns null.
	 */
	public List<CPosition> getJourneyDetail(int vehicleID, CJourney history) {
	
		List<CPosition> positions = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/jrny?v=%d", dataManager.getServiceUrl(), vehicleID);
				
				// The journey's UTC start and stop are turned into local XSD dates during this
				// call, so the device's time zone settings affect the body.
				String requestBody = journeyToXmlString(history);
			
				//do a post, and get back result
				XMLResponse result = restClient.doPostXmlSecureUrl(url, requestBody);	
					
				//parse xml response and populate Positions object	
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//positions will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						positions = new PrsPostions(context).parse(result.getResponseBody());
					} 
				}
				else{
					//positions will be null
					logger.logError("SvcManager.GetHistoryDetail Get from url failed - " + url);
				}		
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			positions = null;
		}				
		return positions;
	}
	
	
	/**
	 * Fetches the users available to the summary report from rpt/summuser. Returns null on any
	 * failure, after a logout, or when offline.
	 */
	public List<CSummaryReportUser> getSummaryReportUsers() {
		List<CSummaryReportUser> summaryReportUsers = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/rpt/summuser", dataManager.getServiceUrl());
								
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate summary report users
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//summaryReportUsers will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						summaryReportUsers = new PrsSummaryReportUsers(context).parse(result.getResponseBody());
					} 
				}
				else{
					//summaryReportUsers will be null
					logger.logError("SvcManager.getSummaryReportUsers Get from url failed - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			summaryReportUsers = null;
		}
		return summaryReportUsers;
	}
	
	/**
	 * Fetches one summary report for a user reference and a date range. All four arguments,
	 * including includeWeekends, are strings placed in u, st, en and wkn as given, with no
	 * formatting or encoding. Returns null on any failure path.
	 */
	public CSummaryReport getSummaryReport(String userReference, String fromDate, String toDate, String includeWeekends) {
		CSummaryReport summaryReport = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/rpt/summary?u=%s&st=%s&en=%s&wkn=%s", dataManager.getServiceUrl(), userReference, fromDate, toDate, includeWeekends);
								
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate summary report
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						CLogger.getInstance(context).logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//summaryReport will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						summaryReport = new PrsSummaryReport(context).parse(result.getResponseBody());
					} 
				}
				else{
					//summaryReport will be null
					logger.logError("SvcManager.getSummaryReport Get from url failed - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			summaryReport = null;
		}
		return summaryReport;
	}
	
	/**
	 * Fetches the engine on/off scorecard for one vehicle over the 24 hours up to now, with wkn
	 * fixed at 0. The end stamp is taken from the local calendar first; then the same calendar is
	 * moved back 24 hours for the start. So a call at 15:30 covers 15:30 the previous day to 15:30
	 * today. Returns null on any failure path.
	 */
	public CReportItemEngineOnOff getScoreCardEngineOnOff(int vehicleID) {
	
		CReportItemEngineOnOff scorecardEngineOnOff = null;
		
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				// The calendar is changed in place, so the end stamp must be read before this add.
				// Swapping the two steps would make start and end identical.
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				String url = String.format("%s/scard/eng?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
				
				//create client, do get and get back result
				RESTClient restClient = new RESTClient(context);
				XMLResponse result = restClient.doGetXmlSecureUrl(url);
					
				//parse xml response and populate scorecard engine object	
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//scorecardEngineOnOff will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						scorecardEngineOnOff = new PrsScoreCardEngine(context).parse(result.getResponseBody());
					} 
				}
				else{
					//scorecardEngineOnOff will be null
					logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
				}
			}
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			scorecardEngineOnOff = null;
		}
		return scorecardEngineOnOff;
	}
	
	/**
	 * Uses the same 24-hour window, wkn=0 and reply handling as getScoreCardEngineOnOff, against
	 * scard/dist, and parses the reply as distance travelled. Returns null on any failure path.
	 */
	public CReportItemDistanceTravelled getScoreCardDistanceTravelled(int vehicleID) {
	
		CReportItemDistanceTravelled scorecardItem = null;
		
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				// Moves the same calendar back after the end stamp has been read, as in the engine
				// scorecard.
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				String url = String.format("%s/scard/dist?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
			
				//create client, do get and get back result
				RESTClient restClient = new RESTClient(context);
				XMLResponse result = restClient.doGetXmlSecureUrl(url);
					
				//parse xml response and populate scorecard item
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//scorecardItem will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						scorecardItem = new PrsScoreCardDistance(context).parse(result.getResponseBody());
					} 
				}
				else{
					//scorecardItem will be null
					logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
				}
			}
		}	
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				scorecardItem = null;
		}
			
			return scorecardItem;
		}
	
	/**
	 * Uses the same 24-hour window, wkn=0 and reply handling as getScoreCardEngineOnOff, against
	 * scard/idl, and parses the reply as vehicle idling. Returns null on any failure path.
	 */
	public CReportItemVehicleIdling getScoreCardVehicleIdling(int vehicleID) {
	
		CReportItemVehicleIdling scorecardItem = null;

		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
		
				// The subtraction goes through Calendar, so a window that crosses midnight or a
				// month end still gives the correct previous-day date and time.
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
		
				String url = String.format("%s/scard/idl?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
			
				//create client, do get and get back result
				RESTClient restClient = new RESTClient(context);
				XMLResponse result = restClient.doGetXmlSecureUrl(url);
					
				//parse xml response and populate scorecard item
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//scorecardItem will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						scorecardItem = new PrsScoreCardIdling(context).parse(result.getResponseBody());
					} 
				}
				else{
					//scorecardItem will be null
					logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
				}
			}
		}	
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				scorecardItem = null;
		}
		
		return scorecardItem;
	}
	
	/**
	 * Uses the same 24-hour window, wkn=0 and reply handling as getScoreCardEngineOnOff, against
	 * scard/hspd, and parses the reply as high-speed events. Returns null on any failure path.
	 */
	public CReportItemHighSpeed getScoreCardHighSpeed(int vehicleID) {
	
		CReportItemHighSpeed scorecardItem = null;

		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				String url = String.format("%s/scard/hspd?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
			
				//create client, do get and get back result
				RESTClient restClient = new RESTClient(context);
				XMLResponse result = restClient.doGetXmlSecureUrl(url);
					
				//parse xml response and populate scorecard item
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//scorecardItem will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						scorecardItem = new PrsScoreCardHighSpeed(context).parse(result.getResponseBody());
					} 
				}
				else{
					//scorecardItem will be null
					logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
				}
			}
		}	
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				scorecardItem = null;
		}
			
			return scorecardItem;
		}
	
	/**
	 * Uses the same 24-hour window, wkn=0 and reply handling as getScoreCardEngineOnOff, against
	 * scard/stops, and parses the reply as the number of stops. Returns null on any failure path.
	 */
	public CReportItemNoOfStops getScoreCardNoOfStops(int vehicleID) {
		
		CReportItemNoOfStops scorecardItem = null;

		try {
			
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				String url = String.format("%s/scard/stops?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
			
				//create client, do get and get back result
				RESTClient restClient = new RESTClient(context);
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate scorecard item
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					// Comparing with false is the same test as the negated isAuthStatus used by
					// the other methods.
					if(result.isAuthStatus() == false) {	
					CLogger.getInstance(context).logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//scorecardItem will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						scorecardItem = new PrsScoreCardStops(context).parse(result.getResponseBody());
					}
				}
				else{
					//scorecardItem will be null
					CLogger.getInstance(context).logError("RESTClient.DoGetXML: " + url + " fail - " + url);
				}
			}
		}	
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				scorecardItem = null;
		}
			
			return scorecardItem;
		}
	
	
	/**
	 * Uses the same 24-hour window, wkn=0 and reply handling as getScoreCardEngineOnOff, against
	 * scard/spdsvr, and parses the reply as speed severity and violations. Unlike the other
	 * scorecard calls, it also sends ap.
	 */
	public CReportItemSpeedSeverityAndViolations getScoreCardSpeedSeverityAndViolations(int vehicleID) {
		
		CReportItemSpeedSeverityAndViolations scorecardItem = null;

		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
			
				// ap is the app area, the same value getPostedSpeeds sends as aa.
				String url = String.format("%s/scard/spdsvr?v=%s&wkn=0&st=%s&en=%s&ap=%d", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp, Constants.APP_AREA_SPRITE);
			
				//create client, do get and get back result
				RESTClient restClient = new RESTClient(context);
				XMLResponse result = restClient.doGetXmlSecureUrl(url);
					
				//parse xml response and populate scorecard item
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//scorecardItem will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						scorecardItem = new PrsScoreCardSpeedSeverityAndViolations(context).parse(result.getResponseBody());
					} 
				}
				else{
					//scorecardItem will be null
					logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
				}
			}
		}	
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				scorecardItem = null;
		}
			
			return scorecardItem;
		}
	
	/**
	 * Uses the same 24-hour window and reply handling as getScoreCardEngineOnOff, against
	 * scard/avgspd, and parses the reply as average speed. Unlike the other scorecard calls, it
	 * sends no request when the data manager holds no user and then returns null.
	 */
	public CReportItemAverageSpeed getScoreCardAverageSpeed(int vehicleID) {
		
		CReportItemAverageSpeed scorecardItem = null;

		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//fetching score card for the last 24 hours
				Calendar calNow = DateUtils.getLocalCalendar(context);
				String endTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);
				
				calNow.add(Calendar.HOUR_OF_DAY, -24);
				String startTimeStamp = DateUtils.getTimeStampFromCalendar(calNow);

				// Both time stamps are computed before this check, so a missing user costs only
				// the calendar work and no network call.
				if(dataManager.getUser() != null){
					String url = String.format("%s/scard/avgspd?v=%s&wkn=0&st=%s&en=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), startTimeStamp, endTimeStamp);
					
			
					//create client, do get and get back result
					RESTClient restClient = new RESTClient(context);
					XMLResponse result = restClient.doGetXmlSecureUrl(url);
						
					//parse xml response and populate scorecard item
					if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
						if(!result.isAuthStatus()) {
							logger.logError("web service authorisation has failed");
							dataManager.doSecureLogout();
							//scorecardItem will be null
						}
						else if(result.isMustUpgrade()) {
							logger.logError("client forced to upgrade");
							dataManager.doLogoutForForcedUpgrade();
						}
						else {
							scorecardItem = new PrsScoreCardAverageSpeed(context).parse(result.getResponseBody());
						} 
					}
					else{
						//scorecardItem will be null
						logger.logError("RESTClient.DoGetXML: " + url + " fail - " + url);
					}
				}
			}
		}	
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				scorecardItem = null;
		}
			
			return scorecardItem;
		}
	
	
	/**
	 * Fetches a journey report for one vehicle. The from and to dates and the weekend flag are
	 * strings inserted into st, en and wkn as given, so their format is the caller's. Returns null
	 * on any failure path.
	 */
	public CJourneyReport getJourneyReport(int vehicleID, String fromDate, String toDate, String includeWeekends) {
		
			CJourneyReport journeyReport = null;
					
			try {

				if (deviceInfoManager.isDeviceConnected()) {
					String url = String.format("%s/rpt/journey?v=%s&st=%s&en=%s&wkn=%s", dataManager.getServiceUrl(), String.valueOf(vehicleID), fromDate, toDate, includeWeekends);
					
					//do a get, and get back result
					XMLResponse result = restClient.doGetXmlSecureUrl(url);	
						
					//parse xml response and populate journey report
					if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
						if(!result.isAuthStatus()) {
							CLogger.getInstance(context).logError("web service authorisation has failed");
							dataManager.doSecureLogout();
							//journeyReport will be null
						}
						else if(result.isMustUpgrade()) {
							logger.logError("client forced to upgrade");
							dataManager.doLogoutForForcedUpgrade();
						}
						else {
							journeyReport = new PrsJourneyReport(context).parse(result.getResponseBody());
						} 
					}
					else{
						//journeyReport will be null
						logger.logError("SvcManager.getJourneyReports Get from url failed - " + url);
					}
				}
			}
			catch (Exception ex) {
				logger.logError("Exception caught", ex);
				journeyReport = null;
			}
			return(journeyReport);
		}
	
 	//====================================================AUXILIARY===========================================================
	
	public String vehicleListToXmlString(List<CVehicle> vList){
		// Serializes vehicle ids as an ArrayOfint root holding one int child per vehicle, in list
		// order. Ids 5 and 7 give <int>5</int><int>7</int> inside the root. An empty list gives
		// just the root with no children; a null list or a null vehicle throws.
		StringBuilder sb = new StringBuilder("");
		
		//open xml declaration
		sb.append("<ArrayOfint xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\" "
				+ "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
		 
		//for each list
		for(CVehicle v : vList){
			//append the vehicle string
			sb.append("<int>" + String.valueOf(v.getId()) + "</int>"); 
		}
		//append close of xml declaration
		sb.append("</ArrayOfint>");
		
		return sb.toString();
	}
	
/**
 * Lists the company's vehicle groups from the vgrps path with no query. Returns null when offline,
 * on a failed reply, after an auth or upgrade logout, or on an exception.
 */
public List<CVehicleGroup> getVehicleGroups() {
		
		List<CVehicleGroup> vehicleGroupList = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/%s", dataManager.getServiceUrl(), "vgrps");
							
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate vehicle groups
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//vehicle groups will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						vehicleGroupList = new PrsVehicleGroups(context).parse(result.getResponseBody());	
					} 
				}
				else{
					//vehicle groups will be null
					logger.logError("SvcManager.GetVehicleGroups Get from url failed - " + url);
				}
			}		
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			vehicleGroupList = null;
		}
		
		//return null or the parsed list
		return vehicleGroupList;	
	}
	
	
	/**
	 * Confirms several alerts in one post to malts/cfm and returns the parsed boolean reply.
	 * Returns false when offline, on a failed reply, after an auth or upgrade logout, or on an
	 * exception. fmAlerts is used as given, so the way it lists the alerts is set by the caller.
	 */
	public boolean confirmMultipleAlert(String fmAlerts, String comments){
		boolean confirmed = false;
		
		try {
			//check the tracker is connected
			if (deviceInfoManager.isDeviceConnected()) {

				//get the url
			String url = String.format("%s/%s", dataManager.getServiceUrl(), "malts/cfm");
								
				//create the body
				String bodyXml = toXmlString(fmAlerts + "@" + comments);
				
				//do a post, and get back result
				XMLResponse result = restClient.doPostXmlSecureUrl(url, bodyXml);	
					
				//parse xml response
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						confirmed = new PrsBoolean(context).parse(result.getResponseBody());	
					} 
				}
				else{
					logger.logError("SvcManager.ConfirmMultipleAlert POST from url failed - " + url);
				}
			}		
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			confirmed = false;
		}
		
		return confirmed;

	}
	
	/**
	 * Fetches the company's parameters from cparam with no query. Returns null when offline, on a
	 * failed reply, after an auth or upgrade logout, or on an exception.
	 */
	public CCompanyParameters getCompanyParameters() {
		CCompanyParameters companyParameters = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				String url = String.format("%s/%s", dataManager.getServiceUrl(), "cparam");
							
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and populate company parameters
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//company parameters will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						companyParameters = new PrsCompanyParameters(context).parse(result.getResponseBody());	
					} 
				}
				else{
					//company parameters will be null
					logger.logError("SvcManager.GetCompanyParameters Get from url failed - " + url);
				}
			}		
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			companyParameters = null;
		}
		
		//return null or the parsed parameters
		return companyParameters;	
	}
	
	/**
	 * Fetches a message meant for the app user, in the language of the device's default locale.
	 * Returns null when offline, on a failed reply, after an auth or upgrade logout, or on an
	 * exception.
	 */
	public String getAppUserMessage() {
		String userMessage = null;
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				Locale defaultLocale = Locale.getDefault(); 
				// getISO3Language gives the three-letter ISO 639-2 code, so an English default
				// locale sends ln=eng. It throws MissingResourceException for a language with no
				// three-letter code, and the catch then returns null.
				String localeLanguage = defaultLocale.getISO3Language(); 
				String url = String.format("%s/usr/msg?ln=%s", dataManager.getServiceUrl(), localeLanguage);
							
				//do a get, and get back result
				XMLResponse result = restClient.doGetXmlSecureUrl(url);	
					
				//parse xml response and read the message
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
						//userMessage will be null
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						userMessage = new PrsString(context).parse(result.getResponseBody());	
					} 
				}
				else{
					//userMessage will be null
					logger.logError("SvcManager.getAppUserMessage GET from url failed - " + url);
				}
			}				
			
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			userMessage = null;
		}
		
		//return Null or user message
		return userMessage;	
	}
	
	
	
	/**
	 * Asks the service for posted road speeds at each qualifying vehicle's current position.
	 * Instead of returning them, it writes them into those vehicles' positions. A null or empty
	 * list, a missing or unsupported country code, no qualifying vehicle or a failed reply leave
	 * every position unchanged. On success, each matched position gets the level 1 and level 2
	 * speeds and a flag of 1.
	 */
	public void getPostedSpeeds(List<CVehicle> vehicleIDList) {

		//NB PLACES RESULTS IN SUPPLIED VEHICLE LIST - NO RETURN VALUE

		if(vehicleIDList == null ||vehicleIDList.size() == 0){
			logger.logError("Vehicle list is null or empty");
			return;
		}		
		
		try {
			if (deviceInfoManager.isDeviceConnected()) {
				//get the user
				CUser user = dataManager.getUser();
				// Starts at 0, the US/CA value, but every path that goes on to build the URL
				// assigns it explicitly.
				int countryCode = 0;
				
				// The country code maps to cc: US or CA gives 0, GB or UK gives 1, IE gives 2. A
				// GB user therefore sends cc=1, and any other code returns before a request is
				// made.
				if(user.getCountryCode() == null){
					logger.logError("Country code is null");
					return;	
				}
				else if(user.getCountryCode().equals("US") || user.getCountryCode().equals("CA")){
					countryCode = 0; //internal number used in restful post
				} 
				else if(user.getCountryCode().equals("GB") || user.getCountryCode().equals("UK")){
					countryCode = 1;
				} 
				else if(user.getCountryCode().equals("IE")){
					countryCode = 2;
				}
				else{
					//no other country is supported, so give up
					logger.logError("Country code is not recognised - " + user.getCountryCode());
					return;
				}
				
				// The id value comes from the request-id helper below, which combines a country
				// tag with the current UTC time stamp, so each call sends a fresh id.
				String url = String.format("%s/postspd?cc=%d&aa=%s&id=%s", dataManager.getServiceUrl(), countryCode, Constants.APP_AREA_SPRITE, getInrixRequestId(countryCode));
				
				//get the list as a body xml string				
				String bodyXml = vehicleListToPostedSpeedRequestBody(vehicleIDList);
				
				// Null means no vehicle had a position with event 1 and GPS fix 3, so no request
				// is sent.
				if(bodyXml == null){
					logger.logInfo("No vehicles for posted speeds so returning");
					return;
				}
				
				//do a post, and get back result
				XMLResponse result = restClient.doPostXmlSecureUrl(url, bodyXml);	
					
				//parse xml response and update the vehicles
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("SvcManager.getPostedSpeeds - web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if(result.isMustUpgrade()) {
						logger.logError("SvcManager.getPostedSpeeds - client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						//parse xml data
						List<CInrixSpeeds> InrixSpeeds = new PrsInrixSpeeds(context).parse(result.getResponseBody());
						
						// A null parse result leaves every position as it was and only logs.
						if(InrixSpeeds != null){
							//update vehicle list
							for(CVehicle v : vehicleIDList){
								for(CInrixSpeeds i : InrixSpeeds){
									if(v.getId() == i.getVehicleId()){
										if(v.getPosition() != null){
											v.getPosition().setInrixLevel1Speed(i.getInrixLevel1());
											v.getPosition().setInrixLevel2Speed(i.getInrixLevel2());
											v.getPosition().setInrixFlag(1);
										}
										break;
									}
								}
							}
						}
						else{
							logger.logInfo("No inrix data returned. Ah well.");
						}
					} 
				}
				else{
					logger.logError("SvcManager.getPostedSpeeds post to url failed - " + url);
				}
			}		
		}
		catch (Exception ex) {
			// Any exception, including one from a missing user in the data manager, ends the call
			// with only a log entry.
			logger.logError("Exception caught", ex);
		}		
		
	}
	
	/**
	 * Registers a push registration id for this device by posting the DevPushReg body to
	 * pushregand, with the data manager's unique device id in the id query value. Success means
	 * the reply body contains the text true anywhere; no parser is used. Returns false when
	 * offline, on a failed reply, after an auth or upgrade logout, or on an exception.
	 */
	public boolean registerForPushNotifications(String registrationId){
		boolean isSuccess = false;
		try {
			//check the tracker is connected
			if (deviceInfoManager.isDeviceConnected()) {

				//get the url
				String url = String.format("%s/pushregand?id=%s", dataManager.getServiceUrl(), dataManager.getUniqueDeviceId());
								
				//create the body
				String postBody = generatePushRegistrationPostBody(registrationId);
				
				//do a post, and get back result
				XMLResponse result = restClient.doPostXmlSecureUrl(url, postBody);	
					
				//check the response
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						// A plain substring test, so any body containing the four letters true,
						// wherever they appear, counts as success.
						isSuccess = result.getResponseBody().contains("true");
					} 
				}
				else{
					logger.logError("SvcManager.registerForPushNotifications() failed - " + url);
				}
			}		
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
		}		

		return(isSuccess);
	}

	/**
	 * Builds a request id from FM, a country tag and the current time as a UTC time stamp. cc 0
	 * adds US and cc 1 adds UK, so a cc of 0 gives FMUS followed by the stamp. A value outside the
	 * switch adds no tag.
	 */
	private String getInrixRequestId(int countryCode) {
		//Request ID: "FM" + country + UTC time stamp

		StringBuilder inrixRequestId = new StringBuilder();
		inrixRequestId.append("FM");
		
		switch (countryCode){
			case 0:
				inrixRequestId.append("US");
				break;
			case 1:
				inrixRequestId.append("UK");
				break;
			case 2:
				inrixRequestId.append("UK");
				break;
		}
		inrixRequestId.append(DateUtils.dateToUtcTimeStamp(new Date()));
		
		return(inrixRequestId.toString());
	}

	/**
	 * Builds one CFcdPoint per vehicle whose position has event 1 and GPS fix 3, and returns null
	 * when none qualify. PointId counts from 0 among the included vehicles only. Heading 0, speed
	 * unit KMPH, DBID -1 and GpsFix -1 are fixed. Each point's speed is sent as the position holds
	 * it, and its time as an XSD UTC time stamp.
	 */
	private String vehicleListToPostedSpeedRequestBody(List<CVehicle> vehicleIDList){
		StringBuilder sb = new StringBuilder("");
		
		//open xml declaration
		sb.append("<ArrayOfCFcdPoint>");
		 
		// index numbers the included points and count tests whether any were included; both rise
		// together. With three vehicles where the second has fix 2, the first gets PointId 0, the
		// third PointId 1, and count ends at 2.
		int index = 0;
		int count = 0;
		//for each list
		for(CVehicle v : vehicleIDList){
			//only positions with event 1 and gps fix 3 are sent
			if(v.getPosition() == null || v.getPosition().getEvent() != 1 || v.getPosition().getGpsFix() != 3){
				continue;
			} 
			sb.append("<CFcdPoint>\n"); 
			sb.append("<PointId>" + index++ + "</PointId>\n"); 
			sb.append("<VehicleId>" + v.getId() + "</VehicleId>\n"); 
			sb.append("<Latitude>" + v.getPosition().getLatitude() + "</Latitude>\n"); 
			sb.append("<Longitude>" + v.getPosition().getLongitude() + "</Longitude>\n"); 
			sb.append("<Heading>0</Heading>\n"); 
			sb.append("<Speed>" + v.getPosition().getSpeed() + "</Speed>\n"); 				
			sb.append("<SpeedUnit>KMPH</SpeedUnit>\n"); 
			sb.append("<DBID>-1</DBID>\n"); 
			// The position time is written through DateUtils.dateToXsdUtcTimeStamp rather than the
			// plain UTC stamp used in query strings.
			sb.append("<TimeStamp>" + DateUtils.dateToXsdUtcTimeStamp(v.getPosition().getTime()) + "</TimeStamp>\n");
			sb.append("<GpsFix>-1</GpsFix>\n");
			
			sb.append("</CFcdPoint>\n"); 
			count++;
		}
		
		//append close of xml declaration
		sb.append("</ArrayOfCFcdPoint>");
		
		//return null when no vehicle qualified
		if(count > 0){
			return(sb.toString());
		} else {
			return null;
		}
	}
	
	/**
	 * Posts a POI built by poiToXmlString to addapoi. Returns true only when the reply parses as
	 * true and the dynamic POI sync through the data manager that follows also succeeds. A null
	 * POI throws inside the try and returns false, as do being offline, a failed reply and the
	 * auth or upgrade logouts.
	 */
	public boolean addPoi(CPoi poi) {
		boolean isSuccess = false;
		try {
			//check the tracker is connected
			if (deviceInfoManager.isDeviceConnected()) {

				//get the url
				String url = String.format("%s/%s", dataManager.getServiceUrl(), "addapoi");
									
				//create the body
				String postBody = poiToXmlString(poi);
				
				//do a post, and get back result
				XMLResponse result = restClient.doPostXmlSecureUrl(url, postBody);	
					
				if (!(result == null || result.getResponseBody() == null || result.getStatusCode() != 200)) {
					if(!result.isAuthStatus()) {
						logger.logError("web service authorisation has failed");
						dataManager.doSecureLogout();
					}
					else if(result.isMustUpgrade()) {
						logger.logError("client forced to upgrade");
						dataManager.doLogoutForForcedUpgrade();
					}
					else {
						//parse response
						isSuccess = new PrsBoolean(context).parse(result.getResponseBody());

						//update dynamic poi table if successfully added
						if(isSuccess){
							// The sync result replaces the server's answer, so a POI the server
							// accepted is still reported as false when the sync fails.
							isSuccess = dataManager.doDynamicPoiSync();
							if(isSuccess == false){
								logger.logError("doDynamicPoiSync() failed");	
							}
						}						
					} 
				}
				else{
					logger.logError("SvcManager.AddPOI POST from url failed - " + url);
				}
			}		
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);
			isSuccess = false;
		}		

		return(isSuccess);
	}
	
	/**
	 * Fetches any URL with doGetNoSecurity and returns the raw body text, with no parser and no
	 * auth or upgrade checks. Being offline, a null or empty URL, or an exception returns null.
	 * When a reply exists but its status is not 200, its body is still returned and only the log
	 * records the bad status.
	 */
	public String downloadFile(String fileUrl) {
		
		XMLResponse result = null;
		
		try {
			//check the tracker is connected and file has valid properties
			if (deviceInfoManager.isDeviceConnected() && fileUrl != null && fileUrl.length() > 0) {

				result = restClient.doGetNoSecurity(fileUrl);
							
				if (result == null || result.getResponseBody() == null || result.getStatusCode() != 200) {
					logger.logError("SvcManager.downloadFile Get from url failed - " + fileUrl);
				}
			}		
		}
		catch (Exception ex) {
			logger.logError("Exception caught", ex);		}		

		return(result != null ? result.getResponseBody() : null);
	}

}

/*
 * Holds the app's single in-memory session and the steps that fill it. It logs in against the
 * remote service, then loads vehicles, vehicle groups, company parameters, alerts and favourites
 * from cached files or from the service, and keeps a local POI database in step with server
 * deltas. A login method has to run first, because most other methods read the _user, _vehicles
 * and _alerts that it sets; doCleanupAndLogout resets that state and deletes the cached files.
 * Background services are started to refresh vehicles, alerts and POIs, and the update and setter
 * methods merge their results by id and rewrite the cache files. Each dashboard metric is kept
 * with its own refresh time, and the expiry checks compare that time with a fixed age.
 */
package com.briratro.android.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.briratro.android.R;
import com.briratro.android.c2dm.C2DMReceiver;
import com.briratro.android.c2dm.C2DMessaging;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CCompanyParameters;
import com.briratro.android.data.model.CDashboardAverageSpeed;
import com.briratro.android.data.model.CDashboardDistanceTravelled;
import com.briratro.android.data.model.CDashboardEngineOnOff;
import com.briratro.android.data.model.CDashboardHighSpeed;
import com.briratro.android.data.model.CDashboardNoOfStops;
import com.briratro.android.data.model.CDashboardSpeedSeverity;
import com.briratro.android.data.model.CDashboardSpeedViolations;
import com.briratro.android.data.model.CDashboardVehicleIdling;
import com.briratro.android.data.model.CFleetStatusAlertDetail;
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CJourneyReport;
import com.briratro.android.data.model.CJourneyReportDetail;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPoiChanges;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CSummaryReport;
import com.briratro.android.data.model.CSummaryReportUser;
import com.briratro.android.data.model.CUser;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleGroup;
import com.briratro.android.service.REST.RESTClient;
import com.briratro.android.service.REST.XMLResponse;
import com.briratro.android.service.SvcCheckAlert;
import com.briratro.android.service.SvcGetAlert;
import com.briratro.android.service.SvcGetPOIs;
import com.briratro.android.service.SvcManager;
import com.briratro.android.service.SvcUpdateDashboardAverageSpeed;
import com.briratro.android.service.SvcUpdateDashboardDistance;
import com.briratro.android.service.SvcUpdateDashboardEngineOnOff;
import com.briratro.android.service.SvcUpdateDashboardHighSpeed;
import com.briratro.android.service.SvcUpdateDashboardIdling;
import com.briratro.android.service.SvcUpdateDashboardStops;
import com.briratro.android.service.SvcUpdateVehicles;
import com.briratro.android.service.parser.PrsPoiChanges;
import com.briratro.android.storage.filesys.CFileAccessor;
import com.briratro.android.storage.filesys.IFileAccessor;
import com.briratro.android.storage.sqlite.CPoiDbHelper;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.CDeviceInfoManager;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.config.IConfigManager;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.constants.Constants;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CDataManager
{
	/**
	 * Minimum age in seconds before refreshVehicles starts SvcUpdateVehicles again. For example, a
	 * refresh at 10:00:00 blocks new requests until after 10:00:30.
	 */
	private static final int REFRESH_VEHICLE_DELAY_SECONDS = 30;
	/**
	 * Age in seconds (ten minutes) after which each dashboard metric counts as expired in the
	 * is...NotLoadedOrExpired checks.
	 */
	private static final int REFRESH_DASHBOARD_DELAY_SECONDS = 600;
	/**
	 * Age in seconds after which refreshAlerts starts SvcGetAlert again. A change in the
	 * max-alerts preference triggers a refresh sooner.
	 */
	private static final int REFRESH_ALERT_DELAY_SECONDS = 60;

	/**
	 * Action codes carried by each POI in a sync delta and switched on in applyDbChanges. Codes 0
	 * and 10 both insert, 1 updates and 2 deletes.
	 */
	private static final int POI_CREATED = 0;
	private static final int POI_EDITED = 1;
	private static final int POI_DELETED = 2;
	private static final int POI_CREATED_BY_CLIENT = 10;

	/**
	 * The one shared instance, created lazily by getInstance with the first context it receives.
	 */
	private static CDataManager _instance = null;

	/**
	 * Logged-in user with login, password and region copied onto it. It is null before login and
	 * after doCleanupAndLogout. Its GUID names the favourites files.
	 */
	private CUser _user;

	/**
	 * Region chosen at normal login. getServiceUrl falls back to it while no user is held; the
	 * values 0 and 1 map to config keys.
	 */
	private int _region;

	/**
	 * Alert list, null until loadAlertsOnLogin fetches it. That null check is what limits the
	 * login fetch to once per session.
	 */
	private List<CAlert> _alerts;
	private IFileAccessor _fileAccessor = null;

	private List<CVehicle> _vehicles;

	/**
	 * Favourite POIs rebuilt from the stored file hold only an id and a name, not the full
	 * database record.
	 */
	private List<CPoi> _favouritePOIs;

	/**
	 * Entries are the same objects as those in _vehicles, picked by id, so flags set on them show
	 * in both lists.
	 */
	private List<CVehicle> _favouriteVehicles;

	private List<CVehicleGroup> _vehicleGroups;

	private CDashboardDistanceTravelled _dashboardDistanceTravelled;
	private CDashboardHighSpeed _dashboardHighSpeed;
	private CDashboardVehicleIdling _dashboardVehicleIdling;
	private CDashboardNoOfStops _dashboardNoOfStops;
	private CDashboardAverageSpeed _dashboardAverageSpeed;
	private CDashboardEngineOnOff _dashboardEngineOnOff;
	private CDashboardSpeedSeverity _dashboardSpeedSeverity;
	private CDashboardSpeedViolations _dashboardSpeedViolations;

	/**
	 * Time of the last refresh for each dashboard metric. The expiry checks treat data as fresh
	 * only when both the data field and its time are non-null and the time is recent enough.
	 */
	private Calendar _lastRefreshDashDistanceTravelled;
	private Calendar _lastRefreshDashHighSpeed;
	private Calendar _lastRefreshDashVehicleIdling;
	private Calendar _lastRefreshDashNoOfStops;
	private Calendar _lastRefreshDashAverageSpeed;
	private Calendar _lastRefreshDashEngineOnOff;
	private Calendar _lastRefreshDashSpeedSeverity;
	private Calendar _lastRefreshDashSpeedViolations;

	private Calendar _lastRefreshVehicles;
	private Calendar _lastRefreshAlert;

	/**
	 * Unconfirmed alert count as last reported by the service. subtractConfirmedAlertCount lowers
	 * it and floors it at zero.
	 */
	private int _countUnconfirmedAlerts = 0;

	/**
	 * History length sent to the alerts service as a string at login. needShowLoadMore allows more
	 * only while it is 30 or less, and logout resets it to 1.
	 */
	private int alertDuration = 1;
	/**
	 * Max-alerts preference seen when refreshAlerts last started the service; a different current
	 * value forces a refresh. It is -1 until the first refresh and after logout.
	 */
	private int maxAlertsToDownload = -1;
	/**
	 * Message fetched at login only when the server reply flags one as available.
	 */
	private String appUserMessage;
	
	private CCompanyParameters _companyParameters;

	private IConfigManager configManager = null;
	private Context context = null;
	private ILogger logger = null;
	private CPoiDbHelper _poiDbDHelper = null;

	/**
	 * "AN-" plus the installed package versionName, set in the constructor. isThisAnUpgrade
	 * compares it with the stored value. It stays null if the package lookup throws.
	 */
	private String spriteVersionName = null;

	/**
	 * Newest alert timestamp seen so far. loadAlertsOnLogin and updateAlerts only move it forward;
	 * setLatestAlertTimeStamp and logout can set it to anything, including null.
	 */
	private Date _latestAlertTimeStamp = null;

	/**
	 * Set to true at the end of doCleanupAndLogout.
	 */
	private boolean loggingOut = false;

	/**
	 * Login of the user being logged out, kept after _user is cleared. It is the empty string when
	 * no user was held.
	 */
	private String loggingOutLogin = "";

	/**
	 * Becomes true once the vehicle count exceeds the config value map_paging_size. For example,
	 * 120 vehicles with a page size of 100 turns paging on; 100 vehicles does not.
	 */
	private boolean _isPaging = false;
	
	private boolean readOnly = false;

	/**
	 * Protected constructor; getInstance is the entry point. The lists start empty, so their
	 * getters do not return null before login. A failed cache read and service call during login
	 * can still leave _vehicles or _vehicleGroups null.
	 */
	protected CDataManager(Context c)
	{
		context = c;
		_fileAccessor = new CFileAccessor();
		_favouriteVehicles = new ArrayList<CVehicle>();
		_favouritePOIs = new ArrayList<CPoi>();
		_vehicleGroups = new ArrayList<CVehicleGroup>();
		_vehicles = new ArrayList<CVehicle>();
		configManager = ConfigManager.getInstance(c);
		logger = CLogger.getInstance(c);
		_latestAlertTimeStamp = null;

		_poiDbDHelper = new CPoiDbHelper(c);

		try
		{
			Context appContext = c.getApplicationContext();
			PackageManager manager = appContext.getPackageManager();
			// Flag 0 requests no extra package details; only versionName is read.
			PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
			setSpriteVersionName("AN-" + info.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			logger.logError("exception caught", e);
		}

	}

	/**
	 * Synchronized so two threads cannot both create an instance. Later calls ignore their context
	 * argument and reuse the first one.
	 */
	public static synchronized CDataManager getInstance(Context c)
	{
		if (_instance == null)
		{
			_instance = new CDataManager(c);
		}
		return _instance;
	}

	/**
	 * Path of a marker file beside poi.db. doesPoiDbExist reports whether this file exists, not
	 * whether the database file exists.
	 */
	public String getDatabaseFlagFile()
	{
		return context.getDatabasePath("poi.db").getPath() + ".flag";
	}

	// Returns 0 on success, 1 on failure, 2 when an upgrade is required and 4 when no cached user exists.
	public int doAutomaticLogin(Application application)
	{
		// Starts at 1, so a null login reply, or a result string other than SUCCESS, FAIL or
		// UPGRADE, returns failure.
		int returnCode = 1;
		try
		{
			ILogger logger = CLogger.getInstance(context);

			SvcManager serviceManager = SvcManager.getInstance(context);

			// User cached by a previous successful login. Its stored login, password and region
			// are replayed without asking the user.
			CUser user = (CUser) _fileAccessor.readObject(context, "fm_user");

			if (user != null)
			{
				String login = user.getLogin();
				String password = user.getPassword();
				int region = user.getRegion();
				// The service reply replaces the cached user. Login, password and region are
				// copied back onto the reply below before it is cached again.
				user = serviceManager.login(login, password, region);

				if (user != null)
				{
					if (user.getResult().equals("SUCCESS"))
					{
						// Server UTC time minus local UTC time, in milliseconds. For example, a
						// server clock 1500 ms ahead gives +1500.
						user.setServerUtcTimeDeltaMs(user.getServerUtcTime().getTime() - DateUtils.getLocalUtcTimeMillseconds());

						user.setLogin(login);
						user.setPassword(password);
						user.setRegion(region);

						// Serialize user credentials to persistent storage.
						returnCode = 0;
						_fileAccessor.createFile(context, "fm_user", user);
						_user = user;

					}
					else if (user.getResult().equals("FAIL"))
					{
						returnCode = 1;
						logger.logInfo("Login failed");
					}
					else if (user.getResult().equals("UPGRADE"))
					{
						returnCode = 2;
						logger.logInfo("Client forced to upgrade");
					}
				}
			}
			else
			{
				returnCode = 4;
			}

			// From here on the user is known good. Each stage tries the cache first and the
			// service second, and a null result fails the login.
			if (returnCode == 0)
			{
				if (user.isUserMessageAvailable())
				{
					appUserMessage = serviceManager.getAppUserMessage();
				}

				// Only a missing cache file or a failed read triggers the blocking service call
				// for vehicles.
				_vehicles = (List<CVehicle>) _fileAccessor.readObject(context, "fm_veh");

				if (_vehicles == null)
				{
					// TODO - Why load Vehicles in blocking call?
					_vehicles = serviceManager.getVehicles();

					if (_vehicles != null)
					{
						if (_fileAccessor.createFile(context, "fm_veh", _vehicles))
						{
							logger.logInfo("successfully cached vehicles to file system");
						}
						else
						{
							logger.logError("caching vehicles to file system failed");
						}
					}
				}

				if (_vehicles != null)
				{
					IConfigManager _config = ConfigManager.getInstance(context);
					// Uses the config value map_paging_size. _isPaging is only switched on here;
					// logout or setPaging turns it off.
					int mapPageSize = _config.getInt("map_paging_size");
					if (_vehicles.size() > mapPageSize)
					{
						_isPaging = true;
					}

					// Groups use the same cache-then-service order. A null result here makes
					// returnCode 1 further down.
					_vehicleGroups = (List<CVehicleGroup>) _fileAccessor.readObject(context, "fm_veh_groups");
					if (_vehicleGroups == null)
					{
						_vehicleGroups = serviceManager.getVehicleGroups();

						if (_vehicleGroups != null)
						{
							if (_fileAccessor.createFile(context, "fm_veh_groups", _vehicleGroups))
							{
								logger.logInfo("successfully cached vehicle groups to file system");
							}
							else
							{
								logger.logError("caching vehicle groups to file system failed");
							}
						}
					}

					if (_vehicleGroups != null)
					{
						// A failure to load company parameters is only logged; it does not fail
						// the login.
						if (!loadCompanyParameters())
						{
							logger.logError("Load company parameters failed");
						}

						// Favourite files are prefixed with the user GUID, so each account on the
						// device reads its own favourites.
						if (checkFileExist(context, user.getGuid() + "-" + "fm_f_veh"))
						{
							String vehicleIDString = (String) _fileAccessor
									.readObject(context, user.getGuid() + "-" + "fm_f_veh");

							if (vehicleIDString != null)
							{
								logger.logInfo("Successfully loaded favourite vehicles from file system");
								if (!setFavouriteVehiclesFromIdString(context, vehicleIDString))
								{
									logger.logError("Loading favourite vehicles from file system failed");
								}

							}
							else
							{
								logger.logInfo("No favourite vehicles found");
							}
						}

						if (checkFileExist(context, user.getGuid() + "-" + "fm_f_poi"))
						{
							String poiIDString = (String) _fileAccessor.readObject(context, user.getGuid() + "-"
									+ "fm_f_poi");

							if (poiIDString != null)
							{
								logger.logInfo("Loading of favourite POIs from file succeeded");
								if (!setFavouritePOIsFromIdString(context, poiIDString))
								{
									logger.logError("Loading of favourite POIs from file failed");
								}
							}
							else
							{
								logger.logInfo("No favourite POIs found");
							}
						}

						// Download streetview.js
						// download streetview_script to file system
						if (!checkFileExist(context, "streetview.js"))
						{
							// The script is downloaded only when it is not already on disk. A
							// failed download is logged and login continues.
							if (!getStreetViewScript(context, "https://maps.google.com/maps?file=api&v=2&sensor=false"))
							{
								logger.logError("Download Street View fail from url:https://maps.google.com/maps?file=api&v=2&sensor=false");
							}
						}

						// Reached only when both vehicles and groups are loaded.
						returnCode = 0;
					}
					else
					{
						logger.logInfo("Failed to load vehicles groups from cache or web service");
						returnCode = 1;
					}
				}
				else
				{
					logger.logInfo("Failed to load vehicles from cache or web service");
					returnCode = 1;
				}
			}

			// On success, alerts are attached to vehicles. If loading alerts fails, vehicles get
			// no alert lists, but the login still counts as successful.
			if (returnCode == 0 && !loadAlertsOnLogin(application, context))
			{
				logger.logError("loadAlertsOnLogin() failed");
			}
			else if (returnCode == 0)
			{
				fillVehicleWithAlerts(context, this._vehicles, this._alerts);
			}

			// isThisAnUpgrade also stores the current version, and it runs whenever returnCode is
			// 0, even when no database exists. After an upgrade, an existing database and its flag
			// are deleted and a full download starts. With no database, the download starts.
			// Otherwise a blocking incremental sync runs, and its failure turns the result into 1.
			if (returnCode == 0 && isThisAnUpgrade(context)
					&& doesPoiDbExist(context))
			{
				// Delete the POI database if this is an upgrade.
				context.getDatabasePath("poi.db").delete();

				// Removing the flag makes doesPoiDbExist report false afterwards.
				File databaseFlagFile = new File(getDatabaseFlagFile());
				databaseFlagFile.delete();

				context.startService(new Intent(context, SvcGetPOIs.class));

			}
			else if (returnCode == 0 && !doesPoiDbExist(context))
			{
				context.startService(new Intent(context, SvcGetPOIs.class));
			}
			else if (returnCode == 0 && doesPoiDbExist(context))
			{
				// Blocking incremental sync against the poidelta endpoint; see doDynamicPoiSync.
				if (doDynamicPoiSync())
				{
					returnCode = 0;
				}
				else
				{
					returnCode = 1;
				}

				if (returnCode != 0)
				{
					logger.logError("doDynamicPoiSync() failed");
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and broadcast. The method returns whatever code was set before
			// the throw.
			this.logger.logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}

		// Push registration is refreshed only after a successful login on a device that passes
		// IsPushNotificationSupported.
		if (returnCode == 0 && IsPushNotificationSupported())
		{
			C2DMReceiver.refreshAppC2DMRegistrationState(context);
		}

		return returnCode;
	}

	/**
	 * Logs in with typed credentials and always fetches vehicles and groups from the service,
	 * overwriting their cache files. Returns 0 on success, 1 on failure or on a failed cache
	 * write, and 2 when an upgrade is required.
	 */
	public int doNormalLogin(Application application, String UserName, String Password, int region)
	{
		ILogger logger = CLogger.getInstance(context);
		// Stored before the call, so getServiceUrl can pick a region while no user is held yet.
		_region = region;
		
		boolean cacheWarning = false;
		int returnCode = 1;

		SvcManager serviceManager = SvcManager.getInstance(context);

		CUser user = serviceManager.login(UserName, Password, _region);

		if (user != null)
		{
			if (user.getResult().equals("SUCCESS"))
			{
				// Same clock offset as in automatic login: server UTC minus local UTC, in
				// milliseconds.
				user.setServerUtcTimeDeltaMs(user.getServerUtcTime().getTime() - DateUtils.getLocalUtcTimeMillseconds());
				returnCode = 0;
				user.setLogin(UserName);
				user.setPassword(Password);
				user.setRegion(_region);
				
				_user = user;

				// Cached so that doAutomaticLogin can replay these credentials on a later start.
				_fileAccessor.createFile(context, "fm_user", _user);
			}
			else if (user.getResult().equals("FAIL"))
			{
				returnCode = 1;
				logger.logInfo("Login failed");
			}
			else if (user.getResult().equals("UPGRADE"))
			{
				logger.logInfo("Client forced to upgrade");
				returnCode = 2;
			}
			
			
			if (returnCode == 0)
			{
				if (user.isUserMessageAvailable())
				{
					appUserMessage = serviceManager.getAppUserMessage();
				}

				// TODO - Why load Vehicles in blocking call?
				_vehicles = serviceManager.getVehicles();
				// A null vehicle list skips both blocks below and reaches the else branch, which
				// sets 1.
				if (_vehicles != null)
				{
					IConfigManager _config = ConfigManager.getInstance(context);
					int mapPageSize = _config.getInt("map_paging_size");
					if (_vehicles.size() > mapPageSize)
					{
						_isPaging = true;
					}
					if (_fileAccessor.createFile(context, "fm_veh", _vehicles))
					{
						logger.logInfo("Caching vehicles to file succeeded");
					}
					else
					{
						cacheWarning = true;
						logger.logError("Caching vehicles to file failed");
					}
				}
				
				// A null group list is neither cached nor treated as a failure here, unlike in
				// automatic login.
				if (_vehicles != null)
				{
					_vehicleGroups = serviceManager.getVehicleGroups();

					if (_vehicleGroups != null)
					{
						if (_fileAccessor.createFile(context, "fm_veh_groups", _vehicleGroups))
						{
							logger.logInfo("Caching vehicle groups to file system succeeded");
						}
						else
						{
							cacheWarning = true;
							logger.logError("Caching vehicle groups to file system failed");
						}
					}

					if (!loadCompanyParameters())
					{
						logger.logError("Loading of company parameters failed");
					}
					
					// Alerts always load here because returnCode is already 0. On success each
					// vehicle gets its own alert list.
					if (!loadAlertsOnLogin(application, context))
					{
						logger.logError("loadAlertsOnLogin() failed");
					}
					else
					{
						fillVehicleWithAlerts(context, this._vehicles, this._alerts);
					}

					// Same three POI database cases as in automatic login: upgrade, missing, or
					// incremental sync.
					if (returnCode == 0 && isThisAnUpgrade(context)
							&& doesPoiDbExist(context))
					{
						context.getDatabasePath("poi.db").delete();

						File databaseFlagFile = new File(getDatabaseFlagFile());
						databaseFlagFile.delete();

						context.startService(new Intent(context, SvcGetPOIs.class));
					}
					else if (returnCode == 0 && !doesPoiDbExist(context))
					{
						context.startService(new Intent(context, SvcGetPOIs.class));
					}
					else if (returnCode == 0 && doesPoiDbExist(context))
					{
						if (doDynamicPoiSync())
						{
							returnCode = 0;
						}
						else
						{
							returnCode = 1;
						}

						if (returnCode != 0)
						{
							logger.logError("doDynamicPoiSync() failed");
						}
					}

					// Load favourite vehicles and POIs.
					if (checkFileExist(context, user.getGuid() + "-" + "fm_f_veh"))
					{
						// Favourites are restored after the POI step here. The vehicle ids are
						// matched against the freshly downloaded _vehicles.
						String vehicleIDString = (String) _fileAccessor.readObject(context,
								user.getGuid() + "-" + "fm_f_veh");

						if (vehicleIDString != null)
						{
							logger.logInfo("Successfully loaded favourite vehicles from file system");
							if (!setFavouriteVehiclesFromIdString(context, vehicleIDString))
							{
								logger.logError("Loading favourite vehicles from file system failed");
							}
						}
						else
						{
							logger.logInfo("No favourite vehicles found");
						}
					}

					if (checkFileExist(context, user.getGuid() + "-" + "fm_f_poi"))
					{
						// The POI favourites string holds id and name pairs; see
						// poisToIdNameString.
						String poiIDString = (String) _fileAccessor.readObject(context,
								user.getGuid() + "-" + "fm_f_poi");

						if (poiIDString != null)
						{
							logger.logInfo("Loading of favourite POIs from file succeeded");
							if (!setFavouritePOIsFromIdString(context, poiIDString))
							{
								logger.logError("Loading of favourite POIs from file failed");
							}
						}
						else
						{
							logger.logInfo("No favourite POIs found");
						}
					}

					// Download streetview.js
					// download streetview_script to file system
					if (!getStreetViewScript(context, "https://maps.google.com/maps?file=api&v=2&sensor=false"))
					{
						// In this path the script is downloaded on every normal login, even when
						// streetview.js already exists. This line is reached when that download
						// fails.
						logger.logError("Download Street View fail from url:https://maps.google.com/maps?file=api&v=2&sensor=false");
					}
				}
				else
				{
					returnCode = 1;
				}
			}
		}
		
		// A failed write of the vehicle or group cache turns an otherwise successful login into 1.
		// The session state has already been filled by then.
		if (cacheWarning)
		{
			logger.logError("Caching user information failed");
			returnCode = 1;
		}
		
		if (returnCode == 0 && IsPushNotificationSupported())
		{
			C2DMReceiver.refreshAppC2DMRegistrationState(context);
		}

		return returnCode;
		
		
	}

	/**
	 * Compares the stored last_app_version with the current version name and stores the current
	 * one when they differ. It returns true only once per new version. A first run, which reads
	 * the "" default, also counts as an upgrade.
	 */
	private boolean isThisAnUpgrade(Context context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("com.briratro.android", Context.MODE_PRIVATE);

		String previousAppVersion = sharedPref.getString("last_app_version", "");

		if (getSpriteVersionName().equals(previousAppVersion))
		{
			return false;
		}
		else
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("last_app_version", getSpriteVersionName());
			// commit writes synchronously, so the new version is stored before the caller acts on
			// the result.
			editor.commit();
			return true;
		}
	}

	public int getCountUnconfirmedAlerts()
	{
		return _countUnconfirmedAlerts;
	}

	public List<CVehicle> getfavouriteVehicles()
	{
		return _favouriteVehicles;
	}

	/**
	 * Appends the vehicle and rewrites the whole GUID-named favourites file as a pipe-joined id
	 * list. _user must be set because the file name uses its GUID. Duplicates are not checked.
	 */
	public void addFavouriteVehicle(CVehicle favouriteVehicle)
	{
		_favouriteVehicles.add(favouriteVehicle);
		String vehicleIDString = vehiclesToIdString(_favouriteVehicles);

		ILogger logger = CLogger.getInstance(context);

		if ((vehicleIDString != null)
				&& (!_fileAccessor.createFile(context, _user.getGuid() + "-" + "fm_f_veh", vehicleIDString)))
		{
			logger.logInfo("Save Favourite Vehicles to file failed");
		}
	}

	/**
	 * List.remove drops the first equal entry, and the file is rewritten. An empty list writes the
	 * empty string.
	 */
	public void removeFavouriteVehicle(CVehicle favouriteVehicle)
	{
		_favouriteVehicles.remove(favouriteVehicle);
		String vehicleIDString = vehiclesToIdString(_favouriteVehicles);

		ILogger logger = CLogger.getInstance(context);

		if ((vehicleIDString != null)
				&& (!_fileAccessor.createFile(context, _user.getGuid() + "-" + "fm_f_veh", vehicleIDString)))
		{
			logger.logInfo("Save Favourite Vehicles to file failed");
		}
	}

	/**
	 * Only broadcasts the forced-logout intent with the auth-failure type. Cleanup is left to
	 * whoever receives it.
	 */
	public void doSecureLogout()
	{
		Intent i = new Intent("com.briratro.android.ForcedLogout");
		i.putExtra("com.briratro.android.ForcedLogout.Type", Constants.FORCED_LOGOUT_TYPE_AUTH_FAILURE);

		context.sendBroadcast(i);
	}

	/**
	 * Same broadcast as doSecureLogout, but with the must-upgrade type.
	 */
	public void doLogoutForForcedUpgrade()
	{
		Intent i = new Intent("com.briratro.android.ForcedLogout");
		i.putExtra("com.briratro.android.ForcedLogout.Type", Constants.FORCED_LOGOUT_TYPE_MUST_UPGRADE);

		context.sendBroadcast(i);
	}

	/**
	 * Stops background services before clearing state. Lists are cleared in place, so callers
	 * holding them see them empty. Cached files and the POI database are deleted. The per-user
	 * favourites files stay on disk, so a later login to the same account restores them. Always
	 * returns true, even after an exception.
	 */
	public boolean doCleanupAndLogout()
	{
		try
		{
			stopServices();

			if (_favouritePOIs != null)
			{
				_favouritePOIs.clear();
			}

			if (_favouriteVehicles != null)
			{
				_favouriteVehicles.clear();
			}

			if (_vehicleGroups != null)
			{
				_vehicleGroups.clear();
			}

			if (_vehicles != null)
			{
				_vehicles.clear();
			}

			// The login is captured before _user is nulled.
			setLoggingOutLogin((this._user != null) ? this._user.getLogin() : "");

			_user = null;
			_alerts = null;
			_dashboardEngineOnOff = null;
			_dashboardDistanceTravelled = null;
			_dashboardVehicleIdling = null;
			_dashboardHighSpeed = null;
			_dashboardNoOfStops = null;
			_dashboardAverageSpeed = null;
			_dashboardSpeedSeverity = null;
			_dashboardSpeedViolations = null;
			
			_companyParameters = null;
			_alerts = null;

			_countUnconfirmedAlerts = 0;

			_lastRefreshVehicles = null;
			_lastRefreshDashDistanceTravelled = null;
			_lastRefreshDashHighSpeed = null;
			_lastRefreshDashVehicleIdling = null;
			_lastRefreshDashNoOfStops = null;
			_lastRefreshDashAverageSpeed = null;
			_lastRefreshDashEngineOnOff = null;

			alertDuration = 1;
			_lastRefreshAlert = null;
			maxAlertsToDownload = -1;

			_latestAlertTimeStamp = null;

			_isPaging = false;

			this._fileAccessor.deleteFile(context, "fm_user");
			this._fileAccessor.deleteFile(context, "fm_veh");
			this._fileAccessor.deleteFile(context, "fm_veh_groups");
			this._fileAccessor.deleteFile(context, "fm_co_paras");

			// Deleting the flag file as well makes the next login start a full POI download.
			if (doesPoiDbExist(context))
			{
				context.getDatabasePath("poi.db").delete();

				File databaseFlagFile = new File(getDatabaseFlagFile());
				databaseFlagFile.delete();
			}

			if (IsPushNotificationSupported())
			{
				// Push unregistration happens only when the device passed the support check.
				C2DMessaging.unregister(context);
			}

			setIsLoggingOut(true);
		}
		catch (Exception ex)
		{
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}

		return true;
	}

	/**
	 * Stopping a service that is not running has no effect. All stops share one try block, so an
	 * exception skips the rest of the list.
	 */
	private void stopServices()
	{
		try
		{

			context.stopService(new Intent(context, SvcGetAlert.class));

			context.stopService(new Intent(context, SvcGetPOIs.class));

			context.stopService(new Intent(context, SvcUpdateDashboardAverageSpeed.class));

			context.stopService(new Intent(context, SvcUpdateDashboardDistance.class));

			context.stopService(new Intent(context, SvcUpdateDashboardHighSpeed.class));

			context.stopService(new Intent(context, SvcUpdateDashboardIdling.class));

			context.stopService(new Intent(context, SvcUpdateDashboardStops.class));

			context.stopService(new Intent(context, SvcUpdateVehicles.class));

			context.stopService(new Intent(context, SvcCheckAlert.class));

			context.stopService(new Intent(context, SvcUpdateDashboardEngineOnOff.class));
		}
		catch (Exception e)
		{
			logger.logError("Service uninitialisation failed", e);
		}

	}

	public List<CVehicleGroup> getVehicleGroups()
	{
		return _vehicleGroups;
	}

	public List<CVehicle> getVehicles()
	{
		return _vehicles;
	}

	/**
	 * Starts SvcUpdateVehicles at most once per 30 seconds and reports whether it did. The time is
	 * recorded when the request starts, not when data arrives. For example, calls at 0 s and 20 s
	 * start one service, and a call at 31 s starts another.
	 */
	public boolean refreshVehicles(Context c)
	{
		boolean updateRequested = false;

		// If the vehicles data hasn't been loaded yet.
		if (_lastRefreshVehicles == null)
		{
			_lastRefreshVehicles = Calendar.getInstance();
			c.startService(new Intent(c, SvcUpdateVehicles.class));
			updateRequested = true;
		}
		else
		{
			Calendar calCompare = Calendar.getInstance();
			calCompare.add(Calendar.SECOND, -REFRESH_VEHICLE_DELAY_SECONDS);

			// If the vehicles data needs a refresh
			if (calCompare.compareTo(_lastRefreshVehicles) > 0)
			{
				// Reset before the service starts, so calls in the next 30 seconds return false
				// even if this update has not finished.
				_lastRefreshVehicles = Calendar.getInstance();
				c.startService(new Intent(c, SvcUpdateVehicles.class));
				updateRequested = true;
			}
		}

		return updateRequested;
	}

	/**
	 * Merges a full group list into _vehicleGroups by GroupID. Groups absent from the new list are
	 * removed, matching groups take the new name, colour and vehicle ids, new groups are appended,
	 * and the result is cached. Existing objects are kept, so references held elsewhere stay
	 * current. Passing an empty list removes every group.
	 */
	public void updateVehicleGroups(Context context, List<CVehicleGroup> vehicleGroups)
	{

		boolean isVehicleExist = false;

		// Removals are collected first; removing from _vehicleGroups inside its own for-each would
		// throw ConcurrentModificationException.
		List<CVehicleGroup> vehicleGroupsToRemove = new ArrayList<CVehicleGroup>();

		for (CVehicleGroup baseVehicleGroup : _vehicleGroups)
		{
			isVehicleExist = false;
			for (CVehicleGroup updateVehicleGroup : vehicleGroups)
			{
				if (baseVehicleGroup.GroupID == updateVehicleGroup.GroupID)
				{
					isVehicleExist = true;
					break;
				}
			}

			if (!isVehicleExist)
			{
				vehicleGroupsToRemove.add(baseVehicleGroup);
			}
		}

		for (CVehicleGroup remoVehicleGroup : vehicleGroupsToRemove)
		{
			_vehicleGroups.remove(remoVehicleGroup);
		}

		List<CVehicleGroup> vehicleGroupsToAdd = new ArrayList<CVehicleGroup>();

		for (CVehicleGroup updateVehicleGroup : vehicleGroups)
		{
			isVehicleExist = false;
			for (CVehicleGroup baseVehicleGroup : _vehicleGroups)
			{
				if (baseVehicleGroup.GroupID == updateVehicleGroup.GroupID)
				{
					baseVehicleGroup.GroupName = updateVehicleGroup.GroupName;
					baseVehicleGroup.GroupColour = updateVehicleGroup.GroupColour;
					baseVehicleGroup.VehicleIDs = updateVehicleGroup.VehicleIDs;
					isVehicleExist = true;
					break;
				}
			}

			if (!isVehicleExist)
			{
				vehicleGroupsToAdd.add(updateVehicleGroup);
			}
		}

		for (CVehicleGroup addGroup : vehicleGroupsToAdd)
		{
			_vehicleGroups.add(addGroup);
		}

		if (_vehicleGroups != null)
		{
			_fileAccessor.createFile(context, "fm_veh_groups", _vehicleGroups);
		}

	}

	/**
	 * Merges a full vehicle list by id in the same way, but copies only the label onto matching
	 * vehicles, so their position, alerts and favourite flag are kept. For example, old ids {1,2}
	 * and new ids {2,3} remove 1, relabel 2 and append 3.
	 */
	public void updateVehicles(Context context, List<CVehicle> vehicles)
	{

		boolean isVehicleExist = false;

		List<CVehicle> vehiclesToRemove = new ArrayList<CVehicle>();

		for (CVehicle baseVehicle : _vehicles)
		{
			isVehicleExist = false;
			for (CVehicle updateVehicle : vehicles)
			{
				if (baseVehicle.getId() == updateVehicle.getId())
				{
					isVehicleExist = true;
					break;
				}
			}

			if (!isVehicleExist)
			{
				vehiclesToRemove.add(baseVehicle);
			}
		}

		for (CVehicle removeVehicle : vehiclesToRemove)
		{
			_vehicles.remove(removeVehicle);
		}

		List<CVehicle> vehiclesToAdd = new ArrayList<CVehicle>();

		for (CVehicle updateVehicle : vehicles)
		{
			isVehicleExist = false;
			for (CVehicle baseVehicle : _vehicles)
			{
				if (baseVehicle.getId() == updateVehicle.getId())
				{
					baseVehicle.setLabel(updateVehicle.getLabel());
					isVehicleExist = true;
					break;
				}
			}

			if (!isVehicleExist)
			{
				vehiclesToAdd.add(updateVehicle);
			}
		}

		for (CVehicle addVehicle : vehiclesToAdd)
		{
			_vehicles.add(addVehicle);
		}

		if (_vehicles != null)
		{
			_fileAccessor.createFile(context, "fm_veh", _vehicles);
		}
	}

	/**
	 * Sets each vehicle's position from the entry with its id. If several entries share an id, the
	 * last one in the list wins. Vehicles with no entry keep their old position. The updated list
	 * is written back to the vehicle cache.
	 */
	public void updatePositions(Context context, List<CPosition> positions)
	{

		for (CVehicle vehicle : _vehicles)
		{
			for (CPosition updatePosition : positions)
			{
				if (vehicle.getId() == updatePosition.getVehicleID())
				{
					vehicle.setPosition(updatePosition);
				}
			}
		}

		if (_vehicles != null)
		{
			_fileAccessor.createFile(context, "fm_veh", _vehicles);
		}

	}

	/**
	 * Opens the POI database for this one query and closes it in finally. On an exception it
	 * returns an empty list, not null.
	 */
	public List<CPoi> getPOIsByArea(Context c, float x1, float y1, float x2, float y2)
	{
		List<CPoi> pois = new ArrayList<CPoi>();

		try
		{
			_poiDbDHelper.openDatabase();
			pois = _poiDbDHelper.getPoisInReactangle(x1, y1, x2, y2);
		}
		catch (Exception ex)
		{
			CLogger.getInstance(c).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(c, true, this.getClass().getName());
		}
		finally
		{
			if (_poiDbDHelper.getDb() != null)
			{
				_poiDbDHelper.closeDatabase();
			}
		}

		return pois;
	}

	/**
	 * Returns null when no user is logged in, which differs from an empty result.
	 */
	public List<CJourney> getJourneys(Context c, CVehicle v, String startTime, String endTime)
	{
		List<CJourney> journeys = null;
		SvcManager serviceManager = SvcManager.getInstance(c);
		if (_user != null)
		{
			journeys = serviceManager.getJourneys(v.getId(), startTime, endTime);
		}
		return journeys;
	}

	/**
	 * Fills positions into the journey passed in and returns that same object. Without a user the
	 * journey is returned unchanged.
	 */
	public CJourney getJourneyDetail(Context c, CVehicle v, CJourney journey)
	{
		SvcManager serviceManager = SvcManager.getInstance(c);
		if (_user != null)
		{
			List<CPosition> positions = serviceManager.getJourneyDetail(v.getId(), journey);
			journey.setPositions(positions);
		}
		return journey;
	}

	/**
	 * Like the report getters below, this returns null without a user and otherwise returns
	 * whatever the service manager returns.
	 */
	public List<CSummaryReportUser> getSummaryReportUsers()
	{
		List<CSummaryReportUser> summaryReportUsers = null;
		SvcManager serviceManager = SvcManager.getInstance(context);
		if (_user != null)
		{
			summaryReportUsers = serviceManager.getSummaryReportUsers();
		}
		return summaryReportUsers;
	}

	public CSummaryReport getSummaryReport(String encUserId, String startDate, String endDate, String includeWeekend)
	{
		CSummaryReport summaryReport = null;
		SvcManager serviceManager = SvcManager.getInstance(context);
		if (_user != null)
		{
			summaryReport = serviceManager.getSummaryReport(encUserId, startDate, endDate, includeWeekend);
		}

		return summaryReport;
	}

	public CJourneyReport getJourneyReport(int uniqueUserID, String startDate, String endDate, String includeWeekend)
	{
		CJourneyReport journeyReport = null;
		SvcManager serviceManager = SvcManager.getInstance(context);
		if (_user != null)
		{
			journeyReport = serviceManager.getJourneyReport(uniqueUserID, startDate, endDate, includeWeekend);
		}

		return journeyReport;
	}

	public CDashboardAverageSpeed getDashboardAverageSpeed()
	{
		return _dashboardAverageSpeed;
	}

	/**
	 * The refresh time is set separately by the caller. Both setters must be called for the expiry
	 * check to report fresh data.
	 */
	public void setDashboardAverageSpeed(CDashboardAverageSpeed dashboardAverageSpeed)
	{
		this._dashboardAverageSpeed = dashboardAverageSpeed;
	}

	public Calendar getLastRefreshDashAverageSpeed()
	{
		return _lastRefreshDashAverageSpeed;
	}

	public void setLastRefreshDashAverageSpeed(Calendar lastRefreshDashAverageSpeed)
	{
		this._lastRefreshDashAverageSpeed = lastRefreshDashAverageSpeed;
	}

	/**
	 * Returns true when there is no data, no refresh time, or a refresh time more than 600 s old.
	 * For example, data refreshed at 10:00 is fresh at 10:09 and expired at 10:11. Because the
	 * comparison is strictly greater, exactly 600 s still counts as fresh.
	 */
	public boolean isAverageSpeedDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the average speed data hasn't been loaded yet, or has expired
		if ((_dashboardAverageSpeed == null) || (_lastRefreshDashAverageSpeed == null)
				|| (calCompare.compareTo(_lastRefreshDashAverageSpeed) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public CDashboardEngineOnOff getDashboardEngineOnOff()
	{
		return _dashboardEngineOnOff;
	}

	/**
	 * Same 600 s rule as the average speed check, applied to the engine on/off data and its time.
	 */
	public boolean isEngineOnOffDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the engine on/off data hasn't been loaded yet, or has expired
		if ((_dashboardEngineOnOff == null) || (_lastRefreshDashEngineOnOff == null)
				|| (calCompare.compareTo(_lastRefreshDashEngineOnOff) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public void setDashboardEngineOnOff(CDashboardEngineOnOff dashboardEngineOnOff)
	{
		this._dashboardEngineOnOff = dashboardEngineOnOff;
	}

	public Calendar getLastRefreshDashEngineOnOff()
	{
		return _lastRefreshDashEngineOnOff;
	}

	public void setLastRefreshDashEngineOnOff(Calendar lastRefreshDashEngineOnOff)
	{
		this._lastRefreshDashEngineOnOff = lastRefreshDashEngineOnOff;
	}

	public CDashboardHighSpeed getDashboardHighSpeed()
	{
		return _dashboardHighSpeed;
	}

	/**
	 * Same 600 s rule, applied to the high speed data and _lastRefreshDashHighSpeed.
	 */
	public boolean isHighSpeedDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the high speed data hasn't been loaded yet, or has expired
		if ((_dashboardHighSpeed == null) || (_lastRefreshDashHighSpeed == null)
				|| (calCompare.compareTo(_lastRefreshDashHighSpeed) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public void setDashboardHighSpeed(CDashboardHighSpeed dashboardHighSpeed)
	{
		this._dashboardHighSpeed = dashboardHighSpeed;
	}

	public Calendar getLastRefreshDashHighSpeed()
	{
		return _lastRefreshDashHighSpeed;
	}

	public void setLastRefreshDashHighSpeed(Calendar lastRefreshDashHighSpeed)
	{
		this._lastRefreshDashHighSpeed = lastRefreshDashHighSpeed;
	}

	public CDashboardDistanceTravelled getDashboardDistanceTravelled()
	{
		return _dashboardDistanceTravelled;
	}

	public void setDashboardDistanceTravelled(CDashboardDistanceTravelled dashboardDistanceTravelled)
	{
		this._dashboardDistanceTravelled = dashboardDistanceTravelled;
	}

	/**
	 * Same 600 s rule, applied to distance travelled. Its time is set through
	 * setLastRefreshDistanceTravelled.
	 */
	public boolean isDistanceTravelledDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the distance travelled data hasn't been loaded yet, or has expired
		if ((_dashboardDistanceTravelled == null) || (_lastRefreshDashDistanceTravelled == null)
				|| (calCompare.compareTo(_lastRefreshDashDistanceTravelled) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public Calendar getLastRefreshDistanceTravelled()
	{
		return _lastRefreshDashDistanceTravelled;
	}

	public void setLastRefreshDistanceTravelled(Calendar lastRefreshDashDistanceTravelled)
	{
		this._lastRefreshDashDistanceTravelled = lastRefreshDashDistanceTravelled;
	}

	public CDashboardVehicleIdling getDashboardVehicleIdling()
	{
		return _dashboardVehicleIdling;
	}

	/**
	 * Same 600 s rule, applied to vehicle idling and _lastRefreshDashVehicleIdling.
	 */
	public boolean isVehicleIdlingDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the vehicle idling data hasn't been loaded yet, or has expired
		if ((_dashboardVehicleIdling == null) || (_lastRefreshDashVehicleIdling == null)
				|| (calCompare.compareTo(_lastRefreshDashVehicleIdling) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public void setDashboardVehicleIdling(CDashboardVehicleIdling dashboardVehicleIdling)
	{
		this._dashboardVehicleIdling = dashboardVehicleIdling;
	}

	public Calendar getLastRefreshVehicleIdling()
	{
		return _lastRefreshDashVehicleIdling;
	}

	public void setLastRefreshVehicleIdling(Calendar lastRefreshDashVehicleIdling)
	{
		this._lastRefreshDashVehicleIdling = lastRefreshDashVehicleIdling;
	}

	public CDashboardNoOfStops getDashboardNoOfStops()
	{
		return _dashboardNoOfStops;
	}

	/**
	 * Same 600 s rule, applied to the number of stops and _lastRefreshDashNoOfStops.
	 */
	public boolean isNoOfStopsDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the number of stops data hasn't been loaded yet, or has expired
		if ((_dashboardNoOfStops == null) || (_lastRefreshDashNoOfStops == null)
				|| (calCompare.compareTo(_lastRefreshDashNoOfStops) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public Calendar getLastRefreshNoOfStops()
	{
		return _lastRefreshDashNoOfStops;
	}

	public void setLastRefreshNoOfStops(Calendar lastRefreshDashNoOfStops)
	{
		this._lastRefreshDashNoOfStops = lastRefreshDashNoOfStops;
	}

	public void setDashboardNoOfStops(CDashboardNoOfStops dashboardNoOfStops)
	{
		this._dashboardNoOfStops = dashboardNoOfStops;
	}

	public CDashboardSpeedSeverity getDashboardSpeedSeverity()
	{
		return _dashboardSpeedSeverity;
	}

	/**
	 * Same 600 s rule, applied to speed severity and _lastRefreshDashSpeedSeverity.
	 */
	public boolean isSpeedSeverityDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the speed severity data hasn't been loaded yet, or has expired
		if ((_dashboardSpeedSeverity == null) || (_lastRefreshDashSpeedSeverity == null)
				|| (calCompare.compareTo(_lastRefreshDashSpeedSeverity) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public Calendar getLastRefreshSpeedSeverity()
	{
		return _lastRefreshDashSpeedSeverity;
	}

	public void setLastRefreshSpeedSeverity(Calendar lastRefreshDashSpeedSeverity)
	{
		this._lastRefreshDashSpeedSeverity = lastRefreshDashSpeedSeverity;
	}

	public void setDashboardSpeedSeverity(CDashboardSpeedSeverity dashboardSpeedSeverity)
	{
		this._dashboardSpeedSeverity = dashboardSpeedSeverity;
	}

	public CDashboardSpeedViolations getDashboardSpeedViolations()
	{
		return _dashboardSpeedViolations;
	}

	/**
	 * Same 600 s rule, applied to speed violations and _lastRefreshDashSpeedViolations.
	 */
	public boolean isSpeedViolationsDataNotLoadedOrExpired()
	{
		boolean isDataNotLoadedOrExpired = true;

		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -REFRESH_DASHBOARD_DELAY_SECONDS);

		// If the speed violations data hasn't been loaded yet, or has expired
		if ((_dashboardSpeedViolations == null) || (_lastRefreshDashSpeedViolations == null)
				|| (calCompare.compareTo(_lastRefreshDashSpeedViolations) > 0))
		{
			// do nothing
		}
		else
		{
			isDataNotLoadedOrExpired = false;
		}

		return isDataNotLoadedOrExpired;
	}

	public Calendar getLastRefreshSpeedViolations()
	{
		return _lastRefreshDashSpeedViolations;
	}

	public void setLastRefreshSpeedViolations(Calendar lastRefreshDashSpeedViolations)
	{
		this._lastRefreshDashSpeedViolations = lastRefreshDashSpeedViolations;
	}

	public void setDashboardSpeedViolations(CDashboardSpeedViolations dashboardSpeedViolations)
	{
		this._dashboardSpeedViolations = dashboardSpeedViolations;
	}

	/**
	 * Returns null before alerts load and after logout.
	 */
	public List<CAlert> getAlerts()
	{
		return _alerts;
	}

	/**
	 * Merges a fresh alert list by alert id, as updateVehicles does, and tracks the newest
	 * timestamp. Alerts already confirmed locally keep their comment, description and confirmed
	 * flag. Each vehicle's alert list is then rebuilt. _alerts and _vehicles must be non-null.
	 */
	public void updateAlerts(Context context, List<CAlert> alerts)
	{
		boolean isAlertExist = false;

		List<CAlert> alertsToRemove = new ArrayList<CAlert>();

		for (CAlert baseAlert : _alerts)
		{
			isAlertExist = false;
			for (CAlert updateAlert : alerts)
			{
				if (baseAlert.getAlertID() == updateAlert.getAlertID())
				{
					isAlertExist = true;
					break;
				}
			}

			if (!isAlertExist)
			{
				alertsToRemove.add(baseAlert);
			}
		}

		for (CAlert removeAlert : alertsToRemove)
		{
			_alerts.remove(removeAlert);
		}

		List<CAlert> alertsToAdd = new ArrayList<CAlert>();

		for (CAlert updateAlert : alerts)
		{
			// Keeps the later of the stored timestamp and this alert's timestamp; when they are
			// equal the stored one stays.
			_latestAlertTimeStamp = (_latestAlertTimeStamp != null && _latestAlertTimeStamp.compareTo(updateAlert
					.getTimestamp()) >= 0) ? _latestAlertTimeStamp : updateAlert.getTimestamp();

			isAlertExist = false;
			for (CAlert baseAlert : _alerts)
			{
				if (baseAlert.getAlertID() == updateAlert.getAlertID())
				{
					// Once an alert is confirmed locally, server values no longer overwrite its
					// text or state.
					if (!baseAlert.isConfirmed())
					{
						baseAlert.setComment(updateAlert.getComment());
						baseAlert.setDescription(updateAlert.getDescription());
						baseAlert.setConfirmed(updateAlert.isConfirmed());
					}
					isAlertExist = true;
					break;
				}
			}

			if (!isAlertExist)
			{
				alertsToAdd.add(updateAlert);
			}
		}

		for (CAlert addAlert : alertsToAdd)
		{
			_alerts.add(addAlert);
		}

		// Old per-vehicle lists are dropped before the rebuild, which gives every vehicle a new
		// list.
		for (CVehicle vehicle : _vehicles)
		{
			vehicle.setAlerts(null);
		}

		fillVehicleWithAlerts(context, this._vehicles, this._alerts);
	}

	/**
	 * Builds the favourite ids as a comma-separated string for the helper to exclude, with
	 * lastPOIId giving the paging position. For example, favourites 4, 7 and 9 give "4, 7, 9"; no
	 * favourites give "". Returns an empty list if the database does not open.
	 */
	public List<CPoi> get10POIsExcludeFavourite(Context c, int lastPOIId)
	{
		List<CPoi> pois = new ArrayList<CPoi>();

		try
		{
			if (_poiDbDHelper.openDatabase())
			{
				String favouritePOIIDs = "";
				for (int i = 0; i < _favouritePOIs.size(); i++)
				{
					CPoi poi = _favouritePOIs.get(i);
					// A separator follows every id except the last.
					if (i < _favouritePOIs.size() - 1)
					{
						favouritePOIIDs += poi.getId() + ", ";
					}
					else
					{
						favouritePOIIDs += poi.getId();
					}
				}

				pois = _poiDbDHelper.get10POIsExcludeFavourite(lastPOIId, favouritePOIIDs);
			}
		}
		catch (Exception ex)
		{
			CLogger.getInstance(c).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(c, true, this.getClass().getName());
		}
		finally
		{
			if (_poiDbDHelper.getDb() != null)
			{
				_poiDbDHelper.closeDatabase();
			}
		}

		return pois;
	}

	/**
	 * Same as the method above, with poiType also passed to the helper to narrow the results.
	 */
	public List<CPoi> get10POIsExcludeFavourite(Context c, int lastPOIId, int poiType)
	{
		List<CPoi> pois = new ArrayList<CPoi>();

		try
		{
			if (_poiDbDHelper.openDatabase())
			{
				String favouritePOIIDs = "";
				for (int i = 0; i < _favouritePOIs.size(); i++)
				{
					CPoi poi = _favouritePOIs.get(i);
					if (i < _favouritePOIs.size() - 1)
					{
						favouritePOIIDs += poi.getId() + ", ";
					}
					else
					{
						favouritePOIIDs += poi.getId();
					}
				}

				pois = _poiDbDHelper.get10POIsExcludeFavourite(lastPOIId, poiType, favouritePOIIDs);
			}
		}
		catch (Exception ex)
		{
			CLogger.getInstance(c).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(c, true, this.getClass().getName());
		}
		finally
		{
			if (_poiDbDHelper.getDb() != null)
			{
				_poiDbDHelper.closeDatabase();
			}
		}

		return pois;
	}

	/**
	 * Same exclusion string and paging as get10POIsExcludeFavourite, with the user's query text
	 * added.
	 */
	public List<CPoi> search10POIsExcludeFavourite(Context c, int lastPOIId, String query)
	{
		List<CPoi> pois = new ArrayList<CPoi>();

		try
		{
			if (_poiDbDHelper.openDatabase())
			{
				String favouritePOIIDs = "";
				for (int i = 0; i < _favouritePOIs.size(); i++)
				{
					CPoi poi = _favouritePOIs.get(i);
					if (i < _favouritePOIs.size() - 1)
					{
						favouritePOIIDs += poi.getId() + ", ";
					}
					else
					{
						favouritePOIIDs += poi.getId();
					}
				}

				pois = _poiDbDHelper.search10POIsExcludeFavourite(lastPOIId, query, favouritePOIIDs);
			}
		}
		catch (Exception ex)
		{
			CLogger.getInstance(c).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(c, true, this.getClass().getName());
		}
		finally
		{
			if (_poiDbDHelper.getDb() != null)
			{
				_poiDbDHelper.closeDatabase();
			}
		}

		return pois;
	}

	/**
	 * Combines query text, poiType and the favourite exclusion string. It returns an empty list on
	 * failure.
	 */
	public List<CPoi> search10POIsExcludeFavourite(Context c, int lastPOIId, String query, int poiType)
	{
		List<CPoi> pois = new ArrayList<CPoi>();

		try
		{
			if (_poiDbDHelper.openDatabase())
			{
				String favouritePOIIDs = "";
				for (int i = 0; i < _favouritePOIs.size(); i++)
				{
					CPoi poi = _favouritePOIs.get(i);
					if (i < _favouritePOIs.size() - 1)
					{
						favouritePOIIDs += poi.getId() + ", ";
					}
					else
					{
						favouritePOIIDs += poi.getId();
					}
				}

				pois = _poiDbDHelper.search10POIsExcludeavourite(lastPOIId, query, poiType, favouritePOIIDs);
			}
		}
		catch (Exception ex)
		{
			CLogger.getInstance(c).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(c, true, this.getClass().getName());
		}
		finally
		{
			if (_poiDbDHelper.getDb() != null)
			{
				_poiDbDHelper.closeDatabase();
			}
		}

		return pois;
	}

	/**
	 * Returns null before login and after logout.
	 */
	public CUser getUser()
	{
		return _user;
	}

	public String getAppUserMessage()
	{
		return appUserMessage;
	}

	public void setAlerts(List<CAlert> alerts)
	{
		_alerts = alerts;
	}

	/**
	 * Writes each id followed by a pipe. For example, ids 3 and 8 give "3|8|", and an empty list
	 * gives "". It never returns null, so callers' null checks always pass.
	 */
	private String vehiclesToIdString(List<CVehicle> vehicles)
	{
		String ids = "";

		for (CVehicle vehicle : vehicles)
		{
			ids += vehicle.getId() + "|";
		}

		return ids;
	}

	/**
	 * Writes id, "&", name and "|" for each POI, for example "5&Depot|". The reader skips any
	 * piece that does not split into exactly two parts on "&", so a name containing "&" or "|" is
	 * not restored.
	 */
	private String poisToIdNameString(List<CPoi> pois)
	{
		String ids = "";

		for (CPoi poi : pois)
		{
			ids += poi.getId() + "&" + poi.getName() + "|";
		}

		return ids;
	}

	/**
	 * Splits on pipes, skipping the empty piece left by the trailing pipe, then marks matching
	 * vehicles as favourites and appends them to the existing list without clearing it. A parse
	 * error stops parsing at that piece. Ids read before it are still applied, and success returns
	 * to true when at least one id was read.
	 */
	private boolean setFavouriteVehiclesFromIdString(Context context, String vehicleIdString)
	{
		ILogger logger = CLogger.getInstance(context);
		boolean success = true;

		if ((vehicleIdString != null) && (!vehicleIdString.equals("")))
		{

			String[] temp = vehicleIdString.split("\\|");
			List<Integer> favouriteVehicleIDs = new ArrayList<Integer>();

			try
			{
				for (int i = 0; i < temp.length; i++)
				{
					if (!temp[i].equals(""))
					{
						favouriteVehicleIDs.add(Integer.parseInt(temp[i]));
					}
				}
			}
			catch (Exception e)
			{
				logger.logError("Parse integer error" + e.getLocalizedMessage());
				AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
				success = false;
			}

			if ((_vehicles != null) && (_favouriteVehicles != null) && favouriteVehicleIDs.size() > 0)
			{
				for (CVehicle veh : _vehicles)
				{
					if (favouriteVehicleIDs.contains(veh.getId()))
					{
						veh.setFavourite(true);
						_favouriteVehicles.add(veh);
					}
				}

				success = true;
			}
		}

		return success;
	}

	/**
	 * Rebuilds favourites from "id&name|" pieces and replaces _favouritePOIs with the result, even
	 * after a parse error. In that case the list holds the entries read before the error. Pieces
	 * with an empty id, an empty name or the wrong part count are skipped. A null or empty string
	 * leaves the list unchanged and returns true.
	 */
	private boolean setFavouritePOIsFromIdString(Context context, String poiIdString)
	{
		ILogger logger = CLogger.getInstance(context);
		boolean success = true;

		if ((poiIdString != null) && (!poiIdString.equals("")))
		{
			String[] temp = poiIdString.split("\\|");
			List<CPoi> favouritePOIs = new ArrayList<CPoi>();

			try
			{
				for (int i = 0; i < temp.length; i++)
				{
					if (!temp[i].equals(""))
					{
						String[] temp2 = temp[i].split("&");

						if ((temp2.length == 2) && (!temp2[0].equalsIgnoreCase("")))
						{
							if (!temp2[1].equalsIgnoreCase(""))
							{
								CPoi newPoi = new CPoi();
								newPoi.setId(Integer.parseInt(temp2[0]));
								newPoi.setName(temp2[1]);
								favouritePOIs.add(newPoi);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
				logger.logError("Parse integer error" + e.getLocalizedMessage());
				success = false;
			}

			_favouritePOIs = favouritePOIs;
		}

		return success;
	}

	public List<CPoi> getfavouritePOIs()
	{

		return _favouritePOIs;

	}

	/**
	 * Appends the POI and rewrites the GUID-named file with id and name pairs. _user must be set.
	 */
	public void addFavouritePOIs(Context context, CPoi favouritePOI)
	{
		_favouritePOIs.add(favouritePOI);
		String poiIDString = poisToIdNameString(_favouritePOIs);

		if ((poiIDString != null)
				&& (!_fileAccessor.createFile(context, _user.getGuid() + "-" + "fm_f_poi", poiIDString)))
		{
			CLogger.getInstance(context).logInfo("Save Favourite POIs to file failed");
		}
	}

	/**
	 * Removes the first equal entry and rewrites the file; an empty list writes "".
	 */
	public void removeFavouritePOIs(Context context, CPoi favouritePOI)
	{
		_favouritePOIs.remove(favouritePOI);
		String poiIDString = poisToIdNameString(_favouritePOIs);

		if ((poiIDString != null)
				&& (!_fileAccessor.createFile(context, _user.getGuid() + "-" + "fm_f_poi", poiIDString)))
		{
			CLogger.getInstance(context).logInfo("Save Favourite POIs to file failed");
		}
	}

	/**
	 * Returns null when the lookup throws, and otherwise whatever the helper returns for that id.
	 */
	public CPoi getSinglePoi(int poiId)
	{
		CPoi poi = null;

		try
		{
			_poiDbDHelper.openDatabase();
			poi = _poiDbDHelper.getSinglePoi(poiId);
		}
		catch (Exception ex)
		{
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
		finally
		{
			if (_poiDbDHelper.getDb() != null)
			{
				_poiDbDHelper.closeDatabase();
			}
		}
		return poi;
	}

	/**
	 * Judges existence by the marker file from getDatabaseFlagFile, not by poi.db itself.
	 */
	public boolean doesPoiDbExist(Context context)
	{
		File databaseFlagFile = new File(getDatabaseFlagFile());

		return databaseFlagFile.exists();
	}

	/**
	 * Resolves the name with getFileStreamPath, which points into the app's private files
	 * directory.
	 */
	public boolean checkFileExist(Context context, String filename)
	{
		File temp_file = context.getFileStreamPath(filename);
		return temp_file.exists();
	}

	/**
	 * Passes the id and comment strings through unchanged; their format is set by the service
	 * manager.
	 */
	public boolean confirmMultipleAlerts(Context context, String idList, String commentList)
	{
		SvcManager serviceManager = SvcManager.getInstance(context);

		return serviceManager.confirmMultipleAlert(idList, commentList);
	}

	public void setUnconfirmedAlertCount(int count)
	{
		this._countUnconfirmedAlerts = count;
	}

	/**
	 * For example, a count of 3 minus 5 confirmed gives -2, which is clamped to 0.
	 */
	public void subtractConfirmedAlertCount(int confirmedAlertsCount)
	{
		this._countUnconfirmedAlerts -= confirmedAlertsCount;

		if (this._countUnconfirmedAlerts < 0)
			this._countUnconfirmedAlerts = 0;
	}

	/**
	 * Sends the POI to the service only. The local POI database is not touched here.
	 */
	public boolean addPOI(CPoi poi)
	{
		SvcManager serviceManager = SvcManager.getInstance(context);
		return serviceManager.addPoi(poi);
	}

	/**
	 * Reads the cache file first. The service is called only when nothing is loaded and the device
	 * is connected, and a successful download is cached. A value left in _companyParameters from
	 * earlier is kept when the file is missing. Returns whether parameters are now held.
	 */
	private boolean loadCompanyParameters()
	{
		ILogger logger = CLogger.getInstance(context);
		SvcManager serviceManager = SvcManager.getInstance(context);

		// First attempt to load the company parameters from file.
		if (checkFileExist(context, "fm_co_paras"))
		{
			_companyParameters = (CCompanyParameters) _fileAccessor.readObject(context, "fm_co_paras");
			logger.logDebug("Try to load Company Parameter from file");
		}

		// If we haven't loaded company parameters yet, and the device is
		// connected to a network
		// then attempt to load from a web service.
		if ((_companyParameters == null) && CDeviceInfoManager.getInstance(context).isDeviceConnected())
		{
			logger.logDebug("Try to load Company Parameter from Web Service");

			// Attempts to download the company parameters from a web service.
			_companyParameters = serviceManager.getCompanyParameters();

			// If the download was successful
			if (_companyParameters != null)
			{
				_fileAccessor.createFile(context, "fm_co_paras", _companyParameters);
			}
		}

		return (_companyParameters != null);
	}

	/**
	 * Runs only when connected, otherwise returns false with nothing changed. A successful
	 * download replaces and caches the parameters. It then logs in again with the stored
	 * credentials and, on SUCCESS, caches the new user. _user must be non-null.
	 */
	public boolean updateCompanyParameters(Context context)
	{
		boolean success = false;

		ILogger logger = CLogger.getInstance(context);

		if (CDeviceInfoManager.getInstance(context).isDeviceConnected())
		{
			logger.logDebug("Attempting to load company parameters from web service");

			// Attempts to download the company parameters from a web service.
			CCompanyParameters newParameters = SvcManager.getInstance(context).getCompanyParameters();

			// If the download was successful
			if (newParameters != null)
			{
				_companyParameters = newParameters;

				success = _fileAccessor.createFile(context, "fm_co_paras", _companyParameters);
			}

			String login = _user.getLogin();
			String password = _user.getPassword();
			int region = _user.getRegion();
			CUser user = SvcManager.getInstance(context).login(login, password, region);

			if (user != null)
			{
				if (user.getResult().equals("SUCCESS"))
				{
					user.setServerUtcTimeDeltaMs(user.getServerUtcTime().getTime()
							- DateUtils.getLocalUtcTimeMillseconds());

					user.setLogin(login);
					user.setPassword(password);
					user.setRegion(region);

					// Serialize user credentials to persistent storage.
					_user = user;

					// &= keeps false when the parameters were not downloaded or their write
					// failed. A failed login leaves the earlier result as it was.
					success &= _fileAccessor.createFile(context, "fm_user", user);
				}
			}
		}

		return success;
	}

	public CCompanyParameters getCompanyParameters()
	{
		return _companyParameters;
	}

	/**
	 * Fetches alerts only while _alerts is null and records the newest timestamp. It sends a
	 * notification when any fetched alert is unconfirmed and notifications are enabled. The
	 * service's unconfirmed count replaces the stored one only when it is positive. Returns
	 * whether an alert list is held.
	 */
	private boolean loadAlertsOnLogin(Application application, Context c)
	{
		Boolean sendNotification = false;
		SvcManager serviceManager = SvcManager.getInstance(c);
		if (this._alerts == null)
		{
			// This local shadows the field. Its value is sent as a string, for example "1".
			int alertDuration = this.alertDuration;
			PreferenceConfig preferenceConfig = PreferenceConfig.getInstance(c);
			int maxAlert = preferenceConfig.getMaxAlertsToDownload();
			this._alerts = serviceManager.getAlerts(String.valueOf(alertDuration), maxAlert);
			if (this._alerts != null)
			{
				for (CAlert alert : this._alerts)
				{
					_latestAlertTimeStamp = (_latestAlertTimeStamp != null && _latestAlertTimeStamp.compareTo(alert
							.getTimestamp()) >= 0) ? _latestAlertTimeStamp : alert.getTimestamp();
					
					if (!alert.isConfirmed())
					{
						sendNotification = true;
					}
				}

			}
		}

		int countUnconfirmedAlerts = serviceManager.getUnconfirmedAlertsCount();
		// A reply of zero or less leaves the previous count in place.
		if (countUnconfirmedAlerts > 0)
		{
			this._countUnconfirmedAlerts = countUnconfirmedAlerts;
		}

		if (sendNotification && PreferenceConfig.getInstance(c).getNotificationActive())
		{
			AppUIUtils.sendAlertNotify(application, c, countUnconfirmedAlerts);
		}

		return this._alerts != null;
	}

	/**
	 * Gives each vehicle a new list of the alerts whose vehicle id matches its id. For example, 2
	 * vehicles and 50 alerts make 100 comparisons. A null alert list throws right after the first
	 * vehicle gets its empty list, and the exception is caught and logged.
	 */
	private void fillVehicleWithAlerts(Context context, List<CVehicle> vehilces, List<CAlert> alerts)
	{
		try
		{
			for (CVehicle veh : vehilces)
			{
				veh.setAlerts(new ArrayList<CAlert>());
				for (CAlert alert : alerts)
				{
					if (alert.getVehicleID() == veh.getId())
					{
						veh.getAlerts().add(alert);
					}
				}
			}
		}

		catch (Exception ex)
		{
			logger.logError("Exception caught", ex);
		}
	}

	public int getAlertDuration()
	{
		return alertDuration;
	}

	public void setAlertDuration(int alertDuration)
	{
		this.alertDuration = alertDuration;
	}

	/**
	 * Returns true only while the duration is 30 or less and fewer alerts are loaded than the max
	 * preference allows. For example, 40 alerts with a maximum of 100 gives true, and 100 of 100
	 * gives false.
	 */
	public boolean needShowLoadMore()
	{
		boolean needShowLoadMore = false;

		if (this.alertDuration <= 30)
		{
			PreferenceConfig preferenceConfig = PreferenceConfig.getInstance(context);
			int maxAlert = preferenceConfig.getMaxAlertsToDownload();
			if (this._alerts != null && this._alerts.size() < maxAlert)
			{
				needShowLoadMore = true;
			}
		}

		return needShowLoadMore;
	}

	/**
	 * Forces the next refreshAlerts call to start SvcGetAlert at once.
	 */
	public void resetLastRefreshAlert()
	{
		_lastRefreshAlert = null;
	}

	/**
	 * Starts SvcGetAlert on the first call, when the last start is more than 60 s old, or when the
	 * max-alerts preference has changed since the last start. It records the start time and the
	 * preference value, and returns whether it started the service.
	 */
	public boolean refreshAlerts(Context c)
	{
		boolean updateRequested = false;

		// If the alerts data hasn't been loaded yet.
		if (_lastRefreshAlert == null)
		{
			maxAlertsToDownload = PreferenceConfig.getInstance(c).getMaxAlertsToDownload();

			_lastRefreshAlert = Calendar.getInstance();
			c.startService(new Intent(c, SvcGetAlert.class));
			updateRequested = true;
		}
		else
		{
			Calendar calCompare = Calendar.getInstance();
			calCompare.add(Calendar.SECOND, -REFRESH_ALERT_DELAY_SECONDS);

			// If the alerts data needs a refresh
			if (calCompare.compareTo(_lastRefreshAlert) > 0
					|| maxAlertsToDownload != PreferenceConfig.getInstance(c).getMaxAlertsToDownload())
			{
				c.startService(new Intent(c, SvcGetAlert.class));
				maxAlertsToDownload = PreferenceConfig.getInstance(c).getMaxAlertsToDownload();

				_lastRefreshAlert = Calendar.getInstance();
				updateRequested = true;
			}
		}

		return updateRequested;
	}

	/**
	 * These resolve methods store the result of getAddress, a synchronous Geocoder lookup, so each
	 * call blocks until the lookup returns.
	 */
	public void resolveAlertAddress(Context context, CAlert alert)
	{
		alert.setAddress(getAddress(alert.getLatitude(), alert.getLongitude()));
	}

	public void resolvePositionAddress(Context context, CPosition position)
	{
		position.setAddress(getAddress(position.getLatitude(), position.getLongitude()));
	}

	/**
	 * Start and end addresses of a journey report detail are resolved by separate calls, each a
	 * separate lookup.
	 */
	public void resolveJourneyReportDetailStartAddress(Context context, CJourneyReportDetail journeyReportDetail)
	{
		journeyReportDetail.StartAddress = getAddress(journeyReportDetail.StartLatt, journeyReportDetail.StartLong);
	}

	public void resolveJourneyReportDetailEndAddress(Context context, CJourneyReportDetail journeyReportDetail)
	{
		journeyReportDetail.EndAddress = getAddress(journeyReportDetail.EndLatt, journeyReportDetail.EndLong);
	}

	public void resolveFleetStatusAlertDetailVehicleAddress(Context context,
			CFleetStatusAlertDetail fleetStatusAlertDetail)
	{
		fleetStatusAlertDetail.setVehicleAddress(getAddress(fleetStatusAlertDetail.getVehicleLatitude(),
				fleetStatusAlertDetail.getVehicleLongitude()));
	}

	public void resolveFleetStatusAlertDetailLastStopAddress(Context context,
			CFleetStatusAlertDetail fleetStatusAlertDetail)
	{
		fleetStatusAlertDetail.setLastStopAddress(getAddress(fleetStatusAlertDetail.getLastStopLatitude(),
				fleetStatusAlertDetail.getLastStopLongitude()));
	}

	private String getAddress(double latitude, double longitude)
	{
		ILogger logger = CLogger.getInstance(context);

		String strAddress = "";
		Address address = null;
		try
		{

			Geocoder geocoder = new Geocoder(context, Locale.getDefault());

			// Requests at most one result.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

			if (addresses != null && addresses.size() > 0)
				address = addresses.get(0);
			else
				address = null;

		}
		catch (IOException e)
		{
			logger.logError("CDataManager.getAddress " + e.getMessage());
		}

		if (address != null)
		{
			if (address.getAddressLine(0) != null)
				strAddress += address.getAddressLine(0);
			if (address.getAddressLine(1) != null)
				strAddress += ", " + address.getAddressLine(1);
			if (address.getAddressLine(2) != null)
				strAddress += ", " + address.getAddressLine(2);
			if (address.getCountryCode() != null)
				strAddress += ", " + address.getCountryCode();
		}
		else
		{
			strAddress = context.getString(R.string.address_unknow);
		}

		return strAddress;
	}

	/**
	 * Returns the raw Address, or null when there is no result or the lookup throws.
	 */
	public Address getAddressObject(double latitude, double longitude)
	{
		ILogger logger = CLogger.getInstance(context);
		Address address = null;
		try
		{
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0)
				address = addresses.get(0);
			else
				address = null;
		}
		catch (IOException e)
		{
			logger.logError("CDataManager.getAddress " + e.getMessage());
		}

		return address;
	}

	/**
	 * A held user's region takes precedence over _region. Regions 0 and 1 map to config keys; any
	 * other value gives "".
	 */
	public String getServiceUrl()
	{
		String serviceUrl = "";

		if (_user != null)
		{
			if (_user.getRegion() == 0)
			{
				serviceUrl = configManager.getString("track_service_url_uk_irl");
			}
			else if (_user.getRegion() == 1)
			{
				serviceUrl = configManager.getString("track_service_url_usa");
			}
		}
		else
		{
			if (_region == 0)
			{
				serviceUrl = configManager.getString("track_service_url_uk_irl");
			}
			else if (_region == 1)
			{
				serviceUrl = configManager.getString("track_service_url_usa");
			}
		}

		return serviceUrl;
	}

	public String getServiceIpAddress()
	{
		String ipAddress = null;

		try
		{
			String serviceUrl = getServiceUrl();
			URL trueUrl = new URL(serviceUrl);

			String hostName = trueUrl.getHost();

			String[] hostSegments = hostName.split("\\.");
			if ((hostSegments != null) && (hostSegments.length > 0))
			{
				String topLevelDomain = hostSegments[hostSegments.length - 1];

				boolean hostNameIsIpAddress = false;
				try
				{
					Integer.parseInt(topLevelDomain);
					hostNameIsIpAddress = true;
				}
				catch (Exception e)
				{
					hostNameIsIpAddress = false;
				}

				if (hostNameIsIpAddress)
				{
					ipAddress = hostName;
				}
				else
				{
					ipAddress = InetAddress.getByName(hostName).getHostAddress();
				}
			}
		}
		catch (Exception ex)
		{
			logger.logError("Eception caught", ex);
		}

		return ipAddress;
	}

	/**
	 * Returns null for regions other than 0 and 1.
	 */
	public String getLoginServiceUrl(int region)
	{
		String serviceUrl = null;

		if (region == 0)
		{
			serviceUrl = configManager.getString("track_auth_service_url_uk_irl");
		}
		else if (region == 1)
		{
			serviceUrl = configManager.getString("track_auth_service_url_usa");
		}

		return serviceUrl;
	}

	public Date getLatestAlertTimeStamp()
	{
		return _latestAlertTimeStamp;
	}

	public void setLatestAlertTimeStamp(Date latestAlertTimeStamp)
	{
		this._latestAlertTimeStamp = latestAlertTimeStamp;
	}

	/**
	 * Opens the database, starts a transaction and requests changes since the last sync time. The
	 * changes are committed, and the sync time advanced, only when they applied and at least one
	 * POI changed; otherwise endTransaction rolls back. When offline, it returns false without a
	 * request. Auth failure broadcasts a secure logout, and a required upgrade broadcasts a forced
	 * logout.
	 */
	public boolean doDynamicPoiSync()
	{
		boolean succeeded = false;

		SQLiteDatabase database = null;

		CPoiChanges changes = null;

		try
		{
			if (_poiDbDHelper.openDatabase())
			{
				database = _poiDbDHelper.getDb();
				database.beginTransaction();

				Date lastUpdated = _poiDbDHelper.getLastSyncTime();
				String lastUpdatedDate = DateUtils.dateToUtcTimeStamp(lastUpdated);

				// The st parameter carries the last sync time as a UTC timestamp string.
				String urlString = getServiceUrl() + "/poidelta?st=" + lastUpdatedDate;

				if (CDeviceInfoManager.getInstance(context).isDeviceConnected())
				{
					RESTClient client = new RESTClient(context);
					XMLResponse postResult = client.doGetXmlSecureUrl(urlString);

					if ((postResult != null) && (postResult.getResponseBody() != null)
							&& (postResult.getStatusCode() == 200))
					{
						if (!postResult.isAuthStatus())
						{
							logger.logError("web service authorisation has failed");
							succeeded = false;
							doSecureLogout();
						}
						else if (postResult.isMustUpgrade())
						{
							logger.logError("client forced to upgrade");
							succeeded = false;
							doLogoutForForcedUpgrade();
						}
						else
						{
							changes = new PrsPoiChanges(context).parse(postResult.getResponseBody());

							succeeded = applyDbChanges(changes);
						}
					}
					else
					{
						logger.logError("RESTClient.DoGetXML failed for URL = " + urlString);
						succeeded = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			CLogger.getInstance(context).logError("Exception caught", ex);
			succeeded = false;
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
		finally
		{
			// The next sync time is the delta's timestamp plus one second, with milliseconds
			// cleared. For example, 12:00:05.750 becomes 12:00:06.000.
			if (succeeded && changes != null && changes.getPois().size() > 0)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(changes.getTimestamp());
				calendar.add(Calendar.SECOND, 1);
				calendar.set(Calendar.MILLISECOND, 0);

				_poiDbDHelper.updateLastSyncTime(calendar.getTime());

				database.setTransactionSuccessful();
			}

			// endTransaction without setTransactionSuccessful rolls back everything since
			// beginTransaction.
			if (database != null)
			{
				database.endTransaction();
				_poiDbDHelper.closeDatabase();
			}
		}

		return succeeded;
	}

	/**
	 * Applies the changes in order and stops at the first failed insert or update, returning
	 * false. A failed delete is logged and still treated as success. An unknown action code leaves
	 * the previous result in place.
	 */
	private boolean applyDbChanges(CPoiChanges changes)
	{
		boolean succeeded = true;

		for (CPoi poi : changes.getPois())
		{
			switch (poi.getAction())
			{
			case POI_CREATED:
			case POI_CREATED_BY_CLIENT:
				succeeded = _poiDbDHelper.insertPoi(poi);
				break;

			case POI_EDITED:
				succeeded = _poiDbDHelper.updatePoi(poi);
				break;

			case POI_DELETED:
				succeeded = _poiDbDHelper.deletePoi(poi.getId());

				if (!succeeded)
				{
					logger.logError("Failed to delete POI with id=" + poi.getId());
					succeeded = true;
				}
				break;
			}

			if (!succeeded)
			{
				break;
			}
		}

		return succeeded;
	}

	public boolean isLoggingOut()
	{
		return loggingOut;
	}

	public void setIsLoggingOut(boolean loggedOut)
	{
		this.loggingOut = loggedOut;
	}

	public String getLoggingOutLogin()
	{
		return loggingOutLogin;
	}

	public void setLoggingOutLogin(String loggingOutLogin)
	{
		this.loggingOutLogin = loggingOutLogin;
	}

	public String getSpriteVersionName()
	{
		return spriteVersionName;
	}

	public void setSpriteVersionName(String spriteVersionName)
	{
		this.spriteVersionName = spriteVersionName;
	}

	/**
	 * Downloads the text and writes it to streetview.js. Returns whether the download gave
	 * non-null text, whatever the outcome of the file write.
	 */
	public boolean getStreetViewScript(Context context, String streetViewUrl)
	{
		String streetViewScript = SvcManager.getInstance(context).downloadFile(streetViewUrl);
		if (streetViewScript != null)
		{
			this._fileAccessor.createFile(context, "streetview.js", streetViewScript);
		}
		return streetViewScript != null;
	}

	/**
	 * Reads the cached script, downloading it once if the file is missing. Returns null when that
	 * download fails.
	 */
	public String getStreetViewScript(Context context)
	{
		final String STREET_VIEW_SCRIPT_FILE_NAME = "streetview.js";

		String streetViewScript = null;
		if (checkFileExist(context, STREET_VIEW_SCRIPT_FILE_NAME))
		{
			streetViewScript = (String) _fileAccessor.readObject(context, STREET_VIEW_SCRIPT_FILE_NAME);
		}
		else if (getStreetViewScript(context, "https://maps.google.com/maps?file=api&v=2&sensor=false"))
		{
			streetViewScript = (String) _fileAccessor.readObject(context, STREET_VIEW_SCRIPT_FILE_NAME);
		}
		else
		{
			logger.logError("download street view failed");
			streetViewScript = null;
		}
		return streetViewScript;
	}

	public boolean isPaging()
	{
		return _isPaging;
	}

	public void setPaging(boolean _isPaging)
	{
		this._isPaging = _isPaging;
	}

	/**
	 * Evaluated afresh on each call, so adding or removing an account changes the result without a
	 * restart.
	 */
	public boolean IsPushNotificationSupported()
	{
		Account[] googleAccounts = AccountManager.get(context).getAccountsByType("com.google");

		// Only devices on or above the Froyo version can receive push notifications, and a Google account is required to receive push notifications.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && (googleAccounts != null)
				&& (googleAccounts.length > 0);
	}

	/**
	 * Prefixes the device id with "GS" for GSM phones and "CD" for CDMA phones, and leaves other
	 * phone types unprefixed. For example, GSM id 123 becomes "GS123".
	 */
	public String getUniqueDeviceId()
	{
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();

		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
		{
			imei = "GS" + imei;
		}
		else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
		{
			imei = "CD" + imei;
		}

		return imei;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
	
	/**
	 * Returns true only when the user's feature map holds FEAT_POSTED_SPEEDS equal to 1. A missing
	 * map, a missing key or any other value gives false. _user must be non-null.
	 */
	public boolean isPostedSpeedFeatureEnabled(){
		Map<String,Integer> featureMap = _user.getFeatureMap();
		boolean isPostedSpeedSetting = false;
		
		if(featureMap != null){
			Integer isEnable = featureMap.get("FEAT_POSTED_SPEEDS");
			if(isEnable != null && isEnable.intValue() == 1){
				isPostedSpeedSetting = true;
			}
			else{
				isPostedSpeedSetting = false;
			}
		}
		
		return isPostedSpeedSetting;
	}
	
}

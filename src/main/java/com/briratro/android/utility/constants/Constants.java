/*
 * Gathers the app-wide constants in static final fields with no state or methods. They cover
 * broadcast action names and extra keys, service intents paired with success actions, numeric
 * event and status codes, and login results. They also cover names of stored files, region and
 * country codes, and an HTML template that checks whether street view is available at a point.
 */
package com.briratro.android.utility.constants;

public class Constants {

  /**
   * These are the extra keys for the INTENT_EXCEPTION_CAUGHT broadcast, and each is that action
   * string with a suffix.
   */
  public static final String EXCEPTION_INTENT_SEVERITY = "com.briratro.android.ExceptionCaught.Severity";
  public static final String EXCEPTION_INTENT_MESSAGE = "com.briratro.android.ExceptionCaught.Message";  
  public static final String INTENT_EXCEPTION_CAUGHT = "com.briratro.android.ExceptionCaught";
  
  /**
   * The two actions for POI synchronisation extend this service name with the suffixes
   * .SynchronisePOI and .IsReady.
   */
  public static final String INTENT_SYNC_POIS = "com.briratro.android.service.SvcGetPOIs";
  public static final String ACTION_SYNCHRONISE_POI = "com.briratro.android.service.SvcGetPOIs.SynchronisePOI";
  public static final String ACTION_SYNCHRONISE_POI_IS_READY = "com.briratro.android.service.SvcGetPOIs.IsReady";

  public final static String INTENT_GET_ALERT = "com.briratro.android.service.SvcGetAlert";
  public final static String ACTION_GET_ALERTS_SUCCESS = "com.briratro.android.service.SvcGetAlerts.IsSuccess";
  
  /**
   * From here through the distance pair, each success action is its intent string plus
   * ".IsSuccess". For example, SvcUpdateVehicles gives SvcUpdateVehicles.IsSuccess.
   */
  public final static String INTENT_UPDATE_VEHICLES = "com.briratro.android.service.SvcUpdateVehicles";
  public final static String ACTION_UPDATE_VEHICLES_SUCCESS = "com.briratro.android.service.SvcUpdateVehicles.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_ENGINE = "com.briratro.android.service.SvcUpdateDashboardEngine";
  public final static String ACTION_UPDATE_DASHBOARD_ENGINE_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardEngine.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_STOPS = "com.briratro.android.service.SvcUpdateDashboardStops";
  public final static String ACTION_UPDATE_DASHBOARD_STOPS_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardStops.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_IDLING = "com.briratro.android.service.SvcUpdateDashboardIdling";
  public final static String ACTION_UPDATE_DASHBOARD_IDLING_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardIdling.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_AVERAGESPEED = "com.briratro.android.service.SvcUpdateDashboardAverageSpeed";
  public final static String ACTION_UPDATE_DASHBOARD_AVERAGESPEED_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardAverageSpeed.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_HIGHSPEED = "com.briratro.android.service.SvcUpdateDashboardHighSpeed";
  public final static String ACTION_UPDATE_DASHBOARD_HIGHSPEED_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardHighSpeed.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_SPEEDSVIOLATIONS = "com.briratro.android.service.SvcUpdateDashboardSpeedViolatiobns";
  public final static String ACTION_UPDATE_DASHBOARD_SPEEDVIOLATIONS_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardSpeedViolatiobns.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_SPEEDSEVERITY = "com.briratro.android.service.SvcUpdateDashboardSpeedSeverity";
  public final static String ACTION_UPDATE_DASHBOARD_SPEEDSEVERITY_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardSpeedSeverity.IsSuccess";

  public final static String INTENT_UPDATE_DASHBOARD_DISTANCE = "com.briratro.android.service.SvcUpdateDashboardDistance";
  public final static String ACTION_UPDATE_DASHBOARD_DISTANCE_SUCCESS = "com.briratro.android.service.SvcUpdateDashboardDistance.IsSuccess";

  /**
   * Position is 1 both here and in the fleet-status set below, but startup and shutdown differ: 18
   * and 19 here, 122 and 123 there. A code from one set therefore cannot be compared against the
   * other set's startup or shutdown value.
   */
  public static final int VEHICLE_EVENT_STARTUP = 18;
  public static final int VEHICLE_EVENT_SHUTDOWN = 19;
  public static final int VEHICLE_EVENT_POSITION = 1;

  public static final int FLEET_STATUS_VEHICLE_EVENT_STARTUP = 122;
  public static final int FLEET_STATUS_VEHICLE_EVENT_SHUTDOWN = 123;
  public static final int FLEET_STATUS_VEHICLE_EVENT_POSITION = 1;
  
  /**
   * FORCED_LOGOUT_TYPE is the extra key, and its value is one of the two type codes that follow.
   */
  public static final String INTENT_FORCED_LOGOUT = "com.briratro.android.ForcedLogout";
  public static final String FORCED_LOGOUT_TYPE = "com.briratro.android.ForcedLogout.Type";
  public static final int FORCED_LOGOUT_TYPE_AUTH_FAILURE = 0;
  public static final int FORCED_LOGOUT_TYPE_MUST_UPGRADE = 1;
  
  /**
   * The login codes skip 3, so they cannot be treated as a contiguous range.
   */
  public static final int LOGIN_SUCCESS = 0;
  public static final int LOGIN_FAILURE = 1;
  public static final int LOGIN_UPGRADE = 2;
  public static final int LOGIN_USER_NOT_CACHED = 4;
  
  public static final int APP_AREA_SPRITE = 201;
  
  /**
   * Only the POI database and the script file carry an extension, and the other names are bare.
   */
  public static final String FILE_VEHICLES = "fm_veh";
  public static final String FILE_VEHICLES_GROUPS = "fm_veh_groups";  
  public static final String FILE_COMPANY_PARAMETERS = "fm_co_paras";
  public static final String FILE_FAVOURITE_VEHICLES = "fm_f_veh";
  public static final String FILE_FAVOURITE_POIS = "fm_f_poi";
  public static final String FILE_POIS_DB = "poi.db";
  public static final String FILE_USER = "fm_user";
  public static final String FILE_STREET_VIEW_SCRIPT = "streetview.js";
  
  public static final int USA = 1;
  public static final int EUROPE = 0;
  
  /**
   * UK and GB are separate strings, so comparing a code against one of them never matches the
   * other.
   */
  public static final String COUNTRY_CODE_UK = "UK";
  public static final String COUNTRY_CODE_US = "US";
  public static final String COUNTRY_CODE_CA = "CA";
  public static final String COUNTRY_CODE_IE = "IE";
  public static final String COUNTRY_CODE_GB = "GB";

    public static final String URL_STREET_VIEW_STREET = "http://maps.google.com/maps?file=api&v=2&sensor=false";

    /**
     * String.format fills three placeholders in order: the script text for %s, then the two %f
     * values passed to GLatLng. For example, the arguments (script, 51.5, -0.12) produce "new
     * GLatLng(51.500000, -0.120000)". The page calls Android.hasStreetview(true) only when a
     * nearest panorama exists and distanceFrom reports at most 100, and it calls it with false
     * otherwise. The hosting view must therefore expose an object named Android to its JavaScript.
     */
    public static final String HTML_FORMAT_STRING_STREET_VIEW = "<html>\n" +
            "\t<head>\n" +
            "\t\t<script>%s</script>\n" +
            "\t</head>\n" +
            "\t<body>\n" +
            "\t<script type=\"text/javascript\">\n" +
            "\t\tvar testPoint = new GLatLng(%f, %f);\n" +
            "\t\tvar svClient = new GStreetviewClient();\n" +
            "\t\tsvClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n" +
            "\t\t\tif ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n" +
            "\t        \tAndroid.hasStreetview(true);\n" +
            "\t   \t\t} else {\n" +
            "\t        \tAndroid.hasStreetview(false);\n" +
            "\t   \t\t}\n" +
            "\t   \t});\n" +
            "\t</script>\n" +
            "\t</body>\n" +
            "</html>";

}

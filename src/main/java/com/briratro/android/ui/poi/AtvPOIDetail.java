/*
 * Shows one point of interest taken from shared application data: a header with its type icon,
 * name and address, and a map with its polygon outline and a balloon. onCreate fetches the POI and
 * builds the views, and each onResume rebuilds the overlay, fits the zoom to the polygon points
 * and animates to the POI. Tapping the balloon loads a hidden WebView page that asks the street
 * view script whether a panorama lies nearby. Its answer arrives through JavascriptCheck and is
 * posted to longPressHandler, which opens a street view intent or shows a toast. _progressDialog
 * is shared by the click listener, the JavaScript callback and the delayed doLongPress runnable.
 */
package com.briratro.android.ui.poi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPolygonPath;
import com.briratro.android.data.model.CPolygonPoint;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmMapAbstractActivity;
import com.briratro.android.ui.control.CtrlPOIBalloon;
import com.briratro.android.ui.control.CtrlPOIOverlay;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.ConfigManager;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AtvPOIDetail extends FmMapAbstractActivity {

    /*
     * Google Maps API key
     */
    private final String API_KEY = ConfigManager.getInstance(this).getString(
            "map_api_key");

    /**
     * Shown while the street view check runs. onClick creates one only when this is null, and
     * doLongPress or the no-script branch reset it to null so that the next tap can show a new
     * one.
     */
    private ProgressDialog _progressDialog;

    // Data - POI
    private CPoi _poi;

    // Control - action bar
    private View _viewLogoHomeButton;
    private View _viewActionBarMapMode;
    private ImageView _ivActionBarMapMode;

    // Control - page
    private MapView _mvMap;
    /**
     * Kept so that onResume can remove the previous balloon before adding a new one, which leaves
     * one balloon on the map after repeated resumes.
     */
    private CtrlPOIBalloon _balloon;

    /**
     * Parent for the hidden WebView. It is built with the map view's context in onCreate, and the
     * WebView is added to it on the first street view tap.
     */
    private LinearLayout _layout;

    /**
     * Created on the first street view tap while a POI is set and reused for later checks. It
     * stays GONE because it only runs the check script.
     */
    private android.webkit.WebView _webView;

    /**
     * Put initialization stuff in this callback method, such as setContentView
     * and so on. If need, get its context by Activity.this
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Set Screen
            super.onCreate(savedInstanceState);
            setContentView(R.layout.page_poi_detail);

            // Check Data
            if (!((AppUIShareData) this.getApplication()).isDataLoaded()) {
                // Without loaded data the page has nothing to show, so the user is sent to login
                // and this activity finishes before any view is set up.
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                this.startActivity(intent);
                this.finish();
                return;
            }

            // With no selected POI there is nothing to display, so the activity just closes.
            if (((AppUIShareData) this.getApplication()).getSelectedPOI() == null) {
                this.finish();
                return;
            }
            _poi = ((AppUIShareData) this.getApplication()).getSelectedPOI();

            // Init control - action bar
            TextView tvActionBar = (TextView) this
                    .findViewById(R.id.control_action_bar_label);
            tvActionBar.setText(this
                    .getString(R.string.page_poi_detail_action_bar));

            // The first action bar button is made visible and serves as the map/satellite toggle
            // handled by actionBarButtonOnClickListener.
            _viewActionBarMapMode = this
                    .findViewById(R.id.control_action_bar_button1);
            _viewActionBarMapMode.setVisibility(View.VISIBLE);
            _viewActionBarMapMode
                    .setOnClickListener(actionBarButtonOnClickListener);

            // The icon starts as the satellite picture because the map starts in plain mode
            // (setSatellite(false) below). The icon always shows the mode a tap will switch to.
            _ivActionBarMapMode = (ImageView) this
                    .findViewById(R.id.control_action_bar_button1_image);
            _ivActionBarMapMode
                    .setImageResource(R.drawable.ico_control_action_bar_satellite);

            // Init control - summary
            ImageView ivSummaryType = (ImageView) this
                    .findViewById(R.id.page_poi_detail_summary_type_image);
            ivSummaryType.setImageResource(AppUIUtils
                    .GetPOITypeIcoResID(_poi.getPoiType()));

            TextView tvSummaryType = (TextView) this
                    .findViewById(R.id.page_poi_detail_summary_type);
            tvSummaryType.setText(AppUIUtils.GetPOITypeDisplay(this,
                    _poi.getPoiType()));

            TextView tvSummaryName = (TextView) this
                    .findViewById(R.id.page_poi_detail_summary_name);
            tvSummaryName.setText(_poi.getName());

            TextView tvSummaryLocation = (TextView) this
                    .findViewById(R.id.page_poi_detail_summary_location);
            tvSummaryLocation.setText(_poi.getAddress());

            // Init control - center
            LinearLayout llCenter = (LinearLayout) this
                    .findViewById(R.id.page_poi_detail_center);

            // The map is created in code with the configured key rather than inflated, then added
            // to the center layout. Its overlays are filled later in onResume, not here.
            _mvMap = new MapView(this, this.API_KEY);
            _mvMap.setEnabled(true);
            _mvMap.setClickable(true);
            _mvMap.setBuiltInZoomControls(true);
            _mvMap.setSatellite(false);

            llCenter.addView(_mvMap);

            _viewLogoHomeButton = this
                    .findViewById(R.id.control_action_bar_pebble);
            // Opens home without finishing this activity, so this page stays on the back stack.
            _viewLogoHomeButton.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(AtvPOIDetail.this, AtvHome.class);
                    startActivity(intent);
                }
            });

            _layout = new LinearLayout(_mvMap.getContext());
        } catch (Exception ex) {
            // Any failure during setup is logged and reported through an exception broadcast
            // carrying this activity's class name. The activity is not finished here.
            CLogger.getInstance(this.getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
                    true, this.getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated
            // toward zero: a latitude of 10.5 becomes 10500000.
            GeoPoint gpCenter = new GeoPoint(
                    (int) (_poi.getLatitude() * 1E06),
                    (int) (_poi.getLongitude() * 1E06));

            // POI overlay
            _mvMap.getOverlays().clear();

            Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
                    AppUIUtils.GetPOITypeMapIcoResID(_poi.getPoiType()));
            // Overlays are cleared and the old balloon is removed before new ones are built, so
            // each resume leaves one overlay and one balloon instead of stacking them.
            if (_balloon != null) {
                _mvMap.removeView(_balloon);
            }
            CtrlPOIBalloon balloon = new CtrlPOIBalloon(
                    this, this.streetViewClickListener);
            _balloon = balloon;
            _mvMap.addView(balloon);
            // The POI's polygon text is parsed into paths. The same paths feed both the overlay
            // drawing and the zoom calculation below.
            List<CPolygonPath> polygonPaths = AppUIUtils.parserPolygon(_poi
                    .getPolygon());
            CtrlPOIOverlay poiOverlay = new CtrlPOIOverlay(gpCenter,
                    polygonPaths, bmp, balloon, getApplicationContext());
            _mvMap.getOverlays().add(poiOverlay);

            // Zoom map
            List<GeoPoint> points = this.getPolygonGeoPoints(polygonPaths);
            // Zoom is set before the animation, so the map ends centered on the POI at a level
            // that fits its polygon, or at the default level when there are no points.
            this.adjustZoomLevel(points);
            
            // Animate to center
			_mvMap.getController().animateTo(gpCenter);
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
                    true, this.getClass().getName());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // Only the first press counts. Auto-repeat events, whose repeat count is above zero, fall
        // through unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back returns to the page the POI was opened from, either home or the POI list, by
            // starting it. This activity is not finished here.
            if (((AppUIShareData) getApplication()).IsPOIFromHome()) {
                Intent intent = new Intent();
                intent.setClass(this, AtvHome.class);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, AtvPOI.class);
                this.startActivity(intent);
            }
            // Returning true consumes the back key, so the default finish does not also run. Other
            // keys return false without reaching super.onKeyDown.
            keyHandled = true;
        }
        return keyHandled;
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Tells the map framework that no route is displayed on this page.
        return false;
    }

    /**
     * Get Polygon GeoPoints
     */
    private List<GeoPoint> getPolygonGeoPoints(List<CPolygonPath> polygonPaths) {
        // Flattens every point of every path into one list, in path order, using the same scaling
        // as onResume. If an exception stops the loop, the points gathered so far are still
        // returned.
        List<GeoPoint> points = new ArrayList<GeoPoint>();

        try {
            List<CPolygonPoint> polygonPoints;
            double latitude;
            double longitude;
            GeoPoint point;

            for (CPolygonPath polygonPath : polygonPaths) {
                polygonPoints = polygonPath.getPolygonPoints();
                for (CPolygonPoint polygonPoint : polygonPoints) {
                    latitude = polygonPoint.getLatitude();
                    longitude = polygonPoint.getLongitude();

                    point = new GeoPoint((int) (1E06 * latitude),
                            (int) (1E06 * longitude));
                    points.add(point);
                }
            }
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
                    true, this.getClass().getName());
        }

        return points;
    }

    /**
     * Adjust zoom level
     */
    private void adjustZoomLevel(List<GeoPoint> points) {
        try {
            // A non-empty list zooms to the bounding box of all points. An empty list falls back
            // to three levels below the map's maximum zoom.
            if (points.size() != 0) {
                int latMin = Integer.MAX_VALUE;
                int longMin = Integer.MAX_VALUE;
                int latMax = Integer.MIN_VALUE;
                int longMax = Integer.MIN_VALUE;

                // Tracks the minimum and maximum microdegrees. For latitudes 10000000 and 10020000
                // and longitudes 20000000 and 20050000, the span passed is 20000 by 50000. A
                // single point gives a span of 0 by 0.
                for (GeoPoint point : points) {
                    latMin = Math.min(point.getLatitudeE6(), latMin);
                    longMin = Math.min(point.getLongitudeE6(), longMin);
                    latMax = Math.max(point.getLatitudeE6(), latMax);
                    longMax = Math.max(point.getLongitudeE6(), longMax);
                }

                // zoomToSpan only picks a zoom level at which the span fits and does not move the
                // center. onResume centers the map afterwards with animateTo.
                _mvMap.getController().zoomToSpan(Math.abs(latMin - latMax),
                        Math.abs(longMin - longMax));
            } else {
                // Default
                _mvMap.getController().setZoom(_mvMap.getMaxZoomLevel() - 3);
            }
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
                    true, this.getClass().getName());
        }
    }

    /**
     * Street view
     */
    private OnClickListener streetViewClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            final Context context = AtvPOIDetail.this;

            // A dialog is shown only when none is held. It is indeterminate and not cancelable
            // (the last two arguments are true and false).
            if (_progressDialog == null) {
                _progressDialog = ProgressDialog.show(context, "",
                        context.getString(R.string.alert_dialog_progressing),
                        true, false);
            }
            try {
                // The WebView is built on the first tap only and kept hidden. Later taps reuse it
                // and reload the page.
                if (_poi != null && _webView == null) {


                    _webView = new WebView(AtvPOIDetail.this);
                    _layout.addView(_webView);

                    _webView.setVisibility(View.GONE);
                }

                // JavaScript must be on for the check page to run. The JavascriptCheck object is
                // exposed under the name Android, which the page calls as Android.hasStreetview.
                _webView.getSettings().setJavaScriptEnabled(true);
                _webView.addJavascriptInterface(new JavascriptCheck(
                        AtvPOIDetail.this), "Android");

                // The script comes from CDataManager. A null script is treated as a network
                // failure in the else branch.
                String jsKey = CDataManager.getInstance(context)
                        .getStreetViewScript(context);
                if (jsKey != null) {
                    // The template has three placeholders in order: the script text, then latitude
                    // and longitude as %f. The page asks for the nearest panorama and reports true
                    // only when one exists and distanceFrom gives 100 or less.
                    String html = "<html>\n" + "\t<head>\n"
                            + "\t\t<script>%s</script>\n"
                            + "\t</head>\n" + "\t<body>\n"
                            + "\t<script type=\"text/javascript\">\n"
                            + "\t\tvar testPoint = new GLatLng(%f, %f);\n"
                            + "\t\tvar svClient = new GStreetviewClient();\n"
                            + "\t\tsvClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n"
                            + "\t\t\tif ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n"
                            + "\t        \tAndroid.hasStreetview(true);\n"
                            + "\t   \t\t} else {\n"
                            + "\t        \tAndroid.hasStreetview(false);\n"
                            + "\t   \t\t}\n" + "\t   \t});\n" + "\t</script>\n"
                            + "\t</body>\n" + "</html>";

                    // JavaScript needs '.' as decimal separator
                    String htmlFormatted = String.format(Locale.US, html, jsKey,
                            _poi.getLatitude(), _poi.getLongitude());

                    // %f prints six decimals, so a latitude of 10.5 is written as 10.500000. The
                    // page loads with no base URL, and its result comes back later through
                    // JavascriptCheck.hasStreetview, not from this call.
                    _webView.loadDataWithBaseURL(null, htmlFormatted,
                            "text/html", "UTF-8", null);

                    // Dismisses the dialog after two seconds whether or not the page has answered,
                    // so the dialog does not stay up if the script never calls back.
                    longPressHandler.postDelayed(doLongPress, 2000);
                } else {
                    // Without a script no check can run, so the user sees a network error toast
                    // and the dialog is dismissed and cleared at once.
                    Toast toast = Toast.makeText(AtvPOIDetail.this,
                            getString(R.string.toast_network_error),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    if (_progressDialog != null) {
                        _progressDialog.dismiss();
                        _progressDialog = null;
                    }
                }

            } catch (Exception e) {
                // The class name sent here is the anonymous listener's, not the activity's.
                CLogger.getInstance(AtvPOIDetail.this).logError(
                        "Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(AtvPOIDetail.this, true,
                        this.getClass().getName());
            }
        }
    };

    /**
     * Bridge object that the check page calls as Android. Its callback is invoked from a WebView
     * thread, so UI work is posted to longPressHandler, which was created with the activity.
     */
    public class JavascriptCheck {

        private final Context context;

        public JavascriptCheck(final Context context) {
            this.context = context;
        }

        /**
         * Receives the page's answer and posts it to the main thread, because dialogs, toasts and
         * startActivity must run there.
         */
        @JavascriptInterface
        public void hasStreetview(final boolean hasStreetview) {
            longPressHandler.post(new Runnable() {
                public void run() {
                    showStreetview(hasStreetview);
                }
            });
        }

        private void showStreetview(boolean hasStreetview) {

            // Dismisses without clearing the field. doLongPress clears it later.
            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }

            // String.valueOf on a double always uses '.', so no locale is needed here. The slots
            // take, in order, lat and lon for cbll, then pitch, yaw and zoom for cbp, then mapZoom
            // for mz. For example, 10.5 and 20.25 give cbll=10.5,20.25&cbp=1,0,,0,1.0&mz=20.
            if (hasStreetview) {
                String lat = String.valueOf(_poi.getLatitude());
                String lon = String.valueOf(_poi.getLongitude());
                String pitch = "0";
                String yaw = "0";
                String zoom = "1.0";
                String mapZoom = "20";
                String eFormat = "google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s";
                String uri = String.format(eFormat, lat, lon, pitch, yaw, zoom,
                        mapZoom);
                Intent streetViewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(uri));
                startActivity(streetViewIntent);
            } else {
                Toast toast = Toast.makeText(context,
                        context.getString(R.string.toast_not_avaiable),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

        /**
         * Opens the same street view URI as showStreetview, without running the check or touching
         * the dialog.
         */
        public void directStreetview() {

            String lat = String.valueOf(_poi.getLatitude());
            String lon = String.valueOf(_poi.getLongitude());
            String pitch = "0";
            String yaw = "0";
            String zoom = "1.0";
            String mapZoom = "20";
            String eFormat = "google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s";
            String uri = String.format(eFormat, lat, lon, pitch, yaw, zoom,
                    mapZoom);
            Intent streetViewIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri));
            startActivity(streetViewIntent);
        }

        /**
         * Shows the given text as a short toast using the context passed to the constructor.
         */
        public void toast(final String part) {
            Toast.makeText(context, part, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses the progress dialog after the street view check delay
     */
    private Handler longPressHandler = new Handler();
    /**
     * Runs two seconds after each check starts. Clearing the field lets the next street view tap
     * create a fresh dialog.
     */
    public final Runnable doLongPress = new Runnable() {

        public void run() {
            if (_progressDialog != null) {
				_progressDialog.dismiss();
				_progressDialog = null;
			}
        }
    };

    /**
     * Action Bar Buttons Click Listener
     */
    private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the map mode button is handled. Each tap flips the map and swaps the icon, so
            // in satellite mode the button shows the map icon.
            if (v.equals(_viewActionBarMapMode)) {
                if (_mvMap.isSatellite()) {
                    _ivActionBarMapMode
                            .setImageResource(R.drawable.ico_control_action_bar_satellite);
                    _mvMap.setSatellite(false);
                } else {
                    _ivActionBarMapMode
                            .setImageResource(R.drawable.ico_control_action_bar_map);
                    _mvMap.setSatellite(true);
                }
            }
        }
    };

}

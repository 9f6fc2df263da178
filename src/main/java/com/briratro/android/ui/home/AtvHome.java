/*
 * Runs the home screen: a ViewFlipper with three pages, where page 0 holds six fixed feature
 * buttons and pages 1 and 2 hold up to twelve favourite vehicle and POI slots, six per page. One
 * touch listener drives every button and the flipper itself. It swaps pressed and normal images,
 * turns a short tap into a call to onButtonClickListener, flips pages on a horizontal swipe, and
 * after a one-second hold shakes a favourite and puts it into remove mode. The fields _pressView,
 * _removeView, _justAfterShake and _startShaking carry that remove mode across the touch listener,
 * the shake animation, the remove button and the back key. An alert broadcast is relayed through a
 * Handler to refresh the unconfirmed-alert badge. The displayed page is kept in AppUIShareData
 * across pauses and configuration changes, because refreshUIView inflates a new layout each time.
 */
package com.briratro.android.ui.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.service.SvcCheckAlert;
import com.briratro.android.service.SvcManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.alert.AtvAlert;
import com.briratro.android.ui.dashboard.AtvDashboard;
import com.briratro.android.ui.history.AtvHistoryVehicle;
import com.briratro.android.ui.poi.AtvPOI;
import com.briratro.android.ui.poi.AtvPOIDetail;
import com.briratro.android.ui.preference.AtvPreference;
import com.briratro.android.ui.report.AtvReport;
import com.briratro.android.ui.vehicle.AtvVehicle;
import com.briratro.android.ui.vehicle.AtvVehicleMap;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AtvHome extends FmAbstractActivity {
    /**
     * Child index 0 is the feature page, and 1 and 2 are the two favourite pages; switchBottomDots
     * mirrors this index in the three dots, so it must be called after every page change.
     */
    private ViewFlipper _vfCenter;
    private ImageView _ivBottomDot1;
    private ImageView _ivBottomDot2;
    private ImageView _ivBottomDot3;
    private LinearLayout _llDashBoard;
    private LinearLayout _llReport;
    private LinearLayout _llVehicles;
    private LinearLayout _llAlerts;
    private LinearLayout _llPOIs;
    private LinearLayout _llReplay;
    /**
     * Twelve favourite slots in display order: the six of page 2 followed by the six of page 3, so
     * index i in popFavourite is slot i; refreshUIView refills the list each time it inflates the
     * layout.
     */
    private List<LinearLayout> llFavourites = new ArrayList<>();
    private LinearLayout _llLogout;

    /**
     * Coordinates of the last ACTION_DOWN; ACTION_UP and ACTION_MOVE compare against them with a
     * 30 px swipe threshold and a 15 px tap and move tolerance.
     */
    private float _startX;
    private float _startY;
    /**
     * Set on every ACTION_DOWN and read by doLongPress one second later, so it names the view the
     * finger went down on.
     */
    private View _pressView; // Long press
    /**
     * The favourite slot currently showing the remove icon, or null when no removal is pending;
     * the remove button acts on this slot's tag.
     */
    private View _removeView;
    /**
     * Button shown only while a slot is in remove mode; its click is handled by
     * removeFavouriteOnClick.
     */
    private View _removeFavouriteView;

    // Removing favourite vehicle/poi
    private boolean _justAfterShake = false;
	/**
	 * True from the start to the end of the shake animation; ACTION_UP skips the tap while it is
	 * set, so releasing a long press mid-shake does not open the favourite.
	 */
	private boolean _startShaking = false;
    // Waiting for vehicle position request
    private ProgressDialog _progressDialog;
    // CDataManager
    private CDataManager dataManager = null;

	/**
	 * The action string must match the broadcast sent when alerts are fetched, otherwise
	 * refreshAlerts never fires.
	 */
	private IntentFilter refreshAlertsFilter = new IntentFilter("com.briratro.android.service.SvcGetAlert");
    /**
     * Message codes posted to handler; only ALERT_LOAD_SUCCESS changes the badge.
     */
    private int ALERT_LOAD_SUCCESS = 0;
    private int ALERT_LOAD_FAIL = 1;

	// Get broadcast when alerts are retrieved
	private final BroadcastReceiver refreshAlerts = new BroadcastReceiver() {
		// Registered in onResume and unregistered in onPause, so alerts only update the badge
		// while this activity is in the foreground.
		public void onReceive(Context context, Intent intent) {
			// Compares by identity with this activity, the context that registerReceiver was
			// called on.
			if (context == AtvHome.this) {
				// A missing extra reads as false and is treated as a failed load.
				boolean alertRetrieveSuccess = intent.getBooleanExtra("com.briratro.android.service.SvcGetAlerts.IsSuccess", false);
                // Posting to the Handler moves the badge update onto the looper the Handler was
                // created on, the UI thread that built this activity.
                handler.sendEmptyMessage(alertRetrieveSuccess ? ALERT_LOAD_SUCCESS : ALERT_LOAD_FAIL);
			}
		}
	};

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
            // A count above zero shows the number on the badge, and zero hides it with GONE so the
            // badge takes no space; the same logic is repeated in onResume and
            // onConfigurationChanged.
            if (msg.what == ALERT_LOAD_SUCCESS) {
                if (CDataManager.getInstance(getApplicationContext()).getCountUnconfirmedAlerts() > 0) {
                    ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).
                            setText(String.valueOf(CDataManager.getInstance(getApplicationContext()).getCountUnconfirmedAlerts()));
                    ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.VISIBLE);
                }
                else {
                    ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.GONE);
                }
            }
		}
	};

	/**
	 * Holds the pending doLongPress; ACTION_MOVE beyond 15 px and a completed tap remove it before
	 * it fires.
	 */
	private Handler longPressHandler = new Handler();

    /**
     * Runs one second after ACTION_DOWN unless cancelled; only slots whose tag is a CVehicle or
     * CPoi shake, and the feature buttons carry no tag, so holding them does nothing.
     */
    public final Runnable doLongPress = new Runnable() {
        public void run() {
            try {
                // If touched view is vehicles or POI
                if (_pressView != null && _pressView.getTag() != null) {
                    if (_pressView.getTag() instanceof CVehicle || _pressView.getTag() instanceof CPoi) {
                        // Shake this view
                        Animation animation;
                        // The shake is only visual; the switch into remove mode happens in
                        // onAnimationEnd, after the animation has finished.
                        animation = AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_button_shake);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
								// Set at the start so an ACTION_UP during the shake is not taken
								// as a tap.
								_startShaking = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Replace is view from last shaked view, and restore it from remove icon to origin look
                                if (_removeView != null && _removeView != _pressView && _removeView.getTag() != null) {
                                    if (_removeView.getTag() instanceof CVehicle) {
                                        ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                                    } else if (_removeView.getTag() instanceof CPoi) {
                                        ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                                    }
                                }
                                // From here on _removeView is the pressed slot, and the remove
                                // button and later taps act on it.
                                _removeView = _pressView;
                                // Replace icon to remove icon for user to remove this favouriteVehicle
                                if (_pressView.getTag() instanceof CVehicle)
                                    ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles_remove);
                                else if (_pressView.getTag() instanceof CPoi)
                                    ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois_remove);
                                // Flags after the icon swap: _justAfterShake lets
                                // onButtonClickListener swallow the release of this same long
                                // press instead of cancelling remove mode at once.
                                _removeFavouriteView.setVisibility(View.VISIBLE);
                                _justAfterShake = true;
								_startShaking = false;
                            }
                        });
                        // Animates the pressed slot itself, so the listener above is tied to this
                        // one view.
                        _pressView.startAnimation(animation);
                    }
                }
            } catch (Resources.NotFoundException e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Calling finish inside onCreate ends the activity without onResume, so the view
            // fields that onResume reads are never needed on this path.
            super.onCreate(savedInstanceState);
            // When data is not loaded yet, the login screen is started and this activity is finished
            // without building the home layout.
            if (!((AppUIShareData) getApplication()).isDataLoaded()) {
                // Sends the user to AtvLogin and closes home, so no layout is built before data is
                // loaded.
                Intent loadDataIntent = new Intent();
                loadDataIntent.setClass(this, AtvLogin.class);
                startActivity(loadDataIntent);
                finish();
                return;
            }
            // Builds the layout first; dataManager must be assigned before switchBottomDots, which
            // reads the favourite lists through it.
            refreshUIView();
            dataManager = CDataManager.getInstance(getApplicationContext());
            switchBottomDots();

            // Without push notifications, SvcCheckAlert is started here and its alert broadcast
            // later reaches refreshAlerts.
            if (!dataManager.IsPushNotificationSupported()) {
                Intent svcGetAlert = new Intent(this, SvcCheckAlert.class);
                startService(svcGetAlert);
            }
            // reset the value after the replay
            ((AppUIShareData) getApplication()).setIsHistoryFromRouteReplay(false);

        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(this, true, getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Paired with unregisterReceiver in onPause; each resume registers the receiver once.
            registerReceiver(refreshAlerts, refreshAlertsFilter);

            dataManager = CDataManager.getInstance(getApplicationContext());
            // Refreshes the badge on every resume, since alerts may have been confirmed on another
            // screen while this one was paused.
            if (dataManager.getCountUnconfirmedAlerts() > 0) {
                ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).
                        setText(String.valueOf(dataManager.getCountUnconfirmedAlerts()));
                ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.GONE);
            }
            // popFavourite reads the size of both lists, so it runs only when both exist;
            // otherwise the slots keep whatever they showed before.
            if (dataManager.getfavouritePOIs() != null && dataManager.getfavouriteVehicles() != null) {
                popFavourite();
            }
            // Restores the page saved in onPause or onConfigurationChanged; the default comes from
            // AppUIShareData.
            _vfCenter.setDisplayedChild(((AppUIShareData) getApplication()).getHomeDisplayChild());
            switchBottomDots();
            // The message is shown once: the flag is cleared before AtvHomeMessage starts, so
            // returning here does not open it again.
            if (dataManager.getUser().isUserMessageAvailable() && dataManager.getAppUserMessage() != null && !dataManager.getAppUserMessage().equals("")) {
                dataManager.getUser().setUserMessageAvailable(false);
                Intent homeMessage = new Intent();
                homeMessage.setClass(this, AtvHomeMessage.class);
                startActivity(homeMessage);
            }
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity handles the change itself, so the layout is rebuilt here instead of through
        // recreation.
        super.onConfigurationChanged(newConfig);

        // Saved before refreshUIView, because setContentView creates a new ViewFlipper that starts
        // on child 0.
        try {
            ((AppUIShareData) getApplication()).setHomeDisplayChild(_vfCenter.getDisplayedChild());
            // Every view field and listener is replaced, so the badge, favourites and dots below
            // must be filled in again.
            refreshUIView();

            switchBottomDots();
            dataManager = CDataManager.getInstance(getApplicationContext());
            if (dataManager.getCountUnconfirmedAlerts() > 0) {
                ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).
                        setText(String.valueOf(dataManager.getCountUnconfirmedAlerts()));
                ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) _llAlerts.findViewById(R.id.control_home_alert_button_count)).setVisibility(View.GONE);
            }
            if (dataManager.getfavouritePOIs() != null && dataManager.getfavouriteVehicles() != null) {
                popFavourite();
            }
            // Puts the new flipper back on the page saved at the start of this method.
            _vfCenter.setDisplayedChild(((AppUIShareData) getApplication()).getHomeDisplayChild());
            switchBottomDots();

        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the registerReceiver in onResume; the displayed page is stored so onResume
        // can restore it.
        unregisterReceiver(refreshAlerts);
        ((AppUIShareData) getApplication()).setHomeDisplayChild(_vfCenter.getDisplayedChild());
    }

    @SuppressWarnings("deprecation")
	private void refreshUIView() {
        // Inflating replaces every view, so each field below is looked up again and each listener
        // attached again; the old references would point at detached views.
        setContentView(R.layout.page_home);

        _vfCenter = (ViewFlipper) findViewById(R.id.page_home_center);    // ViewFlipper for center content
        // The flipper gets the touch listener too, so a swipe that starts on empty space between
        // buttons still changes page.
        _vfCenter.setOnTouchListener(viewTouchListener);

        // Bottom dots
        _ivBottomDot1 = (ImageView) findViewById(R.id.page_home_bottom_dot1);
        _ivBottomDot2 = (ImageView) findViewById(R.id.page_home_bottom_dot2);
        _ivBottomDot3 = (ImageView) findViewById(R.id.page_home_bottom_dot3);

        // Initialize dashboard
        _llDashBoard = (LinearLayout) findViewById(R.id.page_home_dashboard);
        ((TextView) _llDashBoard.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_dashboard));
        ((ImageView) _llDashBoard.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_dashboard1);
        // The feature buttons use the shared touch listener instead of click listeners, because
        // taps, holds and swipes are all detected there.
        _llDashBoard.setOnTouchListener(viewTouchListener);

        // Initialize report
        _llReport = (LinearLayout) findViewById(R.id.page_home_report);
        ((TextView) _llReport.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_report));
        ((ImageView) _llReport.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_report1);
        _llReport.setOnTouchListener(viewTouchListener);

        // Initialize vehicles
        _llVehicles = (LinearLayout) findViewById(R.id.page_home_vehicles);
        ((TextView) _llVehicles.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_vehicles));
        ((ImageView) _llVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
        _llVehicles.setOnTouchListener(viewTouchListener);

        // Initialize alerts
        _llAlerts = (LinearLayout) findViewById(R.id.page_home_alerts);
        ((TextView) _llAlerts.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_alerts));
        ((ImageView) _llAlerts.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_alerts1);
        _llAlerts.setOnTouchListener(viewTouchListener);

        // Initialize POIs
        _llPOIs = (LinearLayout) findViewById(R.id.page_home_pois);
        ((TextView) _llPOIs.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_pois));
        ((ImageView) _llPOIs.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
        _llPOIs.setOnTouchListener(viewTouchListener);

        // Initialize replay
        _llReplay = (LinearLayout) findViewById(R.id.page_home_replay);
        ((TextView) _llReplay.findViewById(R.id.control_home_button_label)).setText(getString(R.string.page_home_button_replay));
        ((ImageView) _llReplay.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_routereplay1);
        _llReplay.setOnTouchListener(viewTouchListener);

        // Initialize logout
        _llLogout = (LinearLayout) findViewById(R.id.page_home_top_logout);
        // Logout uses a plain click listener and never takes part in swipes or long presses.
        _llLogout.setOnClickListener(logoutOnClickListener);

        // Cleared so inflating again does not append twelve more slots; popFavourite assumes
        // exactly twelve entries in page order.
        llFavourites.clear();
        // Page 2
        LinearLayout llPage2 = (LinearLayout) findViewById(R.id.page_home_page2);
        // Both pages reuse the same slot ids, so each lookup is scoped to its page container
        // rather than the activity.
        llFavourites.add((LinearLayout) llPage2.findViewById(R.id.page_home_favourite1));
        llFavourites.add((LinearLayout) llPage2.findViewById(R.id.page_home_favourite2));
        llFavourites.add((LinearLayout) llPage2.findViewById(R.id.page_home_favourite3));
        llFavourites.add((LinearLayout) llPage2.findViewById(R.id.page_home_favourite4));
        llFavourites.add((LinearLayout) llPage2.findViewById(R.id.page_home_favourite5));
        llFavourites.add((LinearLayout) llPage2.findViewById(R.id.page_home_favourite6));

        // Page 3
        LinearLayout llPage3 = (LinearLayout) findViewById(R.id.page_home_page3);
        llFavourites.add((LinearLayout) llPage3.findViewById(R.id.page_home_favourite1));
        llFavourites.add((LinearLayout) llPage3.findViewById(R.id.page_home_favourite2));
        llFavourites.add((LinearLayout) llPage3.findViewById(R.id.page_home_favourite3));
        llFavourites.add((LinearLayout) llPage3.findViewById(R.id.page_home_favourite4));
        llFavourites.add((LinearLayout) llPage3.findViewById(R.id.page_home_favourite5));
        llFavourites.add((LinearLayout) llPage3.findViewById(R.id.page_home_favourite6));

        // Initialize remove favourite view
        _removeFavouriteView = findViewById(R.id.page_home_remove_favourite);
        // Hidden until a long press completes; the click handler acts on whatever _removeView
        // holds.
        _removeFavouriteView.setVisibility(View.GONE);
        _removeFavouriteView.setOnClickListener(removeFavouriteOnClick);
    }

    // Logout
    private View.OnClickListener logoutOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The yes button logs out and the no button only closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(AtvHome.this).create();
                alertDialog.setMessage(getString(R.string.page_home_logout_question));
                alertDialog.setButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleanup comes before clearing the data-loaded flag, so the next onCreate
                        // of this activity goes to AtvLogin until data is fetched again.
                        dataManager.doCleanupAndLogout();
                        // Resets the flipper to the feature page, so onPause saves page 0 for the
                        // next visit.
                        _vfCenter.setDisplayedChild(0);
                        // Need to retrieve data when user login again
                        ((AppUIShareData) getApplication()).setDataLoaded(false);

                        // Clean up icon in notification bar
                        AppUIUtils.clearAlertNotify(getApplicationContext());

                        // Logout
                        Intent loginView = new Intent();
                        loginView.setClass(AtvHome.this, AtvLogin.class);
                        // Starts the login screen on top of this activity.
                        startActivity(loginView);
                    }
                });
                // The negative button's handler is empty; the dialog closes on the button press.
                alertDialog.setButton2(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    };

    /**
     * Fills the favourite slots from the two lists held by dataManager, vehicles first and then
     * POIs, and assumes llFavourites holds twelve slots in page order.
     */
    private void popFavourite() {
        try {
            for (LinearLayout ll : llFavourites) {
                // Every slot is hidden first, so slots freed by a removal do not keep stale
                // labels; INVISIBLE keeps the grid positions of the visible slots.
                ll.setVisibility(View.INVISIBLE);
            }

            List<CVehicle> vehicleList = dataManager.getfavouriteVehicles();
            List<CPoi> poiList = dataManager.getfavouritePOIs();
            CVehicle favouriteVehicle;
            CPoi favouritePOI;
            LinearLayout llFavourite;

            // Vehicles take slots 0 to v-1 and POIs follow. With 4 vehicles and 3 POIs, slots 0 to
            // 3 show vehicles and slots 4 to 6 show POIs 0 to 2, slot 6 being the first slot of
            // page 3.
            for (int i = 0; i < (vehicleList.size() + poiList.size()); i++) {
                // At most twelve favourites are shown
                if (i < 12) {
                    // Counts beyond twelve are cut off: with 10 vehicles and 5 POIs, slots 10 and
                    // 11 show POIs 0 and 1, and POIs 2 to 4 get no slot.
                    llFavourite = llFavourites.get(i);

                    if (i < vehicleList.size()) {
                        favouriteVehicle = vehicleList.get(i);
                        ((TextView) llFavourite.findViewById(R.id.control_home_button_label)).setText(favouriteVehicle.getLabel());
                        ((ImageView) llFavourite.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                        llFavourite.setOnTouchListener(viewTouchListener);
                        // The tag is what marks a slot as a favourite for the touch listener,
                        // doLongPress and onButtonClickListener, which read it to tell vehicle
                        // from POI.
                        llFavourite.setTag(favouriteVehicle);
                        llFavourite.setVisibility(View.VISIBLE);
                    } else {
                        // i minus the vehicle count gives the POI index: with 4 vehicles, slot 5
                        // shows POI 1.
                        favouritePOI = poiList.get(i - vehicleList.size());
                        ((TextView) llFavourite.findViewById(R.id.control_home_button_label)).setText(favouritePOI.getName());
                        ((ImageView) llFavourite.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                        llFavourite.setOnTouchListener(viewTouchListener);
                        llFavourite.setTag(favouritePOI);
                        llFavourite.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }

    private void updateFeatureSettings() {
        List<ViewGroup.LayoutParams> layoutParams = new ArrayList<>();
        layoutParams.add(_llDashBoard.getLayoutParams());
        layoutParams.add(_llReport.getLayoutParams());
        layoutParams.add(_llVehicles.getLayoutParams());
        layoutParams.add(_llReplay.getLayoutParams());
        layoutParams.add(_llAlerts.getLayoutParams());
        layoutParams.add(_llPOIs.getLayoutParams());

        int n = 0;
        int j = 5;

        if (_llDashBoard.getVisibility() == View.INVISIBLE) {
            _llDashBoard.setLayoutParams(layoutParams.get(j));
            j--;
        } else {
            _llDashBoard.setLayoutParams(layoutParams.get(n));
            n++;
        }

        if (_llReport.getVisibility() == View.INVISIBLE) {
            _llReport.setLayoutParams(layoutParams.get(j));
            j--;
        } else {
            _llReport.setLayoutParams(layoutParams.get(n));
            n++;
        }

        if (_llVehicles.getVisibility() == View.INVISIBLE) {
            _llVehicles.setLayoutParams(layoutParams.get(j));
            j--;
        } else {
            _llVehicles.setLayoutParams(layoutParams.get(n));
            n++;
        }

        if (_llReplay.getVisibility() == View.INVISIBLE) {
            _llReplay.setLayoutParams(layoutParams.get(j));
            j--;
        } else {
            _llReplay.setLayoutParams(layoutParams.get(n));
            n++;
        }

        if (_llAlerts.getVisibility() == View.INVISIBLE) {
            _llAlerts.setLayoutParams(layoutParams.get(j));
            j--;
        } else {
            _llAlerts.setLayoutParams(layoutParams.get(n));
            n++;
        }

        if (_llPOIs.getVisibility() == View.INVISIBLE) {
            _llPOIs.setLayoutParams(layoutParams.get(j));
            j--;
        } else {
            _llPOIs.setLayoutParams(layoutParams.get(n));
            n++;
        }
    }

    /**
     * Routes a tap detected by viewTouchListener. The fixed buttons are matched first, then the
     * slot in remove mode, then favourite slots by tag, so a tap on the remove-mode slot is never
     * taken as opening that favourite.
     */
    private void onButtonClickListener(View v) {
        try {
            // The list screens read their search and scroll state from AppUIShareData, so it is
            // reset here and each screen opens unfiltered at the top; -1 stands for no saved first
            // position.
            if (v.equals(_llVehicles)) {
                ((AppUIShareData) getApplication()).setVehicleSearchKeyword("");
                ((AppUIShareData) getApplication()).setVehicleGroup(null);
                ((AppUIShareData) getApplication()).setVehicleFirstPosition(-1);
                ((AppUIShareData) getApplication()).setVehicleFirstTop(0);

                Intent vehicleView = new Intent();
                vehicleView.setClass(AtvHome.this, AtvVehicle.class);
                startActivity(vehicleView);
            } else if (v.equals(_llDashBoard)) {
                Intent dashboardView = new Intent();
                dashboardView.setClass(AtvHome.this, AtvDashboard.class);
                startActivity(dashboardView);
            } else if (v.equals(_llAlerts)) {
                ((AppUIShareData) getApplication()).setAlertSearchKeyword("");
                ((AppUIShareData) getApplication()).setAlertType(-1);
                ((AppUIShareData) getApplication()).setAlertFirstPosition(-1);
                ((AppUIShareData) getApplication()).setAlertFirstTop(0);
                ((AppUIShareData) getApplication()).setIsAlertFromHome(true);

                Intent alertView = new Intent();
                alertView.setClass(AtvHome.this, AtvAlert.class);
                startActivity(alertView);
            } else if (v.equals(_llReport)) {
                Intent reportView = new Intent();
                reportView.setClass(AtvHome.this, AtvReport.class);
                startActivity(reportView);
            } else if (v.equals(_llPOIs)) {
                // The POI list is opened only while the POI database exists; otherwise the user is
                // told to sync it.
                if (dataManager.doesPoiDbExist(this.getApplicationContext())) {
                    ((AppUIShareData) getApplication()).setPOISearchKeyword("");
                    ((AppUIShareData) getApplication()).setPOIType(-1);
                    ((AppUIShareData) getApplication()).setPOIFirstPosition(-1);
                    ((AppUIShareData) getApplication()).setPOIFirstTop(0);
                    Intent poiView = new Intent();
                    poiView.setClass(AtvHome.this, AtvPOI.class);
                    startActivity(poiView);
                } else {
                    AppUIUtils.showErrorDialog(this, getString(R.string.page_home_poi_not_synced));
                }
            } else if (v.equals(_llReplay)) {
                ((AppUIShareData) getApplication()).setHistoryVehicleSearchKeyword("");
                ((AppUIShareData) getApplication()).setHistoryVehicleGroup(null);
                ((AppUIShareData) getApplication()).setHistoryVehicleFirstPosition(-1);
                ((AppUIShareData) getApplication()).setHistoryVehicleFirstTop(0);

                // Route replay starts from the history vehicle list with its search and scroll
                // state reset.
                Intent replayView = new Intent();
                replayView.setClass(AtvHome.this, AtvHistoryVehicle.class);
                startActivity(replayView);
            } else if (_removeView != null && _removeView == v) {
                // Allow to remove view from given position
                if (_justAfterShake) {
                    // The first tap after a shake is the release of the long press itself, so it
                    // only clears the flag; a later tap on the same slot leaves remove mode.
                    _justAfterShake = false;
                } else {
                    cancelRemoveView();
                }
            } else {
                if (v.getTag() instanceof CVehicle) {
                    // The map screen reads the selected vehicles from AppUIShareData, so a
                    // one-element list is stored before it starts.
                    CVehicle vehicle = (CVehicle) v.getTag();
                    List<CVehicle> selectedVehicles = new ArrayList<>();
                    selectedVehicles.add(vehicle);
                    ((AppUIShareData) getApplication()).setSelectedVehicles(selectedVehicles);
                    ((AppUIShareData) getApplication()).setIsVehicleFromHome(true);

					// A vehicle that already has a position opens the map at once; otherwise its
					// position is fetched first and the map opens from onPostExecute.
					if (vehicle.getPosition() != null) {
						Intent vehicleMapView = new Intent();
                        vehicleMapView.setClass(AtvHome.this, AtvVehicleMap.class);
                        startActivity(vehicleMapView);
					} else {
						new VehiclePosistionRequestTask().execute(vehicle);
					}
                } else if (v.getTag() instanceof CPoi) {
                    // Check if POI Db is still exist. If not, prompt message to user to sync POI Db again.
                    if (dataManager.doesPoiDbExist(this.getApplicationContext())) {
                        CPoi poi = (CPoi) v.getTag();
                        // Check whether this CPoi is still in the database
                        CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
                        // The favourite holds its own CPoi, which can outlive the database row, so
                        // the POI is looked up again by id before its detail screen opens.
                        if (dbPoi != null) {
                            ((AppUIShareData) getApplication()).setSelectedPOI(dbPoi);
                            ((AppUIShareData) getApplication()).setIsPOIFromHome(true);
                            Intent poiDetailView = new Intent();
                            poiDetailView.setClass(AtvHome.this, AtvPOIDetail.class);
                            startActivity(poiDetailView);
                        } else {
                            // A POI no longer in the database is also dropped from favourites, so
                            // the next popFavourite no longer shows it.
                            AppUIUtils.showErrorDialog(this, getString(R.string.page_home_poi_not_exist));
                            // Remove this POI in favourite
                            dataManager.removeFavouritePOIs(this.getApplicationContext(), poi);
                            // Repainting the slots shifts the remaining favourites down by one,
                            // which can empty page 3. The dots are updated to match, and a page
                            // left without favourites is left too.
                            popFavourite();
                            switchBottomDots();
                            leavePageWithoutFavourites();
                        }
                    } else {
                        AppUIUtils.showErrorDialog(this, getString(R.string.page_home_poi_not_synced));
                    }
                }
                // Allow to remove view from given position
                if (_justAfterShake) {
                    // As in the remove-mode branch: a tap right after a shake only clears the
                    // flag, and any other tap on a favourite leaves remove mode.
                    _justAfterShake = false;
                } else {
                    cancelRemoveView();
                }
            }
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }

    /**
     * Leaves remove mode: the slot gets its normal icon back and the remove button is hidden. On
     * page 0 it returns at once, since no favourite slot is visible there.
     */
    private void cancelRemoveView() {
        if (_vfCenter.getDisplayedChild() == 0)
            return;

        if (_removeView != null && _removeView.getTag() != null) {
            if (_removeView.getTag() instanceof CVehicle) {
                ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
            } else if (_removeView.getTag() instanceof CPoi) {
                ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
            }
            _removeView = null;
        }
        _removeFavouriteView.setVisibility(View.GONE);
    }

    /**
     * Returns true for every event so each view receives the full down, move and up sequence;
     * clicks, holds and swipes are all recognised here rather than by the views themselves.
     */
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed images are matched by which field the view is; favourite slots
                        // have no field, so their tag picks the image.
                        if (v.equals(_llVehicles))
                            ((ImageView) _llVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles2);
                        else if (v.equals(_llDashBoard))
                            ((ImageView) _llDashBoard.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_dashboard2);
                        else if (v.equals(_llAlerts))
                            ((ImageView) _llAlerts.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_alerts2);
                        else if (v.equals(_llReport))
                            ((ImageView) _llReport.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_report2);
                        else if (v.equals(_llPOIs))
                            ((ImageView) _llPOIs.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois2);
                        else if (v.equals(_llReplay))
                            ((ImageView) _llReplay.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_routereplay2);
                            // Favourite vehicles/POIs
                        else if (v.getTag() != null) {
                            if (v.getTag() instanceof CVehicle)
                                ((ImageView) v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles2);
                            else if (v.getTag() instanceof CPoi)
                                ((ImageView) v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois2);
                        }

                        // Long press for remove
                        _startX = event.getX();
                        // Both the tap test and the long-press cancel compare later events against
                        // these coordinates.
                        _startY = event.getY();
                        _pressView = v;
                        // Posts the long press for one second after the down; it fires unless a
                        // move or a tap removes it first.
                        longPressHandler.postDelayed(doLongPress, 1000);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Each button's normal image is restored on release, whether or not the
                        // release ends up as a tap or swipe.
                        if (v.equals(_llVehicles))
                            ((ImageView) _llVehicles.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                        else if (v.equals(_llDashBoard))
                            ((ImageView) _llDashBoard.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_dashboard1);
                        else if (v.equals(_llAlerts))
                            ((ImageView) _llAlerts.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_alerts1);
                        else if (v.equals(_llReport))
                            ((ImageView) _llReport.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_report1);
                        else if (v.equals(_llPOIs))
                            ((ImageView) _llPOIs.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                        else if (v.equals(_llReplay))
                            ((ImageView) _llReplay.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_routereplay1);
                        else if (v != _removeView && v.getTag() != null) {
                            // The slot in remove mode keeps its remove icon; every other favourite
                            // gets its normal icon back.
                            if (v.getTag() instanceof CVehicle)
                                ((ImageView) v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                            else if (v.getTag() instanceof CPoi)
                                ((ImageView) v.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                        }

                        // event.getX is relative to the touched view; the difference from _startX
                        // is the drag distance.
                        float _endX = event.getX();
                        // A swipe left means the finger moved more than 30 px to the left: a down
                        // at x=200 and an up at x=150 gives 200 > 180.
                        if (_startX > _endX + 30) {
                            // && binds tighter than ||: page 0 moves on with at least one
                            // favourite, page 1 only with more than six. With six favourites, a
                            // swipe on page 1 stays put, since page 3 would be empty.
                            if (_vfCenter.getDisplayedChild() == 0 && dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 0 ||
                                    _vfCenter.getDisplayedChild() == 1 && dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 6) {
                                _vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_left_in));
                                _vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_left_out));
                                // Changing page leaves remove mode: the slot gets its normal icon
                                // back and the remove button hides, so no removal stays pending on
                                // a page the user cannot see.
                                _vfCenter.showNext();
                                if (_removeView != null && _removeView.getTag() != null) {
                                    if (_removeView.getTag() instanceof CVehicle) {
                                        ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                                    } else if (_removeView.getTag() instanceof CPoi) {
                                        ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                                    }
                                    _removeView = null;
                                }
                                _removeFavouriteView.setVisibility(View.GONE);
                                // Dots follow the new child index.
                                switchBottomDots();
                            }
                        } else if (_startX < _endX - 30 && _vfCenter.getDisplayedChild() != 0) {
                            // A swipe right of more than 30 px goes back one page, except on page
                            // 0, which has no previous page.
                            _vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_in));
                            _vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_out));
                            _vfCenter.showPrevious();
                            if (_removeView != null && _removeView.getTag() != null) {
                                if (_removeView.getTag() instanceof CVehicle) {
                                    ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                                } else if (_removeView.getTag() instanceof CPoi) {
                                    ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                                }
                                _removeView = null;
                            }
                            _removeFavouriteView.setVisibility(View.GONE);
                            switchBottomDots();
                        } else {
                            float _endY = event.getY();
                            // A tap is an up within 15 px vertically of the down, exclusive at
                            // both ends; reaching this branch means the horizontal move was within
                            // 30 px.
                            if (_startY < _endY + 15 && _startY > _endY - 15) {
								// While the shake runs, the release is ignored; otherwise the
								// pending long press is removed before the tap is handled.
								if ( !_startShaking ) {
									longPressHandler.removeCallbacks(doLongPress);
									onButtonClickListener(v);
								}
							}
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float _moveX = event.getX();
                        float _moveY = event.getY();
                        // A drift beyond 15 px on either axis cancels the long press; the gesture
                        // can still end as a swipe or, if it returns near the start, as a tap.
                        if (_startX > _moveX + 15 || _startX < _moveX - 15 || _startY > _moveY + 15 || _startY < _moveY - 15)
                            longPressHandler.removeCallbacks(doLongPress);
                        break;
                }
            } catch (Resources.NotFoundException e) {
                // Only missing resources are caught; other exceptions escape the listener.
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
            // Consumes every event, including those of the favourite slots and the flipper.
            return true;
        }
    };

    // Remove favouriteVehicle button
    private View.OnClickListener removeFavouriteOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Removes the favourite behind _removeView, repaints the slots and dots, and may leave
            // a page that is now empty.
            try {
                CVehicle favouriteVehicle;
                CPoi favouritePOI;

                // Cleared first, so after a removal the next tap on a favourite cancels remove
                // mode normally.
                _justAfterShake = false;

                if (_removeView != null && _removeView.getTag() != null) {
                    if (_removeView.getTag() instanceof CVehicle) {
                        favouriteVehicle = (CVehicle) _removeView.getTag();
                        if (favouriteVehicle != null) {
                            // The object is unmarked and removed from the list dataManager keeps,
                            // so popFavourite no longer places it in a slot.
                            favouriteVehicle.setFavourite(false);
                            dataManager.removeFavouriteVehicle(favouriteVehicle);
                            // Repainting shifts later favourites down by one slot, and
                            // switchBottomDots may hide dot 3 if six or fewer remain.
                            popFavourite();
                            switchBottomDots();
                        }
                    } else if (_removeView.getTag() instanceof CPoi) {
                        favouritePOI = (CPoi) _removeView.getTag();
                        if (favouritePOI != null) {
                            favouritePOI.setFavourite(false);
                            dataManager.removeFavouritePOIs(AtvHome.this, favouritePOI);
                            popFavourite();
                            switchBottomDots();
                        }
                    }
                    // The slot that was in remove mode now holds another favourite or nothing.
                    _removeView = null;
                    // Runs after the lists shrink, so the count it reads already excludes the
                    // removed favourite.
                    leavePageWithoutFavourites();
                }
                // Hidden even when no slot was in remove mode, so the button does not stay on
                // screen.
                _removeFavouriteView.setVisibility(View.GONE);
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    };

    // Back key cancels a pending removal or returns to the previous page
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // A repeat count of 0 makes a held key act once.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                // Allow user to return new favourite page to home page after user remove a favourite vehicle/poi
                if (_vfCenter.getDisplayedChild() != 0) {
                    // On a favourite page, the first back press leaves remove mode and the next
                    // one goes back a page.
                    if (_removeView != null && _removeView.getTag() != null) {
                        if (_removeView.getTag() instanceof CVehicle)
                            ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_vehicles1);
                        else if (_removeView.getTag() instanceof CPoi)
                            ((ImageView) _removeView.findViewById(R.id.control_home_button_image)).setImageResource(R.drawable.btn_home_pois1);
                        _removeView = null;
                    } else {
                        // Same right-push animation as a right swipe, so a back press looks like
                        // paging left.
                        _vfCenter.setInAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_in));
                        _vfCenter.setOutAnimation(AnimationUtils.loadAnimation(AtvHome.this, R.anim.page_home_push_right_out));
                        _vfCenter.showPrevious();
                        switchBottomDots();
                    }
                }
                // Returns true on every page, page 0 included, so the back key is consumed here
                // and never reaches the default handling.
                _removeFavouriteView.setVisibility(View.GONE);
                return true;
            }
            // Other keys are not handled here and return false.
            return false;
        } catch (Resources.NotFoundException e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
        // Reached only when a resource lookup above failed.
        return false;
    }

    /**
     * Leaves a favourites page that no longer holds any favourite, after a removal.
     */
    private void leavePageWithoutFavourites() {
        // Based on a count taken after the favourite lists have changed.
        int favouriteCount = dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size();
        // Page 3 is left once six or fewer favourites remain, and page 2 once none remain. With
        // seven favourites, removing one on page 3 leaves six, so the flipper goes to page 2;
        // removing the last favourite on page 2 goes to page 0.
        if (_vfCenter.getDisplayedChild() == 2 && favouriteCount <= 6 || _vfCenter.getDisplayedChild() == 1 && favouriteCount == 0) {
            // From page 3, a zero count goes straight to page 0 rather than through an empty page
            // 2.
            _vfCenter.setDisplayedChild(favouriteCount > 0 ? 1 : 0);
            switchBottomDots();
        }
    }

    /**
     * Lights the dot of the current child and shows or hides dots 2 and 3 from the favourite
     * count, so dataManager must be assigned before this is called.
     */
    private void switchBottomDots() {
        try {
            // Any child index outside 0 to 2 lights the first dot, as page 0 does.
            switch (_vfCenter.getDisplayedChild()) {
                case 0:
                    _ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_on);
                    _ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_off);
                    _ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_off);
                    break;
                case 1:
                    _ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_off);
                    _ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_on);
                    _ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_off);
                    break;
                case 2:
                    _ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_off);
                    _ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_off);
                    _ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_on);
                    break;
                default:
                    _ivBottomDot1.setImageResource(R.drawable.ico_page_home_dot_on);
                    _ivBottomDot2.setImageResource(R.drawable.ico_page_home_dot_off);
                    _ivBottomDot3.setImageResource(R.drawable.ico_page_home_dot_off);
                    break;
            }

            // Third page only when there are more than six favourites
            if (dataManager.getfavouriteVehicles() != null && dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 6)
                _ivBottomDot3.setVisibility(View.VISIBLE);
            else
                _ivBottomDot3.setVisibility(View.GONE);

            // Second page only when there is at least one favourite
            if (dataManager.getfavouriteVehicles() != null && dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() > 0)
                _ivBottomDot2.setVisibility(View.VISIBLE);
            else
                _ivBottomDot2.setVisibility(View.GONE);
        } catch (Exception e) {
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the id that onOptionsItemSelected matches to open preferences.
        menu.add(0, 1, 0, getString(R.string.page_home_button_preferences));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only id 1 is handled; every item still goes on to the superclass.
            case 1:
                Intent preference = new Intent();
                preference.setClass(this, AtvPreference.class);
                startActivity(preference);
                break;
        }
        // The superclass result is returned whatever the item, including after preferences were
        // started.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the latest position of the tapped vehicle off the UI thread, behind a progress
     * dialog, then opens the vehicle map.
     */
    private class VehiclePosistionRequestTask extends AsyncTask<CVehicle, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            _progressDialog = ProgressDialog.show(AtvHome.this, "", getString(R.string.alert_dialog_progressing), true, false);
        }

        @Override
        protected Void doInBackground(CVehicle... params) {
            // Without a user nothing is fetched, but onPostExecute still opens the map.
            if (dataManager.getUser() != null) {

                // The varargs array becomes the vehicle list handed to the position request; here
                // it holds the one tapped vehicle.
                List<CVehicle> vehicles = Arrays.asList(params);

                // Request the latest positions from SvcManager
                List<CPosition> listPositions = SvcManager.getInstance(AtvHome.this).getPositions(
                        vehicles,
                        PreferenceConfig.getInstance(AtvHome.this).getShowNearPOI());

                // A null result skips the update, so the vehicle keeps no position and the map
                // opens without one.
                if (listPositions != null) {
                    dataManager.updatePositions(AtvHome.this, listPositions);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Dismissed before navigation, so the dialog does not stay over the map screen.
                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }

                // Go to Vehicle map
                Intent intent = new Intent();
                // The map reads the vehicle set into AppUIShareData before this task was started.
                intent.setClass(AtvHome.this, AtvVehicleMap.class);
                startActivity(intent);
            } catch (Exception e) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
        }
    }
}

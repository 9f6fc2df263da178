/*
 * Builds the tappable info balloon shown over a map marker: one face shows a vehicle's position or
 * an alert, the other offers a street-view button, and taps flip between the faces with a
 * two-stage 3D rotation. SetVehicleData or SetAlertData fills the same views, resets what the
 * other mode changed, and starts background tasks that fill in an address or posted speed when
 * they finish. The street-view button loads a hidden WebView whose script reports back through a
 * JavaScript bridge whether imagery exists near the stored coordinates. If so, an external
 * street-view viewer is launched. A progress dialog shared by the click handler, a 2-second
 * timeout and the bridge callback covers the wait.
 */
package com.briratro.android.ui.control;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.service.SvcManager;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.SpeedViolationInfo;
import com.briratro.android.utility.animation.Rotate3dAnimation;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CtrlMapVehicleBalloon extends FrameLayout {

	private CVehicle _vehicle;
	private CAlert _alert;
	private Context _context;
	private LinearLayout _layout;
	private LinearLayout _layout_first;
	private LinearLayout _layout_second;
	private WebView _webView;
	private TextView _tvLabel;//vehicle label
	/**
	 * Label size in pixels, read once after inflation so SetVehicleData can undo the 12 px size
	 * that SetAlertData sets.
	 */
	private float _labelTextSize;
	private TextView _tvDriver;
	private TextView _tvTime;
	private TextView _tvEvent;
	private TextView _tvSpeed;//speed or alert duration

	private View _viewSpeed;//the control which will display the speed limit icon & post speed label
	
	private ImageView _ivSpeedLimit;//for vehicle and speed alert
	private TextView _tvPostSpeed;//for vehicle and speed alert
	private TextView _tvLocation;
	private LinearLayout _llPto;
	private TextView _tvAlertLable;
	private View _btStreetview;
	private View _btBack;
	private ViewGroup _viewContainer;

	private CDataManager dataManager = null;
	
	/**
	 * Shared by the street-view click, the timeout runnable and the bridge callback; null means no
	 * dialog is showing, so each path dismisses and clears it only if it is non-null.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Coordinates used by the street-view check and launch; set by the constructor and replaced by
	 * SetVehicleData.
	 */
	private float _longitude, _lattitude;
	
	/**
	 * Shows the progress dialog unless one is already up, then loads an HTML page into a hidden
	 * WebView that checks for nearby street-view imagery and calls back into
	 * JavascriptCheck.hasStreetview.
	 */
	private OnClickListener _onClickStreetViewButton = new OnClickListener()
	{
		public void onClick(View v) 
		{
			if(_progressDialog == null)
				_progressDialog = ProgressDialog.show(_context, "", _context.getString(R.string.alert_dialog_progressing), true, false);
			
			try{
				// The WebView is created once, added to the balloon's layout but kept GONE, and
				// reused on later clicks.
				if (_webView == null)
				{
					_webView = new WebView(_context);
					_layout.addView(_webView);
					_webView.setVisibility(View.GONE);
				}
				
				_webView.getSettings().setJavaScriptEnabled(true);
				// Exposes JavascriptCheck to the page under the name "Android", which the
				// generated script calls as Android.hasStreetview(...).
				_webView.addJavascriptInterface(new JavascriptCheck(_context), "Android");
			
				// A null script is treated as a network failure: a toast is shown and the dialog
				// is dismissed at once instead of waiting for the timeout.
				String js = dataManager.getStreetViewScript(_context);
									
				if(js != null){
					// Locale.US keeps the decimal point in %f; in a locale that uses commas, 45.5
					// would become "45,500000" and break the JavaScript number literal. The script
					// from dataManager is injected into the head, then the body asks for the
					// nearest panorama and reports true only when it is non-null and within 100 of
					// the test point.
					String data = String.format(Locale.US, "<html>\n" +
							"	<head>\n" +
							"		<script>%s</script>\n" +
							"	</head>\n" +
							"	<body>\n" +
							"	<script type=\"text/javascript\">\n" +
							"		var testPoint = new GLatLng(%f, %f);\n" +
							"		var svClient = new GStreetviewClient();\n" +
							"		svClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n" +
							"			if ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n" +
							"	        	Android.hasStreetview(true);\n" +
							"	   		} else {\n" +
							"	        	Android.hasStreetview(false);\n" +
							"	   		}\n" +
							"	   	});\n" +
							"	</script>\n" +
							"	</body>\n" +
							"</html>", js, _lattitude, _longitude);
					
					_webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);	
					
					// Timeout: if the page never calls back, the dialog is dismissed after 2000
					// ms. If the callback comes first, this runnable still runs but finds the
					// dialog already null.
					longPressHandler.postDelayed(doLongPress, 2000);
				}
				else
				{
					Toast.makeText(_context, _context.getString(R.string.toast_network_error), Toast.LENGTH_SHORT).show();
					
					if(_progressDialog != null){
						_progressDialog.dismiss();
						_progressDialog = null;
					}
				}
				
			} catch (Exception e) {
				CLogger.getInstance(getContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
			} 	
	    }	
	};
	
	/**
	 * Created during field initialisation, so it posts to the looper of the thread that constructs
	 * the balloon; it is used for both the timeout and the bridge callback.
	 */
	private Handler longPressHandler = new Handler();
	public final Runnable doLongPress = new Runnable() {
		public void run() {
			if(_progressDialog != null){
				_progressDialog.dismiss();
				_progressDialog = null;
			}	
		}
	};
	
	/**
	 * Bridge object for the street-view page; it reaches the balloon's coordinates, dialog and
	 * handler through the outer instance.
	 */
	public class JavascriptCheck
	{
		private final Context context;
		
		public JavascriptCheck(Context context)
		{
			this.context = context;
		}

		/**
		 * WebView calls bridge methods off the UI thread, so the result is posted to
		 * longPressHandler before any dialog or toast is touched.
		 */
		@JavascriptInterface
		public void hasStreetview(final boolean hasStreetview)
		{
			longPressHandler.post(new Runnable() {
				public void run() {
					showStreetview(hasStreetview);
				}
			});
		}

		/**
		 * Dismisses the wait dialog, then either launches street view at the stored coordinates or
		 * shows a "not available" toast.
		 */
		private void showStreetview(boolean hasStreetview)
		{
			if(_progressDialog != null){
				_progressDialog.dismiss();
				_progressDialog = null;
			}

			if(hasStreetview){
				// For lat 45.5 and lng -73.6 the format gives
				// "cbll=45.5,-73.6&cbp=1,0,,0,1.0&mz=20", with direction, angle, zoom and altitude
				// fixed.
				String params = "cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s";
				String lattitude = String.valueOf(_lattitude);
				String longitude = String.valueOf(_longitude);
				String direction = "0", angle = "0", zoom = "1.0", altitude = "20";
			    
				try {
					params = String.format(params, lattitude, longitude, direction, angle, zoom, altitude);
					
					String uri = "google.streetview:" + params;
		            Intent intentStreetView = new Intent(android.content.Intent.ACTION_VIEW, 
		                    Uri.parse(uri));
		            getContext().startActivity(intentStreetView);					
				} catch (ActivityNotFoundException e) {
					// With no app handling the street-view URI, the store page for the street-view
					// app is opened instead; if that also has no handler, the error is only
					// logged.
					Uri uri = Uri.parse("market://details?id=com.google.android.street");
					Intent intentMaps = new Intent(Intent.ACTION_VIEW, uri);
					try {
						getContext().startActivity(intentMaps);
					} catch (ActivityNotFoundException ex) {
						CLogger.getInstance(getContext()).logError("Exception caught", ex);
					}
				} 		
			}	
			else{
				CharSequence text = context.getString(R.string.toast_not_avaiable);
	    		int duration = Toast.LENGTH_LONG;
	    		Toast toast = Toast.makeText(context, text, duration);
	    		toast.show();
			}
		}
		
		/**
		 * Builds and launches the same street-view intent as showStreetview, without the
		 * availability check and through the stored context instead of the view's context.
		 */
		public void directStreetview
		(){
			String params = "cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s";
			String lattitude = String.valueOf(_lattitude);
			String longitude = String.valueOf(_longitude);
			String direction = "0", angle = "0", zoom = "1.0", altitude = "20";
		    
			try {
				params = String.format(params, lattitude, longitude, direction, angle, zoom, altitude);
				
				String uri = "google.streetview:" + params;
		        Intent intentStreetView = new Intent(android.content.Intent.ACTION_VIEW, 
		                Uri.parse(uri));
		        context.startActivity(intentStreetView);
			} catch (ActivityNotFoundException e) {
				Uri uri = Uri.parse("market://details?id=com.google.android.street");
				Intent intentMaps = new Intent(Intent.ACTION_VIEW, uri);
				try {
					context.startActivity(intentMaps);
				} catch (ActivityNotFoundException ex) {
					CLogger.getInstance(context).logError("Exception caught", ex);
				}
			} 
		}
		
		public void  toast(String part){
			Toast.makeText(context, part, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Flips from the street-view face back to the details face: the first half rotates 360 to 270,
	 * then SwapViews continues from 90 to 0.
	 */
	private OnClickListener _onClickStreetViewBackButton = new OnClickListener(){
		public void onClick(View v) {
			applyRotation(true, 360, 270);
		}		
	};
	
	/**
	 * Bottom padding is 5.33 dp converted to pixels and truncated: at density 2.0, 10.66 becomes
	 * 10 px.
	 */
	public CtrlMapVehicleBalloon(MapView mapView, final float longitude, final float lattitude)
	{
		super(mapView.getContext());
		
		try{		
			_context = mapView.getContext();
			this.dataManager = CDataManager.getInstance(_context);
			
			_longitude = longitude;
			_lattitude = lattitude;
			// set the ballon hierachy
			this.setPadding(10, 0, 10, (int)(5.33 * getResources().getDisplayMetrics().density));

			_layout = new LinearLayout(mapView.getContext());
			_layout.setVisibility(View.VISIBLE);
			
			LayoutInflater layoutInflater = (LayoutInflater) mapView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // With a non-null root, inflate attaches the layout to _layout and returns _layout, so
	        // every findViewById below searches inside it.
	        View view = layoutInflater.inflate(R.layout.control_map_vehicle_balloon, _layout);
			
			_layout_first = (LinearLayout)view.findViewById(R.id.control_map_vehicle_balloon_center);
			_layout_second = (LinearLayout)view.findViewById(R.id.control_map_vehicle_balloon_center_2);
			_tvLabel = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_label);
			// Must be read after inflation and before any setTextSize call so that it records the
			// layout's own size.
			_labelTextSize = _tvLabel.getTextSize();
			_tvDriver = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_driver);
			_tvTime = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_time);
			_tvEvent = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_event);
			_tvSpeed = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_speed);
			_viewSpeed = view.findViewById(R.id.control_map_vehicle_balloon_center_postspeed_control);
			_viewSpeed.setVisibility(View.GONE);
			_ivSpeedLimit = (ImageView)view.findViewById(R.id.control_map_vehicle_balloon_center_speedlimit);
			_ivSpeedLimit.setImageResource(AppUIUtils.getSpeedLimitIcoResID(_context));
			_tvPostSpeed = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_postspeed);

			float displayDensity = getResources().getDisplayMetrics().density;				
			// The speed-limit text is pushed down by a value from AppUIUtils scaled by density;
			// the road-speed icon later overrides this with 13 dp.
			_tvPostSpeed.setPadding(0, (int)(AppUIUtils.getSpeedLimitTextTop(_context) * displayDensity), 0, 0);
			
			_tvLocation = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_location);
			_llPto = (LinearLayout)view.findViewById(R.id.control_map_vehicle_balloon_center_pto);
			_tvAlertLable = (TextView)view.findViewById(R.id.control_map_vehicle_balloon_center_alert_label);
			_btStreetview = view.findViewById(R.id.control_map_vehicle_balloon_center_2_street_view);
			_btStreetview.setOnClickListener(_onClickStreetViewButton);
			_btBack = view.findViewById(R.id.control_map_vehicle_balloon_center_2_back_view);
			_btBack.setOnClickListener(_onClickStreetViewBackButton);
			
			// A tap anywhere on the balloon flips it; which face is visible decides the direction,
			// so repeated taps alternate between faces.
			view.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (_layout_first.getVisibility() == View.VISIBLE)
						applyRotation(false, 0, 90);
					else
						applyRotation(true, 360, 270);
				}
			});	
			
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.NO_GRAVITY;
			this.addView(_layout, params);		
			
			// The street-view face starts hidden; only SwapViews makes it visible.
			_layout_second.setVisibility(View.GONE);

			_viewContainer = (ViewGroup) view.findViewById(R.id.control_map_vehicle_balloon_frame);
			// Keeps the drawing cache during animations so the rotating container can be drawn
			// from the cache while both halves run.
			_viewContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
			
		}catch(Exception e2){
			CLogger.getInstance(getContext()).logError("Exception caught", e2);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}
	
	/**
	 * Runs the first half of a flip around the container's centre. When it ends, DisplayNextView
	 * posts SwapViews with the same transit flag, which swaps faces and runs the second half.
	 * transit false goes to the street-view face and true goes back.
	 */
	private void applyRotation(boolean transit, float start, float end)
	{
		try{
			// Find the center of the container
			final float centerX = _viewContainer.getWidth() / 2.0f;
			final float centerY = _viewContainer.getHeight() / 2.0f;

			// Create a new 3D rotation with the supplied parameter
			// The animation listener is used to trigger the next animation
			final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true, _context);
			rotation.setDuration(400);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			// The listener carries the direction so that the swap knows which face to reveal.
			rotation.setAnimationListener(new DisplayNextView(transit));

			_viewContainer.startAnimation(rotation);
		}catch(Exception e2){
			CLogger.getInstance(getContext()).logError("Exception caught", e2);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}

	public boolean IsShowed()
	{
		return _layout.getVisibility() == View.VISIBLE;
	}
	
	public void Hide()
	{
		this._layout.setVisibility(View.GONE);
	}

	/**
	 * Fills the balloon for a vehicle. It also resets every view that SetAlertData changes (alert
	 * label, label size, speed colour, speed-limit icon and padding), because the same balloon is
	 * reused for both kinds of data.
	 */
	public void SetVehicleData(CVehicle data)
	{
		try{	
			_vehicle = data;
			// Updating the coordinates here makes the street-view button use this vehicle's
			// position.
			_lattitude = data.getPosition().getLatitude();
			_longitude = data.getPosition().getLongitude();
			_layout.setVisibility(View.VISIBLE);
			_tvLabel.setText(data.getLabel());
			// The driver row is hidden when the name is null or empty; otherwise the name is
			// wrapped in parentheses, for example "(Sam)".
			if(data.getPosition().getDriverName() != null && !data.getPosition().getDriverName().equals("")){
				_tvDriver.setVisibility(View.VISIBLE);
				_tvDriver.setText("(" + data.getPosition().getDriverName() + ")");
			}
			else{
				_tvDriver.setVisibility(View.GONE);
				_tvDriver.setText("");
			}
			
			_tvTime.setText(DateUtils.dateToLocallyFormattedDateString(_context, data.getPosition().getTime()) 
					+ " " + DateUtils.dateToLocallyFormattedTimeString(_context, data.getPosition().getTime()));
			_tvEvent.setText(AppUIUtils.getVehiclePositionStatusDisplayByEventId(_context, data.getPosition().getEvent()));
			_tvEvent.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(data.getPosition().getEvent()));
			_tvSpeed.setText(AppUIUtils.speedToString(_context, data.getPosition().getSpeed()));
			// For event id 19 the speed text set just above is cleared.
			if(data.getPosition().getEvent() == 19)
				_tvSpeed.setText("");
			
			String addressText = "";
			// The location is built as HTML: a non-blank POI in blue brackets, then the address in
			// grey. A blank address shows a "resolving" placeholder while a background task
			// fetches it.
			if(data.getPosition().getPoi() != null && !data.getPosition().getPoi().trim().equals("")){
				addressText += "<font color=#0099FF>[" + data.getPosition().getPoi() + "]</font>  ";
			}
							
			if(data.getPosition().getAddress() != null && !data.getPosition().getAddress().trim().equals("")){
				addressText += "<font color=#666666>" + data.getPosition().getAddress() + "</font>";
			}
			else {
				addressText += "<font color=#666666>" + _context.getString(R.string.address_resolving) + "</font>";
				new ResolvePositionAddressTask().execute(data.getPosition());
			}
			
			_tvLocation.setText(Html.fromHtml(addressText));	
			
			// A posted-speed lookup starts only with the feature on, a negative flag on the
			// position and AppUIUtils agreeing it is needed; its result is shown later by
			// ResolvePostedSpeedsTask.
			if (dataManager.isPostedSpeedFeatureEnabled()
					&& data.getPosition().getInrixFlag() < 0 
					&& AppUIUtils.needToResolveInrixData(data.getPosition())) {
				new ResolvePostedSpeedsTask().execute(data);
			}

			// Resets the speed-limit views to their defaults before the check below may show them
			// again.
			_viewSpeed.setVisibility(View.GONE);
			_ivSpeedLimit.setImageResource(AppUIUtils.getSpeedLimitIcoResID(_context));
			_tvPostSpeed.setPadding(0, (int)(AppUIUtils.getSpeedLimitTextTop(_context) * _context.getResources().getDisplayMetrics().density), 0, 0);
			_tvAlertLable.setVisibility(View.GONE);
			_tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, _labelTextSize);
			_tvPostSpeed.setText("");
			_tvSpeed.setTextColor(Color.rgb(0x33, 0x99, 0x99));
			
			// With a positive flag, the position's speed is compared against the two stored
			// posted-speed levels through SpeedViolationInfo, together with the company's
			// speed-data setting.
			if (dataManager.isPostedSpeedFeatureEnabled()
					&& data.getPosition() != null
					&& data.getPosition().getInrixFlag() > 0) {
				SpeedViolationInfo speedViolationInfo = new SpeedViolationInfo(_context,  
						data.getPosition().getGpsFix(),
						data.getPosition().getSpeed(),
						dataManager.getCompanyParameters().getInrixSpeedData(),
						data.getPosition().getInrixLevel1Speed(), 
						data.getPosition().getInrixLevel2Speed());
				
				if(speedViolationInfo.isExceedInrixSpeed() 
						&& speedViolationInfo.getConvertedInrixSpeed() > 0){	
					_tvSpeed.setTextColor(Color.RED);
					_viewSpeed.setVisibility(View.VISIBLE);
					// The converted limit is truncated for display: 55.8 is shown as "55".
					_tvPostSpeed.setText(String.valueOf((int)speedViolationInfo.getConvertedInrixSpeed()));
					
					//if inrix data is road speed
					if(speedViolationInfo.isRoadSpeed()){
						// The road-speed icon needs a fixed 13 dp top padding for its text instead
						// of the default offset.
						_ivSpeedLimit.setImageResource(R.drawable.ico_roadspeed);
						float displayDensity = _context.getResources().getDisplayMetrics().density;				
						_tvPostSpeed.setPadding(0, (int)(13 * displayDensity), 0, 0);
					}
				}
			}
		
			// Old PTO rows are removed first so that values from a previous vehicle do not build
			// up.
			_llPto.removeAllViews();
			
			if(data.getPosition().getPTOs() != null){
				for(String pto : data.getPosition().getPTOs()){
					TextView ptoText= new TextView(_context);
					ptoText.setTextSize(12);
					// A text ending in "on" is green and one ending in "off" is red; any other
					// text keeps the default colour.
					if(pto.endsWith("on"))
						ptoText.setTextColor(Color.rgb(0, 0x99, 0x33));
					if(pto.endsWith("off"))
						ptoText.setTextColor(Color.rgb(255, 0, 0));
					
					ptoText.setText(pto);
					_llPto.addView(ptoText);
				}			
			}
		}catch(Exception e2){
			CLogger.getInstance(getContext()).logError("Exception caught", e2);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}
	
	//new ResolvePositionAddressTask
	private class ResolvePositionAddressTask extends AsyncTask<CPosition, Void, Void> {

		/**
		 * Resolves each position's address through dataManager off the UI thread; nothing is
		 * returned, so the result is read back in onPostExecute.
		 */
		@Override
		protected Void doInBackground(CPosition... positions) {
    	   for (CPosition position : positions) { 				
   			dataManager.resolvePositionAddress(_context, position);
    	   }

           return null;
       }
        
       @Override
       protected void onPostExecute(Void result) {

			// Rebuilds the location text from whatever _vehicle is current when the task finishes,
			// not from the position passed in. If the address is still blank, the placeholder is
			// replaced by an empty grey span.
			if (_vehicle != null) {
				String addressText = "";

				if (_vehicle.getPosition().getPoi() != null
						&& !_vehicle.getPosition().getPoi().trim().equals("")) {
					addressText += "<font color=#0099FF>["
							+ _vehicle.getPosition().getPoi() + "]</font>  ";
				}

				if (_vehicle.getPosition().getAddress() != null
						&& !_vehicle.getPosition().getAddress().trim()
								.equals("")) {
					addressText += "<font color=#666666>"
							+ _vehicle.getPosition().getAddress() + "</font>";
				} else {
					addressText += "<font color=#666666>" + "</font>";
				}

				_tvLocation.setText(Html.fromHtml(addressText));
			}
    	   
       }
	}
	
	//new ResolvePostedSpeedsTask
	private class ResolvePostedSpeedsTask extends AsyncTask<CVehicle, Void, Void> {

		/**
		 * Each vehicle is sent to the service in its own one-element list, so n vehicles make n
		 * getPostedSpeeds calls.
		 */
		@Override
		protected Void doInBackground(CVehicle... vehicles) {
    	   for (CVehicle vehicle : vehicles) {
				SvcManager svcMan = SvcManager.getInstance(_context);
				List<CVehicle> vehiclesToResolved = new ArrayList<CVehicle>();
				vehiclesToResolved.add(vehicle);
				svcMan.getPostedSpeeds(vehiclesToResolved);
    	   }
           return null;
       }
        
       @Override
       protected void onPostExecute(Void result) {
			// Shows the level-1 posted speed only when it is positive and the current speed is
			// above it, for example speed 70 over a limit of 50 shows "50". Unlike SetVehicleData,
			// this path leaves the speed colour and icon unchanged.
			if (dataManager.isPostedSpeedFeatureEnabled()
					&& _vehicle != null  
					&& _vehicle.getPosition() != null
					&& _vehicle.getPosition().getInrixLevel1Speed() > 0
					&& _vehicle.getPosition().getSpeed() > _vehicle.getPosition().getInrixLevel1Speed()) {
				_viewSpeed.setVisibility(View.VISIBLE);
				_tvPostSpeed.setText(new StringBuilder().append(_vehicle.getPosition().getInrixLevel1Speed()).toString());
			}
       }
	}
		
	/**
	 * Fills the balloon for an alert: shows the alert name, shrinks the label to 12 px, hides the
	 * driver row and shows the alert's own timestamp, speed and address.
	 */
	public void SetAlertData(CAlert data)
	{
		try{
			_alert = data;
			_tvAlertLable.setVisibility(View.VISIBLE);
			_tvAlertLable.setText(data.getAlertName());
			_layout.setVisibility(View.VISIBLE);
			_tvLabel.setText(data.getVehicleLabel());
			_tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12);

			_tvDriver.setVisibility(View.GONE);
			_tvDriver.setText("");
			_tvTime.setText(DateUtils.dateToLocallyFormattedDateString(_context, data.getTimestamp()) 
					+ " " + DateUtils.dateToLocallyFormattedTimeString(_context, data.getTimestamp()));
			
			// For alert type 6 the speed field shows a duration instead: getDuration() is divided
			// by 60 before minute formatting, so 300 becomes 5.
			if(_alert.getAlertType() == 6)
				_tvSpeed.setText(DateUtils.absoluteMinutesToFormattedString(_alert.getDuration() / 60));
			else
				_tvSpeed.setText(AppUIUtils.speedToString(_context, data.getSpeed()));
			
			_tvEvent.setText(AppUIUtils.getAlertTypeDisplay(_context, data.getAlertType()));
			
			//speed alert
			if(data.getAlertType() == 2){
				// A speed alert reads as "speed limit" when it is a posted-speed alert and the
				// feature is on, and as "speed threshold" otherwise. A duration of exactly 1
				// switches the icon to the road-speed one.
				if(dataManager.isPostedSpeedFeatureEnabled() 
						&& data.isPostedSpeedAlert()){
					_tvEvent.setText(_context.getString(R.string.alert_type_speedlimit));
					if(_alert.getDuration() == 1){
						_ivSpeedLimit.setImageResource(R.drawable.ico_roadspeed);
						float displayDensity = _context.getResources().getDisplayMetrics().density;				
						_tvPostSpeed.setPadding(0, (int)(13 * displayDensity), 0, 0);
					}
				}
				else
					_tvEvent.setText(_context.getString(R.string.alert_type_speedthreshold));
			}
			
			
			// Unlike the vehicle path, the alert address is set as plain text without a POI; an
			// empty or null address shows the placeholder and starts a background lookup.
			if (data.getAddress() != null && !data.getAddress().equals("")){
				_tvLocation.setText(data.getAddress());
			}
			else {
				_tvLocation.setText(_context.getString(R.string.address_resolving));
				new ResolveAlertAddressTask().execute(data);
			}
			
			// The speed-limit views are reset after the type checks above, so only the block below
			// can make them visible for an alert.
			_viewSpeed.setVisibility(View.GONE);
			_tvPostSpeed.setText("");
			_tvSpeed.setTextColor(Color.rgb(0x33, 0x99, 0x99));	
			
			// For a posted-speed alert, the speed turns red and the alert's own speed limit is
			// shown; no background lookup is used.
			if(dataManager.isPostedSpeedFeatureEnabled()
					&& data.getAlertType() == 2 
					&& data.isPostedSpeedAlert()
					){
				_tvSpeed.setTextColor(Color.RED);
				_viewSpeed.setVisibility(View.VISIBLE);
				_tvPostSpeed.setText(AppUIUtils.speedLimitToString(_context, data.getSpeedLimit()));
			}
			
		}catch(Exception e2){
			CLogger.getInstance(getContext()).logError("Exception caught", e2);
			AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
		}
	}
	
	//new ResolveAlertAddressTask
	private class ResolveAlertAddressTask extends AsyncTask<CAlert, Void, Void> {

		/**
		 * Resolves each alert's address through dataManager off the UI thread.
		 */
		@Override
		protected Void doInBackground(CAlert... alerts) {
    	   for (CAlert alert : alerts) { 				
				dataManager.resolveAlertAddress(_context, alert);
    	   }

           return null;
       }
        
       @Override
       protected void onPostExecute(Void result) {
    	   // Reads the address back from the current _alert when the task finishes; a still-null
    	   // address clears the placeholder to an empty string.
    	   if(_alert != null)
    		   _tvLocation.setText(_alert.getAddress() == null ? "" : _alert.getAddress());
       }
	}
	

	/**
	 * Listener that starts the second half of a flip when the first half ends; the flag it carries
	 * gives the direction.
	 */
	private final class DisplayNextView implements Animation.AnimationListener
	{
		private final boolean mShow;

		private DisplayNextView(boolean show) {
			mShow = show;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting defers the swap until after the animation callback returns, rather than
			// starting a new animation on the container from inside it.
			_viewContainer.post(new SwapViews(mShow));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * This class is responsible for swapping the views and start the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable
	{
		private final boolean mShow;

		public SwapViews(boolean show)
		{
			mShow = show;
		}

		/**
		 * Swaps the visible face at the edge-on point and rotates the container the rest of the
		 * way over 400 ms with deceleration.
		 */
		public void run()
		{
			try{
				final float centerX = _viewContainer.getWidth() / 2.0f;
	
				final float centerY = _viewContainer.getHeight() / 2.0f;
				Rotate3dAnimation rotation;
	
				// Toward the street-view face, a zero-length rotation from 90 to 270 is started
				// before the 270 to 360 turn, so the turn continues from where the first half left
				// off.
				if (!mShow)
				{
					_layout_first.setVisibility(View.GONE);
					_layout_second.setVisibility(View.VISIBLE);
					_layout_second.requestFocus();
	
					final Rotate3dAnimation rot = new Rotate3dAnimation(90, 270, centerX, centerY, 310.0f, false, _context);
					rot.setDuration(0);
					rot.setFillAfter(true);
					rot.setInterpolator(new DecelerateInterpolator());
	
					_viewContainer.startAnimation(rot);
					rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false, _context);
				}
				else
				{
					// Back to the details face, the steps mirror the other branch: a zero-length
					// 270 to 90 rotation, then 90 to 0.
					_layout_second.setVisibility(View.GONE);
					_layout_first.setVisibility(View.VISIBLE);
					_layout_first.requestFocus();
	
					final Rotate3dAnimation rot = new Rotate3dAnimation(270, 90, centerX, centerY, 310.0f, false, _context);
					rot.setDuration(0);
					rot.setFillAfter(true);
					rot.setInterpolator(new DecelerateInterpolator());
	
					_viewContainer.startAnimation(rot);
					rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false, _context);
				}
	
				rotation.setDuration(400);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
	
				_viewContainer.startAnimation(rotation);
			
			}catch(Exception e2){
				CLogger.getInstance(getContext()).logError("Exception caught", e2);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, getClass().getName());
			}
		}
	}
}

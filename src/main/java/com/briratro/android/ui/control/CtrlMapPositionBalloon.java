/*
 * Shows a map balloon for one position that flips with a 3D rotation between an address side and a
 * second side holding Street View and back controls. SetPositionData stores the position, makes
 * the balloon visible, and either shows the address or fetches it in the background. The Street
 * View control loads a hidden WebView page whose script looks for a nearby panorama and calls back
 * into JavascriptCheck, which opens Street View or shows a toast. One shared progress dialog is
 * closed by doLongPress, which is posted through longPressHandler both from that callback and
 * after a two-second timeout.
 */
package com.briratro.android.ui.control;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.animation.Rotate3dAnimation;
import com.briratro.android.utility.logging.CLogger;

import java.util.Locale;

public class CtrlMapPositionBalloon extends FrameLayout {
	/**
	 * layoutFirst is the address side and layoutSecond the control side; SwapViews keeps one of
	 * them shown and the other gone, and layout wraps the whole inflated content.
	 */
	private LinearLayout		layout, layoutFirst, layoutSecond;
	private ViewGroup			viewContainer;
	private TextView			tvAddress;	
	private Context				context;
	private View				viewStreetView, viewBack; 
	private CPosition			position;
	/**
	 * Shared by the Street View click and doLongPress; null means no dialog is open.
	 */
	private ProgressDialog 		progressDialog;
	private WebView 			webView;
	private View.OnClickListener viewStreetViewOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Showing it only when null keeps repeated taps from stacking dialogs, and the false
			// cancelable flag keeps it up until doLongPress closes it.
			if (progressDialog == null) progressDialog = ProgressDialog.show(context, "", context.getString(R.string.alert_dialog_progressing), true, false);
			try {
				// The WebView is made once and then reused; it sits in layout but stays gone
				// because it only runs the check script.
				if (webView == null) {
					webView = new WebView(context);
					layout.addView(webView);
					//hide this webView.
					webView.setVisibility(View.GONE);
				}
				webView.getSettings().setJavaScriptEnabled(true);
				// The page script reaches this bridge under the name Android, which is where it
				// calls hasStreetview.
				webView.addJavascriptInterface(new JavascriptCheck(context), "Android");
				//sending javascript to webview
				String apiScript = CDataManager.getInstance(context).getStreetViewScript(context);
				// A null script is treated as a network failure: a toast is shown and the dialog
				// is closed at once instead of waiting for the timeout.
				if (apiScript != null) {
					StringBuilder sb = new StringBuilder();
					sb.append("<html>\n");
					sb.append("	<head>\n");
					sb.append("		<script>%s</script>\n");
					sb.append("	</head>\n");
					sb.append("	<body>\n");
					sb.append("	<script type=\"text/javascript\">\n");
					// The script asks for the nearest panorama to the position and reports true
					// only when one exists no more than 100 away as measured by distanceFrom.
					sb.append("		var testPoint = new GLatLng(%f, %f);\n");
					sb.append("		var svClient = new GStreetviewClient();\n");
					sb.append("		svClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n");
					sb.append("			if ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n");
					sb.append("	        	Android.hasStreetview(true);\n");
					sb.append("	   		} else {\n");
					sb.append("	        	Android.hasStreetview(false);\n");
					sb.append("	   		}\n");
					sb.append("	   	});\n");
					sb.append("	</script>\n");
					sb.append("	</body>\n");
					sb.append("</html>");
					// Locale.US keeps a dot as the decimal mark in %f, so a latitude of 52.5
					// becomes the JavaScript literal 52.500000 rather than 52,500000, which would
					// split into two arguments. The API script enters through %s, so percent signs
					// inside it are not read as format codes.
					String html = String.format(Locale.US, sb.toString(), apiScript, position.getLatitude(), position.getLongitude());
					webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					// dismiss the progress dialog after 2 seconds in case the check never answers
					longPressHandler.postDelayed(doLongPress, 2000);
				}else{
					Toast.makeText(context, context.getString(R.string.toast_network_error), Toast.LENGTH_SHORT).show();
					if (progressDialog != null){
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			}catch(Exception ex){
				CLogger.getInstance(getContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, this.getClass().getName()); 
			}
		}
	};
	/**
	 * Created while the view is being constructed, so it posts to the thread that built the view;
	 * both the JavaScript result and the dialog timeout run through it.
	 */
	private Handler longPressHandler = new Handler();

	/**
	 * The page script reaches this object as Android; it reads the outer balloon's position and
	 * handler.
	 */
	public class JavascriptCheck{
		private final Context context;
		public JavascriptCheck(Context c){
			context = c;
		}
		
		/**
		 * WebView calls this on its own background thread, not the UI thread, so the result is
		 * posted to longPressHandler before any dialog, toast or activity work.
		 */
		@JavascriptInterface
		public void hasStreetview(final boolean result){
			longPressHandler.post(new Runnable() {
				@Override
				public void run() {
					showStreetview(result);
				}
			});
		}
		
		private void showStreetview(boolean result){
			// The dialog close is posted to the UI thread before anything else so it goes away whatever the result is.
			longPressHandler.post(doLongPress);
			// On true, the URI is built from the latitude and longitude as plain decimal strings.
			// If no app handles it, the store listing is tried next, and if that fails too, the
			// error is only logged.
			if(result) {
				String latitude = String.valueOf(position.getLatitude());
				String longitude = String.valueOf(position.getLongitude());
				
				String uriString = String.format("google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s",
						latitude, longitude, "0", "0", "1.0", "20");
				try {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// if Street View is not available, open the Play Store
					Uri marketUri = Uri.parse("market://details?id=com.google.android.street");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					try {
						getContext().startActivity(marketIntent);
					} catch (ActivityNotFoundException e) {
						CLogger.getInstance(getContext()).logError("Exception caught", e);
					}
				}
				
			}else{
				// False means no panorama close enough, so only a long toast is shown.
				Toast.makeText(context, context.getString(R.string.toast_not_avaiable), Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Opens Street View for the position at once, without the page check, and starts
		 * activities on the context given to this bridge rather than on the view's getContext().
		 */
		public void directStreetview(){
			String latitude = String.valueOf(position.getLatitude());
			String longitude = String.valueOf(position.getLongitude());
			
			String uriString = String.format("google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s",
					latitude, longitude, "0", "0", "1.0", "20");
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uriString));
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				// if Street View is not available, open the Play Store
				Uri marketUri = Uri.parse("market://details?id=com.google.android.street");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				try {
					context.startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					CLogger.getInstance(context).logError("Exception caught", e);
				}
			}
		}
		
        public void toast(String part){
               Toast.makeText(context, part, Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * The null check makes a second run harmless, which happens when both the callback and the
	 * two-second timeout fire.
	 */
	public final Runnable doLongPress = new Runnable() {
		@Override
		public void run() {
			if (progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	public CtrlMapPositionBalloon(Context context) {
		super(context);
		try {
			this.context = context;
			LayoutInflater layoutInflater;		
			// The sides get 10 raw pixels, while the bottom gets 5.33 density-independent units:
			// at density 2.0 that is (int)10.66 = 10 pixels, and at 1.5 it is (int)7.995 = 7.
			setPadding(10, 0, 10, (int)(5.33 * getResources().getDisplayMetrics().density));
			layout = new LinearLayout(context);
			layout.setVisibility(VISIBLE);
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a root given, inflate attaches the content to layout and returns that root, so
			// layoutView is layout itself and the click listener below covers the whole balloon.
			View layoutView = layoutInflater.inflate(R.layout.control_map_position_balloon, layout);
			layoutFirst = (LinearLayout) layoutView.findViewById(R.id.control_map_position_balloon_center);
			layoutSecond = (LinearLayout) layoutView.findViewById(R.id.control_map_position_balloon_center_2);
			tvAddress = (TextView) layoutView.findViewById(R.id.control_map_position_balloon_center_address);
			viewStreetView = layoutView.findViewById(R.id.control_map_position_balloon_center_2_street_view);
			viewStreetView.setOnClickListener(viewStreetViewOnClick);
			viewBack = layoutView.findViewById(R.id.control_map_position_balloon_center_2_back_view);
			// viewBackOnClick is declared further down, but field initializers run before the
			// constructor body, so it is already set here.
			viewBack.setOnClickListener(viewBackOnClick);
			
			layoutView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// From the address side the first half turns from 0 to 90; from the control
					// side it turns from 360 to 270. Both end edge-on, so SwapViews changes sides
					// while the content is not visible.
					if(layoutFirst.getVisibility()== View.VISIBLE) //clicking on address --> appears back view
						applyRotation(false, 0, 90);
					else //clicking backview --> back to address view
						applyRotation(true, 360, 270);
				}
			});
	
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);  
			layoutParams.gravity = Gravity.NO_GRAVITY;
			addView(layout, layoutParams);
			// The control side starts gone so the balloon opens on the address.
			layoutSecond.setVisibility(View.GONE);
			viewContainer = (ViewGroup) layoutView.findViewById(R.id.control_map_position_balloon_frame);
			
		}
		catch(Exception ex){
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName()); 
		}
	}
	
	/**
	 * Both of these use only the inner layout's visibility, not this FrameLayout's own, and
	 * SetPositionData makes it visible again.
	 */
	public boolean IsShowed(){
		return (layout.getVisibility() == View.VISIBLE);
	}
	
	public void Hide(){
		layout.setVisibility(View.GONE);
	}
	
	/** * Setup a new 3D rotation on the container view.
	 *  * 
	 * @param gotoFirst 
	 *            whether the address view is shown once the rotation ends 	 
	 *@param start 
	 *            the start angle at which the rotation must begin 	 
	 *@param end 
	  *           the end angle of the rotation 	 */  
	private void applyRotation(boolean gotoFirst, float start, float end) 
	{
		try
		{
			// Find the center of the container 
			final float centerX = viewContainer.getWidth() / 2.0f;
			final float centerY = viewContainer.getHeight() / 2.0f;
			// Create a new 3D rotation with the supplied parameter
			// The animation listener is used to trigger the next animation
			final Rotate3dAnimation rotation = 
					new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true, context);
			// Each half lasts 400 ms, and setFillAfter keeps the end angle applied until SwapViews
			// starts the second half.
			rotation.setDuration(400);  
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			rotation.setAnimationListener(new DisplayNextView(gotoFirst));
			viewContainer.startAnimation(rotation);
		}
		catch(Exception ex){
			CLogger.getInstance(
					this.getContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(
					this.getContext(), true, this.getClass().getName()); 
		}
	}
	private final class DisplayNextView implements Animation.AnimationListener 
	{ 
		private final boolean show; 
		private DisplayNextView(boolean show) 
		{ 
			this.show = show;
		} 
		public void onAnimationStart(Animation animation) 
		{ 
		} 
		/**
		 * Posting to the container runs the swap after the current animation callback returns, not
		 * inside it.
		 */
		public void onAnimationEnd(Animation animation) 
		{ 
			// The animation ended, so post a runnable
			// that will swap the visibiltyof the views
			// and start the second part of the animation
			viewContainer.post(new SwapViews(show)); 
		}
		public void onAnimationRepeat(Animation animation) 
		{ 
		} 
	} 
	private final class SwapViews implements Runnable 
	{ 
		private final boolean show; 
		public SwapViews(boolean show) 
		{ 
			this.show = show; 
		} 
		public void run() 
		{
			try
			{
				Rotate3dAnimation rotation;
				// Find the center of the container 
				final float centerX = viewContainer.getWidth() / 2.0f;
				final float centerY = viewContainer.getHeight() / 2.0f;
				// show false means go to the control side. That side resumes at 270, edge-on like
				// 90, and turns on to 360, which lies flat like 0; the other branch resumes at 90
				// and ends at 0. Each branch first starts a zero-length turn at the edge-on angle,
				// then the 400 ms turn.
				if(!show) 
				{
					layoutFirst.setVisibility(View.GONE);
					layoutSecond.setVisibility(View.VISIBLE); 
					layoutSecond.requestFocus(); 
					Rotate3dAnimation r = new Rotate3dAnimation(90, 270, centerX, centerY, 310.0f, false, context);
					r.setDuration(0);  
					r.setFillAfter(true);
					r.setInterpolator(new DecelerateInterpolator());
					viewContainer.startAnimation(r);
					rotation = 
							new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false, context);
				} 
				else 
				{ 
					layoutSecond.setVisibility(View.GONE);
					layoutFirst.setVisibility(View.VISIBLE); 
					layoutFirst.requestFocus();
					Rotate3dAnimation r = new Rotate3dAnimation(270, 90, centerX, centerY, 310.0f, false, context);
					r.setDuration(0);  
					r.setFillAfter(true);
					r.setInterpolator(new DecelerateInterpolator());
					viewContainer.startAnimation(r);
					rotation = 
							new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false, context);
				}
				rotation.setDuration(400);  
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());
				viewContainer.startAnimation(rotation);
			}catch(Exception ex){
				CLogger.getInstance(
						CtrlMapPositionBalloon.this.getContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(
						CtrlMapPositionBalloon.this.getContext(), true, this.getClass().getName()); 
			} 
		} 
	} 

	public void SetPositionData(CPosition currentPosition)
	{
		try
		{
			//set position data
			this.position = currentPosition;
			layout.setVisibility(View.VISIBLE);
			// A null or empty address shows the resolving text and starts a background lookup; any
			// other address is shown at once.
			if((currentPosition.getAddress() == null) || (currentPosition.getAddress().equals(""))){
				tvAddress.setText(context.getString(R.string.address_resolving));
				new ResolvePositionAddressTask().execute(currentPosition);
			}else{
				tvAddress.setText(currentPosition.getAddress());
			}
		}
		catch(Exception ex){
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, this.getClass().getName()); 
		}	
	}
	
	/**
	 * Resolves each given position off the UI thread and returns nothing, so onPostExecute reads
	 * the address back from the position field.
	 */
	private class ResolvePositionAddressTask extends AsyncTask<CPosition, Void, Void> {

		@Override
		protected Void doInBackground(CPosition... params) {
			for (CPosition p : params) {				
				CDataManager.getInstance(context).resolvePositionAddress(context, p);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// This reads whatever position is current when the task ends, which may be a later one
			// set by another SetPositionData call; a null address shows as empty text.
			if(CtrlMapPositionBalloon.this.position != null)
				tvAddress.setText(CtrlMapPositionBalloon.this.position.getAddress() == null ? "" : CtrlMapPositionBalloon.this.position.getAddress());
		}
	}
	
    /**
     * The dedicated back control always flips to the address side with the same 360-to-270 first
     * half that a tap on the control side uses.
     */
    private View.OnClickListener viewBackOnClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
              	applyRotation(true, 360, 270);
        }
	};
}

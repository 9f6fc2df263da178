/*
 * Shows a map balloon for one point of interest with a front face (name and address) and a back
 * face (Street View action and a back button), flipping between them with a two-stage 3D rotation.
 * A tap on the content or the back button calls applyRotation, which turns the container a quarter
 * turn; its listener then posts SwapViews, which swaps the faces and finishes the turn. The Street
 * View action loads a hidden WebView whose script answers through the JavascriptCheck bridge, and
 * that answer opens the Street View intent or shows a toast. SetPOIData must run before Street
 * View is used, since the check page and the intents read the stored poi.
 */
package com.briratro.android.ui.control;

import java.util.Locale;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.briratro.android.data.model.CPoi;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.animation.Rotate3dAnimation;
import com.briratro.android.utility.logging.CLogger;

public class CtrlMapPOIBalloon extends FrameLayout {

	public CtrlMapPOIBalloon(Context context) {
		super(context);

		try {
			this.context = context;

			// Side padding is in raw pixels, while bottom padding is scaled by density: at density
			// 2.0 it is 16 px.
			int paddingLeft = 10;
			int paddingRight = 10;
			int paddingBottom = (int) (8 * getResources().getDisplayMetrics().density);
			setPadding(paddingLeft, 0, paddingRight, paddingBottom);

			layout = new LinearLayout(context);
			layout.setVisibility(View.VISIBLE);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a non-null root, inflate attaches the layout to that root and returns the root,
			// so contentView is the same view as layout.
			View contentView = inflater.inflate(
					R.layout.control_map_poi_balloon, layout);

			layoutFirst = (LinearLayout) contentView
					.findViewById(R.id.control_map_poi_balloon_center);
			layoutSecond = (LinearLayout) contentView
					.findViewById(R.id.control_map_poi_balloon_center_2);

			this.tvLabel = (TextView) contentView
					.findViewById(R.id.control_map_poi_balloon_center_label);
			this.tvAddress = (TextView) contentView
					.findViewById(R.id.control_map_poi_balloon_center_address);

			this.viewStreetView = contentView
					.findViewById(R.id.control_map_poi_balloon_center_2_street_view);
			this.viewStreetView
					.setOnClickListener(this.viewStreetViewOnClick);

			this.viewBack = contentView
					.findViewById(R.id.control_map_poi_balloon_center_2_back_view);
			this.viewBack.setOnClickListener(this.viewBackOnClick);

			// Picks the flip direction from the front face: if it is visible, turn 0 to 90 and
			// swap to the back; otherwise turn 360 to 270 and swap to the front.
			contentView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (layoutFirst.getVisibility() == View.VISIBLE) {
						applyRotation(false, 0, 90);
					} else {
						applyRotation(true, 360, 270);
					}
				}
			});

			FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			centerParams.gravity = Gravity.NO_GRAVITY;
			addView(layout, centerParams);

			// The back face starts hidden, so the balloon first shows the front face.
			layoutSecond.setVisibility(View.GONE);

			this.viewContainer = (ViewGroup) contentView
					.findViewById(R.id.control_map_poi_balloon_frame);
		} catch (Exception ex) {
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils
					.sendExceptionBroadcast(context, true, this.getClass().getName());
		}
	}

	private View.OnClickListener viewStreetViewOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// A dialog is created only when none is held, so repeated taps do not stack dialogs.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(context, "", context
						.getString(R.string.alert_dialog_progressing), true,
						false);
			}

			try {
				// The WebView is built once and kept GONE; it only runs the check script and is
				// never shown.
				if (webView == null) {
					webView = new WebView(context);
					layout.addView(webView);
					webView.setVisibility(View.GONE);
				}

				webView.getSettings().setJavaScriptEnabled(true);
				// The page script calls Android.hasStreetview, so the bridge must be registered
				// under exactly this name.
				webView.addJavascriptInterface(new JavascriptCheck(context),
						"Android");

				CDataManager dataManager = CDataManager.getInstance(context);
				String gmapsAPIScript = dataManager.getStreetViewScript(context);

				// A null script is reported to the user as a network error, and no check page is
				// loaded.
				if (gmapsAPIScript != null) {
					String checkPageFormat = "<html>\n" + "\t<head>\n"
							+ "\t\t<script>%s</script>\n" + "\t</head>\n"
							+ "\t<body>\n"
							+ "\t<script type=\"text/javascript\">\n"
							+ "\t\tvar testPoint = new GLatLng(%f, %f);\n"
							+ "\t\tvar svClient = new GStreetviewClient();\n"
							+ "\t\tsvClient.getNearestPanoramaLatLng(testPoint, function (nearest) {\n"
							+ "\t\t\tif ((nearest !== null) && (testPoint.distanceFrom(nearest) <= 100)) {\n"
							+ "\t        \tAndroid.hasStreetview(true);\n"
							+ "\t   \t\t} else {\n"
							+ "\t        \tAndroid.hasStreetview(false);\n"
							+ "\t   \t\t}\n" + "\t   \t});\n"
							+ "\t</script>\n" + "\t</body>\n" + "</html>";

					// Coordinates go into JavaScript, so they need a dot as decimal separator
					String checkPage = String.format(Locale.US, checkPageFormat,
							gmapsAPIScript, poi.getLatitude(), poi
									.getLongitude());

					webView.loadDataWithBaseURL(null, checkPage, "text/html",
							"UTF-8", null);

					// After 2 seconds doLongPress dismisses the dialog, even if the script has not
					// answered yet.
					longPressHandler.postDelayed(doLongPress, 2000);
				} else {
					Toast.makeText(
							context,
							context.getString(R.string.toast_network_error),
							Toast.LENGTH_SHORT).show();

					// The field is cleared so the next click can create a new dialog.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			} catch (Exception ex) {
				CLogger.getInstance(getContext()).logError("Exception caught", ex);
				AppUIUtils
						.sendExceptionBroadcast(getContext(), true, this.getClass()
								.getName());
			}
		}
	};

	private ProgressDialog progressDialog;
	private WebView webView;
	private Handler longPressHandler = new Handler();
	/**
	 * Dismisses and clears the dialog. It can run twice, once from the timeout and once from the
	 * script's answer; the second run finds null and does nothing.
	 */
	public final Runnable doLongPress = new Runnable() {
		public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	public class JavascriptCheck {
		private final Context context;

		public JavascriptCheck(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void hasStreetview(final boolean hasStreetview) {
			longPressHandler.post(new Runnable() {
				public void run() {
					showStreetview(hasStreetview);
				}
			});
		}

		private void showStreetview(boolean hasStreetview) {
			// The dialog is closed through the same handler before any activity or toast appears.
			longPressHandler.post(doLongPress);

			if (hasStreetview) {
				String latitude = String.valueOf(poi.getLatitude());
				String longitude = String.valueOf(poi.getLongitude());
				String pitch = "0";
				String yaw = "0";
				String zoom = "1.0";
				String mapZoom = "20";

				// With latitude 45.5 and longitude 9.2 this gives
				// "google.streetview:cbll=45.5,9.2&cbp=1,0,,0,1.0&mz=20".
				String pattern = "google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s";
				String viewStreetView = String.format(pattern, latitude,
						longitude, pitch, yaw, zoom, mapZoom);

				try {
					Intent streetView = new Intent(Intent.ACTION_VIEW, Uri
							.parse(viewStreetView));
					// ActivityNotFoundException means no app handles the URI. The code then tries
					// the market page, and if that also fails it only logs the error.
					getContext().startActivity(streetView);
				} catch (ActivityNotFoundException e) {
					// Street View app not installed, open its market page
					Uri googleMarketUri = Uri
							.parse("market://details?id=com.google.android.street");
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							googleMarketUri);
					try {
						getContext().startActivity(marketIntent);
					} catch (ActivityNotFoundException ex) {
						CLogger.getInstance(getContext()).logError("Exception caught", ex);
					}
				}
			} else {
				// Shown when the script found no panorama close enough.
				Toast toast = Toast.makeText(context, context
						.getString(R.string.toast_not_avaiable),
						Toast.LENGTH_LONG);
				toast.show();
			}
		}

		/**
		 * Builds the same Street View URI as showStreetview but skips the WebView check and the
		 * dialog. It starts the activity through the bridge's own context.
		 */
		public void directStreetview() {
			String latitude = String.valueOf(poi.getLatitude());
			String longitude = String.valueOf(poi.getLongitude());
			String pitch = "0";
			String yaw = "0";
			String zoom = "1.0";
			String mapZoom = "20";

			String pattern = "google.streetview:cbll=%s,%s&cbp=1,%s,,%s,%s&mz=%s";
			String viewStreetView = String.format(pattern, latitude, longitude,
					pitch, yaw, zoom, mapZoom);

			try {
				Intent streetView = new Intent(Intent.ACTION_VIEW, Uri
						.parse(viewStreetView));
				this.context.startActivity(streetView);
			} catch (ActivityNotFoundException e) {
				// Street View app not installed, open its market page
				Uri googleMarketUri = Uri
						.parse("market://details?id=com.google.android.street");
				Intent marketIntent = new Intent(
						Intent.ACTION_VIEW,
						googleMarketUri);
				try {
					this.context.startActivity(marketIntent);
				} catch (ActivityNotFoundException ex) {
					CLogger.getInstance(this.context).logError("Exception caught", ex);
				}
			}
		}

		public void toast(String string) {
			Toast toast = Toast.makeText(this.context, string,
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private OnClickListener viewBackOnClick = new OnClickListener() {
		public void onClick(View v) {
			// The back button always flips to the front face.
			applyRotation(true, 360, 270);
		}
	};

	/**
	 * Reports only the visibility of the root layout: Hide makes it GONE, and SetPOIData makes it
	 * VISIBLE again.
	 */
	public boolean IsShowed() {
		return layout.getVisibility() == View.VISIBLE;
	}

	public void Hide() {
		layout.setVisibility(View.GONE);
	}

	/**
	 * Stores the poi for the check page and the intents, then shows the balloon; a null poi throws
	 * at getName and is only logged.
	 */
	public void SetPOIData(CPoi poi) {
		try {
			this.poi = poi;

			layout.setVisibility(View.VISIBLE);
			this.tvLabel.setText(poi.getName());
			this.tvAddress.setText(poi.getAddress());
		} catch (Exception ex) {
			CLogger.getInstance(this.context).logError("Exception caught", ex);
			AppUIUtils
					.sendExceptionBroadcast(this.context, true, this.getClass().getName());
		}
	}

	private void applyRotation(boolean show, float start, float end) {
		try {
			// Find the center of the container and give the rotation
			// the nice 3D effects
			final float centerX = viewContainer.getWidth() / 2.0f;
			final float centerY = viewContainer.getHeight() / 2.0f;

			// This is the first half of the flip. It runs for 400 ms with acceleration, and
			// setFillAfter keeps the container edge-on until SwapViews starts the next animation.
			final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
					centerX, centerY, 310.0f, true, this.context);
			rotation.setDuration(400);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new AccelerateInterpolator());
			// The show flag is passed on, so SwapViews knows which face to reveal.
			rotation.setAnimationListener(new DisplayNextView(show));

			viewContainer.startAnimation(rotation);
		} catch (Exception ex) {
			CLogger.getInstance(getContext()).logError("Exception caught", ex);
			AppUIUtils
					.sendExceptionBroadcast(getContext(), true, this.getClass()
							.getName());
		}
	}

	private final class DisplayNextView implements Animation.AnimationListener {

		private final boolean show;

		private DisplayNextView(boolean show) {
			this.show = show;
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			// Posting defers the swap until the animation callback has returned.
			viewContainer.post(new SwapViews(show));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {

		private final boolean show;

		public SwapViews(boolean show) {
			this.show = show;
		}

		public void run() {
			try {
				final float centerX = viewContainer.getWidth() / 2.0f;
				final float centerY = viewContainer.getHeight() / 2.0f;
				Rotate3dAnimation rotation;

				// Toward the front, a zero-length jump from 270 to 90 is followed by a turn from
				// 90 to 0. Toward the back, the jump is from 90 to 270, followed by a turn from
				// 270 to 360. Either way the new face ends turned toward the viewer.
				if (show) {
					layoutSecond.setVisibility(View.GONE);
					layoutFirst.setVisibility(View.VISIBLE);
					layoutFirst.requestFocus();

					rotation = new Rotate3dAnimation(270, 90, centerX, centerY,
							310.0f, false, context);
					rotation.setDuration(0);
					rotation.setFillAfter(true);
					rotation.setInterpolator(new DecelerateInterpolator());

					viewContainer.startAnimation(rotation);

					rotation = new Rotate3dAnimation(90, 0, centerX, centerY,
							310.0f, false, context);
				} else {
					layoutFirst.setVisibility(View.GONE);
					layoutSecond.setVisibility(View.VISIBLE);
					layoutSecond.requestFocus();

					rotation = new Rotate3dAnimation(90, 270, centerX, centerY,
							310.0f, false, context);
					rotation.setDuration(0);
					rotation.setFillAfter(true);
					rotation.setInterpolator(new DecelerateInterpolator());

					viewContainer.startAnimation(rotation);

					rotation = new Rotate3dAnimation(270, 360, centerX,
							centerY, 310.0f, false, context);
				}

				// This second half also lasts 400 ms but decelerates, mirroring the accelerating
				// first half.
				rotation.setDuration(400);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());

				viewContainer.startAnimation(rotation);
			} catch (Exception ex) {
				CLogger.getInstance(getContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getContext(), true, this.getClass()
						.getName());
			}
		}
	}

	/**
	 * Saved in the constructor and used by dialogs, toasts and the animations.
	 */
	private Context context;
	private LinearLayout layout;
	private TextView tvLabel;
	private TextView tvAddress;
	private View viewStreetView;
	private ViewGroup viewContainer;
	private View viewBack;
	private LinearLayout layoutFirst;
	private LinearLayout layoutSecond;
	/**
	 * Null until SetPOIData is called. The Street View check and both intent builders dereference
	 * it.
	 */
	private CPoi poi;
}

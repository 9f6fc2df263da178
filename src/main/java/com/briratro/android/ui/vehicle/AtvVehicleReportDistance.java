package com.briratro.android.ui.vehicle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleReport;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.control.CtrlPie;
import com.briratro.android.ui.control.CtrlPieItem;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the distance report for the first selected vehicle: a two-slice pie of the allowed versus
 * the excess distance against the company's daily mileage limit, and an HTML summary built from a
 * string template.
 */
public class AtvVehicleReportDistance extends FmAbstractActivity {
	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_distance);

			dataManager = CDataManager.getInstance(getApplicationContext());

			// When data is not loaded, the login screen is started and this screen is finished
			// without running the checks below.
			if (((AppUIShareData) getApplication()).isDataLoaded() == false) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			if (((AppUIShareData) getApplication()).getVehicleReport() == null
					|| ((AppUIShareData) getApplication()).getSelectedVehicles().size() == 0
					|| dataManager.getCompanyParameters() == null) {
				// nothing to deal with. Just return
				finish();
				return;
			}

			// only one vehicle
			CVehicle vehicle = ((AppUIShareData) getApplication()).getSelectedVehicles().get(0);
			CVehicleReport vehicleReport = ((AppUIShareData) getApplication()).getVehicleReport();

			LinearLayout llDistanceImage = (LinearLayout) findViewById(R.id.page_vehicle_report_distance_image);
			List<CtrlPieItem> distancePieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem distancePieItem1 = new CtrlPieItem();
			distancePieItem1.Color = Color.rgb(153, 204, 0); // allowed distance
			distancePieItems.add(distancePieItem1);
			CtrlPieItem distancePieItem2 = new CtrlPieItem();
			distancePieItem2.Color = Color.rgb(255, 0, 0); // excess distance
			distancePieItems.add(distancePieItem2);

			// The vehicle's share is the filled part of the pie; the two slices split it into
			// allowed and excess.
			float pieSize = 1f * vehicleReport.DistanceTravelled.DistanceTravelledPercent;
			int distance = vehicleReport.DistanceTravelled.DistanceTravelled;
			// With the mileage check off there is no limit, so no distance counts as excess.
			float allow = dataManager.getCompanyParameters().isDistanceTravelledEnabled() ? dataManager
					.getCompanyParameters().ExcessiveDailyMileage : (float) Integer.MAX_VALUE;
			// Negative while the distance is within the limit; the summary clamps it to 0.
			float excess = distance - allow;

			// A zero distance gives two empty slices and skips the division below.
			if (distance == 0) {
				((TextView) findViewById(R.id.page_vehicle_report_distance_allow)).setText(AppUIUtils.distanceToString(this, 0f));
				((TextView) findViewById(R.id.page_vehicle_report_distance_excess)).setText(AppUIUtils.distanceToString(this, 0f));
				distancePieItem1.Percent = 0f;
				distancePieItem2.Percent = 0f;
			} else if (allow < distance) {
				((TextView) findViewById(R.id.page_vehicle_report_distance_allow)).setText(AppUIUtils.distanceToString(this, allow));
				((TextView) findViewById(R.id.page_vehicle_report_distance_excess)).setText(AppUIUtils.distanceToString(this, excess));
				// Example: 200 km with a 150 km limit and pieSize 0.4 gives red 0.1 and green 0.3.
				distancePieItem2.Percent = (1f * excess / distance) * pieSize;
				distancePieItem1.Percent = pieSize - distancePieItem2.Percent;
			} else {
				((TextView) findViewById(R.id.page_vehicle_report_distance_allow)).setText(AppUIUtils.distanceToString(this, distance));
				((TextView) findViewById(R.id.page_vehicle_report_distance_excess)).setText(AppUIUtils.distanceToString(this, 0f));
				distancePieItem1.Percent = pieSize;
				distancePieItem2.Percent = 0f;
			}

			CtrlPie distancePie = new CtrlPie(this, distancePieItems, false);
			llDistanceImage.addView(distancePie);

			String distanceSummary;

			if (dataManager.getCompanyParameters().isDistanceTravelledEnabled()) {
				distanceSummary = getString(R.string.page_vehicle_report_distance_summary_on);
				// The template marks placeholders with square brackets; they become angle brackets
				// before the substitutions and Html.fromHtml.
				distanceSummary = distanceSummary.replace('[', '<').replace(']', '>');
				distanceSummary = distanceSummary.replace("<VEHICLE>", vehicle.getLabel());
				distanceSummary = distanceSummary.replace("<DISTANCE>", AppUIUtils.distanceToString(this, distance));
				distanceSummary = distanceSummary.replace("<DISTANCEALLOW>", AppUIUtils.distanceToString(this, allow));
				distanceSummary = distanceSummary.replace("<DISTANCEEXCESS>",
						AppUIUtils.distanceToString(this, excess > 0 ? excess : 0f));
				distanceSummary = distanceSummary.replace("<COMPANYNAME>", dataManager.getUser().getName());
			} else {
				distanceSummary = getString(R.string.page_vehicle_report_distance_summary_off);
				distanceSummary = distanceSummary.replace('[', '<').replace(']', '>');
				distanceSummary = distanceSummary.replace("<VEHICLE>", vehicle.getLabel());
				distanceSummary = distanceSummary.replace("<DISTANCE>", AppUIUtils.distanceToString(this, distance));
			}

			((TextView) findViewById(R.id.page_vehicle_report_distance_text)).setText(Html.fromHtml(distanceSummary));
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
}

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
 * Shows the average speed report for the first selected vehicle: a two-slice pie splitting the
 * vehicle's share at the company's average speed limit, and an HTML summary built from a string
 * template.
 */
public class AtvVehicleReportAverageSpeed extends FmAbstractActivity {
	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_averagespeed);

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

			LinearLayout llAverageSpeedImage = (LinearLayout) findViewById(R.id.page_vehicle_report_averagespeed_image);
			List<CtrlPieItem> averageSpeedPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem averageSpeedPieItem1 = new CtrlPieItem();
			averageSpeedPieItem1.Color = Color.rgb(153, 204, 0); // up to the limit
			averageSpeedPieItems.add(averageSpeedPieItem1);
			CtrlPieItem averageSpeedPieItem2 = new CtrlPieItem();
			averageSpeedPieItem2.Color = Color.rgb(255, 0, 0); // above the limit
			averageSpeedPieItems.add(averageSpeedPieItem2);

			float pieSize = 1f * vehicleReport.AverageSpeed.AverageSpeedPercent;
			float averageSpeed = vehicleReport.AverageSpeed.AverageSpeed;
			// With the average speed check off there is no limit, so nothing counts as excess.
			float allow = dataManager.getCompanyParameters().isAverageSpeedEnabled() ? dataManager
					.getCompanyParameters().ExcessiveAverageSpeed : (float) Integer.MAX_VALUE;

			// Same split as the scorecard bar: a speed at or above the limit is split into the
			// limit (green) and the rest (red). Example: limit 60, average 80 and pieSize 0.4 give
			// green 0.3 and red 0.1.
			if (averageSpeed > 0 && averageSpeed >= allow) {
				averageSpeedPieItem1.Percent = (1f * allow / averageSpeed) * pieSize;
				averageSpeedPieItem2.Percent = pieSize - averageSpeedPieItem1.Percent;
			} else if (averageSpeed > 0) {
				averageSpeedPieItem1.Percent = pieSize;
				averageSpeedPieItem2.Percent = 0f;
			} else {
				averageSpeedPieItem1.Percent = 0f;
				averageSpeedPieItem2.Percent = 0f;
			}

			CtrlPie averageSpeedPie = new CtrlPie(this, averageSpeedPieItems, false);
			llAverageSpeedImage.addView(averageSpeedPie);

			String averageSpeedSummary;

			if (dataManager.getCompanyParameters().isAverageSpeedEnabled()) {
				averageSpeedSummary = getString(R.string.page_vehicle_report_average_speed_summary_on);
				// The template marks placeholders with square brackets; they become angle brackets
				// before the substitutions and Html.fromHtml.
				averageSpeedSummary = averageSpeedSummary.replace('[', '<').replace(']', '>');
				averageSpeedSummary = averageSpeedSummary.replace("<VEHICLE>", vehicle.getLabel());
				averageSpeedSummary = averageSpeedSummary.replace("<AVERAGESPEED>",
						AppUIUtils.speedToString(this, averageSpeed));
				averageSpeedSummary = averageSpeedSummary.replace("<AVERAGESPEEDALLOW>",
						AppUIUtils.speedToString(this, allow));
				averageSpeedSummary = averageSpeedSummary.replace("<COMPANYNAME>", dataManager.getUser().getName());
			} else {
				averageSpeedSummary = getString(R.string.page_vehicle_report_average_speed_summary_off);
				averageSpeedSummary = averageSpeedSummary.replace('[', '<').replace(']', '>');
				averageSpeedSummary = averageSpeedSummary.replace("<VEHICLE>", vehicle.getLabel());
				averageSpeedSummary = averageSpeedSummary.replace("<AVERAGESPEED>",
						AppUIUtils.speedToString(this, averageSpeed));
			}

			((TextView) findViewById(R.id.page_vehicle_report_averagespeed_text)).setText(Html
					.fromHtml(averageSpeedSummary));
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
}

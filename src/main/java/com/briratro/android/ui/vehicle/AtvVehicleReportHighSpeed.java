/*
 * Shows a vehicle's high-speed report. It reads the shared report and the first selected vehicle
 * from the application object, draws a three-slice pie from the three high-speed counts, writes
 * the counts and the threshold texts into labels and fills an HTML summary template. The company
 * parameter SpeedThresholds decides whether high-speed or low-speed threshold texts are used. All
 * work happens in onCreate, which redirects to login when data is not loaded and finishes early
 * when the report, the vehicle selection or the company parameters are missing.
 */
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
 * The High Speed screen for a vehicle.
 */
public class AtvVehicleReportHighSpeed extends FmAbstractActivity {
	/**
	 * Set in onCreate before the checks, because the early-exit test below reads the company
	 * parameters from it.
	 */
	private CDataManager dataManager = null;

	/**
	 * Builds the whole screen once, at creation, from the shared report; the early returns keep
	 * any pie or label from being built without data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			dataManager = CDataManager.getInstance(getApplicationContext());

			// The title feature is requested before setContentView, as Android requires for window
			// features.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_highspeed);

			// When data is not loaded, the login screen is started and this screen is finished
			// without running the checks below.
			if (((AppUIShareData) getApplication()).isDataLoaded() == false) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// A missing company parameters object also ends the screen here, because
			// SpeedThresholds is read from it further down.
			if (((AppUIShareData) getApplication()).getVehicleReport() == null
					|| ((AppUIShareData) getApplication()).getSelectedVehicles()
							.size() == 0
					|| dataManager.getCompanyParameters() == null) {
				// nothing to deal with. Just return
				finish();
				return;
			}

			// only one vehicle
			CVehicle vehicle = ((AppUIShareData) getApplication()).getSelectedVehicles()
					.get(0);
			// Only the first selected vehicle is reported, even when more are selected.
			CVehicleReport vehicleReport = ((AppUIShareData) getApplication()).getVehicleReport();

			// initialize UI
			LinearLayout llHighSpeedImage = (LinearLayout) findViewById(R.id.page_vehicle_report_highspeed_image);
			// There are three slices, in the same order as HighSpeedCount1 to 3 and the three
			// count labels.
			List<CtrlPieItem> highSpeedPieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem highSpeedPieItem1 = new CtrlPieItem();
			highSpeedPieItem1.Color = Color.rgb(255, 204, 0);
			highSpeedPieItems.add(highSpeedPieItem1);
			CtrlPieItem highSpeedPieItem2 = new CtrlPieItem();
			highSpeedPieItem2.Color = Color.rgb(255, 153, 0);
			highSpeedPieItems.add(highSpeedPieItem2);
			CtrlPieItem highSpeedPieItem3 = new CtrlPieItem();
			highSpeedPieItem3.Color = Color.rgb(255, 0, 0);
			highSpeedPieItems.add(highSpeedPieItem3);

			// This total is both the divisor for the slice fractions and the value of the
			// total-count placeholder in the summary.
			int totalHighSpeedCount = vehicleReport.HighSpeed.HighSpeedCount1
					+ vehicleReport.HighSpeed.HighSpeedCount2
					+ vehicleReport.HighSpeed.HighSpeedCount3;

			// With no events, the code avoids dividing by zero by giving the third slice the whole
			// pie and setting its color to -1, which as an Android color int is opaque white.
			if (totalHighSpeedCount == 0) {
				highSpeedPieItem1.Percent = 0f;
				highSpeedPieItem2.Percent = 0f;
				highSpeedPieItem3.Percent = 1f;
				highSpeedPieItem3.Color = -1;
			}
			else{
				// Slices here are fractions of 1, not percents; for example, counts 2, 3 and 5
				// give a total of 10 and fractions 0.2, 0.3 and 0.5.
				highSpeedPieItem1.Percent = (1f * vehicleReport.HighSpeed.HighSpeedCount1)
						/ totalHighSpeedCount;
				highSpeedPieItem2.Percent = (1f * vehicleReport.HighSpeed.HighSpeedCount2)
						/ totalHighSpeedCount;
				// The third slice is the remainder rather than its own division, so the three
				// slices together always cover the whole pie.
				highSpeedPieItem3.Percent = 1f - highSpeedPieItem1.Percent
						- highSpeedPieItem2.Percent;
			}

			CtrlPie highSpeedPie = new CtrlPie(this, highSpeedPieItems, false);
			llHighSpeedImage.addView(highSpeedPie);

			((TextView) findViewById(R.id.page_vehicle_report_highspeed1))
					.setText(String
							.valueOf(vehicleReport.HighSpeed.HighSpeedCount1));
			((TextView) findViewById(R.id.page_vehicle_report_highspeed2))
					.setText(String
							.valueOf(vehicleReport.HighSpeed.HighSpeedCount2));
			((TextView) findViewById(R.id.page_vehicle_report_highspeed3))
					.setText(String
							.valueOf(vehicleReport.HighSpeed.HighSpeedCount3));

			// Every branch below fills the same template with the same count placeholders; they
			// differ only in which threshold texts are used and whether the three threshold labels
			// are set.
			String highSpeedSummary;

			// A value of 1 uses the high-speed threshold texts for both the labels and the
			// summary.
			if (dataManager.getCompanyParameters().SpeedThresholds == 1) {
				((TextView) findViewById(R.id.page_vehicle_report_highspeed_threshold1))
						.setText(AppUIUtils.getHighSpeedThreshold1(getApplicationContext()));
				((TextView) findViewById(R.id.page_vehicle_report_highspeed_threshold2))
						.setText(AppUIUtils.getHighSpeedThreshold2(getApplicationContext()));
				((TextView) findViewById(R.id.page_vehicle_report_highspeed_threshold3))
						.setText(AppUIUtils.getHighSpeedThreshold3(getApplicationContext()));

				highSpeedSummary = getString(R.string.page_vehicle_report_high_speed_summary);
				// Placeholders are searched in angle-bracket form, so brackets in the template are
				// swapped first; any remaining tags are rendered by Html.fromHtml.
				highSpeedSummary = highSpeedSummary.replace('[', '<').replace(
						']', '>');
				highSpeedSummary = highSpeedSummary.replace("<VEHICLE>",
						vehicle.getLabel());
				highSpeedSummary = highSpeedSummary.replace(
						"<TOTALSPEEDCOUNT>",
						String.valueOf(totalHighSpeedCount));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT1>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount1));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD1>",
								AppUIUtils.getHighSpeedThreshold1(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT2>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount2));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD2>",
								AppUIUtils.getHighSpeedThreshold2(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT3>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount3));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD3>",
								AppUIUtils.getHighSpeedThreshold3(getApplicationContext()));
				// The company placeholder is filled from the current user's name.
				highSpeedSummary = highSpeedSummary.replace("<COMPANYNAME>",
						dataManager.getUser().getName());

				((TextView) findViewById(R.id.page_vehicle_report_highspeed_text))
						.setText(Html.fromHtml(highSpeedSummary));
			}
			else if (dataManager.getCompanyParameters().SpeedThresholds == 0) {
				((TextView) findViewById(R.id.page_vehicle_report_highspeed_threshold1))
						.setText(AppUIUtils.getLowSpeedThreshold1(getApplicationContext()));
				((TextView) findViewById(R.id.page_vehicle_report_highspeed_threshold2))
						.setText(AppUIUtils.getLowSpeedThreshold2(getApplicationContext()));
				((TextView) findViewById(R.id.page_vehicle_report_highspeed_threshold3))
						.setText(AppUIUtils.getLowSpeedThreshold3(getApplicationContext()));

				// With SpeedThresholds 0, the low-speed threshold texts already placed in the
				// three labels also fill the summary.
				highSpeedSummary = getString(R.string.page_vehicle_report_high_speed_summary);
				highSpeedSummary = highSpeedSummary.replace('[', '<').replace(
						']', '>');
				highSpeedSummary = highSpeedSummary.replace("<VEHICLE>",
						vehicle.getLabel());
				highSpeedSummary = highSpeedSummary.replace(
						"<TOTALSPEEDCOUNT>",
						String.valueOf(totalHighSpeedCount));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT1>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount1));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD1>",
								AppUIUtils.getLowSpeedThreshold1(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT2>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount2));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD2>",
								AppUIUtils.getLowSpeedThreshold2(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT3>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount3));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD3>",
								AppUIUtils.getLowSpeedThreshold3(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace("<COMPANYNAME>",
						dataManager.getUser().getName());

				((TextView) findViewById(R.id.page_vehicle_report_highspeed_text))
						.setText(Html.fromHtml(highSpeedSummary));
			}
			else {
				// Any other SpeedThresholds value uses the high-speed threshold texts in the
				// summary only and leaves the three threshold labels unset.
				highSpeedSummary = getString(R.string.page_vehicle_report_high_speed_summary);
				highSpeedSummary = highSpeedSummary.replace('[', '<').replace(
						']', '>');
				highSpeedSummary = highSpeedSummary.replace("<VEHICLE>",
						vehicle.getLabel());
				highSpeedSummary = highSpeedSummary.replace(
						"<TOTALSPEEDCOUNT>",
						String.valueOf(totalHighSpeedCount));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT1>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount1));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD1>",
								AppUIUtils.getHighSpeedThreshold1(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT2>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount2));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD2>",
								AppUIUtils.getHighSpeedThreshold2(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace(
						"<SPEEDCOUNT3>",
						String.valueOf(vehicleReport.HighSpeed.HighSpeedCount3));
				highSpeedSummary = highSpeedSummary
						.replace("<SPEEDTHRESHOLD3>",
								AppUIUtils.getHighSpeedThreshold3(getApplicationContext()));
				highSpeedSummary = highSpeedSummary.replace("<COMPANYNAME>",
						dataManager.getUser().getName());

				((TextView) findViewById(R.id.page_vehicle_report_highspeed_text))
						.setText(Html.fromHtml(highSpeedSummary));
			}
		} catch (Exception ex) {
			// Exceptions from setup, such as those from report or user data, are logged and
			// broadcast with this class name; the screen stays open.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
					true, getClass().getName());
		}
	}
}

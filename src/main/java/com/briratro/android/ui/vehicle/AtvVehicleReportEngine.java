/*
 * Shows a vehicle's engine-on report. It reads the shared report and the first selected vehicle
 * from the application object, splits the engine-on period into an allowed part and an excess
 * part, draws them as a two-slice pie and fills an HTML summary. The allowance comes from the
 * company parameters, divided by 60, and is applied only when the engine-on check is enabled. All
 * work happens in onCreate: it hands over to the login screen when data is not loaded, and simply
 * finishes when there is no report or no selected vehicle.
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
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The Engine screen for a vehicle.
 */
public class AtvVehicleReportEngine extends FmAbstractActivity {
	/**
	 * Set in onCreate; it supplies the company parameters for the allowance and the user name for
	 * the summary.
	 */
	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_engine);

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

			// Both a report and at least one selected vehicle are needed, so the screen closes
			// without building any views when either is missing.
			if (((AppUIShareData) getApplication()).getVehicleReport() == null
					|| ((AppUIShareData) getApplication()).getSelectedVehicles()
							.size() == 0) {
				// nothing to deal with. Just return
				finish();
				return;
			}

			// only one vehicle
			CVehicle vehicle = ((AppUIShareData) getApplication()).getSelectedVehicles()
					.get(0);

			CVehicleReport vehicleReport = ((AppUIShareData) getApplication()).getVehicleReport();
			// initialize UI
			LinearLayout llEngineImage = (LinearLayout) findViewById(R.id.page_vehicle_report_engine_image);
			// The first slice is engine-on time within the allowance and the second is time beyond
			// it; their Percent values are set by the branches below.
			List<CtrlPieItem> enginePieItems = new ArrayList<CtrlPieItem>();
			CtrlPieItem enginePieItem1 = new CtrlPieItem();
			enginePieItem1.Color = Color.rgb(153, 204, 0);
			enginePieItems.add(enginePieItem1);
			CtrlPieItem enginePieItem2 = new CtrlPieItem();
			enginePieItem2.Color = Color.rgb(255, 0, 0);
			enginePieItems.add(enginePieItem2);

			// The pie's total size is the report's engine-on percent, so the two slices split that
			// share rather than a whole circle.
			float pieSize = 1f * vehicleReport.EngineOnOff.EngineOnPercent;
			// When the check is disabled, the allowance becomes Integer.MAX_VALUE, which is
			// 35791394 after the division below, so the excess branch is reached only for periods
			// above that.
			int allowEngineOnInSecond = dataManager.getCompanyParameters().isEngineOnEnabled() ? dataManager
					.getCompanyParameters().ExcessivedEngineOn : Integer.MAX_VALUE;
			// Integer division drops the remainder, so 900 gives 15 and 899 gives 14.
			int allowEngineOn = allowEngineOnInSecond == 0 ? 0
					: allowEngineOnInSecond / 60;
			// This is negative when the period is within the allowance; the branches below and the
			// summary clamp keep the negative value from being shown.
			int engineOnExcess = vehicleReport.EngineOnOff.EngineOnPeriod - allowEngineOn;

			// With a zero period, both labels show zero and both slices are empty.
			if (vehicleReport.EngineOnOff.EngineOnPeriod == 0) {
				((TextView) findViewById(R.id.page_vehicle_report_engine_on_allow))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(0) + "s");
				((TextView) findViewById(R.id.page_vehicle_report_engine_on_excess))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(0) + "s");
				enginePieItem1.Percent = 0f;
				enginePieItem2.Percent = 0f;
			}
			else if (allowEngineOn >= vehicleReport.EngineOnOff.EngineOnPeriod) {
				((TextView) findViewById(R.id.page_vehicle_report_engine_on_allow))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(vehicleReport.EngineOnOff.EngineOnPeriod) + "s");
				((TextView) findViewById(R.id.page_vehicle_report_engine_on_excess))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(0) + "s");
				// Within the allowance, the whole pie size goes to the first slice.
				enginePieItem1.Percent = pieSize;
				enginePieItem2.Percent = 0f;
			}
			else {
				((TextView) findViewById(R.id.page_vehicle_report_engine_on_allow))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(allowEngineOn) + "s");
				((TextView) findViewById(R.id.page_vehicle_report_engine_on_excess))
						.setText(DateUtils
								.absoluteMinutesToFormattedString(engineOnExcess) + "s");
				// The second slice takes the excess share of the pie size; for example, period 20,
				// allowance 15 and percent 40 give an excess of 5, a second slice of 5/20*40 = 10
				// and a first slice of 30.
				enginePieItem2.Percent = (1f * engineOnExcess / vehicleReport.EngineOnOff.EngineOnPeriod)
						* pieSize;
				enginePieItem1.Percent = pieSize - enginePieItem2.Percent;
			}

			CtrlPie enginePie = new CtrlPie(this, enginePieItems, false);
			llEngineImage.addView(enginePie);

			String engineSummary;

			// Only the enabled template receives the allowance, excess and company placeholders;
			// the disabled template gets just the vehicle and engine-on period.
			if (dataManager.getCompanyParameters().isEngineOnEnabled()) {
				engineSummary = getString(R.string.page_vehicle_report_engine_summary_on);
				// Placeholders are matched in angle-bracket form, so this swap must run first; it
				// also turns any other bracketed markup in the template into tags that
				// Html.fromHtml renders.
				engineSummary = engineSummary.replace('[', '<').replace(']',
						'>');
				engineSummary = engineSummary.replace("<VEHICLE>",
						vehicle.getLabel());
				engineSummary = engineSummary.replace(
						"<ENGINEON>",
						DateUtils
								.absoluteMinutesToFormattedString(vehicleReport.EngineOnOff.EngineOnPeriod));
				engineSummary = engineSummary.replace("<ENGINEONALLOW>",
						DateUtils
								.absoluteMinutesToFormattedString(allowEngineOn));
				// Clamped at zero because engineOnExcess is negative whenever the period is under
				// the allowance.
				engineSummary = engineSummary
						.replace(
								"<ENGINEONEXCESS>",
								DateUtils
										.absoluteMinutesToFormattedString(engineOnExcess > 0 ? engineOnExcess
												: 0));
				// The company placeholder is filled from the current user's name.
				engineSummary = engineSummary.replace("<COMPANYNAME>",
						dataManager.getUser().getName());
			}
			else {
				engineSummary = getString(R.string.page_vehicle_report_engine_summary_off);
				engineSummary = engineSummary.replace('[', '<').replace(']',
						'>');
				engineSummary = engineSummary.replace("<VEHICLE>",
						vehicle.getLabel());
				engineSummary = engineSummary.replace(
						"<ENGINEON>",
						DateUtils
								.absoluteMinutesToFormattedString(vehicleReport.EngineOnOff.EngineOnPeriod));
			}

			((TextView) findViewById(R.id.page_vehicle_report_engine_text))
					.setText(Html.fromHtml(engineSummary));
		} catch (Exception ex) {
			// Any exception during setup is logged and then broadcast with this class name; the
			// screen is not finished here.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
					true, getClass().getName());
		}
	}
}

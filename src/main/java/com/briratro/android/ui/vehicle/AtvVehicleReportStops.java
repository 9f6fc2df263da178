/*
 * Shows the stop-count page of a vehicle report: a two-slice pie chart of allowed versus excess
 * stops and an HTML summary. onCreate reads the report and the first selected vehicle from the
 * shared application object, and the company parameters from the data manager. It sends the user
 * to login when data isn't loaded and closes the page when any input is missing. The stop limit
 * comes from the company parameters only when that limit is enabled; otherwise it is
 * Integer.MAX_VALUE, so every stop counts as allowed.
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

import java.util.ArrayList;
import java.util.List;

public class AtvVehicleReportStops extends FmAbstractActivity{

	/**
	 * Data manager instance.
	 */
	private CDataManager dataManager = null;

	/* (non-Javadoc)
	 * @see com.briratro.android.ui.FmAbstractActivity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState){
		// Any exception in the steps below is caught at the end and only printed, so a failure
		// leaves the screen as far as it got.
		try{
			super.onCreate(savedInstanceState);

			dataManager = CDataManager.getInstance(getApplicationContext());

			// The no-title feature has to be requested before setContentView adds content, or
			// Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_report_stops);

			// Without loaded data the user is sent to the login screen and this activity ends; the
			// return skips the rest of setup.
			if(((AppUIShareData)getApplication()).isDataLoaded() == false) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// Later steps read the report, the first selected vehicle and the company parameters
			// without null checks, so the page closes if any is missing.
			if(((AppUIShareData)getApplication()).getVehicleReport() == null ||
					((AppUIShareData)getApplication()).getSelectedVehicles().size() == 0 ||
					dataManager.getCompanyParameters() == null) {
				finish();
				return;
			}

			// Get Vehicle info
			CVehicle vehicle = ((AppUIShareData)getApplication()).getSelectedVehicles().get(0);

			// Get vehicle report
			CVehicleReport vehicleReport = ((AppUIShareData)getApplication()).getVehicleReport();

			LinearLayout llStopsImage = (LinearLayout)findViewById(R.id.page_vehicle_report_stops_image);

			// Chart
			List<CtrlPieItem> stopsPieItems = new ArrayList<CtrlPieItem>();

			// Allowable stops
			CtrlPieItem stopsPieItem1 = new CtrlPieItem();
			stopsPieItem1.Color = Color.rgb(153, 204, 0);
			stopsPieItems.add(stopsPieItem1);

			// Stops excess
			CtrlPieItem stopsPieItem2 = new CtrlPieItem();
			stopsPieItem2.Color = Color.rgb(255, 0, 0);
			stopsPieItems.add(stopsPieItem2);

			// Stops percent
			float pieSize = 1.0f * vehicleReport.NoOfStops.NoOfStopsPercent;

			// When the limit is disabled, Integer.MAX_VALUE makes the allowed branch below always
			// match, and the excess comes out negative.
			int allowStops = 0;
			if(dataManager.getCompanyParameters().isNumberOfStopEnabled())
				allowStops = dataManager.getCompanyParameters().AverageNoOfStop;
			else
				allowStops = Integer.MAX_VALUE;

			// This is negative when the count is under the limit; only the last branch shows it
			// directly, and the summary clamps it to zero.
			int stopsExcess = vehicleReport.NoOfStops.NoOfStops - allowStops;

			// Stop counts
			if(vehicleReport.NoOfStops.NoOfStops == 0){
				((TextView)findViewById(R.id.page_vehicle_report_stops_allow)).setText("0");
				((TextView)findViewById(R.id.page_vehicle_report_stops_excess)).setText("0");
				stopsPieItem1.Percent = 0;
				stopsPieItem2.Percent = 0;
			}
			else if(allowStops >= vehicleReport.NoOfStops.NoOfStops){
				((TextView)findViewById(R.id.page_vehicle_report_stops_allow)).setText(String.valueOf(vehicleReport.NoOfStops.NoOfStops));
				((TextView)findViewById(R.id.page_vehicle_report_stops_excess)).setText("0");
				stopsPieItem1.Percent = pieSize;
				stopsPieItem2.Percent = 0;
			}

			else{
				((TextView)findViewById(R.id.page_vehicle_report_stops_allow)).setText(String.valueOf(allowStops));
				((TextView)findViewById(R.id.page_vehicle_report_stops_excess)).setText(String.valueOf(stopsExcess));
				// The red slice is the excess share of all stops, scaled to the report percentage;
				// e.g. 10 stops, limit 6 and percent 80 give 4/10*80 = 32 red and 80-32 = 48
				// green.
				stopsPieItem2.Percent = stopsExcess * 1.0f / vehicleReport.NoOfStops.NoOfStops * pieSize;
				stopsPieItem1.Percent = pieSize - stopsPieItem2.Percent;
			}

			// Draw chart
			CtrlPie stopsPie = new CtrlPie(this, stopsPieItems, false);
			llStopsImage.addView(stopsPie);

			// Text
			String stopsSummary;
			if(dataManager.getCompanyParameters().isNumberOfStopEnabled()){
				stopsSummary = getString(R.string.page_vehicle_report_stops_summary_on);
				// The string resource writes its placeholders in square brackets; turning them
				// into angle brackets matches the <VEHICLE>-style tokens replaced below and lets
				// Html.fromHtml read any other bracketed tags as markup.
				stopsSummary = stopsSummary.replace('[', '<');
				stopsSummary = stopsSummary.replace(']', '>');
				stopsSummary = stopsSummary.replace("<VEHICLE>", vehicle.getLabel());
				stopsSummary = stopsSummary.replace("<NUMOFSTOPS>", String.valueOf(vehicleReport.NoOfStops.NoOfStops));
				stopsSummary = stopsSummary.replace("<STOPSEXCESS>", stopsExcess > 0 ? String.valueOf(stopsExcess) : "0");
				stopsSummary = stopsSummary.replace("<STOPSALLOW>", String.valueOf(allowStops));
				// The <COMPANYNAME> token is filled from the current user's name.
				stopsSummary = stopsSummary.replace("<COMPANYNAME>", dataManager.getUser().getName());
			}
			else{
				stopsSummary = getString(R.string.page_vehicle_report_stops_summary_off);
				stopsSummary = stopsSummary.replace('[', '<');
				stopsSummary = stopsSummary.replace(']', '>');
				stopsSummary = stopsSummary.replace("<VEHICLE>", vehicle.getLabel());
				stopsSummary = stopsSummary.replace("<NUMOFSTOPS>", String.valueOf(vehicleReport.NoOfStops.NoOfStops));
			}
			((TextView)findViewById(R.id.page_vehicle_report_stops_text)).setText(Html.fromHtml(stopsSummary));
		}
		catch(Exception exp){exp.printStackTrace();}
	}
}

/*
 * Shows how one vehicle's posted-speed events split across three severity levels, as a three-slice
 * pie chart, three count labels, three threshold labels and an HTML summary. onCreate takes the
 * report and the first selected vehicle from the application object, computes each level's share
 * of the total count, adds a CtrlPie to the image container, and fills a bracket-placeholder
 * string resource. It goes to login when data is not loaded, closes when the report, the selection
 * or the company parameters are missing, and logs and broadcasts any exception.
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

public class AtvVehicleReportSpeedSeverity extends FmAbstractActivity {
	/**
	 * Assigned at the start of onCreate and used for the company-parameter check and the user name
	 * in the summary.
	 */
	private CDataManager dataManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            dataManager = CDataManager.getInstance(getApplicationContext());

            // This must stay ahead of setContentView, because Android refuses window feature
            // requests after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.page_vehicle_report_speedseverity);
            LinearLayout speedseverityImage;

            // When data is not loaded, the login screen is started and this screen is finished
            // without running the code below.
            if (!((AppUIShareData) this.getApplication()).isDataLoaded()) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                this.finish();
                return;
            }

            // finish() only marks the activity to close, so the method returns right after it.
            if (((AppUIShareData) this.getApplication()).getVehicleReport() == null ||
                    ((AppUIShareData) this.getApplication()).getSelectedVehicles().size() == 0 ||
                    dataManager.getCompanyParameters() == null) {
                this.finish();
                return;
            }

            // Only index 0 of the selection is shown; the size check above guarantees at least one
            // entry.
            CVehicle vehicle = ((AppUIShareData) this.getApplication()).getSelectedVehicles().get(0);
            CVehicleReport vehicleReport = ((AppUIShareData) this.getApplication()).getVehicleReport();

            speedseverityImage = (LinearLayout) findViewById(R.id.page_vehicle_report_speedseverity_image);

            // prepare pie data
            List<CtrlPieItem> pieItems = new ArrayList<>();

            CtrlPieItem pieItem1 = new CtrlPieItem();
            pieItem1.Color = Color.rgb(255, 204, 0); // severity level 1
            pieItems.add(pieItem1);

            CtrlPieItem pieItem2 = new CtrlPieItem();
            pieItem2.Color = Color.rgb(255, 153, 0); // severity level 2
            pieItems.add(pieItem2);

            CtrlPieItem pieItem3 = new CtrlPieItem();
            pieItem3.Color = Color.rgb(255, 0, 0);   // severity level 3
            pieItems.add(pieItem3);

            // This total is the denominator for the slice shares, and it is also printed as
            // <TOTALSPEEDCOUNT> in the summary.
            int speedCounts = vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1 +
                    vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2 +
                    vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount3;

            // With no events, dividing by the total would give NaN. Instead, the third slice takes
            // the whole pie and is recoloured white, so an empty circle is drawn.
            if (speedCounts == 0) {
                // no events: draw a full blank pie
                pieItem1.Percent = 0;
                pieItem2.Percent = 0;
                pieItem3.Percent = 1;
                pieItem3.Color = Color.WHITE;
            } else {
                pieItem1.Percent = 1.0f * vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1 / speedCounts;
                pieItem2.Percent = 1.0f * vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2 / speedCounts;
                // Level 3 takes the remainder, so the three shares always sum to 1 despite float
                // rounding. Example: counts 2, 3 and 5 give 0.2, 0.3 and 1 - 0.2 - 0.3 = 0.5.
                pieItem3.Percent = 1 - pieItem1.Percent - pieItem2.Percent;
            }

            // The pie is created only after every Percent and Color is set; slice order follows
            // the list, from level 1 to level 3.
            CtrlPie speedseverityPie = new CtrlPie(this, pieItems, false);

            speedseverityImage.addView(speedseverityPie);

            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity1)).setText(String.valueOf(vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1));
            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity2)).setText(String.valueOf(vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2));
            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity3)).setText(String.valueOf(vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount3));

            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity_threshold1)).setText(AppUIUtils.getSpeedSeverityThreshold1(getApplicationContext()));
            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity_threshold2)).setText(AppUIUtils.getSpeedSeverityThreshold2(getApplicationContext()));
            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity_threshold3)).setText(AppUIUtils.getSpeedSeverityThreshold3(getApplicationContext()));

            // The variable name says idling, but it holds the speed severity summary template.
            String idlingSummary = getString(R.string.page_vehicle_report_speed_severity_summary);

            // Brackets become angle brackets so that the <NAME> tokens match; the finished string
            // is parsed by Html.fromHtml, so any other bracketed markup turns into HTML tags.
            idlingSummary = idlingSummary.replace('[', '<').replace(']', '>');
            idlingSummary = idlingSummary.replace("<VEHICLE>", vehicle.getLabel());
            idlingSummary = idlingSummary.replace("<TOTALSPEEDCOUNT>", String.valueOf(speedCounts));
            idlingSummary = idlingSummary.replace("<SPEEDCOUNT1>", String.valueOf(vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount1));
            idlingSummary = idlingSummary.replace("<SPEEDTHRESHOLD1>", AppUIUtils.getSpeedSeverityThreshold1(getApplicationContext()));
            idlingSummary = idlingSummary.replace("<SPEEDCOUNT2>", String.valueOf(vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount2));
            idlingSummary = idlingSummary.replace("<SPEEDTHRESHOLD2>", AppUIUtils.getSpeedSeverityThreshold2(getApplicationContext()));
            idlingSummary = idlingSummary.replace("<SPEEDCOUNT3>", String.valueOf(vehicleReport.SpeedSeverityAndViolations.PostedSpeedCount3));
            idlingSummary = idlingSummary.replace("<SPEEDTHRESHOLD3>", AppUIUtils.getSpeedSeverityThreshold3(getApplicationContext()));
            // <COMPANYNAME> receives the name of the user from the data manager.
            idlingSummary = idlingSummary.replace("<COMPANYNAME>", dataManager.getUser().getName());

            ((TextView) findViewById(R.id.page_vehicle_report_speedseverity_text)).setText(Html.fromHtml(idlingSummary));

        } catch (Exception ex) {
            // An exception at any step is logged and broadcast; whatever was already drawn stays
            // on screen.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
        }
	}
}

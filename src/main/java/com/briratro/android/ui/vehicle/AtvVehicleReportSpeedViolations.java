/*
 * Shows one vehicle's speed violation count as a two-slice pie chart and an HTML summary. The
 * total is split into an allowed part and an excess part against a company parameter, and the
 * slices are scaled by the report's Percent value. onCreate reads the report and the first
 * selected vehicle from the application object, and the company parameters from CDataManager. It
 * fills the allow and excess labels, adds a CtrlPie to the image container, and builds the summary
 * from a string resource with bracketed placeholders. It redirects to login when data is not
 * loaded, closes when required data is missing, and prints any exception's stack trace.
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

public class AtvVehicleReportSpeedViolations extends FmAbstractActivity {
    /**
     * Filled from the shared CDataManager at the start of onCreate and read for the company
     * parameters and the user name.
     */
    private CDataManager dataManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            dataManager = CDataManager.getInstance(getApplicationContext());
            // Called before setContentView, as Android requires for window feature requests.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.page_vehicle_report_speedviolations);

            // When data is not loaded, the login screen is started and this screen is finished
            // without running the code below.
            if (((AppUIShareData) this.getApplication()).isDataLoaded() == false) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                this.finish();
                return;
            }

            // finish() only marks the activity to close, so the method returns right after it.
            if (((AppUIShareData) this.getApplication()).getVehicleReport() == null
                    || ((AppUIShareData) this.getApplication()).getSelectedVehicles().size() == 0
                    || dataManager.getCompanyParameters() == null) {
                this.finish();
                return;
            }

            // The report covers only the first selected vehicle; the preceding size check makes
            // index 0 valid.
            CVehicle vehicle = ((AppUIShareData) this.getApplication()).getSelectedVehicles().get(0);
            CVehicleReport vehicleReport = ((AppUIShareData) this.getApplication()).getVehicleReport();

            LinearLayout speedviolationsImage = (LinearLayout) findViewById(R.id.page_vehicle_report_speedviolations_image);

            // prepare pie data
            List<CtrlPieItem> pieItems = new ArrayList<>();

            CtrlPieItem pieItem1 = new CtrlPieItem();
            pieItem1.Color = Color.rgb(153, 204, 0); // allowed violations
            pieItems.add(pieItem1);

            CtrlPieItem pieItem2 = new CtrlPieItem();
            pieItem2.Color = Color.rgb(255, 0, 0);   // excess violations
            pieItems.add(pieItem2);

            // Multiplying by 1 keeps the value as is; the two slices are sized to sum to it rather
            // than to 1.
            float pieSize1 = 1 * vehicleReport.SpeedSeverityAndViolations.Percent;

            // If violation limits are disabled, allow stays at Integer.MAX_VALUE, so any
            // non-negative count lands in the last branch with no excess slice.
            int allow = Integer.MAX_VALUE;
            if (dataManager.getCompanyParameters().isSpeedViolationsEnabled())
                allow = dataManager.getCompanyParameters().getInrixSpeedViolations();
            // This is negative while the count is within the allowance, and the summary shows "0"
            // in that case.
            int excess = vehicleReport.SpeedSeverityAndViolations.SpeedViolations - allow;

            // A zero count sets both slices to 0 and skips the division by the count in the next
            // branch.
            if (vehicleReport.SpeedSeverityAndViolations.SpeedViolations == 0) {
                ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_allow)).setText("0");
                ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_excess)).setText("0");
                pieItem1.Percent = 0;
                pieItem2.Percent = 0;
            } else if (allow < vehicleReport.SpeedSeverityAndViolations.SpeedViolations) {
                ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_allow)).setText(String.valueOf(allow));
                ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_excess)).setText(String.valueOf(excess));
                // Example: 10 violations, allow 4 and Percent 0.8 give excess 6, an excess slice
                // of 6/10*0.8 = 0.48 and an allowed slice of 0.8 - 0.48 = 0.32.
                pieItem2.Percent = 1.0f * excess / vehicleReport.SpeedSeverityAndViolations.SpeedViolations * pieSize1;
                pieItem1.Percent = (pieSize1 - pieItem2.Percent);
            } else {
                ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_allow)).setText(String.valueOf(vehicleReport.SpeedSeverityAndViolations.SpeedViolations));
                ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_excess)).setText("0");
                pieItem1.Percent = pieSize1;
                pieItem2.Percent = 0;
            }

            // The pie is created after both slices are final, with the allowed slice first in the
            // list.
            CtrlPie speedviolationsPie = new CtrlPie(this, pieItems, false);

            speedviolationsImage.addView(speedviolationsPie);

            String speedviolationsSummary = "";
            if (dataManager.getCompanyParameters().isSpeedViolationsEnabled()) {
                speedviolationsSummary = getString(R.string.page_vehicle_report_speed_violations_summary_on);
                // Bracketed placeholders become angle-bracket tokens for the replacements below,
                // and the same conversion turns any other bracketed markup into HTML for
                // Html.fromHtml.
                speedviolationsSummary = speedviolationsSummary.replace('[', '<').replace(']', '>');
                speedviolationsSummary = speedviolationsSummary.replace("<VEHICLE>", vehicle.getLabel());
                speedviolationsSummary = speedviolationsSummary.replace("<SPEEDVIOLATIONS>", String.valueOf(vehicleReport.SpeedSeverityAndViolations.SpeedViolations));
                speedviolationsSummary = speedviolationsSummary.replace("<SPEEDVIOLATIONSEXCESS>", (excess > 0 ? String.valueOf(excess) : "0"));
                speedviolationsSummary = speedviolationsSummary.replace("<SPEEDVIOLATIONSALLOW>", String.valueOf(allow));
                // <COMPANYNAME> is filled with the name of the user from the data manager.
                speedviolationsSummary = speedviolationsSummary.replace("<COMPANYNAME>", dataManager.getUser().getName());
            } else {
                // When limits are off, the template has only the vehicle and the total count, so
                // no allowance or excess is filled in.
                speedviolationsSummary = getString(R.string.page_vehicle_report_speed_violations_summary_off);
                speedviolationsSummary = speedviolationsSummary.replace('[', '<').replace(']', '>');
                speedviolationsSummary = speedviolationsSummary.replace("<VEHICLE>", vehicle.getLabel());
                speedviolationsSummary = speedviolationsSummary.replace("<SPEEDVIOLATIONS>", String.valueOf(vehicleReport.SpeedSeverityAndViolations.SpeedViolations));
            }

            ((TextView) findViewById(R.id.page_vehicle_report_speedviolations_text)).setText(Html.fromHtml(speedviolationsSummary));
        } catch (Exception e) {
            // Here failures are only printed to the stack trace, with no logger call or exception
            // broadcast.
            e.printStackTrace();
        }
    }
}

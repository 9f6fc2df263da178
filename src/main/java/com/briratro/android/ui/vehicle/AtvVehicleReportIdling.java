/*
 * Shows one vehicle's idling report as a two-slice pie chart and an HTML summary. onCreate reads
 * the report and the first selected vehicle from the application object, and the company
 * parameters from CDataManager. It splits the total idling period into an allowed part and an
 * excess part against the company limit, fills the allow and excess labels, and adds a CtrlPie to
 * the image container. It then builds the summary text from a string resource with bracketed
 * placeholders. If data is not loaded it opens the login screen; if the report, the selection or
 * the parameters are missing it only closes, and any exception is logged and broadcast.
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

public class AtvVehicleReportIdling extends FmAbstractActivity {
    /**
     * Set in onCreate from the shared CDataManager instance, then read for the company parameters
     * and the user name.
     */
    private CDataManager dataManager = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must run before setContentView, because Android rejects feature
            // requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.page_vehicle_report_idling);

            dataManager = CDataManager.getInstance(getApplicationContext());
            // When data is not loaded, the login screen is started and this screen is finished
            // without running the checks and drawing below.
            if (((AppUIShareData)this.getApplication()).isDataLoaded() == false) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                this.finish();
                return;
            }
            // finish() only marks the activity to close, so the method returns right after it.
            if (((AppUIShareData)this.getApplication()).getVehicleReport() == null
                    || ((AppUIShareData)this.getApplication()).getSelectedVehicles().size() == 0
                    || dataManager.getCompanyParameters() == null) {
                this.finish();
                return;
            }

            // Only the first selected vehicle is reported; the size check above ensures index 0
            // exists.
            CVehicle vehicle           = ((AppUIShareData)this.getApplication()).getSelectedVehicles().get(0);
            CVehicleReport vehicleReport = ((AppUIShareData)this.getApplication()).getVehicleReport();

            LinearLayout llIdlingImage = (LinearLayout) findViewById(R.id.page_vehicle_report_idling_image);

            // prepare pie data
            List<CtrlPieItem> idlingPieItems = new ArrayList<>();

            CtrlPieItem idlingPieItem1 = new CtrlPieItem();
            idlingPieItem1.Color = Color.rgb(153, 204, 0); // allowed idling
            idlingPieItems.add(idlingPieItem1);

            CtrlPieItem idlingPieItem2 = new CtrlPieItem();
            idlingPieItem2.Color = Color.rgb(255, 0, 0);   // excess idling
            idlingPieItems.add(idlingPieItem2);

            // Multiplying by 1 leaves the value unchanged; the two slices below are sized so that
            // they sum to this value rather than to 1.
            float pieSize1 = 1 * vehicleReport.VehicleIdling.VehicleIdlingPercent;

            // With idling limits disabled, allow stays at Integer.MAX_VALUE, so no non-negative
            // period exceeds it and the last branch puts the whole period in the allowed slice.
            int allow = Integer.MAX_VALUE;
            // When limits are enabled, the limit is ExcessiveIdlingPerDay divided by 60 with
            // integer division, so 150 gives 2 and the remainder is dropped.
            if (dataManager.getCompanyParameters().isIdlingEnabled())
                allow = dataManager.getCompanyParameters().ExcessiveIdlingPerDay / 60;
            // This is negative when the period is within the limit, and the summary below prints
            // "0m" instead of a negative time.
            int excess = vehicleReport.VehicleIdling.VehicleIdlingPeriod - allow;

            // A zero period gives both slices 0 and "0m" labels, and it avoids the division by the
            // period in the next branch.
            if (vehicleReport.VehicleIdling.VehicleIdlingPeriod == 0)
            {
                ((TextView) findViewById(R.id.page_vehicle_report_idling_allow)).setText("0m");
                ((TextView) findViewById(R.id.page_vehicle_report_idling_excess)).setText("0m");
                idlingPieItem1.Percent = 0;
                idlingPieItem2.Percent = 0;
            }
            else if (allow < vehicleReport.VehicleIdling.VehicleIdlingPeriod)
            {
                ((TextView) findViewById(R.id.page_vehicle_report_idling_allow)).setText(DateUtils.absoluteMinutesToFormattedString(allow));
                ((TextView) findViewById(R.id.page_vehicle_report_idling_excess)).setText(DateUtils.absoluteMinutesToFormattedString(excess));
                // Example: period 100, allow 60 and VehicleIdlingPercent 0.5 give excess 40, an
                // excess slice of 40/100*0.5 = 0.2 and an allowed slice of 0.5 - 0.2 = 0.3.
                idlingPieItem2.Percent = 1.0f * excess / vehicleReport.VehicleIdling.VehicleIdlingPeriod * pieSize1;
                idlingPieItem1.Percent = (pieSize1 - idlingPieItem2.Percent);
            }
            else
            {
                ((TextView) findViewById(R.id.page_vehicle_report_idling_allow)).setText(DateUtils.absoluteMinutesToFormattedString(vehicleReport.VehicleIdling.VehicleIdlingPeriod));
                ((TextView) findViewById(R.id.page_vehicle_report_idling_excess)).setText("0m");
                idlingPieItem1.Percent = pieSize1;
                idlingPieItem2.Percent = 0;
            }

            // The pie is built only after both Percent values are final, with the items in list
            // order: green first, then red.
            CtrlPie idlingPie = new CtrlPie(this, idlingPieItems, false);

            llIdlingImage.addView(idlingPie);

            String idlingSummary = "";

            if (dataManager.getCompanyParameters().isIdlingEnabled())
            {
                idlingSummary = getString(R.string.page_vehicle_report_idling_summary_on);
                // The resource writes its placeholders in square brackets. Turning every bracket
                // into an angle bracket lets the <NAME> tokens below match, and lets any other
                // bracketed markup be read as HTML by Html.fromHtml.
                idlingSummary = idlingSummary.replace('[', '<').replace(']', '>');
                idlingSummary = idlingSummary.replace("<VEHICLE>",     vehicle.getLabel());
                idlingSummary = idlingSummary.replace("<IDLING>",      DateUtils.absoluteMinutesToFormattedString(vehicleReport.VehicleIdling.VehicleIdlingPeriod));
                idlingSummary = idlingSummary.replace("<IDLINGEXCESS>", (excess > 0) ? DateUtils.absoluteMinutesToFormattedString(excess) : "0m");
                idlingSummary = idlingSummary.replace("<IDLINGALLOW>",  DateUtils.absoluteMinutesToFormattedString(allow));
                // The <COMPANYNAME> token is filled with the name of the user held by the data
                // manager.
                idlingSummary = idlingSummary.replace("<COMPANYNAME>",  dataManager.getUser().getName());
            }
            else
            {
                // The text for disabled limits has no allowance figures, so only the vehicle label
                // and the idling period are filled in.
                idlingSummary = getString(R.string.page_vehicle_report_idling_summary_off);
                idlingSummary = idlingSummary.replace('[', '<').replace(']', '>');
                idlingSummary = idlingSummary.replace("<VEHICLE>", vehicle.getLabel());
                idlingSummary = idlingSummary.replace("<IDLING>",  DateUtils.absoluteMinutesToFormattedString(vehicleReport.VehicleIdling.VehicleIdlingPeriod));
            }

            ((TextView) findViewById(R.id.page_vehicle_report_idling_text)).setText(Html.fromHtml(idlingSummary));
        } catch (Exception ex) {
            // On any failure the error is logged and broadcast; views already added stay in place
            // and the activity is not finished here.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
}

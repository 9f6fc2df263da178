/*
 * Lists the vehicle groups held by the data manager and lets the user pick one for a journey
 * report. onCreate sends the user to the login screen when the application has no loaded data.
 * Otherwise it copies the groups into a local list, which the inner adapter renders and the
 * item-click listener indexes. Choosing a row stores that group on the shared application object,
 * sets RESULT_OK with no data and closes the screen, so the caller has to read the choice from the
 * application object.
 */
package com.briratro.android.ui.report.journey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CVehicleGroup;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvJourneyVehicleGroup extends FmAbstractActivity {

    private CDataManager dataManager = null;
    private ListView _listView;
    /**
     * Holds the manager's groups in iteration order; a list row's position indexes straight into
     * this list, both in the adapter and in the click listener.
     */
    private List<CVehicleGroup> _vehicleGroups;
    private AdpJourneyVehicleGroup _adpVehicleGroup;

    // //////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // //////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Hide the title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Content is set only after the no-title feature is requested, because Android rejects
            // window feature requests once content has been added.
            setContentView(R.layout.page_journey_vehicle_group);

            dataManager = CDataManager.getInstance(getApplicationContext());

            // Without loaded application data there is nothing to list, so the user goes to login
            // and this screen finishes; the return skips all list setup below.
            if (((AppUIShareData) getApplication()).isDataLoaded() == false) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                finish();
                return;
            }

            // Load Group
            _vehicleGroups = new ArrayList<CVehicleGroup>();
            // Each group is appended in the order the manager yields it; an empty collection gives
            // an empty list view with no rows.
            for (CVehicleGroup vehicleGroup : dataManager.getVehicleGroups()) {
                _vehicleGroups.add(vehicleGroup);
            }

            // Find Control
            _listView = (ListView) findViewById(R.id.page_journey_vehicle_group_center);

            // Create Adapter
            _adpVehicleGroup = new AdpJourneyVehicleGroup();

            // Config Control
            _listView.setAdapter(_adpVehicleGroup);
            // Clicks go to the listener field declared below, which reads the same list the
            // adapter renders, so positions agree.
            _listView.setOnItemClickListener(vehicleGroupOnClickListener);
        } catch (Exception ex) {
            // Any setup failure is logged and broadcast instead of propagating, which can leave
            // the screen without its adapter or listener.
            CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // Items Controller
    // ////////////////////////////////////////////////////////////////////////////////

    AdapterView.OnItemClickListener vehicleGroupOnClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            try {
                CVehicleGroup vehicleGroup;

                // The adapter maps position to list index one to one, so index 2 selects the third
                // group returned by the manager.
                vehicleGroup = _vehicleGroups.get(index);

                ((AppUIShareData) getApplication()).setJourneyVehicleGroup(vehicleGroup);
                // The selection travels through the application object set just above, since the
                // result carries no intent data.
                setResult(RESULT_OK);
                finish();
            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }
        }
    };

    /**
     * Adapter with one row per entry of _vehicleGroups, using the row position as its id.
     */
    private class AdpJourneyVehicleGroup extends BaseAdapter {
        public AdpJourneyVehicleGroup() {
        }

        public int getCount() {
            return _vehicleGroups.size();
        }

        public Object getItem(int index) {
            return _vehicleGroups.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            try {
                LayoutInflater layoutInflater;
                CVehicleGroup vehicleGroup;
                int vehicleGroupColor;

                // Create Item Control
                if (convertView == null) {
                    // A row is inflated only when the list view has none to recycle; recycled rows
                    // are refilled below with the new group's data.
                    layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = (LinearLayout) layoutInflater.inflate(R.layout.page_journey_vehicle_group_item, null);
                }

                // Set Item Data
                if (_vehicleGroups.size() <= index) {
                    // Just Return Orignal
                    return convertView;
                }
                vehicleGroup = _vehicleGroups.get(index);

                ((TextView) convertView.findViewById(R.id.page_journey_vehicle_group_item_label)).setText(vehicleGroup.GroupName);

                // Starts at 0 so that a group whose color cannot be read still gets a swatch from
                // GetVehicleGroupItemColor instead of aborting the row.
                vehicleGroupColor = 0;
                try {
                    vehicleGroupColor = vehicleGroup.GetColorID();
                } catch (Exception exInner) {
                    // Wasn't Possible to Parse the Color
                }

                // AppUIUtils maps the color value to a drawable resource, which becomes the swatch
                // background.
                convertView.findViewById(R.id.page_journey_vehicle_group_item_color).setBackgroundResource(AppUIUtils.GetVehicleGroupItemColor(vehicleGroupColor));
            } catch (Exception ex) {
                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
            }

            // The row is returned even when filling it failed, so the list still receives the view
            // it asked for.
            return convertView;
        }
    };

}

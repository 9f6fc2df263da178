/*
 * Lists the geocoded addresses held in shared application data and lets the user pick one.
 * onCreate sends the user to login if data is not loaded. Otherwise it binds the list to an
 * adapter that reads the address list on every call. A tap stores the chosen Address back in
 * shared data and finishes with RESULT_OK, so the caller reads the choice from shared data rather
 * than from an intent.
 */
package com.briratro.android.ui.poi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.List;

/**
 * POI Search Result Activity
 */
public class AtvPOISearchResult extends Activity {

    // Data - Search
    private List<Address> _searchAddresses;

    // Control - page
    private ListView _listView;
    /**
     * Holds no list of its own. Count, items and rows all come straight from _searchAddresses.
     */
    private AdpSearchResult _adpSearchResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Set Screen
            super.onCreate(savedInstanceState);
            // Must be requested before setContentView, because window features cannot be added
            // once content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.page_poi_search_result);

            // Check Data
            if (!((AppUIShareData) this.getApplication()).isDataLoaded()) {
                // Without loaded data there is nothing to list, so the user goes to login and this
                // activity finishes before the list is set up.
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                this.startActivity(intent);
                this.finish();
                return;
            }
            _searchAddresses = ((AppUIShareData) this.getApplication())
                    .getSearchAddresses();

            // Init control - page
            _listView = (ListView) this
                    .findViewById(R.id.page_poi_search_result_center);
            _adpSearchResult = new AdpSearchResult();
            _listView.setAdapter(_adpSearchResult);
            _listView.setOnItemClickListener(searchResultOnClickListener);
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
                    true, this.getClass().getName());
        }
    }

    /**
     * Adapter for Search Result
     * 
     */
    private class AdpSearchResult extends BaseAdapter {

        /**
         * Constructor
         */
        public AdpSearchResult() {
        }

        @Override
        public int getCount() {
            return _searchAddresses.size();
        }

        @Override
        public Object getItem(int position) {
            return _searchAddresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // A row is inflated only when the list passes no recycled view. A recycled row
                // just gets its label replaced below.
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) AtvPOISearchResult.this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = (LinearLayout) li.inflate(
                            R.layout.page_poi_search_result_item, null);
                }

                Address address = _searchAddresses.get(position);

                // Init control - item - label
                TextView tvItem = (TextView) convertView
                        .findViewById(R.id.page_poi_search_result_item_label);
                tvItem.setText(this.getAddress(address));
            } catch (Exception ex) {
                CLogger.getInstance(AtvPOISearchResult.this.getApplicationContext()).logError(
                        "Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(AtvPOISearchResult.this.getApplicationContext(),
                        true, this.getClass().getName());
            }
            return convertView;
        }

        /**
         * A null entry shows the unknown-address string instead of reaching formatAddress.
         */
        private String getAddress(Address address) {
            String strAddress;

            if (address != null) {
                strAddress = AppUIUtils.formatAddress(address);
            } else {
                strAddress = AtvPOISearchResult.this
                        .getString(R.string.address_unknow);
            }

            return strAddress;
        }
    }

    /**
     * Search Result Item Click Listener
     */
    private OnItemClickListener searchResultOnClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // The position indexes the same list the adapter shows, so it picks the tapped
            // address.
            Address address = _searchAddresses.get(position);
            ((AppUIShareData) AtvPOISearchResult.this.getApplication())
                    .setSearchAddress(address);
            // The result must be set before finish so that the caller receives RESULT_OK.
            AtvPOISearchResult.this.setResult(Activity.RESULT_OK);
            AtvPOISearchResult.this.finish();
        }
    };
}

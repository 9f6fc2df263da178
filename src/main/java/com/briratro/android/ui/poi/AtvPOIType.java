/*
 * Shows a fixed list of POI type codes, each with the icon and label AppUIUtils gives it, and
 * records the tapped type in shared application data. onCreate checks that data is loaded and
 * redirects to login if it is not. It then fills the code list and binds it through AdpPOIType. A
 * tap stores the code with setPOIType and closes the page, so a caller learns the choice from
 * shared data.
 */
package com.briratro.android.ui.poi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvPOIType extends FmAbstractActivity {

    // Data - Type
    private List<Integer> _poiTypes;

    // Control - page
    private ListView _listView;
    private AdpPOIType _adpPOIType;

    /**
     * Put initialization stuff in this callback method, such as setContentView
     * and so on. If need, get its context by Activity.this
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Set Screen
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because window features cannot be requested once
            // content is set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.page_poi_type);

            // Check Data
            if (!((AppUIShareData) this.getApplication()).isDataLoaded()) {
                // Without loaded data the page redirects to login and finishes before the list is
                // built.
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                this.startActivity(intent);
                this.finish();
                return;
            }

            // Init data - selectable POI type codes
            _poiTypes = new ArrayList<Integer>();
            // Eight codes in display order: 6, 8 and 12 through 17. The adapter maps each code to
            // its icon and label. The list position, not the code, is the item id.
            _poiTypes.add(6);
            _poiTypes.add(8);
            _poiTypes.add(12);
            _poiTypes.add(13);
            _poiTypes.add(14);
            _poiTypes.add(15);
            _poiTypes.add(16);
            _poiTypes.add(17);

            // Init control - page
            _listView = (ListView) this
                    .findViewById(R.id.page_poi_type_center);
            _adpPOIType = new AdpPOIType();
            _listView.setAdapter(_adpPOIType);
            _listView.setOnItemClickListener(poiTypeOnClickListener);
        } catch (Exception ex) {
            CLogger.getInstance(this.getApplicationContext()).logError(
                    "Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
                    true, this.getClass().getName());
        }
    }


    /**
     * Adapter for POI Type
     * 
     */
    private class AdpPOIType extends BaseAdapter {

        /**
         * Constructor
         */
        public AdpPOIType() {
        }

        @Override
        public int getCount() {
            return _poiTypes.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed Integer code at that position, not the row view.
            return _poiTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // A row is inflated only when no recycled view is passed. A recycled row gets its
                // image and label replaced below.
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) AtvPOIType.this
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = (LinearLayout) li.inflate(
                            R.layout.page_poi_type_item, null);
                }

                Integer poiType = _poiTypes.get(position);

                // Init control - item - image
                ImageView ivItem = (ImageView) convertView
                        .findViewById(R.id.page_poi_type_item_image);
                ivItem.setImageResource(AppUIUtils.GetPOITypeIcoResID(poiType));

                // Init control - item - label
                TextView tvItem = (TextView) convertView
                        .findViewById(R.id.page_poi_type_item_label);
                // The label is resolved against the activity context so that string resources can
                // be read.
                tvItem.setText(AppUIUtils.GetPOITypeDisplay(AtvPOIType.this, poiType));
            } catch (Exception ex) {
                CLogger.getInstance(AtvPOIType.this.getApplicationContext()).logError(
                        "Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(AtvPOIType.this.getApplicationContext(),
                        true, this.getClass().getName());
            }
            return convertView;
        }
    }

    /**
     * POI Type Item Click Listener
     */
    private OnItemClickListener poiTypeOnClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> a, View v, int index, long id) {

            // The index maps directly into _poiTypes because the adapter shows the list in the
            // same order.
            Integer poiType = _poiTypes.get(index);
            ((AppUIShareData) AtvPOIType.this.getApplication())
                    .setPOIType(poiType);
            // No setResult is called, so a caller started for a result gets RESULT_CANCELED and
            // sees the choice only through shared data.
            AtvPOIType.this.finish();
        }
    };
}

/*
 * Shows the vehicle groups held by CDataManager in a list and lets the user pick one, handing the
 * choice back through the application object. If no data is loaded, onCreate sends the user to
 * AtvLogin and finishes. Otherwise it copies the groups into _vehicleGroups, which the inner
 * adapter renders and the click listener indexes by the same position. A tap stores the chosen
 * group with setHistoryVehicleGroup, sets RESULT_OK and finishes, so the caller reads the
 * selection from AppUIShareData, not from intent extras. Exceptions in onCreate, the click handler
 * and getView are logged and broadcast through AppUIUtils instead of propagating.
 */
package com.briratro.android.ui.history;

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

public class AtvHistoryVehicleGroup extends FmAbstractActivity{
	private CDataManager dataManager = null;

	/**
	 * Filled once in onCreate from the data manager; adapter rows and click positions both index
	 * this list, so its order decides which group each row stands for.
	 */
	private List<CVehicleGroup> _vehicleGroups;

	private ListView _listView;
	private AdpHistoryVehicleGroup _adpVehicleGroup; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_vehicle_group);
			
			//initialize data manager class
			this.dataManager = CDataManager.getInstance(this.getApplicationContext());
			
			//navigate user to login page when there is no data
			if(!((AppUIShareData)getApplication()).isDataLoaded()){
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				
				startActivity(intent);
				finish();
				// The return matters: finish alone would not stop the rest of onCreate from
				// building the list without loaded data.
				return;
			}
			
			// The groups are copied into a new list, so adding to or removing from the manager's
			// collection later does not change what the adapter shows while this screen is open.
			this._vehicleGroups = new ArrayList<CVehicleGroup>();
			for (CVehicleGroup vehicleGroup : this.dataManager.getVehicleGroups()) {
				this._vehicleGroups.add(vehicleGroup);
			}
			
			this._listView = (ListView) findViewById(R.id.page_vehicle_group_center);
			this._adpVehicleGroup = new AdpHistoryVehicleGroup();
			
			this._listView.setAdapter(this._adpVehicleGroup);
			this._listView.setOnItemClickListener(this.vehicleGroupOnClickListener);
		
		}
		catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError(
					"Exception caught", e);

			AppUIUtils.sendExceptionBroadcast(
					this.getApplicationContext(), true,
					this.getClass().getName());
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

	AdapterView.OnItemClickListener vehicleGroupOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			try{
				// The row position maps straight into _vehicleGroups because the adapter is backed
				// by the same list in the same order.
				CVehicleGroup vehicleGroup = AtvHistoryVehicleGroup.this._vehicleGroups.get(position);
				((AppUIShareData)AtvHistoryVehicleGroup.this.getApplication()).setHistoryVehicleGroup(vehicleGroup);
				

				// The result carries no data; the caller must read the group from the application
				// object set just above.
				AtvHistoryVehicleGroup.this.setResult(RESULT_OK);
		    	AtvHistoryVehicleGroup.this.finish();
			}
			catch (Exception e) {
				CLogger.getInstance(AtvHistoryVehicleGroup.this.getApplicationContext()).logError(
						"Exception caught", e);

				AppUIUtils.sendExceptionBroadcast(
						AtvHistoryVehicleGroup.this.getApplicationContext(), true,
						this.getClass().getName());		
			}
		}
	};
	
	private class AdpHistoryVehicleGroup extends BaseAdapter{
	
		public AdpHistoryVehicleGroup(){
		}
		
		@Override
		public int getCount() {
			return AtvHistoryVehicleGroup.this._vehicleGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return AtvHistoryVehicleGroup.this._vehicleGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; no group has an id of its own here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try{
				// A new row is inflated only when the ListView offers no recycled one; a recycled
				// row is refilled below.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout)vi.inflate(R.layout.page_vehicle_group_item, null);
				}
				
				// A position past the end of the list skips the fill, and the row is returned as
				// it was.
				if(AtvHistoryVehicleGroup.this._vehicleGroups.size()>position){
					CVehicleGroup vehicleGroup = AtvHistoryVehicleGroup.this._vehicleGroups.get(position);
					
					TextView tempTextView = (TextView) convertView.findViewById(R.id.page_vehicle_group_item_label);
					tempTextView.setText(vehicleGroup.GroupName);
					
					int colorID = 0;
					// If GetColorID throws, colour id 0 is used, so the group still gets a row
					// with whatever background AppUIUtils maps 0 to.
					try{
						colorID = vehicleGroup.GetColorID();
					}
					catch(Exception e)
					{
						colorID = 0;
					}
	
					convertView.findViewById(R.id.page_vehicle_group_item_color)
					.setBackgroundResource(AppUIUtils.GetVehicleGroupItemColor(colorID));
				}
			}catch (Exception e) {
				CLogger.getInstance(AtvHistoryVehicleGroup.this.getApplicationContext()).logError(
						"Exception caught", e);

				AppUIUtils.sendExceptionBroadcast(
						AtvHistoryVehicleGroup.this.getApplicationContext(), true,
						this.getClass().getName());
			}
			return convertView;
		}
			
	}
}

/*
 * Lets the user pick one of three report periods from a list, saving the chosen code in the shared
 * application object and closing itself. Like the report list, onCreate sends the user to login
 * when data is not loaded; otherwise it fills _reportPeriods, which the adapter and the click
 * listener both index by row position.
 */
package com.briratro.android.ui.report;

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
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The activity for the purpose of setting Report period.
 * 
 */
public class AtvReportPeriod extends FmAbstractActivity {
	
	private ListView _listView;
	private AdpReportPeriod _adpReportPeriod;
	
	/**
	 * Holds period codes 1 to 3 in display order; filled only after the data-loaded check passes.
	 */
	private List<Integer> _reportPeriods;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_report_period);
			// When data is not loaded, the login page is started and this activity is finished
			// without building the period list below.
			if (!((AppUIShareData)getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
    			intent.setClass(this, AtvLogin.class);
    			startActivity(intent);
    			finish();
    			return;
			} 
			
			// Initialize Report Period (1: last 24 hours, 2: last week, 3: last 5 working days)
			_reportPeriods = new ArrayList<Integer>();
	    	// Codes are added in ascending order, so row position p holds code p + 1.
	    	_reportPeriods.add(1);
	    	_reportPeriods.add(2);
	    	_reportPeriods.add(3);
	    	
	    	_listView = (ListView) findViewById(R.id.page_report_period_center);
	    	_adpReportPeriod = new AdpReportPeriod();
	    
			// Attached after the list is filled, because getCount reads its size.
			_listView.setAdapter(_adpReportPeriod);
			_listView.setOnItemClickListener(reportPeriodOnClickListener);
		}
		catch (Exception ex) {
			
			//handle exception blew up your android
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			// Setup failures are logged and broadcast rather than thrown from onCreate.
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/** AdpReportPeriod BaseAdapter
	*
	*/
	private class AdpReportPeriod extends BaseAdapter {
		
		public AdpReportPeriod() {

		}
		
		// BaseAdapter Interface
		@Override
		public int getCount() {
			
			// Always 3 after onCreate, since three codes are added.
			return _reportPeriods.size();
		}
		
		// BaseAdapter Interface
		@Override
		public Object getItem(int position) {
			
			return _reportPeriods.get(position);
		}
		
		// BaseAdapter Interface
		@Override
		public long getItemId(int position) {
			
			// The row index doubles as the id.
			return position;
		}
		
		// BaseAdapter Interface
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try
			{
				// A recycled row keeps its inflated layout; only the label is set again for the
				// new position.
				if (convertView == null) {
		            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = (LinearLayout) inflater.inflate(R.layout.page_report_period_item, null);
		        }
				
				// Example: position 2 gives code 3, which selects the last-five-working-days label
				// below.
				Integer reportPeriod = _reportPeriods.get(position);
				if (reportPeriod == 1)
					((TextView) convertView.findViewById(R.id.page_report_period_item_label)).setText(getString(R.string.page_report_period_last_24_hours));
				else if (reportPeriod == 2)
					((TextView) convertView.findViewById(R.id.page_report_period_item_label)).setText(getString(R.string.page_report_period_last_week));
				else if (reportPeriod == 3)
					((TextView) convertView.findViewById(R.id.page_report_period_item_label)).setText(getString(R.string.page_report_period_last_5_working_days));
			}
			catch (Exception ex) {
				
				//handle exception blew up your android
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			
			return convertView;
		}
	}
	
	/**
	 * ReportPeroid on-click event handling
	 */
	AdapterView.OnItemClickListener reportPeriodOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			try 
			{
				// The code at the tapped position decides which period is saved; codes outside 1
				// to 3 match no branch and leave the page open.
				Integer reportPeriod = _reportPeriods.get(position);
				if (reportPeriod == 1) {
					
					// Save current report period
					((AppUIShareData)getApplication()).setReportPeroid(1);
					// Each branch saves its code first and then finishes, so the shared value is
					// already set when this page closes and the previous page shows again.
					finish();
				}
				else if (reportPeriod == 2) {
					
					// Save current report period
					((AppUIShareData)getApplication()).setReportPeroid(2);
					finish();
				}
				else if (reportPeriod == 3) {
					
					// Save current report period
					((AppUIShareData)getApplication()).setReportPeroid(3);
					finish();
				}
			}
			catch (Exception ex) {
				
				//handle exception blew up your android
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				// Errors are logged and broadcast, and the activity stays open because finish is
				// not reached.
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			
		}	
	};
}

/*
 * Shows a two-row list of report types and opens the page for the tapped row, or sends the user to
 * login when app data is not loaded. onCreate fills _reports with row codes; the inner adapter
 * labels rows from it and the click listener reads it by position. The journey row resets the
 * journey selection fields in the shared application object and opens the vehicle page. The
 * summary row fetches users on a background task, stores them in the same shared object and only
 * then opens the user page.
 */
package com.briratro.android.ui.report;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.briratro.android.data.model.CSummaryReportUser;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.report.journey.AtvJourneyVehicle;
import com.briratro.android.ui.report.summaryreport.AtvSummaryReportUser;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The activity for the purpose of showing Report list.
 * 
 */
public class AtvReport extends FmAbstractActivity {
	
	/**
	 * Set in onCreate and used later from the background task, so the task must not run before
	 * onCreate has completed.
	 */
	private CDataManager dataManager = null;
	/**
	 * Row codes used only to tell the two rows apart; the adapter and the click listener compare
	 * against them.
	 */
	private static final int SUMMARY_REPORT = 100;
	private static final int JOURNEY_REPORT = 101;
	
	/**
	 * Created only after the data-loaded check passes, so it stays null when the activity
	 * redirects to login.
	 */
	private ListView _listView;
	private AdpReport _adpReport;
	/**
	 * Shown in onPreExecute and dismissed in onPostExecute of the summary task; it holds the
	 * dialog from the most recent request.
	 */
	private ProgressDialog _progressDialog;
	
	/**
	 * Backing list shared by the adapter and the click listener; a row position is an index into
	 * it.
	 */
	private List<Integer> _reports;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.page_report);
			// Fetched before the login check so the field is set whenever onCreate gets that far.
			dataManager = CDataManager.getInstance(getApplicationContext());
			// When data is not loaded, the login page is started and this activity is finished
			// without building the report list below.
			if (!((AppUIShareData)getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
    			intent.setClass(this, AtvLogin.class);
    			startActivity(intent);
    			finish();
    			return;
			} 
			
			// Initialize Report list
			_reports = new ArrayList<Integer>();
			
			// Insertion order sets display order: position 0 is the journey report and position 1
			// the summary report.
			_reports.add(JOURNEY_REPORT);
			_reports.add(SUMMARY_REPORT);
	    	
	    	_listView = (ListView) findViewById(R.id.page_report_center);
	    	_adpReport = new AdpReport();
	    	
			// The adapter is attached only after _reports is filled, since getCount reads its
			// size.
			_listView.setAdapter(_adpReport);
			_listView.setOnItemClickListener(reportOnClickListener);
		}
		catch (Exception ex) {
			
			//handle exception blew up your android
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			// Errors during setup are logged and broadcast instead of being thrown out of
			// onCreate.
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
	
	/** AdpReport BaseAdapter
	*
	*/
	private class AdpReport extends BaseAdapter {
		
		public AdpReport() {

		}
		
		// BaseAdapter Interface
		@Override
		public int getCount() {
			// Always 2 here, because onCreate adds exactly two codes.
			return _reports.size();
		}
		
		// BaseAdapter Interface
		@Override
		public Object getItem(int position) {
			
			return _reports.get(position);
		}
		
		// BaseAdapter Interface
		@Override
		public long getItemId(int position) {
			
			// The id is just the position, so it carries no meaning beyond the row index.
			return position;
		}
		
		// BaseAdapter Interface
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try
			{
				// A recycled row view is reused, and only its label text is replaced below.
				if (convertView == null) {
		            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            convertView = (LinearLayout) inflater.inflate(R.layout.page_report_item, null);
		        }
				
				// The Integer is unboxed in the comparisons below, so code 101 picks the journey
				// label and 100 the summary label.
				Integer report = _reports.get(position);
				if (report == JOURNEY_REPORT)
					((TextView) convertView.findViewById(R.id.page_report_item_label)).setText(getString(R.string.page_report_journey_report));
				else if (report == SUMMARY_REPORT)
					((TextView) convertView.findViewById(R.id.page_report_item_label)).setText(getString(R.string.page_report_fleet_summary_report));   
			}
			catch (Exception ex) {
				
				//handle exception blew up your android
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			
			// Returns the row even after a logged error, so the list still receives a view object.
			return convertView;
		}
	}
	
	/**
	 * Report on-click event handling
	 */
	AdapterView.OnItemClickListener reportOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			try 
			{
				// Example: tapping position 1 reads code 100, which takes the summary branch and
				// starts the fetch task.
				Integer report = _reports.get(position);
				if (report == JOURNEY_REPORT) {
					
					// Reset Journey Vehicle Select Info
					((AppUIShareData)getApplication()).setJourneyVehicleSearchKeyword("");
	    			((AppUIShareData)getApplication()).setJourneyVehicleGroup(null);
	    			((AppUIShareData)getApplication()).setJourneyVehicleFirstPosition(-1);
	    			((AppUIShareData)getApplication()).setJourneyVehicleFirstTop(0);
	    			
	    			// Show Journey Vehicle Select page
	    			Intent intent = new Intent();
	    			// The journey selection fields are overwritten just before this, so values
	    			// left from an earlier visit do not carry into the vehicle page.
	    			intent.setClass(AtvReport.this, AtvJourneyVehicle.class);
	    			startActivity(intent);
				}
				else if (report == SUMMARY_REPORT) {
				    // A new task object is created on each tap, since a single AsyncTask instance
				    // can run only once.
				    new RequestSummaryReportUsersTask().execute();
				
				}
			} 
			catch (Exception ex) {
				
				//handle exception blew up your android
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}	
	};
		
	/** Request SummaryReportUser AsyncTask
	*
	*/
	private class RequestSummaryReportUsersTask extends AsyncTask<Void, Void, List<CSummaryReportUser>> {
		
		// Async
		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread before the fetch; indeterminate and not cancelable, so the
			// user waits until onPostExecute dismisses it.
			_progressDialog = ProgressDialog.show(AtvReport.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}
		
		// Async
		@Override
		protected List<CSummaryReportUser> doInBackground(Void... params) {
			// Runs on a worker thread, so the data manager call does not block the UI; its result
			// is passed to onPostExecute unchanged.
			final List<CSummaryReportUser> summaryReportUsers = dataManager.getSummaryReportUsers();	
			
			return summaryReportUsers;
		}
		
		// Async
		@Override
		protected void onPostExecute(List<CSummaryReportUser> result) {
			
			try
			{
				// The dialog is dismissed first so it closes on both the success and the error
				// path.
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
			    // A null result is treated as a failed request and gets an error dialog instead of
			    // navigation; the users and the list search and scroll fields are stored in the
			    // shared object before the user page opens.
			    if (result != null) {
			        ((AppUIShareData)getApplication()).setSummaryReportUsers(result);
	    	        ((AppUIShareData)getApplication()).setSummaryReportUserSearchKeyword("");
	    	        ((AppUIShareData)getApplication()).setSummaryReportUserFirstPosition(-1);
	    	        ((AppUIShareData)getApplication()).setSummaryReportUserFirstTop(0);
	    	        Intent intent = new Intent();
	    	        intent.setClass(AtvReport.this, AtvSummaryReportUser.class);
	    	        startActivity(intent);
			    }
			    else
	    		{
			    	AppUIUtils.showErrorDialog(AtvReport.this, getString(R.string.page_report_request_summary_resport_user_error));
	    	    } 
			}
			catch (Exception ex) {
				
				//handle exception blew up your android
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				// Logged and broadcast like the other handlers, so a failure here does not leave
				// an uncaught exception on the UI thread.
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			
		}	
	}
}

/*
 * Shows one vehicle's journey report: totals for idling, driving, standing and distance, plus a
 * list with one row per journey. onCreate takes the vehicle, period and report from the
 * application-wide AppUIShareData, sends the user to login when data is not loaded, and binds the
 * summary views and the list adapter. The adapter reads the _journeyReport field on every bind.
 * For any row whose start or end address is empty, it shows a placeholder and starts a background
 * task that asks CDataManager to resolve it, then refreshes the list. onResume refetches the
 * report when the shared report period no longer matches the stored one; a successful fetch
 * replaces _journeyReport and rebinds the summary.
 */
package com.briratro.android.ui.report.journey;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CJourneyReport;
import com.briratro.android.data.model.CJourneyReportDetail;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.report.AtvReportPeriod;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen state is read once in onCreate and replaced only by RequestJourneyReportTask; the adapter
 * and the resolve tasks all work on the _journeyReport held here.
 */
public class AtvJourneyReport extends FmAbstractActivity {
	/**
	 *  DataManager instance
	 */
	private CDataManager dataManager = null;

	/**
	 * Progress dialog
	 */
	private ProgressDialog _progressDialog;

	/**
	 *  Journey vehicle
	 */
	private CVehicle _journeyVehicle;
	/**
	 *  Journey period
	 */
	private int _journeyPeriod;
	/**
	 *  Journey report
	 */
	private CJourneyReport _journeyReport;

	/**
	 * Reads _journeyReport directly, so replacing that field and calling notifyDataSetChanged is
	 * enough to redraw the rows.
	 */
	private AdpJourneyReport _adpJourneyReport;
	private ListView _listView;

	/**
	 * The action bar's first button, used here as the refine button that opens the period picker;
	 * the click listener compares the clicked view against it.
	 */
	private View _ivActionBarRefine;
	
	/**
	 * Pebble view
	 */
	private View _viewLogo;

	/**
	 * On create
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and broadcast instead of crashing, so the screen
		// may stay partly bound.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_journey_report);
			
			// Initialize DataManager instance
	    	this.dataManager = CDataManager.getInstance(this.getApplicationContext());

			// If not login, then goto login page first
	    	if (!((AppUIShareData)this.getApplication()).isDataLoaded()) {
		        // finish() follows so that pressing back from login does not land on this
		        // uninitialised screen.
		        Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				this.finish();
				return;
			}

	    	// If not journey vehicle selected, or no journey report selected, then finish the page
	    	if (((AppUIShareData)this.getApplication()).getJourneyVehicle() == null ||
	    			((AppUIShareData)this.getApplication()).getJourneyReport() == null) {
	    		// Both values are dereferenced below, so the page closes rather than binding
	    		// against null.
	    		this.finish();
	    		return;
	    	}
	    	
	    	// Set action bar label text
			TextView tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(this.getString(R.string.page_journey_report_action_bar));
			
			// Show action bar refine button
			this._ivActionBarRefine = findViewById(R.id.control_action_bar_button1);
			this._ivActionBarRefine.setVisibility(View.VISIBLE);
			ImageView ivActionBarButton1Image = (ImageView)findViewById(R.id.control_action_bar_button1_image);
			ivActionBarButton1Image.setImageResource(R.drawable.ico_control_action_bar_refine);
			this._ivActionBarRefine.setOnClickListener(actionBarButtonOnClickListener);
			
			// Set page data
			this._journeyVehicle = ((AppUIShareData)this.getApplication()).getJourneyVehicle();
			// Stored period comes from the journey period getter, while onResume compares it with
			// the report period getter; a difference between the two triggers a refetch.
			this._journeyPeriod = ((AppUIShareData)this.getApplication()).getJourneyPeroid();
			this._journeyReport = ((AppUIShareData)this.getApplication()).getJourneyReport();
			
			TextView tvVehicle = (TextView)findViewById(R.id.page_journey_report_vehicle);
			tvVehicle.setText(this._journeyVehicle.getLabel());
			TextView tvSummaryDate = (TextView)findViewById(R.id.page_journey_report_date);
			tvSummaryDate.setText(AppUIUtils.GetReportPeriodDisplay(AtvJourneyReport.this, this._journeyPeriod));
			TextView tvSummaryIdling = (TextView)findViewById(R.id.page_journey_report_summary_idling);
			// The totals are minute counts turned into display strings.
			tvSummaryIdling.setText(DateUtils.absoluteMinutesToFormattedString(this._journeyReport.TotalIdling));
			TextView tvSummaryDriving = (TextView)findViewById(R.id.page_journey_report_summary_driving);
			tvSummaryDriving.setText(DateUtils.absoluteMinutesToFormattedString(this._journeyReport.TotalDriving));
			TextView tvSummaryStanding = (TextView)findViewById(R.id.page_journey_report_summary_standing);
			tvSummaryStanding.setText(DateUtils.absoluteMinutesToFormattedString(this._journeyReport.TotalStanding));
			TextView tvSummaryDistance = (TextView)findViewById(R.id.page_journey_report_summary_distance);
			tvSummaryDistance.setText(AppUIUtils.distanceToString(this, this._journeyReport.TotalDistance));
			
			// Bind list adapter
			this._listView = (ListView)findViewById(R.id.page_journey_report_center);
			// Created before any fetch, so RequestJourneyReportTask and the resolve tasks can
			// always call notifyDataSetChanged on it.
			this._adpJourneyReport = new AdpJourneyReport();
		    this._listView.setAdapter(this._adpJourneyReport);
		    
		    // Bind page events
			this._viewLogo = findViewById(R.id.control_action_bar_pebble);
			// Opens home without finishing, leaving this screen on the back stack.
			this._viewLogo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			        Intent intent = new Intent();
					intent.setClass(AtvJourneyReport.this, AtvHome.class);
					startActivity(intent);
				}
			});
			
		} catch (Exception ex) {
		    // Log error
		    CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
		    AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}
	
	/**
	 * On resume
	 */
    @Override
    protected void onResume() {
		super.onResume();
		
		// Check whether the report peroid changed after resume.
		int newReportPeriod = ((AppUIShareData)this.getApplication()).getReportPeroid();
		// For example, a stored period of 1 and a shared report period that is now another value
		// starts a fetch; equal values keep the report already shown.
		if (this._journeyPeriod != newReportPeriod) {
			new RequestJourneyReportTask().execute();
		}
	}
    
    /**
     * Action bar button on click listener
     */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The listener is only attached to the refine button, but the check keeps other views
			// from opening the period picker.
			if (v.equals(_ivActionBarRefine)) {
				Intent intent = new Intent();
				intent.setClass(AtvJourneyReport.this, AtvReportPeriod.class);
				startActivity(intent);
			}
		}
	};
    
    /**
     * On key down
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;

		// Back opens the journey vehicle screen and returns true to consume the key, so the
		// default handling that would finish this activity does not run; it stays on the stack.
		// Repeats of a held key are ignored, and all other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			
			Intent intent = new Intent();
			intent.setClass(this, AtvJourneyVehicle.class);
			startActivity(intent);
			bRet = true; 
		}
		
		return bRet;
	}
	
	  
	/**
	 * Journey report adapter
	 */
    private class AdpJourneyReport extends BaseAdapter {
    	
    	public AdpJourneyReport() {
    		// Do nothing here
    	}

	    /**
	     * Get count
	     * @return Count
	     */
		public int getCount() {
	        // The details list must be non-null; each row maps one to one to an entry at the same
	        // index.
	        return _journeyReport.JourneyReportDetails.size();
	    }

		/**
		 * Get item
		 * @param position Position
		 * @return Item
		 */
	    public Object getItem(int position) {
	        return _journeyReport.JourneyReportDetails.get(position);
	    }

	    /**
	     * Get item id
	     * @param position Position
	     * @return Item id (same as position)
	     */
	    public long getItemId(int position) {
	        // Positions serve as ids, since the list has no other stable key.
	        return position;
	    }

	    /**
	     * Get view
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	try {
		        // Inflate a custom view
                if (convertView == null) {
                    // Views are inflated only when no recycled view is offered; a recycled row
                    // keeps its old texts until each field below is overwritten.
                    LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = (LinearLayout)mInflater.inflate(R.layout.page_journey_report_item, null);
                }
		
		        // Get view data
		        CJourneyReportDetail journeyReportDetail = _journeyReport.JourneyReportDetails.get(position);
		        
		        // Bind view data
		        TextView tvStartTime = (TextView)convertView.findViewById(R.id.page_journey_report_item_start_time);
		        // Date and time are formatted separately with the device locale and joined by a
		        // space.
		        tvStartTime.setText(
		        		DateUtils.dateToLocallyFormattedDateString(
		        				AtvJourneyReport.this,
		        				journeyReportDetail.StartTime) + " " +
		        		DateUtils.dateToLocallyFormattedTimeString(
								AtvJourneyReport.this,
								journeyReportDetail.StartTime));
		        
		        TextView tvStartLocation = (TextView)convertView.findViewById(R.id.page_journey_report_item_start_location);
		        String startLocationFormatted = "";
		        // A POI is shown in brackets only if it is non-blank after trimming, while the
		        // address check does not trim, so a whitespace-only address is shown as it stands.
		        if (journeyReportDetail.StartPOI != null && !journeyReportDetail.StartPOI.trim().equals("")) {
		        	startLocationFormatted += ("<font color=#0099FF>[" + journeyReportDetail.StartPOI + "]</font>" + "  ");
		        }
		        if (journeyReportDetail.StartAddress != null && !journeyReportDetail.StartAddress.equals("")) {
		        	startLocationFormatted += ("<font color=#999999>" + journeyReportDetail.StartAddress + "</font>");
		        }
		        else {
		        	// An empty or null address shows the "resolving" text until a later bind finds
		        	// it filled in.
		        	startLocationFormatted += ("<font color=#999999>" + getString(R.string.address_resolving) + "</font>");
		        	
		        	// Invoke ResolveJourneyReportDetailStartAddressTask
		        	new ResolveJourneyReportDetailStartAddressTask().execute(new CJourneyReportDetail[] { journeyReportDetail });
		        }
		        // The POI and address strings are placed into the markup as they are; fromHtml
		        // renders the font colours.
		        tvStartLocation.setText(Html.fromHtml(startLocationFormatted));
		        
		        // End times earlier than this fixed timestamp count as having no real end, and the
		        // row shows "--" instead.
		        Date nullDate = DateUtils.utcTimeStampToDate("20000101000000");
		        // A null EndTime throws here; the catch below returns the row with only the
		        // earlier fields updated.
		        if (nullDate.after(journeyReportDetail.EndTime)) {
		        	// This is a invalid time
		        	TextView tvEndTime = (TextView)convertView.findViewById(R.id.page_journey_report_item_end_time);
		        	tvEndTime.setText("--");
		        }
		        else {
		        	TextView tvEndTime = (TextView)convertView.findViewById(R.id.page_journey_report_item_end_time);
			        tvEndTime.setText(
			        		DateUtils.dateToLocallyFormattedDateString(
			        				AtvJourneyReport.this,
			        				journeyReportDetail.EndTime) + " " +
			        		DateUtils.dateToLocallyFormattedTimeString(
									AtvJourneyReport.this,
									journeyReportDetail.EndTime));
		        }
		        
		        TextView tvEndLocation = (TextView)convertView.findViewById(R.id.page_journey_report_item_end_location);
		        String endLocationFormatted = "";
		        if (journeyReportDetail.EndPOI != null && !journeyReportDetail.EndPOI.trim().equals("")) {
		        	endLocationFormatted += ("<font color=#0099FF>[" + journeyReportDetail.EndPOI + "]</font>" + "  ");
		        }
		        if (journeyReportDetail.EndAddress != null && !journeyReportDetail.EndAddress.equals("")) {
		        	endLocationFormatted += ("<font color=#999999>" + journeyReportDetail.EndAddress + "</font>");
		        }
		        else {
		        	endLocationFormatted += ("<font color=#999999>" + getString(R.string.address_resolving) + "</font>");
		        	
		        	// Invoke ResolveJourneyReportDetailEndAddressTask
		        	new ResolveJourneyReportDetailEndAddressTask().execute(new CJourneyReportDetail[] { journeyReportDetail });
		        }
		        tvEndLocation.setText(Html.fromHtml(endLocationFormatted));

		        TextView tvDistance = (TextView)convertView.findViewById(R.id.page_journey_report_item_distance);
		        // Per-journey distance and duration use the same formatters as the summary totals.
		        tvDistance.setText(AppUIUtils.distanceToString(AtvJourneyReport.this, journeyReportDetail.Distance));
		        
		        TextView tvDuration = (TextView)convertView.findViewById(R.id.page_journey_report_item_duration);
		        tvDuration.setText(DateUtils.absoluteMinutesToFormattedString(journeyReportDetail.Duration));
	    	}
	    	catch (Exception ex) {
			    // Log error
			    CLogger.getInstance(AtvJourneyReport.this.getApplicationContext()).logError("Exception caught", ex);
			    AppUIUtils.sendExceptionBroadcast(AtvJourneyReport.this.getApplicationContext(), true, this.getClass().getName());
			}

	        // Returned even after an exception, so the list always gets a view for the position.
	        return convertView;
	    }
    }
	
    /**
     * Resolve start address
     */
    private class ResolveJourneyReportDetailStartAddressTask extends AsyncTask<CJourneyReportDetail, Void, Void> {
		@Override
		protected Void doInBackground(CJourneyReportDetail... journeyReportDetails) {
			// getView passes one detail per task, but any number is handled in turn.
			for (CJourneyReportDetail journeyReportDetail : journeyReportDetails) {
				dataManager.resolveJourneyReportDetailStartAddress(
						AtvJourneyReport.this,
						journeyReportDetail);
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread. Redrawing the rows calls getView again, which shows the address
		 * if the data manager stored it on the detail, or starts another lookup if it is still
		 * empty.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Notify data set changed to refresh location display
			_adpJourneyReport.notifyDataSetChanged();
		}
    }
    
    /**
     * Resolve end address
     */
    private class ResolveJourneyReportDetailEndAddressTask extends AsyncTask<CJourneyReportDetail, Void, Void> {
		@Override
		protected Void doInBackground(CJourneyReportDetail... journeyReportDetails) {
			for (CJourneyReportDetail journeyReportDetail : journeyReportDetails) {
				dataManager.resolveJourneyReportDetailEndAddress(
						AtvJourneyReport.this,
						journeyReportDetail);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Notify data set changed to refresh location display
			_adpJourneyReport.notifyDataSetChanged();
		}
    }

	/**
	 * Request journey report
	 */
    private class RequestJourneyReportTask extends AsyncTask<Void, Void, CJourneyReport> {
		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the screen is blocked until onPostExecute
			// dismisses it.
			_progressDialog = ProgressDialog.show(AtvJourneyReport.this, 
					"", 
					getString(R.string.alert_dialog_progressing), 
					true, 
					false);
		}

		@Override
		protected CJourneyReport doInBackground(Void... arg0) {
			CJourneyReport journeyReportResult = null;
			
			try {
				// Prepare request parameter
   				Calendar calendarTo = DateUtils.getLocalCalendar(AtvJourneyReport.this.getApplicationContext());
   				Calendar calendarFrom = DateUtils.getLocalCalendar(AtvJourneyReport.this.getApplicationContext());
   				int reportPeroid = ((AppUIShareData)AtvJourneyReport.this.getApplication()).getReportPeroid();
   				// Period 1 gives a window of the last 24 hours; any other value gives the last 7
   				// days. For example, a fetch at noon with period 1 runs from noon the previous day
   				// to noon today.
   				if (reportPeroid == 1) {
   					calendarFrom.add(Calendar.HOUR_OF_DAY, -1 * 24);
   				}
   				else {
   					calendarFrom.add(Calendar.DAY_OF_MONTH, -1 * 7);
   				}
   				
   				String startTime = DateUtils.getTimeStampFromCalendar(calendarFrom);
   				String endTime = DateUtils.getTimeStampFromCalendar(calendarTo);
   				// The weekend flag is derived from the same period value used for the window.
   				String includeWeekend = AppUIUtils.GetReportPeriodIncludeWeekend(reportPeroid);
				
   				// Request journey report
   				journeyReportResult = dataManager.getJourneyReport(
   						_journeyVehicle.getId(),
   						startTime,
   						endTime,
   						includeWeekend);
			} catch (Exception ex) {
			    // Log error
			    CLogger.getInstance(AtvJourneyReport.this.getApplicationContext()).logError("Exception caught", ex);
			    // After a failure the result stays null, which onPostExecute reports with an error
			    // dialog.
			    AppUIUtils.sendExceptionBroadcast(AtvJourneyReport.this.getApplicationContext(), true, this.getClass().getName());
			}
			
			return journeyReportResult;
		}
		
		@Override
		protected void onPostExecute(CJourneyReport result) {
			try {
				// The dialog is dismissed before any rebinding, on both success and failure.
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
				if (result != null) {
					// The shared period is read again here rather than reusing the one sent with
					// the request; storing it means the next onResume does not fetch again.
					_journeyPeriod = ((AppUIShareData)AtvJourneyReport.this.getApplication()).getReportPeroid();
					_journeyReport = result;
					
					// Binding journey summary
					TextView tvSummaryDate = (TextView)findViewById(R.id.page_journey_report_date);
					tvSummaryDate.setText(AppUIUtils.GetReportPeriodDisplay(AtvJourneyReport.this, _journeyPeriod));
					TextView tvSummaryIdling = (TextView)findViewById(R.id.page_journey_report_summary_idling);
					tvSummaryIdling.setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalIdling));
					TextView tvSummaryDriving = (TextView)findViewById(R.id.page_journey_report_summary_driving);
					tvSummaryDriving.setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalDriving));
					TextView tvSummaryStanding = (TextView)findViewById(R.id.page_journey_report_summary_standing);
					tvSummaryStanding.setText(DateUtils.absoluteMinutesToFormattedString(_journeyReport.TotalStanding));
					TextView tvSummaryDistance = (TextView)findViewById(R.id.page_journey_report_summary_distance);
					tvSummaryDistance.setText(AppUIUtils.distanceToString(AtvJourneyReport.this, _journeyReport.TotalDistance));
					
					// Refresh data binding
					_adpJourneyReport.notifyDataSetChanged();
				}
				else {
					// _journeyPeriod is left unchanged on failure, so the next onResume retries
					// the request.
					AppUIUtils.showErrorDialog(
						AtvJourneyReport.this, 
						getString(R.string.page_journey_vehicle_request_journey_report_error));
				}
			} catch (Exception ex) {
			    // Log error
			    CLogger.getInstance(AtvJourneyReport.this.getApplicationContext()).logError("Exception caught", ex);
			    AppUIUtils.sendExceptionBroadcast(AtvJourneyReport.this.getApplicationContext(), true, this.getClass().getName());
			}
		}
    }
}

/*
 * Shows one selected alert together with the vehicles it covers, and lets the user confirm that
 * alert. onCreate reads the alert and its vehicle detail list from the application-wide shared
 * data and fills a header view that sits above the list rows. An inner adapter draws one row per
 * detail from the same list. Rows with no stored address show a placeholder and start a background
 * task that resolves the address through the data manager and then refreshes the list. Confirming
 * goes through a password dialog, then a background task that sends the confirmation and updates
 * the header status.
 */
package com.briratro.android.ui.alert;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CFleetStatusAlertDetail;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.List;

public class AtvFleetStatusAlertDetail extends FmAbstractActivity {
	
	private CDataManager dataManager = null;
	/**
	 * First entry of the shared selected-alert list. onCreate overwrites its vehicle label, and a
	 * successful confirmation sets its comment and confirmed flag.
	 */
	private CAlert _alert;
	/**
	 * Read directly by the adapter on every call, so the row count always follows this list's
	 * current size.
	 */
	private List<CFleetStatusAlertDetail> _fleetStatusAlertDetails;
	private ListView _listView;
	private AdpFleetStatusAlertDetail _adpFleetStatusAlertDetail;
	private View _viewLogoHomeButton;
	/**
	 * Created in the confirm task's onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * These three views are reassigned each time showAlertConfirm builds a dialog. The confirm
	 * task reads the comment later, so it sees the text from the most recently built dialog.
	 */
	private EditText _confirmComment;
	private TextView _confirmCommentCount;
	private EditText _confirmPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try
		{
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.page_fleet_status_alert_detail);
	
			// Create internal data manager
			dataManager = CDataManager.getInstance(getApplicationContext());
			
			// Validate that the app is already logged in
			if (!((AppUIShareData)getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(AtvFleetStatusAlertDetail.this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			
			//Validate that there is a selected alert
			if (((AppUIShareData)getApplication()).getSelectedAlerts().size() == 0 || ((AppUIShareData)getApplication()).getFleetStatusAlertDetails() == null)
			{
				finish();
				return;
			}
			
			_alert = (((AppUIShareData)getApplication()).getSelectedAlerts().get(0));
			_fleetStatusAlertDetails = ((AppUIShareData)getApplication()).getFleetStatusAlertDetails();
			
			//Update action bar label
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_alert_detail_action_bar));
			
			//Update header - alert info
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout llHeader = (LinearLayout)inflater.inflate(R.layout.page_fleet_status_alert_detail_header, null);
			
			((ImageView)llHeader.findViewById(R.id.page_alert_detail_type)).setImageResource(AppUIUtils.GetAlertTypeIcoResID(_alert.getAlertType()));
			// The vehicle label is derived from the detail count. For example, 1 gives the
			// one-vehicle string and 3 gives "3 " plus the vehicles string. With 0 details the
			// alert keeps whatever label it already had.
			if (_fleetStatusAlertDetails.size() == 1)
			{
				_alert.setVehicleLabel(getString(R.string.page_fleet_status_alert_detail_one_vehicle));
			}
			else if (_fleetStatusAlertDetails.size() > 1)
			{
				_alert.setVehicleLabel(String.valueOf(_fleetStatusAlertDetails.size()) + " " + getString(R.string.page_fleet_status_alert_detail_vehicles));
			}
			((TextView)llHeader.findViewById(R.id.page_alert_detail_vehicle)).setText(_alert.getVehicleLabel());
			((TextView)llHeader.findViewById(R.id.page_alert_detail_datetime)).setText(_alert.getTimestamp() != null ? 
					DateUtils.dateToLocallyFormattedDateString(this, _alert.getTimestamp()) + " " + DateUtils.dateToLocallyFormattedTimeString(this, _alert.getTimestamp()) : "");
			((TextView)llHeader.findViewById(R.id.page_alert_detail_alertname)).setText(_alert.getAlertName());
			((TextView)llHeader.findViewById(R.id.page_alert_detail_alerttype)).setText(AppUIUtils.getAlertTypeDisplay(AtvFleetStatusAlertDetail.this, _alert.getAlertType()));
			((TextView)llHeader.findViewById(R.id.page_alert_detail_description)).setText(_alert.getDescription());
			
			// A confirmed alert shows green status text and hides the confirm panel with
			// INVISIBLE, which keeps its layout space. An unconfirmed alert shows red text and
			// gets the click listener, so confirming is only reachable from this branch.
			if (_alert.isConfirmed())
			{
				((TextView)llHeader.findViewById(R.id.page_alert_detail_status)).setText(getString(R.string.page_alert_detail_status_confirmed));
				((TextView)llHeader.findViewById(R.id.page_alert_detail_status)).setTextColor(Color.rgb(51, 153, 0));
				((LinearLayout)findViewById(R.id.page_fleet_status_alert_confirm)).setVisibility(View.INVISIBLE);
			}
			else
			{
				((TextView)llHeader.findViewById(R.id.page_alert_detail_status)).setText(getString(R.string.page_alert_detail_status_unconfirmed));
				((TextView)llHeader.findViewById(R.id.page_alert_detail_status)).setTextColor(Color.rgb(255, 0, 0));
				((LinearLayout)findViewById(R.id.page_fleet_status_alert_confirm)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.page_fleet_status_alert_confirm)).setOnClickListener(confirmOnClickListener);
			}
			
			//Update alert list
			_listView = (ListView) findViewById(R.id.page_alert_detail_center);
			// The header is added before setAdapter because older Android releases require header
			// views to be added first. ListView offsets positions for the header, so the adapter's
			// position 0 is still the first detail.
			_listView.addHeaderView(llHeader);
			
			_adpFleetStatusAlertDetail = new AdpFleetStatusAlertDetail();
			_listView.setAdapter(_adpFleetStatusAlertDetail);
			
			//Set event handler on the logo to return to home page
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Opens the home screen without finishing this one, so Back from home can return here.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvFleetStatusAlertDetail.this, AtvHome.class);
					startActivity(intent);			
				}
				});
		}
		catch (Exception ex)
		{
			// As in every handler here, a failure is logged and reported through the exception
			// broadcast rather than rethrown, so the screen may be left partly filled.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
		
	}

	/**
	 * Any exception from building the dialog is logged and broadcast here instead of crashing the
	 * click.
	 */
	private View.OnClickListener confirmOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			try
			{
				showAlertConfirm();
			}
			catch (Exception ex)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
		
	};
	
	/**
	 * Builds a fresh dialog on every click and rebinds the comment, counter and password fields to
	 * that dialog's views.
	 */
	private void showAlertConfirm()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_alert_confirm_dialog_title));
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout dialogView = (LinearLayout) inflater.inflate(R.layout.page_alert_item_confirm_dialog, null);
			_confirmComment = (EditText)dialogView.findViewById(R.id.page_alert_item_confirm_dialog_comment);
			_confirmCommentCount = (TextView)dialogView.findViewById(R.id.page_alert_item_confirm_dialog_count);
			_confirmPassword = (EditText)dialogView.findViewById(R.id.page_alert_item_confirm_dialog_password);
			
			// Only afterTextChanged does any work. Typing "hello" shows "5/160". The counter keeps
			// its layout text until the first edit, and nothing here blocks text longer than 160
			// characters.
			_confirmComment.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					_confirmCommentCount.setText(String.valueOf(_confirmComment.getText().toString().length()) + "/160");
					
				}});
			
			builder.setView(dialogView);
			
			builder.setPositiveButton(getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The typed password must equal the logged-in user's password from the data
					// manager before anything is sent. On a mismatch only an error dialog appears.
					// The builder's buttons close the dialog in both cases.
					if (_confirmPassword.getText().toString().equals(dataManager.getUser().getPassword()))
					{
						new ConfirmRequestTask().execute();
					}
					else
					{
						AppUIUtils.showErrorDialog(AtvFleetStatusAlertDetail.this, getString(R.string.page_alert_confirm_dialog_password_error));
					}
				}
			});
			
			// Cancel does nothing beyond the default dismissal.
			builder.setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			AlertDialog alertDialog = builder.create();
			
			alertDialog.show();
			
			
		}
		catch (Exception ex)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
		
	}
	
	/**
	 * Only the first Back press, with repeat count 0, is handled: it opens the alert list and
	 * consumes the key. This activity is not finished. Every other key returns false, so it is not
	 * handled here.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    boolean bReturn = false; 
	    if(keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) 
	    { 
	    	Intent intent = new Intent();
	    	intent.setClass(AtvFleetStatusAlertDetail.this, AtvAlert.class);
	    	startActivity(intent);
	    	
	    	bReturn = true; 
	    } 
	    return bReturn; 
	} 
	
	/**
	 * Adapter over the outer _fleetStatusAlertDetails field. It holds no data of its own, so
	 * notifyDataSetChanged redraws rows from that list.
	 */
	private class AdpFleetStatusAlertDetail extends BaseAdapter{

		public AdpFleetStatusAlertDetail() {
		}
		
		@Override
		public int getCount() {
			return _fleetStatusAlertDetails.size();
		}

		@Override
		public Object getItem(int position) {
			return _fleetStatusAlertDetails.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try
			{
				// A recycled row view is reused as is. Every field below is set, or its visibility
				// reset, on each call so that no values from another row remain.
				if(convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (RelativeLayout) inflater.inflate(R.layout.page_fleet_status_alert_detail_item, null);
				}		
				CFleetStatusAlertDetail fleetStatusAlertDetail = _fleetStatusAlertDetails.get(position);
				
				((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_label)).setText(fleetStatusAlertDetail.getVehicleLabel());
				((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_status)).setText(AppUIUtils.getFleetStatusAlertVehicleStatusDisplayByEventId(getApplicationContext(), fleetStatusAlertDetail.getVehicleStatus()));
				((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_status)).setTextColor(AppUIUtils.getFleetStatusAlertVehicleStatusColorByStatusID(fleetStatusAlertDetail.getVehicleStatus()));

				TextView tvVehiclePOI = ((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_poi));
				// The POI label is hidden when it is null or only whitespace; otherwise it is
				// shown in brackets, for example "[Depot]". The address checks below do not trim,
				// so an address of only spaces counts as present.
				if (fleetStatusAlertDetail.getVehiclePOI() == null || fleetStatusAlertDetail.getVehiclePOI().trim().equals(""))
				{
					tvVehiclePOI.setVisibility(View.GONE);
				}
				else
				{
					tvVehiclePOI.setVisibility(View.VISIBLE);
					tvVehiclePOI.setText("[" + fleetStatusAlertDetail.getVehiclePOI() + "]");
				}
				if (fleetStatusAlertDetail.getVehicleAddress() == null || fleetStatusAlertDetail.getVehicleAddress().equals(""))
				{
					((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_address)).setText(getString(R.string.address_resolving));
					// Starts a background resolve for this detail and shows the resolving text
					// meanwhile. After each refresh getView runs again, so a row whose address is
					// still empty at that point starts another task.
					new ResolveFleetStatusAlertDetailVehicleAddressTask().execute(fleetStatusAlertDetail);
				}
				else
				{
					((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_address)).setText(fleetStatusAlertDetail.getVehicleAddress());
				}
				((TextView)convertView.findViewById(R.id.page_alert_detail_item_vehicle_time)).setText(DateUtils.dateToLocallyFormattedDateString(getApplicationContext(), fleetStatusAlertDetail.getTime()) + " " + 
						DateUtils.dateToLocallyFormattedTimeString(getApplicationContext(), fleetStatusAlertDetail.getTime()));
				
				TextView tvLastStopPOI = ((TextView)convertView.findViewById(R.id.page_alert_detail_item_last_stop_poi));
				if (fleetStatusAlertDetail.getLastStopPOI() == null || fleetStatusAlertDetail.getLastStopPOI().trim().equals(""))
				{
					tvLastStopPOI.setVisibility(View.GONE);
				}
				else
				{
					tvLastStopPOI.setVisibility(View.VISIBLE);
					tvLastStopPOI.setText("[" + fleetStatusAlertDetail.getLastStopPOI() + "]");
				}
				if (fleetStatusAlertDetail.getLastStopAddress() == null || fleetStatusAlertDetail.getLastStopAddress().equals(""))
				{
					((TextView)convertView.findViewById(R.id.page_alert_detail_item_last_stop_address)).setText(getString(R.string.address_resolving));
					// Same pattern as the vehicle address, applied to the last-stop address.
					new ResolveFleetStatusAlertDetailLastStopAddressTask().execute(fleetStatusAlertDetail);
				}
				else
				{
					((TextView)convertView.findViewById(R.id.page_alert_detail_item_last_stop_address)).setText(fleetStatusAlertDetail.getLastStopAddress());
				}
				((TextView)convertView.findViewById(R.id.page_alert_detail_item_last_stop_time)).setText(DateUtils.dateToLocallyFormattedDateString(getApplicationContext(), fleetStatusAlertDetail.getLastStopTime()) + " " + 
						DateUtils.dateToLocallyFormattedTimeString(getApplicationContext(), fleetStatusAlertDetail.getLastStopTime()));
				
				return convertView;
			}
			catch (Exception ex)
			{
			
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			// Reached only when binding the row threw an exception.
			return null;
		}
	}
	
	/**
	 * Receives details as plain Objects and casts each one to CFleetStatusAlertDetail. The data
	 * manager fills in the address off the UI thread, and onPostExecute then refreshes the list on
	 * the UI thread.
	 */
	private class ResolveFleetStatusAlertDetailVehicleAddressTask extends AsyncTask<Object, Void, Void>{

		@Override
		protected Void doInBackground(Object... fleetStatusAlertDetails) {

			for (Object fleetStatusAlertDetail : fleetStatusAlertDetails) {
				dataManager.resolveFleetStatusAlertDetailVehicleAddress(getApplicationContext(), (CFleetStatusAlertDetail)fleetStatusAlertDetail);
			}
			
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	_adpFleetStatusAlertDetail.notifyDataSetChanged();
	    }
	}

	/**
	 * Twin of the vehicle-address task, resolving the last-stop address instead.
	 */
	private class ResolveFleetStatusAlertDetailLastStopAddressTask extends AsyncTask<Object, Void, Void>{

		@Override
		protected Void doInBackground(Object... fleetStatusAlertDetails) {

			for (Object fleetStatusAlertDetail : fleetStatusAlertDetails) {
				dataManager.resolveFleetStatusAlertDetailLastStopAddress(getApplicationContext(), (CFleetStatusAlertDetail)fleetStatusAlertDetail);
			}
			
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	_adpFleetStatusAlertDetail.notifyDataSetChanged();
	    }
	}

	/**
	 * Sends the confirmation for the current alert. It returns true only when the data manager
	 * reports success. A false result or an exception both make it return false.
	 */
	private class ConfirmRequestTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			// Shows a spinner with an empty title that cannot be cancelled. It stays up until
			// onPostExecute dismisses it.
			_progressDialog = ProgressDialog.show(AtvFleetStatusAlertDetail.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}
		
		@Override
		protected Boolean doInBackground(Void... unusedVariable) {
			boolean result = false;
			
			try
			{
				// The data manager's multi-alert call takes IDs ending in "|". Here it holds one
				// ID, so an alert ID of 42 gives "42|".
				String alertIdsToConfirm = String.valueOf(_alert.getAlertID()) + "|";

				if (dataManager.confirmMultipleAlerts(AtvFleetStatusAlertDetail.this, alertIdsToConfirm, _confirmComment.getText().toString()))
				{
					// The local alert is marked confirmed only after the server call succeeds, so
					// a failed call leaves its state unchanged.
					_alert.setComment(_confirmComment.getText().toString());
					_alert.setConfirmed(true);
					
					result = true;
				}
				else
				{					
					result = false;
				}
			}
			catch (Exception ex)
			{
				result = false;
				
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean isSuccess) {
			
			try
			{
				// Null-checked because the dialog is assigned only in onPreExecute.
				if(_progressDialog != null)
				{
					_progressDialog.dismiss();
				}
				
				if (isSuccess)
				{
					((TextView)findViewById(R.id.page_alert_detail_status)).setText(getString(R.string.page_alert_detail_status_confirmed));
					((TextView)findViewById(R.id.page_alert_detail_status)).setTextColor(Color.rgb(51, 153, 0));
					((LinearLayout)findViewById(R.id.page_fleet_status_alert_confirm)).setVisibility(View.INVISIBLE);
					// Lowers the stored confirmed-alert count by exactly one, matching the single
					// ID that was sent.
					dataManager.subtractConfirmedAlertCount(1);
				}
				else
				{
					// Shown for both a false server result and an exception in doInBackground.
					AppUIUtils.showErrorDialog(AtvFleetStatusAlertDetail.this, getString(R.string.page_alert_confirm_alert_fail));
				}				
			}
			catch (Exception ex)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}

	}

}

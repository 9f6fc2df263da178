/*
 * Collects the details of a new point of interest at a map location already stored on the
 * application object, then saves it through the data manager. onCreate sends the user to login
 * when app data isn't loaded and closes when no location was chosen; otherwise it fills the type
 * spinner, caps field lengths and shows an address, either from a stored Address or from a
 * background reverse-geocode lookup. Save checks the fields on the main thread, then runs
 * AddPOIRequestTask, which builds a CPoi from the form, the stored location and the address label.
 * Both background tasks share the one progress dialog field.
 */
package com.briratro.android.ui.poi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.logging.CLogger;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AtvPOIAddDetail extends FmAbstractActivity 
{
	/**
	 * Set in onCreate and later used from the save task's background thread to store the new
	 * point.
	 */
	private CDataManager dataManager = null;
	
	private Button _btnSavePOI = null;
	private Button _btnCancelPOI = null;
	
	private Spinner _spPOIType = null;
	private EditText _etPOIName = null;
	private EditText _etPOIContact = null;
	private EditText _etPOIPhone = null;
	private EditText _etPOINote = null;
	
	private TextView _tvPOIAddress = null;
	
	/**
	 * Read from the application object in onCreate; the save task converts it to degrees, so it
	 * must be non-null before Save is pressed.
	 */
	private GeoPoint _geoPoint = null;
	
	/**
	 * Shared by the geocode task and the save task; each shows a new dialog into this field and
	 * dismisses whichever one it holds when it finishes.
	 */
	private ProgressDialog _progressDialog = null;
	
	private View _viewLogoHomeButton = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	try
    	{
    		super.onCreate(savedInstanceState);
    		
    		setContentView(R.layout.page_poi_add_detail);
    		
            dataManager = CDataManager.getInstance(getApplicationContext());
    		
            // Without loaded data the form cannot be saved, so the user is sent to login; the
            // return stops the view setup below from running on a finishing activity.
            if(!((AppUIShareData)this.getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				this.finish();
				return;
			}
            
            if(((AppUIShareData)this.getApplication()).getSelectedGeoPoint() == null)
            {
            	this.finish();
            	return;
            }
    		
    		TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
    		tvActionBar.setText(getString(R.string.page_poi_detail_action_bar));
    		
    		_spPOIType = (Spinner) findViewById(R.id.page_poi_add_detail_poitype);
    		List<String> poiTypes = new ArrayList<String>();
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 6));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 8));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 12));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 13));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 14));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 15));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 16));
    		poiTypes.add(AppUIUtils.GetPOITypeDisplay(this, 17));
    		ArrayAdapter<String> adpPOIType = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, poiTypes);
    		adpPOIType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		_spPOIType.setAdapter(adpPOIType);
    		
    		// One filter array is shared by name, contact and phone, capping each at 50
    		// characters; text typed past the cap is dropped.
    		InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(50);
            
            _etPOIName = (EditText) findViewById(R.id.page_poi_add_detail_poiname);
            _etPOIName.setFilters(filterArray);
            
            _etPOIContact = (EditText) findViewById(R.id.page_poi_add_detail_poicontact);
            _etPOIContact.setFilters(filterArray);
            
            _etPOIPhone = (EditText) findViewById(R.id.page_poi_add_detail_poiphone);
            _etPOIPhone.setFilters(filterArray);
            
            // The note gets its own, larger cap of 250 characters.
            InputFilter[] filtersNote = new InputFilter[1];
            filtersNote[0] = new InputFilter.LengthFilter(250);
            
            _etPOINote = (EditText) findViewById(R.id.page_poi_add_detail_poinote);
            _etPOINote.setFilters(filtersNote);
            
            _tvPOIAddress = (TextView) findViewById(R.id.page_poi_add_detail_address);
            
            _geoPoint = ((AppUIShareData)this.getApplication()).getSelectedGeoPoint(); 
            
            // A stored Address is formatted at once; only when it is absent does the slower lookup
            // below run.
            Address poiAddress = (((AppUIShareData)this.getApplication()).getPoiAddress());
            
            if(poiAddress != null)
            {
            	_tvPOIAddress.setText(getAddress(poiAddress));
            }
            else
            {
            	// E6 values are integer microdegrees, so 53349805 becomes 53.349805 degrees.
            	// The lookup runs off the main thread and fills the label when it completes.
            	final double lat = (double)_geoPoint.getLatitudeE6() / 1000000.0;
            	final double lng = (double)_geoPoint.getLongitudeE6() / 1000000.0;
            	new AsyncTask<Void, Void, String>()
            	{
            		@Override
            		protected void onPreExecute()
            		{
            			// Not cancelable, so Save cannot run before the address is in the label.
            			_progressDialog = ProgressDialog.show(AtvPOIAddDetail.this, "", getString(R.string.alert_dialog_progressing), true, false);
            		}
            		
            		@Override
            		protected String doInBackground(Void... params)
            		{
            			// Always returns a string: the formatted address, the unknown-address
            			// text, or an empty string if an unexpected exception was caught inside.
            			return getAddress(AtvPOIAddDetail.this, lat, lng);
            		}
            		
            		@Override
            		protected void onPostExecute(final String address)
            		{
            			if(_progressDialog != null)
            			{
            				_progressDialog.dismiss();
            			}
            			// Whatever this label holds is what the save task stores as the point's
            			// address.
            			_tvPOIAddress.setText(address);
            		}
            	}.execute();
            }
            
            _btnSavePOI = (Button) findViewById(R.id.page_poi_add_detail_save);
    		_btnSavePOI.setOnClickListener(buttonOnClickListenerSave);
    		
    		_btnCancelPOI = (Button) findViewById(R.id.page_poi_add_detail_cancel);
    		_btnCancelPOI.setOnClickListener(buttonOnClickListenerCancel);	
    		
    		// The logo opens the home screen without finishing this activity, so back returns to
    		// the form.
    		_viewLogoHomeButton = this.findViewById(R.id.control_action_bar_pebble);
    		_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
 			
    			public void onClick(final View v)
    			{
    				Intent intent = new Intent();
					intent.setClass(AtvPOIAddDetail.this, AtvHome.class);
					startActivity(intent);
	        	}
    		});
    	}
    	catch(final Exception ex)
    	{
    		// Any setup failure is logged and broadcast; the activity stays open with whatever
    		// views were set up before the exception.
    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
    	}
    }
    
	/**
	 * Reverse-geocodes one coordinate pair; no match or an IOException falls back to the
	 * unknown-address text, while any other exception is logged and leaves the empty string as the
	 * result.
	 */
	private String getAddress(Context context, double lat, double lng) 
	{
		String strAddress = "";
		try
		{
		    Address address = null;
		    Geocoder geocoder = new Geocoder(context);
		    
            try 
            {
            	// At most one result is requested, so only the best match is ever formatted.
            	List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            	if(addresses != null && addresses.size() > 0)
                {
                	address = addresses.get(0);
                }
                else
                {
                	address = null;
                }
            } 
            catch (IOException ex) 
            {            
            	// The IOException leaves address null, which selects the unknown-address text
            	// below.
            	CLogger.getInstance(context).logError("CDataManager.getAddress " + ex.getMessage());
            }
		    
		    if (address != null) 
		    {
		    	// The same format as the other overload and the search results.
		    	strAddress = AppUIUtils.formatAddress(address);
		    }
		    else
            {
            	strAddress = getString(R.string.address_unknow);
            }
		}
		catch(final Exception ex)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		
	    return strAddress;
	}
	
	/**
	 * Formats an Address that is already known; null yields the unknown-address text, so the label
	 * is never left empty.
	 */
	private String getAddress(Address address)
	{
		String strAddress = "";
		
		if(address != null) 
	    {
	    	strAddress = AppUIUtils.formatAddress(address);
	    }
	    else
	    {
	    	strAddress = getString(R.string.address_unknow);
	    }
			
		return strAddress;
	}
	
	private View.OnClickListener buttonOnClickListenerSave = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			// Validation reads views and shows dialogs, so it runs here on the main thread; the
			// save task starts only when every check passes.
			if(validateUserInput(v.getContext()) == true)
			{
				new AddPOIRequestTask().execute();
			}
		}
		
		// The name is required; contact, phone and note are optional but, when non-empty, must
		// pass isStringValid. Each later check is guarded by result, so only the first failure
		// shows a dialog: an empty name plus a bad contact gives just the name dialog.
		private boolean validateUserInput(final Context context)
		{
			boolean result = true;
			try
			{
				// Unlike the checks below, this one does not move focus to the field.
				if(_etPOIName.getText().toString().length() == 0 )
				{
					result = false;
					AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_name_not_provided));
				}
				
				if(result == true && _etPOIName.getText().toString().length() > 0 
						&& AppUIUtils.isStringValid(_etPOIName.getText().toString()) == false)
				{
					_etPOIName.requestFocus();
					result = false;
					AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_invalid_characters_entered));
				}
				
				if(result == true && _etPOIContact.getText().toString().length() > 0 
						&& AppUIUtils.isStringValid(_etPOIContact.getText().toString()) == false)
				{
					_etPOIContact.requestFocus();
					result = false;
					AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_invalid_characters_entered));
				}
				
				if(result == true && _etPOIPhone.getText().toString().length() > 0 
						&& AppUIUtils.isStringValid(_etPOIPhone.getText().toString()) == false)
				{
					_etPOIPhone.requestFocus();
					result = false;
					AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_invalid_characters_entered));
				}
				
				if(result == true && _etPOINote.getText().toString().length() > 0 
						&& AppUIUtils.isStringValid(_etPOINote.getText().toString()) == false)
				{
					_etPOINote.requestFocus();
					result = false;
					AppUIUtils.showErrorDialog(context, getString(R.string.page_poi_invalid_characters_entered));
				}
			} 
			catch (final Exception ex) 
			{
				// An exception counts as invalid input, so nothing is saved.
				result = false;
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
	
			return result;
		}
	};
	
	private View.OnClickListener buttonOnClickListenerCancel = new View.OnClickListener()
	{
		public void onClick(final View v)
		{
			// Starts the add screen again without finishing this one.
			Intent intent = new Intent();
			intent.setClass(AtvPOIAddDetail.this, AtvPOIAdd.class);
			startActivity(intent);
		}
	};
    
    /**
     * Builds the point from the form and saves it off the main thread, then reports the outcome
     * and moves on to the list of points on success.
     */
    private class AddPOIRequestTask extends AsyncTask<Void, Void, Boolean> 
	{
		@Override
		protected void onPreExecute() 
		{
			_progressDialog = ProgressDialog.show(AtvPOIAddDetail.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}
	     
	    protected Boolean doInBackground(Void... params) 
	    {
	    	boolean isSuccess = false;   	
	    	try
            {
            	CPoi poi = new CPoi();
            	// The spinner's selected display text is turned back into its numeric type code.
            	poi.setPoiType(AppUIUtils.GetPOITypeByDisplay(AtvPOIAddDetail.this, AtvPOIAddDetail.this._spPOIType.getSelectedItem().toString()));
            	poi.setName(AtvPOIAddDetail.this._etPOIName.getText().toString());
            	poi.setContactName(AtvPOIAddDetail.this._etPOIContact.getText().toString());
            	poi.setContactNumber(AtvPOIAddDetail.this._etPOIPhone.getText().toString());
            	poi.setNote(AtvPOIAddDetail.this._etPOINote.getText().toString());
            	// The same microdegree conversion as the lookup, dividing by 1,000,000 to get
            	// degrees.
            	poi.setLatitude((double)_geoPoint.getLatitudeE6() / 1000000.0);
            	poi.setLongitude((double)_geoPoint.getLongitudeE6() / 1000000.0);
            	poi.setAddress(AtvPOIAddDetail.this._tvPOIAddress.getText().toString());
            	
                // The data manager's result becomes the task result; an exception before or during
                // the call leaves it false.
                isSuccess = dataManager.addPOI(poi);
            }
            catch(final Exception ex)
            {
        		CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
        		AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
            }
	        
	        return isSuccess;
	    }
	     
	    protected void onPostExecute(final Boolean status)
	    {
	    	try  
	    	{
	    		if(_progressDialog != null)
				{
					_progressDialog.dismiss();
				}
	    		
	    		// doInBackground always returns a boxed primitive, so unboxing here cannot meet
	    		// null.
	    		if(status == true )
				{
					// The success message uses the error dialog helper, then the points screen
					// opens; this activity is not finished.
					AppUIUtils.showErrorDialog(AtvPOIAddDetail.this, getString(R.string.page_poi_add_detail_success));
					
					Intent intent = new Intent();
					intent.setClass(AtvPOIAddDetail.this, AtvPOI.class);
					startActivity(intent);
				}
				else
				{
					// On failure the form stays filled in, so Save can be pressed again.
					AppUIUtils.showErrorDialog(AtvPOIAddDetail.this, getString(R.string.page_poi_add_detail_fail));
				}
				
	    	}
	    	catch(final Exception ex)
	    	{
	    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
	    	}
	    }
	}
}

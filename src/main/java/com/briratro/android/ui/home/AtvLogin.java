/*
 * Drives sign-in. Each onResume rebuilds the login form and fills the region spinner, then either
 * starts an automatic login or, after a logout, prefills the last username. The Enter button
 * checks that both fields are non-empty, hides the form behind a progress panel and runs
 * LoginRequestTask. Both tasks call CDataManager in doInBackground and hand back an integer code
 * that onPostExecute switches on: 0 marks data loaded and opens AtvHome, 1 shows a failure dialog,
 * 2 shows the forced-upgrade dialog, and 1, 2 and 4 all call doCleanupAndLogout. Codes 1 and 2
 * restore the form in both tasks.
 */
package com.briratro.android.ui.home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AtvLogin extends FmAbstractActivity{
	private CDataManager dataManager = null;
	
	private Button _btnEnter;
	private EditText _etUsername;
	private EditText _etPassword;
	
	private Spinner _spRegion;
	
	private LinearLayout _llEditText;
	private LinearLayout _llProgress;
	
	public void onConfigurationChanged(Configuration newConfig){	    
	    super.onConfigurationChanged(newConfig);
	}	
	
	@Override
	protected void onResume(){
		try{
			super.onResume();
			// The layout is set in onResume rather than onCreate, so every return to this screen
			// inflates fresh views, and every field below must be looked up again.
			setContentView(R.layout.page_login);
			
	        this.dataManager = CDataManager.getInstance(getApplicationContext());
	        
	        this._llEditText = (LinearLayout)findViewById(R.id.page_login_edittext);
	        // Starts in the idle state with inputs shown and progress hidden; the automatic-login
	        // branch below may switch this straight away.
	        this._llEditText.setVisibility(View.VISIBLE);

	        this._llProgress = (LinearLayout)findViewById(R.id.page_login_progress);
	        this._llProgress.setVisibility(View.INVISIBLE);	        
	        
	        this._etUsername = (EditText)findViewById(R.id.page_login_username);	        
	        this._etPassword = (EditText)findViewById(R.id.page_login_password);
	        
	        // region spinner
	        this._spRegion = (Spinner)findViewById(R.id.page_login_region);
	        List<String> regions = new ArrayList<String>();
	        // Spinner positions 0 and 1 hold the strings for regions 0 and 1 in that order, so the
	        // saved region index and the setSelection values line up with these entries.
	        regions.add(AppUIUtils.getRegionString(getApplicationContext(), 0));
	        regions.add(AppUIUtils.getRegionString(getApplicationContext(), 1));
	        ArrayAdapter<String> adpRegion = new ArrayAdapter<String>(this, 
	        		android.R.layout.simple_spinner_item, regions);
	        
	        adpRegion.setDropDownViewResource(
	        		android.R.layout.simple_spinner_dropdown_item);
	        this._spRegion.setAdapter(adpRegion);
	        
	        // A value of -1 means no region was saved. After a successful manual login, the
	        // selected position is stored (see LoginRequestTask).
	        int selection = PreferenceConfig.getInstance(this).getRegionIndex();
	        
	        if ( selection != -1) //is there a last selected region
	        	this._spRegion.setSelection(selection);
	        else {
		        // Determine current locale: GB or IE select the first region,
		        // any other locale the second one.
		        Locale userLocale = Locale.getDefault();
	
		        // A US default locale selects index 1, the same as the final fallback. For
		        // example, fr_FR also gets 1, while en_IE gets 0.
		        if (userLocale == Locale.US)
		        	this._spRegion.setSelection(1);
		        else if (userLocale.getCountry().equals("GB") || 
		        		userLocale.getCountry().equals("IE"))
		        	this._spRegion.setSelection(0);
		        else 
		        	this._spRegion.setSelection(1);
		        
	        }
	        
	        this._btnEnter = (Button)findViewById(R.id.page_login_enter);
	        this._btnEnter.setVisibility(View.VISIBLE);
	        this._btnEnter.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v){
					// These checks use the untrimmed text, while LoginRequestTask trims both
					// values before sending them.
					if(_etUsername.getText().toString().equals(""))
						AppUIUtils.showErrorDialog(AtvLogin.this, getString(R.string.page_login_username_empty));		
					else if(_etPassword.getText().toString().equals(""))
						AppUIUtils.showErrorDialog(AtvLogin.this, getString(R.string.page_login_password_empty));
					else
					{
						// The form is hidden and progress shown before the task starts;
						// onPostExecute shows the form again for failure codes.
						_btnEnter.setVisibility(View.INVISIBLE);
						_spRegion.setVisibility(View.INVISIBLE);
						_llEditText.setVisibility(View.INVISIBLE);
						_llProgress.setVisibility(View.VISIBLE);
						
						new LoginRequestTask().execute();	
					}
				}
			});
	        
	        // When isLoggingOut is false, automatic login runs with the form hidden. When it is
	        // true, the form stays shown and the username may be prefilled from the logout.
	        if (!dataManager.isLoggingOut()){
				// First entry
		        // try automatic login
				this._btnEnter.setVisibility(View.INVISIBLE);
				this._spRegion.setVisibility(View.INVISIBLE);
				this._llEditText.setVisibility(View.INVISIBLE);
				this._llProgress.setVisibility(View.VISIBLE);				
				
				new AutomaticLoginTask().execute();
			} 
			else {
				// Coming out from Logout
				if (dataManager.getLoggingOutLogin() != null && !dataManager.getLoggingOutLogin().equals("")){
					this._etUsername.setText(dataManager.getLoggingOutLogin());
					this._etPassword.requestFocus();
				}
			}
	        // Both flags are cleared after either path, so the next resume goes to automatic login
	        // unless a new logout sets them again.
	        dataManager.setIsLoggingOut(false);
	        dataManager.setLoggingOutLogin("");
		}
		catch(Exception e){
			CLogger.getInstance(AtvLogin.this.getApplicationContext()).logError(
					"Exception caught", e);

			AppUIUtils.sendExceptionBroadcast(
					AtvLogin.this.getApplicationContext(), true,
					this.getClass().getName());			
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // consume the first back key press; other keys are not handled
	    return keyCode == KeyEvent.KEYCODE_BACK
	        && event.getRepeatCount() == 0;
	}
	
	/**
	 * The dialog's single button opens the market listing for the app's package. If no app handles
	 * the market URI, the error is only logged.
	 */
	private void showForceUpgrade(){
		try{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	
	    	alertDialog.setMessage(getString(R.string.page_login_upgrade_required));
	    	
	    	alertDialog.setButton(getString(R.string.alert_dialog_upgrade),
	    	new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int which){
	    			Uri marketUri = Uri.parse("market://details?id=com.briratro.android");			  
	                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);			  
	                try{
	                	startActivity(intent);
	                }
	                catch(ActivityNotFoundException e){
	                	CLogger.getInstance(AtvLogin.this.getApplicationContext()).logError(
	                			"Exception caught", e);
	                }
	    		}
	    	});
	
	    	alertDialog.show();
		}
		catch(Exception e){
			CLogger.getInstance(AtvLogin.this.getApplicationContext()).logError(
					"Exception caught", e);

			AppUIUtils.sendExceptionBroadcast(
					AtvLogin.this.getApplicationContext(), true,
					this.getClass().getName());			
		}
	}
	
	/**
	 * Manual login: reads the trimmed username and password and the selected region from the form,
	 * then handles the result code in onPostExecute.
	 */
	private class LoginRequestTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			// Defaults to 1, so an exception while reading the form or logging in is reported as
			// an ordinary failure, with the error dialog and the form restored.
			Integer iResponse = Integer.valueOf(1);
			try {
				String login = AtvLogin.this._etUsername.getText().toString().trim();
				String password = AtvLogin.this._etPassword.getText().toString().trim();
				// AppUIUtils maps the spinner's label text back to a region value, so the value
				// depends on the label, not on the position.
				int region=AppUIUtils.getRegionValue(getApplicationContext(),
						_spRegion.getSelectedItem().toString());
				iResponse = CDataManager.getInstance(getApplicationContext()).
						doNormalLogin(getApplication(), login, password, region);
			} 
			catch (Exception e) {
				CLogger.getInstance(AtvLogin.this.getApplicationContext()).logError(
						"Exception caught", e);

				AppUIUtils.sendExceptionBroadcast(
						AtvLogin.this.getApplicationContext(), true,
						this.getClass().getName());			
			}
			return iResponse;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// Codes not listed here, such as 3, fall through with nothing done.
				switch (result) {
				case 0:
					// succeed
					((AppUIShareData)getApplication()).setDataLoaded(true);
					// Saving the spinner position lets the next onResume preselect the same region
					// instead of choosing one from the locale.
					PreferenceConfig.getInstance(AtvLogin.this).
						setRegionIndex(AtvLogin.this._spRegion.getSelectedItemPosition());
					
					Intent intent = new Intent();
					intent.setClass(AtvLogin.this, AtvHome.class);
					
					startActivity(intent);
					break;
					
				case 1:
					// failed
					CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
					AppUIUtils.showErrorDialog(AtvLogin.this, getString(R.string.page_login_failed));
					
					// Only the password is cleared, so the user can retry with the same username.
					AtvLogin.this._etPassword.setText("");
					
					AtvLogin.this._btnEnter.setVisibility(View.VISIBLE);
					_spRegion.setVisibility(View.VISIBLE);
					AtvLogin.this._llEditText.setVisibility(View.VISIBLE);
					AtvLogin.this._llProgress.setVisibility(View.INVISIBLE);
					break;
				
				case 2:
					CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
					showForceUpgrade();
					
					// Both fields are cleared here, unlike code 1.
					AtvLogin.this._etUsername.setText("");
					AtvLogin.this._etPassword.setText("");

					AtvLogin.this._btnEnter.setVisibility(View.VISIBLE);
					_spRegion.setVisibility(View.VISIBLE);
					AtvLogin.this._llEditText.setVisibility(View.VISIBLE);
					AtvLogin.this._llProgress.setVisibility(View.INVISIBLE);
					break;
					
				// For code 4 only cleanup runs; the visibility of the form and progress panel is
				// left unchanged.
				case 4:
					CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
					break;
				}
			}
			catch (Exception e) {
				CLogger.getInstance(AtvLogin.this.getApplicationContext()).logError(
						"Exception caught", e);

				AppUIUtils.sendExceptionBroadcast(
						AtvLogin.this.getApplicationContext(), true,
						this.getClass().getName());			
			}
		}
	}
	
	/**
	 * Automatic login, started from onResume when the user is not coming from a logout;
	 * doAutomaticLogin is given no form values.
	 */
	private class AutomaticLoginTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {		
			return CDataManager.getInstance(getApplicationContext()).
					doAutomaticLogin(getApplication());
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				switch (result) {
				// Unlike the manual path, a successful automatic login does not save the region
				// index.
				case 0:
					// succeed
					((AppUIShareData)getApplication()).setDataLoaded(true);

					Intent intent = new Intent();
					intent.setClass(AtvLogin.this, AtvHome.class);
					
					startActivity(intent);
					break;
					
				case 1:
					// failed;
					CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
		    		AppUIUtils.showErrorDialog(AtvLogin.this, getString(R.string.page_login_failed_automatic));
					
		    		// After a failed automatic login, both fields are cleared and the form is
		    		// restored so the user can sign in by hand.
		    		AtvLogin.this._etUsername.setText("");
					AtvLogin.this._etPassword.setText("");

					AtvLogin.this._btnEnter.setVisibility(View.VISIBLE);
					_spRegion.setVisibility(View.VISIBLE);
					AtvLogin.this._llEditText.setVisibility(View.VISIBLE);
					AtvLogin.this._llProgress.setVisibility(View.INVISIBLE);
					break;
				
				case 2:
					CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
					showForceUpgrade();
					
					AtvLogin.this._etUsername.setText("");
					AtvLogin.this._etPassword.setText("");

					AtvLogin.this._btnEnter.setVisibility(View.VISIBLE);
					_spRegion.setVisibility(View.VISIBLE);
					AtvLogin.this._llEditText.setVisibility(View.VISIBLE);
					AtvLogin.this._llProgress.setVisibility(View.INVISIBLE);
					break;
										
				// For code 4 this task restores the form after cleanup, while LoginRequestTask
				// only cleans up.
				case 4:
					CDataManager.getInstance(getApplicationContext()).doCleanupAndLogout();
					
					AtvLogin.this._btnEnter.setVisibility(View.VISIBLE);
					_spRegion.setVisibility(View.VISIBLE);
					AtvLogin.this._llEditText.setVisibility(View.VISIBLE);
					AtvLogin.this._llProgress.setVisibility(View.INVISIBLE);
					break;
				}
			}
			catch (Exception e) {
				CLogger.getInstance(AtvLogin.this.getApplicationContext()).logError(
						"Exception caught", e);

				AppUIUtils.sendExceptionBroadcast(
						AtvLogin.this.getApplicationContext(), true,
						this.getClass().getName());			
			}
		}
	}
	
	
}

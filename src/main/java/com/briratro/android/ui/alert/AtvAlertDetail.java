/*
 * Shows the first alert held in the application's shared selection and lets the user confirm it
 * with a comment and a password check. onCreate sends the user to the login screen when data is
 * not loaded, closes when nothing is selected, and otherwise fills the views according to the
 * alert type (2 for speed, 6 for idling). For an unconfirmed alert, the confirm button works in
 * two taps: the first shows the comment, password and counter views, and the second checks the
 * password and starts ConfirmRequestTask. That task sends the confirmation in the background and,
 * on success, switches the screen to the confirmed layout.
 */
package com.briratro.android.ui.alert;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

public class AtvAlertDetail extends FmAbstractActivity {
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute, so it lives across
     * both threads' callbacks.
     */
    private ProgressDialog _progressDialog;
    private CAlert _alert;
    /**
     * These three views are assigned only when the alert is unconfirmed; the click listener and
     * ConfirmRequestTask depend on that.
     */
    private EditText _etComment;
    private EditText _etPassword;
    private TextView _tvCount;
    private View _viewLogoHomeButton;
    /**
     * Assigned in onCreate before any listener can fire.
     */
    private CDataManager dataManager = null;

    /**
     * The visibility of the comment field acts as the stage flag, so the first tap reveals the
     * inputs and a later tap submits.
     */
    View.OnClickListener confirmButtonClickListener=new View.OnClickListener() { 
    	@Override
		public void onClick(View v){
			try {
        		  if(_etComment.getVisibility()!=View.VISIBLE){
        			  // In read-only mode the inputs are never revealed, so the second stage
        			  // cannot be reached.
        			  if (dataManager.isReadOnly()) {
        				  AppUIUtils.showErrorDialog(AtvAlertDetail.this, getString(R.string.readonly_dialog_message));
        			  }else{
        				  _etComment.setVisibility(View.VISIBLE);
            			  _etPassword.setVisibility(View.VISIBLE);
            			  _tvCount.setVisibility(View.VISIBLE);
        			  }
        			
        		  }
        		  else{				  
        			  //check password
       				  	if( _etPassword.getText().toString().equals("") ||!_etPassword.getText().toString().equals(dataManager.getUser().getPassword())){
       				  		
       				  		// An empty entry is rejected even when it would match the stored
       				  		// password.
       				  		AppUIUtils.showErrorDialog(AtvAlertDetail.this, getString(R.string.page_alert_confirm_dialog_password_error));
       				  	}
       				  	else{ 
           				  	// A new task is built on each submit because an AsyncTask instance can
           				  	// run only once.
           				  	new ConfirmRequestTask().execute();
       				  	}
        		  }
        		  
	            } catch (Exception ex) {
	                // Failures are logged and broadcast rather than propagated out of the click.
	                CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
	                AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
	            }  
    		}
    	 }; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.page_alert_detail);
            dataManager = CDataManager.getInstance(this.getApplicationContext());
            // The login screen is started when data is not loaded, and this activity is
            // finished without running the setup below.
            if (!((AppUIShareData)getApplication()).isDataLoaded()) {
                Intent intent = new Intent();
                intent.setClass(this, AtvLogin.class);
                startActivity(intent);
                this.finish();
                return;
            }
            // With an empty selection the activity finishes and the else branch, which sets up
            // every view, is skipped.
            if (((AppUIShareData)getApplication()).getSelectedAlerts().size() == 0) {
                //no alert selected
                this.finish();
            } else {
                //alert selected
                this._alert = ((AppUIShareData)getApplication()).getSelectedAlerts().get(0);
                TextView tvActionBar = (TextView)findViewById(R.id.control_action_bar_label);
                tvActionBar.setText(this.getString(R.string.page_alert_detail_action_bar));
                
                ImageView imgAlertType = (ImageView)findViewById(R.id.page_alert_detail_type);
                // The icon is always set; the text label beside it is shown only for type 6.
                imgAlertType.setImageResource(AppUIUtils.GetAlertTypeIcoResID(_alert.getAlertType()));
                if (_alert.getAlertType() == 6) {
                	TextView alertText=((TextView)findViewById(R.id.page_alert_detail_type_text));
                    alertText.setText(AppUIUtils.getAlertTypeDisplay(this.getApplicationContext(), _alert.getAlertType()));
                    alertText.setVisibility(View.VISIBLE);
                }else{
                	((TextView)findViewById(R.id.page_alert_detail_type_text)).setText("");
                	((TextView)findViewById(R.id.page_alert_detail_type_text)).setVisibility(View.GONE);
                }
                ((TextView)findViewById(R.id.page_alert_detail_vehicle)).setText(this._alert.getVehicleLabel());
                ((TextView)findViewById(R.id.page_alert_detail_datetime)).setText(this._alert.getTimestamp() != null?DateUtils.dateToLocallyFormattedDateString(this, this._alert.getTimestamp()) + " " + DateUtils.dateToLocallyFormattedTimeString(this, this._alert.getTimestamp()) : "");
                ((TextView)findViewById(R.id.page_alert_detail_alerttype)).setText(AppUIUtils.getAlertTypeDisplay(this, this._alert.getAlertType()));
                ((TextView)findViewById(R.id.page_alert_detail_alertname)).setText(this._alert.getAlertName());
                if (this._alert.getAlertType() == 2) {
	                	findViewById(R.id.page_alert_detail_alertspeed_section).setVisibility(View.VISIBLE);
	                    ((TextView)findViewById(R.id.page_alert_detail_alertspeed)).setText(AppUIUtils.speedToString(this.getApplicationContext(), this._alert.getSpeed()));
	                    
	                    ((TextView)findViewById(R.id.page_alert_detail_alertspeed)).setTextColor(Color.rgb(102,102,102));
	                    
	                    // The posted-speed control starts hidden with its default icon and
	                    // padding, and the branch below turns it on only for posted-speed alerts.
	                    findViewById(R.id.page_alert_detail_postspeed_control).setVisibility(View.GONE);
						((ImageView)findViewById(R.id.page_alert_detail_speedlimit)).setImageResource(AppUIUtils.getSpeedLimitIcoResID(this.getApplicationContext()));
					    // Density turns the dp value into pixels; for example, a top of 10 at
					    // density 2.0 gives 20 px of top padding.
					    float scale = getResources().getDisplayMetrics().density;
						((TextView)findViewById(R.id.page_alert_detail_postspeed)).setPadding(0,(int)(AppUIUtils.getSpeedLimitTextTop(this.getApplicationContext())*scale), 0, 0);
	                    ((TextView)findViewById(R.id.page_alert_detail_postspeed)).setText("");
	                    
	                    // Both the feature flag and the alert's own flag must be true. If so, the
	                    // type label reads as a speed limit and the speed turns red; otherwise the
	                    // label reads as a speed threshold.
	                    if (this.dataManager.isPostedSpeedFeatureEnabled() && this._alert.isPostedSpeedAlert()) {
	                    	((TextView)findViewById(R.id.page_alert_detail_alerttype)).setText(this.getString(R.string.alert_type_speedlimit));
	                    	((TextView)findViewById(R.id.page_alert_detail_alertspeed)).setTextColor(Color.RED);
                            
	                    	findViewById(R.id.page_alert_detail_postspeed_control).setVisibility(View.VISIBLE);
		                	((TextView)findViewById(R.id.page_alert_detail_postspeed)).setText(AppUIUtils.speedLimitToString(this.getApplicationContext(), this._alert.getSpeedLimit()));
							// A duration of 1 swaps in the road-speed icon and a fixed 13 dp top
							// padding in place of the computed value.
							if(_alert.getDuration()==1){
								((ImageView)findViewById(R.id.page_alert_detail_speedlimit)).setImageResource(R.drawable.ico_roadspeed);
								((TextView)findViewById(R.id.page_alert_detail_postspeed)).setPadding(0,(int)(13*scale), 0, 0);
							}
	                    } else {
	                    	((TextView)findViewById(R.id.page_alert_detail_alerttype)).setText(this.getString(R.string.alert_type_speedthreshold));
	                    }
                } else {
                	findViewById(R.id.page_alert_detail_alertspeed_section).setVisibility(View.GONE);
                }
                // For idling, the duration is divided by 60 using integer division, so 150 becomes
                // 2 and any remainder is dropped.
                if (this._alert.getAlertType() == 6) {
                    findViewById(R.id.page_alert_detail_idling_area).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.page_alert_detail_idling)).setText(DateUtils.absoluteMinutesToFormattedString(this._alert.getDuration() / 60));
                } else {
                	findViewById(R.id.page_alert_detail_idling_area).setVisibility(View.GONE);
                }
                // The description area is shown only for a non-null, non-empty description.
                if (this._alert.getDescription() != null && !this._alert.getDescription().equals("")) {
	                findViewById(R.id.page_alert_detail_description_area).setVisibility(View.VISIBLE);
	                ((TextView)findViewById(R.id.page_alert_detail_description)).setText(this._alert.getDescription());
                }else{
                	 findViewById(R.id.page_alert_detail_description_area).setVisibility(View.GONE);
                }
                // A confirmed alert shows its stored comment. No confirm listener is attached, so
                // the input fields are never looked up here.
                if (this._alert.isConfirmed()) {
	            	    ((TextView)findViewById(R.id.page_alert_detail_status)).setText(getString(R.string.page_alert_detail_status_confirmed));
	            	    ((TextView)findViewById(R.id.page_alert_detail_status)).setTextColor(Color.rgb(51,153,0));	            	     
	            	    ((LinearLayout)findViewById(R.id.page_alert_detail_confirmed_area)).setVisibility(View.VISIBLE);
	            	    ((TextView)findViewById(R.id.page_alert_detail_comment)).setText(this._alert.getComment());
	               
                } else {
                	    ((TextView)findViewById(R.id.page_alert_detail_status)).setText(getString(R.string.page_alert_detail_status_unconfirmed));
                	    ((TextView)findViewById(R.id.page_alert_detail_status)).setTextColor(Color.rgb(255,0,0));
                	    // The watcher below keeps the counter in step with each edit.
                	    _etComment = (EditText)findViewById(R.id.page_alert_detail_unconfirmed_comment);
                	    _etComment.addTextChangedListener(new TextWatcher() {
                	    	
            		        @Override
            		        public void onTextChanged(CharSequence s, int start, int before, int count) {
            		        	
            		        }
            		        @Override
            		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            		        	
            		        }
            		        @Override
            		        public void afterTextChanged(Editable s) {
            		        	 // For example, 42 characters show as "42/160"; the 160 is only
            		        	 // part of the displayed text.
            		        	 _tvCount.setText(_etComment.getText().toString().length()+"/160");
            		        } 
            		        
            		        });
                	    
                	   
                	    
                	    _etPassword = (EditText)findViewById(R.id.page_alert_detail_unconfirmed_password);
                	    _tvCount = (TextView)findViewById(R.id.page_alert_detail_unconfirmed_count);
                    ((LinearLayout)findViewById(R.id.page_alert_detail_unconfirmed_area)).setVisibility(View.VISIBLE);
                    
                	 // The inputs start hidden, which puts the confirm listener in its first
                	 // stage.
                	 _etComment.setVisibility(View.GONE);
           			  _etPassword.setVisibility(View.GONE);
           			  _tvCount.setVisibility(View.GONE);
                	((Button)findViewById(R.id.page_alert_detail_unconfirmed_bt_confirm)).setOnClickListener(confirmButtonClickListener);
                	
                }
                
                // The logo opens the home screen without finishing this activity.
                this._viewLogoHomeButton = this.findViewById(R.id.control_action_bar_pebble);
                this._viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.setClass(AtvAlertDetail.this, AtvHome.class);
                        AtvAlertDetail.this.startActivity(intent);
                    }
                });
            }

        } catch (Exception ex) {
            // Any setup failure is logged and broadcast, leaving the screen as far as it was
            // filled.
            CLogger.getInstance(this.getApplicationContext()).logError("Exception caught", ex);
            AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held back key opens the alert list only once. Returning true
        // skips the default back handling, so this activity is not finished.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.setClass(AtvAlertDetail.this, AtvAlert.class);
            startActivity(intent);
            return true;
        }
        // Every other key is reported as unhandled.
        return false;
    }

    private class ConfirmRequestTask extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled (last argument false), so it
            // stays up until onPostExecute dismisses it.
            _progressDialog = ProgressDialog.show(AtvAlertDetail.this,
                    "", getString(R.string.alert_dialog_progressing), true, false);
        }

        /**
         * Runs off the UI thread and reports success as a Boolean for onPostExecute.
         */
        protected Boolean doInBackground(Void... params) {
            Boolean r = false;
            try {
                // A single ID followed by a bar builds a one-item list for the multi-alert call;
                // for example, ID 57 becomes "57|".
                String alertIDs = _alert.getAlertID()+"|";
                if (dataManager.confirmMultipleAlerts(AtvAlertDetail.this, alertIDs,_etComment.getText().toString())) {
                     // The local alert is updated only after the server call succeeds, so
                     // onPostExecute can show its comment.
                     _alert.setComment(_etComment.getText().toString());
                     _alert.setConfirmed(true);
                    r = true;
                }
            } catch (Exception ex) {
                CLogger.getInstance(AtvAlertDetail.this.getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(AtvAlertDetail.this.getApplicationContext(), true, this.getClass().getName());
            }
            // Stays false when the call reports failure or throws.
            return r;
        }

        protected void onPostExecute(Boolean r) {
            try {
                // Guards the dismiss in case the dialog was never created.
                if (_progressDialog != null) {
                	_progressDialog.dismiss();
                }
                // On success the inputs and the button are hidden, so the alert cannot be
                // submitted a second time from this screen.
                if (r) {
                	   	
                 	_etComment.setVisibility(View.GONE);
      				  _etPassword.setVisibility(View.GONE);
      				  _tvCount.setVisibility(View.GONE);
                	    ((TextView)findViewById(R.id.page_alert_detail_status)).setText(getString(R.string.page_alert_detail_status_confirmed));
       	           ((TextView)findViewById(R.id.page_alert_detail_status)).setTextColor(Color.rgb(51,153,0));
       	     	    
     	           
      	           
      	            ((LinearLayout)findViewById(R.id.page_alert_detail_confirmed_area)).setVisibility(View.VISIBLE);
      	            ((TextView)findViewById(R.id.page_alert_detail_comment)).setText(_alert.getComment());
                    ((Button)findViewById(R.id.page_alert_detail_unconfirmed_bt_confirm)).setVisibility(View.GONE);
     				 // The data manager's count is reduced by exactly one, matching the single
     				 // alert confirmed.
     				 dataManager.subtractConfirmedAlertCount(1);
                } else {
                    // On failure the inputs stay visible with their contents, so the user can tap
                    // confirm again.
                    AppUIUtils.showErrorDialog(AtvAlertDetail.this, getString(R.string.page_alert_confirm_alert_fail));
                }
            } catch (Exception ex) {
                // Errors while updating the views are logged and broadcast like the other
                // handlers.
                CLogger.getInstance(AtvAlertDetail.this.getApplicationContext()).logError("Exception caught", ex);
                AppUIUtils.sendExceptionBroadcast(AtvAlertDetail.this.getApplicationContext(), true, this.getClass().getName());
            }
        }
    }
}

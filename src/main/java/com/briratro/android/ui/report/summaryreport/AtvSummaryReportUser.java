/*
 * Shows a searchable, name-sorted list of summary-report users, taken from the user list held in
 * the application object. Tapping a user fetches that user's report for the last 24 hours on a
 * background task and then opens the report screen. The search keyword and the list's scroll
 * position are saved in the application object whenever the screen is left, and onResume restores
 * them. Restoring the keyword is what fills the list, because setting the edit text's text fires
 * the text watcher, which rebuilds _users. Voice search stores the recognized phrase as the
 * keyword, and the following onResume applies it.
 */
package com.briratro.android.ui.report.summaryreport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CSummaryReport;
import com.briratro.android.data.model.CSummaryReportUser;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AtvSummaryReportUser extends FmAbstractActivity  {

	//
	// Private members:
	//

	// Services
	private CDataManager dataManager = null;

	// Private members
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;

    private ListView _listView;
	private AdpUser _adpUser;
	/**
	 * The filtered, sorted subset of the application's users that the adapter and click handler
	 * index into. It is rebuilt on every keyword change, so each change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<CSummaryReportUser> _users;
    
    private EditText _etSearchKeyword;

    private View _viewSearchBarVoice;
    private View _viewLogo;

    private ProgressDialog _progressDialog;

    /**
     * Set by the item click handler and read later by the background task and by onPostExecute, so
     * it must be assigned before the task starts.
     */
    private CSummaryReportUser _focusedSummaryReportUser;
    
    // Override event handlers.

	@Override
  protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_summary_report_user);

			// Load CDataManager.
			dataManager = CDataManager.getInstance(getApplicationContext());

			// Verify the user status.
			if (!((AppUIShareData)this.getApplication()).isDataLoaded()) {
				
				// Login is started here and this activity is finished without running the setup below.
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				this.startActivity(intent);
				this.finish();
				return;
			}
			
			// Set UI
			TextView tvActionBar = (TextView)this.findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_summary_report_user_action_bar));

			_viewSearchBarVoice = this.findViewById(R.id.page_summary_report_user_search_voice_button);
			_viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
			// Check to see if the device supports voice recognition, if not, hide the voice search button.
			PackageManager pm = getPackageManager();
			// An empty result means no installed activity can handle speech recognition, so the
			// voice button is hidden.
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				_viewSearchBarVoice.setVisibility(View.VISIBLE);
			} else {
				_viewSearchBarVoice.setVisibility(View.GONE);
			}
			
			// Configure keyword EditText
			_etSearchKeyword = (EditText)this.findViewById(R.id.page_summary_report_user_search_keyword);
			// The watcher is registered here, before onResume sets the restored keyword, so that
			// this first setText already fills _users.
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);			
			
			// Users list & adapter
			_users = new ArrayList<CSummaryReportUser>();
			_listView = (ListView)this.findViewById(R.id.page_summary_report_user_center);

			_adpUser = new AdpUser();
			_listView.setAdapter(_adpUser);
			_listView.setOnItemClickListener(userOnClickListener);
			_listView.setFocusable(true);

			// Hides the soft keyboard as soon as a finger touches the list.
			_listView.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		      			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		      			imm.hideSoftInputFromWindow(_etSearchKeyword.getWindowToken(), 0);
			        }
			        // Returning false leaves the event unconsumed, so the list still scrolls and
			        // item clicks still fire.
			        return false;
			    }
			});
			
			// Set logo button onclicklistener so when pressed, navigate to the home page.
			_viewLogo = this.findViewById(R.id.control_action_bar_pebble);
			_viewLogo.setOnClickListener(new View.OnClickListener() {
    
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(AtvSummaryReportUser.this, AtvHome.class);
			  		AtvSummaryReportUser.this.startActivity(intent);
		  		}
	  		});			
		} catch (Exception e) {
			// Any failure during setup is logged and reported by broadcast instead of crashing the
			// activity.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
    }

	@Override
  protected void onResume() {
		try {
      super.onResume();

      // Refresh state
			_etSearchKeyword.setText(((AppUIShareData)this.getApplication()).getSummaryReportUserSearchKeyword());

			// set cursor position at the end
			Editable etext = _etSearchKeyword.getText();
			int position = etext.length();
			// Places the cursor after the last character of the restored keyword.
			_etSearchKeyword.setSelection(position);

			this.sortUsers();
			_adpUser.notifyDataSetChanged();
			
			int firstPosiiton = ((AppUIShareData)this.getApplication()).getSummaryReportUserFirstPosition();
			
			  // A negative saved position skips restoring, leaving the list at its default scroll.
			  if (firstPosiiton >= 0) {
				  try {
				  	int firstTop = ((AppUIShareData)this.getApplication()).getSummaryReportUserFirstTop();

				    // Restores both the row and its pixel offset. For example, position 12 with a
				    // top of -30 puts row 12 thirty pixels above the list's top edge, as it was
				    // when saved.
				    _listView.setSelectionFromTop(firstPosiiton, firstTop);
				  } catch (Exception e) {
				  	CLogger.getInstance(this).logError("AtvSummaryReportUser.onResume restore listview position fail.");
				  }
			  }

      _listView.requestFocus();
		} catch(Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
      AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
		}
	}

  @Override
  // Load results from the voice recognition activity.
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Android delivers this result before onResume, so the keyword stored here is what onResume
      // writes into the edit text.
      if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
           ArrayList<String> matches = data.getStringArrayListExtra(
                   RecognizerIntent.EXTRA_RESULTS);
           
           // Only the first match is used. The voice button handler stored an empty keyword before
           // launching recognition, so appending "anna" gives the keyword "anna".
           if (matches.size() > 0)
           	((AppUIShareData)this.getApplication()).setSummaryReportUserSearchKeyword(((AppUIShareData)this.getApplication()).getSummaryReportUserSearchKeyword() + matches.get(0));
      }
      super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;

	  try {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Acts only on the initial press. Held-key repeats, with a repeat count above
					// 0, leave the result false.
					if (event.getRepeatCount() == 0) {
					
						// Back opens the home screen explicitly; this activity is not finished
						// here.
						Intent intent = new Intent();
						intent.setClass(this, AtvHome.class);
						this.startActivity(intent);
		
						result = true;
					}
		    	break;
			}
	  } catch(Exception e) {
		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	    AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
	  }
	
		return result;
	}
	
  
  
    // Event Handlers

    private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {

          public void onClick(View v) {
        	  try {
	        	  // Search by voice
	        	  if (v.equals(_viewSearchBarVoice)) {
	
	      			// Clearing the text first means storeUserListState saves an empty keyword. The
	      			// recognized phrase therefore becomes the whole keyword rather than being
	      			// appended to old text.
	      			_etSearchKeyword.setText("");
	      			storeUserListState();
	        		
	        		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	            // "free_form" is the value of RecognizerIntent.LANGUAGE_MODEL_FREE_FORM.
	            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
	            
	            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	        	  }
        	  } catch(Exception e) {
        			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
        			AppUIUtils.sendExceptionBroadcast(AtvSummaryReportUser.this.getApplicationContext(), true, this.getClass().getName());
          }
          }
   };
    
    private TextWatcher searchKeywordTextWatcher = new TextWatcher() {
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	try {
		  		if (_etSearchKeyword.getText() != null) {
		  			String strKeyword = _etSearchKeyword.getText().toString();
		  			
		  			// Update search result.
		  			_users.clear();
		
		  			// Each change rebuilds from the complete application list, so deleting
		  			// characters brings back users that an earlier, longer keyword had removed.
		  			for(CSummaryReportUser user : ((AppUIShareData)AtvSummaryReportUser.this.getApplication()).getSummaryReportUsers()) {
		  		  	// A case-insensitive substring match: the keyword "an" keeps "Anna" and "Dan"
		  		  	// but drops "Bob".
		  		  	if (user.getName().toLowerCase().contains(strKeyword.toLowerCase()))
		  		  		_users.add(user);
		  			}
		  			
		  			// The filter keeps the application list's order, so the subset is re-sorted
		  			// before the adapter redraws.
		  			sortUsers();
		  			
		        _adpUser.notifyDataSetChanged();
		  		}
	    	} catch(Exception e) {
	    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
	        AppUIUtils.sendExceptionBroadcast(AtvSummaryReportUser.this.getApplicationContext(), true, this.getClass().getName());
	      }
	    }
	
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	
	    public void afterTextChanged(Editable s) {
	    }
    };
    
    private AdapterView.OnItemClickListener userOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

        	try {
	        	// Because the adapter reads the same _users list, position maps directly to the
	        	// tapped row.
	        	_focusedSummaryReportUser = _users.get(position);

	        	// A new task is created on each click, since an AsyncTask instance can execute
	        	// only once. Its non-cancelable progress dialog covers the list while loading.
	        	new RequestSummaryReportTask().execute();
        	} catch(Exception e) {
        		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
        		AppUIUtils.sendExceptionBroadcast(AtvSummaryReportUser.this.getApplicationContext(), true, this.getClass().getName());
          }
        }
    };

    
    //
  	// Private methods:
  	//
  	
    // Helpers
    
    // Store user list state for later use.
    private void storeUserListState() {
      try {
		  	// Store first visible position in list
		  	int firstPosition = _listView.getFirstVisiblePosition();
		  	View firstItem = _listView.getChildAt(0);
		  	// getTop is negative when the first row is partly scrolled off. An empty list has no
		  	// child, so the offset falls back to 0.
		  	int firstTop = (firstItem == null) ? 0 : firstItem.getTop();
		  	((AppUIShareData)this.getApplication()).setSummaryReportUserFirstPosition(firstPosition);
		  	((AppUIShareData)this.getApplication()).setSummaryReportUserFirstTop(firstTop);
		  	
		  	// Finally, store the current keyword
		  	((AppUIShareData)this.getApplication()).setSummaryReportUserSearchKeyword(_etSearchKeyword.getText().toString());
      } catch(Exception e) {
    		CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
        AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(), true, this.getClass().getName());
      }
    }

    // Sort list.
		private void sortUsers() {
	    // Sorts in place by name, ignoring case. Collections.sort is stable, so users whose names
	    // are equal keep their filtered order.
	    Collections.sort(this._users, new Comparator<CSummaryReportUser>() {
	        @Override
	        public int compare(CSummaryReportUser object1, CSummaryReportUser object2) {
	            return object1.getName().compareToIgnoreCase(object2.getName());
	        }

	    });		
		}


	  // User adapter
		private class AdpUser extends BaseAdapter {
			
			//
			// Constructor:
			//
			
			public AdpUser() {
			}
			
		
			//
			// Override methods:
			//
			
			public int getCount() {
				// The row count follows _users, which is why the list stays in step after each
				// filter pass.
				return _users.size();
			}
		
			public Object getItem(int position) {
				return _users.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				// Row ids are just positions, so an id changes whenever filtering or sorting moves
				// a user.
				return position;
			}
		
			@Override
			public View getView(int position , View convertView, ViewGroup parent) {
				View view = convertView;
				
				try {
					// Recycles a row view handed back by the ListView and inflates one only when
					// none is available.
					if (view == null) {
					   // inflate a new view
				
						  LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						  // Inflating with a null parent gives a standalone row, which the
						  // ListView then attaches.
						  view = (LinearLayout)vi.inflate(R.layout.page_summary_report_user_item, null);
					}
					
					// load user
					CSummaryReportUser user = _users.get(position);
					
					// set type icon
					ImageView ivUserType = (ImageView)view.findViewById(R.id.page_summary_report_user_item_image);
					// The icon is chosen from the user's type through AppUIUtils.
					ivUserType.setImageResource(AppUIUtils.GetSummaryReportIcoResID(user.getType()));
	
					// set label
					TextView tvLabel = (TextView)view.findViewById(R.id.page_summary_report_user_item_label);
					tvLabel.setText(user.getName());
				} catch (Exception e) {
					CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
					AppUIUtils.sendExceptionBroadcast(AtvSummaryReportUser.this.getApplicationContext(), true, this.getClass().getName());
				}

				return view;
			}
		}
		
		
	  // Request summary report in the background.
    private class RequestSummaryReportTask extends AsyncTask<Void, Void, CSummaryReport> {
			@Override
			protected void onPreExecute() {
				// Show a progress dialog.
				_progressDialog = ProgressDialog.show(AtvSummaryReportUser.this, "", getString(R.string.alert_dialog_progressing), true, false);
			}

			@Override
			protected CSummaryReport doInBackground(Void... params) {
				// Runs off the UI thread, so it touches only the data manager and the focused
				// user, not any views.
				CSummaryReport summaryReport;

				// Start and end date
				Calendar startDate = DateUtils.getLocalCalendar(AtvSummaryReportUser.this.getApplicationContext());
				Calendar endDate = DateUtils.getLocalCalendar(AtvSummaryReportUser.this.getApplicationContext());

				// Start 24 hours before now.
				startDate.add(Calendar.HOUR_OF_DAY, -24);

				// Data manager accepts timestamp format time.
		    String strStartDate = DateUtils.getTimeStampFromCalendar(startDate);
		    String strEndDate = DateUtils.getTimeStampFromCalendar(endDate);

				// Get summary report.
				String includeWeekend = AppUIUtils.GetReportPeriodIncludeWeekend(1);

				// A null report is passed on to onPostExecute, which treats it as a failed
				// request.
				summaryReport = dataManager.getSummaryReport(_focusedSummaryReportUser.getEncId(), strStartDate, strEndDate, includeWeekend);

	    	return summaryReport;
			}

			@Override
			protected void onPostExecute(CSummaryReport result) {
				try {
					// The dialog is dismissed before either outcome, so an error dialog is not
					// hidden behind it.
					if (_progressDialog != null) 
						_progressDialog.dismiss();

					if (result == null) {
						// On failure the user stays on the list and can tap again.
						AppUIUtils.showErrorDialog(AtvSummaryReportUser.this, getString(R.string.page_summary_report_user_request_summary_resport_error));
					} else {

						// Store user list state for later use.
						storeUserListState();

						// Set report period
						((AppUIShareData)AtvSummaryReportUser.this.getApplication()).setReportPeroid(1);
						((AppUIShareData)AtvSummaryReportUser.this.getApplication()).setSummaryReportUser(_focusedSummaryReportUser);

						((AppUIShareData)AtvSummaryReportUser.this.getApplication()).setSummaryReportPeroid(1);
						((AppUIShareData)AtvSummaryReportUser.this.getApplication()).setSummaryReport(result);

						// Show summary report.
						Intent intent = new Intent();
						// By this point the scroll state, keyword, user, periods and report have
						// all been stored in the application object, before the report screen is
						// started.
						intent.setClass(AtvSummaryReportUser.this, AtvSummaryReport.class);
						AtvSummaryReportUser.this.startActivity(intent);
					}
				} catch(Exception e) {
  				// A failure after the report arrives is logged and broadcast, like the other
  				// handlers in this activity.
  				CLogger.getInstance(AtvSummaryReportUser.this.getApplicationContext()).logError("Exception caught", e);
  		    AppUIUtils.sendExceptionBroadcast(AtvSummaryReportUser.this.getApplicationContext(), true, this.getClass().getName());
  		  }
			}
    }
		
}

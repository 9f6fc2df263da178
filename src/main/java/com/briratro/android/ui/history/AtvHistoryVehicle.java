/*
 * Lists the account's vehicles so the user can pick one and open its journey history. The
 * `_vehicles` list is rebuilt from the data manager, narrowed by an optional vehicle group and the
 * search keyword, then sorted by label ignoring case. The inner adapter reads that same list, so
 * each rebuild is followed by `notifyDataSetChanged`. Before leaving for the group picker, voice
 * search or the history screen, the scroll position, keyword and group are saved to the
 * application's shared data, and `onResume` restores them. Tapping a vehicle runs a background
 * task that fetches its journeys and opens the history screen on success.
 */
package com.briratro.android.ui.history;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleGroup;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class  AtvHistoryVehicle extends FmAbstractActivity {

	/**
	 * Identifies the speech recognizer's reply in `onActivityResult`.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;

	private CDataManager dataManager = null;

	private View _viewLogoHomeButton;
	private View _viewActionBarGroup;
	private ImageView _ivGroupClose;
	private RelativeLayout _rlGroup;
	private TextView _tvGroupText;

	private ListView _listView;

	private AdpHistoryVehicle _adpVehicle;

	/**
	 * Backing list shared by the adapter, the filters, the sort and the item click handler; click
	 * positions index straight into it, so it must match what the adapter last reported.
	 */
	private List<CVehicle> _vehicles;

	private EditText _etSearchKeyword;
	private View _viewSearchBarVoice;

	private ProgressDialog _progressDialog;

	/**
	 * Set by the item click handler just before `RequestHistoryTask` starts, and read by that task
	 * on its background thread.
	 */
	private CVehicle _focusedVehicle;

	/**
	 * Optional group filter, where null means no group restriction. It is reloaded from shared
	 * data on every resume, and cleared by the back key or the close icon.
	 */
	private CVehicleGroup _vehicleGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.page_history_vehicle);

			dataManager = CDataManager.getInstance(getApplicationContext());

			// Login is started when shared data is not loaded, and this activity is finished
			// without running the rest of the setup.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_history_vehicle_action_bar));

            _viewSearchBarVoice = findViewById(R.id.page_history_vehicle_search_voice_button);
            _viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);

            // The voice button is shown only when at least one installed activity handles speech
            // recognition, so the button never launches an intent nothing can answer.
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (activities.size() != 0) {
                _viewSearchBarVoice.setVisibility(View.VISIBLE);
            } else {
                _viewSearchBarVoice.setVisibility(View.GONE);
            }

			_etSearchKeyword = (EditText) findViewById(R.id.page_history_vehicle_search_keyword);
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);

			_viewActionBarGroup = findViewById(R.id.control_action_bar_button1);
			_viewActionBarGroup.setVisibility(View.VISIBLE);
			_viewActionBarGroup.setOnClickListener(actionBarButtonOnClickListener);

			ImageView ivActionBarGroup = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			ivActionBarGroup.setImageResource(R.drawable.ico_control_action_bar_groups);

			_rlGroup = (RelativeLayout) findViewById(R.id.page_history_vehicle_group);
			_tvGroupText = (TextView) findViewById(R.id.page_history_vehicle_group_text);
			_ivGroupClose = (ImageView) findViewById(R.id.page_history_vehicle_group_close);
			_ivGroupClose.setOnClickListener(groupClickListener);

			_vehicles = new ArrayList<CVehicle>();

			_listView = (ListView) findViewById(R.id.page_history_vehicle_center);
			_adpVehicle = new AdpHistoryVehicle();
			_listView.setAdapter(_adpVehicle);
			_listView.setOnItemClickListener(vehicleOnClickListener);
			_listView.setFocusable(true);
			// Hide the soft keyboard when the list is touched
			_listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(_etSearchKeyword.getWindowToken(), 0);
					}
					// Returning false lets the list still handle the touch itself, so scrolling
					// and item clicks keep working.
					return false;
				}
			});

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					((AppUIShareData) getApplication()).setIsHistoryFromRouteReplay(false);
					Intent intent = new Intent();
					intent.setClass(AtvHistoryVehicle.this, AtvHome.class);
					startActivity(intent);
				}
			});
		} catch (Exception ex) {
			// Setup failures are logged and broadcast instead of propagating out of `onCreate`.
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}

	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// With a group, only its member vehicles are kept here; without one, every vehicle is
			// kept. The keyword is applied next, when the search field's text is set.
			_vehicleGroup = ((AppUIShareData) getApplication()).getHistoryVehicleGroup();
			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.GetColorID()));
				_tvGroupText.setTextColor(AppUIUtils.GetVehicleGroupTextColor(_vehicleGroup.GetColorID()));
				_tvGroupText.setText(_vehicleGroup.GroupName);
				_ivGroupClose.setImageResource(AppUIUtils.GetVehicleGroupCloseButton(_vehicleGroup.GetColorID()));
				_rlGroup.setVisibility(View.VISIBLE);
				_vehicles.clear();
				for (CVehicle vehicle : dataManager.getVehicles()) {
					if (_vehicleGroup.VehicleIDs.contains(vehicle.getId())) {
						_vehicles.add(vehicle);
					}
				}
			} else {
				_rlGroup.setVisibility(View.GONE);
				_vehicles.clear();
				for (CVehicle vehicle : dataManager.getVehicles()) {
					_vehicles.add(vehicle);
				}
			}

			// Setting the text fires `searchKeywordTextWatcher`, which refilters `_vehicles` by
			// group and keyword and sorts it.
			_etSearchKeyword.setText(((AppUIShareData) getApplication()).getHistoryVehicleSearchKeyword());

            Editable etext = _etSearchKeyword.getText();
            int position = etext.length();
            // Puts the cursor after the restored keyword; for "van", the length is 3, so the
            // selection is 3.
            _etSearchKeyword.setSelection(position);

			sortVehicles();
			_adpVehicle.notifyDataSetChanged();

			// Retrieve current position
			int firstPosition = ((AppUIShareData) getApplication()).getHistoryVehicleFirstPosition();
			// Only a non-negative saved position is restored, together with the saved pixel offset
			// of that row's top.
			if (firstPosition >= 0) {
				try {
					int firstTop = ((AppUIShareData) getApplication()).getHistoryVehicleFirstTop();
					_listView.setSelectionFromTop(firstPosition, firstTop);
				} catch (Exception ex) {
					CLogger.getInstance(this).logError("AtvHistoryVehicle.onResume restore listview position fail.");
				}
			}
			_listView.requestFocus();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Append the first recognized phrase to the stored search keyword
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // Appends only the first match, and leaves the keyword unchanged when there are none.
            // Because the voice button clears the field before saving, a stored "" plus "truck 4"
            // gives "truck 4", which `onResume` then puts into the field.
            if (matches.size() > 0) {
                ((AppUIShareData) getApplication()).setHistoryVehicleSearchKeyword(((AppUIShareData) getApplication()).getHistoryVehicleSearchKeyword() + matches.get(0));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Rebuilds `_vehicles` after the group filter changes. With a group, membership alone decides,
	 * without looking at the keyword. With no group, labels are matched against the keyword
	 * case-insensitively, so "Van" becomes "van" and matches "Blue VAN 2". The list is then
	 * sorted, but callers must notify the adapter themselves.
	 */
	private void updateGroup() {
		try {
			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.GetColorID()));
				_tvGroupText.setTextColor(AppUIUtils.GetVehicleGroupTextColor(_vehicleGroup.GetColorID()));
				_tvGroupText.setText(_vehicleGroup.GroupName);
				_ivGroupClose.setImageResource(AppUIUtils.GetVehicleGroupCloseButton(_vehicleGroup.GetColorID()));
				_rlGroup.setVisibility(View.VISIBLE);
				_vehicles.clear();
				for (CVehicle vehicle : dataManager.getVehicles()) {
					if (_vehicleGroup.VehicleIDs.contains(vehicle.getId())) {
						_vehicles.add(vehicle);
					}
				}
			} else {
				_rlGroup.setVisibility(View.GONE);
				String strKeyword = _etSearchKeyword.getText().toString().toLowerCase();
				_vehicles.clear();
				for (CVehicle vehicle : dataManager.getVehicles()) {
					if (vehicle.getLabel().toLowerCase().contains(strKeyword)) {
						_vehicles.add(vehicle);
					}
				}
			}

			sortVehicles();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyProcessed = false;
		try {
			// Repeats from a held key are ignored, so one press clears at most one level.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				// When a group is active, back clears the filter and consumes the key. Otherwise
				// it opens the home screen and returns false, leaving the event unconsumed.
				if (_vehicleGroup != null) {
					_vehicleGroup = null;
					updateGroup();
					_adpVehicle.notifyDataSetChanged();

					keyProcessed = true;
				} else {
					((AppUIShareData) getApplication()).setIsHistoryFromRouteReplay(false);
					Intent intent = new Intent();
					intent.setClass(this, AtvHome.class);
					startActivity(intent);
				}
			}
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
		return keyProcessed;
	}

	private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {

		public void onClick(View view) {
			if (view.equals(_viewActionBarGroup)) {
				// The group picker opens only when at least one group exists; otherwise an error
				// dialog is shown. State is saved first so that returning here restores the list.
				if (dataManager.getVehicleGroups() != null&& dataManager.getVehicleGroups().size() > 0) {
					storeVehicleListState();
					Intent intent = new Intent();
					intent.setClass(AtvHistoryVehicle.this, AtvHistoryVehicleGroup.class);
					startActivity(intent);
				} else {
					AppUIUtils.showErrorDialog(AtvHistoryVehicle.this, getString(R.string.page_vehicle_no_group));
				}
			} else if (view.equals(_viewSearchBarVoice)) {

                // The field is cleared before saving, so the stored keyword is empty and the
                // recognized phrase becomes the whole keyword when it is appended.
                _etSearchKeyword.setText("");
				storeVehicleListState();

				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			}
		}
	};

	/**
	 * Saves the index of the first visible row and its top offset in pixels, which `onResume`
	 * passes to `setSelectionFromTop`. The list's first child is null when no rows are laid out,
	 * and the offset then defaults to 0. The keyword and group are saved alongside.
	 */
	private void storeVehicleListState() {
		try {
			int firstPosition = _listView.getFirstVisiblePosition();

			View view = _listView.getChildAt(0);
			int top = (view == null ? 0 : view.getTop());

			((AppUIShareData) getApplication()).setHistoryVehicleFirstPosition(firstPosition);
			((AppUIShareData) getApplication()).setHistoryVehicleFirstTop(top);
			((AppUIShareData) getApplication()).setHistoryVehicleSearchKeyword(_etSearchKeyword.getText().toString());
			((AppUIShareData) getApplication()).setHistoryVehicleGroup(_vehicleGroup);
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	private OnClickListener groupClickListener = new OnClickListener() {

		// The close icon clears the group filter the same way the back key does.
		public void onClick(View view) {
			_vehicleGroup = null;
			updateGroup();
			_adpVehicle.notifyDataSetChanged();
		}
	};

	private TextWatcher searchKeywordTextWatcher = new TextWatcher() {

		// Runs on every edit and on each programmatic `setText`. Unlike `updateGroup`, it applies
		// the group and the keyword together, matching labels by lowercase containment; an empty
		// keyword matches every label.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				if (_etSearchKeyword.getText() != null) {
					String strKeyword = _etSearchKeyword.getText().toString();

					if (_vehicleGroup != null) {
						_vehicles.clear();

						for (CVehicle vehicle : dataManager.getVehicles()) {
							if (_vehicleGroup.VehicleIDs.contains(vehicle.getId())) {
								if (vehicle.getLabel().toLowerCase().contains(strKeyword.toLowerCase())) {
									_vehicles.add(vehicle);
								}

							}
						}
					} else {
						_vehicles.clear();

						for (CVehicle vehicle : dataManager.getVehicles()) {
							if (vehicle.getLabel().toLowerCase().contains(strKeyword.toLowerCase())) {
								_vehicles.add(vehicle);
							}
						}
					}

					sortVehicles();
					_adpVehicle.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Orders by label ignoring case, so "alpha" comes before "Bravo" even though 'B' sorts before
	 * 'a' in plain string order.
	 */
	private void sortVehicles() {
		Collections.sort(_vehicles, new Comparator<CVehicle>() {

			public int compare(CVehicle object1, CVehicle object2) {
				return object1.getLabel().compareToIgnoreCase(object2.getLabel());
			}
		});
	}

	private OnItemClickListener vehicleOnClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps directly into `_vehicles`, because the adapter reports that list's
			// size and items.
			_focusedVehicle = _vehicles.get(position);

			new RequestHistoryTask().execute();
		}
	};

	/**
	 * Reads `_vehicles` directly rather than holding a copy; each item's ID is simply its
	 * position.
	 */
	private class AdpHistoryVehicle extends BaseAdapter {

		public AdpHistoryVehicle() {
			super();

		}

		public int getCount() {
			return _vehicles.size();
		}

		public Object getItem(int position) {
			return _vehicles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout linearLayout;
			try {
				// Recycled rows are reused, and a layout is inflated only when none is offered.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					linearLayout = (LinearLayout) inflater.inflate(R.layout.page_history_vehicle_item, null);
					convertView = linearLayout;
				}

				// A position past the end of the list leaves the row's previous label in place
				// rather than throwing.
				if (_vehicles.size() > position) {
					CVehicle vehicle = _vehicles.get(position);

					TextView tv = (TextView) convertView.findViewById(R.id.page_history_vehicle_item_label);
					tv.setText(vehicle.getLabel());
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}

			return convertView;
		}

	}

	/**
	 * Request history for the focused vehicle over the default period
	 * 
	 */
	private class RequestHistoryTask extends
			AsyncTask<Void, Void, List<CJourney>> {

		@Override
		protected void onPreExecute() {
			// Shows an indeterminate progress dialog that cannot be cancelled; `onPostExecute`
			// dismisses it.
			_progressDialog = ProgressDialog.show(AtvHistoryVehicle.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected List<CJourney> doInBackground(Void... params) {
			
			List<CJourney> journeys = null;
			try {
				Calendar calStartDate = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar calEndDate = DateUtils.getLocalCalendar(getApplicationContext());
				
				// Moves the start back by the default period minus one day, so the range counts
				// today. A period of 7 gives an offset of -6, covering today and the six days
				// before it, from the start of the first day to the end of today.
				calStartDate.add(Calendar.DATE, -(PreferenceConfig.getInstance(AtvHistoryVehicle.this).getHistoryDefaultPeriod() - 1));

				List<CVehicle> allVehicles = new ArrayList<CVehicle>();
				// The selection stored in shared data holds only the focused vehicle.
				allVehicles.add(_focusedVehicle);

				((AppUIShareData) getApplication()).setSelectedVehicles(allVehicles);
				
				String strStartDate = DateUtils.getStartOfDayTimeStampFromCalendar(calStartDate);
				String strEndDate = DateUtils.getEndOfDayTimeStampFromCalendar(calEndDate);
				
				journeys = dataManager.getJourneys(AtvHistoryVehicle.this, _focusedVehicle, strStartDate, strEndDate);

				// The date range is stored only when journeys came back, so a failed request
				// leaves the earlier range untouched.
				if (journeys != null) {
					((AppUIShareData) getApplication()).setStartDate(calStartDate);
					((AppUIShareData) getApplication()).setEndDate(calEndDate);
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
						getClass().getName());
				// Any failure yields null, which `onPostExecute` turns into an error dialog.
				journeys = null;
			}

			return journeys;
		}

		@Override
		protected void onPostExecute(List<CJourney> result) {
			try {
				// End progress bar dialog
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}

				// Any non-null result opens the history screen, including an empty list.
				if (result != null) {
					((AppUIShareData) getApplication()).setJourneys(result);
					((AppUIShareData) getApplication()).setIsHistoryFromRouteReplay(true);
					
					// Saves the scroll position, keyword and group so returning from the history
					// screen restores the list as it was.
					storeVehicleListState();

					Intent intent = new Intent();
					intent.setClass(AtvHistoryVehicle.this, AtvHistory.class);
					startActivity(intent);
				} else {
					AppUIUtils.showErrorDialog(AtvHistoryVehicle.this, getString(R.string.page_vehicle_request_history_error));
				}
			} catch (Exception ex) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}
		}
	}
}

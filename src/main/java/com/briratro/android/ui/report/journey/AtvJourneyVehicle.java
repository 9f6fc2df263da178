/*
 * Lists the account's vehicles so the user can pick one and open its journey report for the last
 * 24 hours. The shown vehicles live in one list, _vehicles, which is rebuilt from the data manager
 * by filtering on an optional vehicle group and a case-insensitive keyword, sorted by label, and
 * read directly by the inner adapter. Tapping a row runs a background task that fetches the
 * report, stores it in the application-wide AppUIShareData, and starts the report screen. Before
 * this screen hands off to another one, storeVehicleListState saves the scroll position, keyword
 * and group into that shared object, and onResume reads them back.
 */
package com.briratro.android.ui.report.journey;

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
import com.briratro.android.data.model.CJourneyReport;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.data.model.CVehicleGroup;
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

public class AtvJourneyVehicle extends FmAbstractActivity {

	/**
	 * Used by onActivityResult to pick out the speech recognizer's result from other activity
	 * results.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;

	private ListView _listView;
	private AdpJourneyVehicle _adpVehicle;

	private View _viewActionBarGroup;
	private View _viewLogo;

	private View _viewSearchBarVoice;
	private EditText _etSearchKeyword;

	private RelativeLayout _rlGroup;
	private TextView _tvGroupText;
	private ImageView _ivGroupClose;

	/**
	 * Filtered, sorted rows shown by the adapter; a row's list position is its index here, so any
	 * rebuild must be followed by notifyDataSetChanged before the list is touched again.
	 */
	private List<CVehicle> _vehicles;

	/**
	 * Active group filter; null means no group filter. It is loaded from shared data in onResume
	 * and written back by storeVehicleListState.
	 */
	private CVehicleGroup _vehicleGroup;

	/**
	 * Row tapped last; the background task reads its id and stores it as the journey vehicle.
	 */
	private CVehicle _focusedVehicle;

	private ProgressDialog _progressDialog;

	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.page_journey_vehicle);

			dataManager = CDataManager.getInstance(getApplicationContext());

			// Without loaded data the screen cannot build its list, so it opens login, finishes
			// and returns before any view is bound.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				// Data not loaded yet, go to login
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar
					.setText(getString(R.string.page_journey_vehicle_action_bar));

			_viewSearchBarVoice = findViewById(R.id.page_journey_vehicle_search_voice_button);
			_viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
			// The voice button is shown only if at least one installed activity can handle the
			// speech recognition intent.
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				_viewSearchBarVoice.setVisibility(View.VISIBLE);
			} else {
				_viewSearchBarVoice.setVisibility(View.GONE);
			}

			_etSearchKeyword = (EditText) findViewById(R.id.page_journey_vehicle_search_keyword);
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);

			_viewActionBarGroup = findViewById(R.id.control_action_bar_button1);
			_viewActionBarGroup.setVisibility(View.VISIBLE);
			_viewActionBarGroup.setOnClickListener(actionBarButtonOnClickListener);
			ImageView ivActionBarGroup = (ImageView) findViewById(R.id.control_action_bar_button1_image);
			ivActionBarGroup.setImageResource(R.drawable.ico_control_action_bar_groups);

			_rlGroup = (RelativeLayout) findViewById(R.id.page_journey_vehicle_group);
			_tvGroupText = (TextView) findViewById(R.id.page_journey_vehicle_group_text);
			_ivGroupClose = (ImageView) findViewById(R.id.page_journey_vehicle_group_close);
			_ivGroupClose.setOnClickListener(groupClickListener);

			_vehicles = new ArrayList<CVehicle>();

			_listView = (ListView) findViewById(R.id.page_journey_vehicle_center);
			_adpVehicle = new AdpJourneyVehicle();
			_listView.setAdapter(_adpVehicle);

			_listView.setOnItemClickListener(vehicleOnClickListener);
			_listView.setFocusable(true);

			// Hides the soft keyboard on touch-down; returning false leaves the event to the list
			// so scrolling and row clicks still work.
			_listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								_etSearchKeyword.getWindowToken(), 0);
					}
					return false;
				}
			});

			_viewLogo = findViewById(R.id.control_action_bar_pebble);
			_viewLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(AtvJourneyVehicle.this, AtvHome.class);
					startActivity(intent);
				}
			});

		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught",
					e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();

			// The group comes from shared data, either chosen on the group screen or saved by
			// storeVehicleListState before leaving.
			_vehicleGroup = ((AppUIShareData) getApplication())
					.getJourneyVehicleGroup();

			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils
						.getVehicleGroupBG(_vehicleGroup.GetColorID()));
				_tvGroupText.setTextColor(AppUIUtils
						.GetVehicleGroupTextColor(_vehicleGroup.GetColorID()));
				_tvGroupText.setText(_vehicleGroup.GroupName);
				_ivGroupClose.setImageResource(AppUIUtils
						.GetVehicleGroupCloseButton(_vehicleGroup.GetColorID()));

				_rlGroup.setVisibility(View.VISIBLE);

				// Filters by group membership only; the setText call below runs the text watcher,
				// which rebuilds the list again with the keyword applied as well.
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

			_etSearchKeyword.setText(((AppUIShareData) getApplication())
					.getJourneyVehicleSearchKeyword());
			// Moves the caret to the end of the restored keyword so further typing appends to it.
			Editable etext = _etSearchKeyword.getText();
			int position = etext.length();
			_etSearchKeyword.setSelection(position);

			sortVehicles();

			_adpVehicle.notifyDataSetChanged();

			// A negative stored position means nothing to restore. For example, position 12 with
			// top -30 puts row 12 at the top, shifted up 30 pixels.
			int firstPosition = ((AppUIShareData) getApplication())
					.getJourneyVehicleFirstPosition();
			if (firstPosition >= 0) {
				int firstTop;

				try {
					firstTop = ((AppUIShareData) getApplication())
							.getJourneyVehicleFirstTop();

					_listView.setSelectionFromTop(firstPosition, firstTop);
				} catch (Exception e) {
					CLogger.getInstance(this).logError("AtvJourneyVehicle.onResume restore listview position fail.");
				}
			}

			_listView.requestFocus();
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught",
					e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			// The first recognized phrase is appended to the stored keyword; this runs before
			// onResume, which then places that keyword in the field. The voice click stored an
			// empty keyword, so "" plus "truck 5" gives "truck 5".
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				((AppUIShareData) getApplication())
						.setJourneyVehicleSearchKeyword(((AppUIShareData) getApplication())
								.getJourneyVehicleSearchKeyword()
								+ matches.get(0));
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both callers set _vehicleGroup to null first, so in the shown code the else branch is the
	 * one taken. The group branch ignores the keyword, while the else branch applies it. It does
	 * not notify the adapter; callers do that.
	 */
	private void updateGroup() {
		try {
			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils
						.getVehicleGroupBG(_vehicleGroup.GetColorID()));
				_tvGroupText.setTextColor(AppUIUtils
						.GetVehicleGroupTextColor(_vehicleGroup.GetColorID()));
				_tvGroupText.setText(_vehicleGroup.GroupName);
				_ivGroupClose.setImageResource(AppUIUtils
						.GetVehicleGroupCloseButton(_vehicleGroup.GetColorID()));

				_rlGroup.setVisibility(View.VISIBLE);

				_vehicles.clear();
				for (CVehicle vehicle : dataManager.getVehicles()) {
					if (_vehicleGroup.VehicleIDs.contains(vehicle.getId())) {
						_vehicles.add(vehicle);
					}
				}
			} else {
				_rlGroup.setVisibility(View.GONE);

				String strKeyword = _etSearchKeyword.getText().toString()
						.toLowerCase();
				_vehicles.clear();
				for (CVehicle vehicle : dataManager.getVehicles()) {
					if (vehicle.getLabel().toLowerCase().contains(strKeyword)) {
						_vehicles.add(vehicle);
					}
				}
			}

			sortVehicles();
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught",
					e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Only the first back press counts, not key repeats. With a group active it clears the
			// group and consumes the event; otherwise it starts the home screen and returns false.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				// Back first clears the group filter, otherwise goes home
				if (_vehicleGroup != null) {
					_vehicleGroup = null;
					updateGroup();

					_adpVehicle.notifyDataSetChanged();
					return true;
				} else {
					Intent intent = new Intent();
					intent.setClass(AtvJourneyVehicle.this, AtvHome.class);
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught",
					e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
		return false;
	}

	/**
	 * Saves the first visible row and its top child's pixel offset, which is 0 when the list has
	 * no children. For example, with the third row partly scrolled off, position 2 and top -15 are
	 * stored. The keyword and the group are saved too, so onResume can rebuild this state.
	 */
	private void storeVehicleListState() {
		try {
			int firstPosition = _listView.getFirstVisiblePosition();
			View view = _listView.getChildAt(0);
			int firstTop = (view == null) ? 0 : view.getTop();

			((AppUIShareData) getApplication())
					.setJourneyVehicleFirstPosition(firstPosition);
			((AppUIShareData) getApplication())
					.setJourneyVehicleFirstTop(firstTop);
			((AppUIShareData) getApplication())
					.setJourneyVehicleSearchKeyword(_etSearchKeyword.getText()
							.toString());
			((AppUIShareData) getApplication())
					.setJourneyVehicleGroup(_vehicleGroup);
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught",
					e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	private OnClickListener actionBarButtonOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.equals(_viewActionBarGroup)) {
				// The group picker opens only when at least one group exists; otherwise an error
				// dialog explains there are none.
				if (dataManager.getVehicleGroups() != null
						&& dataManager.getVehicleGroups().size() > 0) {
					storeVehicleListState();

					Intent intent = new Intent();
					intent.setClass(AtvJourneyVehicle.this, AtvJourneyVehicleGroup.class);
					startActivity(intent);
				} else {
					AppUIUtils.showErrorDialog(AtvJourneyVehicle.this,
							AtvJourneyVehicle.this
									.getString(R.string.page_vehicle_no_group));
				}
			} else if (view.equals(_viewSearchBarVoice)) {
				// Clearing the field first makes the stored keyword empty, so the speech result
				// becomes the whole keyword. It also makes the text watcher refilter with an empty
				// keyword.
				_etSearchKeyword.setText("");
				
				storeVehicleListState();
				
				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
			}

		}
	};

	private TextWatcher searchKeywordTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Matching is a case-insensitive substring test on the label, and with a group the
				// vehicle must also belong to it. For example, "van" matches both "Van 3" and
				// "Caravan".
				if (_etSearchKeyword.getText() != null) {
					String strKeyword = _etSearchKeyword.getText().toString();

					if (_vehicleGroup != null) {
						_vehicles.clear();
						for (CVehicle vehicle : dataManager.getVehicles()) {
							if (_vehicleGroup.VehicleIDs.contains(vehicle
									.getId())
									&& vehicle.getLabel().toLowerCase()
											.contains(strKeyword.toLowerCase())) {
								_vehicles.add(vehicle);
							}
						}
					} else {
						_vehicles.clear();
						for (CVehicle vehicle : dataManager.getVehicles()) {
							if (vehicle.getLabel().toLowerCase()
									.contains(strKeyword.toLowerCase())) {
								_vehicles.add(vehicle);
							}
						}
					}

					sortVehicles();

					_adpVehicle.notifyDataSetChanged();
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught",
						e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
						getClass().getName());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private OnClickListener groupClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			_vehicleGroup = null;
			updateGroup();

			_adpVehicle.notifyDataSetChanged();
		}
	};

	private OnItemClickListener vehicleOnClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes _vehicles directly because the adapter serves that same list in
			// the same order.
			_focusedVehicle = _vehicles.get(position);
			new RequestJourneyReportTask().execute();
		}
	};

	
	private class RequestJourneyReportTask extends AsyncTask<Void, Void, CJourneyReport> {

		@Override
		protected void onPreExecute() {
			// A modal, non-cancelable indeterminate dialog blocks the screen until onPostExecute
			// dismisses it.
			_progressDialog = ProgressDialog.show(AtvJourneyVehicle.this, "", 
					AtvJourneyVehicle.this.getString(R.string.alert_dialog_progressing), true, false);

		}
		
		@Override
		protected CJourneyReport doInBackground(Void... params) {
			CJourneyReport journeyReport = null;
			try {
				// The report window ends now and starts 24 hours earlier in local time; both ends
				// are turned into timestamp strings for the data manager.
				Calendar startDate = DateUtils.getLocalCalendar(getApplicationContext());
				Calendar endDate = DateUtils.getLocalCalendar(getApplicationContext());
				startDate.add(Calendar.HOUR_OF_DAY, -24);

				String strStartDate = DateUtils
						.getTimeStampFromCalendar(startDate);
				String strEndDate = DateUtils.getTimeStampFromCalendar(endDate);

				// The argument 1 matches the report and journey period of 1 stored in
				// onPostExecute.
				String strIncludeWeekend = AppUIUtils
						.GetReportPeriodIncludeWeekend(1);
				journeyReport = dataManager.getJourneyReport(_focusedVehicle.getId(),
						strStartDate, strEndDate, strIncludeWeekend);
			} catch (Exception e) {
				CLogger.getInstance(AtvJourneyVehicle.this.getApplicationContext()).logError("Exception caught",
						e);
				AppUIUtils.sendExceptionBroadcast(AtvJourneyVehicle.this.getApplicationContext(), true,
						getClass().getName());
			}
			// Stays null if the request throws, which makes onPostExecute show the error dialog.
			return journeyReport;
		}
		
		@Override
		protected void onPostExecute(CJourneyReport result) {
			try {
				if (_progressDialog != null) {
					_progressDialog.dismiss();
				}
				if (result != null) { 				
					// The list state, vehicle, periods and report are all put into shared data
					// before the report screen starts, so that screen can read them and this one
					// can restore itself on return.
					storeVehicleListState();

					((AppUIShareData) AtvJourneyVehicle.this.getApplication())
							.setReportPeroid(1);
					((AppUIShareData) AtvJourneyVehicle.this.getApplication())
							.setJourneyVehicle(_focusedVehicle);
					((AppUIShareData) AtvJourneyVehicle.this.getApplication())
							.setJourneyPeroid(1);
					((AppUIShareData) AtvJourneyVehicle.this.getApplication())
							.setJourneyReport(result);

					Intent intent = new Intent();
					intent.setClass(AtvJourneyVehicle.this, AtvJourneyReport.class);
					AtvJourneyVehicle.this.startActivity(intent);
				} else {
					AppUIUtils.showErrorDialog(AtvJourneyVehicle.this,
							AtvJourneyVehicle.this
									.getString(R.string.page_journey_vehicle_request_journey_report_error));
				}
			} catch (Exception e) {
				CLogger.getInstance(AtvJourneyVehicle.this.getApplicationContext()).logError("Exception caught",
						e);
				AppUIUtils.sendExceptionBroadcast(AtvJourneyVehicle.this.getApplicationContext(), true,
						getClass().getName());
			}
		}
	}

	
	private class AdpJourneyVehicle extends BaseAdapter {

		public AdpJourneyVehicle() {
		}

		@Override
		public int getCount() {
			return _vehicles.size();
		}

		@Override
		public Object getItem(int position) {
			return _vehicles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, not vehicle ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				if (convertView == null) {
					// A new row is inflated only when there is no recycled view; a recycled view
					// keeps its layout and only gets a new label.
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) layoutInflater.inflate(
							R.layout.page_journey_vehicle_item, null);
				}

				// If the list is shorter than the position, the row keeps whatever label it had
				// before.
				if (_vehicles.size() > position) {
					CVehicle vehicle = _vehicles.get(position);

					TextView tvVehicleName = (TextView) convertView
							.findViewById(R.id.page_journey_vehicle_item_label);
					tvVehicleName.setText(vehicle.getLabel());
				}
			} catch (Exception e) {
				CLogger.getInstance(
						AtvJourneyVehicle.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvJourneyVehicle.this.getApplicationContext(), true,
						getClass().getName());
			}
			return convertView;
		}
	}

	/**
	 * Sorts _vehicles in place by label, ignoring case, so "bus 2" comes before "Car 1". Callers
	 * notify the adapter afterward.
	 */
	private void sortVehicles() {
		Collections.sort(_vehicles, new Comparator<CVehicle>() {

			@Override
			public int compare(CVehicle object1, CVehicle object2) {
				return object1.getLabel().compareToIgnoreCase(object2.getLabel());
			}
		});
	}
}

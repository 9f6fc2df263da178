/*
 * Shows a list of alerts that the user can filter by type and keyword, confirm one at a time or
 * several at once, and open on map, detail or fleet status detail screens. _alerts is the working
 * list the screen shows. It is always rebuilt from getAlerts(), which returns every alert when the
 * screen was opened from home and otherwise the first selected vehicle's alerts. It is then
 * filtered, ordered by sortAlerts and drawn by AdpAlert. A refresh started through
 * dataManager.refreshAlerts reports back by broadcast, which refreshAlerts hears only while the
 * activity is resumed and passes to handler on the main thread. Scroll position, keyword and type
 * filter are written to the application object by storeAlertListState before leaving and read back
 * in onResume.
 */
package com.briratro.android.ui.alert;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.briratro.android.data.model.CAlert;
import com.briratro.android.data.model.CFleetStatusAlertDetail;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.service.SvcManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.control.CtrlQuickAction;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.vehicle.AtvVehicle;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity behind the alert list; all listeners and tasks below are inner classes that read and
 * write this activity's fields directly.
 */
public class AtvAlert extends FmAbstractActivity {

	/**
	 * Request code passed to startActivityForResult for speech input; onActivityResult uses it to
	 * pick out the recognition result.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;

	/**
	 * -1 means no type filter; any value of 0 or more limits the list to alerts whose
	 * getAlertType() equals it. onResume loads it from the application object, and the banner
	 * close button or Back resets it to -1.
	 */
	private int _alertType = -1;
	/**
	 * True while a refresh started from this screen is pending; onResume and the refresh menu item
	 * start none while it is set, and handler and onPause clear it.
	 */
	private boolean _isSync = false;
	private View _viewActionBarType;
	/**
	 * The adapter and the item click handler both index into this list by row position, so every
	 * change to it is followed by notifyDataSetChanged on the main thread.
	 */
	private List<CAlert> _alerts;
	private ListView _listView;
	private AdpAlert _adpAlert;
	private TextView _viewLoadMore;
	private View _viewActionBarProgress;
	private View _viewSearchBarVoice;
	private View _viewActionBarMultipleSelection;
	private TextView _tvMultipleConfirm;
	private EditText _etSearchKeyword;
	/**
	 * When true, row taps toggle checkboxes instead of opening the quick action popup.
	 */
	private boolean _multipleSelection;
	/**
	 * Unconfirmed alerts picked in selection mode, at most 10; membership is tested with equals.
	 * Created once in onCreate and cleared only when selection mode is switched on.
	 */
	private List<CAlert> _selectedAlerts;
	private CDataManager dataManager = null;
	/**
	 * Number of alerts the last successful ConfirmRequestTask marked confirmed; written in
	 * doInBackground and read in onPostExecute.
	 */
	private int _confirmedAlertsCount;
	/**
	 * Views of the confirm dialog most recently built by showAlertConfirm; ConfirmRequestTask
	 * reads the comment text from _confirmComment.
	 */
	private EditText _confirmComment;
	private TextView _confirmCommentCount;
	private EditText _confirmPassword;
	private RelativeLayout _rlType;
	private TextView _tvTypeText;
	private ImageView _ivTyppeClose;
	/**
	 * Shared by ConfirmRequestTask and FleetStatusAlertDetailRequestTask; each shows it in
	 * onPreExecute and dismisses it in onPostExecute.
	 */
	private ProgressDialog _progressDialog;
	private View _viewLogoHomeButton;
	/**
	 * The alert last tapped outside selection mode; the quick action popup, the confirm dialog and
	 * the fleet status request all act on it.
	 */
	private CAlert _focusedAlert;

	/**
	 * Writes the current keyword back into the search box. setText fires searchKeywordTextWatcher,
	 * which rebuilds _alerts from fresh getAlerts() data under the current type and keyword. The
	 * cursor is then moved to the end of the text.
	 */
	private void updateAlerts()
	{
		Editable etext = _etSearchKeyword.getText();
		_etSearchKeyword.setText(etext.toString());
		int position = etext.length();
		_etSearchKeyword.setSelection(position);
	}

	/**
	 * Registered in onResume and removed in onPause, so broadcasts with this action reach
	 * refreshAlerts only while the list is in the foreground.
	 */
	private IntentFilter refreshAlertsFilter = new IntentFilter("com.briratro.android.service.SvcGetAlert");
	/**
	 * What codes handler receives from refreshAlerts; any code other than ALERT_LOAD_SUCCESS is
	 * treated as a failure.
	 */
	private int ALERT_LOAD_SUCCESS = 0;
	private int ALERT_LOAD_FAIL = 1;
	/**
	 * Turns the refresh broadcast into a handler message. It acts only when delivered with this
	 * activity as context. A missing success extra counts as a failure because the default passed
	 * is false.
	 */
	private final BroadcastReceiver refreshAlerts = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (context == AtvAlert.this)
			{
				boolean success = intent.getBooleanExtra("com.briratro.android.service.SvcGetAlerts.IsSuccess", false);
				handler.sendEmptyMessage(success ? ALERT_LOAD_SUCCESS : ALERT_LOAD_FAIL);
			}
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. On success it shows or hides the footer, re-applies the filters through
	 * updateAlerts and redraws. On either outcome it stops the progress indicator, restores the
	 * footer and clears _isSync.
	 */
	private final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == ALERT_LOAD_SUCCESS)
			{
				_viewLoadMore.setVisibility(dataManager.needShowLoadMore() ? View.VISIBLE : View.GONE);
				updateAlerts();
				sortAlerts();
				_adpAlert.notifyDataSetChanged();
			}
			else
			{
				// Alert
				AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.page_alert_data_load_error));
			}
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			_viewLoadMore.setText(getString(R.string.page_alert_footer_load_more));
			_viewLoadMore.setClickable(true);
			_isSync = false;
		}
	};

	/**
	 * One listener for the selection-mode button, the filter button and the voice button, told
	 * apart by view identity.
	 */
	private OnClickListener actionBarButtonOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				// Multi-Selection
				if (view.equals(_viewActionBarMultipleSelection))
				{
					// Switching selection mode on empties _selectedAlerts so earlier picks do not
					// carry over; switching it off keeps them, but updateMultipleConfirm then
					// hides the confirm bar.
					_multipleSelection = !_multipleSelection;
					// if switch to multiple selection, clear selected alerts
					if (_multipleSelection)
					{
						_selectedAlerts.clear();
					}
					updateMultipleConfirm();
					_adpAlert.notifyDataSetChanged();
				}

				// Filter
				else if (view.equals(_viewActionBarType))
				{
					// Saves scroll, keyword and type before leaving. onResume reads the type back
					// from the application object, so whatever is stored there on return becomes
					// the active filter.
					storeAlertListState();

					Intent intent = new Intent();
					intent.setClass(AtvAlert.this, AtvAlertType.class);
					startActivity(intent);
				}

				// Voice input
				else if (view.equals(_viewSearchBarVoice))
				{
					// Clearing the box fires the watcher and makes the stored keyword empty.
					// onActivityResult appends the recognised phrase to that stored value, so the
					// new search is the spoken phrase alone, for example "" + "truck 12" gives
					// "truck 12".
					_etSearchKeyword.setText("");
					storeAlertListState();
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};

	/**
	 * Saves the first visible row and its top offset in pixels. If row 12 is at the top with 30 px
	 * scrolled off, it stores 12 and -30, and onResume's setSelectionFromTop(12, -30) puts the
	 * list back exactly. It also saves the keyword and the type.
	 */
	private void storeAlertListState()
	{

		try
		{
			// Store First view
			int firstPosition = _listView.getFirstVisiblePosition();
			View view = _listView.getChildAt(0);
			// getChildAt(0) is null when the list has no rows laid out, and the offset then
			// defaults to 0.
			int firstTop = view == null ? 0 : view.getTop();

			((AppUIShareData) getApplication()).setAlertFirstPosition(firstPosition);
			((AppUIShareData) getApplication()).setAlertFirstTop(firstTop);
			((AppUIShareData) getApplication()).setAlertSearchKeyword(_etSearchKeyword.getText().toString());
			((AppUIShareData) getApplication()).setAlertType(_alertType);
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * Footer "load more" tap: changes the data manager's alert duration and last-refresh record,
	 * then asks it for a refresh. The footer becomes a non-clickable loading label until handler
	 * or onPause restores it.
	 */
	private OnClickListener loadMoreOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				dataManager.setAlertDuration(100);
				dataManager.resetLastRefreshAlert();
				_viewLoadMore.setText(getString(R.string.page_alert_footer_loading));
				_viewLoadMore.setClickable(false);
				boolean isServiceStarted = dataManager.refreshAlerts(AtvAlert.this);
				// Progress and _isSync are set only when refreshAlerts reports that the service
				// actually started.
				if (isServiceStarted)
				{
					_isSync = true;
					_viewActionBarProgress.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};

	/**
	 * Rebuilds _alerts from the full getAlerts() list on every change instead of narrowing the
	 * current list, so deleting characters widens the result again. Matching is a case-insensitive
	 * substring test on alert name or vehicle label, so "tRUck" matches "Truck 12". An empty
	 * keyword matches every alert because contains("") is true.
	 */
	private TextWatcher searchKeywordTextWatcher = new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			try
			{
				// Search by alert name or vehicle label
				if (_etSearchKeyword.getText() != null)
				{
					String strKeyword = _etSearchKeyword.getText().toString();

					// Find alerts of the selected type whose alert name or vehicle label contains the keyword
					if (_alertType >= 0)
					{
						_alerts.clear();
						// The source list may be null, and the list is then left empty.
						if (getAlerts() != null)
						{
							for (CAlert alert : getAlerts())
							{
								if (alert.getAlertType() == _alertType && (alert.getAlertName().toLowerCase().contains(strKeyword.toLowerCase()) || alert.getVehicleLabel().toLowerCase().contains(strKeyword.toLowerCase())))
								{
									_alerts.add(alert);
								}
							}
						}
					}

					// Find alerts whose alert name or vehicle label contains the keyword
					else
					{
						_alerts.clear();
						if (getAlerts() != null)
						{
							for (CAlert alert : getAlerts())
							{
								if (alert.getAlertName().toLowerCase().contains(strKeyword.toLowerCase()) || alert.getVehicleLabel().toLowerCase().contains(strKeyword.toLowerCase()))
								{
									_alerts.add(alert);
								}
							}
						}
					}
					// Sorted after every rebuild so the order never depends on the order of the
					// source list.
					sortAlerts();
					_adpAlert.notifyDataSetChanged();
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * Bottom bar tap in selection mode; read-only users get an error instead of the confirm
	 * dialog.
	 */
	private View.OnClickListener multipleConfirmOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (dataManager.isReadOnly())
			{
				AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.readonly_dialog_message));
			}
			else
			{
				showAlertConfirm();
			}
		}
	};

	/**
	 * Close icon on the type banner. It clears the type filter and rebuilds the list; the cleared
	 * value reaches the application object only when storeAlertListState next runs.
	 */
	private View.OnClickListener typeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			_alertType = -1;
			updateType();
			_adpAlert.notifyDataSetChanged();
		}
	};

	/**
	 * Outside selection mode, a confirmed alert of type 9 goes straight to the fleet status detail
	 * request, and every other alert opens the quick action popup on the tapped row. In selection
	 * mode, taps on confirmed alerts are ignored and taps on unconfirmed ones toggle their
	 * selection.
	 */
	private OnItemClickListener alertOnClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
		{
			try
			{
				if (!_multipleSelection)
				{
					// The tapped alert is kept in _focusedAlert because the popup, the confirm
					// dialog and the fleet status task read it later.
					_focusedAlert = _alerts.get(position);
					if (_focusedAlert.getAlertType() == 9 && _focusedAlert.isConfirmed())
					{
						// Fleet Status and confirmed alert can view detail
						new FleetStatusAlertDetailRequestTask().execute();
					}
					else
					{
						CQAAlert menuAlert = new CQAAlert(itemView);
						menuAlert.showGrowUp(0, 10);
					}
				}
				else
				{
					CAlert alert = _alerts.get(position);
					if (!alert.isConfirmed())
					{
						boolean isSelected = false;
						// Compares with equals, the same test AdpAlert.getView uses to draw the
						// checkbox.
						for (CAlert selectedAlert : _selectedAlerts)
						{
							if (selectedAlert.equals(alert))
							{
								isSelected = true;
								break;
							}
						}
						if (isSelected)
						{
							// The checkbox image is changed on the tapped row directly, so no full
							// adapter refresh is needed.
							_selectedAlerts.remove(alert);

							((ImageView) itemView.findViewById(R.id.page_alert_item_checkbox)).setImageResource(R.drawable.ico_checkbox_a);
						}
						else
						{
							// Caps the selection at ten alerts; an eleventh tap shows an error and
							// leaves the selection unchanged.
							if (_selectedAlerts.size() >= 10)
							{
								AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.page_alert_confirm_limit));
							}
							else
							{
								_selectedAlerts.add(alert);
								((ImageView) itemView.findViewById(R.id.page_alert_item_checkbox)).setImageResource(R.drawable.ico_checkbox_b);

							}
						}
						// Refreshes the bottom bar count after each toggle, for example from "1
						// alert" to "2 alerts".
						updateMultipleConfirm();
					}
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	};

	/**
	 * Sends the user to login and stops if the shared data is not loaded. Otherwise it wires up
	 * the views and listeners. _alerts stays empty here; onResume fills it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_alert);

			dataManager = CDataManager.getInstance(getApplicationContext());

			if (!((AppUIShareData) getApplication()).isDataLoaded())
			{
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}
			// Set Action Bar title
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_alert_action_bar));

			// If there is no selected vehicles, go back to vehicle page
			if (!((AppUIShareData) getApplication()).isAlertFromHome() && ((AppUIShareData) getApplication()).getSelectedVehicles().size() == 0)
			{
				finish();
			}

			// Search Bar
			// Search
			_viewSearchBarVoice = findViewById(R.id.page_alert_search_voice_button);
			_viewSearchBarVoice.setOnClickListener(actionBarButtonOnClickListener);
			// The voice button is shown only when some installed activity handles the speech
			// recognition intent, so startActivityForResult has a target.
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0)
			{
				_viewSearchBarVoice.setVisibility(View.VISIBLE);
			}
			else
			{
				_viewSearchBarVoice.setVisibility(View.GONE);
			}

			_etSearchKeyword = (EditText) findViewById(R.id.page_alert_search_keyword);
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);

			// Multiple Select
			_selectedAlerts = new ArrayList<CAlert>();
			_viewActionBarMultipleSelection = findViewById(R.id.control_action_bar_button1);
			_viewActionBarMultipleSelection.setVisibility(View.VISIBLE);
			_viewActionBarMultipleSelection.setOnClickListener(actionBarButtonOnClickListener);
			((ImageView) findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_multiselect);
			_tvMultipleConfirm = (TextView) findViewById(R.id.page_alert_bottom);
			_tvMultipleConfirm.setOnClickListener(multipleConfirmOnClickListener);

			// Filter
			_viewActionBarType = findViewById(R.id.control_action_bar_button2);
			_viewActionBarType.setVisibility(View.VISIBLE);
			_viewActionBarType.setOnClickListener(actionBarButtonOnClickListener);
			((ImageView) findViewById(R.id.control_action_bar_button2_image)).setImageResource(R.drawable.ico_control_action_bar_filter);
			_rlType = (RelativeLayout) findViewById(R.id.page_alert_type);
			_tvTypeText = (TextView) findViewById(R.id.page_alert_type_text);
			_ivTyppeClose = (ImageView) findViewById(R.id.page_alert_type_close);
			_ivTyppeClose.setOnClickListener(typeClickListener);
			// Show status
			_viewActionBarProgress = findViewById(R.id.control_action_bar_progress);
			_viewActionBarProgress.setVisibility(View.INVISIBLE);
			// Load All Alerts
			_alerts = new ArrayList<CAlert>();
			// The footer is inflated without a parent and added before setAdapter, because older
			// ListView versions accept footers only before an adapter is set.
			RelativeLayout viewFooterView = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_alert_footer, null);
			_viewLoadMore = (TextView) viewFooterView.findViewById(R.id.page_alert_footer_loadmore);
			_viewLoadMore.setText(getString(R.string.page_alert_footer_load_more));
			_viewLoadMore.setOnClickListener(loadMoreOnClickListener);
			// The footer is shown only when the data manager says more alerts can be loaded.
			_viewLoadMore.setVisibility(dataManager.needShowLoadMore() ? View.VISIBLE : View.GONE);

			_listView = (ListView) findViewById(R.id.page_alert_center);
			_listView.addFooterView(viewFooterView);

			_adpAlert = new AdpAlert();
			_listView.setAdapter(_adpAlert);
			_listView.setOnItemClickListener(alertOnClickListener);

			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent intent = new Intent();
					intent.setClass(AtvAlert.this, AtvHome.class);
					startActivity(intent);
				}
			});

		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * Registers the refresh receiver, which onPause unregisters, and clears the alert
	 * notification. It then rebuilds _alerts under the stored type, restores the keyword, which
	 * fires the watcher, and sorts. Finally it restores the scroll position and starts a refresh
	 * unless one is pending.
	 */
	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
			registerReceiver(refreshAlerts, refreshAlertsFilter);

			dataManager = CDataManager.getInstance(getApplicationContext());

			AppUIUtils.clearAlertNotify(getApplicationContext());

			// Alert type filter
			_alertType = ((AppUIShareData) getApplication()).getAlertType();
			// Same type filtering as updateType, plus null checks on the source list.
			if (_alertType >= 0)
			{
				_tvTypeText.setText(AppUIUtils.getAlertTypeDisplay(this, _alertType));
				_rlType.setVisibility(View.VISIBLE);
				_alerts.clear();
				if (getAlerts() != null)
				{
					for (CAlert alert : getAlerts())
					{
						if (alert.getAlertType() == _alertType)
						{
							_alerts.add(alert);
						}
					}
				}
			}
			else
			{
				_rlType.setVisibility(View.GONE);
				_alerts.clear();
				if (getAlerts() != null)
				{
					for (CAlert alert : getAlerts())
					{
						_alerts.add(alert);
					}
				}
			}
			// Search Keyword
			_etSearchKeyword.setText(((AppUIShareData) getApplication()).getAlertSearchKeyword());
			Editable etext = _etSearchKeyword.getText();
			int position = etext.length();
			_etSearchKeyword.setSelection(position);

			sortAlerts();
			_adpAlert.notifyDataSetChanged();

			// If has stored position, scroll
			int firstPosition = ((AppUIShareData) getApplication()).getAlertFirstPosition();
			// A negative stored position skips the restore.
			if (firstPosition >= 0)
			{
				// Has its own try so a failed scroll restore is only logged and the refresh below
				// still runs.
				try
				{
					int firstTop = ((AppUIShareData) getApplication()).getAlertFirstTop();
					_listView.setSelectionFromTop(firstPosition, firstTop);
				}
				catch (Exception e)
				{
					CLogger.getInstance(this).logError("AtvAlert.onResume restore listview position fail.");
				}
			}
			if (!_isSync)
			{
				boolean isServiceStarted = dataManager.refreshAlerts(this);
				if (isServiceStarted)
				{
					_isSync = true;
					_viewActionBarProgress.setVisibility(View.VISIBLE);
				}
			}

			// Moves focus from the search box to the list once the keyword is restored.
			_listView.requestFocus();
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(refreshAlerts);
		// A load that ends while the list is away is not heard: onResume shows what it stored and
		// may start the next one.
		_viewLoadMore.setVisibility(dataManager.needShowLoadMore() ? View.VISIBLE : View.GONE);
		_viewActionBarProgress.setVisibility(View.INVISIBLE);
		_viewLoadMore.setText(getString(R.string.page_alert_footer_load_more));
		_viewLoadMore.setClickable(true);
		// With _isSync cleared, the next onResume starts a refresh.
		_isSync = false;
	}

	/**
	 * Voice search result: the first recognised phrase is appended to the stored keyword. onResume
	 * runs after this and loads that keyword into the search box, where the watcher applies it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Voice Search
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
		{
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0)
			{
				((AppUIShareData) getApplication()).setAlertSearchKeyword(((AppUIShareData) getApplication()).getAlertSearchKeyword() + matches.get(0));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the bottom confirm bar only in selection mode with at least one pick. The label uses
	 * the singular word for one alert and the plural otherwise, for example "<confirm>: 3
	 * <alerts>".
	 */
	private void updateMultipleConfirm()
	{
		try
		{
			if (_multipleSelection && _selectedAlerts.size() > 0)
			{
				_tvMultipleConfirm.setText(getString(R.string.page_alert_mulit_button_confirm) + ": " + String.valueOf(_selectedAlerts.size()) + (_selectedAlerts.size() == 1 ? " " + getString(R.string.page_alert_mulit_button_alert) : " " + getString(R.string.page_alert_mulit_button_alerts)));
				_tvMultipleConfirm.setVisibility(View.VISIBLE);
			}
			else
			{
				_tvMultipleConfirm.setVisibility(View.GONE);
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * Rebuilds _alerts for the current _alertType and shows or hides the type banner. It then
	 * calls the watcher directly so the keyword still in the box applies, and the watcher sorts
	 * and redraws.
	 */
	private void updateType()
	{
		try
		{
			if (_alertType >= 0)
			{
				_tvTypeText.setText(AppUIUtils.getAlertTypeDisplay(this, _alertType));
				_rlType.setVisibility(View.VISIBLE);
				_alerts.clear();
				// No null check on the source list here; the outer catch logs any failure.
				for (CAlert alert : getAlerts())
				{
					if (alert.getAlertType() == _alertType)
					{
						_alerts.add(alert);
					}
				}
			}
			else
			{
				_rlType.setVisibility(View.GONE);
				_alerts.clear();
				for (CAlert alert : getAlerts())
				{
					_alerts.add(alert);
				}
			}
			sortAlerts();
			// The keyword still in the search box applies to the new list as well.
			searchKeywordTextWatcher.onTextChanged(_etSearchKeyword.getText(), 0, 0, 0);
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * Back undoes one layer per press: first the type filter, then selection mode, then it opens
	 * the home or vehicle screen depending on how this screen was reached. A repeat count of 0
	 * ignores key auto-repeat. The selection itself is kept when Back leaves selection mode.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				// If in filter mode, go back to unfilter mode
				if (_alertType >= 0)
				{
					_alertType = -1;
					updateType();
					_adpAlert.notifyDataSetChanged();
					return true;
				}
				// If in Multiselection mode
				if (_multipleSelection)
				{
					_multipleSelection = !_multipleSelection;
					updateMultipleConfirm();
					_adpAlert.notifyDataSetChanged();
					return true;
				}
				if (((AppUIShareData) getApplication()).isAlertFromHome())
				{
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), AtvHome.class);
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(this, AtvVehicle.class);
					startActivity(intent);
				}
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		// Also reached after the home or vehicle screen is started.
		return false;
	}

	/**
	 * Adds a refresh item with id 1, which onOptionsItemSelected matches.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			MenuItem item = menu.add(0, 1, 0, getString(R.string.page_alert_menu_refresh));
			item.setIcon(android.R.drawable.ic_popup_sync);
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Handle item selection
			switch (item.getItemId())
			{
			case 1:
				// Same guard as onResume: no second refresh while one started here is pending.
				if (!_isSync)
				{
					boolean isServiceStarted = dataManager.refreshAlerts(this);
					if (isServiceStarted)
					{
						_isSync = true;
						_viewActionBarProgress.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads _alerts directly, and the item id is simply the row position.
	 */
	private class AdpAlert extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _alerts.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _alerts.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				// Rows are recycled, so getView sets every part of the row each time: background,
				// label, type text visibility and checkbox image and visibility. Otherwise a row
				// could keep another alert's state.
				if (null == convertView)
				{
					convertView = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_alert_item, null);
				}

				CAlert alert = _alerts.get(position);

				// Background
				if (alert.getAlertType() == 7 && !alert.isConfirmed())
				{
					convertView.setBackgroundResource(R.drawable.control_panic_alert);
				}
				else
				{
					convertView.setBackgroundColor(Color.WHITE);
				}

				// Vehicle Label
				if (alert.getAlertType() != 9)
				{
					((TextView) convertView.findViewById(R.id.page_alert_item_vehicle)).setText(alert.getVehicleLabel());
				}
				else
				{
					((TextView) convertView.findViewById(R.id.page_alert_item_vehicle)).setText(getString(R.string.page_alert_item_all_vehicles));
				}

				// Alert Name
				((TextView) convertView.findViewById(R.id.page_alert_item_name)).setText(alert.getAlertName());

				// Alert Time
				((TextView) convertView.findViewById(R.id.page_alert_item_time)).setText(DateUtils.dateToLocallyFormattedDateString(AtvAlert.this, alert.getTimestamp()) + " " + DateUtils.dateToLocallyFormattedTimeString(AtvAlert.this, alert.getTimestamp()));

				// Alert Status
				((ImageView) convertView.findViewById(R.id.page_alert_item_status)).setImageResource(alert.isConfirmed() ? R.drawable.ico_alert_confirmed : R.drawable.ico_alert_unconfirmed);

				// Set Type image
				((ImageView) convertView.findViewById(R.id.page_alert_item_type)).setImageResource(AppUIUtils.GetAlertTypeIcoResID(alert.getAlertType()));
				// Set Type Text
				if (alert.getAlertType() == 6)
				{
					((TextView) convertView.findViewById(R.id.page_alert_item_type_text)).setText(AppUIUtils.getAlertTypeDisplay(getApplicationContext(), alert.getAlertType()));
					((TextView) convertView.findViewById(R.id.page_alert_item_type_text)).setVisibility(View.VISIBLE);
				}
				else
				{
					((TextView) convertView.findViewById(R.id.page_alert_item_type_text)).setText("");
					((TextView) convertView.findViewById(R.id.page_alert_item_type_text)).setVisibility(View.GONE);
				}

				// Selection checkbox
				boolean isSelected = false;
				// Checked state comes from _selectedAlerts, so checkmarks survive scrolling and
				// redraws.
				for (CAlert selectedAlert : _selectedAlerts)
				{
					if (selectedAlert.equals(alert))
					{
						isSelected = true;
						break;
					}
				}
				if (isSelected)
				{
					((ImageView) convertView.findViewById(R.id.page_alert_item_checkbox)).setImageResource(R.drawable.ico_checkbox_b);

				}
				else
				{
					((ImageView) convertView.findViewById(R.id.page_alert_item_checkbox)).setImageResource(R.drawable.ico_checkbox_a);
				}

				// Checkboxes appear only in selection mode and only on unconfirmed alerts, which
				// are the only ones the click handler lets the user select.
				if (_multipleSelection && !alert.isConfirmed())
				{
					((ImageView) convertView.findViewById(R.id.page_alert_item_checkbox)).setVisibility(View.VISIBLE);
				}
				else
				{

					((ImageView) convertView.findViewById(R.id.page_alert_item_checkbox)).setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
			return convertView;
		}
	}

	/**
	 * Quick action popup for _focusedAlert, with confirm, map and detail buttons; this class is
	 * also the click listener for all three.
	 */
	private class CQAAlert extends CtrlQuickAction implements View.OnClickListener
	{
		private View _btnConfirm;
		private View _btnMap;
		private View _btnDetail;

		public CQAAlert(View anchor)
		{
			super(anchor, getApplicationContext());
		}

		@Override
		protected void onCreate()
		{
			try
			{
				LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_alert_item_action, null);

				// Confirm
				_btnConfirm = view.findViewById(R.id.page_alert_item_action_confirm);
				((TextView) _btnConfirm.findViewById(R.id.control_action_button_label)).setText(getString(R.string.page_alert_item_action_confirm));
				((ImageView) _btnConfirm.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_confirm);
				_btnConfirm.setOnClickListener(this);

				// Map
				_btnMap = view.findViewById(R.id.page_alert_item_action_map);
				((TextView) _btnMap.findViewById(R.id.control_action_button_label)).setText(getString(R.string.page_alert_item_action_map));
				((ImageView) _btnMap.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_map);
				_btnMap.setOnClickListener(this);

				// Detail
				_btnDetail = view.findViewById(R.id.page_alert_item_action_detail);
				((TextView) _btnDetail.findViewById(R.id.control_action_button_label)).setText(getString(R.string.page_alert_item_action_detail));
				((ImageView) _btnDetail.findViewById(R.id.control_action_button_image)).setImageResource(R.drawable.ico_action_details);
				_btnDetail.setOnClickListener(this);

				// Confirm is hidden for alerts already confirmed, and map is hidden for type 9;
				// the separator bar next to each hidden button is hidden too.
				if (_focusedAlert != null)
				{
					// If not confirm
					if (!_focusedAlert.isConfirmed())
					{
						_btnConfirm.setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.page_alert_item_action_firstbar)).setVisibility(View.VISIBLE);
					}
					else
					{
						_btnConfirm.setVisibility(View.GONE);
						((TextView) view.findViewById(R.id.page_alert_item_action_firstbar)).setVisibility(View.GONE);
					}
					if (_focusedAlert.getAlertType() != 9)
					{
						_btnMap.setVisibility(View.VISIBLE);
						((TextView) view.findViewById(R.id.page_alert_item_action_lastbar)).setVisibility(View.VISIBLE);
					}
					else
					{
						// Fleet Status Alert no map
						_btnMap.setVisibility(View.GONE);
						((TextView) view.findViewById(R.id.page_alert_item_action_lastbar)).setVisibility(View.GONE);
					}
				}
				setContentView(view);
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}

		/**
		 * Map and detail put a one-alert list into the application object and save the list state
		 * before opening their screen. Detail on a type 9 alert runs the fleet status request
		 * instead.
		 */
		@Override
		public void onClick(View view)
		{
			try
			{
				// Confirm
				if (view.equals(_btnConfirm))
				{
					if (_focusedAlert != null)
					{
						if (!_focusedAlert.isConfirmed())
						{
							// The popup is closed before the confirm dialog or error opens.
							dismiss();

							if (dataManager.isReadOnly())
							{
								AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.readonly_dialog_message));
							}
							else
							{
								showAlertConfirm();
							}
						}
					}
				}
				else if (view.equals(_btnMap))
				{
					if (_focusedAlert != null)
					{
						if (_focusedAlert.getAlertType() != 9)
						{
							List<CAlert> selectedAlerts = new ArrayList<CAlert>();
							selectedAlerts.add(_focusedAlert);
							((AppUIShareData) getApplication()).setSelectedAlerts(selectedAlerts);
							storeAlertListState();

							Intent intent = new Intent();
							intent.setClass(AtvAlert.this, AtvAlertMap.class);
							startActivity(intent);
						}
					}
				}
				// Detail
				else if (view.equals(_btnDetail))
				{
					if (_focusedAlert != null)
					{
						if (_focusedAlert.getAlertType() != 9)
						{
							List<CAlert> selectedAlerts = new ArrayList<CAlert>();
							selectedAlerts.add(_focusedAlert);
							((AppUIShareData) getApplication()).setSelectedAlerts(selectedAlerts);

							storeAlertListState();

							Intent intent = new Intent();
							intent.setClass(AtvAlert.this, AtvAlertDetail.class);
							startActivity(intent);
						}
						else
						{
							// Load status alert detail from service
							new FleetStatusAlertDetailRequestTask().execute();
						}
					}
				}
				// Runs for every button, so the popup is always closed after a tap.
				dismiss();
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}

	/**
	 * Builds a dialog with comment, counter and password fields. The positive button sends nothing
	 * unless the typed password equals the stored user's password. Outside selection mode only
	 * _focusedAlert is confirmed; in selection mode every alert in _selectedAlerts is.
	 */
	private void showAlertConfirm()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_alert_confirm_dialog_title));

			LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.page_alert_item_confirm_dialog, null);
			_confirmComment = (EditText) view.findViewById(R.id.page_alert_item_confirm_dialog_comment);
			_confirmCommentCount = (TextView) view.findViewById(R.id.page_alert_item_confirm_dialog_count);
			_confirmPassword = (EditText) view.findViewById(R.id.page_alert_item_confirm_dialog_password);

			_confirmComment.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					// The counter shows the comment's length over 160, for example 42 characters
					// gives "42/160".
					_confirmCommentCount.setText(String.valueOf(_confirmComment.getText().toString().length()) + "/" + "160");
				}
			});

			builder.setView(view);
			builder.setPositiveButton(getString(R.string.alert_dialog_confirm), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (_confirmPassword.getText().toString().equals(dataManager.getUser().getPassword()))
					{
						if (!_multipleSelection)
						{
							if (_focusedAlert != null)
							{
								List<CAlert> alerts = new ArrayList<CAlert>();
								alerts.add(_focusedAlert);
								new ConfirmRequestTask().execute(alerts);
							}
						}
						else
						{
							// With nothing selected, the dialog closes without sending a request.
							if (_selectedAlerts != null && _selectedAlerts.size() > 0)
							{
								new ConfirmRequestTask().execute(_selectedAlerts);
							}
						}
					}
					else
					{
						AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.page_alert_confirm_dialog_password_error));
					}
				}
			});
			builder.setNegativeButton(getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * Confirms a list of alerts on a background thread behind a non-cancelable progress dialog. On
	 * success it marks the same CAlert objects that _alerts holds, so redrawing shows them
	 * confirmed without reloading.
	 */
	private class ConfirmRequestTask extends AsyncTask<List<?>, Void, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			_progressDialog = ProgressDialog.show(AtvAlert.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected Boolean doInBackground(List<?>... params)
		{
			boolean isSuccess = false;

			try
			{
				// Build alert ID string
				String idList = "";
				// Joins alert ids with a trailing separator, so ids 17 and 23 give "17|23|".
				// Entries that are not CAlert are skipped, and if none remain no request is sent
				// and the task fails.
				for (List<?> list : params)
				{
					for (Object object : list)
					{
						if (object instanceof CAlert)
						{
							CAlert alert = (CAlert) object;
							idList += alert.getAlertID() + "|";
						}
					}
				}

				if (!idList.equals("") && dataManager.confirmMultipleAlerts(AtvAlert.this, idList, _confirmComment.getText().toString()))
				{
					int confirmCount = 0;
					for (List<?> list : params)
					{
						for (Object object : list)
						{
							if (object instanceof CAlert)
							{
								CAlert alert = (CAlert) object;
								// Each alert gets the dialog comment and is marked confirmed only
								// after the server call returns true.
								alert.setComment(_confirmComment.getText().toString());
								alert.setConfirmed(true);
								confirmCount++;
							}
						}
					}
					_confirmedAlertsCount = confirmCount;
					isSuccess = true;
				}

			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			try
			{
				if (_progressDialog != null)
				{
					_progressDialog.dismiss();
				}

				if (result)
				{
					// A successful confirm ends selection mode; _selectedAlerts is emptied the
					// next time the mode is switched on.
					if (_multipleSelection)
					{
						_multipleSelection = !_multipleSelection;
						updateMultipleConfirm();
					}

					// Update confirmed alert count
					dataManager.subtractConfirmedAlertCount(_confirmedAlertsCount);
					// Re-sorting moves the newly confirmed alerts below the unconfirmed ones.
					sortAlerts();
					_adpAlert.notifyDataSetChanged();
				}
				else
				{
					AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.page_alert_confirm_alerts_fail));
				}

			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}

	/**
	 * Picks the source list by entry point: every alert from the data manager when opened from
	 * home, otherwise the first selected vehicle's alerts. On an exception it returns an empty
	 * list, and otherwise it returns the source list as is.
	 */
	private List<CAlert> getAlerts()
	{
		List<CAlert> alerts;
		try
		{
			if (((AppUIShareData) getApplication()).isAlertFromHome())
			{
				alerts = dataManager.getAlerts();
			}
			else
			{
				alerts = (((AppUIShareData) getApplication()).getSelectedVehicles().get(0)).getAlerts();
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			alerts = new ArrayList<CAlert>();
		}
		return alerts;
	}

	/**
	 * Fetches fleet status details for _focusedAlert through SvcManager on a background thread. A
	 * null result shows an error. Otherwise it stores the alert and the details in the application
	 * object, saves the list state and opens the fleet status detail screen.
	 */
	private class FleetStatusAlertDetailRequestTask extends AsyncTask<Void, Void, List<CFleetStatusAlertDetail>>
	{

		@Override
		protected void onPreExecute()
		{
			_progressDialog = ProgressDialog.show(AtvAlert.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected List<CFleetStatusAlertDetail> doInBackground(Void... params)
		{
			List<CFleetStatusAlertDetail> fleetStatusAlertDetails = SvcManager.getInstance(getApplicationContext()).getFleetStatusAlertDetails(_focusedAlert);
			return fleetStatusAlertDetails;
		}

		@Override
		protected void onPostExecute(List<CFleetStatusAlertDetail> result)
		{
			try
			{
				if (_progressDialog != null)
				{
					_progressDialog.dismiss();
				}

				if (result != null)
				{
					List<CAlert> selectedAlerts = new ArrayList<CAlert>();
					selectedAlerts.add(_focusedAlert);
					((AppUIShareData) getApplication()).setSelectedAlerts(selectedAlerts);

					((AppUIShareData) getApplication()).setFleetStatusAlertDetails(result);

					storeAlertListState();

					Intent intent = new Intent();
					intent.setClass(AtvAlert.this, AtvFleetStatusAlertDetail.class);
					startActivity(intent);
				}
				else
				{
					AppUIUtils.showErrorDialog(AtvAlert.this, getString(R.string.page_alert_request_fleet_status_detail_error));
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
			}
		}
	}

	/**
	 * Orders alerts in three groups: unconfirmed type 7 first, then other unconfirmed, then
	 * confirmed, each group newest first. For A = unconfirmed type 7 at t=5, B = unconfirmed type
	 * 3 at t=9 and C = confirmed type 7 at t=11, the order is A, B, C. Equal timestamps compare as
	 * 0, and Collections.sort is stable, so such alerts keep their previous order.
	 */
	private void sortAlerts()
	{
		Collections.sort(_alerts, new Comparator<CAlert>()
		{
			@Override
			public int compare(CAlert object1, CAlert object2)
			{
				int intCompare;
				// Taken when either alert is an unconfirmed type 7; if only one is, that one sorts
				// first.
				if ((!object1.isConfirmed() && object1.getAlertType() == 7) || (!object2.isConfirmed() && object2.getAlertType() == 7))
				{
					if ((!object1.isConfirmed() && object1.getAlertType() == 7) && !(!object2.isConfirmed() && object2.getAlertType() == 7))
					{
						intCompare = -1;
					}
					else if (!(!object1.isConfirmed() && object1.getAlertType() == 7) && (!object2.isConfirmed() && object2.getAlertType() == 7))
					{
						intCompare = 1;
					}
					else
					{
						// Within a group a later timestamp sorts first: before() returns 1, which
						// places object1 after object2.
						if (object1.getTimestamp().before(object2.getTimestamp()))
						{
							intCompare = 1;
						}
						else if (object1.getTimestamp().after(object2.getTimestamp()))
						{
							intCompare = -1;
						}
						else
						{
							intCompare = 0;
						}
					}
				}
				else if ((object1.isConfirmed() && object2.isConfirmed()) || (!object1.isConfirmed() && !object2.isConfirmed()))
				{
					if (object1.getTimestamp().before(object2.getTimestamp()))
					{
						intCompare = 1;
					}
					else if (object1.getTimestamp().after(object2.getTimestamp()))
					{
						intCompare = -1;
					}
					else
					{
						intCompare = 0;
					}
				}
				else
				{
					// One confirmed and one not: the unconfirmed alert sorts first.
					if (!object1.isConfirmed())
					{
						intCompare = -1;
					}
					else
					{
						intCompare = 1;
					}
				}
				return intCompare;
			}
		});
	}
}

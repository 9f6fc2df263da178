/*
 * Builds a settings screen as one flat list in which each section contributes a title row followed
 * by one row per setting id, and reacts to taps on those rows. onCreate fills the section list,
 * and both the adapter and the click listener walk it with the same offset arithmetic to turn a
 * list position into a title or a setting id. A tap on a setting row dispatches on that id: choice
 * settings open a radio-button dialog that writes the picked value to PreferenceConfig and asks
 * the adapter to redraw, the notification row flips a stored flag, and the sync and log rows ask
 * for confirmation before starting background work. The two sync tasks share one progress dialog
 * field, which is shown before their background work and dismissed when the result arrives back on
 * the UI thread. Rows read their current values from PreferenceConfig each time they are drawn, so
 * saving a value and then calling notifyDataSetChanged is what keeps the list current.
 */
package com.briratro.android.ui.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.ui.tasks.LogUploaderAsynTask;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference activity whose whole page is a single ListView driven by _preferenceSections; every
 * setting is identified by one of the int ids below, both when it is stored in a section and when
 * it is handled or drawn.
 */
public class AtvPreference extends FmAbstractActivity
{
	/**
	 * Setting ids. They are compared in switch statements, so they must stay final with constant
	 * initializers (constant variables) to remain legal case labels, and each must be distinct or
	 * two settings would fall into the same case.
	 */
	private final int SYNC_COMPANY_SETTING = 1;
	private final int MAP_REFRESH_INTERVAL = 2;
	private final int ALERT_PULLING_INTERVAL = 3;
	private final int HISTORY_DEFAULT_PERIOD = 4;
	private final int NOTIFICATION = 5;
	private final int ABOUT = 6;
	private final int LOG_UPLOAD = 7;
	/**
	 * Zero is used as an id like any other; nothing treats it as "no setting", so it can sit in a
	 * section list and be matched by the switches.
	 */
	private final int SYNC_POI = 0;

	/**
	 * These two ids continue the sequence after LOG_UPLOAD, keeping every id from 0 to 9 unique.
	 */
	private final int LIVE_FLEET_PAGE_SIZE = 8;
	private final int MAX_ALERTS_TO_DOWNLOAD = 9;

	/**
	 * Shared by UpdateCompanySettingTask and UpdatePOITask: each task's onPreExecute stores the
	 * dialog it shows here, and its onPostExecute dismisses whatever the field holds at that
	 * moment.
	 */
	private ProgressDialog _progressDialog;
	private View _viewLogoHomeButton;
	/**
	 * Created in onCreate and used by the dialogs and the notification toggle to request a redraw
	 * after a stored value changes.
	 */
	private AdpPreference _adpPreference;
	/**
	 * Ordered list of sections; its order, and the order of each section's ids, is the
	 * top-to-bottom order of rows in the list and the basis of every position lookup.
	 */
	private List<CSection> _preferenceSections;

	/**
	 * Sets up the page only when application data is already loaded; otherwise it hands off to the
	 * login screen. Any exception during setup is logged and broadcast instead of being thrown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_preference);

			// Fetched before the data-loaded check because it is needed later to decide whether
			// the alert pulling interval row is shown.
			CDataManager dataManager = CDataManager
					.getInstance(getApplicationContext());
	    	// When data is not loaded, the login screen is started and this activity is finished
	    	// without building the page.
	    	if (!((AppUIShareData)this.getApplication()).isDataLoaded())
	    	{
		        Intent i = new Intent();
		        i.setClass(this, AtvLogin.class);
		        startActivity(i);
		        finish();
		        return;
	    	}
			
			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_preference_action_bar));

			// The four sections built below become the whole list; a section with n ids takes n +
			// 1 rows, counting its title.
			_preferenceSections = new ArrayList<CSection>();

			// Company Settings.
			CSection section1 = new CSection();
			section1.Title = getString(R.string.page_preference_company_setting_title);
			section1.preferenceEvents = new ArrayList<Integer>();
			section1.preferenceEvents.add(SYNC_COMPANY_SETTING);
			section1.preferenceEvents.add(SYNC_POI);

			// User Settings.
			CSection section2 = new CSection();
			section2.Title = getString(R.string.page_preference_user_setting_title);
			section2.preferenceEvents = new ArrayList<Integer>();
			section2.preferenceEvents.add(LIVE_FLEET_PAGE_SIZE);
			section2.preferenceEvents.add(MAP_REFRESH_INTERVAL);
			// Only give option to change alert pulling interval when the device does not
			// support push notifications.
			if ( dataManager.IsPushNotificationSupported() == false )
				section2.preferenceEvents.add(ALERT_PULLING_INTERVAL);
			// Added after the optional row, so when push notifications are supported the rows
			// below move up by one position; the position lookups handle this because they work
			// from the list sizes rather than from fixed positions.
			section2.preferenceEvents.add(MAX_ALERTS_TO_DOWNLOAD);
			section2.preferenceEvents.add(HISTORY_DEFAULT_PERIOD);
			section2.preferenceEvents.add(NOTIFICATION);

			// About
			CSection section3 = new CSection();
			section3.Title = getString(R.string.page_preference_help_title);
			section3.preferenceEvents = new ArrayList<Integer>();
			section3.preferenceEvents.add(ABOUT);

			// Log Files.
			CSection section4 = new CSection();
			section4.Title = getString(R.string.page_preference_log_upload);
			section4.preferenceEvents = new ArrayList<Integer>();
			section4.preferenceEvents.add(LOG_UPLOAD);

			// The order of these adds is the display order; changing it changes which id each list
			// position resolves to.
			_preferenceSections.add(section1);
			_preferenceSections.add(section2);
			_preferenceSections.add(section3);
			_preferenceSections.add(section4);

			ListView listView = (ListView) findViewById(R.id.page_preference_center);
			_adpPreference = new AdpPreference();
			// The adapter reads _preferenceSections directly, so the list must be complete before
			// the adapter is attached.
			listView.setAdapter(_adpPreference);

			// Title rows are reported as disabled by the adapter, so in practice only setting rows
			// reach this listener; the listener still checks for titles itself.
			listView.setOnItemClickListener(preferenceOnClickListener);

			// The action-bar logo opens the home screen; this activity is not finished, so it
			// stays on the back stack.
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = new Intent();
					i.setClass(AtvPreference.this, AtvHome.class);
					startActivity(i);
				}
			});
		}
		catch (Exception e)
		{
			// Setup failures are logged and reported through an exception broadcast; the activity
			// is left as far as setup got.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(
					getApplicationContext(), true,
					this.getClass().getName());
		}
	}

	/**
	 * Turns a tapped list position into a setting id by walking the sections and subtracting each
	 * one's row count (1 title + its ids). Example with push supported: sections hold 2, 5, 1 and
	 * 1 ids. Position 4: in section 1, 4 is not 0 and not below 3, so position becomes 4 - 3 = 1;
	 * in section 2, 1 is below 6, so the id at index 0, LIVE_FLEET_PAGE_SIZE, is dispatched.
	 */
	private AdapterView.OnItemClickListener preferenceOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> a, View v, int position,
				long id)
		{
			try
			{
				for (CSection section : _preferenceSections)
				{
					// Offset 0 within a section is its title row, which has no action.
					if (position == 0)
					{
						return;
					}

					// Offsets 1 to size fall inside this section; subtracting 1 skips the title to
					// index the id list.
					if (position < section.preferenceEvents.size() + 1)
					{
						preferenceEventOnClickListener(section.preferenceEvents
								.get(position - 1));
						return;
					}

					// Past this section: remove its rows so the offset becomes relative to the
					// next section's title.
					position = position - (section.preferenceEvents.size() + 1);
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						getApplicationContext(), true,
						this.getClass().getName());
			}
		}
	};

	/**
	 * Runs the action for one setting id. Value settings delegate to a dialog method, the
	 * notification id toggles in place, and the two sync ids use the dialog created at the top. An
	 * id with no case does nothing.
	 */
	private void preferenceEventOnClickListener(int preferenceEvent)
	{
		// Created for every call but only configured and shown by the SYNC_COMPANY_SETTING and
		// SYNC_POI cases; the other cases leave it unused.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		try
		{
			switch (preferenceEvent)
			{
				// Confirms before syncing; the sync itself runs off the UI thread in
				// UpdateCompanySettingTask.
				case SYNC_COMPANY_SETTING:
					alertDialog
							.setMessage(getString(R.string.page_preference_company_setting_question));
					alertDialog.setButton(
							getString(R.string.alert_dialog_yes),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									// A new task instance is needed for each sync, because an
									// AsyncTask can be executed only once.
									new UpdateCompanySettingTask().execute();
								}
							});

					alertDialog.setButton2(
							getString(R.string.alert_dialog_no),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									// Declining does nothing beyond the dialog closing after the
									// button press.
									return;
								}
							});
					alertDialog.show();
					break;

				// The confirmation is offered only when the POI database already exists; otherwise
				// an informational message is shown with no way to start a sync.
				case SYNC_POI:
					CDataManager dataManager = CDataManager
					.getInstance(getApplicationContext());			
			    	// Checked at tap time rather than in onCreate, so the choice reflects the
			    	// database state at the moment of the tap.
			    	boolean doesPoiDbExist = dataManager.doesPoiDbExist(getApplicationContext());

			    	if (doesPoiDbExist)
					{
						alertDialog
								.setMessage(getString(R.string.page_preference_poi_question));
						alertDialog.setButton(
								getString(R.string.alert_dialog_yes),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										new UpdatePOITask().execute();
									}
								});

						alertDialog.setButton2(
								getString(R.string.alert_dialog_no),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										return;
									}
								});
						alertDialog.show();
					}
					else
					{
						// Shown when no POI database exists yet; the only button closes the
						// dialog.
						alertDialog.setMessage(getString(R.string.page_preference_pois_being_download));
						alertDialog.setButton(
								getString(R.string.alert_dialog_ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int which)
									{
										dialog.cancel();
									}
								});						
						alertDialog.show();											    		
			    	}	
					break;

				// The four value settings from here on are handled entirely by their dialog
				// methods, which save and redraw on their own.
				case MAP_REFRESH_INTERVAL:
					showMapRefreshIntervalDialog();
					break;

				case LIVE_FLEET_PAGE_SIZE:
					showLiveFleetPageSizeDialog();					
					break;
					
				case MAX_ALERTS_TO_DOWNLOAD:
					showMaxAlertDownloadDialog();
					break;
					
				case ALERT_PULLING_INTERVAL:
					showAlertPullingIntervalDialog();
					break;

				case HISTORY_DEFAULT_PERIOD:
					showHistoryDefaultPeriodDialog();
					break;

				// Flips the stored flag; the row shows the new state only because
				// notifyDataSetChanged makes the list redraw it from PreferenceConfig.
				case NOTIFICATION:
					boolean notifyState = PreferenceConfig.getInstance(this)
							.getNotificationActive();
					PreferenceConfig.getInstance(this).setNotificationActive(
							!notifyState);
					_adpPreference.notifyDataSetChanged();
					break;

				case ABOUT:
					showAbout();
					break;

				// Passes both this activity (to own the dialog) and the application context
				// (handed to the upload task).
				case LOG_UPLOAD:
					showLogUploadDialog(this, getApplicationContext());
					break;
			}
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(
					getApplicationContext(), true,
					this.getClass().getName());
		}
	}

	/**
	 * Runs the company-parameter update off the UI thread: onPreExecute and onPostExecute run on
	 * the UI thread around doInBackground, which runs on a worker thread.
	 */
	private class UpdateCompanySettingTask extends
			AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// Indeterminate and not cancelable, so the user cannot dismiss it while the update
			// runs; it stays up until onPostExecute.
			_progressDialog = ProgressDialog.show(AtvPreference.this, "",
					AtvPreference.this
							.getString(R.string.alert_dialog_progressing),
					true, false);
		}

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			// The activity is passed as the context both here and to updateCompanyParameters, so
			// the task holds a reference to it while it runs.
			CDataManager dataManager = CDataManager
					.getInstance(AtvPreference.this);

			// Its boolean result travels to onPostExecute, which picks the success or failure
			// message from it.
			return dataManager.updateCompanyParameters(AtvPreference.this);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Dismisses whatever dialog the shared field currently holds.
			if (_progressDialog != null)
				_progressDialog.dismiss();

			String resultStr = null;
			// Both outcomes are reported through the same dialog helper; only the message text
			// differs.
			if (result)
			{
				resultStr = getString(R.string.page_preference_company_setting_sync_success);
			}
			else
			{
				resultStr = getString(R.string.page_preference_company_setting_sync_fail);
			}
			AppUIUtils.showErrorDialog(
					AtvPreference.this, resultStr);
		}
	}

	/**
	 * Same shape as UpdateCompanySettingTask, but the background step runs the dynamic POI sync
	 * and the messages are the POI ones.
	 */
	private class UpdatePOITask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			_progressDialog = ProgressDialog.show(AtvPreference.this,
					"",
					AtvPreference.this
							.getString(R.string.alert_dialog_progressing),
					true, false);
		}

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			CDataManager dataManager = CDataManager
					.getInstance(AtvPreference.this);

			// Runs on the worker thread; its boolean result chooses the success or failure message
			// in onPostExecute.
			return dataManager.doDynamicPoiSync();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Shares _progressDialog with the other task and dismisses whatever it currently
			// holds.
			if (_progressDialog != null)
				_progressDialog.dismiss();

			String resultStr = null;
			if (result)
			{
				resultStr = getString(R.string.page_preference_poi_sync_success);
			}
			else
			{
				resultStr = getString(R.string.page_preference_poi_sync_fail);
			}
			AppUIUtils.showErrorDialog(
					AtvPreference.this, resultStr);
		}
	}
	
	/**
	 * Presents _preferenceSections as a flat list. Every method except getCount maps a position
	 * with the same walk the click listener uses: offset 0 of a section is its title, offsets 1..n
	 * are its ids, and larger offsets move on to the next section.
	 */
	private class AdpPreference extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Each section counts as its title plus its ids. With push supported: (1+2) + (1+5) +
			// (1+1) + (1+1) = 13 rows; without it the second section has 6 ids, giving 14.
			int count = 0;

			for (CSection section : _preferenceSections)
			{
				count++;
				count += section.preferenceEvents.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the section title String for title rows and the boxed setting id for setting
			// rows, so callers must check the type.
			for (CSection section : _preferenceSections)
			{
				if (position == 0)
				{
					return section.Title;
				}

				if (position < section.preferenceEvents.size() + 1)
				{
					return section.preferenceEvents.get(position - 1);
				}

				position = position - (section.preferenceEvents.size() + 1);
			}

			// Reached only for a position at or beyond getCount().
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// The position itself serves as the id; rows have no other stable id.
			return position;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes the ListView ask isEnabled for each row, which lets title rows
			// be non-clickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Title rows are disabled and setting rows are enabled, using the same offset walk as
			// getItem.
			for (CSection section : _preferenceSections)
			{
				if (position == 0)
				{
					return false;
				}

				if (position < section.preferenceEvents.size() + 1)
				{
					return true;
				}

				position = position - (section.preferenceEvents.size() + 1);
			}

			return false;
		}

		/**
		 * convertView is not used: each call inflates a new row in whichever of the two layouts
		 * (title or setting) the position needs.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			for (CSection section : _preferenceSections)
			{
				if (position == 0)
				{
					return getSectionTitleView(section);
				}

				if (position < section.preferenceEvents.size() + 1)
				{
					return getSectionEventView(section.preferenceEvents
							.get(position - 1));
				}

				position = position - (section.preferenceEvents.size() + 1);
			}

			return null;
		}

		/**
		 * Builds a title row from the group layout and fills it with the section's title.
		 */
		private View getSectionTitleView(CSection section)
		{
			// Inflated with no parent, so the row gets default layout params once the ListView
			// adds it.
			LinearLayout view = (LinearLayout) ((LayoutInflater) AtvPreference.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.page_preference_item_group, null);
			TextView tvTitle = (TextView) view
					.findViewById(R.id.page_preference_item_title);
			tvTitle.setText(section.Title);

			return view;
		}

		/**
		 * Builds one setting row from the shared item layout: the label is always set, and value
		 * settings also fill the value text from PreferenceConfig and show the arrow image, while
		 * the notification row shows a checkbox instead. If anything throws, the error is logged
		 * and broadcast and the view built so far is returned, which is null if inflation itself
		 * failed.
		 */
		private View getSectionEventView(int preferenceEvent)
		{
			RelativeLayout view = null;

			try
			{
				LayoutInflater inflater = (LayoutInflater) AtvPreference.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// One layout serves every setting; each case below fills or reveals only the parts
				// it needs, and the rest keep the layout's defaults.
				view = (RelativeLayout) inflater.inflate(
						R.layout.page_preference_item, null);

				// Values are read fresh on every draw, which is why notifyDataSetChanged is enough
				// to show a newly saved value.
				PreferenceConfig config = PreferenceConfig
						.getInstance(AtvPreference.this);

				switch (preferenceEvent)
				{
					case SYNC_COMPANY_SETTING:
						TextView tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_company_setting_event));
						break;
										
					case SYNC_POI:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_poi_event));
						break;											

					case MAP_REFRESH_INTERVAL:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_map_refresh_interval));

						// The stored number is put into the localized template by replacing its
						// "[INTERVAL]" marker, so a value of 60 replaces the marker with "60".
						int mapRefreshIntervalTmp = config
								.getMapRefreshInterval();
						String mapRefreshInterval = AtvPreference.this
								.getString(R.string.page_preference_map_refresh_interval_value);
						// String.replace swaps every occurrence of the marker and leaves the
						// template unchanged if the marker is absent.
						mapRefreshInterval = mapRefreshInterval.replace(
								"[INTERVAL]", "" + mapRefreshIntervalTmp);

						TextView tvValue = (TextView) view
								.findViewById(R.id.page_preference_item_value);
						tvValue.setText(mapRefreshInterval);

						ImageView ivArrow1 = (ImageView) view
								.findViewById(R.id.page_preference_item_imageview);
						ivArrow1.setVisibility(View.VISIBLE);
						break;
						
					case LIVE_FLEET_PAGE_SIZE:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_live_fleet_page_size));

						// Uses the same template as the page size dialog, with its "[NUMBER]"
						// marker replaced by the stored page size.
						int liveFleetMapSizeTmp = config.getLiveFleetPageSize();
						String liveFleetMapSize = AtvPreference.this
								.getString(R.string.page_preference_live_fleet_page_size_value);
						mapRefreshInterval = liveFleetMapSize.replace(
								"[NUMBER]", "" + liveFleetMapSizeTmp);

						tvValue = (TextView) view
								.findViewById(R.id.page_preference_item_value);
						tvValue.setText(mapRefreshInterval);

						ivArrow1 = (ImageView) view
								.findViewById(R.id.page_preference_item_imageview);
						ivArrow1.setVisibility(View.VISIBLE);
						break;						

					case MAX_ALERTS_TO_DOWNLOAD:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_maximum_alerts_to_download));

						// Filled from the display template via "[MAX]", while the dialog fills a
						// different template via "[NUMBER]".
						int currentSetting = config.getMaxAlertsToDownload();
						String maxAlertsToDownload = AtvPreference.this
								.getString(R.string.page_preference_maximum_alerts_to_download_value);

						tvValue = (TextView) view
								.findViewById(R.id.page_preference_item_value);
						// A value of 250 replaces "[MAX]" with "250".
						tvValue.setText(maxAlertsToDownload.replace(
								"[MAX]", "" + currentSetting ));

						ivArrow1 = (ImageView) view
								.findViewById(R.id.page_preference_item_imageview);
						ivArrow1.setVisibility(View.VISIBLE);
						break;
						
					case ALERT_PULLING_INTERVAL:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_alert_pulling_interval));

						int alertPullingInterval = config
								.getAlertPullingInterval();
						String alertPulling = AtvPreference.this
								.getString(R.string.page_preference_alert_pulling_interval_value);
						alertPulling = alertPulling.replace("[INTERVAL]", ""
								+ alertPullingInterval);

						tvValue = (TextView) view
								.findViewById(R.id.page_preference_item_value);
						tvValue.setText(alertPulling);

						ImageView ivArrow2 = (ImageView) view
								.findViewById(R.id.page_preference_item_imageview);
						ivArrow2.setVisibility(View.VISIBLE);
						break;

					case HISTORY_DEFAULT_PERIOD:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_history_default_period));

						int historyDefaultPeriod = config
								.getHistoryDefaultPeriod();
						String historyDefaultPeriodStr = AtvPreference.this
								.getString(R.string.page_preference_history_default_period_value);
						historyDefaultPeriodStr = historyDefaultPeriodStr
								.replace("[PERIOD]", ""
										+ historyDefaultPeriod);

						tvValue = (TextView) view
								.findViewById(R.id.page_preference_item_value);
						tvValue.setText(historyDefaultPeriodStr);

						ImageView ivArrow3 = (ImageView) view
								.findViewById(R.id.page_preference_item_imageview);
						ivArrow3.setVisibility(View.VISIBLE);
						break;

					case NOTIFICATION:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_notification));

						// The checkbox only mirrors the stored flag; taps go to the row's click
						// handler, which toggles the flag and redraws.
						CheckBox cbox = (CheckBox) view
								.findViewById(R.id.page_preference_item_checkbox);
						cbox.setVisibility(View.VISIBLE);

						// The value text and the checkbox state are both chosen from the one
						// stored flag, so they always agree.
						boolean state = config.getNotificationActive();
						if (state)
						{
							tvValue = (TextView) view
									.findViewById(R.id.page_preference_item_value);
							tvValue.setText(AtvPreference.this
									.getString(R.string.page_preference_notification_active));

							cbox = (CheckBox) view
									.findViewById(R.id.page_preference_item_checkbox);
							cbox.setChecked(true);
						}
						else
						{
							tvValue = (TextView) view
									.findViewById(R.id.page_preference_item_value);
							tvValue.setText(AtvPreference.this
									.getString(R.string.page_preference_notification_inactive));

							cbox = (CheckBox) view
									.findViewById(R.id.page_preference_item_checkbox);
							cbox.setChecked(false);
						}
						break;

					case ABOUT:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_about));
						break;

					case LOG_UPLOAD:
						tvLabel = (TextView) view
								.findViewById(R.id.page_preference_item_label);
						tvLabel.setText(AtvPreference.this
								.getString(R.string.page_preference_log_upload));
						break;
				}
			}
			catch (Exception e)
			{
				CLogger.getInstance(AtvPreference.this.getApplicationContext())
						.logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPreference.this.getApplicationContext(), true,
						this.getClass().getName());
			}
			
			// May be null if inflation failed before any view was created.
			return view;
		}
	}
	
	/**
	 * Shows a single-choice dialog for the maximum number of alerts to download (50, 100, 250 or
	 * 500). The current value is pre-checked; OK saves the checked value and redraws the list, and
	 * Cancel saves nothing.
	 */
	private void showMaxAlertDownloadDialog()
	{
		try
		{
			// Read once to pre-check the current value; the OK handler fetches its own instance.
			final PreferenceConfig config = PreferenceConfig.getInstance(this);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.page_preference_alert_download_limit));

			ScrollView scrollView = new ScrollView(this);

    		final RadioGroup rgItem = new RadioGroup(this);
    		rgItem.setOrientation(LinearLayout.VERTICAL);

    		// Converts 40 and 16 dp to pixels and truncates: at density 1.5 these give 60 and 24
    		// pixels, at density 2.0 they give 80 and 32.
    		int rbItemLeft = Float.valueOf( 40 * this.getResources().getDisplayMetrics().density ).intValue();
    		int rbItemRight = Float.valueOf( 16 * this.getResources().getDisplayMetrics().density ).intValue();
    		
    		// This template's "[NUMBER]" marker receives each option value in turn, so one
    		// localized string labels all four buttons.
    		String strPageSize = getString(R.string.page_preference_maximum_alerts_to_download_dialog);
    		
    		// Maximum alerts to download
    		final RadioButton rbItem1 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem1.setLayoutParams( rbItempParams1 );
    		rbItem1.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		// Each label and the value saved for its button are written separately as literals;
    		// changing one option means changing its label, its pre-check case and its save branch
    		// together.
    		rbItem1.setText( strPageSize.replace("[NUMBER]", String.valueOf( 50 ) ) );
    		rgItem.addView( rbItem1, 0 );

    		final RadioButton rbItem2 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem2.setLayoutParams( rbItempParams2 );
    		rbItem2.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem2.setText( strPageSize.replace("[NUMBER]", String.valueOf( 100 ) ) );
    		rgItem.addView( rbItem2, 1 );

    		final RadioButton rbItem3 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem3.setLayoutParams( rbItempParams3 );
    		rbItem3.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem3.setText( strPageSize.replace("[NUMBER]", String.valueOf( 250 ) ) );
    		rgItem.addView( rbItem3, 2 );

    		final RadioButton rbItem4 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem4.setLayoutParams( rbItempParams4 );
    		rbItem4.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem4.setText( strPageSize.replace("[NUMBER]", String.valueOf( 500 ) ) );
    		rgItem.addView( rbItem4, 3 );

    		// A stored value outside the four options leaves every button unchecked.
    		int maxAlertsToDownload = config.getMaxAlertsToDownload();
    		switch (maxAlertsToDownload)
    		{
    		case 50:
    			rbItem1.setChecked( true );
    			break;
    		case 100:
    			rbItem2.setChecked( true );
    			break;
    		case 250:
    			rbItem3.setChecked( true );
    			break;
    		case 500:
    			rbItem4.setChecked( true );
    			break;
    		}   			    		

    		scrollView.addView( rgItem );
            builder.setView(scrollView);
            
            // The RadioGroup assigns an id to each button added without one, which is what makes
            // the checked-id comparisons below work. With nothing checked, no branch matches and
            // nothing is saved.
            builder.setPositiveButton( getString(R.string.dialog_button_text_ok), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    			    		// Shadows the outer config on purpose of scope only; both refer to the
    			    		// instance PreferenceConfig.getInstance returns for this activity.
    			    		PreferenceConfig config = PreferenceConfig.getInstance(AtvPreference.this);			    		

    			    		// Cycle through the radio group to find the selected value.
    			    		for (int index = 0; index < rgItem.getChildCount(); index++)
    			    		{
    			    			// Each branch saves its button's value and then redraws the list,
    			    			// so the row text picks up the new value.
    			    			if( rgItem.getCheckedRadioButtonId() == rbItem1.getId() )
    			    			{
    			    				config.setMaxAlertsToDownload( 50 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem2.getId() )
    			    			{
    			    				config.setMaxAlertsToDownload( 100 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem3.getId() )
    			    			{
    			    				config.setMaxAlertsToDownload( 250 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem4.getId() )
    			    			{
    			    				config.setMaxAlertsToDownload( 500 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}

    			    		} // end cycle through radio buttons
    					}
    				});

            // Cancel leaves the stored value unchanged.
            builder.setNegativeButton( getString(R.string.dialog_button_text_cancel), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						return;
    					}
    				});
    	
    		AlertDialog alert = builder.create();
    		alert.show();  		
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError( "Exception caught", e);
			AppUIUtils.sendExceptionBroadcast( getApplicationContext(), true, this.getClass().getName() );
		}	
	}
	
	/**
	 * Same single-choice dialog pattern for the live fleet page size, offering 250, 500, 750 and
	 * 1000; OK saves the checked value and redraws, Cancel saves nothing.
	 */
	private void showLiveFleetPageSizeDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.page_preference_live_fleet_page_size_dialog));

			ScrollView scrollView = new ScrollView(this);

    		final RadioGroup rgItem = new RadioGroup(this);
    		rgItem.setOrientation(LinearLayout.VERTICAL);

    		int rbItemLeft = Float.valueOf( 40 * this.getResources().getDisplayMetrics().density ).intValue();    		
    		int rbItemRight = Float.valueOf( 16 * this.getResources().getDisplayMetrics().density ).intValue();
    		
    		// The row display and this dialog share the same template and its "[NUMBER]" marker.
    		String strPageSize = getString(R.string.page_preference_live_fleet_page_size_value);
    		
    		final RadioButton rbItem1 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem1.setLayoutParams( rbItempParams1 );
    		rbItem1.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem1.setText( strPageSize.replace("[NUMBER]", String.valueOf( 250 ) ) );
    		rgItem.addView( rbItem1, 0 );

    		final RadioButton rbItem2 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem2.setLayoutParams( rbItempParams2 );
    		rbItem2.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem2.setText( strPageSize.replace("[NUMBER]", String.valueOf( 500 ) ) );
    		rgItem.addView( rbItem2, 1 );    	
    		
    		final RadioButton rbItem3 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem3.setLayoutParams( rbItempParams3 );
    		rbItem3.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem3.setText( strPageSize.replace("[NUMBER]", String.valueOf( 750 ) ) );
    		rgItem.addView( rbItem3, 2 );
    		
    		final RadioButton rbItem4 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem4.setLayoutParams( rbItempParams4 );
    		rbItem4.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem4.setText( strPageSize.replace("[NUMBER]", String.valueOf( 1000 ) ) );
    		rgItem.addView( rbItem4, 3 );

    		// A stored value outside the four options leaves every button unchecked.
    		PreferenceConfig config = PreferenceConfig.getInstance(this);
    		int currentValue = config.getLiveFleetPageSize();
    		
    		// The literals here must match those in the button labels and in the save branches
    		// below.
    		if( currentValue == 250 )
    		{
    			rbItem1.setChecked( true );
    		}
    		else if( currentValue == 500 )
    		{
    			rbItem2.setChecked( true );
    		}
    		else if( currentValue == 750 )
    		{
    			rbItem3.setChecked( true );
    		}
    		else if( currentValue == 1000 )
    		{
    			rbItem4.setChecked( true );
    		}

    		scrollView.addView( rgItem );
            builder.setView(scrollView);
            
            // With nothing checked no branch matches and the stored size is left as it was.
            builder.setPositiveButton( getString(R.string.dialog_button_text_ok), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    			    		// Cycle through the radio group to find the selected value.
    			    		for (int index = 0; index < rgItem.getChildCount(); index++)
    			    		{
    			    			// The checked button's id decides which literal is saved; the list
    			    			// is then redrawn to show it.
    			    			if( rgItem.getCheckedRadioButtonId() == rbItem1.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize( 250 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();

    			    			}
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem2.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize( 500 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();

    			    			}    		
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem3.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize( 750 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();

    			    			}    
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem4.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize( 1000 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();

    			    			}    			    			

    			    		} // end cycle through radio buttons
    					}
    				});

            builder.setNegativeButton( getString(R.string.dialog_button_text_cancel), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						return;
    					}
    				});
    	
    		AlertDialog alert = builder.create();
    		alert.show();  		
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError( "Exception caught", e);
			AppUIUtils.sendExceptionBroadcast( getApplicationContext(), true, this.getClass().getName() );
		}	
	}	
	
    /**
     * Same single-choice dialog pattern for the map refresh interval with three options, 30, 60
     * and 90; OK saves the checked value and redraws, Cancel saves nothing.
     */
    private void showMapRefreshIntervalDialog()
    {
    	try
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(getString(R.string.page_preference_map_refresh_interval_dialog));
    		
			ScrollView scrollView = new ScrollView(this);

			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(LinearLayout.VERTICAL);

			int rbItemLeft = Float.valueOf( 40 * this.getResources().getDisplayMetrics().density ).intValue();
			int rbItemRight = Float.valueOf( 16 * this.getResources().getDisplayMetrics().density ).intValue();
			
			// The row display and this dialog share this template, filled through its "[INTERVAL]"
			// marker.
			String strMapRefreshInterval = getString(R.string.page_preference_map_refresh_interval_value);
			
			final RadioButton rbItem1 = new RadioButton( this );
			final RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);		
			rbItem1.setLayoutParams( rbItempParams1 );
			rbItem1.setPadding( rbItemLeft, 0, rbItemRight, 0 );
			rbItem1.setText( strMapRefreshInterval.replace("[INTERVAL]", String.valueOf( 30 ) ) );
			rgItem.addView( rbItem1, 0 );

			final RadioButton rbItem2 = new RadioButton( this );

			final RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);		
			rbItem2.setLayoutParams( rbItempParams2 );
			rbItem2.setPadding( rbItemLeft, 0, rbItemRight, 0 );
			rbItem2.setText( strMapRefreshInterval.replace("[INTERVAL]", String.valueOf( 60 ) ) );
			rgItem.addView( rbItem2, 1 );

			final RadioButton rbItem3 = new RadioButton( this );

			final RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);		
			rbItem3.setLayoutParams( rbItempParams3 );
			rbItem3.setPadding( rbItemLeft, 0, rbItemRight, 0 );
			rbItem3.setText( strMapRefreshInterval.replace("[INTERVAL]", String.valueOf( 90 ) ) );
			rgItem.addView( rbItem3, 2 );

    		// Any other stored value leaves all three buttons unchecked.
    		PreferenceConfig config = PreferenceConfig.getInstance(this);
    		int currentValue = config.getMapRefreshInterval();
    		
    		// These literals must stay in step with the labels above and the save branches below.
    		if( currentValue == 30 )
    		{
    			rbItem1.setChecked( true );
    		}
    		else if( currentValue == 60 )
    		{
    			rbItem2.setChecked( true );
    		}
    		else if( currentValue == 90 )
    		{
    			rbItem3.setChecked( true );
    		}

            scrollView.addView( rgItem );
            builder.setView(scrollView);

            // Defines the OnClickListener object for the Done (OK) button.
            builder.setPositiveButton( getString(R.string.dialog_button_text_ok), new DialogInterface.OnClickListener()
    				{
    					// If no button is checked, no branch matches and the interval stays
    					// unchanged.
    					public void onClick(DialogInterface dialog, int which)
    					{
    			    		PreferenceConfig config = PreferenceConfig.getInstance(AtvPreference.this);

    			    		// Cycle through the radio group to find the selected value.
    			    		for (int index = 0; index < rgItem.getChildCount(); index++)
    			    		{
    			    			// The saved literal follows from the checked button, and the list
    			    			// is redrawn so the row shows it.
    			    			if( rgItem.getCheckedRadioButtonId() == rbItem1.getId() )
    			    			{
    			    				config.setMapRefreshInterval( 30 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem2.getId() )
    			    			{
    			    				config.setMapRefreshInterval( 60 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem3.getId() )
    			    			{
    			    				config.setMapRefreshInterval( 90 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			
    			    		} // end cycle through radio buttons
    					}
    				});

            // Defines the OnClickListener object for the Cancel button.
            builder.setNegativeButton( getString(R.string.dialog_button_text_cancel), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						return;
    					}
    				});
    	
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    	catch (Exception e)
    	{
    		CLogger.getInstance(getApplicationContext()).logError( "Exception caught", e);
    		AppUIUtils.sendExceptionBroadcast( getApplicationContext(), true, this.getClass().getName() );
    	}
    }

	/**
	 * Same single-choice dialog pattern for the alert pulling interval, offering 30, 60 and 90. It
	 * is reachable only when its row exists, which onCreate adds only when push notifications are
	 * not supported.
	 */
	private void showAlertPullingIntervalDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.page_preference_alert_pulling_interval_dialog));

			ScrollView scrollView = new ScrollView(this);

    		final RadioGroup rgItem = new RadioGroup(this);
    		rgItem.setOrientation(LinearLayout.VERTICAL);

    		int rbItemLeft = Float.valueOf( 40 * this.getResources().getDisplayMetrics().density ).intValue();
    		int rbItemRight = Float.valueOf( 16 * this.getResources().getDisplayMetrics().density ).intValue();
    		
    		// Shared with the row display, filled through the "[INTERVAL]" marker.
    		String strAlertPullingInterval = getString(R.string.page_preference_alert_pulling_interval_value);
    		
    		final RadioButton rbItem1 = new RadioButton( this );
            final RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem1.setLayoutParams( rbItempParams1 );
    		rbItem1.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem1.setText( strAlertPullingInterval.replace("[INTERVAL]", String.valueOf( 30 ) ) );
    		rgItem.addView( rbItem1, 0 );

    		final RadioButton rbItem2 = new RadioButton( this );
            final RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem2.setLayoutParams( rbItempParams2 );
    		rbItem2.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem2.setText( strAlertPullingInterval.replace("[INTERVAL]", String.valueOf( 60 ) ) );
    		rgItem.addView( rbItem2, 1 );

    		final RadioButton rbItem3 = new RadioButton( this );
            final RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	    			RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem3.setLayoutParams( rbItempParams3 );
    		rbItem3.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem3.setText( strAlertPullingInterval.replace("[INTERVAL]", String.valueOf( 90 ) ) );
    		rgItem.addView( rbItem3, 2 );

    		PreferenceConfig config = PreferenceConfig.getInstance(this);
    		int currentValue = config.getAlertPullingInterval();
    		
    		// Any other stored value leaves all buttons unchecked.
    		if( currentValue == 30 )
    		{
    			rbItem1.setChecked( true );
    		}
    		else if( currentValue == 60 )
    		{
    			rbItem2.setChecked( true );
    		}
    		else if( currentValue == 90 )
    		{
    			rbItem3.setChecked( true );
    		}
    		
    		scrollView.addView( rgItem );
            builder.setView(scrollView);
            
            builder.setPositiveButton( getString(R.string.dialog_button_text_ok), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    			    		// Cycle through the radio group to find the selected value.
    			    		for (int index = 0; index < rgItem.getChildCount(); index++)
    			    		{
    			    			// Saves the literal that matches the checked button, then redraws
    			    			// the list.
    			    			if( rgItem.getCheckedRadioButtonId() == rbItem1.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setAlertPullingInterval( 30 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem2.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setAlertPullingInterval( 60 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem3.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setAlertPullingInterval( 90 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			

    			    		} // end cycle through radio buttons
    					}
    				});

            builder.setNegativeButton( getString(R.string.dialog_button_text_cancel), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						return;
    					}
    				});
    	
    		AlertDialog alert = builder.create();
    		alert.show();  		
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError( "Exception caught", e);
			AppUIUtils.sendExceptionBroadcast( getApplicationContext(), true, this.getClass().getName() );
		}	
	}

	/**
	 * Same single-choice dialog pattern for the history default period, offering 1, 2 and 3; OK
	 * saves the checked value and redraws, Cancel saves nothing.
	 */
	private void showHistoryDefaultPeriodDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.page_preference_history_default_period_dialog));

			ScrollView scrollView = new ScrollView(this);

    		final RadioGroup rgItem = new RadioGroup(this);
    		rgItem.setOrientation(LinearLayout.VERTICAL);

    		int rbItemLeft = Float.valueOf( 40 * this.getResources().getDisplayMetrics().density ).intValue();
    		int rbItemRight = Float.valueOf( 16 * this.getResources().getDisplayMetrics().density ).intValue();
    		
    		// The "[PERIOD]" marker receives the text "1", "2" or "3" directly, and these must
    		// match the integers compared and saved below.
    		String strHistoryDefaultPeriod = getString(R.string.page_preference_history_default_period_value);
    		
    		final RadioButton rbItem1 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem1.setLayoutParams( rbItempParams1 );
    		rbItem1.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		// The label text and the saved integer are separate literals that must agree.
    		rbItem1.setText( strHistoryDefaultPeriod.replace("[PERIOD]", "1") );
    		rgItem.addView( rbItem1, 0 );

    		final RadioButton rbItem2 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem2.setLayoutParams( rbItempParams2 );
    		rbItem2.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem2.setText( strHistoryDefaultPeriod.replace("[PERIOD]", "2") );
    		rgItem.addView( rbItem2, 1 );

    		final RadioButton rbItem3 = new RadioButton( this );
    		final RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);		
    		rbItem3.setLayoutParams( rbItempParams3 );
    		rbItem3.setPadding( rbItemLeft, 0, rbItemRight, 0 );
    		rbItem3.setText( strHistoryDefaultPeriod.replace("[PERIOD]", "3") );
    		rgItem.addView( rbItem3, 2 );

    		PreferenceConfig config = PreferenceConfig.getInstance(this);
    		int currentValue = config.getHistoryDefaultPeriod();
    		
    		// Any other stored period leaves all buttons unchecked.
    		if( currentValue == 1 )
    		{
    			rbItem1.setChecked( true );
    		}   		
    		else if( currentValue == 2 )
    		{
    			rbItem2.setChecked( true );
    		}   
    		else if( currentValue == 3 )
    		{
    			rbItem3.setChecked( true );
    		}   

    		scrollView.addView( rgItem );
            builder.setView(scrollView);
            
            builder.setPositiveButton( getString(R.string.dialog_button_text_ok), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    			    		// Cycle through the radio group to find the selected value.
    			    		for (int index = 0; index < rgItem.getChildCount(); index++)
    			    		{
    			    			// Saves the integer that matches the checked button, then redraws
    			    			// the list.
    			    			if( rgItem.getCheckedRadioButtonId() == rbItem1.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setHistoryDefaultPeriod( 1 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem2.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setHistoryDefaultPeriod( 2 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			
    			    			else if( rgItem.getCheckedRadioButtonId() == rbItem3.getId() )
    			    			{
    			    				PreferenceConfig.getInstance(AtvPreference.this).setHistoryDefaultPeriod( 3 );
    			    				AtvPreference.this._adpPreference.notifyDataSetChanged();
    			    			}	    			    			

    			    		} // end cycle through radio buttons
    					}
    				});

            builder.setNegativeButton( getString(R.string.dialog_button_text_cancel), new DialogInterface.OnClickListener()
    				{
    					public void onClick(DialogInterface dialog, int which)
    					{
    						return;
    					}
    				});
    	
    		AlertDialog alert = builder.create();
    		alert.show();  		
		}
		catch (Exception e)
		{
			CLogger.getInstance(getApplicationContext()).logError( "Exception caught", e);
			AppUIUtils.sendExceptionBroadcast( getApplicationContext(), true, this.getClass().getName() );
		}		
	}	
	
	private void showAbout()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle( getString(R.string.page_preference_about) );

			ScrollView scrollView = new ScrollView(this);
			// 15 and 16 dp in pixels, truncated; at density 2.0 these are 30 and 32 pixels, used
			// as the left and right padding.
			int padding_10 = Float.valueOf(15 * getResources().getDisplayMetrics().density).intValue();
			int padding_20 = Float.valueOf(16 * getResources().getDisplayMetrics().density).intValue();
			LinearLayout llAbout = new LinearLayout(this);
			llAbout.setPadding(padding_10, 0, padding_20, 0);
			llAbout.setOrientation(LinearLayout.VERTICAL);

			// Flags 0 request only the basic package fields; versionName is the only one used.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			TextView tvVersion = new TextView(this);
			// The address may be null, and then the version line carries no suffix.
			String ipAddress = CDataManager.getInstance(getApplicationContext()).getServiceIpAddress();
			String ipEnd = null;

			if (ipAddress != null)
			{
				// The regex escape is needed because split takes a regular expression and an
				// unescaped dot would match any character.
				String[] tokens = ipAddress.split("\\.");
				if (tokens != null && tokens.length > 0)
				{
					// For an address shaped w.x.y.z the last token, z, is kept for display.
					ipEnd = tokens[tokens.length - 1];
				}
			}
			
			String aboutVersionStr = null;
			// With a suffix the line reads the version label, a space, versionName, then the
			// suffix in parentheses; without one the parenthesized part is omitted.
			if (ipEnd != null)
			{
				aboutVersionStr = new StringBuilder(getString(R.string.page_preference_version)).append(" ").append(packageInfo.versionName).append(" (").append(ipEnd).append(")").toString();
			}
			else
			{
				aboutVersionStr = new StringBuilder(getString(R.string.page_preference_version)).append(" ").append(packageInfo.versionName).toString();
			}
			
			tvVersion.setText(aboutVersionStr);
			
			TextView tvCopyRight = new TextView(this);
			String aboutCopyRightStr = getString(R.string.page_preference_copyright);
			tvCopyRight.setText(aboutCopyRightStr);

			llAbout.addView(tvVersion);
			llAbout.addView(tvCopyRight);

			scrollView.addView(llAbout);
			builder.setView(scrollView);

			// The handler is empty; pressing OK only closes the dialog.
			builder.setPositiveButton( getString( R.string.dialog_button_text_ok ),
					new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
						}
					} );

			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Exception e)
		{
			CLogger.getInstance( getApplicationContext() ).logError(
					"Exception caught", e );
			AppUIUtils.sendExceptionBroadcast(
					getApplicationContext(), true,
					this.getClass().getName() );
		}
	}

	/**
	 * Asks before uploading log files. The activity owns the dialog, and the context is what the
	 * upload task receives; the dialog cannot be dismissed by back or outside taps, so one of the
	 * two buttons must be pressed.
	 */
	private void showLogUploadDialog(final Activity activity,
			final Context context)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String text = context
				.getString(R.string.page_preference_log_upload_dialog_text);

		// Each builder setter returns the builder, so these calls chain; reassigning the variable
		// keeps the same builder.
		builder = builder
				.setMessage(text)
				.setCancelable(false)
				.setPositiveButton(
						getString(R.string.dialog_button_text_yes),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// A new task per confirmation, since an AsyncTask runs once; the
								// context goes in as its only parameter.
								new LogUploaderAsynTask()
										.execute(new Context[]
										{ context });

								// Cancelled right after starting the task, so the upload continues
								// in the background with no dialog shown.
								dialog.cancel();
							}
						} );

		AlertDialog alert = builder.setNegativeButton(
				getString(R.string.dialog_button_text_no),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				} ).create();

		// Set on the created dialog rather than the builder, and fixed text rather than a resource
		// string.
		alert.setTitle("Log Upload");
		alert.show();
	}

	/**
	 * Holds one group of rows: the title shown on the section's first row and the ids of the
	 * settings below it.
	 */
	private class CSection
	{
		/**
		 * Shown on the section's title row.
		 */
		public String Title;
		/**
		 * Setting ids in display order; each entry takes one row after the title and must match a
		 * case in the dispatch and row-building switches to do anything.
		 */
		public List<Integer> preferenceEvents;
	}
}

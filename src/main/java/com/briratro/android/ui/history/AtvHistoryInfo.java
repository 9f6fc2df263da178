/*
 * Shows the details of one journey taken from app-wide shared data: a header with vehicle, date,
 * distance, duration and idling, then one list row per recorded position. onCreate reads the
 * journey and the first selected vehicle from the application object and attaches an adapter that
 * reads the journey's positions directly. When a row is drawn, unresolved addresses from that row
 * onward are given a placeholder and handed to a background task, which resolves them through the
 * data manager and then refreshes the list. The back key starts either the history list or the
 * history map, depending on an intent flag.
 */
package com.briratro.android.ui.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.briratro.android.data.model.CJourney;
import com.briratro.android.data.model.CPosition;
import com.briratro.android.data.model.CVehicle;
import com.briratro.android.ui.AppUIShareData;
import com.briratro.android.ui.FmAbstractActivity;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.DateUtils;
import com.briratro.android.utility.SpeedViolationInfo;
import com.briratro.android.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvHistoryInfo extends FmAbstractActivity {

	private ListView _listView;
	/**
	 * Positions already queued for address lookup; getView checks the current row against it so
	 * redrawing a row does not queue the same batch again. Entries are never removed.
	 */
	private List<CPosition> _resolvingPositions;
	private CVehicle _vehicle;
	private CJourney _history;
	private AdpHistoryInfo _adpHistoryInfo;
	/**
	 * Defaults to true, so with no extras at all the back key leads to the history list.
	 */
	private boolean _isFromHistory = true;
	private View _viewLogoHomeButton;
	private CDataManager dataManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.page_history_info);
			dataManager = CDataManager.getInstance(getApplicationContext());

			// Without loaded shared data the screen sends the user to login and stops, so nothing
			// below reads missing data.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(AtvHistoryInfo.this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			// Later code calls getSelectedVehicles().get(0) and getPositions() with no further
			// checks, so a missing journey, missing positions or empty selection closes the screen
			// here.
			if (((AppUIShareData) getApplication()).getHistory() == null
					|| ((AppUIShareData) getApplication()).getHistory()
							.getPositions() == null
					|| ((AppUIShareData) getApplication())
							.getSelectedVehicles().size() == 0) {
				finish();
				return;
			}

			// action bar
			TextView tvActionBar = (TextView) this
					.findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_history_info_action_bar));

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// When extras exist but lack this key, getBoolean yields false, which selects the
				// map on back.
				_isFromHistory = extras.getBoolean("FromHistory");
			}

			// Only the first selected vehicle is shown, even if several are selected.
			_vehicle = ((AppUIShareData) getApplication())
					.getSelectedVehicles().get(0);
			_history = ((AppUIShareData) getApplication()).getHistory();

			((TextView) findViewById(R.id.page_history_info_vehicle))
					.setText(_vehicle.getLabel());
			((TextView) findViewById(R.id.page_history_info_date))
					.setText(DateUtils.dateToLocallyFormattedDateString(this,
							_history.getStartTime()));

			((TextView) findViewById(R.id.page_history_info_summary_distance)).setText(
                AppUIUtils.distanceToString(getApplicationContext(), _history.getDistance()));
			((TextView) findViewById(R.id.page_history_info_summary_duration))
					.setText(_history.getDuration() + " "
							+ getString(R.string.page_history_mins));
			((TextView) findViewById(R.id.page_history_info_summary_idling))
					.setText(_history.getIdling() + " "
							+ getString(R.string.page_history_mins));

			// The adapter reads _history's positions live, so addresses set by the background task
			// appear once notifyDataSetChanged rebinds the rows.
			_listView = (ListView) findViewById(R.id.page_history_info_center);
			_adpHistoryInfo = new AdpHistoryInfo();
			_listView.setAdapter(_adpHistoryInfo);

			// logo
			_viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			// Opens home without finishing this activity, so it stays on the back stack.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent intent = new Intent();
					intent.setClass(AtvHistoryInfo.this, AtvHome.class);
					startActivity(intent);

				}
			});

			_resolvingPositions = new ArrayList<CPosition>();

		} catch (Exception e) {

			// Errors are logged and broadcast, but the activity is not finished and may be left
			// partly set up.
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass()
					.getName());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first down event of a back press is consumed; this activity is not finished.
		// Every other key returns false without calling the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			if (_isFromHistory) {

				Intent intent = new Intent();
				intent.setClass(AtvHistoryInfo.this, AtvHistory.class);
				startActivity(intent);

			} else {

				Intent intent = new Intent();
				intent.setClass(AtvHistoryInfo.this, AtvHistoryMap.class);
				startActivity(intent);
			}

			return true;
		}

		return false;
	}

	/**
	 * Item ids are simply list indexes, and every call reads the current positions list.
	 */
	private class AdpHistoryInfo extends BaseAdapter {

		@Override
		public int getCount() {

			return _history.getPositions().size();
		}

		@Override
		public Object getItem(int position) {

			return _history.getPositions().get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Recycled rows are reused, so every view below is set on each call to clear
				// values left by an earlier position.
				if (convertView == null) {

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout) inflater
							.inflate(R.layout.page_history_info_item, null);
				}

				CPosition historyDetail = _history.getPositions().get(position);
				((TextView) convertView
						.findViewById(R.id.page_history_info_item_time))
						.setText(DateUtils.dateToLocallyFormattedTimeString(
								AtvHistoryInfo.this, historyDetail.getTime()));

				// address: queue this and the next few unresolved positions
				List<CPosition> positionToBeResovled = new ArrayList<CPosition>();

				// Scans this row and up to four following ones, bounded by the list size; e.g. row
				// 10 of a 12-item list checks only 10 and 11. Each non-null position with a null
				// or empty address is queued and given the placeholder text, which makes it
				// non-empty so later scans skip it.
				if (!_resolvingPositions.contains(historyDetail)) {

					for (int i = position; i < _history.getPositions().size()
							&& i < position + 5; i++) {

						if (_history.getPositions().get(i) != null
								&& (_history.getPositions().get(i).getAddress() == null || _history
										.getPositions().get(i).getAddress()
										.equals(""))) {

							positionToBeResovled.add(_history.getPositions()
									.get(i));
							_resolvingPositions.add(_history.getPositions()
									.get(i));
							_history.getPositions()
									.get(i)
									.setAddress(
											getString(R.string.address_resolving));
						}
					}
				}

				// One task per batch; toArray gives an Object array, matching the task's Object
				// parameter type.
				if (positionToBeResovled.size() > 0) {

					new ResolvePositionAddressTask()
							.execute(positionToBeResovled.toArray());

				}

				// Queued positions already hold the placeholder, so this shows either the
				// placeholder or a resolved address.
				if (_history.getPositions().get(position) != null
						&& _history.getPositions().get(position).getAddress() != null
						&& !_history.getPositions().get(position).getAddress()
								.equals("")) {

					((TextView) convertView
							.findViewById(R.id.page_history_info_item_address))
							.setText(historyDetail.getAddress());
				}

				((TextView) convertView
						.findViewById(R.id.page_history_info_item_status_speed))
						.setTextColor(AppUIUtils
								.getVehiclePositionStatusColorByStatusID(historyDetail
										.getEvent()));

				// The display string is compared to the literals "Startup" and "Shutdown"; those
				// rows show the label only and hide both the speed ball and the posted-speed
				// control.
				String status = AppUIUtils
						.getVehiclePositionStatusDisplayByEventId(
								AtvHistoryInfo.this,
								historyDetail.getEvent());
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.page_history_info_item_speed_ball);

				if (status.equals("Startup")) {

					((TextView) convertView
							.findViewById(R.id.page_history_info_item_status_speed))
							.setText(status);

					imageView.setVisibility(View.GONE);
					convertView.findViewById(R.id.page_history_info_item_postspeed_control).setVisibility(View.GONE);

				} else if (status.equals("Shutdown")) {

					((TextView) convertView
							.findViewById(R.id.page_history_info_item_status_speed))
							.setText(status);

					imageView.setVisibility(View.GONE);
					convertView.findViewById(R.id.page_history_info_item_postspeed_control).setVisibility(View.GONE);

				} else {

					((TextView) convertView
							.findViewById(R.id.page_history_info_item_status_speed))
							.setText(AppUIUtils.speedToString(
									AtvHistoryInfo.this,
									historyDetail.getSpeed()));

					// Resets the row to gray speed text, hidden ball, hidden posted-speed control,
					// the default limit icon, default padding and empty text before deciding
					// whether a violation is shown.
					if (dataManager.isPostedSpeedFeatureEnabled()) {
						
						imageView.setVisibility(View.GONE);
						
						((TextView) convertView.findViewById(R.id.page_history_info_item_status_speed))
							.setTextColor(Color.rgb(102, 102, 102));
						
						convertView.findViewById(R.id.page_history_info_item_postspeed_control).setVisibility(View.GONE);
						
						((ImageView) convertView.findViewById(R.id.page_history_info_item_speedlimit)).setImageResource(AppUIUtils.getSpeedLimitIcoResID(getApplicationContext()));

						// Padding values are in dp and multiplied by density for pixels; e.g. 10
						// at density 2.0 gives 20 px.
						float dpi = getResources().getDisplayMetrics().density;
						((TextView) convertView.findViewById(R.id.page_history_info_item_postspeed)).setPadding(0, (int) (AppUIUtils.getSpeedLimitTextTop(getApplicationContext()) * dpi), 0, 0);						
						((TextView) convertView.findViewById(R.id.page_history_info_item_postspeed)).setText("");
						
						// Only positions with a non-negative flag are checked; the check uses the
						// GPS fix, recorded speed, a company parameter and two per-position
						// speeds.
						if(historyDetail.getInrixFlag() >= 0){
							
							SpeedViolationInfo sviInfo = new SpeedViolationInfo(getApplicationContext(), historyDetail.getGpsFix(), 
									historyDetail.getSpeed(), dataManager.getCompanyParameters().getInrixSpeedData(), historyDetail.getInrixLevel1Speed()
									, historyDetail.getInrixLevel2Speed());
							
							if(sviInfo.isExceedInrixSpeed()){
								// A violation is drawn only when the converted speed is positive:
								// the speed turns red and the limit shows as a truncated integer,
								// e.g. 54.9 shows as 54.
								if(sviInfo.getConvertedInrixSpeed() > 0){
									((TextView) convertView
											.findViewById(R.id.page_history_info_item_status_speed))
											.setTextColor(Color.RED);
									
									convertView.findViewById(R.id.page_history_info_item_postspeed_control).setVisibility(View.VISIBLE);
									
									((TextView) convertView.findViewById(R.id.page_history_info_item_postspeed)).setText(String.valueOf((int)sviInfo.getConvertedInrixSpeed()));
									// Road-speed limits swap to a different icon, whose number
									// sits 13 dp from the top.
									if(sviInfo.isRoadSpeed()){
										
										((ImageView) convertView.findViewById(R.id.page_history_info_item_speedlimit)).setImageResource(R.drawable.ico_roadspeed);
										
										((TextView) convertView.findViewById(R.id.page_history_info_item_postspeed)).setPadding(0, (int) (13 * dpi), 0, 0);
									}
								}
							}
						}
					}else{
						
						convertView.findViewById(R.id.page_history_info_item_postspeed_control).setVisibility(View.GONE);
						
						// Without the posted-speed feature, a speed ball image is chosen from the
						// speed; -1 means no image, so the ball is hidden.
						int ResID = AppUIUtils.GetSpeedBallImageNameForSpeed(getApplicationContext(), historyDetail.getSpeed());
						
						if (ResID != -1) {
	
							imageView.setVisibility(View.VISIBLE);
							imageView.setImageResource(ResID);
	
						} else {
	
							imageView.setVisibility(View.GONE);
						}
					}

				}

				LinearLayout ptoView = (LinearLayout) convertView
						.findViewById(R.id.page_history_info_item_pto);
				// Clears PTO labels left by an earlier position before adding this position's own.
				ptoView.removeAllViews();

				if (historyDetail.getPTOs() != null) {

					for (String pto : historyDetail.getPTOs()) {

						TextView tvPto = new TextView(AtvHistoryInfo.this);
						tvPto.setTextSize(14);

						// Green for entries ending in "on", red for those ending in "off"; any
						// other entry keeps the default color.
						if (pto.endsWith("on")) {
							tvPto.setTextColor(Color.rgb(0, 153, 51));
						}

						if (pto.endsWith("off")) {
							tvPto.setTextColor(Color.rgb(255, 0, 0));
						}

						tvPto.setText(pto);
						ptoView.addView(tvPto);
					}
				}

				return convertView;
			} catch (Exception e) {

				// After logging and broadcasting the error, null is returned as the row view.
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass()
						.getName());
			}

			return null;
		}
	}

	/**
	 * Resolves each queued position's address through the data manager off the UI thread, then
	 * refreshes the list on the UI thread so rows rebind with the new addresses.
	 */
	private class ResolvePositionAddressTask extends
			AsyncTask<Object, Void, Void> {

		protected Void doInBackground(Object... positions) {

			for (Object position : positions) {

				dataManager.resolvePositionAddress(AtvHistoryInfo.this,
						(CPosition) position);
			}

			return null;
		}

		protected void onPostExecute(Void result) {

			// Runs on the UI thread after all positions in the batch are handled, so each batch
			// causes one refresh.
			_adpHistoryInfo.notifyDataSetChanged();
		}
	}
}

/*
 * Gives map screens the same broadcast handling as the plain base activity: while registered, two
 * receivers turn an app exception broadcast or a forced logout broadcast into a dialog shown over
 * this MapActivity through AppUIUtils. Registration happens in onCreate, is undone in onPause and
 * is redone in onResume only when receiversRegistered is false. That check skips a redundant pass
 * on the first resume. onPause unregisters without checking the flag, so it relies on each pause
 * following a registration in onCreate or onResume.
 */
package com.briratro.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.briratro.android.utility.AppUIUtils;
import com.google.android.maps.MapActivity;

public abstract class FmMapAbstractActivity extends MapActivity {
	
	private IntentFilter exceptionIntentFilter = new IntentFilter(
			"com.briratro.android.ExceptionCaught"); 
	private IntentFilter forcedLogoutIntentFilter = new IntentFilter(
			"com.briratro.android.ForcedLogout");
	/**
	 * Set after each registration pass and cleared in onPause, so a resume after a pause registers
	 * again exactly once.
	 */
	private boolean receiversRegistered = false;

	private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Severity falls back to false, and the message to null, when the sender left them
			// out.
			boolean isCritical = intent.getBooleanExtra(
					"com.briratro.android.ExceptionCaught.Severity", false);
			String message = intent
					.getStringExtra("com.briratro.android.ExceptionCaught.Message");
			AppUIUtils.showExceptionDialog(FmMapAbstractActivity.this, isCritical,
					message, context);
		}
	};
	
	private final BroadcastReceiver forcedLogoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// An absent type extra reads as 0.
			int logoutType = intent.getIntExtra("com.briratro.android.ForcedLogout.Type", 0);
			AppUIUtils.showForcedLogoutDialog(FmMapAbstractActivity.this, context, logoutType);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		registerAppReceiver(exceptionReceiver, exceptionIntentFilter);
		registerAppReceiver(forcedLogoutReceiver, forcedLogoutIntentFilter);
		receiversRegistered = true;
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// SDK 33 and up pass the not-exported flag, which limits delivery to broadcasts from this
		// app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before 13, only a sender that holds the app's own signature permission is heard.
			registerReceiver(receiver, filter, "com.briratro.android.permission.APP_BROADCAST", null);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (!receiversRegistered) {
			registerAppReceiver(exceptionReceiver, exceptionIntentFilter);
			registerAppReceiver(forcedLogoutReceiver, forcedLogoutIntentFilter);
			receiversRegistered = true;
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		unregisterReceiver(exceptionReceiver);
		unregisterReceiver(forcedLogoutReceiver);
		receiversRegistered = false;
	}
}

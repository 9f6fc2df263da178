package com.briratro.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.briratro.android.data.CDataManager;
import com.briratro.android.service.SvcManager;
import com.briratro.android.utility.AppUIUtils;
import com.briratro.android.utility.config.PreferenceConfig;
import com.briratro.android.utility.logging.CLogger;
import com.briratro.android.utility.logging.ILogger;

/**
 * Handles the C2DM broadcasts passed on by C2DMBroadcastReceiver, off the main thread.
 *
 * REGISTRATION: extra registration_id is sent to the web service with
 * SvcManager.registerForPushNotifications; extras unregistered and error are only logged.
 *
 * RECEIVE: an alert push. Its data extras, both decimal strings:
 *   count - number of unconfirmed alerts;
 *   panic - number of unconfirmed panic alerts; absent or 0 means none.
 * A count above 0 becomes the unconfirmed alert count and, when notifications are active,
 * posts the alert notification (the panic variant when panic is above 0).
 */
public class C2DMReceiver extends IntentService {

	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String EXTRA_COUNT = "count";
	private static final String EXTRA_PANIC = "panic";

	/**
	 * Taken in runIntentInService and released when the intent has been handled, so the device
	 * stays awake in between.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	public C2DMReceiver() {
		super("C2DMReceiver");
	}

	/**
	 * Takes the wake lock and starts this service with the intent's action and extras.
	 */
	public static void runIntentInService(Context context, Intent intent) {
		try {
			synchronized (C2DMReceiver.class) {
				if (wakeLock == null) {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DMReceiver");
				}
			}
			wakeLock.acquire();

			Intent serviceIntent = new Intent(intent.getAction());
			serviceIntent.setClass(context, C2DMReceiver.class);
			serviceIntent.putExtras(intent);
			context.startService(serviceIntent);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("C2DMReceiver.runIntentInService. Exception caught", e);
			releaseWakeLock();
		}
	}

	/**
	 * Registers with the C2DM sender of the logged-in user. The registration id arrives later as
	 * a REGISTRATION intent.
	 */
	public static void refreshAppC2DMRegistrationState(Context context) {
		try {
			C2DMessaging.register(context, CDataManager.getInstance(context).getUser().getC2dmSender());
		} catch (Exception e) {
			CLogger.getInstance(context).logError("C2DMReceiver.refreshAppC2DMRegistrationState. Exception caught", e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
				handleRegistration(intent);
			}
			else if (C2DM_INTENT.equals(action)) {
				handleMessage(intent);
			}
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("C2DMReceiver.onHandleIntent. Exception caught", e);
		} finally {
			releaseWakeLock();
		}
	}

	private void handleRegistration(Intent intent) {
		ILogger logger = CLogger.getInstance(getApplicationContext());
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);

		if (intent.getStringExtra(EXTRA_ERROR) != null) {
			logger.logError("C2DM registration failed: " + intent.getStringExtra(EXTRA_ERROR));
		}
		else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
			logger.logInfo("C2DM unregistered.");
		}
		else if (registrationId != null) {
			if (!SvcManager.getInstance(getApplicationContext()).registerForPushNotifications(registrationId)) {
				logger.logError("C2DMReceiver: registering for push notifications with the web service failed.");
			}
		}
	}

	private void handleMessage(Intent intent) {
		int count = getCountExtra(intent, EXTRA_COUNT);
		int panicCount = getCountExtra(intent, EXTRA_PANIC);

		if (count > 0) {
			CDataManager.getInstance(getApplicationContext()).setUnconfirmedAlertCount(count);

			if (PreferenceConfig.getInstance(getApplicationContext()).getNotificationActive()) {
				if (panicCount > 0) {
					AppUIUtils.sendAlertNotifyWithPanic(getApplication(), getApplicationContext(), count, panicCount);
				}
				else {
					AppUIUtils.sendAlertNotify(getApplication(), getApplicationContext(), count);
				}
			}
		}
	}

	/**
	 * The decimal string extra as a number; 0 when absent or not a number.
	 */
	private int getCountExtra(Intent intent, String name) {
		String value = intent.getStringExtra(name);
		try {
			return (value != null) ? Integer.parseInt(value) : 0;
		} catch (NumberFormatException e) {
			CLogger.getInstance(getApplicationContext()).logError("C2DMReceiver: bad " + name + " extra: " + value);
			return 0;
		}
	}

	private static synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}

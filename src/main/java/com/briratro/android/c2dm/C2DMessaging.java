package com.briratro.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.briratro.android.utility.logging.CLogger;

/**
 * Asks the platform's C2DM service to register or unregister this application. The answer
 * comes back as a REGISTRATION broadcast, handled by C2DMReceiver. Where the service does not
 * exist startService returns null and nothing more happens.
 */
public class C2DMessaging {

	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	private static final String EXTRA_SENDER = "sender";

	/**
	 * Registers with the given sender id. Failures are logged, never thrown.
	 */
	public static void register(Context context, String senderId)
	{
		try {
			Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
			registrationIntent.setPackage(GSF_PACKAGE);
			// The pending intent tells the C2DM service which application is asking.
			registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registrationIntent.putExtra(EXTRA_SENDER, senderId);
			context.startService(registrationIntent);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("C2DMessaging.register. Exception caught", e);
		}
	}

	/**
	 * Unregisters this application. Failures are logged, never thrown.
	 */
	public static void unregister(Context context)
	{
		try {
			Intent unregistrationIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
			unregistrationIntent.setPackage(GSF_PACKAGE);
			unregistrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			context.startService(unregistrationIntent);
		} catch (Exception e) {
			CLogger.getInstance(context).logError("C2DMessaging.unregister. Exception caught", e);
		}
	}
}

package com.briratro.android.ui.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;

import com.briratro.android.R;

import org.junit.Test;

import standin.StandIns;

/** SvcCheckAlert (no push on this device): a new alert on the service posts the notification, which opens the list. */
public class AlertPollingTest extends AlertTestBase {

	@Test
	public void newAlertPostsTheNotificationThatOpensTheList() {
		login("usdemo", "usdemo123", 1);
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		assertEquals("You have 2 unconfirmed alert(s).", text(notifications));

		// A rule fires on the service after the login's fetch; the service's first check finds it.
		int raised = StandIns.raiseAlert(202, 7, "Panic button");
		await("the check's notification", () -> "You have 3 unconfirmed alert(s).".equals(text(notifications)));

		AtvAlert alerts = show(shadowOf(shadowOf(notifications).getNotification(999).contentIntent).getSavedIntent());
		await("the alerts", () -> alerts.findViewById(R.id.control_action_bar_progress).getVisibility() != View.VISIBLE);
		assertEquals(raised + " 6003 6001 6002", ids(alerts));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	private static String text(NotificationManager notifications) {
		Notification n = shadowOf(notifications).getNotification(999);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}

package com.briratro.android.ui.alert;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briratro.android.AppTestBase;
import com.briratro.android.R;
import com.briratro.android.data.model.CAlert;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvHomeMessage;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps of the alert screens that the alert tests share. */
abstract class AlertTestBase extends AppTestBase {

	/** The demo user's login: the user's message opens over Home, and Back closes it. */
	AtvHome demoHome() {
		AtvHome home = login(DEMO, DEMO_PASSWORD);
		AtvHomeMessage message = next(home, AtvHomeMessage.class);
		message.onBackPressed();
		backTo(message, home);
		return home;
	}

	/** Home's Alerts button; returns the list once the service's alerts are in. */
	AtvAlert openAlerts(AtvHome home) {
		tap(home.findViewById(R.id.page_home_alerts));
		AtvAlert alerts = next(home, AtvAlert.class);
		await("the alerts", () -> alerts.findViewById(R.id.control_action_bar_progress).getVisibility() != View.VISIBLE);
		return alerts;
	}

	static ListView list(AtvAlert alerts) {
		return alerts.findViewById(R.id.page_alert_center);
	}

	/** The ids of the listed alerts, top to bottom. */
	static String ids(AtvAlert alerts) {
		StringBuilder ids = new StringBuilder();
		ListView list = list(alerts);
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			ids.append(ids.length() == 0 ? "" : " ").append(((CAlert) list.getAdapter().getItem(i)).getAlertID());
		}
		return ids.toString();
	}

	static CAlert alert(AtvAlert alerts, int id) {
		ListView list = list(alerts);
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			if (((CAlert) list.getAdapter().getItem(i)).getAlertID() == id) {
				return (CAlert) list.getAdapter().getItem(i);
			}
		}
		return null;
	}

	void clickAlert(AtvAlert alerts, int id) {
		CAlert alert = alert(alerts, id);
		assertNotNull("alert " + id + " listed", alert);
		for (int i = 0;; i++) {
			if (list(alerts).getAdapter().getItem(i) == alert) {
				clickRow(list(alerts), i);
				return;
			}
		}
	}

	/** Taps the alert, then a button of its quick actions (Confirm, Map, Detail). */
	void quickAction(AtvAlert alerts, int id, int button) {
		clickAlert(alerts, id);
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills in the confirm dialog and presses Confirm. */
	void confirmDialog(String comment, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.page_alert_item_confirm_dialog_comment)).setText(comment);
		((EditText) dialog.findViewById(R.id.page_alert_item_confirm_dialog_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}

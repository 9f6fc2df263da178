package com.briratro.android.ui.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The fleet-status alert: the error without a network, its vehicles from the service, its confirm. */
public class FleetStatusAlertTest extends AlertTestBase {

	@Test
	public void fleetStatusDetail() {
		AtvAlert alerts = openAlerts(demoHome());

		ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		quickAction(alerts, 5009, R.id.page_alert_item_action_detail);
		String error = alerts.getString(R.string.page_alert_request_fleet_status_detail_error);
		await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogMessage().equals(error));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// On the list's window: a dialog without its token cannot show on a device.
		assertSame(alerts.getWindow().getAttributes().token, dialog.getWindow().getAttributes().token);
		dialog.dismiss();
		shadowOf(connectivity).setActiveNetworkInfo(network);

		quickAction(alerts, 5009, R.id.page_alert_item_action_detail);
		AtvFleetStatusAlertDetail detail = next(alerts, AtvFleetStatusAlertDetail.class);
		ListView list = detail.findViewById(R.id.page_alert_detail_center);
		// Where each of the fleet's vehicles was at the check, with its last stop.
		assertEquals("6 vehicles", text(list, R.id.page_alert_detail_vehicle));
		assertEquals(1 + 6, list.getCount());
		View car = row(list, 6);
		assertEquals("Car 2", text(car, R.id.page_alert_detail_item_vehicle_label));
		assertEquals("Shutdown", text(car, R.id.page_alert_detail_item_vehicle_status));
		assertEquals("[Heathrow Cargo Centre]", text(car, R.id.page_alert_detail_item_vehicle_poi));
		assertEquals("Shoreham Rd, Heathrow TW6", text(car, R.id.page_alert_detail_item_last_stop_address));

		click(detail, R.id.page_fleet_status_alert_confirm);
		confirmDialog("Fleet checked", DEMO_PASSWORD);
		await("confirmed", () -> text(list, R.id.page_alert_detail_status).equals("Confirmed"));

		// Back on the list, the confirmed fleet-status alert opens its detail at once.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AtvAlert again = next(detail, AtvAlert.class);
		clickAlert(again, 5009);
		next(again, AtvFleetStatusAlertDetail.class);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}

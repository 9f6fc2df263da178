package com.briratro.android.ui.vehicle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briratro.android.AppTestBase;
import com.briratro.android.R;
import com.briratro.android.ui.home.AtvHome;

import java.util.ArrayList;
import java.util.List;

/** The ways into the vehicle screens the tests of this package share. */
abstract class VehicleScreens extends AppTestBase {

	/** Taps Home's Vehicles button and returns the list once its first refresh has ended. */
	protected AtvVehicle openVehicles(AtvHome home) {
		AtvVehicle list = showVehicles(home);
		await("the vehicles' refresh", () -> list.findViewById(R.id.control_action_bar_progress).getVisibility() != View.VISIBLE);
		return list;
	}

	/** Taps Vehicles on Home and returns the list while its first refresh still runs. */
	protected AtvVehicle showVehicles(AtvHome home) {
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the user message Home opens on its first resume
		}
		View button = home.findViewById(R.id.page_home_vehicles);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		return next(home, AtvVehicle.class);
	}

	/** Presses and releases Back. */
	protected static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}



	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The labels of the rows the list shows. */
	protected List<String> labels(AtvVehicle screen) {
		ListView list = screen.findViewById(R.id.page_vehicle_center);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(text(row(list, i), R.id.page_vehicle_item_label));
		}
		return labels;
	}

	/** Taps the vehicle's row and then the quick action's button. */
	protected void quickAction(AtvVehicle screen, String label, int button) {
		ListView list = screen.findViewById(R.id.page_vehicle_center);
		clickRow(list, labels(screen).indexOf(label));
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

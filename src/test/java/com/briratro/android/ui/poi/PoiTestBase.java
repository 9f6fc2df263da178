package com.briratro.android.ui.poi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.widget.ListView;

import com.briratro.android.AppTestBase;
import com.briratro.android.R;
import com.briratro.android.data.CDataManager;
import com.briratro.android.data.model.CPoi;
import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvHomeMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The steps the POI tests share: from login to the POI list, and reading that list. */
public abstract class PoiTestBase extends AppTestBase {

	/** Logs in, waits for the POI database to arrive and returns the shown home screen. */
	protected AtvHome loginWithPois(String user, String password) {
		AtvHome home = passMessage(login(user, password));
		File flag = new File(CDataManager.getInstance(app()).getDatabaseFlagFile());
		await("the POI database", flag::exists);
		return home;
	}

	/** The user's message, when there is one, opens over Home first; it is not looked at here. */
	protected AtvHome passMessage(AtvHome home) {
		Intent message = shadowOf(home).peekNextStartedActivity();
		if (message != null && message.getComponent().getClassName().equals(AtvHomeMessage.class.getName())) {
			shadowOf(home).getNextStartedActivity();
		}
		return home;
	}

	protected AtvPOI openPois(AtvHome home) {
		tap(home.findViewById(R.id.page_home_pois));
		return next(home, AtvPOI.class);
	}

	/** The names the list shows, after scrolling it to the end. */
	protected List<String> listed(AtvPOI screen) {
		ListView list = screen.findViewById(R.id.page_poi_center);
		int count;
		do {
			count = list.getAdapter().getCount();
			list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 100000);
			shadowOf(Looper.getMainLooper()).idle();
		} while (list.getAdapter().getCount() > count);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			names.add(((CPoi) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}
}

package com.briratro.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.briratro.android.AppTestBase;
import com.briratro.android.R;
import com.briratro.android.data.CDataManager;

import org.junit.Test;

/** Log in from the launcher's form. */
public class LoginJobTest extends AppTestBase {

	/** Username, password and region typed, Enter pressed: home opens with the user's fleet loaded. */
	@Test
	public void loginFromTheLauncherOpensHomeWithTheData() {
		AtvHome home = login(DEMO, DEMO_PASSWORD);

		CDataManager data = CDataManager.getInstance(app());
		assertEquals(6, data.getVehicles().size());
		assertEquals(2, data.getVehicleGroups().size());
		assertNotNull(data.getCompanyParameters());
		// 11 alerts in the stand-in's data, 3 of them confirmed
		TextView badge = home.findViewById(R.id.control_home_alert_button_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("8", badge.getText().toString());
	}
}

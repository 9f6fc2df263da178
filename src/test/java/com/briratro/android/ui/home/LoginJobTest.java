package com.briratro.android.ui.home;

import static org.junit.Assert.assertTrue;

import com.briratro.android.AppTestBase;
import com.briratro.android.data.CDataManager;

import org.junit.Test;

public class LoginJobTest extends AppTestBase {

	@Test
	public void loginOpensHomeWithData() {
		AtvHome home = login(DEMO, DEMO_PASSWORD);
		assertTrue(CDataManager.getInstance(app()).getVehicles().size() > 0);
		System.out.println("vehicles " + CDataManager.getInstance(app()).getVehicles().size());
	}
}

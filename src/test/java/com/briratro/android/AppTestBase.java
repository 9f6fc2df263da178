package com.briratro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.briratro.android.ui.home.AtvHome;
import com.briratro.android.ui.home.AtvLogin;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Runs the app under Robolectric against the stand-ins of stubs/fleet-service. Robolectric plays
 * the device: each test is a fresh process (the app's singletons are cleared), and this class
 * does the platform's part of starting the services the app asks for and the activities it opens.
 */
@RunWith(HostRunner.class)
public abstract class AppTestBase {

	/** The demo user of the stand-in's data (region 0, posted speeds on, a user message). */
	protected static final String DEMO = "demo";
	protected static final String DEMO_PASSWORD = "demo123";

	private final List<ServiceController<? extends Service>> services = new ArrayList<>();
	private final Set<ServiceController<? extends Service>> destroyed = new HashSet<>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

	@BeforeClass
	public static void startStandIns() {
		StandIns.start();
		// The app's log folder, which a device creates with the app's data folder.
		new File("/data/data/com.briratro.android/log").mkdirs();
	}

	/** Each test class starts from the stand-ins' data file. */
	@AfterClass
	public static void stopStandIns() {
		StandIns.stop();
	}

	@Before
	public void newProcess() throws Exception {
		for (String cls : new String[] { "data.CDataManager", "service.SvcManager", "utility.config.ConfigManager",
				"utility.config.PreferenceConfig", "utility.CDeviceInfoManager", "storage.filesys.CFileAccessor" }) {
			for (Field f : Class.forName("com.briratro.android." + cls).getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType().getName().endsWith(cls.substring(cls.lastIndexOf('.') + 1))) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// The exception dialog's "one at a time" flag, which a new process starts without.
		Field dialogActive = Class.forName("com.briratro.android.utility.AppUIUtils").getDeclaredField("dialogActive");
		dialogActive.setAccessible(true);
		dialogActive.set(null, false);
	}

	@After
	public void endProcess() {
		for (ServiceController<? extends Service> s : services) {
			if (destroyed.contains(s)) {
				continue;
			}
			try {
				s.destroy();
			} catch (RuntimeException ignored) {
				// already stopped by the app
			}
		}
		for (ActivityController<? extends Activity> a : activities) {
			try {
				a.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished
			}
		}
		awaitAppThreadsIdle();
	}

	/**
	 * A process's threads die with it; here the work they are doing (a download, a login, ...)
	 * is let end, so that it cannot bring back the app's singletons into the next process.
	 */
	private static void awaitAppThreadsIdle() {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			boolean busy = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				Thread.State state = t.getKey().getState();
				if (t.getKey() != Thread.currentThread() && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
					for (StackTraceElement frame : t.getValue()) {
						busy |= frame.getClassName().startsWith("com.briratro.android.");
					}
				}
			}
			if (!busy) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and the started services until the condition holds (60 s at most: a slow machine is not a failure). */
	protected void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The platform's part: destroys each service that has stopped itself, then creates and starts
	 * each service the app has asked for.
	 */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() {
		for (ServiceController<? extends Service> s : services) {
			if (shadowOf(s.get()).isStoppedBySelf() && destroyed.add(s)) {
				s.destroy();
			}
		}
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				hostService(intent);
				continue;
			}
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
				services.add(controller);
				controller.startCommand(0, services.size());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * An intent the app sent to a service of another package (the platform's own, e.g. the push
	 * service). None exists here, so by default nothing happens, as on a device without it; a test
	 * that plays that service's part overrides this.
	 */
	protected void hostService(Intent intent) {
	}

	/** The services the app has started in this test, oldest first. */
	protected List<Class<?>> startedServices() {
		List<Class<?>> started = new ArrayList<>();
		for (ServiceController<? extends Service> s : services) {
			started.add(s.get().getClass());
		}
		return started;
	}

	/** How many services of this class the app has started in this test that have run to their end. */
	protected int servicesEnded(Class<? extends Service> cls) {
		int ended = 0;
		for (ServiceController<? extends Service> s : services) {
			if (s.get().getClass() == cls && shadowOf(s.get()).isStoppedBySelf()) {
				ended++;
			}
		}
		return ended;
	}

	/** Creates and shows an activity as the platform would for this intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T show(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			activities.add(controller);
			shadowOf(Looper.getMainLooper()).idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	protected <T extends Activity> T show(Class<T> cls) {
		return show(new Intent(app(), cls));
	}

	/** Waits for the activity to open the given screen, and shows it. */
	protected <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		await(expected.getSimpleName() + " to open", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return show(started[0]);
	}

	/** A finger's tap on the view (down, then up on the same spot), for views that read touches. */
	protected void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The platform's part when the screen over this one finishes: this one comes to the front again. */
	protected void returnTo(Activity activity) {
		controllerOf(activity).pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user leaves the screen for another app until the condition holds, then comes back to it. */
	protected void awayUntil(Activity activity, String what, BooleanSupplier condition) {
		ActivityController<? extends Activity> controller = controllerOf(activity);
		controller.pause().stop();
		await(what, condition);
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> controller : activities) {
			if (controller.get() == activity) {
				return controller;
			}
		}
		throw new AssertionError(activity + " is not shown");
	}

	/** The screen on top has finished: the one below comes to the front again. */
	protected void backTo(Activity top, Activity below) {
		assertTrue(top.getLocalClassName() + " finished", top.isFinishing());
		returnTo(below);
	}

	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		assertNotNull("view " + activity.getResources().getResourceEntryName(id), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The platform's part of turning the device to "land" or "port": the activity gets the new
	 * configuration, or is made anew when its manifest entry does not take the change. Returns the
	 * activity shown afterwards.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T turn(T activity, String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		ActivityController<? extends Activity> controller = controllerOf(activity);
		controller.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		return (T) controller.get();
	}

	/** Scrolls the list to the row and returns its view. */
	protected View row(ListView list, int position) {
		list.setSelection(position);
		await("row " + position + " on screen", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Scrolls the list to the row and taps it, as a user does. */
	protected void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from the launcher's form in region 0 (UK and Ireland) and returns the home screen. */
	protected AtvHome login(String user, String password) {
		return login(user, password, 0);
	}

	protected AtvHome login(String user, String password, int region) {
		AtvLogin login = show(AtvLogin.class);
		await("the login form", () -> login.findViewById(R.id.page_login_enter).getVisibility() == View.VISIBLE);
		((Spinner) login.findViewById(R.id.page_login_region)).setSelection(region);
		type(login, R.id.page_login_username, user);
		type(login, R.id.page_login_password, password);
		click(login, R.id.page_login_enter);
		return next(login, AtvHome.class);
	}
}

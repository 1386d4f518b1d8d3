/*
 * Base class for the ad tests that gives each test a fresh start and the helpers the tests check
 * results with. resetAd drops the database and location singletons, starts the stub server and
 * clears the view's static flags. finishReports waits out queued AsyncTask work so it cannot reach
 * the next test. Subclasses call seed() from their own @Before, after resetAd, to save the ads
 * they need.
 */
package com.mivinex.plugin.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import com.mivinex.plugin.ad.db.AdDataDao;
import com.mivinex.plugin.ad.db.AdDatabase;
import com.mivinex.plugin.ad.db.UserLogDao;
import com.mivinex.plugin.ad.service.MivinexAdService;
import com.mivinex.plugin.ad.utils.LocationHelper;
import com.mivinex.plugin.ad.view.MivinexAdView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.AdStub;
import stubserver.StubServer;

/** Shared set-up: each test gets its own app, so the SDK's singletons are dropped. */
abstract class AdTestSupport {
	/**
	 * Set in resetAd; every helper reads preferences, services and the database through it.
	 */
	Application app;

	@Before
	public void resetAd() throws Exception {
		// Nulling each static instance field makes the next getInstance build against this test's
		// application; the open database is closed first so its connection is not left behind.
		for (Class<?> c : new Class<?>[] { AdDatabase.class, LocationHelper.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			if (f.get(null) instanceof AdDatabase) {
				((AdDatabase) f.get(null)).close();
			}
			f.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		StubServer.start();
		// The stub serves adshow 1 unless a test changes it.
		AdStub.adshow = 1;
		// These statics outlive a test, so a bound service or a push ad still marked as showing
		// would otherwise carry over into the next test.
		MivinexAdView.serviceBound = false;
		MivinexAdView.pushAdShowing = false;
	}

	/** Reports still under way land in the test that sent them, not in the next one's app. */
	@After
	public void finishReports() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down only after
		// every task queued before it has finished; the test fails after 30 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// The second idle delivers the results those tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Runs up to 200 rounds of a 50 ms sleep and an idle, about 10 s in all; a condition
		// already true returns at once, and one still false at the end fails the test.
		for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	MivinexAdService start(String tag) {
		// Creates the service with the tag in its intent, then calls onStartCommand with flags 0
		// and start id 1.
		return Robolectric.buildService(MivinexAdService.class, new Intent().putExtra("tag", tag)).create().startCommand(0, 1).get();
	}

	/** Registered status, and the ads of the stand-in saved by newsdelay. */
	void seed() throws InterruptedException {
		prefs("phone_info").edit().putInt("status", 1).putString("appid", "1001").commit();
		MivinexAdView.prepare(app, true);
		start("newsdelay");
		// Seeding is done once a style 3 ad has been saved.
		waitFor(() -> new AdDataDao(app).queryAdsByStyle(3).size() == 1);
	}

	/** Lets MivinexAdView bind to this service. */
	void bindTo(MivinexAdService service) {
		// Robolectric then returns this service's binder to any bindService call for that
		// component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MivinexAdService.class), service.onBind(null));
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The user log as "adid:type". */
	List<String> logs() {
		List<String> out = new ArrayList<String>();
		Cursor c = new UserLogDao(app).queryAll();
		if (c != null) {
			// The do-while reads the current row before moving on, so it relies on queryAll
			// returning null when there are no rows and otherwise a cursor already on its first
			// row.
			do {
				out.add(c.getLong(c.getColumnIndex("adid")) + ":" + c.getInt(c.getColumnIndex("action_type")));
			} while (c.moveToNext());
			c.close();
		}
		return out;
	}

	/** Whether the download of this apk ended in its install screen. */
	boolean apkOpened(String name) {
		// Peeking leaves the intent queued; the file must be exactly 16 KiB (16384 bytes), so a
		// partial download does not count.
		Intent i = shadowOf(app).peekNextStartedActivity();
		return i != null && i.getData() != null && i.getData().getPath().endsWith(name)
				&& new java.io.File(i.getData().getPath()).length() == 16 * 1024;
	}
}

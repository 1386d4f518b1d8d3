package com.mivinex.xinhaog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/** The app's own helpers: Tools, LogUtil and SConfig. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void apnTypeFollowsTheActiveConnection() {
		Fixture.network(app, -1);
		assertEquals("", Tools.getAPNType(app));
		Fixture.network(app, ConnectivityManager.TYPE_WIFI);
		assertEquals("WIFI", Tools.getAPNType(app));
		Fixture.network(app, ConnectivityManager.TYPE_MOBILE);
		assertEquals("GPRS", Tools.getAPNType(app));
	}

	@Test
	public void datesAreToday() {
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.YEAR), Tools.getYear());
		assertEquals(now.get(Calendar.MONTH) + 1, Tools.getMonth());
		assertEquals(now.get(Calendar.DAY_OF_MONTH), Tools.getDay());
		assertEquals(now.get(Calendar.DAY_OF_WEEK), Tools.getWeek());
		assertTrue(Tools.getMonth() >= 1 && Tools.getMonth() <= 12);
	}

	@Test
	public void randomCoversBothEndsAndNothingElse() {
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 2000; i++) {
			int r = Tools.getRandom(10, 15);
			assertTrue("out of 10..15: " + r, r >= 10 && r <= 15);
			seen.add(r);
		}
		assertEquals(6, seen.size());
		assertEquals(7, Tools.getRandom(7, 7));
	}

	@Test
	public void sizesForPeople() {
		assertEquals("0B", Tools.getChangeSize(0));
		assertEquals("512B", Tools.getChangeSize(512));
		assertEquals("1023B", Tools.getChangeSize(1023));
		assertEquals("1.00KB", Tools.getChangeSize(1024));
		assertEquals("1.50KB", Tools.getChangeSize(1536));
		assertEquals("5.00MB", Tools.getChangeSize(5242880));
		assertEquals("1.25MB", Tools.getChangeSize(1310720));
		assertEquals("2.00GB", Tools.getChangeSize(2L * 1024 * 1024 * 1024));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void wholeDaysBetweenTwoDatesEitherWay() {
		// The callers build dates as the app does: new Date(year, month - 1, day).
		java.sql.Date a = new java.sql.Date(2014, 0, 20);
		java.sql.Date b = new java.sql.Date(2014, 1, 5);
		assertEquals(16, Tools.getIntervalDay(a, b));
		assertEquals(16, Tools.getIntervalDay(b, a));
		assertEquals(0, Tools.getIntervalDay(a, a));
		assertEquals(1, Tools.getIntervalDay(new java.sql.Date(2014, 11, 31), new java.sql.Date(2015, 0, 1)));
		assertEquals(365, Tools.getIntervalDay(new java.sql.Date(2014, 0, 1), new java.sql.Date(2015, 0, 1)));
	}

	@Test
	public void toastShowsTheText() {
		Tools.toast(app, "你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mobileDataSwitch() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDataEnabled(true);
		Tools.setMobileDataEnabled(app, false);
		assertFalse(tm.isDataEnabled());
		Tools.setMobileDataEnabled(app, true);
		assertTrue(tm.isDataEnabled());
	}

	@Test
	public void logUtilWritesOnlyInDebugBuilds() {
		ShadowLog.clear();
		LogUtil.i("ToolsTestTag", "info");
		LogUtil.e("ToolsTestTag", "error");
		assertEquals(BuildConfig.DEBUG ? 2 : 0, ShadowLog.getLogsForTag("ToolsTestTag").size());
	}

	@Test
	public void configReadsTheScreenAndTheSubscriber() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		SConfig.SCREEN_WIDTH = 0;
		SConfig.getInfo(app);
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, SConfig.SCREEN_WIDTH);
		assertEquals(320, SConfig.SCREEN_WIDTH);
		assertEquals(app.getResources().getDisplayMetrics().scaledDensity, SConfig.SCREEN_SCALED_DENSITY, 0.0001);
		assertEquals("460001234567890", SConfig.IMSI);
		assertEquals("com.mivinex.xinhaog", SConfig.PACKAGE_NAME);
	}
}

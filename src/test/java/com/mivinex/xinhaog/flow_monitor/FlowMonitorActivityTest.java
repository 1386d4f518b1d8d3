/*
 * Drives FlowMonitorActivity under Robolectric and checks the figures it shows. The helpers seed
 * today's mobile bytes and the plan rows in the database first, and open() builds the activity
 * afterwards, so every test writes its data before opening. Each test then compares the text
 * views, the three percent digits and the pointer animation's end angle with values it works out
 * itself. The tests assume a plan's used figure is in MB and that the screen adds today's bytes to
 * it. Two tests cover the started record service and the screen's three navigation entries.
 */
package com.mivinex.xinhaog.flow_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Application;
import android.net.ConnectivityManager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.MainActivity;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

/** The flow monitor's figures, with no plan and with one, and its entries. */
@RunWith(RobolectricTestRunner.class)
public class FlowMonitorActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<FlowMonitorActivity> controller;

	/**
	 * The service flags are static and outlive each test in the same JVM, so they are cleared
	 * here; otherwise a flag set by an earlier test could change what the activity starts.
	 */
	@Before
	public void reset() {
		ShadowLog.clear();
		GprsRecordService.hadStartGprs = false;
		WifiRecordService.hadStartWifi = false;
		// Every test starts on a mobile connection unless it sets another one.
		Fixture.network(app, ConnectivityManager.TYPE_MOBILE);
	}

	/** Today's mobile bytes, as the record service stores them. */
	private void today(long bytes) {
		DatabaseAdapter db = new DatabaseAdapter(app);
		// The record is written with the current month and day, so the screen counts it as today's
		// rather than rolling it over. The last argument is the stored base of 0.
		db.updateTodayGprs("today_gprs", Tools.getMonth(), Tools.getDay(), bytes, 0);
		db.close();
	}

	/**
	 * Writes the plan as gprs_set columns. Total and used are in MB and endDay is the billing day
	 * of the month.
	 */
	private void plan(double total, double used, int endDay) {
		Fixture.dbSet(app, "gprs_set", "totalsize", total);
		Fixture.dbSet(app, "gprs_set", "usedsize", used);
		Fixture.dbSet(app, "gprs_set", "endday", endDay);
	}

	private FlowMonitorActivity open() {
		controller = Robolectric.buildActivity(FlowMonitorActivity.class).setup();
		// Lets queued main-looper work run, so that values the activity fills in after setup are
		// on screen before the assertions read them.
		Fixture.idle();
		return controller.get();
	}

	private static String text(FlowMonitorActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The days from today to the next billing day, counted with dates. */
	private static int daysToBilling(int endDay) {
		LocalDate today = LocalDate.now();
		// Uses this month's billing date while it is still ahead, and otherwise next month's. For
		// example, on the 28th with endDay 28 it picks the 28th of next month. The tests pass only
		// 1 and 28, which every month has.
		LocalDate end = today.getDayOfMonth() >= endDay ? today.plusMonths(1).withDayOfMonth(endDay)
				: today.withDayOfMonth(endDay);
		return (int) ChronoUnit.DAYS.between(today, end);
	}

	private static float pointer(FlowMonitorActivity a) {
		Animation animation = a.findViewById(R.id.iv_point).getAnimation();
		// The pointer's rotation is read from the private end angle of the animation set on
		// iv_point, because the view exposes no getter for it.
		return ReflectionHelpers.<Float>getField(animation, "mToDegrees");
	}

	/**
	 * The expected percentage has to be exactly three characters, one per digit view. For example,
	 * "050" is split into 0, 5 and 0.
	 */
	private void assertPercent(FlowMonitorActivity a, String digits) {
		assertEquals(digits.substring(0, 1), text(a, R.id.tv_percent1));
		assertEquals(digits.substring(1, 2), text(a, R.id.tv_percent2));
		assertEquals(digits.substring(2, 3), text(a, R.id.tv_percent3));
	}

	@Test
	public void withNoPlanSet() {
		// 5242880 bytes is 5 MB, so with no plan the day and the month both read 5.00MB.
		today(5242880);
		FlowMonitorActivity a = open();
		assertEquals("请设置包月流量，避免超额", text(a, R.id.tv_info));
		assertEquals("5.00MB", text(a, R.id.tv_used_today_data));
		assertEquals("5.00MB", text(a, R.id.tv_used_month_data));
		assertEquals("未设置", text(a, R.id.tv_month_flow_data));
		assertEquals("未设置", text(a, R.id.tv_remind_month_data));
		assertEquals("未设置", text(a, R.id.tv_average_available_data));
		// No billing day stored: the 1st, written back.
		assertEquals(1, Fixture.dbInt(a, "gprs_set", "endday"));
		// The expected day count comes from java.time, which keeps it independent of the
		// activity's own date arithmetic.
		assertEquals(String.valueOf(daysToBilling(1)), text(a, R.id.tv_until_end_data));
		assertPercent(a, "000");
		// With nothing used the pointer ends at -100 degrees. The asserted angles fit -100 + 2 ×
		// percent, capped at 100.
		assertEquals(-100f, pointer(a), 0.001f);

		// Umeng analytics on resume and pause.
		assertTrue(Fixture.logged("MobclickAgent", "onResume " + FlowMonitorActivity.class.getName()));
		// The pause entry appears only after the lifecycle actually pauses, so the controller
		// drives that step.
		controller.pause();
		assertTrue(Fixture.logged("MobclickAgent", "onPause " + FlowMonitorActivity.class.getName()));
	}

	@Test
	public void withAPlan() {
		// 52428800 bytes is 50 MB today. Added to the 450 MB stored in the plan, this gives the
		// 500 MB shown as used this month.
		today(52428800);
		plan(1000, 450, 28);
		FlowMonitorActivity a = open();
		int days = daysToBilling(28);
		assertEquals("剩余流量充足，请放心使用", text(a, R.id.tv_info));
		assertEquals("50.00MB", text(a, R.id.tv_used_today_data));
		assertEquals("500.00MB", text(a, R.id.tv_used_month_data));
		assertEquals("1000.00", text(a, R.id.tv_month_flow_data));
		assertEquals("500.00", text(a, R.id.tv_remind_month_data));
		assertEquals(String.valueOf(days), text(a, R.id.tv_until_end_data));
		// The average is the 500 MB left divided by the days until billing, formatted with two
		// decimals in the default locale, as the screen formats it.
		assertEquals(String.format("%.2f", 500.0 / days), text(a, R.id.tv_average_available_data));
		assertPercent(a, "050");
		// 50% of the plan gives 0 degrees, the middle of the -100 to 100 range.
		assertEquals(0f, pointer(a), 0.001f);
	}

	@Test
	public void aPlanInACommaDecimalLocale() {
		Locale locale = Locale.getDefault();
		// The default locale is global to the JVM, so it is restored in finally; otherwise later
		// tests would expect commas.
		Locale.setDefault(Locale.GERMANY);
		try {
			today(52428800);
			plan(1000, 450, 28);
			FlowMonitorActivity a = open();
			assertEquals("500,00MB", text(a, R.id.tv_used_month_data));
			assertEquals("500,00", text(a, R.id.tv_remind_month_data));
			assertPercent(a, "050");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aPlanNearlyUsedUp() {
		today(0);
		// Billing day 1 with nothing today gives 850 of 1000 MB used: 85%, 150 MB left and a
		// pointer of -100 + 170 = 70.
		plan(1000, 850, 1);
		FlowMonitorActivity a = open();
		assertEquals("剩余流量较少，请节约使用", text(a, R.id.tv_info));
		assertEquals("150.00", text(a, R.id.tv_remind_month_data));
		assertPercent(a, "085");
		assertEquals(70f, pointer(a), 0.001f);
	}

	@Test
	public void aPlanUsedUp() {
		today(0);
		// 1200 of 1000 MB used is 120%. The remaining and daily figures stay at 0.00 rather than
		// going negative, and the pointer stops at 100 instead of 140.
		plan(1000, 1200, 1);
		FlowMonitorActivity a = open();
		assertEquals("请注意，包月流量已使用完", text(a, R.id.tv_info));
		assertEquals("0.00", text(a, R.id.tv_remind_month_data));
		assertEquals("0.00", text(a, R.id.tv_average_available_data));
		assertPercent(a, "120");
		assertEquals(100f, pointer(a), 0.001f);
	}

	@Test
	public void theRecordServiceOfTheConnectionIsStarted() {
		Fixture.network(app, ConnectivityManager.TYPE_WIFI);
		FlowMonitorActivity a = open();
		List<String> services = Fixture.startedServices(a);
		// Each started service is listed as its action and its package, so both record services
		// are checked in that form.
		assertTrue(services.toString(), services.contains(WifiRecordService.startAction + " " + a.getPackageName()));
		assertFalse(services.toString(), services.contains(GprsRecordService.startAction + " " + a.getPackageName()));
		// The first activity is taken through destroy before the second is opened, so the second
		// check sees only what the offline start launched.
		controller.pause().stop().destroy();

		// Offline: neither record service, the records are only rolled over.
		Fixture.network(app, -1);
		a = open();
		services = Fixture.startedServices(a);
		assertFalse(services.toString(), services.contains(WifiRecordService.startAction + " " + a.getPackageName()));
		assertFalse(services.toString(), services.contains(GprsRecordService.startAction + " " + a.getPackageName()));
	}

	@Test
	public void entries() {
		FlowMonitorActivity a = open();
		// Each getNextStartedActivity call removes the intent it returns, so every click is
		// checked against its own started screen.
		a.findViewById(R.id.llyt_365flow_06).performClick();
		assertEquals(TomothFlowBill.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.llyt_365flow_07).performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.iv_home).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Tests the two record services. Each test sets the shadow traffic counters and the stored today
 * rows, then starts a service or calls its static update. The start tests poll the database until
 * a background reading has been stored, so reset() shortens the reading periods. stop() clears the
 * run flags and waits before the next test begins. Roll-over tests build their dates from
 * otherDay() and neitherDay(), so that a roll-over or a billing-day clear happens whatever today's
 * date is. The dialog tests wait for alert dialogs with known titles and check their effect on
 * mobile data and on the autooff setting.
 */
package com.mivinex.xinhaog.flow_monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

/**
 * GprsRecordService and WifiRecordService: the bytes added between readings, the day and
 * billing-day roll-over, the warning and over-limit dialogs and the mobile-data switch.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordServicesTest {

	/**
	 * The month tables store bytes, while gprs_set stores used and total in MB. MB converts
	 * between the two in the expected values.
	 */
	private static final long MB = 1024L * 1024;
	private final Application app = RuntimeEnvironment.getApplication();
	private final int today = Tools.getDay();
	private final int month = Tools.getMonth();

	@Before
	public void reset() {
		// The static flags carry over between tests in this JVM, so they start cleared.
		GprsRecordService.hadStartGprs = false;
		WifiRecordService.hadStartWifi = false;
		// Read the counters often, so that a test waits for a few tenths of a second, not seconds.
		GprsRecordService.SLEEP_TIME = 200;
		WifiRecordService.SLEEP_TIME = 100;
		// Drops counter values left by an earlier test before both pairs are set to 0.
		ShadowTrafficStats.restoreDefaults();
		mobileCounters(0, 0);
		totalCounters(0, 0);
	}

	@After
	public void stop() throws InterruptedException {
		// End the sampling threads before the next test's application exists.
		GprsRecordService.hadStartGprs = false;
		WifiRecordService.hadStartWifi = false;
		// 800 ms covers several of the 200 ms and 100 ms reading periods set in reset(). The
		// default periods are restored only after that wait.
		Thread.sleep(800);
		GprsRecordService.SLEEP_TIME = 2000;
		WifiRecordService.SLEEP_TIME = 1000;
	}

	private static void mobileCounters(int tx, int rx) {
		ShadowTrafficStats.setMobileTxBytes(tx);
		ShadowTrafficStats.setMobileRxBytes(rx);
	}

	private static void totalCounters(int tx, int rx) {
		ShadowTrafficStats.setTotalTxBytes(tx);
		ShadowTrafficStats.setTotalRxBytes(rx);
	}

	private void storeGprs(int m, int d, long record, long old) {
		DatabaseAdapter db = new DatabaseAdapter(app);
		// record is today's counted bytes and old is the stored base: the counter value seen at
		// the last reading.
		db.updateTodayGprs("today_gprs", m, d, record, old);
		db.close();
	}

	private void storeWifi(int m, int d, long record, long old) {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.updateTodayWifi("today_wifi", m, d, record, old);
		db.close();
	}

	private Callable<Boolean> stored(final String table, final String key, final long value) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polled by Fixture.waitFor until the column holds exactly the value given.
				return Fixture.dbLong(app, table, key) == value;
			}
		};
	}

	private ServiceController<GprsRecordService> startGprs() {
		ServiceController<GprsRecordService> controller = Robolectric.buildService(GprsRecordService.class).create();
		// The service is started with flags 0 and start id 1, after onCreate has run.
		controller.startCommand(0, 1);
		return controller;
	}

	/** Another day of this month, and a billing day that is neither of the two. */
	private int otherDay() {
		// On the 1st this is the 2nd, so the result is always a day of this month other than
		// today.
		return today == 1 ? 2 : today - 1;
	}

	private int neitherDay() {
		// Starts at 28 because every month has a 28th, and steps down past today and the other
		// day.
		int d = 28;
		while (d == today || d == otherDay()) {
			d--;
		}
		return d;
	}

	@Test
	public void gprsAddsTheBytesBetweenReadings() throws Exception {
		Fixture.networkState(app, ConnectivityManager.TYPE_MOBILE, true);
		storeGprs(month, today, 0, 3000);
		mobileCounters(1000, 4000);
		startGprs();
		// The flag is set during startCommand itself, so it can be checked before any reading has
		// run.
		assertTrue(GprsRecordService.hadStartGprs);
		// 5000 read against 3000 stored: 2000 added.
		Fixture.waitFor("the first reading", 5000, stored("today_gprs", "oldsize", 5000));
		assertEquals(2000, Fixture.dbLong(app, "today_gprs", "recordsize"));
		mobileCounters(1000, 7000);
		// tx 1000 + rx 7000 = 8000 is read against a base of 5000, so 3000 more bytes are added:
		// 2000 + 3000 = 5000.
		Fixture.waitFor("the second reading", 5000, stored("today_gprs", "oldsize", 8000));
		assertEquals(5000, Fixture.dbLong(app, "today_gprs", "recordsize"));
		assertEquals(5000, GprsRecordService.getTodayGprs(app));
		// A second start while it runs starts no second reader.
		startGprs();
		Fixture.pass(500);
		// The recorded 5000 is unchanged half a second later, although a second reader would have
		// added bytes over that time.
		assertEquals(5000, Fixture.dbLong(app, "today_gprs", "recordsize"));

		// The counters went back (the phone restarted its radio): the session ends, its base is 0.
		mobileCounters(100, 200);
		Fixture.waitFor("the session's end", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !GprsRecordService.hadStartGprs;
			}
		});
		// The recorded 5000 bytes are kept. Only the base is reset.
		Fixture.waitFor("the base cleared", 5000, stored("today_gprs", "oldsize", 0));
		assertEquals(5000, Fixture.dbLong(app, "today_gprs", "recordsize"));

		// A stored base above the counter: the whole counter is new.
		Fixture.pass(500);
		// 8000 is above the 300 the counters now give, so the restart counts all 300 bytes: 5000 +
		// 300 = 5300.
		Fixture.dbSet(app, "today_gprs", "oldsize", 8000L);
		startGprs();
		Fixture.waitFor("a reading after the restart", 5000, stored("today_gprs", "oldsize", 300));
		assertEquals(5300, Fixture.dbLong(app, "today_gprs", "recordsize"));
	}

	@Test
	public void gprsDoesNotReadWithoutMobileData() throws Exception {
		Fixture.networkState(app, ConnectivityManager.TYPE_MOBILE, false);
		startGprs();
		assertFalse(GprsRecordService.hadStartGprs);
	}

	@Test
	public void gprsDayRollOverKeepsTheDay() {
		Fixture.dbSet(app, "gprs_set", "endday", neitherDay());
		// The other day's 10 MB is added to the stored 100 MB: 110.
		Fixture.dbSet(app, "gprs_set", "usedsize", 100.0);
		storeGprs(month, otherDay(), 10 * MB, 4000);
		// The today row is on the other day and the billing day is neither day, so update rolls
		// the row into month_gprs and restarts it on today.
		GprsRecordService.update(app);
		List<long[]> days = Fixture.dbDays(app, "month_gprs");
		assertEquals(1, days.size());
		assertArrayEquals(new long[] { month, otherDay(), 10 * MB }, days.get(0));
		assertEquals(110.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0001);
		assertEquals(today, Fixture.dbInt(app, "today_gprs", "day"));
		assertEquals(month, Fixture.dbInt(app, "today_gprs", "month"));
		assertEquals(0, Fixture.dbLong(app, "today_gprs", "recordsize"));

		// Called again the same day: nothing more.
		GprsRecordService.update(app);
		assertEquals(1, Fixture.dbDays(app, "month_gprs").size());
	}

	@Test
	public void gprsBillingDayClearsTheMonth() {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.insertDay("month_gprs", month, otherDay(), 5 * MB);
		db.close();
		// With today as the billing day, the month is cleared. This includes the 5 MB row already
		// in the table, and the stored used figure.
		Fixture.dbSet(app, "gprs_set", "endday", today);
		Fixture.dbSet(app, "gprs_set", "usedsize", 300.0);
		storeGprs(month, otherDay(), 10 * MB, 0);
		GprsRecordService.update(app);
		assertEquals(0, Fixture.dbDays(app, "month_gprs").size());
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0);
		assertEquals(0, Fixture.dbLong(app, "today_gprs", "recordsize"));
		assertEquals(today, Fixture.dbInt(app, "today_gprs", "day"));
	}

	@Test
	public void gprsMonthChange() {
		// January's previous month is 12.
		int lastMonth = month == 1 ? 12 : month - 1;
		// Billing on the 31st: a last record on the 31st of last month is still in this period,
		// unless today is this month's 31st...
		boolean billed = today == 31;
		Fixture.dbSet(app, "gprs_set", "endday", 31);
		Fixture.dbSet(app, "gprs_set", "usedsize", 100.0);
		storeGprs(lastMonth, 31, 2 * MB, 0);
		GprsRecordService.update(app);
		// If no billing day has passed, the 2 MB is added: 100 + 2 = 102 MB and one row.
		assertEquals(billed ? 0 : 1, Fixture.dbDays(app, "month_gprs").size());
		assertEquals(billed ? 0.0 : 102.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0001);

		// ...one on the 10th is before the billing day: a new period.
		storeGprs(lastMonth, 10, 2 * MB, 0);
		GprsRecordService.update(app);
		assertEquals(0, Fixture.dbDays(app, "month_gprs").size());
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0);
	}

	@Test
	public void aBillingDayWithoutARecordStillClearsTheMonth() {
		// Last month's record on today's date, billing day today: this month's billing day came.
		Fixture.dbSet(app, "gprs_set", "endday", today);
		Fixture.dbSet(app, "gprs_set", "usedsize", 100.0);
		storeGprs(month == 1 ? 12 : month - 1, today, 2 * MB, 0);
		GprsRecordService.update(app);
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0);
		// Two months without a record: a billing day passed in between.
		int twoMonthsAgo = (month + 9) % 12 + 1;
		Fixture.dbSet(app, "gprs_set", "endday", 28);
		Fixture.dbSet(app, "gprs_set", "usedsize", 100.0);
		storeGprs(twoMonthsAgo, 28, 2 * MB, 0);
		storeWifi(twoMonthsAgo, 28, 3 * MB, 0);
		GprsRecordService.update(app);
		// The Wi-Fi update is run as well, so the same two-month gap is checked against
		// month_wifi.
		WifiRecordService.update(app);
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0);
		assertEquals(0, Fixture.dbDays(app, "month_gprs").size());
		assertEquals(0, Fixture.dbDays(app, "month_wifi").size());
	}

	@Test
	public void aNewDayKeepsTheStoredBaseline() {
		// No reading thread ran in this process: the baselines in memory are 0.
		WifiRecordService.oldWifiSize = 0;
		GprsRecordService.oldGprsSize = 0;
		Fixture.dbSet(app, "gprs_set", "endday", neitherDay());
		storeWifi(month, otherDay(), 3 * MB, 7000);
		storeGprs(month, otherDay(), 4 * MB, 9000);
		WifiRecordService.update(app);
		GprsRecordService.update(app);
		assertEquals(7000, Fixture.dbLong(app, "today_wifi", "oldsize"));
		assertEquals(9000, Fixture.dbLong(app, "today_gprs", "oldsize"));
	}

	@Test
	public void updatesReachTheFirstRowWhenRowOneIsGone() {
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.insertDay("month_gprs", 3, 1, 100);
		db.insertDay("month_gprs", 3, 2, 200);
		db.deleteValue("month_gprs");
		// After deleteValue, updateDay has to leave exactly one row, with month 3, day 4 and 500
		// bytes.
		db.updateDay("month_gprs", 3, 4, 500);
		db.close();
		List<long[]> days = Fixture.dbDays(app, "month_gprs");
		assertEquals(1, days.size());
		assertArrayEquals(new long[] { 3, 4, 500 }, days.get(0));
	}

	private AlertDialog waitForAlert(final String title) throws Exception {
		// Polls the latest alert dialog for up to 8 seconds until it is showing with exactly this
		// title, then returns that dialog.
		Fixture.waitFor("the dialog " + title, 8000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing() && title.equals(String.valueOf(shadowOf(alert).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void warningThenOverLimitDialogsSwitchMobileDataOff() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Data is switched on first, so the later checks can see a dialog button turn it off.
		shadowOf(tm).setDataEnabled(true);
		Fixture.networkState(app, ConnectivityManager.TYPE_MOBILE, true);
		// 80 MB used before today and 10 MB today of 100 MB: 90%, over the 85% warning.
		Fixture.dbSet(app, "gprs_set", "totalsize", 100.0);
		Fixture.dbSet(app, "gprs_set", "usedsize", 80.0);
		Fixture.dbSet(app, "gprs_set", "flowwarning", 85);
		Fixture.dbSet(app, "gprs_set", "autooff", 1);
		storeGprs(month, today, 10 * MB, 5000);
		// The counters equal the stored base of 5000, so readings add nothing and today stays at
		// 10 MB.
		mobileCounters(0, 5000);
		startGprs();

		AlertDialog warning = waitForAlert("365流量仪预警提示");
		assertEquals("您本月已使用的流量已达到您设定的预警值85,建议您节约使用。", String.valueOf(shadowOf(warning).getMessage()));
		assertTrue(GprsRecordService.hadFlowWarning);
		assertFalse(GprsRecordService.hadFlowOver);
		// The positive button on the warning turns mobile data off.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		assertFalse(tm.isDataEnabled());

		// Over the whole plan, with the automatic switch-off on: the over-limit dialog.
		shadowOf(tm).setDataEnabled(true);
		// 95 + 10 = 105 MB of 100 is over the plan, so with autooff at 1 the next reading raises
		// the over-limit dialog.
		Fixture.dbSet(app, "gprs_set", "usedsize", 95.0);
		AlertDialog over = waitForAlert("365流量仪超额提示");
		assertEquals("您本月的包月流量已用完，建议关闭网络。", String.valueOf(shadowOf(over).getMessage()));
		assertTrue(GprsRecordService.hadFlowOver);
		over.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Fixture.idle();
		assertFalse(tm.isDataEnabled());
		// Switching data off from the over-limit dialog also sets autooff back to 0.
		assertEquals(0, Fixture.dbInt(app, "gprs_set", "autooff"));
	}

	@Test
	public void overLimitStaysQuietWithoutTheAutomaticSwitchOff() throws Exception {
		Fixture.networkState(app, ConnectivityManager.TYPE_MOBILE, true);
		Fixture.dbSet(app, "gprs_set", "totalsize", 100.0);
		// 120 MB of 100 is over the plan, but autooff is 0. Only the warning dialog appears.
		Fixture.dbSet(app, "gprs_set", "usedsize", 120.0);
		Fixture.dbSet(app, "gprs_set", "flowwarning", 85);
		Fixture.dbSet(app, "gprs_set", "autooff", 0);
		storeGprs(month, today, 0, 5000);
		mobileCounters(0, 5000);
		startGprs();
		AlertDialog warning = waitForAlert("365流量仪预警提示");
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Fixture.idle();
		assertFalse(warning.isShowing());
		// A full second gives several 200 ms readings the chance to raise an over-limit dialog.
		// The flag staying false and the latest title staying the warning show that none did.
		Fixture.pass(1000);
		assertFalse(GprsRecordService.hadFlowOver);
		assertEquals("365流量仪预警提示", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void wifiAddsTheBytesBetweenReadings() throws Exception {
		Fixture.networkState(app, ConnectivityManager.TYPE_WIFI, true);
		storeWifi(month, today, 0, 1000);
		// Wi-Fi bytes are all bytes less the mobile ones: 2000 + 1500 - 500 = 3000.
		totalCounters(2000, 1500);
		mobileCounters(0, 500);
		ServiceController<WifiRecordService> controller = Robolectric.buildService(WifiRecordService.class).create();
		controller.startCommand(0, 1);
		assertTrue(WifiRecordService.hadStartWifi);
		// 3000 read against a base of 1000 adds 2000.
		Fixture.waitFor("the first reading", 5000, stored("today_wifi", "oldsize", 3000));
		assertEquals(2000, Fixture.dbLong(app, "today_wifi", "recordsize"));
		totalCounters(2000, 4000);
		// 2000 + 4000 - 500 = 5500 against a base of 3000 adds 2500, so the record reaches 4500.
		Fixture.waitFor("the second reading", 5000, stored("today_wifi", "oldsize", 5500));
		assertEquals(4500, Fixture.dbLong(app, "today_wifi", "recordsize"));
		assertEquals(4500, WifiRecordService.getTodayWifi(app));

		// The counters went back: the session ends and its base is 0.
		totalCounters(100, 100);
		Fixture.waitFor("the session's end", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !WifiRecordService.hadStartWifi;
			}
		});
		assertEquals(0, Fixture.dbLong(app, "today_wifi", "oldsize"));
		assertEquals(4500, Fixture.dbLong(app, "today_wifi", "recordsize"));
	}

	@Test
	public void wifiDoesNotReadWithoutWifi() {
		Fixture.networkState(app, ConnectivityManager.TYPE_WIFI, false);
		// Without a connected Wi-Fi, startCommand leaves the run flag cleared.
		Robolectric.buildService(WifiRecordService.class).create().startCommand(0, 1);
		assertFalse(WifiRecordService.hadStartWifi);
	}

	@Test
	public void wifiDayAndBillingDayRollOver() {
		Fixture.dbSet(app, "gprs_set", "endday", neitherDay());
		storeWifi(month, otherDay(), 3 * MB, 0);
		WifiRecordService.update(app);
		List<long[]> days = Fixture.dbDays(app, "month_wifi");
		assertEquals(1, days.size());
		assertArrayEquals(new long[] { month, otherDay(), 3 * MB }, days.get(0));
		assertEquals(today, Fixture.dbInt(app, "today_wifi", "day"));
		assertEquals(0, Fixture.dbLong(app, "today_wifi", "recordsize"));

		// The billing day is moved to today and the record is rewound to the other day. This time
		// the update clears month_wifi, including the row just added.
		Fixture.dbSet(app, "gprs_set", "endday", today);
		storeWifi(month, otherDay(), 3 * MB, 0);
		WifiRecordService.update(app);
		assertEquals(0, Fixture.dbDays(app, "month_wifi").size());
	}

	@Test
	public void wifiReadingOnANewDayRollsBothRecordsOver() throws Exception {
		Fixture.networkState(app, ConnectivityManager.TYPE_WIFI, true);
		Fixture.dbSet(app, "gprs_set", "endday", neitherDay());
		storeWifi(month, otherDay(), 3 * MB, 0);
		storeGprs(month, otherDay(), 4 * MB, 0);
		// With a base of 0 and no mobile bytes, the first reading adds all 100 bytes.
		totalCounters(0, 100);
		ServiceController<WifiRecordService> controller = Robolectric.buildService(WifiRecordService.class).create();
		controller.startCommand(0, 1);
		Fixture.waitFor("the roll-over", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Fixture.dbDays(app, "month_wifi").size() == 1 && Fixture.dbDays(app, "month_gprs").size() == 1;
			}
		});
		// The reading that found the new day is still counted to the old one.
		assertArrayEquals(new long[] { month, otherDay(), 3 * MB + 100 }, Fixture.dbDays(app, "month_wifi").get(0));
		assertEquals(1, Fixture.dbDays(app, "month_gprs").size());
		// The mobile record rolls over with its 4 MB unchanged. No mobile reader was running to
		// add to it.
		assertArrayEquals(new long[] { month, otherDay(), 4 * MB }, Fixture.dbDays(app, "month_gprs").get(0));
	}
}

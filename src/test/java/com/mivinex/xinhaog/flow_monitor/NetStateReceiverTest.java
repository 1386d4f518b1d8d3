/*
 * Sends system broadcasts to the application and checks what NetStateReceiver does with them.
 * storeAnotherDay leaves the today records on an earlier day and sets a billing day that matches
 * neither date. A date change then either rolls both records into the month tables or, when a
 * network is up, leaves them alone. A connectivity change is expected to start both record
 * services.
 */
package com.mivinex.xinhaog.flow_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

/** NetStateReceiver, reached by the broadcasts that the manifest joins it to. */
@RunWith(RobolectricTestRunner.class)
public class NetStateReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final int today = Tools.getDay();
	private final int month = Tools.getMonth();

	@Before
	public void reset() {
		// These static flags survive between tests in the same JVM and are reset so that no
		// earlier start is seen.
		GprsRecordService.hadStartGprs = false;
		WifiRecordService.hadStartWifi = false;
	}

	/** Yesterday's figures (another day of this month), not yet rolled over, on a billing day that is neither. */
	private int storeAnotherDay() {
		// On the 1st the other day is the 2nd, because there is no earlier day in this month.
		int other = today == 1 ? 2 : today - 1;
		int billing = 28;
		// Steps down from 28 past today and the other day. For example, on the 28th the other day
		// is the 27th and the billing day becomes the 26th. Neither record date then falls on a
		// billing day, which would clear the month instead.
		while (billing == today || billing == other) {
			billing--;
		}
		Fixture.dbSet(app, "gprs_set", "endday", billing);
		DatabaseAdapter db = new DatabaseAdapter(app);
		// 4000 mobile and 6000 Wi-Fi bytes are left on the other day with a base of 0. These are
		// the figures the roll-over has to copy.
		db.updateTodayGprs("today_gprs", month, other, 4000, 0);
		db.updateTodayWifi("today_wifi", month, other, 6000, 0);
		db.close();
		return other;
	}

	@Test
	public void dateChangeWhileOfflineRollsBothRecordsOver() {
		Fixture.network(app, -1);
		int other = storeAnotherDay();
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		Fixture.idle();
		// A roll-over puts each old record into its month table as a single row of month, day and
		// bytes.
		assertEquals(1, Fixture.dbDays(app, "month_gprs").size());
		assertEquals(other, Fixture.dbDays(app, "month_gprs").get(0)[1]);
		assertEquals(4000, Fixture.dbDays(app, "month_gprs").get(0)[2]);
		assertEquals(1, Fixture.dbDays(app, "month_wifi").size());
		assertEquals(6000, Fixture.dbDays(app, "month_wifi").get(0)[2]);
		// After the roll-over each today row carries today's day.
		assertEquals(today, Fixture.dbInt(app, "today_gprs", "day"));
		assertEquals(today, Fixture.dbInt(app, "today_wifi", "day"));
	}

	@Test
	public void dateChangeWhileOnlineIsLeftToTheRunningServices() {
		Fixture.network(app, ConnectivityManager.TYPE_WIFI);
		storeAnotherDay();
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		Fixture.idle();
		// With Wi-Fi up, neither month table gets a row. The stale records stay as they are.
		assertEquals(0, Fixture.dbDays(app, "month_gprs").size());
		assertEquals(0, Fixture.dbDays(app, "month_wifi").size());
	}

	@Test
	public void connectivityChangeStartsBothServices() {
		Fixture.network(app, ConnectivityManager.TYPE_MOBILE);
		// Even on a mobile connection, both the mobile and the Wi-Fi record service are expected
		// to start.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Fixture.idle();
		List<String> services = Fixture.startedServices(app);
		assertTrue(services.toString(), services.contains(GprsRecordService.startAction + " " + app.getPackageName()));
		assertTrue(services.toString(), services.contains(WifiRecordService.startAction + " " + app.getPackageName()));
	}
}

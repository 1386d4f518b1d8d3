/*
 * Robolectric tests for the monthly traffic bill screen, run against data they write themselves.
 * Each test fills the mobile and Wi-Fi tables through DatabaseAdapter and closes it before
 * building TomothFlowBill. They then read back the list adapter's rows, the chart's axis labels
 * and its child views. Both day tables are joined by date, so the two tables may hold different
 * days. The y-axis labels scale from the largest value shown, and the x-axis labels spread over
 * the days of the month so far.
 */
package com.mivinex.xinhaog.flow_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.app.Application;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.SConfig;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

/** The monthly bill: today's row first, the stored days after it (newest first), and the chart's labels. */
@RunWith(RobolectricTestRunner.class)
public class TomothFlowBillTest {

	/**
	 * Used both to seed the database and to fill SConfig, so the activity and the seeding see the
	 * same application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void reset() {
		ShadowLog.clear();
		// As at the app's start (MainActivity reads the screen first).
		SConfig.getInfo(app);
	}

	/**
	 * Formats the date the way the list shows it, for example 3 March as "3月3日".
	 */
	private static String date(LocalDate d) {
		return d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
	}

	/**
	 * The adapter's items are maps keyed "date", "gprs" and "wifi". String.valueOf turns an absent
	 * key into "null", so a missing cell fails the assertion instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	private static String cell(ListAdapter adapter, int row, String key) {
		return String.valueOf(((Map<String, Object>) adapter.getItem(row)).get(key));
	}

	private String label(TomothFlowBill a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Today's figures go through the "today" updaters, keyed by Tools' month and day. The past
	 * days go through insertDay into the month tables.
	 */
	@Test
	public void todayFirstThenTheStoredDaysAndTheChart() {
		LocalDate today = LocalDate.now();
		LocalDate older = today.minusDays(2);
		LocalDate newer = today.minusDays(1);
		DatabaseAdapter db = new DatabaseAdapter(app);
		// 5242880 bytes is 5 × 1048576, so the cell reads "5.00MB". 1536 bytes is 1.5 × 1024, so
		// the cell reads "1.50KB".
		db.updateTodayGprs("today_gprs", Tools.getMonth(), Tools.getDay(), 5242880, 0);
		db.updateTodayWifi("today_wifi", Tools.getMonth(), Tools.getDay(), 1536, 0);
		db.insertDay("month_gprs", older.getMonthValue(), older.getDayOfMonth(), 2048);
		// A stored day of zero bytes still gets its own row and reads "0B".
		db.insertDay("month_gprs", newer.getMonthValue(), newer.getDayOfMonth(), 0);
		db.insertDay("month_wifi", older.getMonthValue(), older.getDayOfMonth(), 1048576);
		// The wifi row stored beside the newer mobile row is of another day: its cell reads 0B.
		LocalDate other = today.minusDays(20);
		db.insertDay("month_wifi", other.getMonthValue(), other.getDayOfMonth(), 100);
		db.close();

		ActivityController<TomothFlowBill> controller = Robolectric.buildActivity(TomothFlowBill.class).setup();
		TomothFlowBill a = controller.get();
		// Lets work the activity posted to the main looper finish before the views are read.
		Fixture.idle();

		ListAdapter rows = ((ListView) a.findViewById(R.id.lv_bill)).getAdapter();
		assertEquals(3, rows.getCount());
		assertEquals(date(today), cell(rows, 0, "date"));
		assertEquals("5.00MB", cell(rows, 0, "gprs"));
		assertEquals("1.50KB", cell(rows, 0, "wifi"));
		assertEquals(date(newer), cell(rows, 1, "date"));
		assertEquals("0B", cell(rows, 1, "gprs"));
		assertEquals("0B", cell(rows, 1, "wifi"));
		assertEquals(date(older), cell(rows, 2, "date"));
		assertEquals("2.00KB", cell(rows, 2, "gprs"));
		assertEquals("1.00MB", cell(rows, 2, "wifi"));

		// The y axis: today's 5 MB is the most, so the top is 6 MB.
		assertEquals("0.00", label(a, R.id.tv_bill_y0));
		assertEquals("2.00", label(a, R.id.tv_bill_y1));
		assertEquals("4.00", label(a, R.id.tv_bill_y2));
		assertEquals("6.00", label(a, R.id.tv_bill_y3));

		// The x axis: nine columns over the days of this month so far.
		int day = today.getDayOfMonth();
		String[] expected;
		if (day < 10) {
			expected = new String[] { "02", "03", "04", "05", "06", "07", "08", "09" };
		} else if (day < 18) {
			expected = new String[] { "03", "05", "07", "09", "11", "13", "15", "17" };
		} else if (day < 26) {
			expected = new String[] { "04", "07", "10", "13", "16", "19", "22", "25" };
		} else {
			expected = new String[] { "05", "09", "13", "17", "21", "25", "29", "31" };
		}
		int[] ids = { R.id.tv_bill_x2, R.id.tv_bill_x3, R.id.tv_bill_x4, R.id.tv_bill_x5, R.id.tv_bill_x6,
				R.id.tv_bill_x7, R.id.tv_bill_x8, R.id.tv_bill_x9 };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], label(a, ids[i]));
		}
		// Chart width is the screen width less 40 scaled-density pixels. With a width of 440
		// pixels the first label's margin is (int)(440/9.0) + 4 = 52.
		int width = (int) (SConfig.SCREEN_WIDTH - 40.0 * SConfig.SCREEN_SCALED_DENSITY);
		RelativeLayout.LayoutParams first = (RelativeLayout.LayoutParams) a.findViewById(R.id.tv_bill_x1)
				.getLayoutParams();
		assertEquals((int) (width / 9.0) + 4, first.leftMargin);
		// One segment of the line for each day so far, beside the 13 labels.
		assertEquals(13 + day, ((RelativeLayout) a.findViewById(R.id.rlyt_bill)).getChildCount());

		assertTrue(Fixture.logged("MobclickAgent", "onResume " + TomothFlowBill.class.getName()));
		// The back arrow only finishes the activity. The pause afterwards is what logs onPause.
		a.findViewById(R.id.iv_back).performClick();
		assertTrue(a.isFinishing());
		controller.pause();
		assertTrue(Fixture.logged("MobclickAgent", "onPause " + TomothFlowBill.class.getName()));
	}

	@Test
	public void eachStoredDayTakesTheWifiOfItsOwnDate() {
		// Mobile data on both days, Wi-Fi on the newer one only: the tables differ in length.
		LocalDate older = LocalDate.now().minusDays(2);
		LocalDate newer = LocalDate.now().minusDays(1);
		// The Wi-Fi table has one row and the mobile table has two. A pairing by position would
		// put the newer day's 1 MB beside the older date.
		DatabaseAdapter db = new DatabaseAdapter(app);
		db.insertDay("month_gprs", older.getMonthValue(), older.getDayOfMonth(), 2048);
		db.insertDay("month_gprs", newer.getMonthValue(), newer.getDayOfMonth(), 1024);
		db.insertDay("month_wifi", newer.getMonthValue(), newer.getDayOfMonth(), 1048576);
		db.close();
		ListAdapter rows = ((ListView) Robolectric.buildActivity(TomothFlowBill.class).setup().get()
				.findViewById(R.id.lv_bill)).getAdapter();
		assertEquals(3, rows.getCount());
		assertEquals(date(newer), cell(rows, 1, "date"));
		assertEquals("1.00MB", cell(rows, 1, "wifi"));
		assertEquals(date(older), cell(rows, 2, "date"));
		assertEquals("0B", cell(rows, 2, "wifi"));
	}

	@Test
	public void nothingStoredShowsTodayAlone() {
		ActivityController<TomothFlowBill> controller = Robolectric.buildActivity(TomothFlowBill.class).setup();
		TomothFlowBill a = controller.get();
		ListAdapter rows = ((ListView) a.findViewById(R.id.lv_bill)).getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals("0B", cell(rows, 0, "gprs"));
		assertEquals("0B", cell(rows, 0, "wifi"));
		assertEquals("0.30", label(a, R.id.tv_bill_y3));
	}
}

/*
 * Robolectric tests for the ad plugin, run against a local stub server. They cover install
 * reporting and the area lookup, the three service tags, the action report and the filtering in
 * the ad query. Counts taken from AdStub's lists before each action let the assertions read only
 * the entries that the test itself caused. Tests that stop the stub server restart it in a finally
 * block, so later tests find it running.
 */
package com.mivinex.plugin.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import com.mivinex.plugin.ad.bean.AdActionRecord;
import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.db.AdDataDao;
import com.mivinex.plugin.ad.db.UserLogDao;
import com.mivinex.plugin.ad.report.ActionReporter;
import com.mivinex.plugin.ad.report.InstallReporter;
import com.mivinex.plugin.ad.service.MivinexAdService;
import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.view.MivinexAdView;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import stubserver.AdStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdServiceTest extends AdTestSupport {

	/**
	 * Marks the network location provider as enabled on the shadow LocationManager. The
	 * install-path tests call this first.
	 */
	private void enableNetworkLocation() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void firstRunReportsInstallThenStartsServiceAndSchedulesAlarms() throws Exception {
		enableNetworkLocation();
		// A GSM phone of operator 46000 in a cell (the host's neighbour list is null).
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("46000");
		shadowOf(tm).setCellLocation(new GsmCellLocation());
		((GsmCellLocation) tm.getCellLocation()).setLacAndCid(9365, 28671);
		int installs = AdStub.INSTALLS.size();
		// prepare with true takes the first-run path. The test expects an install report, the area
		// lookup, three scheduled alarms and a start of the ad service with "newsdelay".
		MivinexAdView.prepare(app, true);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 3);
		// status 1 marks the install as reported. The server-down test below expects it to stay 0.
		assertEquals(1, prefs("phone_info").getInt("status", 0));
		assertTrue(AdStub.INSTALLS.get(installs).contains("\"appid\":1001"));
		// the lookup sent the cell's MCC and stored the stand-in's area for it
		assertEquals("86", prefs("config_info").getString("area_code", null));
		assertEquals("中国", prefs("config_info").getString("area_name", null));
		assertEquals("newsdelay", shadowOf(app).getNextStartedService().getStringExtra("tag"));
	}

	@Test
	public void locationLookupFallsBackToChinaWhenTheServerIsOut() throws Exception {
		enableNetworkLocation();
		// With the server down the install report fails. The area still resolves to "中国" with code
		// "86", and status stays 0.
		StubServer.stop();
		try {
			new InstallReporter(app);
			waitFor(() -> "中国".equals(prefs("config_info").getString("area_name", null)));
			assertEquals("86", prefs("config_info").getString("area_code", null));
			assertEquals(0, prefs("phone_info").getInt("status", 0));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void locationLookupFallsBackToChinaWhenASystemCallThrows() throws Exception {
		enableNetworkLocation();
		// No SIM, so the lookup keys on the Wi-Fi MAC, which a host without the Wi-Fi state permission can't read.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAccessWifiStatePermission(false);
		// Even after the failing system call, the flow goes on to start a service, which the
		// second wait checks.
		new InstallReporter(app);
		waitFor(() -> "中国".equals(prefs("config_info").getString("area_name", null)));
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
	}

	@Test
	public void installReportSendsAChineseModelNameAsUtf8() throws Exception {
		enableNetworkLocation();
		// The assertion looks for the literal characters in the stored body, so escaped or
		// mis-encoded text would fail it.
		ShadowBuild.setModel("红米");
		int installs = AdStub.INSTALLS.size();
		new InstallReporter(app);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertTrue(AdStub.INSTALLS.get(installs).contains("\"pt\":\"红米\""));
	}

	@Test
	public void newsdelaySavesAdsReloadsBoundBannerAndShowsPushAd() throws Exception {
		// Presets the state the first-run test leaves behind (status 1, appid "1001"), plus adshow
		// 1.
		prefs("phone_info").edit().putInt("status", 1).putString("appid", "1001").commit();
		prefs("config_info").edit().putInt("adshow", 1).commit();
		MivinexAdView.prepare(app, true);
		MivinexAdService service = Robolectric.buildService(MivinexAdService.class).create().get();
		bindTo(service);
		MivinexAdView banner = new MivinexAdView(app, null);
		banner.loadAd();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(MivinexAdView.serviceBound);
		// No ads are stored yet, so the banner starts empty.
		assertEquals(0, banner.getChildCount());
		// Called directly, so the fetch runs on the service's own worker thread. The banner
		// gaining a child follows the listener's event 0, and the single notification follows
		// loadPushAd.
		service.onStartCommand(new Intent().putExtra("tag", "newsdelay"), 0, 1);
		waitFor(() -> banner.getChildCount() > 0 && notifications().size() == 1);
		// The stub serves one ad for each style 0 to 3, with ids 101 to 104.
		for (int style = 0; style < 4; style++) {
			assertEquals(101 + style, new AdDataDao(app).queryAdsByStyle(style).get(0).getAdId());
		}
		banner.destroy();
	}

	@Test
	public void checkdelayStoresConfigAndBroadcastsOnlyWhenAdshowChanges() throws Exception {
		AdStub.pollTime = "8,12,20";
		// First run: nothing is stored and the server sends adshow 1, so exactly one broadcast is
		// expected.
		start("checkdelay");
		waitFor(() -> "8,12,20".equals(prefs("config_info").getString("pollTime", null)));
		assertEquals(1, prefs("config_info").getInt("adshow", 0));
		String action = AdUtils.getAdShowAction(app);
		waitFor(() -> shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count() == 1);
		try {
			AdStub.pollTime = "9,21";
			start("checkdelay");
			waitFor(() -> "9,21".equals(prefs("config_info").getString("pollTime", null)));
			// checkConfig writes pollTime before it broadcasts, so waiting for the new pollTime
			// cannot rule out a late broadcast. The sleep gives one time to appear.
			Thread.sleep(200);
			assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count());
		} finally {
			AdStub.pollTime = "8,12,20";
		}
	}

	@Test
	public void rpdelayReportsTheLogThenDeletesItButKeepsItWhenTheReportFails() throws Exception {
		int reports = AdStub.REPORTS.size();
		// With an empty log, nothing is sent.
		start("rpdelay");
		assertEquals(reports, AdStub.REPORTS.size());
		for (int type = 0; type < 2; type++) {
			AdActionRecord record = new AdActionRecord();
			record.setAdId(7);
			record.setActionTime(System.currentTimeMillis());
			record.setActionType(type);
			new UserLogDao(app).saveLog(record);
		}
		StubServer.stop();
		try {
			// With the server down the report fails, and both rows must remain.
			start("rpdelay");
			Thread.sleep(500);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(List.of("7:0", "7:1"), logs());
		} finally {
			StubServer.start();
		}
		// Once the server is back, the next run sends the rows and the log is cleared.
		start("rpdelay");
		waitFor(() -> logs().isEmpty());
		assertTrue(AdStub.REPORTS.get(reports).contains("\"adid\":7"));
	}

	@Test
	public void actionReportWithAnEmptyLogSendsNothing() throws Exception {
		int reports = AdStub.REPORTS.size();
		// The sleep and the main-looper idle give any queued work a chance to send before the
		// count is checked.
		new ActionReporter(app).report();
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(reports, AdStub.REPORTS.size());
	}

	@Test
	public void onlyValidAdsOfTheTopPriorityAreListed() {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		// A window that starts one hour from now and wraps past midnight through % 24. At 14:30 it
		// is "15:30-16:30", at 23:10 it is "00:10-01:10".
		String elsewhen = String.format("%02d:%02d-%02d:%02d", (hour + 1) % 24, minute, (hour + 2) % 24, minute);
		// Columns are id, end date, period and priority. Ad 2 has expired, ad 3's period excludes
		// the current time, and ad 4 at level 1 loses to the level-5 ads, which leaves ads 1 and
		// 5.
		String[][] ads = { { "1", "20991231", "", "5" }, { "2", "20000101", "", "5" }, { "3", "20991231", elsewhen, "5" },
				{ "4", "20991231", "", "1" }, { "5", "20991231", "", "5" } };
		AdDataDao dao = new AdDataDao(app);
		for (String[] a : ads) {
			AdInfo ad = new AdInfo();
			ad.setAdId(Long.parseLong(a[0]));
			ad.setAdStyle(2);
			ad.setEndTime(a[1]);
			ad.setPeriod(a[2]);
			ad.setAdLevel(Integer.parseInt(a[3]));
			ad.setAdData("[]");
			dao.saveAd(ad);
		}
		List<AdInfo> shown = dao.queryAdsByStyle(2);
		// The ids are sorted because the query's order is not part of the check.
		assertEquals(List.of(1L, 5L), shown.stream().map(AdInfo::getAdId).sorted().toList());
		// After deleting one of the two ads, the other one is still listed.
		dao.deleteAd(shown.get(0));
		assertEquals(1, dao.queryAdsByStyle(2).size());
	}
}

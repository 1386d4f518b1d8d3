/*
 * Robolectric tests of the offers manager against the stub credit server. The first test clears
 * the initialized and app-updated flags and queues an offline click. onStart must then send the
 * init, installed-app record, banner and credits requests and the offline list, and a second
 * onStart repeats only the credits query. The second test shows that an offline notice reply
 * without a result code keeps both the score and the cached notice.
 */
package com.mivinex.plugin.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.OfflineCache;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.model.vo.ClickPacket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.CreditStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OffersManagerTest {

	@Test
	public void initAndOnStartSendTheirRequests() throws Exception {
		StubServer.start();
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		LocalConfig cfg = LocalConfig.getInstance(a);
		// Clearing both flags makes onStart send the init and installed-app requests.
		cfg.setInitialized(false);
		cfg.setAppUpdated(false);
		OfflineCache offline = OfflineCache.getInstance(a);
		offline.addItem(new ClickPacket(a, "com.example.gone", "7").toJson());
		// The cache write is awaited before onStart so the click is there to be sent.
		assertTrue(Idle.until(() -> offline.getAllItems().size() > 0));
		OffersManager m = OffersManager.getInstance(a);
		m.init("key", "secret", "金币", false);
		// init stores the integral name right away, before any request goes out.
		assertEquals("金币", cfg.getIntegralName());
		// These are the call counts before onStart; after the second onStart, init,
		// installedRecord and banner are each expected exactly one higher.
		int init = CreditStub.calls("init.json"), apps = CreditStub.calls("installedRecord.json");
		int banner = CreditStub.calls("banner.json"), query = CreditStub.calls("credit.json");
		try {
			m.onStart();
			// onStart is done once both flags are set, the download info has arrived, the offline
			// cache is empty and a credits query has gone out.
			assertTrue(Idle.until(() -> cfg.isInitialized() && cfg.isAppUpdatedRecently() && m.downloadAppInfo != null
					&& offline.getAllItems().isEmpty() && CreditStub.calls("credit.json") > query));
			assertEquals("com.example.offerdemo", m.downloadAppInfo.packageName);
			// The stub's offer app has a file length of 20480 bytes.
			assertEquals(20480, m.downloadAppInfo.fileLen);
			// The local credits match the stub's balance for this device.
			assertEquals(CreditStub.balance(DeviceInfo.getDeviceIdentity(a)[0]), CreditsManager.getInstance(a).queryCredits());
			// again: only the credits query (and the empty offline lists) go out
			m.onStart();
			assertTrue(Idle.until(() -> CreditStub.calls("credit.json") > query + 1));
			assertEquals(init + 1, CreditStub.calls("init.json"));
			assertEquals(apps + 1, CreditStub.calls("installedRecord.json"));
			assertEquals(banner + 1, CreditStub.calls("banner.json"));
		} finally {
			// onDestroy runs even when an assert fails.
			m.onDestroy();
		}
	}

	@Test
	public void anOfflineNoticeReplyWithoutAResultCodeKeepsTheScoreAndTheNotice() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		OfflineCache offline = OfflineCache.getInstance(a);
		LocalConfig cfg = LocalConfig.getInstance(a);
		OffersManager m = OffersManager.getInstance(a);
		JSONObject notice = new ClickPacket(a, "com.example.kept", "8").toJson();
		int n = offline.getAllItems().size(), score = cfg.getScore();
		offline.addItem(notice);
		assertTrue(Idle.until(() -> offline.getAllItems().size() == n + 1));
		// Raising the score by 7 marks any change the listener makes.
		cfg.setScore(score + 7);
		try {
			// A reply with only MSG must leave the score at the marker and the notice in the
			// cache.
			new OfflineNotifyResponseListener(m, notice).onResponse(new JSONObject("{\"MSG\":\"busy\"}"));
			assertEquals(score + 7, cfg.getScore());
			assertEquals(n + 1, offline.getAllItems().size());
		} finally {
			offline.removeItem(notice);
			cfg.setScore(score);
			m.onDestroy();
		}
	}
}

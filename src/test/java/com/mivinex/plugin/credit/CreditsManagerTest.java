/*
 * Robolectric tests of the credits manager against the stub credit server. Award and spend
 * requests set the local score from the server. Failed requests wait in the award and spend caches
 * until sendOfflineCredits replays them, and a reply that lacks a result code changes nothing.
 * Expectations are taken relative to the balance and cache sizes read at the start, so earlier
 * state does not matter.
 */
package com.mivinex.plugin.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivinex.plugin.credit.cache.AwardCreditsCache;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.SpendCreditsCache;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.model.vo.ScorePacket;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.CreditStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreditsManagerTest {

	@Test
	public void awardAndSpendSetTheLocalScoreFromTheServer() throws Exception {
		StubServer.start();
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		CreditsManager cm = CreditsManager.getInstance(a);
		// The first device identity element is the user key the stub keeps the balance under.
		String user = DeviceInfo.getDeviceIdentity(a)[0];
		int start = CreditStub.balance(user);
		cm.awardCredits(150);
		assertTrue(Idle.until(() -> cm.queryCredits() == start + 150));
		// After an award of 150 and a spend of 100, the score should stand 50 above the start.
		cm.spendCredits(100);
		assertTrue(Idle.until(() -> cm.queryCredits() == start + 50));
		// short: refused, nothing changes
		int spends = CreditStub.calls("spend.json");
		// Asking for start + 51 is one more than the balance of start + 50, so the server refuses
		// it.
		cm.spendCredits(start + 51);
		// The call count shows that the request arrived; settle then leaves time for its reply
		// before both balances are checked as unchanged.
		assertTrue(Idle.until(() -> CreditStub.calls("spend.json") > spends));
		Idle.settle();
		assertEquals(start + 50, cm.queryCredits());
		assertEquals(start + 50, CreditStub.balance(user));
	}

	@Test
	public void failedRequestsAreCachedAndSentOffline() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		CreditsManager cm = CreditsManager.getInstance(a);
		AwardCreditsCache awards = AwardCreditsCache.getInstance(a);
		SpendCreditsCache spends = SpendCreditsCache.getInstance(a);
		int na = awards.getAllItems().size(), ns = spends.getAllItems().size();
		StubServer.start();
		String user = DeviceInfo.getDeviceIdentity(a)[0];
		int start = CreditStub.balance(user);
		// The server is reached once to read the balance and then stopped, so the award and spend
		// below fail and are cached.
		StubServer.stop();
		try {
			cm.awardCredits(30);
			cm.spendCredits(10);
			assertTrue(Idle.until(() -> awards.getAllItems().size() == na + 1 && spends.getAllItems().size() == ns + 1));
			assertEquals(start, CreditStub.balance(user));
		} finally {
			// The server is restarted in finally so that the replay below can reach it.
			StubServer.start();
		}
		cm.sendOfflineCredits();
		assertTrue(Idle.until(() -> awards.getAllItems().size() == na && spends.getAllItems().size() == ns));
		// Replaying both cached requests nets 30 - 10 = 20 on the server.
		assertEquals(start + 20, CreditStub.balance(user));
	}

	@Test
	public void aSpendReplyWithoutAResultCodeKeepsTheScoreAndTheCachedSpend() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		CreditsManager cm = CreditsManager.getInstance(a);
		SpendCreditsCache spends = SpendCreditsCache.getInstance(a);
		LocalConfig cfg = LocalConfig.getInstance(a);
		// A spend packet of 10 is cached and the score is raised by 7 as a marker, so any change
		// made by the listener would show.
		JSONObject spend = new ScorePacket(a, 10, null).toJson();
		int n = spends.getAllItems().size(), score = cfg.getScore();
		spends.addItem(spend);
		assertTrue(Idle.until(() -> spends.getAllItems().size() == n + 1));
		cfg.setScore(score + 7);
		try {
			// The reply has only a MSG field, so the score must stay at the marker and the spend
			// must stay cached.
			new SpendResponseListener(cm, spend).onResponse(new JSONObject("{\"MSG\":\"busy\"}"));
			assertEquals(score + 7, cm.queryCredits());
			assertEquals(n + 1, spends.getAllItems().size());
		} finally {
			// Restores the cache and the score this test altered.
			spends.removeItem(spend);
			cfg.setScore(score);
		}
	}
}

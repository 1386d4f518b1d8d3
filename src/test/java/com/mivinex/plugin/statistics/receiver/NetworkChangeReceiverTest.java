/*
 * Checks that a connectivity broadcast makes NetworkChangeReceiver send the AgentCache records to
 * the server. The records stay cached when there is no active network or the server is stopped,
 * and leave the cache only once the server takes them. A broadcast that arrives while the
 * receiver's busy flag is set does not start a second send. waitFor is also used by
 * MivinexAgentTest.
 */
package com.mivinex.plugin.statistics.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mivinex.plugin.statistics.MivinexAgent;
import com.mivinex.plugin.statistics.common.AgentCache;
import com.mivinex.plugin.statistics.common.TaskExecutor;

import stubserver.StatisticsStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Polls up to 100 times, running the main looper and sleeping 50 ms each time, about 5 seconds
	 * in all. The final assertion fails if the condition still does not hold.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Idling delivers the broadcast; the wait then lasts until busy clears, meaning the send has
	 * finished.
	 */
	private void connectivityChange() throws InterruptedException {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !NetworkChangeReceiver.busy.get());
	}

	@Test
	public void recordsLeaveTheCacheOnlyWhenTheServerTakesThem() throws Exception {
		StubServer.start();
		// The server's records persist across tests, so counts are taken relative to this starting
		// size.
		int before = StatisticsStub.records().size();
		MivinexAgent.onResume(app);
		MivinexAgent.onPause(app);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the broadcast must leave the single record in the cache.
		shadowOf(cm).setActiveNetworkInfo(null);
		connectivityChange();
		shadowOf(cm).setActiveNetworkInfo(network);
		assertEquals(1, AgentCache.load(app).length());
		// With the server stopped, the send fails and the record must stay. The finally block
		// restarts the server for the steps that follow.
		StubServer.stop();
		try {
			connectivityChange();
			assertEquals(1, AgentCache.load(app).length());
		} finally {
			StubServer.start();
		}
		connectivityChange();
		assertEquals(0, AgentCache.load(app).length());
		List<JSONObject> records = StatisticsStub.records();
		assertEquals(before + 1, records.size());
		// onResume was called with the application itself, so the page is the application's class
		// name.
		assertEquals(app.getClass().getName(), records.get(before).getString("page"));
	}

	@Test
	public void broadcastWhileBusyFlushesOnce() throws Exception {
		StubServer.start();
		int before = StatisticsStub.records().size();
		// The gate task blocks TaskExecutor. The test relies on later tasks running only after it,
		// in order.
		CountDownLatch gate = new CountDownLatch(1);
		TaskExecutor.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		MivinexAgent.onResume(app);
		MivinexAgent.onPause(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// busy is already set at the broadcast, even though its send cannot run until the gate
		// opens.
		assertTrue(NetworkChangeReceiver.busy.get());
		// Queued behind the send, this adds a second record after the first has been taken.
		TaskExecutor.execute(() -> {
			MivinexAgent.onResume(app);
			MivinexAgent.onPause(app);
		});
		// This broadcast comes while busy is still set and must not queue another send.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		CountDownLatch drained = new CountDownLatch(1);
		// drained is queued last, so when its count reaches zero every earlier task has run.
		TaskExecutor.execute(drained::countDown);
		waitFor(() -> drained.getCount() == 0);
		assertFalse(NetworkChangeReceiver.busy.get());
		// Only the first record reached the server and the second stays cached, which shows the
		// send ran once.
		assertEquals(before + 1, StatisticsStub.records().size());
		assertEquals(1, AgentCache.load(app).length());
	}
}

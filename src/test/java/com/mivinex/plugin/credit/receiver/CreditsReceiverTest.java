/*
 * Robolectric tests of the credits receiver when a package is installed. Installing a package with
 * no download task does nothing. An install that matches the cached task sends a notice to
 * appDownRecord, starts the package's launcher activity and drops the task. With the server
 * stopped, the notice is cached offline and the task is kept, and a reply without a result code
 * leaves both the score and the task.
 */
package com.mivinex.plugin.credit.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivinex.plugin.credit.Idle;
import com.mivinex.plugin.credit.cache.DownloadTaskCache;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.cache.OfflineCache;
import com.mivinex.plugin.credit.model.vo.DownloadTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.CreditStub;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreditsReceiverTest {

	/**
	 * The package the download task is keyed by and the launcher activity is registered under.
	 */
	static final String PKG = "com.example.offerdemo";

	/**
	 * A minimal task with only the package and the id 9001 set.
	 */
	static DownloadTask task() {
		DownloadTask t = new DownloadTask();
		t.packageName = PKG;
		t.id = "9001";
		return t;
	}

	/** Robolectric registers the manifest's receivers by action alone, so the package: intent goes to that receiver directly. */
	static void added(Application app, String pkg) {
		// Calls onReceive directly on each registered CreditsReceiver, so the receiver runs on the
		// test thread.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof CreditsReceiver) {
				w.broadcastReceiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
			}
		}
	}

	@Test
	public void packageAddedNotifiesLaunchesAndForgetsTheTask() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication sa = shadowOf(app);
		// A main activity with a launcher filter lets the package manager resolve a launch intent
		// for PKG, which the receiver is expected to start.
		ComponentName main = new ComponentName(PKG, PKG + ".Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		DownloadTaskCache tasks = DownloadTaskCache.getInstance(app);
		tasks.putTask(task());
		int notices = CreditStub.calls("appDownRecord.json");

		// For a package without a task, no notice is counted and no activity is started after
		// settle.
		added(app, "com.example.other");
		Idle.settle();
		assertEquals(notices, CreditStub.calls("appDownRecord.json"));
		assertNull(sa.getNextStartedActivity());

		added(app, PKG);
		// Once the task is dropped, the notice count has gone up by one and the launcher activity
		// has been started.
		assertTrue(Idle.until(() -> tasks.getTask(PKG) == null));
		assertEquals(notices + 1, CreditStub.calls("appDownRecord.json"));
		assertEquals(main, sa.getNextStartedActivity().getComponent());

		// the server out of reach: the notice waits in the offline cache, the task stays
		OfflineCache offline = OfflineCache.getInstance(app);
		int n = offline.getAllItems().size();
		tasks.putTask(task());
		StubServer.stop();
		try {
			added(app, PKG);
			assertTrue(Idle.until(() -> offline.getAllItems().size() == n + 1));
			// The new notice is appended at index n, and its DATA object names the package.
			JSONObject notice = offline.getAllItems().get(n);
			assertEquals(PKG, notice.getJSONObject("DATA").getString("PKG"));
			assertNotNull(tasks.getTask(PKG));
			// The test removes what it added, so the caches are left as they were found.
			offline.removeItem(notice);
			tasks.removeTask(PKG);
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void aNoticeReplyWithoutAResultCodeKeepsTheScoreAndTheTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadTaskCache tasks = DownloadTaskCache.getInstance(app);
		LocalConfig cfg = LocalConfig.getInstance(app);
		int score = cfg.getScore();
		tasks.putTask(task());
		cfg.setScore(score + 7);
		CreditsReceiver receiver = new CreditsReceiver();
		// The listener is handed this receiver without any onReceive call, so the receiver's
		// context field is set by hand.
		receiver.context = app;
		try {
			// A reply with only MSG must leave the raised score and the task in place.
			new NotifyResponseListener(receiver, tasks, PKG).onResponse(new JSONObject("{\"MSG\":\"busy\"}"));
			assertEquals(score + 7, cfg.getScore());
			assertNotNull(tasks.getTask(PKG));
		} finally {
			// Restores the task cache and the score.
			tasks.removeTask(PKG);
			cfg.setScore(score);
		}
	}
}

/*
 * Robolectric test that drives an offer download from the wall web view's JavaScript bridge
 * through DownloadTaskService to the install prompt. The bridge binds the service and starts it
 * with the task. The test hands that start intent to a service it controls, then checks the
 * install intent, the file's MD5, the notification and the page refresh. The same intent is then
 * run again with the server stopped to check the failure path.
 */
package com.mivinex.plugin.credit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivinex.plugin.credit.Idle;
import com.mivinex.plugin.credit.util.StoragePaths;
import com.mivinex.plugin.credit.cache.DownloadTaskCache;
import com.mivinex.plugin.credit.model.vo.DownloadTask;
import com.mivinex.plugin.credit.service.DownloadTaskService;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreditJsBridgeTest {

	/**
	 * Title of the latest notification, or an empty string when there is none, so Idle.until can
	 * poll it.
	 */
	static String lastTitle(Context c) {
		java.util.List<Notification> all = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.isEmpty() ? "" : all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void pageDownloadRunsTheServiceToTheInstallPrompt() throws Exception {
		StubServer.start();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowApplication app = shadowOf(a.getApplication());
		WallWebView wv = new WallWebView(a);
		// WallWebView registers a CreditJsBridge under the name clientInterface.
		CreditJsBridge bridge = (CreditJsBridge) shadowOf(wv).getJavascriptInterface("clientInterface");
		ServiceController<DownloadTaskService> sc = Robolectric.buildService(DownloadTaskService.class).create();
		// The service is created but not started; its binder answers the web view's bindService.
		app.setComponentNameAndServiceForBindService(new ComponentName(a, DownloadTaskService.class), sc.get().onBind(null));
		JSONObject offer = new JSONObject(StubServer.data("offer.json"));
		// a download cut short before: the first 5000 bytes are there, the rest comes by Range
		File apk = new File(StoragePaths.downloadDir, "offer_demo.apk");
		apk.getParentFile().mkdirs();
		// Byte i holds i cut to 8 bits, so the pattern repeats every 256 bytes.
		byte[] head = new byte[5000];
		for (int i = 0; i < head.length; i++) {
			head[i] = (byte) i;
		}
		Files.write(apk.toPath(), head);

		// download binds the service, starts it with the task as a serializable extra, and caches
		// the task under its package.
		bridge.download(offer.toString());
		assertTrue(wv.serviceBound);
		Intent started = app.getNextStartedService();
		DownloadTask task = (DownloadTask) started.getSerializableExtra("task");
		assertEquals(offer.getString("URL"), task.url);
		// The task size of 20480 is taken from the offer data.
		assertEquals(20480, task.size);
		assertEquals("9001", DownloadTaskCache.getInstance(a).getTask("com.example.offerdemo").id);
		// Delivers the bridge's start intent to the controlled service with start id 1.
		sc.withIntent(started).startCommand(0, 1);
		assertTrue(Idle.until(() -> app.peekNextStartedActivity() != null));
		Intent install = app.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The MD5 of the whole file, printed as 32 hex digits with leading zeros, must equal the
		// offer's MD5, so the kept head and the downloaded rest together form the expected file.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()));
		assertEquals(offer.getString("MD5"), String.format("%032x", new BigInteger(1, md5)));
		assertEquals("示例应用 下载完成", lastTitle(a));
		// The page is refreshed through a javascript:toRefresh call.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("javascript:toRefresh("));
		// The service stops itself after the download.
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());

		// the server out of reach: the download fails
		apk.delete();
		StubServer.stop();
		try {
			// Start id 2 runs the same task again, and waiting for the failure title shows that
			// the attempt has ended.
			sc.withIntent(started).startCommand(0, 2);
			assertTrue(Idle.until(() -> lastTitle(a).equals("示例应用 下载失败")));
			// The failed download leaves no file behind and opens no install screen.
			assertFalse(apk.exists());
			assertNull(app.getNextStartedActivity());
		} finally {
			// The server is restarted and the service destroyed even when an assert fails.
			StubServer.start();
			sc.destroy();
		}
	}
}

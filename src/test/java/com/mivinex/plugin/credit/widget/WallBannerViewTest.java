/*
 * Checks that WallBannerView hides itself when DownloadAppCache holds no app, and shows the cached
 * offer's name, a text with its 100 and a download button once the parsed offer is added. The
 * button takes one of two paths. With no APK file in StoragePaths.downloadDir it starts a service
 * that carries a DownloadTask. With a file of the offer's fileLen already there it starts an
 * activity for that file and no service.
 */
package com.mivinex.plugin.credit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivinex.plugin.credit.util.StoragePaths;
import com.mivinex.plugin.credit.cache.DownloadAppCache;
import com.mivinex.plugin.credit.cache.DownloadAppInfoParser;
import com.mivinex.plugin.credit.model.vo.DownloadAppInfo;
import com.mivinex.plugin.credit.model.vo.DownloadTask;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WallBannerViewTest {

	@Test
	public void bannerShowsTheCachedAppWithItsDownloadButton() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowApplication app = shadowOf(a.getApplication());
		DownloadAppInfo info = DownloadAppInfoParser.parseDownloadAppInfo(new JSONObject(StubServer.data("offer.json")));
		DownloadAppCache cache = DownloadAppCache.getInstance(a);
		// Removing the package first means the first banner's GONE state does not depend on what
		// the cache held before the test.
		cache.removeApp(info.packageName);
		assertEquals(View.GONE, new WallBannerView(a).getVisibility());

		cache.addApp(info);
		// A new banner is built after addApp rather than reusing the first one, so it is created
		// with the app present in the cache.
		WallBannerView banner = new WallBannerView(a);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The test relies on the banner's child order: index 1 is the column of name and
		// description texts, and index 2 is the download button.
		LinearLayout texts = (LinearLayout) banner.getChildAt(1);
		assertEquals("示例应用", ((TextView) texts.getChildAt(0)).getText().toString());
		// The spaces around 100 keep a value such as 1000 from matching.
		assertTrue(((TextView) texts.getChildAt(1)).getText().toString().contains(" 100 "));
		Button download = (Button) banner.getChildAt(2);
		File apk = new File(StoragePaths.downloadDir, "offer_demo.apk");
		// With no file on disk, the first click must take the download path.
		apk.delete();
		download.performClick();
		// getNextStartedService pops the intent, so the later null check sees only what the second
		// click started.
		DownloadTask task = (DownloadTask) app.getNextStartedService().getSerializableExtra("task");
		assertEquals(info.downloadUrl, task.url);
		assertEquals("com.example.offerdemo", task.packageName);

		// the file is complete: the installer at once
		apk.getParentFile().mkdirs();
		// Zero bytes of exactly fileLen length: only the size has to match for the file to count
		// as complete.
		Files.write(apk.toPath(), new byte[info.fileLen]);
		try {
			download.performClick();
			Intent install = app.getNextStartedActivity();
			assertEquals(Uri.fromFile(apk), install.getData());
			// The first service intent was already taken, so null here means the second click
			// started no download.
			assertNull(app.getNextStartedService());
		} finally {
			apk.delete();
		}
	}
}

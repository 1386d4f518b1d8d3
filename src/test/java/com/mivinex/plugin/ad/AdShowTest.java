/*
 * Robolectric tests that run the ad SDK's display paths against the stub server: the push
 * notification and its tap, the plaque and full-screen dialogs, the rotating banner and its link
 * dialog, and the config and update broadcasts. Each test starts from the ads that seed() has
 * saved. It checks the results through notifications(), through the user log read by logs() as
 * "adid:type" pairs (0 on a showing and 1 after a tap in these tests), and through apkOpened().
 * The banner tests bind the view to a live service and destroy the banner in a finally block so
 * its rotation stops.
 */
package com.mivinex.plugin.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.db.AdDataDao;
import com.mivinex.plugin.ad.service.MivinexAdService;
import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.view.AdDialog;
import com.mivinex.plugin.ad.view.AdView;
import com.mivinex.plugin.ad.view.FullScreenAdDialog;
import com.mivinex.plugin.ad.view.MivinexAdView;
import com.mivinex.plugin.ad.view.WebAdDialog;
import com.mivinex.xinhaog.R;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdShowTest extends AdTestSupport {

	@Before
	public void seedAds() throws Exception {
		seed();
	}

	/**
	 * Depth-first search that returns v itself, or the first descendant of the given type in child
	 * order, or null when nothing matches; the loop's instanceof test keeps plain views from being
	 * cast.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the HTML last loaded into the banner's first child, or an empty string while the
	 * banner has no children, so waitFor can poll it before the first ad arrives.
	 */
	private static String body(MivinexAdView banner) {
		return banner.getChildCount() == 0 ? "" : shadowOf((WebView) banner.getChildAt(0)).getLastLoadData().data;
	}

	@Test
	public void pushAdNotificationTapDownloadsApkRecordsAndDropsTheAd() throws Exception {
		// Random mode is given this one drawable, and the small icon checked below is expected to
		// be exactly it.
		MivinexAdView.setNotifyIcon(MivinexAdView.NOTIFY_ICON_MODE_RANDOM, R.drawable.ic_push_1);
		MivinexAdView.loadPushAd(app); // adshow 0: none
		prefs("config_info").edit().putInt("adshow", 1).commit();
		// With adshow now 1, the same call posts the notification that the first call did not.
		MivinexAdView.loadPushAd(app);
		waitFor(() -> notifications().size() == 1);
		Notification n = notifications().get(0);
		assertEquals("推荐应用", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("点击下载安装", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(48, n.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
		assertEquals(R.drawable.ic_push_1, n.getSmallIcon().getResId());
		// Posting the notification alone records one showing of ad 102, with type 0.
		assertEquals(List.of("102:0"), logs());
		// Sending the content intent acts as the tap: it downloads app102.apk through to its
		// install screen, logs type 1 and removes the style 1 ad from the table.
		n.contentIntent.send();
		waitFor(() -> apkOpened("app102.apk"));
		assertEquals(List.of("102:0", "102:1"), logs());
		assertTrue(new AdDataDao(app).queryAdsByStyle(1).isEmpty());
		// Launched again as MainActivity does, with no push ad left: the ads are still fetched.
		MivinexAdView.prepare(app, true);
		MivinexAdView.loadPushAd(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The check passes if any scheduled alarm's saved intent carries the tag newsdelay.
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream()
				.anyMatch(a -> "newsdelay".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("tag"))));
	}

	@Test
	public void plaqueAndSelfClosingFullScreenDialogsRecordTheirShowing() throws Exception {
		// setup() takes the activity through to resumed, so dialogs can be shown in its window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MivinexAdView.loadPlaqueAd(activity);
		Dialog plaque = ShadowDialog.getLatestDialog();
		assertTrue(plaque instanceof AdDialog && plaque.isShowing());
		// Idling lets any work the dialog posted run before its close button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The first ImageButton in the dialog's view tree is its close button, and clicking it
		// must dismiss the dialog.
		find(plaque.getWindow().getDecorView(), ImageButton.class).performClick();
		assertFalse(plaque.isShowing());
		MivinexAdView.loadFullScreen(activity);
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full instanceof FullScreenAdDialog && full.isShowing());
		// There is one showing per dialog, in the order they were shown, and the plaque's close
		// adds no entry.
		assertEquals(List.of("103:0", "104:0"), logs());
		// Three seconds of looper time let the full-screen dialog dismiss itself without a click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(full.isShowing());
	}

	@Test
	public void bannerRotatesItsBodiesClosesAndOpensLinksInWebAdDialog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// bindTo makes the banner's bindService reach the service created here.
		bindTo(Robolectric.buildService(MivinexAdService.class).create().get());
		MivinexAdView banner = new MivinexAdView(activity, null);
		banner.loadAd();
		try {
			// Waiting for the first body and then the second shows that the banner rotates through
			// the ad's bodies.
			waitFor(() -> body(banner).contains("横幅一"));
			waitFor(() -> body(banner).contains("横幅二"));
			// Both bodies count as a single showing of ad 101.
			assertEquals(List.of("101:0"), logs());
			WebView ad = (WebView) banner.getChildAt(0);
			// Handing the web view client an apk link must open a WebAdDialog.
			shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://file.ads.example/apk/app101.apk");
			assertTrue(ShadowDialog.getLatestDialog() instanceof WebAdDialog && ShadowDialog.getLatestDialog().isShowing());
			// Reporting 100 percent progress finishes the page, after which the banner's second
			// child is its close control.
			shadowOf(ad).getWebChromeClient().onProgressChanged(ad, 100);
			banner.getChildAt(1).performClick();
			// Closing leaves the banner empty and clears the static adViewAttached flag.
			assertEquals(0, banner.getChildCount());
			assertFalse(MivinexAdView.adViewAttached);
		} finally {
			// destroy runs even when an assert fails, so the banner's rotation does not outlive
			// the test.
			banner.destroy();
		}
	}

	@Test
	public void configChangeToAdshow1ShowsThePushAd() throws Exception {
		prefs("config_info").edit().putInt("adshow", 1).commit();
		MivinexAdView.loadPushAd(app);
		// The push ad is shown once before the notifications are cleared, so the single
		// notification awaited after the broadcast must be a new one.
		waitFor(() -> notifications().size() == 1);
		app.getSystemService(android.app.NotificationManager.class).cancelAll();
		// Broadcasting the adshow action makes the SDK show the push ad again.
		app.sendBroadcast(new Intent(AdUtils.getAdShowAction(app)));
		waitFor(() -> notifications().size() == 1);
	}

	@Test
	public void updateBroadcastDownloadsTheApk() throws Exception {
		// An update broadcast that carries a url extra downloads that apk until its install screen
		// opens.
		app.sendBroadcast(new Intent(AdUtils.getUpdateAction(app)).putExtra("url", "http://file.ads.example/apk/app101.apk"));
		waitFor(() -> apkOpened("app101.apk"));
	}

	/**
	 * Builds an ad with the fixed id 7 and with only the end time and the ad data set.
	 */
	private static AdInfo ad(String endTime, String data) {
		AdInfo ad = new AdInfo();
		ad.setAdId(7);
		ad.setEndTime(endTime);
		ad.setAdData(data);
		return ad;
	}

	@Test
	public void dialogsOfAnAdNotToShowOrWithoutAnHtmlBodyCloseUnshown() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdInfo expired = ad("20000101", "[{\"body\":\"<html><body>x</body></html>\"}]");
		// Six cases: an expired ad and a null ad for each dialog type, then full-screen ads whose
		// data holds only a url, or a body that is not HTML.
		Dialog[] dialogs = { new AdDialog(activity, expired), new AdDialog(activity, null),
				new FullScreenAdDialog(activity, expired), new FullScreenAdDialog(activity, (AdInfo) null),
				new FullScreenAdDialog(activity, ad("20991231", "[{\"url\":\"http://file.ads.example/a.apk\"}]")),
				new FullScreenAdDialog(activity, ad("20991231", "[{\"body\":\"x\"}]")) };
		for (Dialog d : dialogs) {
			// Each dialog must have closed itself once the looper has run after show().
			d.show();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(d.isShowing());
		}
		// No dialog records a showing.
		assertEquals(List.of(), logs());
	}

	@Test
	public void adJsInterfaceIsAddedFromApi17Only() {
		// At the running SDK level, AdView registers its JavaScript interface under the name
		// "Adview".
		assertNotNull(shadowOf(new AdView(app)).getJavascriptInterface("Adview"));
		// Forcing SDK_INT to 16 for the second AdView shows that the interface is left out below
		// API 17.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			assertNull(shadowOf(new AdView(app)).getJavascriptInterface("Adview"));
		} finally {
			// SDK_INT is a static that later code in this sandbox also reads, so it is set back in
			// finally.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void bannerReloadStopsTheOldRotationAndDrawsAfterReattaching() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		bindTo(Robolectric.buildService(MivinexAdService.class).create().get());
		MivinexAdView banner = new MivinexAdView(activity, null);
		// Here the banner sits in the activity's content, so it can be detached and reattached
		// further down.
		activity.setContentView(banner);
		banner.loadAd();
		try {
			waitFor(() -> body(banner).contains("横幅二"));
			WebView ad = (WebView) banner.getChildAt(0);
			shadowOf(ad).getWebChromeClient().onProgressChanged(ad, 100);
			// The rotation thread is read by reflection so the test can wait for that exact thread
			// to end.
			Field f = MivinexAdView.class.getDeclaredField("rotationThread");
			f.setAccessible(true);
			Thread first = (Thread) f.get(banner);
			banner.onAdEvent(0); // the service saved new ads
			// A reload must stop the previous rotation thread.
			waitFor(() -> !first.isAlive());
			// The newest child must be a WebView other than the old one, and the count below
			// proves the old WebView was removed rather than kept.
			waitFor(() -> banner.getChildAt(banner.getChildCount() - 1) instanceof WebView
					&& banner.getChildAt(banner.getChildCount() - 1) != ad);
			int webViews = 0;
			for (int i = 0; i < banner.getChildCount(); i++) {
				webViews += banner.getChildAt(i) instanceof WebView ? 1 : 0;
			}
			assertEquals(1, webViews);
			// Replacing the content view detaches the banner, and setting it again reattaches it
			// before the ad is loaded once more.
			activity.setContentView(new View(activity));
			activity.setContentView(banner);
			banner.loadAd();
			waitFor(() -> find(banner, WebView.class) != null);
			WebView again = (WebView) find(banner, WebView.class);
			shadowOf(again).getWebChromeClient().onProgressChanged(again, 100);
			// Measuring, laying out and drawing at 320 by 50 on a bitmap checks that the
			// reattached banner draws without throwing.
			banner.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
			banner.layout(0, 0, 320, 50);
			banner.draw(new Canvas(Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888)));
		} finally {
			banner.destroy();
		}
	}
}

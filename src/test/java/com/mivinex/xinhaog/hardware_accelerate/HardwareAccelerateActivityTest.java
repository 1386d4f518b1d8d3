/*
 * Robolectric tests of HardwareAccelerateActivity against the credit service that Fixture starts
 * once for the class. Before each test the device gets a unique id, the credit SDK's singletons
 * are cleared and MainActivity is opened, so every balance starts at 0. Clicking the first-run
 * button shows the balance as a toast. Below 100 credits it opens the CreditDialog wall; at 100 it
 * spends them, stores state 1, starts AdWallOK and enables acceleration. The helpers poll the
 * service until awards and spending show up in queryCredits.
 */
package com.mivinex.xinhaog.hardware_accelerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivinex.plugin.credit.CreditsManager;
import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.plugin.credit.cache.LocalConfig;
import com.mivinex.plugin.credit.widget.CreditDialog;
import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.MainActivity;
import com.mivinex.xinhaog.R;

/**
 * The hardware acceleration screen behind the credit campaign: the offer wall while credits are
 * short, the spending of 100 credits that ends the campaign, the acceleration run with its finished
 * panel and countdown, and a device already accelerated.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareAccelerateActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null in a test that never calls open(). close() checks for that before tearing it
	 * down.
	 */
	private ActivityController<MainActivity> main;
	private ActivityController<HardwareAccelerateActivity> controller;

	@BeforeClass
	public static void server() throws Exception {
		Fixture.server();
	}

	@Before
	public void device() {
		ShadowLog.clear();
		// AdWallNotify.action is a static field that outlives a test. Clearing it keeps an action
		// handed back in an earlier test from firing on this test's resume.
		AdWallNotify.action = 0;
		// A device of this test alone: the credit service keeps one balance for each device, from 0.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The "86" prefix plus System.nanoTime() gives a new id each run, so the server sees a
		// device with no earned credits.
		shadowOf(tm).setDeviceId("86" + System.nanoTime());
		forgetCreditSingletons();
		// The first-run button checks the connection, and the tests need it online unless they
		// take it offline themselves.
		Fixture.network(app, ConnectivityManager.TYPE_MOBILE);
		// As the launcher does: the start screen first.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Fixture.idle();
	}

	@After
	public void close() {
		if (controller != null) {
			// Torn down in lifecycle order before MainActivity. The final idle drains callbacks
			// the teardown posts, before the singletons are cleared again.
			controller.pause().stop().destroy();
		}
		main.pause().stop().destroy();
		Fixture.idle();
		forgetCreditSingletons();
	}

	/**
	 * As in a fresh process: the credit SDK's singletons would otherwise keep the application (and
	 * so the device) of the test that made them, before this test and after it.
	 */
	private static void forgetCreditSingletons() {
		// ReflectionHelpers fails when no field of that name exists, so a renamed SDK field shows
		// up here as an error.
		ReflectionHelpers.setStaticField(CreditsManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(OffersManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(LocalConfig.class, "instance", null);
	}

	private HardwareAccelerateActivity open() throws Exception {
		// setup() takes the activity to resumed. The controller is kept because credits(), close()
		// and the lifecycle calls in the tests all use it.
		controller = Robolectric.buildActivity(HardwareAccelerateActivity.class).setup();
		settle();
		return controller.get();
	}

	/** Lets the credit service's replies in flight arrive. */
	private static void settle() throws InterruptedException {
		Fixture.pass(500);
	}

	/**
	 * Needs open() to have run first, since it takes its context from the controller.
	 */
	private CreditsManager credits() {
		return CreditsManager.getInstance(controller.get());
	}

	/** The test's own 100 credits, through the SDK as the program offers them. */
	private void award(final int points) throws Exception {
		// The award counts as done only when the balance equals the earlier balance plus the
		// points. For example, from 99 an award of 1 waits for 100, and the wait gives up after
		// 10000 ms.
		final int before = credits().queryCredits();
		credits().awardCredits(points);
		Fixture.waitFor("the award", 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return credits().queryCredits() == before + points;
			}
		});
	}

	private static boolean wallShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// False when the latest dialog was dismissed or is of another type. Callers dismiss the
		// old wall first, so that a later check only passes if a new wall appeared.
		return dialog instanceof CreditDialog && dialog.isShowing();
	}

	private Intent nextStarted(Activity activity, Class<?> type) {
		Intent intent;
		// Drains the started-activity queue. Intents for other classes, or with no component, are
		// dropped, so a later call never sees them. Null means none of the remaining starts
		// matched.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int adwall(Context context) {
		// The stored campaign state: 100 while the campaign runs and 1 once 100 credits are spent.
		return HardwareAccelerateActivity.getAdwallState(context);
	}

	/** Spent: the service's answer leaves 0. */
	private void waitForTheSpending() throws Exception {
		Fixture.waitFor("the spending", 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for exactly 0, so it succeeds only when the balance was 100 before the
				// click.
				return credits().queryCredits() == 0;
			}
		});
	}

	@Test
	public void shortOfCreditsTheWallShowsAndTheGateHolds() throws Exception {
		HardwareAccelerateActivity a = open();
		// The campaign runs (its start date is past): the first-run check, the button disabled.
		assertEquals(100, adwall(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyt_first).getVisibility());
		assertTrue(a.findViewById(R.id.btn_first).isShown());
		assertFalse(a.findViewById(R.id.btn_hardware_acclerate).isEnabled());
		assertNotNull(a.findViewById(R.id.v_first_movie).getAnimation());
		assertTrue(Fixture.logged("MobclickAgent", "onResume " + HardwareAccelerateActivity.class.getName()));
		assertEquals(0, credits().queryCredits());

		// Offline: it asks for a connection.
		Fixture.network(app, -1);
		// Offline, the click shows the connection toast and opens no wall.
		a.findViewById(R.id.btn_first).performClick();
		assertEquals("请检查wifi是否正常连接", ShadowToast.getTextOfLatestToast());
		assertFalse(wallShown());

		Fixture.network(app, ConnectivityManager.TYPE_MOBILE);
		a.findViewById(R.id.btn_first).performClick();
		assertEquals("当前积分:0", ShadowToast.getTextOfLatestToast());
		assertTrue("the offer wall is not shown", wallShown());
		// Waiting here lets any spending request finish, so the balance of 0 below shows that
		// nothing was deducted.
		settle();
		// The gate holds: nothing spent, nothing earned, the campaign goes on.
		assertEquals(0, credits().queryCredits());
		assertEquals(100, adwall(a));
		assertFalse(a.findViewById(R.id.btn_hardware_acclerate).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyt_first).getVisibility());
		// The start screen's red dot stays shown while the campaign state is 100.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.iv_red_dot).getVisibility());

		// 99 are not enough either.
		award(99);
		a.findViewById(R.id.btn_first).performClick();
		assertEquals("当前积分:99", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(99, credits().queryCredits());
		assertEquals(100, adwall(a));

		controller.pause();
		assertTrue(Fixture.logged("MobclickAgent", "onPause " + HardwareAccelerateActivity.class.getName()));

		// Opened again, still short: the gate holds there too, until 100 credits are spent.
		controller.stop().destroy();
		a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyt_first).getVisibility());
		assertFalse(a.findViewById(R.id.btn_hardware_acclerate).isEnabled());
		award(1);
		a.findViewById(R.id.btn_first).performClick();
		waitForTheSpending();
		assertTrue(a.findViewById(R.id.btn_hardware_acclerate).isEnabled());
	}

	@Test
	public void hundredCreditsAreSpentThenAccelerationRunsToTheEnd() throws Exception {
		final HardwareAccelerateActivity a = open();
		award(100);
		a.findViewById(R.id.btn_first).performClick();
		assertEquals("当前积分:100", ShadowToast.getTextOfLatestToast());
		waitForTheSpending();
		// The campaign ends for good, its notice opens and the start screen's red dot goes.
		assertEquals(1, adwall(a));
		// After spending, the activity's own action state reads 200, beside the stored state of 1.
		assertEquals(200, a.getAdActionState());
		assertNotNull("AdWallOK was not opened", nextStarted(a, AdWallOK.class));
		assertEquals(View.INVISIBLE, main.get().findViewById(R.id.iv_red_dot).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.llyt_first).getVisibility());
		final Button button = (Button) a.findViewById(R.id.btn_hardware_acclerate);
		assertTrue(button.isShown());
		assertTrue(button.isEnabled());
		assertEquals("硬件加速", button.getText().toString());

		// The acceleration.
		button.performClick();
		assertFalse(button.isEnabled());
		assertEquals("正在加速...", button.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.iv_robot).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_program).getVisibility());
		final View finished = a.findViewById(R.id.rlyt_finish_hardware);
		// The run is not driven by the looper clock alone. The loop sleeps in real time and idles
		// the main looper until the finished panel shows, up to 60 s, and checks on each pass that
		// the button stays disabled.
		long end = System.currentTimeMillis() + 60000;
		while (finished.getVisibility() != View.VISIBLE) {
			assertTrue("the acceleration did not end", System.currentTimeMillis() < end);
			assertFalse("a second run could start", button.isEnabled());
			Thread.sleep(20);
			Fixture.idle();
		}
		assertEquals("Getting 3G module info\nChecking 3G drive info\nLoading 3G driver\nOptimizing 3G settings\n"
				+ "Accelerating 3G module\nComplete...", text(a, R.id.tv_program));
		assertEquals("100%\n100%\n100%\n100%\n100%\n", text(a, R.id.tv_percent));
		assertEquals(1, HardwareAccelerateActivity.getHardwareState(a));
		// The acceleration writes 0 to the "open" column of xinhaog_enhance.
		assertEquals(0, Fixture.dbInt(a, "xinhaog_enhance", "open"));
		assertEquals(View.GONE, a.findViewById(R.id.llyt_hardware).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llyt_finish_hardware_s).getVisibility());
		assertTrue(button.isEnabled());
		assertEquals("已加速", button.getText().toString());

		// The countdown, 3 to 0 a second apart; at 0 it returns to the start screen.
		assertEquals("3秒", text(a, R.id.tv_s_time));
		for (String left : new String[] { "2秒", "1秒" }) {
			// Each idleFor moves the main looper's clock on by one second, which is one tick of
			// the countdown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(left, text(a, R.id.tv_s_time));
			assertEquals(null, nextStarted(a, MainActivity.class));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0秒", text(a, R.id.tv_s_time));
		assertNotNull("the countdown did not return to MainActivity", nextStarted(a, MainActivity.class));
		// Three more seconds start nothing further, so the countdown does not return to
		// MainActivity a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(null, nextStarted(a, MainActivity.class));

		// Opened again: already accelerated.
		controller.pause().stop().destroy();
		// The stored hardware state is read on opening: the finished panel shows, but the
		// countdown panel stays invisible.
		HardwareAccelerateActivity again = open();
		assertEquals(View.VISIBLE, again.findViewById(R.id.rlyt_finish_hardware).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.llyt_finish_hardware_s).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.llyt_first).getVisibility());
		Button done = (Button) again.findViewById(R.id.btn_hardware_acclerate);
		assertEquals("已加速", done.getText().toString());
		// An accelerated device gets a toast and the finished panel stays put. No new run starts.
		done.performClick();
		assertEquals("已加速成功，无需重新加速", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, again.findViewById(R.id.rlyt_finish_hardware).getVisibility());
	}

	@Test
	public void adWallNotifyHandsItsActionBackToTheScreen() throws Exception {
		// The campaign came back (WifiRecordService does this a while after it ended): action 100.
		HardwareAccelerateActivity.saveAdwallState(app, 100);
		app.getSharedPreferences("ad_action", Context.MODE_PRIVATE).edit().putInt("state", 100).commit();
		HardwareAccelerateActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlyt_adwall).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.rlyt_msg2).getVisibility());
		assertTrue(a.findViewById(R.id.btn_100).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.llyt_first).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_hardware_acclerate).getVisibility());
		Intent notify = nextStarted(a, AdWallNotify.class);
		assertNotNull("AdWallNotify was not opened", notify);

		// Its button hands back action 100; short of credits, the screen shows the wall.
		ActivityController<AdWallNotify> notice = Robolectric.buildActivity(AdWallNotify.class, notify).setup();
		// The screen is paused while the notice is on top, as it would be on a device.
		controller.pause();
		notice.get().findViewById(R.id.btn_100).performClick();
		assertTrue(notice.get().isFinishing());
		notice.pause().stop().destroy();
		// The assertions after resume show that resuming reads the handed-back action, resets it
		// to 0 and acts on it.
		controller.resume();
		assertEquals(0, AdWallNotify.action);
		assertEquals("当前积分:0", ShadowToast.getTextOfLatestToast());
		assertTrue("the offer wall is not shown", wallShown());
		settle();
		assertEquals(100, adwall(a));

		// The screen's own button does the same.
		ShadowDialog.getLatestDialog().dismiss();
		a.findViewById(R.id.btn_100).performClick();
		assertEquals("当前积分:0", ShadowToast.getTextOfLatestToast());
		assertTrue(wallShown());
		ShadowDialog.getLatestDialog().dismiss();

		// With 100 credits, action 100 ends the campaign: the earning panel goes, the button comes.
		award(100);
		// This time the notice is built without an intent; its button still hands back action 100.
		notice = Robolectric.buildActivity(AdWallNotify.class).setup();
		controller.pause();
		notice.get().findViewById(R.id.btn_100).performClick();
		notice.pause().stop().destroy();
		controller.resume();
		// With 100 credits the same action spends them instead of showing the wall.
		assertEquals("当前积分:100", ShadowToast.getTextOfLatestToast());
		waitForTheSpending();
		assertEquals(1, adwall(a));
		assertEquals(View.GONE, a.findViewById(R.id.rlyt_adwall).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rlyt_action).getVisibility());
		assertTrue(a.findViewById(R.id.btn_hardware_acclerate).isShown());
		assertTrue(a.findViewById(R.id.btn_hardware_acclerate).isEnabled());
		assertNotNull("AdWallOK was not opened", nextStarted(a, AdWallOK.class));
	}
}

package com.mivinex.xinhaog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivinex.xinhaog.flow_monitor.FlowMonitorActivity;
import com.mivinex.xinhaog.flow_monitor.GprsRecordService;
import com.mivinex.xinhaog.flow_monitor.WifiRecordService;
import com.mivinex.xinhaog.hardware_accelerate.HardwareAccelerateActivity;

/**
 * The start screen: the signal percentage (digits and dial), signal enhance on and off, the
 * signal-strength listener, its buttons, and the Umeng calls it makes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String TABLE = "xinhaog_enhance";
	private static final String[] TITLES = { "正在初始化应用程序...", "无线模块的校准...", "Starting radio module...",
			"Starting optimization...", "Choosing best station...", "Checking Network connection...", "您已获得更好的链接！" };

	@BeforeClass
	public static void server() throws Exception {
		Fixture.server();
	}

	@Before
	public void reset() {
		ShadowLog.clear();
		// The screen keeps the last signal reading and the last enhance in static fields.
		ReflectionHelpers.setStaticField(MainActivity.class, "aus", 0);
		ReflectionHelpers.setStaticField(MainActivity.class, "old_aus", 0);
		ReflectionHelpers.setStaticField(MainActivity.class, "lastEnhance", 0);
		GprsRecordService.hadStartGprs = false;
		WifiRecordService.hadStartWifi = false;
	}

	private static float degree(View v) {
		return ReflectionHelpers.<Float>getField(v, "mDegree");
	}

	private static float start(View v) {
		return ReflectionHelpers.<Float>getField(v, "startDegree");
	}

	private static int color(View v) {
		return ReflectionHelpers.<Integer>getField(v, "mColor");
	}

	/** The digit that an ImageView of the percentage shows: the cell of ic_number it holds. */
	private static int digit(MainActivity activity, int id) {
		Bitmap[] cells = ReflectionHelpers.getField(activity, "bmpNumbers");
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == shown) {
				return i;
			}
		}
		return -1;
	}

	private static void assertPercentShown(MainActivity activity, int percent) {
		assertEquals(percent / 10, digit(activity, R.id.iv_number_first));
		assertEquals(percent % 10, digit(activity, R.id.iv_number_second));
	}

	private static Callable<Boolean> sweepReached(final View arc, final float degrees) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Math.abs(degree(arc) - degrees) < 0.01f;
			}
		};
	}

	@Test
	public void startShowsTheSignalPercentageComputedOnTheFirstRun() throws Exception {
		Fixture.network(org.robolectric.RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_MOBILE);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		Fixture.idle();

		// First run: no stored reading yet, so the level-0 band (no signal listener reading) is drawn.
		int normal = Fixture.dbInt(activity, TABLE, "normal");
		assertTrue("normal " + normal, normal >= 10 && normal <= 15);
		assertEquals(0, Fixture.dbInt(activity, TABLE, "enhance"));
		assertEquals(0, Fixture.dbInt(activity, TABLE, "auslevel"));
		assertPercentShown(activity, normal);
		Bitmap strip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_number);
		Bitmap first = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_number_first)).getDrawable())
				.getBitmap();
		assertEquals(strip.getWidth() / 10, first.getWidth());
		assertEquals(strip.getHeight(), first.getHeight());

		// The dial: the normal arc sweeps from twelve o'clock to normal% of the circle; no enhance arc.
		View normalArc = activity.findViewById(R.id.defilate_normal);
		View enhanceArc = activity.findViewById(R.id.defilate_enhance);
		Fixture.waitFor("the normal arc", 5000, sweepReached(normalArc, normal * 360 / 100));
		assertEquals(-90f, start(normalArc), 0.001f);
		assertEquals(Color.parseColor("#55F15C"), color(normalArc));
		assertEquals(0f, degree(enhanceArc), 0.001f);
		final TextView enhance = (TextView) activity.findViewById(R.id.tv_enhance);
		Fixture.waitFor("the enhance button enabled", 3000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return enhance.isClickable();
			}
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llyt_current_signal).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.llyt_enhance_state).getVisibility());
		// The campaign has not been decided yet and its start date is past: the red dot shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_red_dot).getVisibility());

		// Mobile data on: the mobile record service is started.
		List<String> services = Fixture.startedServices(activity);
		assertTrue(services.toString(),
				services.contains(GprsRecordService.startAction + " " + activity.getPackageName()));
		assertFalse(services.toString(),
				services.contains(WifiRecordService.startAction + " " + activity.getPackageName()));

		// Umeng: the update check on create, the analytics on resume.
		assertTrue(Fixture.logs("UmengUpdateAgent").toString(),
				Fixture.logged("UmengUpdateAgent", "update com.mivinex.xinhaog"));
		assertTrue(Fixture.logged("MobclickAgent", "onResume " + MainActivity.class.getName()));

		// The help button opens Umeng's feedback.
		activity.findViewById(R.id.iv_help).performClick();
		assertTrue(Fixture.logged("FeedbackAgent", "startFeedbackActivity " + MainActivity.class.getName()));

		// The two other buttons open their screens.
		activity.findViewById(R.id.tv_hardware).performClick();
		assertEquals(HardwareAccelerateActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.tv_flow).performClick();
		assertEquals(FlowMonitorActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		controller.pause();
		assertTrue(Fixture.logged("MobclickAgent", "onPause " + MainActivity.class.getName()));
		controller.stop().destroy();
	}

	@Test
	public void enhanceOnRunsItsProgressAndOffShrinksTheArc() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		final View enhanceArc = activity.findViewById(R.id.defilate_enhance);
		final View normalArc = activity.findViewById(R.id.defilate_normal);
		final TextView button = (TextView) activity.findViewById(R.id.tv_enhance);
		final TextView state = (TextView) activity.findViewById(R.id.tv_enhance_state);
		final View current = activity.findViewById(R.id.llyt_current_signal);
		// Let the first drawing end (its thread enables the button when it is done).
		Fixture.waitFor("the first drawing", 5000,
				sweepReached(normalArc, Fixture.dbInt(activity, TABLE, "normal") * 360 / 100));
		Fixture.pass(300);
		assertTrue(button.isClickable());
		assertEquals(0, Fixture.dbInt(activity, TABLE, "open"));

		// On: the progress panel replaces the digits and the button is disabled.
		button.performClick();
		assertFalse(button.isClickable());
		assertEquals(View.GONE, current.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llyt_enhance_state).getVisibility());

		// Follow the run: each progress text in turn, with open as stored when that text first shows.
		List<String> seen = new ArrayList<String>();
		List<Integer> openAt = new ArrayList<Integer>();
		List<Integer> enhanceAt = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (current.getVisibility() != View.VISIBLE) {
			assertTrue("the run did not end", System.currentTimeMillis() < end);
			Fixture.idle();
			String text = state.getText().toString();
			if (text.length() > 0 && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))) {
				seen.add(text);
				openAt.add(Fixture.dbInt(activity, TABLE, "open"));
				enhanceAt.add(Fixture.dbInt(activity, TABLE, "enhance"));
			}
			if (current.getVisibility() != View.VISIBLE) {
				assertFalse("the button is enabled during the run", button.isClickable());
			}
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(TITLES), seen);
		// Halfway (51%): open and enhance are written; before it neither is.
		assertEquals(Arrays.asList(0, 0, 0, 0, 1, 1, 1), openAt);
		assertEquals(Arrays.asList(0, 0, 0, 0), enhanceAt.subList(0, 4));
		// The progress bar ran to its full width.
		Bitmap bar = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_progress_blue)).getDrawable())
				.getBitmap();
		assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_progress_blue).getWidth(),
				bar.getWidth());

		final int normal = Fixture.dbInt(activity, TABLE, "normal");
		final int enhance = Fixture.dbInt(activity, TABLE, "enhance");
		assertTrue("normal " + normal, normal >= 10 && normal <= 15);
		assertTrue("enhance " + enhance, enhance >= 15 && enhance <= 20);
		assertEquals(enhance, (int) enhanceAt.get(4));

		// The arcs are redrawn: normal, then enhance on top of it; the button comes back at the end.
		Fixture.waitFor("the enhance arc and the button", 5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return button.isClickable() && Math.abs(degree(enhanceArc) - enhance * 360 / 100) < 0.01f;
			}
		});
		assertEquals(normal * 360 / 100, degree(normalArc), 0.01f);
		assertEquals(normal * 360 / 100 - 90, start(enhanceArc), 0.001f);
		assertEquals(Color.parseColor("#EE7204"), color(enhanceArc));
		assertPercentShown(activity, normal + enhance);

		// Off: enhance is zeroed and its arc shrinks back to nothing.
		final float full = degree(enhanceArc);
		button.performClick();
		assertEquals(0, Fixture.dbInt(activity, TABLE, "open"));
		assertEquals(0, Fixture.dbInt(activity, TABLE, "enhance"));
		assertPercentShown(activity, normal);
		List<Float> sweeps = new ArrayList<Float>();
		end = System.currentTimeMillis() + 5000;
		while (degree(enhanceArc) > 0.01f) {
			assertTrue("the arc did not shrink", System.currentTimeMillis() < end);
			sweeps.add(degree(enhanceArc));
			Fixture.idle();
			Thread.sleep(20);
		}
		for (int i = 1; i < sweeps.size(); i++) {
			assertTrue("grew: " + sweeps, sweeps.get(i) <= sweeps.get(i - 1));
		}
		boolean between = false;
		for (float s : sweeps) {
			between |= s > 0.01f && s < full - 0.01f;
		}
		assertTrue("no step between full and nothing: " + sweeps, between);
		assertEquals(Color.parseColor("#fd5144"), color(enhanceArc));
		assertEquals(normal * 360 / 100, degree(normalArc), 0.01f);
		controller.pause().stop().destroy();
	}

	private static SignalStrength gsm(int rssi) {
		List<CellSignalStrength> cells = new ArrayList<CellSignalStrength>();
		cells.add(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build());
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(cells).build();
	}

	@Test
	public void aSignalReadingChangesTheLevelOfTheNextRecompute() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Fixture.idle();
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		// -51 dBm on GSM is asu 31: level 5, the 64..75 band.
		shadowOf(tm).setSignalStrength(gsm(-51));
		Fixture.idle();
		MainActivity.updateSignal(activity, false);
		assertEquals(31, Fixture.dbInt(activity, TABLE, "auslevel"));
		int normal = Fixture.dbInt(activity, TABLE, "normal");
		assertTrue("normal " + normal, normal >= 64 && normal <= 75);

		// -89 dBm is asu 12: level 2, the 28..39 band.
		shadowOf(tm).setSignalStrength(gsm(-89));
		Fixture.idle();
		MainActivity.updateSignal(activity, false);
		assertEquals(12, Fixture.dbInt(activity, TABLE, "auslevel"));
		normal = Fixture.dbInt(activity, TABLE, "normal");
		assertTrue("normal " + normal, normal >= 28 && normal <= 39);

		// While the screen is paused it does not listen: a new reading leaves the level as it was.
		controller.pause();
		shadowOf(tm).setSignalStrength(gsm(-51));
		Fixture.idle();
		MainActivity.updateSignal(activity, true);
		assertEquals(12, Fixture.dbInt(activity, TABLE, "auslevel"));
		normal = Fixture.dbInt(activity, TABLE, "normal");
		assertTrue("normal " + normal, normal >= 28 && normal <= 39);
		controller.stop().destroy();
	}
}

/*
 * Drives SettingActivity under Robolectric through each of its rows. Each test opens a row's
 * dialog with dialogOf and fills its edt_flow field. It then checks the toast, whether the dialog
 * stayed open, the row text and the gprs_set column in the database. The dialogs share one layout
 * with edt_flow, btn_confirm and btn_cancle. Two toggles write the autooff and notify columns and
 * clear a GprsRecordService flag or post and cancel notification 11. The weekly notification is
 * closed before each activity is built, so none is left over from an earlier test.
 */
package com.mivinex.xinhaog.flow_monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivinex.xinhaog.Fixture;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

/** The settings screen: its four dialogs with their refusals, and its two switches. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<SettingActivity> controller;
	private SettingActivity activity;

	@Before
	public void open() {
		ShadowLog.clear();
		// The weekly notification is closed before the activity is built, so the notify switch
		// starts from off in every test.
		WeekNotification.close();
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
		activity = controller.get();
		Fixture.idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the dialog of a row and returns it. */
	private Dialog dialogOf(int row) {
		activity.findViewById(row).performClick();
		Fixture.idle();
		// The newest dialog is taken as the one the click opened. dialogOf asserts that it is
		// showing, so a row that only shows a toast fails here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Types into the dialog's field and confirms. */
	private void enter(Dialog dialog, String input) {
		((EditText) dialog.findViewById(R.id.edt_flow)).setText(input);
		dialog.findViewById(R.id.btn_confirm).performClick();
		Fixture.idle();
	}

	/** Types into the dialog's field key by key, as the keyboard does, and confirms. */
	private void type(Dialog dialog, String keys) {
		EditText field = (EditText) dialog.findViewById(R.id.edt_flow);
		// The virtual keyboard map turns each character into key down and key up events. The field
		// then handles typed input as it would from the keyboard, including its input filters.
		for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray())) {
			field.dispatchKeyEvent(event);
		}
		dialog.findViewById(R.id.btn_confirm).performClick();
		Fixture.idle();
	}

	private void today(long bytes) {
		DatabaseAdapter db = new DatabaseAdapter(app);
		// Stored with a base of 0 on today's date, so the screen counts these bytes as today's.
		db.updateTodayGprs("today_gprs", Tools.getMonth(), Tools.getDay(), bytes, 0);
		db.close();
	}

	@Test
	public void startsFromTheDefaults() {
		assertEquals("未设置", text(R.id.tv_month_flow_data));
		assertEquals("0.00MB", text(R.id.tv_month_used_data));
		assertEquals("1", text(R.id.tv_settlement_day_data));
		assertEquals("未设置", text(R.id.tv_flow_warning_data));
		// The 85% warning is already in the database, although the row reads as unset while there
		// is no plan.
		assertEquals(85, Fixture.dbInt(app, "gprs_set", "flowwarning"));
		assertTrue(Fixture.logged("MobclickAgent", "onResume " + SettingActivity.class.getName()));
		activity.findViewById(R.id.iv_back).performClick();
		assertTrue(activity.isFinishing());
		controller.pause();
		assertTrue(Fixture.logged("MobclickAgent", "onPause " + SettingActivity.class.getName()));
	}

	@Test
	public void monthlyTotal() {
		Dialog dialog = dialogOf(R.id.rlyt_month_flow);
		// The hint shows the stored total with two decimals, here 0.00 before any plan.
		assertEquals("0.00", ((EditText) dialog.findViewById(R.id.edt_flow)).getHint().toString());
		// Empty input is refused and the dialog stays.
		enter(dialog, "");
		assertEquals("输入不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "totalsize"), 0.0);

		enter(dialog, "1024");
		assertFalse(dialog.isShowing());
		assertEquals("1024.00MB", text(R.id.tv_month_flow_data));
		// A plan makes the stored 85% warning visible on its row.
		assertEquals("85%", text(R.id.tv_flow_warning_data));
		assertEquals(1024.0, Fixture.dbDouble(app, "gprs_set", "totalsize"), 0.0);

		// Above the maximum: cut to it.
		dialog = dialogOf(R.id.rlyt_month_flow);
		assertEquals("1024.00", ((EditText) dialog.findViewById(R.id.edt_flow)).getHint().toString());
		// 123456 is above 99999.99. It is stored and shown as 99999.99, with a toast.
		enter(dialog, "123456");
		assertEquals("最大有效值为99999.99！", ShadowToast.getTextOfLatestToast());
		assertEquals("99999.99MB", text(R.id.tv_month_flow_data));
		assertEquals(99999.99, Fixture.dbDouble(app, "gprs_set", "totalsize"), 0.0);

		// Decimals, typed as the keyboard does.
		type(dialogOf(R.id.rlyt_month_flow), "1536.5");
		assertEquals("1536.50MB", text(R.id.tv_month_flow_data));

		// Zero: no plan.
		enter(dialogOf(R.id.rlyt_month_flow), "0");
		assertEquals("未设置", text(R.id.tv_month_flow_data));
		assertEquals("未设置", text(R.id.tv_flow_warning_data));
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "totalsize"), 0.0);

		// Cancel leaves everything as it was.
		dialog = dialogOf(R.id.rlyt_month_flow);
		((EditText) dialog.findViewById(R.id.edt_flow)).setText("50");
		dialog.findViewById(R.id.btn_cancle).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "totalsize"), 0.0);
	}

	@Test
	public void calibrationLeavesTodayOutOfTheStoredFigure() {
		today(52428800);
		// Pausing and resuming makes the screen read the newly written today bytes.
		controller.pause().resume();
		assertEquals("50.00MB", text(R.id.tv_month_used_data));
		Dialog dialog = dialogOf(R.id.rlyt_month_used);
		enter(dialog, "");
		assertEquals("输入不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		enter(dialog, "500");
		assertFalse(dialog.isShowing());
		assertEquals("500.00MB", text(R.id.tv_month_used_data));
		// 500 MB entered, 50 MB of them today: 450 stored; the screen adds today back.
		assertEquals(450.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0001);
		controller.pause().resume();
		assertEquals("500.00MB", text(R.id.tv_month_used_data));

		// 100000 is above 99999.99 and is cut to it.
		enter(dialogOf(R.id.rlyt_month_used), "100000");
		assertEquals("最大有效值为99999.99！", ShadowToast.getTextOfLatestToast());
		assertEquals("99999.99MB", text(R.id.tv_month_used_data));
	}

	@Test
	public void malformedAmountsAreRefused() {
		Dialog dialog = dialogOf(R.id.rlyt_month_flow);
		// A lone point is refused by both amount dialogs. Neither column changes.
		enter(dialog, ".");
		assertEquals("输入有误，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog = dialogOf(R.id.rlyt_month_used);
		enter(dialog, ".");
		assertEquals("输入有误，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "totalsize"), 0.0);
		assertEquals(0.0, Fixture.dbDouble(app, "gprs_set", "usedsize"), 0.0);
	}

	@Test
	public void billingDay() {
		Dialog dialog = dialogOf(R.id.rlyt_settlement_day);
		assertEquals("1", ((EditText) dialog.findViewById(R.id.edt_flow)).getHint().toString());
		enter(dialog, "");
		assertEquals("输入不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
		// Each refusal only shows a toast. The dialog stays open and the stored day stays 1, until
		// 15 is confirmed.
		enter(dialog, "32");
		assertEquals("最大有效值为31", ShadowToast.getTextOfLatestToast());
		enter(dialog, "0");
		assertEquals("最小有效值为1", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(1, Fixture.dbInt(app, "gprs_set", "endday"));

		enter(dialog, "15");
		assertFalse(dialog.isShowing());
		assertEquals("15", text(R.id.tv_settlement_day_data));
		assertEquals(15, Fixture.dbInt(app, "gprs_set", "endday"));
		assertEquals("结算日变更，请校准已用流量！", ShadowToast.getTextOfLatestToast());

		// The reminder offers the calibration at once.
		AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(reminder).getTitle().toString());
		assertEquals("您已更改了结算日期，请立即校准本月已用流量。", shadowOf(reminder).getMessage().toString());
		// The positive button opens the used-amount dialog. Its hint is 0.00 because nothing has
		// been used.
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		Dialog calibration = ShadowDialog.getLatestDialog();
		assertTrue(calibration.isShowing());
		assertNotNull(calibration.findViewById(R.id.edt_flow));
		assertEquals("0.00", ((EditText) calibration.findViewById(R.id.edt_flow)).getHint().toString());
	}

	@Test
	public void warningNeedsAPlanAndFollowsTheBar() {
		// With no plan, the row shows a toast and opens no dialog.
		activity.findViewById(R.id.rlyt_flow_warning).performClick();
		assertEquals("请先设置包月流量", ShadowToast.getTextOfLatestToast());

		enter(dialogOf(R.id.rlyt_month_flow), "1024");
		Dialog dialog = dialogOf(R.id.rlyt_flow_warning);
		TextView info = (TextView) dialog.findViewById(R.id.tv_flow_warning);
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.sekBar_flow_warning);
		assertEquals("85%(870.40MB)", info.getText().toString());
		// The bar runs from 0 to 50 and maps to 50% to 100%, so 85% is progress 35. Its MB figure
		// is 1024 × 0.85 = 870.40.
		assertEquals(35, bar.getProgress());
		assertEquals(50, bar.getMax());
		bar.setProgress(40);
		// Progress 40 is 90%, and 1024 × 0.90 = 921.60.
		assertEquals("90%(921.60MB)", info.getText().toString());

		// The flag is set beforehand so that the confirm can be seen clearing it.
		GprsRecordService.hadFlowWarning = true;
		dialog.findViewById(R.id.btn_confirm).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(90, Fixture.dbInt(app, "gprs_set", "flowwarning"));
		assertEquals("90%", text(R.id.tv_flow_warning_data));
		// The record service checks the new warning again.
		assertFalse(GprsRecordService.hadFlowWarning);

		// Cancel keeps it.
		dialog = dialogOf(R.id.rlyt_flow_warning);
		((SeekBar) dialog.findViewById(R.id.sekBar_flow_warning)).setProgress(0);
		assertEquals("50%(512.00MB)",
				((TextView) dialog.findViewById(R.id.tv_flow_warning)).getText().toString());
		dialog.findViewById(R.id.btn_cancle).performClick();
		assertEquals(90, Fixture.dbInt(app, "gprs_set", "flowwarning"));
	}

	@Test
	public void warningBarInACommaDecimalLocale() {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			enter(dialogOf(R.id.rlyt_month_flow), "1024");
			Dialog dialog = dialogOf(R.id.rlyt_flow_warning);
			((SeekBar) dialog.findViewById(R.id.sekBar_flow_warning)).setProgress(40);
			// The MB figure follows the default locale's decimal comma.
			assertEquals("90%(921,60MB)", ((TextView) dialog.findViewById(R.id.tv_flow_warning)).getText().toString());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void autoOffSwitch() {
		View change = activity.findViewById(R.id.iv_b_change);
		// Set beforehand so that switching autooff on can be seen clearing the over-limit flag.
		GprsRecordService.hadFlowOver = true;
		change.performClick();
		assertEquals("已开启超出包月流量自动断网", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Fixture.dbInt(app, "gprs_set", "autooff"));
		assertFalse(GprsRecordService.hadFlowOver);
		change.performClick();
		assertEquals("已关闭超出包月流量自动断网", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Fixture.dbInt(app, "gprs_set", "autooff"));
	}

	/** The texts and progress of the weekly notification's own views. */
	private static View notificationView(Notification n) {
		// Applies the notification's RemoteViews into a FrameLayout parent, so its texts and
		// progress can be read as ordinary views.
		return n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void notificationSwitchShowsAndRemovesTheWeeklyNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A plan, this month's use and two stored days: 3 days ago (in the week) and 10 days ago (not).
		Fixture.dbSet(app, "gprs_set", "totalsize", 1024.0);
		Fixture.dbSet(app, "gprs_set", "usedsize", 450.0);
		today(52428800);
		DatabaseAdapter db = new DatabaseAdapter(app);
		LocalDate d3 = LocalDate.now().minusDays(3);
		LocalDate d10 = LocalDate.now().minusDays(10);
		// Only the 1 MB day 3 days back is expected in the week's figure, which leaves out the 2
		// MB day 10 days back.
		db.insertDay("month_gprs", d10.getMonthValue(), d10.getDayOfMonth(), 2097152);
		db.insertDay("month_gprs", d3.getMonthValue(), d3.getDayOfMonth(), 1048576);
		db.close();

		View change = activity.findViewById(R.id.iv_notific_change);
		change.performClick();
		assertEquals("已开启通知栏显示", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Fixture.dbInt(app, "gprs_set", "notify"));
		assertTrue(WeekNotification.hadOpenNotify(app));
		// The weekly notification is posted under id 11.
		Notification n = shadowOf(nm).getNotification(11);
		assertNotNull("no notification", n);
		View view = notificationView(n);
		assertEquals("上周已用流量:1.00MB", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("包月已用:500.00MB,剩余:524.00MB", ((TextView) view.findViewById(R.id.text)).getText().toString());
		assertEquals(48, ((ProgressBar) view.findViewById(R.id.proBar_notification)).getProgress());
		// Tapping the notification opens MainActivity.
		assertEquals(com.mivinex.xinhaog.MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		change.performClick();
		assertEquals("已关闭通知栏显示", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Fixture.dbInt(app, "gprs_set", "notify"));
		assertNull(shadowOf(nm).getNotification(11));
		// Switching off cancels the notification and leaves none posted.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void notificationWithoutAPlanAsksForOne() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		activity.findViewById(R.id.iv_notific_change).performClick();
		Notification n = shadowOf(nm).getNotification(11);
		assertNotNull(n);
		View view = notificationView(n);
		// With no plan and no stored days, the week reads 0B and the text asks for a plan.
		assertEquals("上周已用流量:0B", ((TextView) view.findViewById(R.id.title)).getText().toString());
		assertEquals("请设置包月流量", ((TextView) view.findViewById(R.id.text)).getText().toString());
	}
}

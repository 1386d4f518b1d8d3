/*
 * Builds and refreshes a single status-bar notification that summarizes mobile data usage. It
 * reads the monthly quota, the amount used so far and today's recorded bytes from the database,
 * adds up the per-day records from the last seven days, and shows the results in a custom layout
 * with a progress bar. The notification, its manager and its click intent live in static fields
 * shared by all calls. update creates them through initNotification the first time it needs them,
 * and close cancels the posted notification through the same manager. Nothing is shown unless the
 * stored notify flag is 1.
 */
package com.mivinex.xinhaog.flow_monitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.mivinex.xinhaog.MainActivity;
import com.mivinex.xinhaog.R;
import com.mivinex.xinhaog.Tools;
import com.mivinex.xinhaog.db.DatabaseAdapter;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class WeekNotification {
	private final static String TAG = WeekNotification.class.getName();
	/**
	 * The fixed id makes each update replace the previous notification instead of adding another,
	 * and lets close cancel it.
	 */
	private static final int NOTIFICATION_ID = 11;
	private static android.app.Notification notification;
	private static NotificationManager notificationManager;
	private static PendingIntent pendingIntent;

	public static void initNotification(Context context) {
		// 获取状态通知栏管理
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 实例化通知
		notification = new android.app.Notification(
				R.drawable.ic_notify_logo, "", System.currentTimeMillis());
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 5000; // 闪光时间，毫秒
		// 点击通知打开主界面
		Intent intent = new Intent(context, MainActivity.class);
		// Tapping the notification opens MainActivity.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = pendingIntent;
	}

	/**
	 * Returns true only when all three static fields are set, so update initializes them only when
	 * one is missing.
	 */
	public static boolean hadInit() {
		if (notificationManager == null || notification == null
				|| pendingIntent == null) {
			return false;
		}
		return true;
	}

	/**
	 * Synchronized because every call changes and reposts the one shared static notification
	 * object.
	 */
	public synchronized static void update(Context context) {
		if (!hadOpenNotify(context)) {
			return;
		}

		if (!hadInit()) {
			initNotification(context);
		}
		DatabaseAdapter db = new DatabaseAdapter(context);
		double totalSize = db.queryDouble("gprs_set", "totalsize");
		double usedSize = db.queryDouble("gprs_set", "usedsize");
		long size = db.queryLong("today_gprs", "recordsize");
		// recordsize is in bytes, and dividing twice by 1024 gives MB: 5,242,880 bytes becomes
		// 5.00 MB, which is then added to the stored used amount.
		double todaySize = size / 1024.0 / 1024;
		usedSize += todaySize;
		double hasSize = totalSize - usedSize;

		// When usage is over the quota, the remaining figure is clamped to zero so the text never
		// shows a negative amount.
		if (hasSize < 0) {
			hasSize = 0.00;
		}
		String tempUsedSize = String.format("%.2f", usedSize) + "MB";
		String tempHasSize = String.format("%.2f", hasSize) + "MB";
		double percent = 0.00;
		boolean hadSetTotal = true;
		// A total of zero or less means no quota has been set, so percent stays 0 and the text
		// asks the user to set one. With a total of 1000 and 250 used, percent is 25.
		if (totalSize <= 0) {
			hadSetTotal = false;
		} else {
			percent = ((usedSize) * 100) / totalSize;
		}
		List<Long> gprsSize = new ArrayList<Long>();
		List<Integer> gprsMonth = new ArrayList<Integer>();
		List<Integer> gprsDay = new ArrayList<Integer>();
		// If the query fails, the lists stay empty and the weekly total shown is 0.
		try {
			Cursor c = db.query("month_gprs", null, null, null, null, null,
					null);
			while (c.moveToNext()) {
				gprsMonth
						.add(c.getInt(c.getColumnIndex("month")));
				gprsDay.add(c.getInt(c.getColumnIndex("day")));
				gprsSize.add(c.getLong(c.getColumnIndex("size")));
			}
			c.close();
		} catch (Exception e) {
			Log.d(TAG, "Gprs: " + e.getMessage());
		}
		db.close();
		int curday = Tools.getDay();
		int curmonth = Tools.getMonth();
		int curyear = Tools.getYear();
		long sz = 0;
		for (int i = 0; i < gprsDay.size(); i++) {
			int day = gprsDay.get(i);
			int month = gprsMonth.get(i);
			// A record month later than the current month is taken to belong to the previous year,
			// such as a month 12 record read in month 1.
			int year = curyear;
			if (curmonth < month) {
				year -= 1;
			}
			Date date = new Date(curyear, curmonth - 1, curday);
			Date recordDate = new Date(year, month - 1, day);
			int dayNumber = Tools.getIntervalDay(date, recordDate);
			// Only records whose interval from today is at most 7 days are added to the weekly
			// figure.
			if (dayNumber <= 7) {
				sz += gprsSize.get(i);
			}
		}
		String tempSz = Tools.getChangeSize(sz);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.notification_flow);
		remoteViews.setTextViewText(R.id.title, "上周已用流量:" + tempSz);
		if (hadSetTotal) {
			remoteViews.setTextViewText(R.id.text, "包月已用:" + tempUsedSize + ","
					+ "剩余:" + tempHasSize);
		} else {
			remoteViews.setTextViewText(R.id.text, "请设置包月流量");
		}
		// 设置UI进度条
		remoteViews.setProgressBar(R.id.proBar_notification, 100,
				(int) percent, false);
		notification.contentView = remoteViews;
		// A posting failure is logged and swallowed, so update does not throw from here.
		try {
			notificationManager.notify(NOTIFICATION_ID, notification);
		} catch (Exception e) {
			Log.d(TAG, "notify:" + e.getMessage());
		}
		Log.d(TAG, "update notify week:" + tempSz + " used:" + tempUsedSize
				+ " remaining:" + tempHasSize);
	}

	/**
	 * 判断是否已经有设置提醒
	 * 
	 * @param context
	 * @return 是否开启提醒
	 */
	public static boolean hadOpenNotify(Context context) {
		DatabaseAdapter db = new DatabaseAdapter(context);
		int hadNotify = db.queryInt("gprs_set", "notify");
		// A negative stored value is treated as unset: it is replaced by 1 and written back, which
		// turns the notification on by default.
		if (hadNotify < 0) {
			hadNotify = 1;
			db.update("gprs_set", "notify", 1);
		}

		db.close();
		if (hadNotify == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 关闭流量通知
	 */
	public static void close() {
		// Does nothing if no manager has been created yet.
		if (notificationManager != null) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}
}

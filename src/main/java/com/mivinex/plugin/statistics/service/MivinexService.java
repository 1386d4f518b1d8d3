/*
 * Runs the statistics service: on creation it opens a per-device preferences file, registers an
 * IntervalChangeListener on it and starts a daemon CacheFlushThread. Reporting is driven by a
 * repeating wakeup alarm that broadcasts the period action. loadReportInterval, reached through
 * ServiceBinder.reloadInterval, schedules it from the stored interval, and rescheduleReport,
 * called by the listener, replaces it. Both paths share alarmManager and periodIntent, so the
 * earlier alarm is cancelled before a new one is set.
 */
package com.mivinex.plugin.statistics.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mivinex.plugin.statistics.thread.CacheFlushThread;
import com.mivinex.plugin.statistics.common.AgentReporter;
import com.mivinex.plugin.statistics.common.DeviceInfo;

/**
 * 默认的服务，用于触发统计发送。
 * 
 */
public class MivinexService extends Service {

	/**
	 * Interval in seconds last parsed by loadReportInterval or taken by the listener, -1 before
	 * that. The listener compares new values against it.
	 */
	int reportIntervalSeconds = -1;
	private SharedPreferences prefs = null;
	private AlarmManager alarmManager = null;
	private PendingIntent periodIntent = null;

	private Thread reportThread = null;

	private Context appContext = null;
	private AgentReporter reporter = null;

	SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new IntervalChangeListener(this);
	private final IBinder binder = new ServiceBinder(this);

	final void loadReportInterval() {
		try {
			String intervalStr = prefs.getString("report_interval_time", "");
			// isDigitsOnly rejects a sign, so a negative value is never parsed; a stored 0 is
			// parsed but schedules nothing.
			if (!TextUtils.isEmpty(intervalStr) && TextUtils.isDigitsOnly(intervalStr)) {
				reportIntervalSeconds = Integer.valueOf(intervalStr);
				if (reportIntervalSeconds > 0) {
					// Intervals under a minute are raised to 60 seconds: a stored 30 fires every
					// 60 s while reportIntervalSeconds keeps 30.
					if (reportIntervalSeconds < 60) {
						scheduleReport(60);
					} else {
						scheduleReport(reportIntervalSeconds);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void scheduleReport(int intervalSeconds) {
		try {
			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				if (periodIntent != null) {
					// Cancels the alarm set by an earlier call before a new one is created.
					alarmManager.cancel(periodIntent);
				}
			}

			Intent intent = new Intent();
			intent.setAction("com.mivinex.plugin.statistics.period");
			periodIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			// The first trigger is immediate; the interval is converted to milliseconds, so 300
			// seconds repeats every 300000 ms.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalSeconds * 1000, periodIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void checkSettings() {

	}

	final void rescheduleReport(int intervalSeconds) {
		try {
			// Cancels only when both are known; otherwise it fetches the alarm service so the
			// setRepeating call below has one.
			if (alarmManager != null && periodIntent != null) {
				alarmManager.cancel(periodIntent);
			} else {
				alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			}

			// Reuses the PendingIntent from an earlier schedule and creates one only on first use.
			if (periodIntent == null) {
				Intent intent = new Intent();
				intent.setAction("com.mivinex.plugin.statistics.period");
				periodIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			}

			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalSeconds * 1000, periodIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void startReportThread() {
		// Synchronized, and builds a thread only when none exists or the last one has ended, so
		// repeated calls leave one flush thread running.
		if (this.reportThread == null || !this.reportThread.isAlive()) {
			this.reportThread = new CacheFlushThread(appContext);
			this.reportThread.setDaemon(true);
			this.reportThread.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;

		// The file name ends with the device id, so each device id has its own settings file.
		prefs = getSharedPreferences("mivinex_agent_online_setting_" + DeviceInfo.getDeviceId(this), Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		checkSettings();
		startReportThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (reporter != null) {
			reporter.stop();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkSettings();
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}

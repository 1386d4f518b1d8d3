/*
 * Starts the ad service once for each of three tags and sets a repeating wake-up alarm per tag
 * that starts the service again every two hours. scheduleAll calls scheduleAlarm with request
 * codes 1, 2 and 3, so each tag keeps its own PendingIntent. scheduleAlarm copies the
 * comma-separated "pollTime" preference into a field before calling getNextHour, which parses that
 * field to pick the hour of the first alarm.
 */
package com.mivinex.plugin.ad.view;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.mivinex.plugin.ad.service.MivinexAdService;
import com.mivinex.plugin.ad.utils.AdUtils;

import java.util.Calendar;
import java.util.Random;

/**
 * Starts MivinexAdService and schedules its repeating alarms from the configured poll hours.
 */
public class AdAlarmScheduler implements View.OnClickListener 
{
	private Context context = null;
	private AlarmManager alarmManager = null;
	private PendingIntent alarmIntent = null;
	private SharedPreferences configPrefs = null;
	/**
	 * Holds the raw "pollTime" preference from the most recent scheduleAlarm call; getNextHour
	 * falls back to its built-in hours while this is null or empty.
	 */
	private String pollTime = null;
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = null;

	public AdAlarmScheduler(Context context) 
	{
		this.context = context;
		this.configPrefs = this.context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
		this.configPrefs.registerOnSharedPreferenceChangeListener(this.prefsListener);
	}

	@Override
	public void onClick(View v) {}

	/**
	 * Request codes must differ: PendingIntent matching ignores extras, so equal codes with
	 * FLAG_CANCEL_CURRENT would make each call cancel the previous tag's intent.
	 */
	public void scheduleAll()
	{
		scheduleAlarm("newsdelay", 1);
		scheduleAlarm("checkdelay", 2);
		scheduleAlarm("rpdelay", 3);
	}

	public void scheduleAlarm(String category, int requestCode)
	{
		Random random = new Random();
		Intent intent = new Intent(this.context, MivinexAdService.class);
		intent.putExtra("tag", category);

		SharedPreferences sharedPreferences = this.context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
		this.pollTime = sharedPreferences.getString("pollTime", "");

		Intent serviceIntent = new Intent(this.context.getApplicationContext(), MivinexAdService.class);
		serviceIntent.putExtra("tag", category);
		// Only the immediate start carries "first"; the intent the alarm fires carries just the
		// tag.
		serviceIntent.putExtra("first", true);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
		// rescheduling a tag swaps out the intent its old alarm held.
		this.alarmIntent = PendingIntent.getService(this.context.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		this.alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		this.context.getApplicationContext().startService(serviceIntent);

		getNextHour();
		// First trigger is AdUtils.getDayStartMillis() plus the chosen hour in milliseconds plus
		// up to 600000 ms (ten minutes) of random spread, then every 7200000 ms (two hours).
		// Example: pollTime "9,15" at 07:xx gives hour 9, so the first fire falls between 9:00 and
		// 9:10 past that start.
		this.alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				AdUtils.getDayStartMillis() + 
				getNextHour() * 3600 * 1000 + random.nextInt(600000),
				7200000L, 
				this.alarmIntent);
	}

	/**
	 * Returns the first poll hour if it is still ahead of the current hour, otherwise 24.
	 */
	public int getNextHour()
	{
		int[] pollTimeArray = new int[] {0,8,10,12,16,20};
		// A non-numeric entry such as "9, x" makes parseInt throw NumberFormatException, which
		// leaves scheduleAlarm without setting the alarm.
		if ((!"".equals(this.pollTime)) && (this.pollTime != null))
		{
			String[] pollTimeParts = this.pollTime.split(",");
			pollTimeArray = new int[pollTimeParts.length];
			for (int i = 0; i < pollTimeParts.length; i++) 
			{
				pollTimeArray[i] = Integer.parseInt(pollTimeParts[i]);
			}
		}

		int pollTime = 24;

		if (0 < pollTimeArray.length) 
		{
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			// Only the first entry is compared, and strictly: with entries "8,12" at hour 8 or
			// later the result is 24, pushing the first alarm a full day past the start value.
			if (pollTimeArray[0] > hour) 
			{
				pollTime = pollTimeArray[0]; 
			}
		}

		return pollTime;
	}
}

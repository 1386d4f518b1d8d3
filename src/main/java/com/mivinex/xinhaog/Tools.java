/*
 * Stateless helpers for the network type, calendar fields, random numbers, byte-size text, toasts
 * and the mobile-data switch. The date getters use the default time zone, and the random numbers
 * come from one shared Random.
 */
package com.mivinex.xinhaog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Random;

/**
 * 公共工具：网络类型、日期、随机数、流量大小的显示、提示和移动数据开关。
 */
public class Tools {

	private static final String TAG = Tools.class.getName();
	private static final long ONE_DAY = 24L * 60 * 60 * 1000;
	private static final Random RANDOM = new Random();

	/**
	 * 当前的联网方式
	 * @return "" 没有可用的连接，"WIFI" 无线网络，"GPRS" 移动数据
	 */
	public static String getAPNType(Context context) {
		String netType = "";
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as offline.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return netType;
		}
		// A connected network of any other type, such as Ethernet, still gives "".
		int type = networkInfo.getType();
		if (type == ConnectivityManager.TYPE_WIFI) {
			netType = "WIFI";
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			netType = "GPRS";
		}
		return netType;
	}

	/** 今天的年份，如2014 */
	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** 今天的月份，1到12（Calendar的月份从0开始，所以加1） */
	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/** 今天是本月的第几天，1到31 */
	public static int getDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/** 今天是星期几，按Calendar的值：1星期日，2星期一……7星期六 */
	public static int getWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 取随机数，min和max都包含在内，如getRandom(10, 15)得到10到15之一。
	 */
	public static int getRandom(int min, int max) {
		// max - min + 1 is the number of possible values, and min == max returns min. If max <
		// min, or the span overflows an int (e.g. 0 to Integer.MAX_VALUE), nextInt throws
		// IllegalArgumentException.
		return min + RANDOM.nextInt(max - min + 1);
	}

	/**
	 * 把字节数换成便于阅读的大小：不足1KB写字节（如"512B"），以上保留两位小数（如"1.50KB"、"2.00MB"、"1.00GB"）。
	 */
	public static String getChangeSize(long bytes) {
		// Negative counts fall into this branch, e.g. -5 gives "-5B".
		if (bytes < 1024L) {
			return bytes + "B";
		} else if (bytes < 1024L * 1024) {
			// Example: 1536 bytes gives 1536 / 1024 = 1.5, which prints as "1.50KB". String.format
			// uses the default locale, so some locales print a comma instead of a point.
			return String.format("%.2f", bytes / 1024.0) + "KB";
		} else if (bytes < 1024L * 1024 * 1024) {
			return String.format("%.2f", bytes / 1024.0 / 1024.0) + "MB";
		} else {
			// Everything from 1 GB up stays in GB, e.g. 5 TB reads "5120.00GB".
			return String.format("%.2f", bytes / 1024.0 / 1024.0 / 1024.0) + "GB";
		}
	}

	/**
	 * 两个日期之间相隔的整天数，总为正数（或0），与先后无关。
	 * Rounded, so a day shortened or lengthened by a daylight-saving change still counts as one.
	 */
	public static int getIntervalDay(java.sql.Date a, java.sql.Date b) {
		long diff = Math.abs(b.getTime() - a.getTime());
		// Example: 36 hours apart is 1.5 days, which rounds to 2; 23 hours is about 0.96, which
		// rounds to 1.
		return (int) Math.round((double) diff / ONE_DAY);
	}

	/** 短时间的提示 */
	public static void toast(Context context, String msg) {
		// Toast.makeText needs a thread with a Looper, normally the main thread.
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 打开或关闭移动数据。
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// A null TelephonyManager also ends in the catch below.
			tm.setDataEnabled(enabled);
		} catch (Exception e) {
			// Without the permission to change it the setting stays as it was.
			LogUtil.e(TAG, "setMobileDataEnabled: " + e.toString());
		}
	}
}

/*
 * Gates android.util.Log calls behind the static enabled flag, which is off by default. It offers
 * verbose (log), debug, info and error levels with the caller's tag.
 */
package com.mivinex.plugin.credit.core.log;

import android.util.Log;

/**
 * 积分墙日志, enabled 时输出到 android.util.Log
 */
public class Logger {

	public static boolean enabled = false;

	public static void log(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}

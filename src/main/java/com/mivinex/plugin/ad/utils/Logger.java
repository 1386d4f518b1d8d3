/*
 * Thin wrapper over android.util.Log at info, debug and error levels. Nothing is written until
 * some code sets the static enabled flag to true.
 */
package com.mivinex.plugin.ad.utils;

import android.util.Log;

/**
 * 日志输出，enabled 为 true 时才写入
 */
public class Logger {

	public static boolean enabled = false;

	public static void log(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}

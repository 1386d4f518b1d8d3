/*
 * Passes error and info messages to android.util.Log only when BuildConfig.DEBUG is true.
 */
package com.mivinex.xinhaog;

import android.util.Log;

/**
 * 调试日志：只在BuildConfig.DEBUG为true时写入android.util.Log。
 */
public class LogUtil {

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}
}

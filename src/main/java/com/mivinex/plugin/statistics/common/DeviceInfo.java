/*
 * Device id for statistics: the IMEI, or ANDROID_ID when the IMEI is null, empty or blocked by a
 * missing permission. Only SecurityException is caught, and the result can still be null.
 */
package com.mivinex.plugin.statistics.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * 设备信息。
 */
public class DeviceInfo {

	/**
	 * The IMEI, else ANDROID_ID.
	 */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			Log.w(DeviceInfo.class.getName(), "no IMEI: " + e);
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}

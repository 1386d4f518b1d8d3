/*
 * Caches display and device values in public static fields for other classes to read. getInfo must
 * run before those values mean anything, and it can be called again to refresh them.
 */
package com.mivinex.xinhaog;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 设备信息：屏幕宽度(px)和字体缩放密度（流量账单的图表用），IMSI和包名（积分请求用）。
 * getInfo填写它们；SCREEN_WIDTH为0表示还没读过。
 */
public class SConfig {

	private static final String TAG = SConfig.class.getName();

	/** 屏幕宽度，像素 */
	public static int SCREEN_WIDTH = 0;
	/** 字体的缩放密度 */
	public static float SCREEN_SCALED_DENSITY = 0;
	/** 用户的IMSI，读不到时为"" */
	public static String IMSI = "";
	/** 本应用的包名 */
	public static String PACKAGE_NAME = "";

	public static void getInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// widthPixels follows the current orientation, so a call made in landscape stores the
		// longer side.
		SCREEN_WIDTH = dm.widthPixels;
		// scaledDensity includes the user's font-size setting, unlike density.
		SCREEN_SCALED_DENSITY = dm.scaledDensity;
		PACKAGE_NAME = context.getPackageName();
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// getSubscriberId can return null without throwing, e.g. when there is no SIM.
				imsi = tm.getSubscriberId();
			}
		} catch (Exception e) {
			// A device without a SIM card or without the permission has no IMSI to give.
			LogUtil.e(TAG, "getSubscriberId: " + e.toString());
		}
		// Both a null result and an exception end as "", so IMSI is never null after getInfo.
		IMSI = imsi == null ? "" : imsi;
		LogUtil.i(TAG, "width=" + SCREEN_WIDTH + " scaledDensity=" + SCREEN_SCALED_DENSITY + " IMSI=" + IMSI);
	}
}

/*
 * Static helpers that read device identifiers, display metrics, package metadata and the app
 * version from a Context. Two further helpers launch activities, one to install an APK and one to
 * open an app. Several readers catch exceptions and return a fallback ("", 0 or null) instead of
 * throwing.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * 设备与应用信息
 */
public class DeviceInfo {

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * {IMEI(没有时为 Wi-Fi MAC), IMSI}
	 */
	public static String[] getDeviceIdentity(Context context) {
		// Falls back to the Wi-Fi MAC when there is no IMEI. Either element of the returned pair
		// can be null; for example, no IMEI and no Wi-Fi connection info gives {null, imsi}.
		String id = getImei(context);
		if (TextUtils.isEmpty(id)) {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			id = info == null ? null : info.getMacAddress();
		}
		String imsi = null;
		try {
			// A failure here, such as a missing phone-state permission, leaves imsi null without
			// stopping the call.
			imsi = telephony(context).getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] { id, imsi };
	}

	/**
	 * The context is unused; the release string comes from Build.
	 */
	public static String getOsRelease(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getImei(Context context) {
		try {
			// Any exception, including one from a missing permission or a null TelephonyManager,
			// gives null.
			return telephony(context).getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getChannelId(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = ai.metaData;
			// The value is read with get and String.valueOf because a manifest meta-data value may
			// be a number rather than a string. A missing key, or no metadata at all, gives "".
			return meta == null || meta.get("MIVINEX_CHANNEL_ID") == null ? "" : String.valueOf(meta.get("MIVINEX_CHANNEL_ID"));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getScreenResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width comes before height in the current orientation, e.g. "1080x1920" in portrait.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static int getPhoneType(Context context) {
		// Unlike getImei, this call has no try block, so an exception from the telephony service
		// reaches the caller.
		return telephony(context).getPhoneType();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			// Returns 0 when the package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int dpToPx(Context context, int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 3 dp gives 4.5
		// + 0.5 = 5 px rather than 4.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 打开系统安装界面
	 */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required when the context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 启动应用的入口 Activity
	 */
	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null for an app that is not installed or has no
		// launcher activity, and then nothing happens.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}

/*
 * Static helpers for an ad plugin: unit conversion, HTTP and stream reading, bitmap loading,
 * device and network queries, schedule checks, and per-app settings read from the manifest and
 * shared preferences. shouldShow combines two checks: isDateExpired, which compares today's
 * yyyyMMdd number with an end date, and isInTimeRange, which tests the current minute of day
 * against an HH:mm-HH:mm window. getDeviceUniqueId tries three identifiers in turn and uses
 * isInvalidId to skip empty values and values made of one repeated character. nextIconNum is the
 * only method that writes state: a rotating position kept in the config_info preferences.
 */
package com.mivinex.plugin.ad.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.view.MivinexAdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AdUtils {

	public static boolean enabled = false;

	/**
	 * Scales by densityDpi over the 160 dpi baseline and truncates toward zero. At 480 dpi, 10 dp
	 * gives 3.0 * 10 = 30 px; at 240 dpi, 1.3 dp gives 1.95, which the cast turns into 1 px.
	 */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float density = dm.densityDpi;
		float scale = density / DisplayMetrics.DENSITY_DEFAULT;

		return (int) (scale * dp);
	}

	/**
	 * Returns null for an empty URL, and for any status other than 200 after disconnecting. On
	 * success the caller owns the returned stream and must close it. Only the connect phase is
	 * limited, to 30 seconds.
	 */
	public static InputStream openUrlStream(String urlString)
			throws IOException {
		InputStream inputStream = null;

		if (TextUtils.isEmpty(urlString))
			return inputStream;
		URL url = new URL(urlString);

		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();

		urlConnection.setConnectTimeout(30000); // 类型为int
		urlConnection.setRequestMethod("GET");
		urlConnection.setDoInput(true);

		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			inputStream = urlConnection.getInputStream();
		} else {
			urlConnection.disconnect();
		}
		return inputStream;
	}

	public static String getFileName(String url) {
		String[] split = url.replaceAll("\\\\", "/").split("/");

		if (split.length > 1) {
			return split[split.length - 1];
		}

		return "";
	}

	public static Bitmap decodeLocalBitmap(String fileName) {
		Bitmap bitmap = null;

		File file = new File(fileName);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(fileName);
		}

		return bitmap;
	}

	/**
	 * Reads the whole body into memory and then decodes it. Malformed URLs and I/O failures are
	 * printed and give null, and the finally block closes the underlying stream in every case.
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;

		InputStream inStream = null;
		BufferedInputStream bufInStream = null;
		try {
			URL imageUrl = new URL(url);
			inStream = imageUrl.openConnection().getInputStream();
			bufInStream = new BufferedInputStream(inStream);
			byte[] bytes = readBytes(inStream);
			if (bytes != null) {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				bufInStream.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	/**
	 * Copies the stream to its end in 1 KB reads and leaves the stream open for the caller to
	 * close.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to
		// the byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
			byteBuffer.write(buffer, 0, len);
			byteBuffer.flush();
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();

	}

	/**
	 * Midnight at the start of today in the device's default time zone, found by zeroing the hour,
	 * minute, second and millisecond of the current time.
	 */
	public static long getDayStartMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}

	public static boolean isNetworkAvailable(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * Collects every chunk before decoding once as UTF-8, so a multi-byte character split across 4
	 * KB reads still decodes correctly. The stream is not closed here.
	 */
	public static String readString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int bufferSize = 4096;
		byte[] chunk = new byte[bufferSize];

		int len = 0;
		while ((len = inputStream.read(chunk)) != -1) {
			buffer.write(chunk, 0, len);
		}

		return buffer.toString("UTF-8");
	}
	
	public static String getDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	public static String getSubscriberId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}
	
	/**
	 * Tries the subscriber id, then the device id, then the Wi-Fi MAC address, and takes the first
	 * that is neither empty nor one repeated character. Returns null when all three fail.
	 */
	public static String getDeviceUniqueId(Context context){
		String devId = getSubscriberId(context);
		if (TextUtils.isEmpty(devId) || AdUtils.isInvalidId(devId)) {
			devId = getDeviceId(context);
			if (TextUtils.isEmpty(devId) || AdUtils.isInvalidId(devId)) {
				devId = getMacAddress(context);
				if (TextUtils.isEmpty(devId) || AdUtils.isInvalidId(devId)) {
					devId = null;
				}
			}
		}
		
		return devId;
	}
	
	/**
	 * 判断一个字符串是否都为同一个字符
	 */
	public final static boolean isAllSameChar(String str) {
		if (str == null) {
			return false;
		}
		
		// A string of zero or one character counts as all the same, so a one-character id is
		// treated as invalid. Null returns false.
		if(str.length()<2) return true;

		for (int i = 0; i < str.length()-1; i++) {
			if (str.charAt(i) != str.charAt(i+1))
				return false;
		}

		return true;
	}
	
	/**
	 * 判断是否为无效的设备信息
	 * 
	 */
	public static boolean isInvalidId(String id) {
		return TextUtils.isEmpty(id) || isAllSameChar(id);
	 
	}
	
	/**
	 * Packs both dimensions into one int: width in hex followed by height padded to four hex
	 * digits, which equals width * 65536 + height while height is below 65536. For 720 x 1280, 2d0
	 * and 0500 join to 0x2d00500 = 47187200.
	 */
	public static int getScreenCode(Context context) {
		String width = Integer.toHexString(context.getResources().getDisplayMetrics().widthPixels);
		String height = Integer.toHexString(context.getResources().getDisplayMetrics().heightPixels);
		
		while(height.length() < 4){
			height = "0" + height;
		}
		
		return Integer.parseInt(width + height, 16);
	}
	
	/**
	 * Expects HH:mm-HH:mm. Empty input, or input without a dash, counts as in range; missing
	 * colons or non-numbers throw. Both ends are exclusive: for 09:00-18:00, 09:00 and 18:00 give
	 * false and 09:01 gives true. A window whose end comes before its start, such as 22:00-06:00,
	 * never matches.
	 */
	public static boolean isInTimeRange(String timeRange) {
		if (TextUtils.isEmpty(timeRange)) {
			return true;
		}
		String timeRanges[] = timeRange.split("-");
		if (timeRanges == null || timeRanges.length < 2) {
			return true;
		}
		String fromParts[] = timeRanges[0].split(":");
		String endParts[] = timeRanges[1].split(":");
		Calendar cal = Calendar.getInstance();
		int fromHour = Integer.valueOf(fromParts[0]);
		int fromMinute = Integer.valueOf(fromParts[1]);
		int endHour = Integer.valueOf(endParts[0]);
		int endMinute = Integer.valueOf(endParts[1]);
		int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		int endMinutes = endHour * 60 + endMinute;
		int fromMinutes = fromHour * 60 + fromMinute;
		if (nowMinutes >= endMinutes || nowMinutes <= fromMinutes) {
			return false;
		}
		return true;
	}
	
	/**
	 * Shows only when the end date is empty or not passed, and the period, read as a time range, is
	 * empty or includes the current time.
	 */
	public static boolean shouldShow(AdInfo ad) {
		if (ad == null) {
			return false;
		}
		boolean notExpired = (TextUtils.isEmpty(ad.getEndTime()) || !isDateExpired(ad
				.getEndTime()));
		return notExpired && (TextUtils.isEmpty(ad.getPeriod()) || AdUtils
				.isInTimeRange(ad.getPeriod()));
	}
	
	/**
	 * End dates are compared as yyyyMMdd integers, so an ad counts as expired only from the day
	 * after its end date. A value containing any non-digit never expires.
	 */
	public static boolean isDateExpired(String endDate) {
		boolean isExpired = false;
		if (!TextUtils.isEmpty(endDate)) {
			String nowDate = getTodayDate();
			if (TextUtils.isDigitsOnly(endDate)
					&& Integer.valueOf(nowDate) > Integer.valueOf(endDate)) {
				isExpired = true;
			}
		}
		return isExpired;
	}
	
	/**
	 * Formats in the device's default time zone and yields the yyyyMMdd number that isDateExpired
	 * compares against.
	 */
	public static String getTodayDate() {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.CHINA);
		return dateFormat.format(date);
	}
	
	public static Location getLastKnownLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * Reads an integer manifest meta-data entry. A missing key yields "0" because Bundle.getInt
	 * defaults to 0. An app with no meta-data at all, or any other failure, yields null because
	 * the exception is swallowed.
	 */
	public static String getAppKeyId(Context context) {
		String appKeyId = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				int keyId = appInfo.metaData.getInt("MIVINEX_APPKEY_ID");
				appKeyId = String.valueOf(keyId);
			}

		} catch (Exception e) {
		}
		
		return appKeyId;
	}
	
	/**
	 * Same lookup as getAppKeyId, for the channel entry, with the same "0" and null outcomes.
	 */
	public static String getChannelId(Context context) {
		String channelId = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null) {
				int id = appInfo.metaData.getInt("MIVINEX_CHANNEL_ID");
				channelId = String.valueOf(id);
			}

		} catch (Exception e) {
		}
		
		return channelId;
	}
	
	/**
	 * Picks a notification icon number from the comma-separated icon_num preference. In random
	 * mode any entry can come back; otherwise entries are returned in turn, and the next position
	 * is saved synchronously so the cycle survives restarts. For 3,5,7 with a stored position of
	 * 3, the position wraps to 0, 3 is returned and 1 is stored. Returns 0 when no list is stored,
	 * and an unparseable entry stays 0 in the array.
	 */
	public static int nextIconNum(Context context){
		int num = 0;
		
		SharedPreferences configInfo = context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
		int iconNumPos = configInfo.getInt("icon_num_order", 0);
		String iconNumStr = configInfo.getString("icon_num", null);
		int mode = configInfo.getInt("icon_mode", MivinexAdView.NOTIFY_ICON_MODE_RANDOM);
		
		int[] iconNums = null;
	
		if(iconNumStr != null){
			String nums[] = iconNumStr.split(",");
			iconNums = new int[nums.length];
			for (int i = 0; i < nums.length; i++) {
				try {
					iconNums[i] = Integer.valueOf(nums[i]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (iconNums != null && iconNums.length > 0) {
			// 101: random pick, otherwise cycle in order
			if (mode == MivinexAdView.NOTIFY_ICON_MODE_RANDOM) {
				Random rd = new Random();
				
				num = iconNums[rd.nextInt(iconNums.length)];
			} else {
				if (iconNumPos >= iconNums.length)
					iconNumPos = 0;
				num = iconNums[iconNumPos];
				iconNumPos++;
				configInfo.edit().putInt("icon_num_order", iconNumPos).commit();
			}
		}
		
		return num;
	}
	
	/**
	 * Broadcast action names carry the host package as a prefix, so each app that embeds the
	 * plugin gets its own actions.
	 */
	public static String getAdShowAction(Context context) {
        return context.getPackageName() + ".action.adshow";
	}
	
	public static String getDownloadAction(Context context) {
		return context.getPackageName() + ".action.download";
	}
	
	public static String getUpdateAction(Context context) {
		return context.getPackageName() + ".action.update";
	}
}

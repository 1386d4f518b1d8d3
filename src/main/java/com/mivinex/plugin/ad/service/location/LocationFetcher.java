package com.mivinex.plugin.ad.service.location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.Logger;

/**
 * 获取国家信息
 *
 */
public class LocationFetcher {
	
	public static void requestLocation(final Context context, final LocationCallback callback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						LocationRequestInfo info = new LocationRequestInfo();
						Location location = AdUtils.getLastKnownLocation(context);
						if (location != null) {
							info.latitude = location.getLatitude();
							info.longitude = location.getLongitude();
						}
						CellInfoProvider.CellIdInfo cellIdInfo = CellInfoProvider.getCellInfo(context);
						if (cellIdInfo == null) {
							cellIdInfo = new CellInfoProvider.CellIdInfo();
						}
						info.mcc = cellIdInfo.mcc;
						info.mnc = cellIdInfo.mnc;
						info.lac = cellIdInfo.lac;
						info.cid = cellIdInfo.cid;
						String subscriberId = AdUtils.getSubscriberId(context);
						boolean noSubscriberId = TextUtils.isEmpty(subscriberId);
						info.uniqueKey = noSubscriberId ? AdUtils.getMacAddress(context) : subscriberId;
						info.ukType = noSubscriberId ? 2 : 1;
						CountryInfo result = new LocationClient().queryCountry(info);
						if (result != null) {
							callback.onLocationResult(result);
						} else {
							Logger.error("LocationManager", "get location error, defult china");
							result = new CountryInfo("中国", "86");
							callback.onLocationResult(result);
						}
					} catch (Exception e) {
						e.printStackTrace();
						callback.onLocationResult(new CountryInfo("中国", "86"));
					}
				}
			}).start();
	}
	
}

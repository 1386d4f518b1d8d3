/*
 * Gathers device and app attributes (OS version, language, IMEI, channel, screen resolution and
 * density, phone type, model, manufacturer, app version, country, package) into the DATA payload
 * that BasePacket.toJson wraps with the app key, time and IDM.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;
import android.os.Build;

import com.mivinex.plugin.credit.cache.DeviceInfo;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示设备信息
 * 
 */
public class DevicePacket extends BasePacket {

	/**
	 * Shadows BasePacket's protected context field; both hold the same constructor argument, and
	 * getData reads this one.
	 */
	private Context context;

	public DevicePacket(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected Object getData() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("CT", 0);// 接入类型
			obj.put("OSV", DeviceInfo.getOsRelease(context));// 操作系统版本
			obj.put("LANG", Locale.getDefault().getLanguage()); // 语言
			obj.put("DID", DeviceInfo.getImei(context)); // 设备ID
			obj.put("CID", DeviceInfo.getChannelId(context)); // 渠道ID
			obj.put("RSL", DeviceInfo.getScreenResolution(context)); // 屏幕分辨率
			obj.put("SDS", DeviceInfo.getDensityDpi(context)); // 屏幕显示密度
			obj.put("PT", DeviceInfo.getPhoneType(context)); // 手机终端类型

			String[] deviceIdentity = DeviceInfo.getDeviceIdentity(context);
			obj.put("MTYPE", deviceIdentity[0]);// imei/mac
			obj.put("IMSI", deviceIdentity[1]);// 运营商信息

			// The carrier name, carrier code and country code are always sent as empty strings
			// here.
			obj.put("CNM", "");// 运营商名称
			obj.put("CRN", "");// 运营商编码
			obj.put("MCC", "");// 移动国家/地区代码

			obj.put("DEVN", Build.MODEL);// 设备名称
			obj.put("DEVM", Build.MANUFACTURER);// 设备制造商

			obj.put("AV", DeviceInfo.getVersionName(context));
			obj.put("AVC", DeviceInfo.getVersionCode(context));
			obj.put("CTY", Locale.getDefault().getCountry());
			obj.put("PKG", context.getPackageName());
			// This is a separate clock read from the outer TM; toJson reads its time before
			// calling getData, so this value is taken after it.
			obj.put("TM", System.currentTimeMillis());
			obj.put("SDKV", "0.0.1");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

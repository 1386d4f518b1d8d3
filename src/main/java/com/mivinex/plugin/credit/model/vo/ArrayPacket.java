/*
 * Abstract packet whose DATA payload pairs the device identity with an app-information array
 * supplied by a subclass through getAppInfo, plus a timestamp; BasePacket.toJson wraps the result.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.cache.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包装数据
 * 
 * 
 */
public abstract class ArrayPacket extends BasePacket {

	public ArrayPacket(Context context) {
		super(context);
	}

	public abstract JSONArray getAppInfo();

	@Override
	protected Object getData() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			// Elements 0 and 1 are read, so the returned array needs at least two entries.
			String[] deviceIdentity = DeviceInfo
					.getDeviceIdentity(context);
			obj.put("MTYPE", deviceIdentity[0]);
			obj.put("IMSI", deviceIdentity[1]);
			obj.put("AINFO", getAppInfo());
			obj.put("TM", System.currentTimeMillis());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

/*
 * Minimal packet whose DATA holds only the device identity pair, MTYPE and IMSI, from
 * DeviceInfo.getDeviceIdentity; BasePacket.toJson adds the app key, time and IDM around it.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.cache.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityPacket extends BasePacket {

	public IdentityPacket(Context context) {
		super(context);
	}

	@Override
	protected Object getData() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			String[] deviceIdentity = DeviceInfo
					.getDeviceIdentity(context);
			obj.put("MTYPE", deviceIdentity[0]);
			obj.put("IMSI", deviceIdentity[1]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

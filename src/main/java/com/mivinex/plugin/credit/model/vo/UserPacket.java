/*
 * Builds the DATA payload identifying a user: the app key, the device identity pair and the user
 * id, which BasePacket.toJson wraps with its own app key, time and IDM.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.plugin.credit.cache.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPacket extends BasePacket {
	private String userId = null;

	public UserPacket(Context context, String userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	protected Object getData() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("AK", OffersManager.getInstance(context).getAppKey());

			String[] deviceIdentity = DeviceInfo
					.getDeviceIdentity(context);
			obj.put("MTYPE", deviceIdentity[0]);
			obj.put("IMSI", deviceIdentity[1]);
			// A null userId drops UID entirely, because put with a null value removes the key in
			// org.json.
			obj.put("UID", userId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

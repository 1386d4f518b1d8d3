/*
 * Builds the DATA payload reporting a bonus amount (AWS) for a user id, alongside the app key and
 * device identity pair; BasePacket.toJson wraps it and also puts the app key at the outer level.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.plugin.credit.cache.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AwardPacket extends BasePacket {

	private float bonus = 0f;
	private String uid = null;

	public AwardPacket(Context context, float bonus, String uid) {
		super(context);
		this.bonus = bonus;
		this.uid = uid;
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

			// A null uid leaves UID out, since org.json's put with a null value removes the key.
			obj.put("UID", uid);
			obj.put("AWS", bonus);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

/*
 * Builds the DATA payload carrying a score amount for a user id, with the app key and device
 * identity pair; it mirrors AwardPacket except that the amount goes under SPS instead of AWS.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.plugin.credit.cache.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ScorePacket extends BasePacket {

	private float score = 0f;
	private String userId = null;

	public ScorePacket(Context context, float score, String userId) {
		super(context);
		this.score = score;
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
			obj.put("UID", userId);
			// The float is stored as given, so a score such as 12.5 keeps its fraction.
			obj.put("SPS", score);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

}

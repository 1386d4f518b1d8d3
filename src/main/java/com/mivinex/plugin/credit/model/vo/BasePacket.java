/*
 * Base for request packets: toJson wraps a subclass payload from getData under DATA, alongside the
 * app key, a millisecond timestamp and an IDM value that native code computes from that same
 * timestamp.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.OffersManager;
import com.mivinex.plugin.credit.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信数据封包基类
 * 
 */
public abstract class BasePacket {
	protected Context context;

	public BasePacket(Context context) {
		this.context = context;
	}

	protected abstract Object getData();

	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("AK", OffersManager.getInstance(context).getAppKey());
			// One clock read feeds both TM and the IDM input, so the two describe the same
			// instant; reading the clock twice could make them differ.
			long currentTime = System.currentTimeMillis();
			obj.put("TM", currentTime);
			obj.put("IDM", SecretManager.getInstance().fetchKey(
					String.valueOf(currentTime)));
			obj.put("DATA", getData());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.log("BasicPacket", "send json ==>" + obj);
		return obj;
	}
}

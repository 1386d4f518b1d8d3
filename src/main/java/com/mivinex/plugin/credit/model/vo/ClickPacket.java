/*
 * Builds the DATA payload for a click on an offered app: app id, package name, device identity, a
 * random UUID as OID, TYPE 0 and the time.
 */
package com.mivinex.plugin.credit.model.vo;

import android.content.Context;

import com.mivinex.plugin.credit.cache.DeviceInfo;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 点击上传
 * 
 */
public class ClickPacket extends BasePacket {

	private String packageName = null;
	private String appId = null;

	public ClickPacket(Context context, String packageName, String appId) {
		super(context);
		this.packageName = packageName;
		this.appId = appId;
	}

	@Override
	protected Object getData() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			String[] deviceIdentity = DeviceInfo.getDeviceIdentity(context);
			obj.put("AID", appId);
			obj.put("MTYPE", deviceIdentity[0]);
			obj.put("IMSI", deviceIdentity[1]);
			obj.put("PKG", packageName);
			// A new UUID is drawn on each getData call, so calling toJson twice yields two
			// different OID values.
			obj.put("OID", UUID.randomUUID());
			obj.put("TYPE", 0);
			obj.put("TM", System.currentTimeMillis());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

}

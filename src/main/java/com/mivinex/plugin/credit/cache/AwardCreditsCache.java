/*
 * Keeps award-credit records as JSON strings, loaded once from innercache/award_credits under the
 * app's files dir and rewritten whole after each change. Reads and removals lock the shared
 * instance. addItem hands off to an AwardAddThread that takes the same lock, so a just-added item
 * may not show up in an immediate getAllItems call.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加分缓存
 */
public class AwardCreditsCache {

	private static AwardCreditsCache instance = null;

	String cacheDir = null; // 内部缓存目录
	ArrayList<String> items = null;

	private AwardCreditsCache(Context context) {
		cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "innercache" + File.separator;
		Object obj = ObjectFileCache.loadObject(cacheDir + "award_credits");
		if(obj != null) {
			items = (ArrayList<String>) obj;
		} else {
			items = new ArrayList<String>();
		}
	}

	public static final synchronized AwardCreditsCache getInstance(Context context) {
		if (instance == null) {
			instance = new AwardCreditsCache(context);
		}
		return instance;
	}

	public synchronized ArrayList<JSONObject> getAllItems() {
		ArrayList<JSONObject> jsonItems = new ArrayList<JSONObject>();
		// Entries that no longer parse are skipped, so the returned list can be shorter than
		// items.
		for(int i = 0; items.size() > i; i++) {
			try {
				jsonItems.add(new JSONObject(items.get(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonItems;
	}

	public void addItem(JSONObject json) {
		if(json == null) {
			return;
		}

		// Returns at once; deduplication and saving happen later on the new thread.
		AwardAddThread thread = new AwardAddThread(this, json);
		thread.start();
	}

	public synchronized void removeItem(JSONObject json) {
		if(items == null || (items != null && items.size() <= 0)) {
			return;
		}

		for(int i = 0; items.size() > i; i++) {
			boolean isRemove= false;
			String key1 = json.optString("IDM");
			String key2 = null;
			JSONObject subObj = null;
			try {
				subObj = new JSONObject(items.get(i));
				key2 = subObj.optString("IDM");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(key1.equals(key2)) {
				isRemove = true;
			}
			if(isRemove) {
				// Stepping i back rechecks the slot the next element shifted into: removing A from
				// [A, A, B] drops both copies and keeps B.
				items.remove(i--);
			}
		}

		ObjectFileCache.saveObject(cacheDir, "award_credits", items);
	}
}

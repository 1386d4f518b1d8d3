/*
 * Keeps spend-credit records as JSON strings, loaded once from innercache/spend_credits under the
 * app's files dir and rewritten whole after each change. getAllItems, removeItem and the
 * SpendAddThread started by addItem all lock the shared instance, so none of them touch the list
 * at the same time as another.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扣分缓存
 */
public class SpendCreditsCache {

	private static SpendCreditsCache instance = null;

	String cacheDir = null; // 内部缓存目录
	ArrayList<String> items = null;

	private SpendCreditsCache(Context context) {
		cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "innercache" + File.separator;
		Object obj = ObjectFileCache.loadObject(cacheDir + "spend_credits");
		if(obj != null) {
			items = (ArrayList<String>) obj;
		} else {
			items = new ArrayList<String>();
		}
	}

	/**
	 * The context from the first call fixes cacheDir for the life of the instance.
	 */
	public static final synchronized SpendCreditsCache getInstance(Context context) {
		if (instance == null) {
			instance = new SpendCreditsCache(context);
		}
		return instance;
	}

	public synchronized ArrayList<JSONObject> getAllItems() {
		ArrayList<JSONObject> jsonItems = new ArrayList<JSONObject>();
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

		// The caller does not wait; a duplicate IDM is dropped later without any signal back.
		SpendAddThread thread = new SpendAddThread(this, json);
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
			// Every stored entry is compared against the same IDM, so removing IDM 7 from entries
			// with IDMs [7, 3, 7] leaves only 3.
			if(key1.equals(key2)) {
				isRemove = true;
			}
			if(isRemove) {
				items.remove(i--);
			}
		}

		ObjectFileCache.saveObject(cacheDir, "spend_credits", items);
	}
}

/*
 * Keeps offline records as JSON strings, loaded once from innercache/offline under the app's files
 * dir and rewritten whole after each change. Reads and removals lock the single instance. addItem
 * hands the item to an OfflineAddThread that takes the same lock, so additions land
 * asynchronously, with no set order relative to later calls.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线缓存
 */
public class OfflineCache {

	private static OfflineCache instance = null;
	
	String cacheDir = null; // 内部缓存目录
	ArrayList<String> items = null;
	
	private OfflineCache(Context context) {
		cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "innercache" + File.separator;
		Object obj = ObjectFileCache.loadObject(cacheDir + "offline");
		if(obj != null) {
			items = (ArrayList<String>) obj;
		} else {
			items = new ArrayList<String>();
		}
	}
	
	public static final synchronized OfflineCache getInstance(Context context) {
		if(instance == null) {
			instance = new OfflineCache(context);
		}
		return instance;
	}
	
	public synchronized ArrayList<JSONObject> getAllItems() {
		ArrayList<JSONObject> jsonItems = new ArrayList<JSONObject>();
		// Entries that fail to parse are left out of the result but stay stored.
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
		
		OfflineAddThread thread = new OfflineAddThread(this,json);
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
				// Decrementing i rechecks the index the next element moved into, so adjacent
				// matches are all removed. The list is saved even when nothing matched.
				items.remove(i--);
			}
		}
		
		ObjectFileCache.saveObject(cacheDir, "offline", items);
	}
}

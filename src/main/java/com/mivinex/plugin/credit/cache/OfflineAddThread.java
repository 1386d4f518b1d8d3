/*
 * Performs one deferred insert for OfflineCache. While holding the cache's lock, it skips the item
 * when a stored entry shares its IDM, logs that outcome, and otherwise appends the item and
 * rewrites the offline file.
 */
package com.mivinex.plugin.credit.cache;

import com.mivinex.plugin.credit.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class OfflineAddThread extends Thread {
	final OfflineCache owner;
	private final JSONObject json;

	OfflineAddThread(OfflineCache owner, JSONObject json) {
		this.owner = owner;
		this.json = json;
	}

	@Override
	public void run() {
		synchronized (owner) {
			if(owner.items == null) {
				return;
			}

			boolean isRepeat = false;
			if(owner.items.size() > 0) {
				for(int i = 0; owner.items.size() > i; i++) {
					String key1 = json.optString("IDM");
					String key2 = null;
					JSONObject subObj = null;
					try {
						subObj = new JSONObject(owner.items.get(i));
						key2 = subObj.optString("IDM");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A stored entry that fails to parse leaves key2 null, so it never counts as a
					// duplicate.
					if(key1.equals(key2)) {
						isRepeat = true;
					}
				}
			}
			Logger.debug("add", "isRepeat==>" + isRepeat);
			if(!isRepeat) {
				owner.items.add(json.toString());
				ObjectFileCache.saveObject(owner.cacheDir, "offline", owner.items);
			}
		}
	}
}

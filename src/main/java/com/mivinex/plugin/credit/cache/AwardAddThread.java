/*
 * Performs one deferred insert for AwardCreditsCache. While holding the cache's lock, it skips the
 * item if any stored entry has the same IDM; otherwise it appends the item and rewrites the
 * award_credits file.
 */
package com.mivinex.plugin.credit.cache;

import org.json.JSONException;
import org.json.JSONObject;

class AwardAddThread extends Thread {
	final AwardCreditsCache owner;
	private final JSONObject json;

	AwardAddThread(AwardCreditsCache owner, JSONObject json) {
		this.owner = owner;
		this.json = json;
	}

	@Override
	public void run() {
		// Uses the same monitor as the cache's synchronized methods, so this check-then-add never
		// interleaves with removeItem or getAllItems.
		synchronized (owner) {
			if(owner.items == null) {
				return;
			}

			boolean isExist= false;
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
					if(key1.equals(key2)) {
						isExist = true;
					}
				}
			}
			if(!isExist) {
				owner.items.add(json.toString());
				ObjectFileCache.saveObject(owner.cacheDir, "award_credits", owner.items);
			}
		}
	}
}

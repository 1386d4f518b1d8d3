/*
 * Performs one deferred insert for SpendCreditsCache. Under the cache's lock, it appends the item
 * and rewrites the spend_credits file only if no stored entry has the same IDM.
 */
package com.mivinex.plugin.credit.cache;

import org.json.JSONException;
import org.json.JSONObject;

class SpendAddThread extends Thread {
	final SpendCreditsCache owner;
	private final JSONObject json;

	SpendAddThread(SpendCreditsCache owner, JSONObject json) {
		this.owner = owner;
		this.json = json;
	}

	@Override
	public void run() {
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
					// Two items that both lack IDM compare equal, since optString gives each the
					// same default, so only the first such item is kept.
					if(key1.equals(key2)) {
						isExist = true;
					}
				}
			}
			if(!isExist) {
				owner.items.add(json.toString());
				ObjectFileCache.saveObject(owner.cacheDir, "spend_credits", owner.items);
			}
		}
	}
}

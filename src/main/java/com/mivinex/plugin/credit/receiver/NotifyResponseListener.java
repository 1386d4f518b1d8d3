package com.mivinex.plugin.credit.receiver;

import com.android.volley.Response;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.cache.DownloadAppCache;
import com.mivinex.plugin.credit.cache.DownloadTaskCache;
import com.mivinex.plugin.credit.cache.LocalConfig;

import org.json.JSONObject;

/**
 * The Class NotifyResponseListener.
 */
class NotifyResponseListener implements Response.Listener<JSONObject> {

	/** The task store. */
	private final DownloadTaskCache taskStore;

	/** The package name of the task. */
	private final String packageName;
	
	final CreditsReceiver receiver;

	/**
	 * Instantiates a new notify response listener.
	 * @param taskStore
	 *            the task store
	 * @param packageName
	 *            the package name of the task
	 */
	NotifyResponseListener(CreditsReceiver receiver, DownloadTaskCache taskStore,
			String packageName) {
		this.receiver = receiver;
		this.taskStore = taskStore;
		this.packageName = packageName;
	}

	/* (non-Javadoc)
	 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
	 */
	@Override
	public void onResponse(JSONObject response) {
		Logger.info("credit_receiver",
				"CreditsReceiver notify response==>" + response);
		
		// 获取服务器返回的积分, 存储于本地
		int code = response.optInt("RC", 1);
		
		if (code == 0
				|| code == 2) {
			int score = response.optInt("RMS");
			
			LocalConfig.getInstance(receiver.context).setScore(score);
			
			// 已经通知服务器, 删除任务.
			taskStore.removeTask(packageName);
			
			// 从已下载应用记录中删除.
			DownloadAppCache downloadAppCache = DownloadAppCache.getInstance(receiver.context);
			downloadAppCache.removeApp(packageName);
		} else {
			Logger.error("credit_receiver",
					"CreditsReceiver notify fail.");
		}
	}
}

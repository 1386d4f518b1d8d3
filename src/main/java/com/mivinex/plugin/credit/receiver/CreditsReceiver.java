/*
 * Reacts to package-added broadcasts by taking the package name from the intent data and looking
 * up a pending download task for it. When a task exists, it posts a click packet built from the
 * task id to the server and then launches the installed app. NotifyResponseListener handles the
 * server's reply and NotifyErrorListener handles failures, and both read the context saved in this
 * receiver. Any other action returns at once, and exceptions are printed and swallowed.
 */
package com.mivinex.plugin.credit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.network.json.ParsingJsonRequest;
import com.mivinex.plugin.credit.cache.DownloadTaskCache;
import com.mivinex.plugin.credit.model.vo.ClickPacket;
import com.mivinex.plugin.credit.model.vo.DownloadTask;
import com.mivinex.plugin.credit.volley.RequestManager;

import org.json.JSONObject;

/**
 * The Class CreditsReceiver.
 */
public class CreditsReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of every onReceive and read later by both listeners when the request
	 * finishes, so it holds the context of the latest broadcast.
	 */
	Context context = null;

	@Override
	public final void onReceive(Context context, Intent intent) {
		this.context = context;
		String packageName = null;
		try {
			if (Intent.ACTION_PACKAGE_ADDED
					.equals(intent.getAction())) {
				String data = intent.getDataString();
				// Takes the text after the first colon, so "package:com.foo" has the colon at
				// index 7 and gives "com.foo"; with no colon, indexOf returns -1 and the whole
				// string is kept.
				packageName = data.substring(data.indexOf(":") + 1);
			} else {
				return;
			}

			if (!TextUtils.isEmpty(packageName)) {
				// 获取相关的任务.
				DownloadTaskCache taskCache = DownloadTaskCache.getInstance(context);
				DownloadTask task = taskCache.getTask(packageName);

				if (task != null) {
					// 构造提交到服务器的数据包.
					ClickPacket clickPacket = new ClickPacket(context, packageName,
							task.id);
					JSONObject clickPacketJson = clickPacket.toJson();
					
					// 构造通知请求.
					ParsingJsonRequest notifyRequest = new ParsingJsonRequest(Request.Method.POST,
							"http://credits.example/doc/service/up/appDownRecord.json",
							clickPacketJson,
							new NotifyResponseListener(this, taskCache, packageName),
							new NotifyErrorListener(this, clickPacketJson));
					// Keeps the request's current timeout but allows 3 retries with a backoff
					// multiplier of 1.0, so every retry waits the same timeout.
					notifyRequest.setRetryPolicy(new DefaultRetryPolicy(
							notifyRequest.getRetryPolicy().getCurrentTimeout(), 3, 1.0f));
					RequestManager.getInstance(context).addRequest(
							notifyRequest, "NotifyRequest");

					// 启动应用
					DeviceInfo.launchApp(context, packageName);
				} else {
					Logger.debug("credit_receiver",
							"CreditsReceiver can't find task.");
				}
			}
		} catch (Exception e) {
			// A missing data string also ends up here, as the NullPointerException from substring.
			e.printStackTrace();
		}
	}
}

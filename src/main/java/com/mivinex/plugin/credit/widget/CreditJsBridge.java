/*
 * Bridge object exposed to the credit-wall page's JavaScript. download turns the page's APPINFO
 * JSON into a DownloadTask and records it in DownloadTaskCache. It then either opens the installer
 * for a file already at full size in the download directory, or starts and binds
 * DownloadTaskService to fetch the file, storing the bind result on the WebView.
 */
package com.mivinex.plugin.credit.widget;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.mivinex.plugin.credit.util.StoragePaths;
import com.mivinex.plugin.credit.cache.DownloadTaskCache;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.cache.DownloadAppInfoParser;
import com.mivinex.plugin.credit.cache.ObjectFileCache;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.model.vo.DownloadAppInfo;
import com.mivinex.plugin.credit.model.vo.DownloadTask;
import com.mivinex.plugin.credit.service.DownloadTaskService;

import org.json.JSONObject;

/**
 * 积分墙页面的 clientInterface
 */
public class CreditJsBridge {

	final WallWebView webView;
	final Context context;

	CreditJsBridge(WallWebView webView, Context context) {
		this.webView = webView;
		this.context = context;
	}

	/**
	 * 页面下载按钮: appInfo 为 APPINFO 的 JSON
	 */
	@JavascriptInterface
	public void download(String appInfo) {
		// Only a JSON or parse failure is caught here. The object passed to the parser is never
		// null, so the parser's null branch does not apply.
		DownloadAppInfo app = null;
		try {
			app = DownloadAppInfoParser.parseDownloadAppInfo(new JSONObject(appInfo));
		} catch (Exception e) {
			Logger.error("CreditJsBridge", "bad app info: " + appInfo);
			return;
		}
		String dir = StoragePaths.downloadDir;
		// The same file name is used by the size check, by the installer path and by the download,
		// so both branches refer to one file.
		String fileName = ObjectFileCache.getFileName(app.downloadUrl);

		DownloadTask task = new DownloadTask();
		task.packageName = app.packageName;
		task.id = app.aId;
		task.name = app.name;
		task.score = app.score;

		// A file at least FLEN bytes long counts as finished. When FLEN is missing (0), any
		// existing file counts.
		if (ObjectFileCache.isFileSizeAtLeast(dir, fileName, app.fileLen)) {
			DownloadTaskCache.getInstance(context).putTask(task);
			// This path uses plain concatenation, unlike File(dir, name) in the size check, so
			// downloadDir must end with a path separator.
			DeviceInfo.installApk(context, dir + fileName);
		} else {
			// Only the download branch gives the task a size and a URL.
			task.size = app.fileLen;
			task.url = app.downloadUrl;
			DownloadTaskCache.getInstance(context).putTask(task);
			Intent intent = new Intent(context, DownloadTaskService.class);
			intent.putExtra("task", task);
			// The service is started before it is bound, so the download keeps running after the
			// page unbinds. The task travels in the intent, so DownloadTask has to be Parcelable
			// or Serializable.
			context.startService(intent);
			webView.serviceBound = context.bindService(intent, webView.serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
}

/*
 * Turns status messages from the download threads into notification updates, and runs on the
 * looper of the thread that created it. It shares one notification builder, the task queue and the
 * notification manager with the service. Code 0 shows a starting notification at 0%, 3 shows the
 * progress kept in the task's record, 1 shows completion with an install intent and starts the
 * install, and 2 shows failure. Codes 1 and 2 drop the record from the queue and stop the service
 * once nothing is left. Each notification uses the hash of the task id, so every task updates its
 * own entry.
 */
package com.mivinex.plugin.credit.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.model.vo.DownloadRecord;
import com.mivinex.plugin.credit.model.vo.DownloadTask;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The Class DownloadHandler.
 */
@SuppressLint("HandlerLeak")
final class DownloadHandler extends Handler {
	final DownloadTaskService service;

	/**
	 * The Constructor.
	 *
	 * @param service the service
	 */
	public DownloadHandler(DownloadTaskService service) {
		this.service = service;
	}

	/* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// Checked before the record lookup, so a message arriving after the queue was emptied, for
		// example by onDestroy, only stops the service.
		if (service.taskQueue.size() == 0) {
			service.stopSelf();
			return;
		}
		
		Bundle bundle = msg.getData();
		// Read back under the key "task", which is the key DownloadTaskService.sendMessage stores
		// it under.
		DownloadTask task = (DownloadTask) bundle.getSerializable("task");
		if (task == null) {
			return;
		}
		
		Logger.debug("berry", "DownloadTaskService->MyHandler, mTaskQueue size : " + service.taskQueue.size());
		// Looked up by url, the same key onStartCommand used when it queued the record.
		DownloadRecord downloadRecord = service.taskQueue.get(task.url);
		switch (msg.what) {
		case 0:
			{
				// 将状态消息更新到通知栏.
				service.notificationBuilder.setContentTitle(task.name + " 正在下载");
				service.notificationBuilder.setContentText("已下载  0%");
				service.notificationBuilder.setProgress(100, 0, false);
				
				// Wraps an empty Intent, so tapping an in-progress notification starts nothing
				// useful; the pending intent only fills the required content intent.
				PendingIntent pi = PendingIntent.getService(service.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				service.notificationBuilder.setContentIntent(pi);
				
				// 送出通知.
				service.notificationManager.notify(downloadRecord.downloadTask.id.hashCode(), service.notificationBuilder.build());
			}
			break;
			
		case 1:
			{
				// 将状态消息更新到通知栏.
				service.notificationBuilder.setContentTitle(task.name + " 下载完成");
				service.notificationBuilder.setContentText("下载完毕，请点击安装");
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// localPath is set by onStartCommand before the download runs, so the install
				// intent points at the downloaded APK file.
				intent.setDataAndType(Uri.fromFile(new File(downloadRecord.downloadTask.localPath)),
						"application/vnd.android.package-archive");
				
				PendingIntent pi = PendingIntent.getActivity(service.context, 0, intent, 0);
				service.notificationBuilder.setContentIntent(pi);
				
				// 送出通知.
				service.notificationManager.notify(downloadRecord.downloadTask.id.hashCode(), service.notificationBuilder.build());
				
				DeviceInfo.installApk(service.context, downloadRecord.downloadTask.localPath);
			
				// 将队列中的记录清除掉.
				service.taskQueue.remove(task.url);
				
				// 所有的任务都执行完毕, 停止service.
				if (service.taskQueue.size() == 0) {
					service.stopSelf();
				}
			}
			break;
			
		case 3:
			{
				// 将状态消息更新到通知栏.
				DecimalFormat df = new DecimalFormat("0.00");
				// state is an int percent, so the pattern always gives two zero decimals, e.g. 42
				// becomes "42.00".
				String size = df.format(downloadRecord.state);
				
				service.notificationBuilder.setContentTitle(task.name + " 正在下载");
				service.notificationBuilder.setContentText("已下载 " + size + "%");
				// The maximum is 100 because state holds a percentage computed in downloadFile.
				service.notificationBuilder.setProgress(100, downloadRecord.state, false);
				
				PendingIntent pi = PendingIntent.getService(service.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				service.notificationBuilder.setContentIntent(pi);
				
				// 送出通知.
				service.notificationManager.notify(downloadRecord.downloadTask.id.hashCode(), service.notificationBuilder.build());
			}
			break;
			
		case 2:
			{
				// 将状态消息更新到通知栏.
				DecimalFormat df = new DecimalFormat("0.00");
				// Shows the last percent reached before the failure, e.g. 37 becomes "37.00".
				String size = df.format(downloadRecord.state);
				
				service.notificationBuilder.setContentTitle(task.name + " 下载失败");
				service.notificationBuilder.setContentText("已下载 "+ size + "%");
				service.notificationBuilder.setProgress(100, downloadRecord.state, false);
				
				PendingIntent pi = PendingIntent.getService(service.context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				service.notificationBuilder.setContentIntent(pi);
				
				// 送出通知.
				service.notificationManager.notify(downloadRecord.downloadTask.id.hashCode(), service.notificationBuilder.build());
				
				// 将队列中的记录清除掉.
				service.taskQueue.remove(task.url);
				
				// 所有的任务都执行完毕, 停止service.
				if (service.taskQueue.size() == 0) {
					service.stopSelf();
				}
			}
			break;
		}
	}
}

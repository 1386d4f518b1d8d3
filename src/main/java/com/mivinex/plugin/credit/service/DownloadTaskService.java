/*
 * Started service that downloads APK files for tasks delivered by intent, resuming partial files
 * with HTTP Range requests. onStartCommand decides per url whether to install a finished file,
 * restart or resume. It then records the task in taskQueue keyed by url and runs a
 * DownloadRunnable on a two-thread pool. Download threads report through sendMessage to
 * DownloadHandler, which updates notifications, removes finished records and stops the service
 * when the queue is empty. Bound clients get a ServiceBinder to register one ProgressCallback,
 * which onUnbind clears. onCreate must run first, since it creates the queue, handler, executor
 * and builder.
 */
package com.mivinex.plugin.credit.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.mivinex.plugin.credit.util.StoragePaths;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.model.vo.DownloadRecord;
import com.mivinex.plugin.credit.model.vo.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载任务服务.
 */
public class DownloadTaskService extends Service {
	
	/** The handler. */
	private DownloadHandler handler = null;
	
	/** The download dir file. */
	private File downloadDirFile = null;
	
	/** The executor. */
	private ExecutorService executor = null;
	
	/** The m task queue. */
	ConcurrentHashMap<String, DownloadRecord> taskQueue = null;
	
	/** The progress callback. */
	ProgressCallback progressCallback;
	
	/** The notification manager. */
	NotificationManager notificationManager = null;
	
	/** The notification builder. */
	NotificationCompat.Builder notificationBuilder = null;
	
	/** The download dir. */
	static String downloadDir = null;
	
	/** The context. */
	Context context = null;
	
	/** The binder. */
	private final ServiceBinder binder = new ServiceBinder(this);
	

	
	/**
	 * Send message.
	 *
	 * @param msgCode the msg code
	 * @param task the task
	 */
	// 送出一条限定信息.
	void sendMessage(int msgCode, DownloadTask task) {
		Message msg = handler.obtainMessage(msgCode);
		msg.what = msgCode;
		
		Bundle bundle = new Bundle();
		// Stored under "task", the key DownloadHandler reads back.
		bundle.putSerializable("task", task);
		msg.setData(bundle);
		
		// Posting to the handler moves notification and install work off the download thread.
		handler.sendMessage(msg);
	}
	
	/**
	 * 下载任务文件, 追加写入目标文件.
	 *
	 * @param task the task
	 * @param targetFile the target file
	 * @return true, if successful
	 * @throws IOException if closing the streams fails
	 */
	public boolean downloadFile(DownloadTask task, File targetFile) throws IOException {
		Logger.debug("berry", "DownloadTaskService->downloadFile, task : " + task.toString());
		long updateSize = 0;
		// Starts at the task's resume offset, so the totals below count the bytes already on disk.
		long totalReadSize = task.downloadSize;
		long lastUpdateTime = 0;
		// -1 stands for an unknown total until the response gives a content length.
		long updateTotalSize = -1;
		HttpClient client = null;
		HttpGet get;
		HttpResponse response;
		InputStream is = null;
		FileOutputStream fileOutputStream = null;
		boolean success = false;
		
		try {
			//初始化以及配置请求参数
			client = new DefaultHttpClient();
			get = new HttpGet();
			get.setURI(new URI(task.url));
			// Asks only for the missing tail, e.g. an offset of 1048576 sends "bytes=1048576-".
			get.addHeader("Range", "bytes=" + task.downloadSize + "-");
			response = client.execute(get);
			// Anything but 206 is rejected, so a full body is never appended after bytes already
			// in the file.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
				throw new Exception("request resource from server fail.");
			}
			
			//初始化输入输出流
			is = response.getEntity().getContent();
			long contentLength = response.getEntity().getContentLength();
			// The expected final size is the offset plus the remaining length, e.g. 1,000,000
			// already on disk plus 500,000 gives 1,500,000.
			updateTotalSize = contentLength < 0 ? -1 : totalReadSize + contentLength; // 无内容长度(分块传输)时为-1
			
			Logger.debug("berry", "DownloadTaskService->downloadFile, content length : " + updateTotalSize);
			
			fileOutputStream = new FileOutputStream(targetFile, true); //使用追加模式
				
			// 文件写入
			byte[] buf = new byte[4096];
			int readSize = -1;
			while ((readSize = is.read(buf)) > 0) {
				fileOutputStream.write(buf, 0, readSize);
				totalReadSize += readSize;
				task.downloadSize = totalReadSize;

				// 每隔一秒或者下载到最后一块的时候, 跟新一次进度.
				long curTime = System.currentTimeMillis();
				// lastUpdateTime starts at 0, so the first chunk always triggers an update; after
				// that, updates come about once a second or on the final chunk.
				if (totalReadSize == updateTotalSize || curTime - lastUpdateTime > 1000) {
					int updateProgress = 0;
					if (updateTotalSize > 0) {
						// Multiplies before dividing in long arithmetic, e.g. 750,000 * 100 /
						// 1,500,000 = 50; with an unknown total the percent stays 0.
						updateProgress = (int) (totalReadSize * 100 / updateTotalSize);
					}
					// Integer division, so fewer than 1024 new bytes count as 0 KB and skip the
					// callback below.
					int sizeSinceUpdateKb = (int) ((totalReadSize - updateSize) / 1024);
					
						
					// Needs the record that onStartCommand put in the queue; if it is gone, the
					// NullPointerException lands in the catch and the download ends as failed.
					taskQueue.get(task.url).state = updateProgress;
					if (progressCallback != null
							&& sizeSinceUpdateKb > 0 && updateProgress > 0) {
						progressCallback.onProgress(task.url,
								sizeSinceUpdateKb, updateProgress);
					}
					
					// 更新通知栏进度.
					sendMessage(3, task);
					
					lastUpdateTime = curTime;
					updateSize = totalReadSize;
				} 
			}
			// 无内容长度时, 读到流的末尾即为下载完毕.
			if (updateTotalSize < 0) {
				// With no length header the bytes read so far become the total, so the check in
				// finally counts the download as complete.
				updateTotalSize = totalReadSize;
			}
		} catch (Exception e) {
			// Errors are only printed here; success or failure is decided in finally by comparing
			// byte counts.
			e.printStackTrace();
		} finally {
			task.downloadSize = totalReadSize;
			
			Logger.debug("berry", "DownloadTaskService-downloadFile, url : " + task.url + ", totalSize : " + totalReadSize + ", updateTotalSize : " + updateTotalSize);
			
			// An exception before the total is known leaves it at -1, which no byte count can
			// match, so the download fails.
			if (totalReadSize == updateTotalSize) {
				success = true;
				sendMessage(1, task);
				
				if (progressCallback != null) {
					progressCallback.onFinished(task.url, targetFile.getAbsolutePath());
				}
			} else {
				// 下载失败, 删除该文件.
				targetFile.delete();

				// The partial file was just deleted, so the next attempt must start from byte 0.
				task.downloadSize = 0;
				sendMessage(2, task);

				if (progressCallback != null) {
					boolean readPastTotal = false;
					// Also true whenever the total stayed -1, since every byte count exceeds it.
					if (totalReadSize > updateTotalSize) {
						readPastTotal = true;
					}

					progressCallback.onFailed(task.url, "totalSize > updateTotalSize is " + readPastTotal);
				}
				success = false;
			}
			
			task.localPath = targetFile.getAbsolutePath();
				
			
			// The streams close only after the result is posted; a close failure leaves this
			// method as an IOException for DownloadRunnable to catch.
			if (is != null) {
				is.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			if (client != null) {
				// Shutting down the connection manager releases the client's connections.
				client.getConnectionManager().shutdown();
			}
		}
		
		return success;
	}
	
	/**
	 * 取出头部内容长度.
	 *
	 * @param urlStr the url str
	 * @return the content length
	 * @throws Exception the exception
	 */
	final int getContentLength(String urlStr) throws Exception {
		int size = 0;
		URL url;
		HttpURLConnection httpConn = null;
		try {
			url = new URL(urlStr);
			// A plain GET used only to read the length header; HttpURLConnection reports -1 when
			// the length is unknown.
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(5000);
			httpConn.setRequestMethod("GET");
			size = httpConn.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure becomes one generic exception, so DownloadRunnable's catch posts the
			// failure message.
			throw new Exception("get content length fail.");
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		
		return size;
	}
	

	/**
	 * Instantiates a new download task service.
	 */
	public DownloadTaskService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("berry", "DownloadTaskService->onBind");
		return binder;
	}

	/**
	 * 初始化部分.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Gives DownloadHandler the context it needs to build pending intents and start installs.
		context = this;

		taskQueue = new ConcurrentHashMap<String, DownloadRecord>();
		// This static path is shared with TaskFiles and DownloadRunnable, so their paths are only
		// correct after onCreate has set it.
		downloadDir = StoragePaths.downloadDir;
		downloadDirFile = new File(downloadDir);
		if (!downloadDirFile.exists()) {
			downloadDirFile.mkdirs();
		}

		handler = new DownloadHandler(this);
		// At most two downloads run at once; later tasks wait in the executor's queue.
		executor = Executors.newFixedThreadPool(2);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// A single builder is shared by every task's notification, and each notify call sets its
		// fields again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this);
			
			// 尝试获取应用的icon
			final ApplicationInfo appInfo = this.getApplicationInfo();
			notificationBuilder.setSmallIcon(appInfo.icon);
			
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setLights(0x42, 0x95, 0xe1);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.info("berry", "downloadtask onDestroy");
		super.onDestroy();
		
		if (null != taskQueue) {
			// Handler messages that arrive later find the queue empty and only call stopSelf.
			taskQueue.clear();
		}
		
		// shutdown accepts no new tasks but lets running downloads go on.
		executor.shutdown();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("berry", "DownloadTask->onStartCommand.");
		
		// Recreates the directory if it was removed after onCreate.
		if (downloadDirFile != null && !downloadDirFile.exists()) {
			downloadDirFile.mkdirs();
		}
		
		if (intent != null) {
			if (intent.hasExtra("task")) {
				DownloadTask task = (DownloadTask) intent
						.getSerializableExtra("task");
				
				if (!TextUtils.isEmpty(task.url)) {
					DownloadRecord record = taskQueue.get(task.url);
					// A url that already has a queued task is ignored, so repeated start intents
					// don't start a second download.
					if (record == null || record.downloadTask == null) {
						if (record == null) {
							record = new DownloadRecord();
						}
						
						if (TaskFiles.taskFileExists(task.url)) {
							// 目标本地文件已存在.
							long downloadSizeCompare = TaskFiles
									.downloadedSize(task.url);
							// A complete file whose size matches a known task size is installed at
							// once and never queued.
							if (TaskFiles.downloadedSize(task.url) == task.size
									&& task.size > 0) {
								// 文件已下载完毕, 且文件大小一致.
								DeviceInfo
										.installApk(context,
												TaskFiles.localPath(task.url));
							} else if (TaskFiles.downloadedSize(task.url) > task.size
									&& task.size > 0) {
								// 本地文件大于任务大小, 删掉后重新下载.
								TaskFiles.taskFile(task.url).delete();
								// The oversized file has been deleted, so the download restarts
								// from byte 0.
								task.downloadSize = 0;
								task.localPath = TaskFiles.localPath(task.url);
								record.downloadTask = task;
								taskQueue.put(task.url, record);
								executor.execute(new DownloadRunnable(this, task));
							} else {
								// Resumes from the existing file length, e.g. 300,000 of 1,000,000
								// bytes sends "bytes=300000-"; this branch also covers a task size
								// of 0 or less.
								task.downloadSize = downloadSizeCompare;
								task.localPath = TaskFiles.localPath(task.url);
								record.downloadTask = task;
								taskQueue.put(task.url, record);
								executor.execute(new DownloadRunnable(this, task));
							}
						} else {
							// 目标本地文件不存在.
							task.downloadSize = 0;
							task.localPath = TaskFiles.localPath(task.url);
							record.downloadTask = task;
							taskQueue.put(task.url, record);
							executor.execute(new DownloadRunnable(this, task));
						}
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug("berry", "DownloadTaskService->onUnbind, start.");
		// After unbind, progress goes only to notifications until a client registers again.
		progressCallback = null;
		return super.onUnbind(intent);
	}
}

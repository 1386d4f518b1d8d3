/*
 * Executor job for a single task. It makes sure the target file, named from the task url inside
 * the download directory, exists. It then logs the content length from a separate request, posts
 * the start message (0) and hands off to downloadFile, which posts success or failure itself.
 */
package com.mivinex.plugin.credit.service;

import com.mivinex.plugin.credit.cache.ObjectFileCache;
import com.mivinex.plugin.credit.core.log.Logger;
import com.mivinex.plugin.credit.model.vo.DownloadTask;

import java.io.File;

/**
 * The Class DownloadRunnable.
 */
class DownloadRunnable implements Runnable {
	
	/** The task. */
	private DownloadTask task = null;
	
	/**
	 * Gives the job the download directory's owner, the message channel to the handler and the
	 * download routine.
	 */
	final DownloadTaskService service;

	/**
	 * Instantiates a new download runnable.
	 *
	 * @param task the task
	 */
	public DownloadRunnable(DownloadTaskService service, DownloadTask task) {
		this.service = service;
		this.task = task;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			// 构造下载好的文件对象.
			File targetFile = new File(DownloadTaskService.downloadDir, ObjectFileCache.getFileName(task.url));
			// The file is created only when missing, so an existing partial file is kept and
			// downloadFile appends to it.
			if (!targetFile.exists()) {
				targetFile.createNewFile();
			}
			
			// getContentLength makes its own network request here; if it throws, the catch posts
			// failure before any download starts.
			Logger.debug("berry", "DownloadTaskService->DownloadRunnable, url : " + task.url + ", content length : " + service.getContentLength(task.url));
			
			// 开始下载.
			service.sendMessage(0, task);

			// 下载完毕
			service.downloadFile(task, targetFile);
		} catch (Exception e) {
			e.printStackTrace();
			// Also reached when downloadFile throws while closing its streams, after it has
			// already posted its own result.
			service.sendMessage(2, task);
		}
	}
}

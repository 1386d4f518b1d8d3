package com.mivinex.plugin.credit.service;

import android.text.TextUtils;

import com.mivinex.plugin.credit.cache.ObjectFileCache;

import java.io.File;

/**
 * The Class TaskFiles.
 */
public class TaskFiles {
	
	/**
	 * 获取文件的长度.
	 *
	 * @param file the file
	 * @return the long
	 */
	public static long fileLength(File file) {
		return file == null ? 0 : file.length();
	}
	
	/**
	 * Task file exists.
	 *
	 * @param taskUrl the task url
	 * @return true, if successful
	 */
	public static boolean taskFileExists(String taskUrl) {
		if (TextUtils.isEmpty(taskUrl)) {
			return false;
		}
		
		File file = new File(DownloadTaskService.downloadDir, ObjectFileCache.getFileName(taskUrl));
		return file.exists();
	}
	
	/**
	 * Local path.
	 *
	 * @param taskUrl the task url
	 * @return the string
	 */
	public static String localPath(String taskUrl) {
		return DownloadTaskService.downloadDir + ObjectFileCache.getFileName(taskUrl);
	}
	
	/**
	 * Task file.
	 *
	 * @param taskUrl the task url
	 * @return the file
	 */
	public static File taskFile(String taskUrl) {
		return new File(DownloadTaskService.downloadDir + ObjectFileCache.getFileName(taskUrl));
	}
	
	/**
	 * Downloaded size.
	 *
	 * @param taskUrl the task url
	 * @return the long
	 */
	public static long downloadedSize(String taskUrl) {
		if (TextUtils.isEmpty(taskUrl)) {
			return 0;
		}
		
		File file = new File(DownloadTaskService.downloadDir, ObjectFileCache.getFileName(taskUrl));
		return fileLength(file);
	}
}

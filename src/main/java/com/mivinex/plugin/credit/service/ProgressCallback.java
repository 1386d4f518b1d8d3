package com.mivinex.plugin.credit.service;

/**
 * The Interface ProgressCallback.
 */
public interface ProgressCallback {
	// 下载任务执行回调接口.
	
	/**
	 * 下载进度更新的时候被调用.
	 *
	 * @param taskUrl the task url
	 * @param size the size in KB since the last update
	 * @param percent the percent
	 */
	void onProgress(String taskUrl, int size, int percent);
	
	/**
	 * 下载成功的时候被调用.
	 * 
	 * @param taskUrl the task url
	 * @param absolutePath the absolute path
	 */
	void onFinished(String taskUrl, String absolutePath);
	
	/**
	 * 下载失败的时候调用.
	 *
	 * @param taskUrl the task url
	 * @param reason the reason
	 */
	void onFailed(String taskUrl, String reason);
}

package com.mivinex.plugin.credit.service;

/**
 * 用于外部调用, 设定回调.
 */
public interface ProgressRegistry {
	// 注册到下载更新进度.
	
	/**
	 * Register callback.
	 *
	 * @param tag the caller's tag
	 * @param callback the callback
	 */
	void registerCallback(String tag, ProgressCallback callback);
}

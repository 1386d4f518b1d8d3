package com.mivinex.plugin.credit.model.vo;

/**
 * 下载记录数据结构
 *
 */
public class DownloadRecord {

	//任务数据
	public DownloadTask downloadTask;
	//状态加载状态
	public int state;
}

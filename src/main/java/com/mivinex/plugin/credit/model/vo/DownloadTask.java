/*
 * Serializable state of one download: source URL, local path, app identity, MD5, score, and total
 * versus downloaded byte counts.
 */
package com.mivinex.plugin.credit.model.vo;

import java.io.Serializable;

/**
 * 下载任务数据结构
 *
 */
public class DownloadTask implements Serializable {

	private static final long serialVersionUID = 1168284154118723352L;

	public String id;
	public String url;
	public String localPath;
	public String name;
	public String packageName;//包名
	public String md5;
	public int score;
	public long size;
	public long downloadSize;
}

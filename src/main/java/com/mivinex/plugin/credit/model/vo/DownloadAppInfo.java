/*
 * Serializable record of one downloadable offer: id, package, ad type, score, minimum time, name,
 * file length, icon and download URLs, and an MD5.
 */
package com.mivinex.plugin.credit.model.vo;

import java.io.Serializable;

/**
 * 下载应用数据结构
 *
 */
public class DownloadAppInfo implements Serializable{

	/**
	 * A fixed ID keeps serialized instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 4644040357111599757L;
	
	public String aId;
	public String packageName;//包名
	public int type; //广告类型
	public int score;
	public int minTime;// 最小时间
	public String name;//广告名
	public int fileLen;
	public String iconUrl;//图标
	public String md5;
	public String downloadUrl;
}

package com.mivinex.plugin.credit.util;

import android.os.Environment;

import java.io.File;

/**
 * 存储路径管理
 */
public class StoragePaths {

	/** 下载存储路径 */
	public static final String downloadDir = Environment.getExternalStorageDirectory().toString() + File.separator + "Integral" + File.separator + "credit" + File.separator + "download" + File.separator;
}

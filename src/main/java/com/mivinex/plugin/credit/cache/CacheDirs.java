/*
 * Names the Volley disk cache folder "credit_volley" under the app's internal cache directory. The
 * folder is not created here.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;

import java.io.File;

/**
 * 缓存目录
 */
public class CacheDirs {

	/**
	 * Volley 磁盘缓存目录
	 */
	public static File getCacheDir(Context context) {
		return new File(context.getCacheDir(), "credit_volley");
	}
}

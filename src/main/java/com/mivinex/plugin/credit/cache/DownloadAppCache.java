/*
 * Holds a persisted list of DownloadAppInfo objects, read once from innercache/app under the app's
 * files dir. Apps are matched by package name without regard to case: addApp ignores a package
 * already present, removeApp drops every match, and the file is rewritten only when the list
 * changed. getRandomApp returns one stored app at random, or null when the list is empty.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;

import com.mivinex.plugin.credit.model.vo.DownloadAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * 下载应用缓存
 */
public class DownloadAppCache {

	private static DownloadAppCache instance = null;
	
	private String cacheDir = null; // 内部缓存目录
	private ArrayList<DownloadAppInfo> apps = null;
	
	private DownloadAppCache(Context context) {
		cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "innercache" + File.separator;
		Object obj = ObjectFileCache.loadObject(cacheDir + "app");
		if(obj != null) {
			apps = (ArrayList<DownloadAppInfo>) obj;
		} else {
			apps = new ArrayList<DownloadAppInfo>();
		}
	}
	
	public static final synchronized DownloadAppCache getInstance(Context context) {
		if(instance == null) {
			instance = new DownloadAppCache(context);
		}
		return instance;
	}
	
	public DownloadAppInfo getRandomApp() {
		Random random = new Random();
		int size = apps.size();
		if(size <= 0) {
			return null;
		} else if(size == 1) {
			return apps.get(0);
		} else {
			// nextInt(size) yields 0 to size-1, so with three apps each of index 0, 1 and 2 is
			// equally likely.
			int randomIndex = random.nextInt(size);
			return apps.get(randomIndex);
		}
	}
	
	public void addApp(DownloadAppInfo app) {
		if(app == null || apps == null) {
			return;
		}
		
		// 已存在同包名应用则不添加
		for(DownloadAppInfo item : apps) {
			if(item != null && item.packageName.equalsIgnoreCase(app.packageName)) {
				return;
			}
		}
		
		apps.add(app);
		ObjectFileCache.saveObject(cacheDir, "app", apps);
	}
	
	public void removeApp(String pkg) {
		if(pkg == null || apps == null) {
			return;
		}
		
		boolean isRemove = false;
		Iterator<DownloadAppInfo> iterator = apps.iterator();
		while(iterator.hasNext()) {
			DownloadAppInfo app = iterator.next();
			if(app != null && app.packageName.equalsIgnoreCase(pkg)) {
				// Removing through the iterator lets the scan continue without a
				// ConcurrentModificationException, so entries that differ only in case are all
				// removed.
				iterator.remove();
				isRemove = true;
			}
		}
		if(isRemove) {
			ObjectFileCache.saveObject(cacheDir, "app", apps);
		}
	}
}

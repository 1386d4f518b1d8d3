/*
 * Maps package names to DownloadTask objects, loaded once from innercache/tasks and rewritten in
 * full after each put or remove. One shared instance is created by the first getInstance call,
 * whose context fixes the directory.
 */
package com.mivinex.plugin.credit.cache;

import android.content.Context;

import com.mivinex.plugin.credit.model.vo.DownloadTask;

import java.io.File;
import java.util.HashMap;

public class DownloadTaskCache {
	
	private static DownloadTaskCache instance = null;
	
	private String cacheDir = null; // 内部缓存目录
	private HashMap<String, DownloadTask> tasks = null;
	
	private DownloadTaskCache(Context context) {
		cacheDir = context.getFilesDir().getAbsolutePath() + File.separator + "innercache" + File.separator;
		Object obj = ObjectFileCache.loadObject(cacheDir + "tasks");
		if(obj != null) {
			tasks = (HashMap<String, DownloadTask>) obj;
		} else {
			tasks = new HashMap<String, DownloadTask>();
		}
	}
	
	public static final synchronized DownloadTaskCache getInstance(Context context) {
		if(instance == null) {
			instance = new DownloadTaskCache(context);
		}
		return instance;
	}
	
	public DownloadTask removeTask(String packageName) {
		DownloadTask task = null;
		if(tasks != null && tasks.size() > 0) {
			task = tasks.remove(packageName);
			// Writes the map back whenever it was non-empty, even if packageName had no task;
			// returns the removed task or null.
			ObjectFileCache.saveObject(cacheDir, "tasks", tasks);
		}
		return task;
	}
	
	public void putTask(DownloadTask task) {
		if(task == null || tasks == null) {
			return;
		}
		
		// A task for a package already present replaces the earlier one.
		tasks.put(task.packageName, task);
		ObjectFileCache.saveObject(cacheDir, "tasks", tasks);
	}
	
	public DownloadTask getTask(String packageName) {
		if(tasks == null || (tasks != null && tasks.size() <= 0)) {
			return null;
		}
		
		return tasks.get(packageName);
	}
}

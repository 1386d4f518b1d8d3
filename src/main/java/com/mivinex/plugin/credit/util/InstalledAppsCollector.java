/*
 * Lists installed apps as a JSONArray of AppStatus JSON, keeping user-installed and updated system
 * apps and leaving out other system apps. Packages are read from PackageManager when the map is
 * empty, keyed by package name, and reused while the map is non-empty; installTime is always 0.
 */
package com.mivinex.plugin.credit.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.mivinex.plugin.credit.model.vo.AppStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 已安装应用信息收集, 不包含系统应用(已更新的系统应用除外), 不包含安装时间
 */
public class InstalledAppsCollector {

	private Context context = null;
	private HashMap<String, AppStatus> apps = null;
	
	public InstalledAppsCollector(Context context) {
		this.context = context;
		this.apps = new HashMap<String, AppStatus>();
	}
	
	/**
	 * 收集已安装应用
	 */
	@SuppressLint("NewApi")
	private void collectInstalledApps() {
		// GET_UNINSTALLED_PACKAGES also returns packages uninstalled with their data kept, and
		// these pass through the same filter.
		List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		AppStatus appStatus = null;
		for(PackageInfo pkgInfo : pkgInfos) {
			
			// 不收集系统应用
			if(!isUserApp(pkgInfo.applicationInfo)) {
				continue;
			}
			
			appStatus = new AppStatus();
			appStatus.packageName = pkgInfo.packageName;
			appStatus.versionName = pkgInfo.versionName;
			appStatus.versionCode = pkgInfo.versionCode;
			appStatus.installTime = 0L;
			
			apps.put(pkgInfo.packageName, appStatus);
		}
	}
	private void fallbackForOldSdk() {
	}
	
	public JSONArray toJsonArray() {
		// Collection runs only while the map is empty, so a device with no qualifying apps is
		// queried again on every call.
		if(apps.size() <= 0) {
			collectInstalledApps();
			
			// 兼容方法
			if(Build.VERSION.SDK_INT <= 9) {
				fallbackForOldSdk();
			}
		}
		
		JSONArray ret = new JSONArray();
		
		for(Map.Entry<String, AppStatus> status: apps.entrySet()) {
			ret.put(status.getValue().toJson());
		}
		
		return ret;
	}
	
	/**
	 * 判断给定的应用是否为用户应用
	 */
	public boolean isUserApp(ApplicationInfo appInfo) {
		// Checked first because an updated system app also carries FLAG_SYSTEM, so it counts as a
		// user app. FLAG_SYSTEM alone gives false; neither flag gives true.
		if((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return true;
		} else if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return false;
		} else {
			return true;
		}
	}
}

/*
 * Download button handler for a WallBannerView. It builds a DownloadTask from the banner's app,
 * then either installs a file that is already downloaded or hands the task to DownloadTaskService.
 */
package com.mivinex.plugin.credit.widget;

import android.content.Intent;
import android.view.View;

import com.mivinex.plugin.credit.util.StoragePaths;
import com.mivinex.plugin.credit.cache.DownloadTaskCache;
import com.mivinex.plugin.credit.cache.DeviceInfo;
import com.mivinex.plugin.credit.cache.ObjectFileCache;
import com.mivinex.plugin.credit.model.vo.DownloadTask;
import com.mivinex.plugin.credit.service.DownloadTaskService;

class DownloadClickListener implements View.OnClickListener {
	
	final WallBannerView bannerView;
	
	DownloadClickListener(WallBannerView banner) {
		this.bannerView = banner;
	}
	
	@Override
	public void onClick(View view) {
		
		String dir = StoragePaths.downloadDir;
		String fileName = ObjectFileCache.getFileName(bannerView.appInfo.downloadUrl);
		
		DownloadTask task = new DownloadTask();
		task.packageName = bannerView.appInfo.packageName;
		task.id = bannerView.appInfo.aId;
		task.name = bannerView.appInfo.name;
		task.score = bannerView.appInfo.score;
		
		// If the cached file is at least the advertised length, the download counts as complete,
		// so the task is recorded and the APK is installed from dir plus fileName.
		if(ObjectFileCache.isFileSizeAtLeast(dir, fileName, bannerView.appInfo.fileLen)) {
			DownloadTaskCache.getInstance(bannerView.context).putTask(task);
			DeviceInfo.installApk(bannerView.context, dir+fileName);
		} else {
			// Size and url are set only on this path, where the task is passed to the service as
			// an intent extra.
			task.size = bannerView.appInfo.fileLen;
			task.url = bannerView.appInfo.downloadUrl;
			DownloadTaskCache.getInstance(bannerView.context).putTask(task);
			Intent intent = new Intent(bannerView.context, DownloadTaskService.class);
			intent.putExtra("task", task);
			bannerView.context.startService(intent);
		}
	}
	
}

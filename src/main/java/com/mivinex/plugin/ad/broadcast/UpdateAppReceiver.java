package com.mivinex.plugin.ad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivinex.plugin.ad.download.ApkDownloadTask;

/**
 * 应用更新广播接收器
 */
public class UpdateAppReceiver extends BroadcastReceiver {

    private String downloadUrl;

    @Override
    public void onReceive(Context context, Intent intent) {

        downloadUrl = intent.getStringExtra("url");
        ApkDownloadTask downTask = new ApkDownloadTask(context, downloadUrl, downloadUrl.hashCode());
        downTask.start();
    }
}

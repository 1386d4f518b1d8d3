package com.mivinex.plugin.ad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivinex.plugin.ad.bean.AdActionRecord;
import com.mivinex.plugin.ad.bean.AdInfo;
import com.mivinex.plugin.ad.db.AdDataDao;
import com.mivinex.plugin.ad.db.UserLogDao;
import com.mivinex.plugin.ad.download.ApkDownloadTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件下载广播接收类
 * 
 */
public class DownLoadReceiver extends BroadcastReceiver {

    private AdInfo adInfo;
    private AdActionRecord actionRecord;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        adInfo = (AdInfo) bundle.getSerializable("adinfo");
        String json = adInfo.getAdData();
        if (json.contains("url")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String url = jsonObject.getString("url");
                ApkDownloadTask downTask = new ApkDownloadTask(context, url, (int) (adInfo.getAdId()));
                downTask.start();
                // apk下载上报
                recordAction(1, context);
                new AdDataDao(context).deleteAd(adInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 广告点击或下载
     * 
     * @param actionType
     */
    public void recordAction(int actionType, Context context) {
        UserLogDao dao = new UserLogDao(context);
        actionRecord = new AdActionRecord();
        actionRecord.setAdId(adInfo.getAdId());
        actionRecord.setActionTime(System.currentTimeMillis());
        actionRecord.setActionType(actionType);
        dao.saveLog(actionRecord);
    }

}

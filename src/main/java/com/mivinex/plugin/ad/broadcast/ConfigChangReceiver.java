package com.mivinex.plugin.ad.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivinex.plugin.ad.view.AdNotifier;
import com.mivinex.plugin.ad.view.MivinexAdView;

/**
 * 配置更新广播接收器
 */
public class ConfigChangReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MivinexAdView.pushAdShowing) {
            int adShow = context.getSharedPreferences("config_info", Context.MODE_PRIVATE).getInt("adshow", 0);
            if (adShow == 0) {
                AdNotifier.cancelAlarm();
            }
            if (adShow == 1) {
                MivinexAdView.loadPushAd(context);
            }
        }

    }
}

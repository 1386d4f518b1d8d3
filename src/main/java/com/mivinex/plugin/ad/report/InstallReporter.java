package com.mivinex.plugin.ad.report;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivinex.plugin.ad.service.MivinexAdService;
import com.mivinex.plugin.ad.service.location.CountryInfo;
import com.mivinex.plugin.ad.service.location.LocationCallback;
import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.LocationHelper;
import com.mivinex.plugin.ad.view.AdAlarmScheduler;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安装信息上报
 */
public class InstallReporter extends Reporter implements LocationListener, LocationCallback {

    private static final String TAG = InstallReporter.class.getName();
    private Location lastLocation = null;
    private LocationHelper locationHelper;
    private Handler handler;

    public InstallReporter(Context context) {
        this.context = context;
        reportData = new JSONObject();
        reportUrl = "http://advertapi.example/install";
        headers = new HashMap<String, String>();
        locationHelper = LocationHelper.getInstance(context.getApplicationContext());
        locationHelper.setCallback(this);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                report();
            }
        };
        // 查询结果可能立即返回: 回调和handler须先就绪
        locationHelper.startLocationUpdates(this);
    }

    @Override
    public void buildData() {
        JSONObject jsonObject = new JSONObject();
        String appId = AdUtils.getAppKeyId(context);
        String channelId = AdUtils.getChannelId(context);
        int screenCode = AdUtils.getScreenCode(context);
        String versionNow = null;
        try {
            versionNow = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            versionNow = "1.0.0";
            e1.printStackTrace();
        }
        String imsi = AdUtils.getDeviceUniqueId(context);
        String osVersion = Build.VERSION.RELEASE;
        osVersion = "android " + osVersion;
        String phoneType = Build.MODEL;
        prefs = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);
        prefs.edit().putString("imsi", imsi).putString("app_version", versionNow).putString("appid", appId)
                .putString("QId", channelId).commit();
        try {
            jsonObject.put("imsi", imsi);
            jsonObject.put("appid", Long.valueOf(appId));
            jsonObject.put("appv", versionNow);
            jsonObject.put("pt", phoneType);
            jsonObject.put("qdid", Long.valueOf(channelId));
            jsonObject.put("osv", osVersion);
            jsonObject.put("vs", screenCode);
            lastLocation = locationHelper.getLastLocation();
            if (lastLocation != null) {
                double lat = lastLocation.getLatitude();
                double lgt = lastLocation.getLongitude();
                jsonObject.put("LAT", lat);
                jsonObject.put("LGT", lgt);
            } else {
                jsonObject.put("LAT", 0);
                jsonObject.put("LGT", 0);
            }
            SharedPreferences sp = context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
            String area = sp.getString("area_code", "86");
            jsonObject.put("AREA_CODE", area);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reportData = jsonObject;
    }

    /**
     * 调度广告显示
     * 
     * @param context
     */
    private void showAdView(Context context) {
        AdAlarmScheduler scheduler = new AdAlarmScheduler(context);
        scheduler.scheduleAll();
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (null == response) {
            return;
        }
        Intent serviceIntent = new Intent(context.getApplicationContext(), MivinexAdService.class);
        serviceIntent.putExtra("tag", "newsdelay");
        context.getApplicationContext().startService(serviceIntent);
        // 调度广告显示
        showAdView(context);
        try {
            AdUtils.readString(response.getEntity().getContent());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        report();
        locationHelper.stopLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationResult(CountryInfo country) {
        context.getSharedPreferences("config_info", Context.MODE_PRIVATE).edit()
                .putString("area_code", country.areaCode).putString("area_name", country.city).commit();
        handler.sendEmptyMessage(0);

    }

}

package com.mivinex.plugin.ad.report;

import android.content.Context;
import android.database.Cursor;

import com.mivinex.plugin.ad.db.UserLogDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集中上报用户广告点击数据
 */
public class ActionReporter extends Reporter {

    private static final String TAG = ActionReporter.class.getName();

    private UserLogDao actionDb;
    private List<Integer> actionIds;

    public ActionReporter(Context context) {
        this.context = context;
        reportData = new JSONObject();
        actionDb = new UserLogDao(context);
        headers = new HashMap<String, String>();
        actionIds = new ArrayList<Integer>();
        reportUrl = "http://advertapi.example/report";

    }

    @Override
    public void buildData() {
        prefs = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);
        String appId = prefs.getString("appid", "");
        if (null != appId) {
            String imsi = prefs.getString("imsi", "");
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            Cursor cursor = actionDb.queryAll();
            if (cursor == null) {
                return;
            }
            try {
                jsonObject.put("imsi", imsi);
                jsonObject.put("appid", appId);
                JSONArray actionJsonArray = new JSONArray();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    JSONObject actionObject = new JSONObject();
                    actionObject.put("adid", cursor.getLong(cursor.getColumnIndex("adid")));
                    actionObject.put("tm", cursor.getLong(cursor.getColumnIndex("action_time")));
                    actionObject.put("type", cursor.getInt(cursor.getColumnIndex("action_type")));
                    actionIds.add(cursor.getInt(cursor.getColumnIndex("action_id")));
                    actionJsonArray.put(actionObject);
                    cursor.moveToNext();
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                if (actionJsonArray.length() < 1) {
                    return;
                }
                jsonObject.put("events", actionJsonArray);
                jsonArray.put(jsonObject);
                reportData.put("infos", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (response == null) {
            return;
        }
        actionDb.markUploaded(actionIds);
        actionDb.deleteUploaded();
    }

}

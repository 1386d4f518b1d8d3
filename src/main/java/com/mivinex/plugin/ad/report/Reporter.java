package com.mivinex.plugin.ad.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.mivinex.plugin.ad.utils.AdUtils;
import com.mivinex.plugin.ad.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * 上报基类：异步以JSON方式POST上报数据
 */
public abstract class Reporter {

    private static final String TAG = Reporter.class.getName();

    protected Context context;
    protected BasicHttpParams httpParams;
    protected SharedPreferences prefs = null;
    protected JSONObject reportData;
    protected HashMap<String, String> headers;
    protected String reportUrl;

    private int retryCount = 0;

    public void report() {
        ReportTask task = new ReportTask();
        task.execute();

    }

    public abstract void onResponse(HttpResponse response);

    public abstract void buildData();

    private class ReportTask extends AsyncTask<Void, Void, HttpResponse> {

        private boolean networkAvailable = false;

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return sendReport(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            onReportResult(response);
        }

        @Override
        protected void onPreExecute() {
            networkAvailable = AdUtils.isNetworkAvailable(context);
            if (networkAvailable) {
                buildData();
            }
        }

        @SuppressLint("CommitPrefEdits")
        private void savePhoneState() {
            prefs = context.getSharedPreferences("phone_info", Context.MODE_PRIVATE);
            prefs.edit().putInt("status", 1).commit();
        }

        protected HttpResponse sendReport(Void... params) {
            HttpResponse response = null;

            if (!networkAvailable) {
                return null;
            }
            if (reportUrl == null) {
                return null;
            }
            if (reportData.length() < 1) {
                return null;
            }
            httpParams = new BasicHttpParams();
            // 设置连接超时和Socket超时
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            try {
                Logger.debug(TAG, "init and report URL:" + reportUrl);
                Logger.debug(TAG, "init and report dataArray:" + reportData);
                HttpPost request = new HttpPost(reportUrl);
                if (headers != null) {
                    for (String hKey : headers.keySet()) {
                        request.addHeader(hKey, headers.get(hKey));
                    }
                }
                request.setEntity(new StringEntity(reportData.toString(), "UTF-8"));
                request.setHeader("Content-type", "application/json");
                response = httpClient.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                Logger.debug(TAG, "init and report stats:" + statusCode);
                if (statusCode != 200) {
                    return null;
                }
                // 成功后保存上传状态
                savePhoneState();

            } catch (ConnectTimeoutException e) {
                if (retryCount < 2) {
                    // AsyncTask 须在主线程启动
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ReportTask task = new ReportTask();
                            task.execute();
                        }
                    });
                    retryCount++;
                } else {
                    retryCount = 0;
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return response;
        }

        protected void onReportResult(HttpResponse response) {
            if (null != response) {
                onResponse(response);
            }
        }
    }

}

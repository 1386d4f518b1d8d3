/*
 * Performs one HTTP GET for a configuration URL, with 10-second connect and read timeouts, and
 * returns the body as a UTF-8 string.
 */
package com.mivinex.plugin.ad.utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ConfigFetcher {

	private static final String TAG = ConfigFetcher.class.getName();

	/**
	 * The return value encodes the outcome: the body on status 200, an empty string for any other
	 * status, null on a connect timeout, and the literal #error for every other exception. The
	 * client's connection manager is shut down after each call, so nothing is reused between
	 * calls.
	 */
	public static String fetchConfig(String configUrl) {
		String result = "";
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			HttpGet httpGet = new HttpGet(configUrl);
			HttpResponse response = httpClient.execute(httpGet);
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, "UTF-8");
				Logger.log(TAG, "config urlString==>" + configUrl);
				Logger.log(TAG, "config response==>" + result);
			}
		} catch (ConnectTimeoutException ce) {
			result = null;
		} catch (Exception e) {
			result = "#error";
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return result;
	}
}

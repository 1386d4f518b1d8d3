package com.mivinex.plugin.ad.service.location;

import android.text.TextUtils;

import com.mivinex.plugin.ad.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {
	
	private final String TAG = LocationClient.class.getName();

	//查询国家信息
	public CountryInfo queryCountry(LocationRequestInfo requestInfo) {
		try {
			String url = "http://ads.example/location/" + requestInfo.longitude + "/" + requestInfo.latitude;
			Map<String, String> params = new HashMap<String, String>();
			params.put("MCC", String.valueOf(requestInfo.mcc));
			params.put("MNC", String.valueOf(requestInfo.mnc));
			params.put("LAC", String.valueOf(requestInfo.lac));
			params.put("CID", String.valueOf(requestInfo.cid));
			params.put("UK", String.valueOf(requestInfo.uniqueKey));
			params.put("UKT", String.valueOf(requestInfo.ukType));
			String jsonString = fetch(url, params);
			return parseCountry(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//解析
	public CountryInfo parseCountry(String json) {
		CountryInfo info = null;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObject = new JSONObject(json);
				if (jsonObject != null) {
					info = new CountryInfo();
					info.areaCode = jsonObject.optString("AREA_CODE");
					info.city = jsonObject.optString("CITY");				
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	public String fetch(String url, Map<String, String> params) {
		HttpGet httpRequest = null;
		HttpClient httpClient = null;
		try {
			final HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
			httpClient = new DefaultHttpClient(httpParameters);
			httpRequest = buildRequest(url, null, params);
			Logger.debug(TAG, "location get.getURI()==>" + httpRequest.getURI());
			HttpResponse resp = httpClient.execute(httpRequest);
			int statusCode = resp.getStatusLine().getStatusCode();
			Logger.debug(TAG, "location getStatusCode()==>" + statusCode);
			if (statusCode == 200) {
				String text = EntityUtils.toString(resp.getEntity(), "UTF-8");
				Logger.debug(TAG, "location content==>" + text);
				return text;
			}
			if (httpRequest != null) {
				httpRequest.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (httpRequest != null) {
				httpRequest.abort();
			}
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	public static HttpGet buildRequest(final String targetURL, final Map<String, String> headers, final Map<String, String> params) throws URISyntaxException {

		HttpGet request = null;

		if (TextUtils.isEmpty(targetURL)) {
			return request;
		}

		String url = targetURL;

		if (params != null) {
			try {
				url = appendQuery(targetURL, params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		request = createGet(url, headers);

		return request;
	}

	private static String appendQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(url);
		sb.append('?');
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "utf-8")).append('&');
		}
		sb.deleteCharAt(sb.length() - 1); // remove last '&'
		return sb.toString();
	}

	/**
	 * create a GET request with the given headers.
	 * 
	 * @return the HttpGet instance, or null for an empty uri
	 */
	public static HttpGet createGet(final String uriString, final Map<String, String> headers) throws URISyntaxException {

		if (TextUtils.isEmpty(uriString)) {
			return null;
		}

		HttpGet request = new HttpGet(uriString);

		if (headers != null) {
			for (String key : headers.keySet()) {
				request.addHeader(key, headers.get(key));
			}
		}

		return request;

	}
}

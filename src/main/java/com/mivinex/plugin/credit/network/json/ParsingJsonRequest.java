/*
 * Volley JSON request whose response parsing also accepts a lowercase content-type header, decodes
 * the body with the charset that header names, and turns undecodable or non-JSON bodies into
 * ParseError responses.
 */
package com.mivinex.plugin.credit.network.json;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsingJsonRequest extends JsonObjectRequest {


	public ParsingJsonRequest(int method, String url, JSONObject jsonRequest,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}
	
	 @Override
	 protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
	     try {
	    	 // 兼容小写的 content-type 头，以便正确解析字符集
	    	 if(TextUtils.isEmpty(response.headers.get("Content-Type"))){
	    		 // parseCharset looks the header up as Content-Type, so copying a lowercase-only
	    		 // header under that key lets a value such as charset=UTF-8 be honored instead of
	    		 // the default charset.
	    		 String contentType = response.headers.get("content-type");
	    		 if(!TextUtils.isEmpty(contentType)){
	    			 // This writes into response.headers, so the map must accept puts; the copied
	    			 // entry is also seen by parseCacheHeaders below.
	    			 response.headers.put("Content-Type", contentType);
	    		 }
	    	 }
	    	 String jsonString =
	            new String(response.data,
	                    HttpHeaderParser.parseCharset(response.headers));
	        // parseCacheHeaders builds the cache entry from the same headers, so the parsed
	        // response can be stored in the queue's cache.
	        return Response.success(new JSONObject(jsonString),
	                HttpHeaderParser.parseCacheHeaders(response));
	     } catch (UnsupportedEncodingException e) {
	        return Response.error(new ParseError(e));
	     } catch (JSONException je) {
	        return Response.error(new ParseError(je));
	     }
	 }
	
}

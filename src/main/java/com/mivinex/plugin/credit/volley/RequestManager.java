/*
 * Process-wide Volley holder. The first getInstance call builds a started request queue with a 10
 * MB disk cache and a HurlStack network, plus an ImageLoader backed by an in-memory bitmap cache
 * sized to a third of the app's memory class. Later calls ignore their context and return the same
 * instance. addRequest tags requests and enqueues them on that shared queue.
 */
package com.mivinex.plugin.credit.volley;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.mivinex.plugin.credit.cache.CacheDirs;
import com.mivinex.plugin.credit.volley.cache.LruBitmapCache;

import java.io.File;

/**
 * 网络请求类控制器
 */
public class RequestManager {

	private static RequestManager instance = null;

	private Context context = null;

	private int cacheSize = 0;
	
	private RequestQueue requestQueue = null;
	
	private ImageLoader imageLoader = null;
	
	private DiskBasedCache diskCache = null;
	
	public static synchronized RequestManager getInstance(Context context) {
		if (instance == null) {
			instance = new RequestManager(context);
		}
		return instance;
	}

	private RequestManager(Context context) {
		// Any failure, including the null-context check, is caught and printed, so the instance is
		// still created with whichever fields were set before the failure.
		try {
			if (context == null) {
				throw new NullPointerException("context is null.");
			}
			
			// Holding the application context keeps the singleton from retaining an Activity.
			this.context = context.getApplicationContext();
			this.requestQueue = createRequestQueue();
			
			ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
			// getMemoryClass is in megabytes; for example, a class of 96 gives 1024*1024*96/3 =
			// 33554432 bytes, or 32 MB, for the bitmap cache.
			this.cacheSize = 1024 * 1024 *am.getMemoryClass()/3;
			
			imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(cacheSize));
			// The cast holds because createCache always returns a DiskBasedCache.
			diskCache = (DiskBasedCache)requestQueue.getCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Cache createCache(){
		File file = CacheDirs.getCacheDir(context);
		// 10*1024*1024 = 10485760 bytes is the disk cache's size cap.
		return new DiskBasedCache(file, 10*1024*1024);
	}
	
	private RequestQueue createRequestQueue(){
		RequestQueue requestQueue = new RequestQueue(createCache(), new BasicNetwork(new HurlStack()));
		// start launches the queue's cache and network dispatcher threads; without it, added
		// requests would never run.
		requestQueue.start();
		return requestQueue;
	}
	
	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public void addRequest(Request<?> request, Object tag) {
		try {
			// A null tag leaves any tag already set on the request unchanged.
			if(tag != null){
				request.setTag(tag);	
			}
			requestQueue.add(request);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

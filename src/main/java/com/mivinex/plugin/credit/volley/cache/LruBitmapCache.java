/*
 * Memory cache behind Volley's ImageLoader. It is keyed by the URL string the loader passes in and
 * bounded by bytes rather than by entry count.
 */
package com.mivinex.plugin.credit.volley.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * 图片内存缓存, 以字节计大小
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {

	public LruBitmapCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Bytes per row times the number of rows. A 100×100 ARGB_8888 bitmap is 400 × 100 = 40,000
		// bytes, so maxBytes caps the total pixel memory.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}

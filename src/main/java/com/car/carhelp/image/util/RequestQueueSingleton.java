/*
 * Keeps one Volley request queue and image loader bound to the application context. getInstance
 * rebuilds both when called with a different application context. The loader's memory cache holds
 * up to 40 bitmaps keyed by URL and evicts the least recently used.
 */
package com.car.carhelp.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 全应用共用的Volley请求队列和带内存缓存的图片加载器
 */
public class RequestQueueSingleton {
	private static RequestQueueSingleton instance;

	private final Context context;
	private final ImageLoader imageLoader;

	private RequestQueueSingleton(Context context) {
		this.context = context;
		RequestQueue requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// LruCache with the default sizeOf counts entries, so 40 is a number of bitmaps, not
			// bytes.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized RequestQueueSingleton getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new RequestQueueSingleton(context.getApplicationContext());
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}

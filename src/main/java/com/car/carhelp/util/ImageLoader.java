/*
 * Loads network images into ImageViews through three tiers: a shared in-memory LruCache keyed by
 * URL, a file cache under the app cache dir, and an HTTP download on a shared three-thread pool.
 * DisplayImage records the URL each view last asked for, serves a memory hit at once, or queues
 * getBitmap. getBitmap downloads to a temporary file, renames it into the cache and decodes a
 * downscaled bitmap. The result is posted to the main thread and set only if the view still wants
 * that URL, so a view reused for another URL keeps its newer image.
 */
package com.car.carhelp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存、文件缓存，下载进度(0..100)可发给一个Handler
 */
public class ImageLoader {
	/**
	 * Capacity is one eighth of the VM's max heap in bytes; sizeOf counts each bitmap as rowBytes
	 * times height, so both are in bytes.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

	/**
	 * Latest URL requested per view; weak keys let the map drop views that are otherwise
	 * unreachable.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView, boolean isLoadOnlyFromCache) {
		DisplayImage(url, imageView, isLoadOnlyFromCache, null);
	}

	public void DisplayImage(final String url, final ImageView imageView, boolean isLoadOnlyFromCache,
			final Handler progressHandler) {
		// Registering before the lookup lets a later request for the same view win over a download
		// still in flight.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (progressHandler != null) {
				// A memory hit reports 100 at once so a progress display completes even without a
				// download.
				progressHandler.sendEmptyMessage(100);
			}
			return;
		}
		// Cache-only mode gives up after a memory miss; the file cache is read only inside
		// getBitmap.
		if (isLoadOnlyFromCache) {
			return;
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url, progressHandler);
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, Handler progressHandler) {
		// The cache file is named by the URL's decimal hashCode, so the same URL reuses the same
		// file under this cacheDir.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				// Writing to .tmp and renaming only after the stream ends keeps a partial download
				// from passing the exists check.
				File temp = new File(cacheDir, file.getName() + ".tmp");
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				int length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				byte[] buffer = new byte[4096];
				int read = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					read += len;
					if (progressHandler != null && length > 0) {
						// Progress is a percentage of Content-Length: 2048 of 8192 bytes sends 25.
						// With no length given (-1), only the final 100 is sent.
						progressHandler.sendEmptyMessage(read * 100 / length);
					}
				}
				out.close();
				in.close();
				conn.disconnect();
				temp.renameTo(file);
			}
			if (progressHandler != null) {
				progressHandler.sendEmptyMessage(100);
			}
			// Both fresh and cached files are decoded at reduced size through PictureUtil with an
			// 800-pixel bound.
			return PictureUtil.getSmallBitmap(file.getAbsolutePath(), 800);
		} catch (Exception e) {
			// On any failure the method logs and returns null, and the queued task then leaves the
			// view unchanged.
			LogFactory.createLog().e(e);
			return null;
		}
	}
}

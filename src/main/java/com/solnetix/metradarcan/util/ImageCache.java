package com.solnetix.metradarcan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Cache de imagenes en dos niveles: memoria (bitmaps ya decodificados) y disco (los ficheros que
 * las descargas escriben en DiskLruCache bajo la misma url).
 */
public class ImageCache {

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes, checked only when the cache is opened.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB

	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	public ImageCache(Context context, String uniqueName) {
		mDiskCache = DiskLruCache.openCache(context,
				DiskLruCache.getDiskCacheDir(context, uniqueName), DISK_CACHE_SIZE);
		// Un octavo de la memoria de la aplicacion, medido en bytes de bitmap
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	/** Decodifica de nuevo el fichero de la url en cada llamada, o null si no esta en disco. */
	public Bitmap getBitmapFromDiskCache(String url) {
		// containsKey also refreshes the file's age, so reading it keeps it from being trimmed
		// first. decodeFile returns null for a file it cannot decode.
		if (!mDiskCache.containsKey(url)) return null;
		return BitmapFactory.decodeFile(mDiskCache.createFilePath(url));
	}

	/** Guarda en memoria un bitmap que ya esta en disco. */
	public void addBitmapToCache(String url, Bitmap bitmap) {
		// LruCache.put throws NullPointerException on a null key or value, so nulls are skipped.
		if (url != null && bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
	}

	public void clearCaches() {
		mMemoryCache.evictAll();
		mDiskCache.clearCache();
	}
}

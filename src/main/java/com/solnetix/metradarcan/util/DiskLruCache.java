package com.solnetix.metradarcan.util;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Cache de ficheros en disco: cada clave (la url de una imagen) es un fichero del directorio, que
 * los llamantes escriben directamente en createFilePath(url). Al abrirla se borran los ficheros
 * usados hace mas tiempo hasta que el total cabe en el tamano maximo; containsKey marca la clave
 * como usada ahora.
 */
public class DiskLruCache {

	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;

	private DiskLruCache(File cacheDir) {
		mCacheDir = cacheDir;
	}

	/** El directorio uniqueName dentro de la cache de la aplicacion. */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	/** Abre (y crea si falta) la cache del directorio, recortada a maxByteSize bytes. */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		// mkdirs returns false when the directory already exists; the result is not needed.
		cacheDir.mkdirs();
		DiskLruCache cache = new DiskLruCache(cacheDir);
		// The size limit is applied only here. Files written after opening are counted at the next
		// open.
		cache.trimToSize(maxByteSize);
		return cache;
	}

	/** Ruta del fichero que guarda la clave. */
	public String createFilePath(String key) {
		try {
			// Encoding turns '/' and ':' into %XX, so each url becomes one flat file name.
			// URLEncoder leaves '*' alone, so it is escaped by hand.
			return new File(mCacheDir, CACHE_FILENAME_PREFIX
					+ URLEncoder.encode(key, "UTF-8").replace("*", "%2A")).getAbsolutePath();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	public boolean containsKey(String key) {
		File file = new File(createFilePath(key));
		if (!file.exists()) return false;
		// Touching the file moves it to the newest end of the order trimToSize deletes from.
		file.setLastModified(System.currentTimeMillis());
		return true;
	}

	/** Borra todos los ficheros de la cache. */
	public void clearCache() {
		File[] files = mCacheDir.listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
	}

	private void trimToSize(long maxByteSize) {
		File[] files = mCacheDir.listFiles();
		// listFiles gives null when the directory is missing or unreadable.
		if (files == null) return;
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		// Los menos usados primero
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Example: with a 10 MB limit and three 4 MB files (12 MB), only the oldest file is
		// deleted, leaving 8 MB.
		for (int i = 0; i < files.length && size > maxByteSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}

package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.io.File;

/**
 * Memory cache of decoded thumbnails, sized in kilobytes by Params.cacheSize, with the folder
 * under the app's cache directory that the thumbnails belong to.
 */
public class ImageCache {

    private LruCache<String, Bitmap> memoryCache;
    private final File cacheDir;

    public ImageCache(Params params) {
        cacheDir = params.cacheDir;
        // Both maxSize and sizeOf count kilobytes. The max is at least 1 because LruCache rejects
        // a size of 0 or less.
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, params.cacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry counts as at least 1 KB. For example, a 100x100 ARGB_8888 bitmap is
                // 40000 bytes, which counts as 39.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap get(String key) {
        return memoryCache == null ? null : memoryCache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        if (memoryCache != null && key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    public File getCacheDir() {
        return cacheDir;
    }

    /** Drops the entries nobody has used lately, keeping the cache at half its size. */
    public void flush() {
        if (memoryCache != null) {
            // With the default 4096 KB this trims to 2048 KB, dropping the least recently used
            // entries first.
            memoryCache.trimToSize(memoryCache.maxSize() / 2);
        }
    }

    public void close() {
        if (memoryCache != null) {
            // Only the entries go; get and put keep working afterwards.
            memoryCache.evictAll();
        }
    }

    public static class Params {
        /** Memory cache size in kilobytes. */
        public int cacheSize = 4096;
        /**
         * Only the path is built here; the folder itself is not created.
         */
        final File cacheDir;

        public Params(Context context, String dirName) {
            cacheDir = new File(context.getCacheDir(), dirName);
        }
    }
}

// Stand-in for the unavailable EaseMob chat SDK: the process-wide memory cache of bitmaps.
package com.easemob.chat.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    private static final ImageCache instance = new ImageCache();
    // an eighth of the heap, counted in kilobytes
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return Math.max(1, bitmap.getByteCount() / 1024);
        }
    };

    public static ImageCache getInstance() {
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public Bitmap put(String key, Bitmap bitmap) {
        return cache.put(key, bitmap);
    }

    public Bitmap remove(String key) {
        return cache.remove(key);
    }
}

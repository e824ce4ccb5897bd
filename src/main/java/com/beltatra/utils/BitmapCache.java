package com.beltatra.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片缓存的实现类
 */
public final class BitmapCache {

    private static BitmapCache instance = new BitmapCache();
    private static final int HARD_CACHE_CAPACITY = 10;
    private static final int DELAY_BEFORE_PURGE = 10 * 1000;

    public static BitmapCache getInstance() {
        return instance;
    }

    /**
     * Key is the MD5 of the four values joined by underscores. For example, (7, 0, 120, 1) hashes
     * "7_0_120_1". The separators keep (1, 23, …) and (12, 3, …) from producing the same string.
     */
    public static String createKey(int id, int extra, int size, int circled) {
        return HashUtils.md5String(String.format("%d_%d_%d_%d", id, extra, size, circled));
    }

    // Hard cache, with a fixed maximum capacity
    public final HashMap<String, Bitmap> hardCache = new LinkedHashMap<String, Bitmap>(
            HARD_CACHE_CAPACITY / 2, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, Bitmap> eldest) {
            // Access order is on, so eldest is the least recently used entry. The put that makes
            // the size 11 moves that entry into the soft cache instead of dropping it.
            if (size() > HARD_CACHE_CAPACITY) {
                // Entries push-out of hard reference cache are transferred to
                // soft reference cache
                softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest
                        .getValue()));
                return true;
            } else
                return false;
        }
    };

    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
            5);

    private BitmapCache() {

    }

    @SuppressWarnings("unused")
	private void putBitmap(int id, int extra, int size, int circled,
                           Bitmap bitmap) {
        String key = createKey(id, extra, size, circled);
        // A null bitmap is ignored, so the hard cache never holds a null value.
        if (bitmap != null) {
            synchronized (hardCache) {
                hardCache.put(key, bitmap);
            }
        }
    }

    // return null if not found in cache.
    public final Bitmap getBitmap(int id, int size, int circled) {
        Bitmap bitmap;
        Bitmap hardBitmap = null;
        // Lookups always use extra 0, so an entry stored with any other extra value is never
        // returned here.
        String key = createKey(id, 0, size, circled);

        // In an access-ordered LinkedHashMap, get also reorders the map, so even reads must hold
        // this lock. softCache is concurrent and is read outside the lock.
        synchronized (hardCache) {
            bitmap = hardCache.get(key);
            if (bitmap != null) {
                // Move element to the most recently used position, so that it is removed last
                hardCache.remove(key);
                hardCache.put(key, bitmap);
                hardBitmap = bitmap;
            }
        }

        if (hardBitmap != null) {
            return hardBitmap;
        }

        // The soft cache is consulted only when the hard cache has no entry
        SoftReference<Bitmap> bitmapReference = softCache.get(key);
        if (bitmapReference != null) {
            bitmap = bitmapReference.get();
            if (bitmap != null) {
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                softCache.remove(key);
            }
        }

        return hardBitmap;
    }

}

/*
 * Memory cache for Volley's ImageLoader, sized and measured in kilobytes so that the LruCache
 * limit and each entry's size use one unit.
 */
package com.zaltafen.pmx_client.utils.io;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of Volley's image loader: an eighth of the app's heap, counted in kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        super(getDefaultCacheSizeInKb());
    }

    private static int getDefaultCacheSizeInKb() {
        // Example: a 64 MB heap, 67108864 bytes, gives 67108864 / 1024 / 8 = 8192 KB of cache.
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    @Override
    protected int sizeOf(String url, Bitmap bitmap) {
        // Example: a 512×512 ARGB_8888 bitmap holds 1048576 bytes, so it counts as 1024 KB.
        return bitmap.getByteCount() / 1024;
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

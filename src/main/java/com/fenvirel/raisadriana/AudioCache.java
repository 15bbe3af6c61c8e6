/*
 * The calls a client makes on the cache, each addressed by a key string, with StatusListener as
 * the callback for status changes.
 */
package com.fenvirel.raisadriana;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache; AudioCacheService implements them.
 */
public interface AudioCache {
    /**
     * AudioCacheMap calls this only when a status really changes, and never while holding its own
     * lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean isInCache(String key);
    boolean isDownloaded(String key);
    String getItemPath(String key);
    CacheItem getItem(String key);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemKeep(String key, boolean keep);
    void setItemProgress(String key, int progress);
    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteItem(String key);
}

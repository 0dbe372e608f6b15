package com.obnelin.songs.ikhits;

/**
 * Marks an object that follows cache status changes; the changes themselves arrive through a
 * StatusCallback.
 */
public interface StatusListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}

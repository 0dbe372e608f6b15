package com.obnelin.songs.ikhits;

/**
 * The cache state of one audio key: its download status, the file it is stored in, whether that
 * file is kept, and the playback progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean kept;
    public String path;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A new item each call, so callers may change it without affecting other items.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

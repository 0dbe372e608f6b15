package com.obnelin.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the service's current one. Result
 * broadcasts (SAVED, CANCELLED or ERROR) carry all extras of the request: key, path, and the
 * autoplay flag and pending intent copied from the downloader.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Uses the map registered for the file, else the file's content, else a new map; marks the key
     * kept and DOWNLOADED at the path, registers the map and saves the file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !AudioCacheService.AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = AudioCacheService.AUDIO_CACHE_UPDATER_BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    AudioCacheLoader.read(this, filename, map);
                } catch (FileNotFoundException e) {
                    // no file yet: start from the new map
                }
            }
            if (cancelled) {
                action = AudioCacheService.AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED;
            } else {
                map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                map.setKept(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                AudioCacheService.registerCache(filename, map);
                AudioCacheSaver.write(this, filename, map);
                action = AudioCacheService.AUDIO_CACHE_UPDATER_BROADCAST_SAVED;
            }
        } catch (Exception e) {
            // reported as ERROR
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}

package com.obnelin.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into a map and registers the map under the file
 * name. Every result broadcast carries EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Merges the entries of the file into map. A missing file throws FileNotFoundException.
     */
    static void read(Context context, String filename, AudioCacheMap map) throws IOException {
        final InputStream in = context.openFileInput(filename);
        try {
            map.read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Set when the service is stopped, so a load that has not read the file yet is cancelled.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A plain load fills the map already registered under the name, if any, so the service's
     * current map gets the items. A merge-and-delete load always reads into a new map.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String action = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_LOADED;
        try {
            final AudioCacheMap registered = merge ? null : AudioCacheService.getCache(filename);
            final AudioCacheMap map = registered != null ? registered : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            if (cancelled) {
                action = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_CANCELLED;
            } else {
                read(this, filename, map);
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            action = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND;
        } catch (Exception e) {
            action = AudioCacheService.AUDIO_CACHE_LOADER_BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge));
    }
}

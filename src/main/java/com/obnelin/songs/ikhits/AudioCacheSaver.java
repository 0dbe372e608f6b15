package com.obnelin.songs.ikhits;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files folder. The
 * result broadcast (SAVED, ERROR or CANCELLED) carries EXTRA_FILENAME; a missing map is an error.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Makes service foreground with a notification on the service's "audio_cache" channel, as a
     * service started with startForegroundService must; AudioCacheUpdater uses it too.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOnlyAlertOnce(true)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Foreground is started here, on the main thread, for every start, so it is never late even
     * when the request waits behind others.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = AudioCacheService.AUDIO_CACHE_SAVER_BROADCAST_ERROR;
        if (cancelled) {
            action = AudioCacheService.AUDIO_CACHE_SAVER_BROADCAST_CANCELLED;
        } else if (map != null) {
            try {
                write(this, filename, map);
                action = AudioCacheService.AUDIO_CACHE_SAVER_BROADCAST_SAVED;
            } catch (Exception e) {
                // reported as ERROR
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}

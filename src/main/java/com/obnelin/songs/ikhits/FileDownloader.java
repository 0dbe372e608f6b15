package com.obnelin.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time. Every broadcast carries all extras of its
 * request, so the receiver gets back the uri, path, cache file name and autoplay extras.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.obnelin.songs.ikhits.FileDownloader.action.CANCEL";

    /**
     * Time of the latest cancel per uri. A request made at or before that time is cancelled,
     * whether it is running or still queued; a later request for the uri is not.
     */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is recorded here, at once, because onHandleIntent would only see it after the running
     * and queued downloads. The cancel intent is still queued; onHandleIntent then forgets it, as
     * every request made before it has been handled by that time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent result(String action, Intent request) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        broadcastManager.sendBroadcast(result(AudioCacheService.FILE_DOWNLOADER_BROADCAST_PROGRESS, request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (uri == null) {
            return;
        }
        final long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.remove(uri, timestamp);
        } else if (isCancelled(uri, timestamp)) {
            broadcastManager.sendBroadcast(result(AudioCacheService.FILE_DOWNLOADER_BROADCAST_CANCELLED, intent));
        } else {
            download(uri, timestamp, intent);
        }
    }

    /**
     * Writes to TO_PATH + ".part" and renames it to TO_PATH only on success; the part file is
     * deleted on cancel or error. Progress is broadcast at most every 250 ms, plus once at the end.
     */
    private void download(String uri, long timestamp, Intent request) {
        final String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final File partFile = new File(path + ".part");
        broadcastManager.sendBroadcast(result(AudioCacheService.FILE_DOWNLOADER_BROADCAST_DOWNLOADING, request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            final long totalBytes = connection.getContentLength();
            partFile.getParentFile().mkdirs();
            final byte[] buffer = new byte[16384];
            long progressBytes = 0;
            long lastReport = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while (!(cancelled = isCancelled(uri, timestamp)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    final long now = SystemClock.elapsedRealtime();
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcastManager.sendBroadcast(result(AudioCacheService.FILE_DOWNLOADER_BROADCAST_CANCELLED, request));
                return;
            }
            broadcastProgress(request, progressBytes, totalBytes);
            if (!partFile.renameTo(new File(path))) {
                throw new IOException("Unable to rename " + partFile + " to " + path);
            }
            broadcastManager.sendBroadcast(result(AudioCacheService.FILE_DOWNLOADER_BROADCAST_DOWNLOADED, request));
        } catch (Exception e) {
            partFile.delete();
            broadcastManager.sendBroadcast(result(AudioCacheService.FILE_DOWNLOADER_BROADCAST_ERROR, request)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

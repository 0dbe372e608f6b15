/*
 * Keeps one AudioCacheMap in memory as the current cache of audio items, starts downloads through
 * FileDownloader, and loads and saves cache files through AudioCacheLoader and AudioCacheSaver. A
 * finished download stamped with another cache file name goes to AudioCacheUpdater. Each worker
 * answers with local broadcasts, which four inner receivers turn into item status changes,
 * pending-key and active-download bookkeeping, and the service's own broadcasts to the app. A
 * static registry maps cache file names to maps. savingFileName and loadingFileName stop a second
 * save or load of the same file while one is in flight. While downloads are active the service
 * stays in the foreground; when the count drops to zero it saves the cache if it changed and
 * leaves the foreground.
 */
package com.obnelin.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    This is a long-term service that caches a single AudioCacheMap
 */

public class AudioCacheService extends Service implements StatusListener {
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates: at
     * declaration, in loadCache and in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Set in onCreate. Every broadcast the service sends goes through it, and all four receivers
     * are registered on it, so these events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Compared with lastChangeTime in hasUnsavedChanges. It is set only when the saver reports
     * SAVED for the file in savingFileName, so a cancelled or failed save leaves the changes
     * counted as unsaved.
     */
    private long lastSavedTime;
    /**
     * Set by statusListener on each item status change and after a load or merge completes, which
     * marks the in-memory cache as needing a save.
     */
    private long lastChangeTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Raised by one in startForegroundNotification for each download handed on and lowered in
     * decrementActiveDownloads. It never goes below zero, and reaching zero triggers a save and
     * ends the foreground state.
     */
    private int activeDownloads;
    /**
     * When non-null, receives each status change after the status broadcast has been sent.
     */
    private StatusListener.StatusCallback externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads this service is waiting on. It is null instead of empty, since
     * removePendingDownload drops the set when its last key goes, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver skips a
     * second save of the same name, and AudioCacheSaverReceiver acts only on replies that name
     * this file.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight, or "" when none is. startLoader skips a
     * repeat, and the loader receiver uses it to tell current replies from stale ones.
     */
    private  String loadingFileName;
    /**
     * Cache file the in-memory map belongs to, with "" meaning none. download stamps it onto each
     * downloader intent, and FileDownloaderReceiver compares the stamp with it to decide whether a
     * broadcast concerns this cache.
     */
    String currentFileName = "";
    private String queuedFileName = ""; //the file name of the next cacheMap to load after saving the current

    /**
     * Each call counts one more active download and enters or stays in the foreground under the
     * single notification id. A repeated call therefore replaces the existing notification instead
     * of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands a download that finished for another cache file to AudioCacheUpdater as a
     * SET_DOWNLOADED action. A null or empty file name, key or path drops the request. The
     * updater's reply comes back to AudioCacheUpdaterReceiver.
     */
    private void startAudioCacheUpdater(String filename, String key, String path, Intent intent) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }

        final Intent updateIntent = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
        if ( intent != null) {
            // All extras from the downloader's broadcast are copied first, autoplay flag and
            // PendingIntent included. The three puts below then override any file name, key or
            // path that came along with them.
            updateIntent.putExtras(intent.getExtras());
        }
        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        updateIntent.putExtra(EXTRA_KEY, key);
        updateIntent.putExtra(EXTRA_PATH, path);
        // ContextCompat picks startForegroundService on Android O and later, where a background
        // start needs it, and plain startService on older releases.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry for that name, and any other
     * cache replaces it. The map is created on first use, and as a ConcurrentHashMap it can be
     * read and written from several threads.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, under the key AUDIO_CACHE_PREFS_NOTFOUND_PREFIX
     * plus the name: for "list.cache" the key is "notfound_list.cache". An empty name returns
     * false without opening the preferences. filename must not be null, since its length is read
     * first.
     */
    @SuppressWarnings("SameParameterValue")
    static boolean isNotFoundMarked(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.AUDIO_CACHE_PREFS_FILENAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean(AUDIO_CACHE_PREFS_NOTFOUND_PREFIX + filename, false );
            }
        }
        return result;
    }


    /**
     * Handles saver replies only when the reported name equals savingFileName, so a reply for any
     * other file is ignored. All three outcomes clear savingFileName so that the name can be saved
     * again, and then start any queued load. Only SAVED also records the save time and announces
     * it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change moves lastChangeTime past it.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastOwnSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        // startLoader has already cleared queuedFileName when the names match, and
                        // this line makes sure it is empty in every case.
                        queuedFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Relayed under the service's own CANCELLED action, with the file name in
                    // EXTRA_FILENAME.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // The generic error broadcast has an empty EXTRA_FILE, so listeners cannot
                    // tell which save failed.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Being static, the registry outlives a destroyed service instance within the same process, so
     * a new instance can still find maps by file name. It stays null until the first registerCache
     * call.
     */
    private static Map<String, AudioCacheMap> cacheMaps; //cache of all cache maps used in a session to maintain progress for download threads

    /**
     * Attached to every map that becomes current. On success it broadcasts DELETED with the url in
     * EXTRA_FROM_URI and the file name in EXTRA_TO_PATH. On failure it sends an error message
     * built from a string resource.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String url, String filename, boolean success) {
            if (success) {
                broadcastDeleted(url, filename);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    // the cache that is currently loaded in RAM
    // it also represents the progress of the session's downloads
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true. It then
     * broadcasts the change and finally passes it to externalListener when that is set.
     */
    private StatusListener.StatusCallback statusListener = new StatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Does nothing for an empty name or a null cache, or while a save of the same name is in
     * flight. The cache is registered under the name before the saver starts, so code that has
     * only the name in the intent can find the map through getCache. savingFileName is set before
     * the start, so the reply can be matched.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(savingFileName)) {
            return;
        }
        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, cache);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Sets the flag that isNotFoundMarked reads. apply() writes the preferences in the background
     * and does not report errors.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(AUDIO_CACHE_PREFS_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Adopts the map registered for filename as the current cache, merging the current map's
     * entries into it. It then deletes that file, flags it as not found and unregisters its name.
     * Returns false for an empty name, for the current file name, or when no map is registered.
     * Example: with current file "a" and a merge reply for "b", b's map takes in a's entries and
     * is registered under "a"; file "b" is deleted, flagged and removed from the registry.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
            return false;
        }

        // use the map registered for the filename, merge the current cache into it and make it the current cache
        final AudioCacheMap fileMap = getCache(filename);
        if (fileMap != null) {
            if (fileMap != null) {
                // The adopted map gets this service's listeners, so its deletions and status
                // changes report here.
                fileMap.deleteListener = deleteListener;
                fileMap.statusListener = statusListener;
                // Merging is skipped when the registered map is already the current one, since a
                // map would otherwise merge into itself.
                if (fileMap != cacheMap && cacheMap != null) {
                    fileMap.mergeFrom(cacheMap);
                }
                cacheMap = fileMap;
                // Registering under the current name lets lookups by that name find the merged
                // map. When currentFileName is empty, registerCache ignores the call.
                registerCache(currentFileName, cacheMap);
            }

            // delete the file
            final File f = getFileStreamPath(filename);
            final String filePath = f.getAbsolutePath();
            if (f.exists()) {
                // The deletion runs in a FileDeleteTask and its result is not used. The not-found
                // flag and the unregistering below happen without waiting for it.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean succeeded) {
                        // the result is ignored
                    }
                });
                deleteTask.execute(filePath);
            }
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Saves under currentFileName only when a status change came after the last completed save.
     * When currentFileName is empty, startSaver returns without saving.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name with no change check. startSaver also registers
     * the map under that name.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Stops filename being the current cache file. Its map stays registered, so a save already
     * started for it still finds the map through getCache.
     */
    void closeCache(String filename) {
        if (filename != null && filename.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    /**
     * Delegates to the current map, and does nothing once onDestroy has set cacheMap to null.
     */
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Same delegation as setItemProgress, with the status set together with the progress.
     */
    public void setItemStatusProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatusProgress(key, progress, status);
        }
    }

    /**
     * Delegates to the current map, and does nothing after onDestroy.
     */
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sent by download when the item's file already exists, in place of starting a download. The
     * key goes in EXTRA_FROM_URI and the path in EXTRA_TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same extras layout as broadcastAlreadyInCache. It is sent from both the downloader
     * and updater receivers.
     */
    void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Relays a saver SAVED reply under the service's public SAVED action, for listeners outside
     * this class.
     */
    private void broadcastOwnSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When no map is registered under the name, a fresh empty map becomes current, is registered,
     * and the loader is started. When the LOADED reply arrives, this method runs again and finds
     * the registered map. Example: loadCache("x", false) registers a new map and starts the
     * loader; the reply calls loadCache("x", true), which finds that same map, equal to cacheMap,
     * so no merge happens. currentFileName becomes the name on both paths.
     */
    void loadCache(String filename, boolean mergeFromCurrent) {
        final AudioCacheMap map = getCache(filename);
        if (map == null) {
            // In this branch the previous current map is replaced without merging;
            // mergeFromCurrent applies only when a map is already registered.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // A merge copies the previous current map's entries into the registered map before
            // that map takes over.
            if (mergeFromCurrent && cacheMap != null) {
                if (map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Does nothing for an empty name or while a load of the same name is in flight.
     * loadingFileName is set before the start so the loader's reply can be matched. A queued entry
     * for the same name is cleared because this start satisfies it.
     */
    void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            return;
        }
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFileName = filename;
        // The loader is started with plain startService, unlike the saver and updater, which are
        // started as foreground services.
        startService(loaderIntent);
        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Called by deleteListener with a url and a file name, and by deleteItem with a key and a
     * path, both in the same two extras.
     */
    void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name goes in EXTRA_FILENAME. It is sent after a load or a merge completes.
     */
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes as its enum constant name, so a receiver can turn it back with
     * CacheStatus.valueOf. The key goes in EXTRA_FILE.
     */
    void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE, on the same ERROR action
     * as broadcastError.
     */
    @SuppressWarnings("SameParameterValue")
    void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: EXTRA_FILE is empty and no message is attached.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The file name goes in EXTRA_FILENAME. It is used for both save and load cancellations.
     */
    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction(AUDIO_CACHE_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false while the set is null, meaning no downloads are pending, and for a null key.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Uses strict comparison, so equal times count as saved. Both times start at 0, so a fresh
     * instance reports no unsaved changes until a status change happens.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Returns true when the key is already pending, when its cached file exists (the status
     * becomes READY and ALREADY_IN_CACHE is broadcast), or once the download is handed to
     * FileDownloader. Returns false when there is no map, when the key is null or empty, or when
     * the device is offline. keptFile set to true skips the cached check and forces a new
     * download.
     */
    public boolean download(String key, boolean keptFile, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!keptFile && cacheMap.isCached(key)) {
                // already cached item, no need to download
                final String path = cacheMap.getItemPath(key);
                final File file = new File(path);
                // A cached entry whose file is gone from disk falls through to a new download.
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (NetworkUtils.isOnline()) {
                // QUEUED marks the hand-off. The DOWNLOADING status is set later, when
                // FileDownloader broadcasts that it has started.
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                final File dir = new File(cacheMap.getDirectory());
                // The mkdirs result is not checked. It returns false when the directory already
                // exists, and the download goes ahead in either case.
                dir.mkdirs();

                // create path
                String path = cacheMap.createItemPath(key);
                cacheMap.setPath(key, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // This stamp is what FileDownloaderReceiver compares with currentFileName to
                // decide whether the download's broadcasts belong to this cache.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                // text/html is passed to FileDownloader as the only entry in the unacceptable MIME
                // type list.
                final ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
                unacceptableMimeTypeList.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypeList);

                // Counted only once the download is handed on, so the already-cached and offline
                // returns leave the counter alone.
                final Notification note = getNotificationBuilder().setContentText("").build();
                // The shared builder may still hold the file name from an earlier progress update,
                // which is why the content text is blanked before building.
                startForegroundNotification(note);

                startService(intent);

                // The key is added after the service start. The DOWNLOADING broadcast adds it
                // again, which leaves the set unchanged.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Shortcut for download with no forced re-download, no autoplay and no PendingIntent.
     */
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Builds one builder on first use and reuses it. Each progress update changes its text and
     * progress bar in place. On Android O and later its channel id must match the channel created
     * in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is dropped to null once its last key is removed, which is the state isPending treats
     * as nothing pending.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamped at zero. Example: two downloads raise the count to 2; the first finish lowers it to
     * 1 and the service stays in the foreground; the second lowers it to 0, which saves the
     * current cache if it changed and calls stopForeground(true), removing the notification.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. Examples:
     * "/data/a/song.mp3" gives "song.mp3", "dir\\b.ogg" gives "b.ogg", a name with no separator
     * comes back unchanged, and null gives "".
     */
    static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The support library's ArraySet is a compact set suited to holding a few keys.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * Works only while online and only for a cached item, returning false otherwise. It returns
     * true as soon as the item is found cached, even when the path is empty or the file deletion
     * is still running; the outcome arrives later as DELETED or an error message. When the file is
     * already gone, the item is just unkept and set to READY, with no broadcast.
     */
    public boolean deleteItem(final String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }

        if (NetworkUtils.isOnline()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getItemPath(key);
                if (path != null && path.length() > 0) {
                    // check that the file exists
                    final File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean succeeded) {
                                        if (succeeded) {
                                            // On success the item is no longer kept and goes back
                                            // to READY before DELETED is broadcast.
                                            cacheMap.setKept(key, false);
                                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                        });
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setKept(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to the current map, and does nothing after onDestroy.
     */
    public void setItemKept(String key, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKept(key, keep);
        }
    }

    /**
     * Returns CacheItem.empty() when no map is current, so callers always get an item back.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when no map is current.
     */
    public boolean isDownloading(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloading(key);
        }
        return false;
    }

    /**
     * Returns false when no map is current.
     */
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns "" when no map is current.
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns "" when no map is current.
     */
    public String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    /**
     * Returns "" when no map is current.
     */
    public String getItemName(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemName(key);
        }
        return "";
    }

    /**
     * Each bind gets a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the low-importance download channel on Android O and later, hidden on the lock
     * screen, with no badge, lights or vibration. It replaces a missing or EMPTY map with a new
     * one and attaches the status listener. It registers each of the four receivers once, with
     * filters that list the worker broadcasts handled in their onReceive methods.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O (API 26), and older releases use the
        // builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like null, so the service always starts with a map it can
        // write to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener );
        }
        // The current map is attached to statusListener here, including the map created at field
        // declaration.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
            filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so that no old name blocks the first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared at registration so that no old name blocks the first load.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
            filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, which also resets savingFileName, so the same-name
     * check in startSaver cannot block the final save of changes. The map stays in the static
     * registry under currentFileName, so a saver that looks it up by name still finds it after
     * cacheMap is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            // The map may outlive this instance in the static registry, and detaching the
            // listeners stops it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * START and SET_ITEM only start the service. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no file name is given. DOWNLOAD and DELETE read the key from
     * EXTRA_FROM_URI. START_NOT_STICKY means Android does not restart the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(AUDIO_CACHE_ACTION_START)) {
            // nothing to do
        } else if (action.equals(AUDIO_CACHE_ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // When EXTRA_ONLY_IF_CHANGED is absent or false the save is unconditional, and when it
            // is true the save happens only while hasUnsavedChanges holds.
            if (!onlyIfChanged || (onlyIfChanged && hasUnsavedChanges())) {
                saveCache(filename);
            }
        } else if (action.equals(AUDIO_CACHE_ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals(AUDIO_CACHE_ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(AUDIO_CACHE_ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE becomes download's keptFile argument, which skips the already-cached
            // check.
            boolean keepCachedFile = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, keepCachedFile, autoplay, pendingIntent);
        } else if (action.equals(AUDIO_CACHE_ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    /*
        FileDownloader communication
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A broadcast counts as this cache's when its stamped cache file name equals
         * currentFileName, or when the current map reports the key as downloading. Each action is
         * tested in its own if, but an intent has one action, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean nameMatched = fileName != null && fileName.equals(currentFileName);

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                final boolean keyOk = key != null && key.length() > 0;
                // A download stamped with another file name is still handled when the current map
                // lists its key as downloading.
                if (keyOk && (nameMatched || cacheMap.isDownloading(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    // The key is recorded as pending even when download() in this instance did not
                    // start it, so its later completion is matched by isPending.
                    addPendingDownload(key);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AUDIO_CACHE_BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean ourkey = nameMatched || cacheMap.isDownloading(key);
                    if (ourkey) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // A finished download is marked kept and DOWNLOADED. A later download call
                        // for the key then finds the cached file, unless keptFile forces a new
                        // download.
                        cacheMap.setKept(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Whether to decrement is decided before removePendingDownload, because
                        // after the removal isPending(key) would always be false.
                        boolean decrement = nameMatched || isPending(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (decrement) {
                            decrementActiveDownloads();
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    if (!nameMatched) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startAudioCacheUpdater(fileName, key, path, intent);
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean ourkey = nameMatched || cacheMap.isDownloading(key);
                    if (ourkey) {
                        // Both counts default to 0 when missing, and they are cast to int for the
                        // notification progress bar.
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        final String itemFileName = path != null ? getFileNameFromPath(path) : "";
                        Notification note = getNotificationBuilder()
                                .setContentText(itemFileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The notification is posted under the same id as the foreground one, so
                        // the ongoing download notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean ourkey = nameMatched || cacheMap.isDownloading(key);
                    if (ourkey) {
                        // The item becomes CANCELLED whether or not it was pending, but only a
                        // pending or name-matched download lowers the active count.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (nameMatched || isPending(key)) {
                            removePendingDownload(key);
                            decrementActiveDownloads();
                        }
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean ourkey = nameMatched || cacheMap.isDownloading(key);
                    if (ourkey) {
                        // The item becomes ERROR, and the broadcast below carries the downloader's
                        // message when it has one.
                        cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty downloader message goes out in the EXTRA_ERROR_MESSAGE
                            // extra with the key in EXTRA_FILE. Otherwise a generic error with an
                            // empty EXTRA_FILE is sent.
                            broadcastManager.sendBroadcast(new Intent(AUDIO_CACHE_BROADCAST_ERROR)
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
                                    .putExtra(AudioCacheService.EXTRA_FILE, key));
                        } else {
                            broadcastError();
                        }
                        // As with cancellation, only a pending or name-matched download clears its
                        // key and lowers the active count.
                        if (nameMatched || isPending(key)) {
                            removePendingDownload(key);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * A LOADED reply with the merge flag goes to mergeAndDelete. Without the flag it is accepted
     * only for the current or in-flight file name, and any other reply is ignored. FILE_NOT_FOUND
     * with the flag just marks the file as not found. ERROR with the flag is ignored. Without the
     * flag, both report a generic error, but only for the in-flight load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (merge) {
                        boolean merged = mergeAndDelete(filename);
                        if (merged) {
                            // The merged content is stamped as a change, so the next save writes
                            // it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {
                        // Merging from the current map keeps status changes made while the load
                        // ran, such as downloads started in the meantime.
                        loadCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the loaded map is current, so a later startLoader
                        // call for this name is no longer skipped.
                        loadingFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if (AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    // markNotFound ignores a null or empty name. No broadcast is sent in this
                    // case.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads forwarded to another cache file's updater. SAVED fires any
     * autoplay PendingIntent and always broadcasts DOWNLOADED. It lowers the active count only
     * when the key was pending here. CANCELLED and ERROR only clear a pending key and lower the
     * count, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);

                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // The key is pending when this instance started the download, and then the
                    // active count must be lowered.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            } else if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    // Intents
    static final String AUDIO_CACHE_ACTION_START = "com.obnelin.songs.ikhits.AudioCache.action.START";
    /**
     * Actions this service accepts in onStartCommand.
     */
    static final String AUDIO_CACHE_ACTION_SAVE_CACHE = "com.obnelin.songs.ikhits.AudioCache.action.SAVE_CACHE";
    public static final String AUDIO_CACHE_ACTION_LOAD_CACHE = "com.obnelin.songs.ikhits.AudioCache.action.LOAD_CACHE";
    static final String AUDIO_CACHE_ACTION_SET_ITEM = "com.obnelin.songs.ikhits.AudioCache.action.SET_ITEM";
    static final String AUDIO_CACHE_ACTION_DELETE = "com.obnelin.songs.ikhits.AudioCache.action.DELETE";
    static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.obnelin.songs.ikhits.AudioCache.action.DOWNLOAD";
    /**
     * Action sent to AudioCacheUpdater, not to this service.
     */
    static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.obnelin.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED";
    // Broadcasts
    static final String AUDIO_CACHE_BROADCAST_LOADED = "com.obnelin.songs.ikhits.AudioCache.broadcast.LOADED";
    /**
     * AUDIO_CACHE_BROADCAST actions are what this service sends out to the app.
     */
    static final String AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE = "com.obnelin.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String AUDIO_CACHE_BROADCAST_DOWNLOADED = "com.obnelin.songs.ikhits.AudioCache.broadcast.DOWNLOADED";
    static final String AUDIO_CACHE_BROADCAST_DOWNLOADING = "com.obnelin.songs.ikhits.AudioCache.broadcast.DOWNLOADING";
    static final String AUDIO_CACHE_BROADCAST_STATUS_CHANGE = "com.obnelin.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AUDIO_CACHE_BROADCAST_ERROR = "com.obnelin.songs.ikhits.AudioCache.broadcast.ERROR";
    static final String AUDIO_CACHE_BROADCAST_DELETED = "com.obnelin.songs.ikhits.AudioCache.broadcast.DELETED";
    public static final String AUDIO_CACHE_BROADCAST_SAVED = "com.obnelin.songs.ikhits.AudioCache.broadcast.SAVED";
    static final String AUDIO_CACHE_BROADCAST_CANCELLED = "com.obnelin.songs.ikhits.AudioCache.broadcast.CANCELLED";
    /**
     * Worker broadcasts that the inner receivers register for in onCreate.
     */
    static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.obnelin.songs.ikhits.FileDownloader.broadcast.DOWNLOADED";
    static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.obnelin.songs.ikhits.FileDownloader.broadcast.DOWNLOADING";
    static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.obnelin.songs.ikhits.FileDownloader.broadcast.PROGRESS";
    static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.obnelin.songs.ikhits.FileDownloader.broadcast.CANCELLED";
    static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.obnelin.songs.ikhits.FileDownloader.broadcast.ERROR";
    static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = "com.obnelin.songs.ikhits.AudioCacheSaver.broadcast.SAVED";
    static final String AUDIO_CACHE_SAVER_BROADCAST_CANCELLED = "com.obnelin.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED";
    static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = "com.obnelin.songs.ikhits.AudioCacheSaver.broadcast.ERROR";
    static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = "com.obnelin.songs.ikhits.AudioCacheLoader.broadcast.LOADED";
    static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND = "com.obnelin.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED = "com.obnelin.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED";
    static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = "com.obnelin.songs.ikhits.AudioCacheLoader.broadcast.ERROR";
    static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = "com.obnelin.songs.ikhits.AudioCacheUpdater.broadcast.SAVED";
    static final String AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED = "com.obnelin.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED";
    static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = "com.obnelin.songs.ikhits.AudioCacheUpdater.broadcast.ERROR";
    // Extras
    public static final String EXTRA_STATUS = "com.obnelin.songs.ikhits.extra.STATUS";
    /**
     * Carries the item key in status and error broadcasts, or "" for a generic error.
     */
    public static final String EXTRA_FILE = "com.obnelin.songs.ikhits.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.obnelin.songs.ikhits.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.obnelin.songs.ikhits.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.obnelin.songs.ikhits.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.obnelin.songs.ikhits.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.obnelin.songs.ikhits.extra.ERROR_MESSAGE";

    public static final String EXTRA_AUTOPLAY = "com.obnelin.songs.ikhits.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.obnelin.songs.ikhits.extra.AUTOPLAY_INTENT";
    /**
     * Stamps a download intent with the cache file it belongs to, while EXTRA_FILENAME names the
     * file in save and load requests and replies.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obnelin.songs.ikhits.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.obnelin.songs.ikhits.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.obnelin.songs.ikhits.extra.TIMESTAMP";
    static final String EXTRA_ACCEPT_HEADER = "com.obnelin.songs.ikhits.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obnelin.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.obnelin.songs.ikhits.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obnelin.songs.ikhits.extra.TOTAL_BYTES";
    static final String EXTRA_KEY = "com.obnelin.songs.ikhits.extra.KEY";
    static final String EXTRA_PATH = "com.obnelin.songs.ikhits.extra.PATH";
    /**
     * Read from loader replies to choose between merging the file into the current cache and
     * loading it normally.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.obnelin.songs.ikhits.extra.MERGE_AND_DELETE";

    /**
     * Must match the channel created in onCreate for notifications built by
     * getNotificationBuilder.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Private preferences file shared by markNotFound and isNotFoundMarked.
     */
    static final String AUDIO_CACHE_PREFS_FILENAME = "AudioCacheService";
    /**
     * Prefixed to a cache file name to form its not-found flag key.
     */
    public static final String AUDIO_CACHE_PREFS_NOTFOUND_PREFIX = "notfound_";
}

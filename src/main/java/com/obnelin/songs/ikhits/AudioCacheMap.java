package com.obnelin.songs.ikhits;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of one cache file, keyed by audio uri. Methods are synchronized because the
 * service, the loader, the updater and the playlist sync task use a map from different threads.
 * When more than capacity keys are tracked, the least recently used entries that are not queued or
 * downloading are dropped and their kept files deleted.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String url, String filename, boolean success);
    }

    /**
     * Placeholder that the service replaces with a map of its own; it is never written to.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteResultListener deleteListener;
    /**
     * Told of every change of an item's status.
     */
    public StatusListener.StatusCallback statusListener;
    private final int capacity;
    // access order: the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Adds or replaces an entry, then drops the oldest idle entries beyond capacity. The file of a
     * dropped kept item is deleted and the result is reported to deleteListener.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            final CacheItem old = entry.getValue();
            if (old != item && old.status != CacheItem.CacheStatus.QUEUED && old.status != CacheItem.CacheStatus.DOWNLOADING) {
                iterator.remove();
                if (old.kept && old.path != null && old.path.length() > 0) {
                    final File file = new File(old.path);
                    final boolean deleted = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), old.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * The tracked item for key, created with status NONE when the key is new.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /**
     * Orders items by how far they got: kept, then downloaded, then queued or downloading.
     */
    private static int rank(CacheItem item) {
        if (item.kept) {
            return 3;
        }
        if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
            return 2;
        }
        return item.status == CacheItem.CacheStatus.QUEUED || item.status == CacheItem.CacheStatus.DOWNLOADING ? 1 : 0;
    }

    /**
     * Adds the item for a new key; for a tracked key the more advanced of the two items is kept.
     */
    private void merge(String key, CacheItem item) {
        final CacheItem mine = items.get(key);
        if (mine == null || rank(item) > rank(mine)) {
            put(key, item);
        }
    }

    /**
     * Merges in every entry of other; items are shared, not copied. other must not be this map.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                merge(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatusProgress(String key, int progress, CacheItem.CacheStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Tracks the key if needed; statusListener is told only when the status really changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        final CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * True for a kept item with a path; the file itself is not checked.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.kept && item.path != null && item.path.length() > 0;
    }

    /**
     * True when this map tracks the key, whatever its status.
     */
    public synchronized boolean isDownloading(String key) {
        return items.containsKey(key);
    }

    /**
     * The live tracked item, or a fresh empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemName(String key) {
        return AudioCacheService.getFileNameFromPath(getItemPath(key));
    }

    /**
     * The file of a tracked key, or "" when it has none. An untracked absolute path, such as an
     * item's own path, is returned unchanged; anything else gives "".
     */
    public synchronized String getItemPath(String key) {
        final CacheItem item = items.get(key);
        if (item != null) {
            return item.path != null ? item.path : "";
        }
        return key != null && new File(key).isAbsolute() ? key : "";
    }

    /**
     * "audio_cache" in the app's external files folder, or in its internal one when external
     * storage is unavailable. The folder may not exist yet.
     */
    public String getDirectory() {
        final Context context = NetworkUtils.context;
        final File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory named by a name-based UUID of the key plus the key's extension, so
     * one key always maps to the same file and different keys to different files.
     */
    public String createItemPath(String key) {
        final String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return new File(getDirectory(), extension.length() > 0 ? name + "." + extension : name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setKept(String key, boolean kept) {
        item(key).kept = kept;
    }

    /**
     * Writes the entry count, then per entry, least recently used first: key, kept, path, status
     * name and progress, in DataOutputStream format. out is flushed, not closed.
     */
    public synchronized void write(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.kept);
            data.writeUTF(item.path != null ? item.path : "");
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Reads what write wrote and merges the entries in as mergeFrom does, so items this map
     * already tracks are not set back.
     */
    public synchronized void read(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        for (int count = data.readInt(); count > 0; count--) {
            final String key = data.readUTF();
            final CacheItem item = CacheItem.empty();
            item.kept = data.readBoolean();
            item.path = data.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            item.progress = data.readInt();
            merge(key, item);
        }
    }
}

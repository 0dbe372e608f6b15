/*
 * Runs AudioCacheService, FileDownloader and the Audio615282 screen together under Robolectric
 * against a local HTTP server, and records every local cache and downloader broadcast in seen.
 * Tests start work by intents, direct service calls or context menu items. host.pump() or
 * download() then runs the queued service work. Assertions cover broadcast sequences, CacheItem
 * status and kept flags, files on disk and whether the cache service has left the foreground.
 * Paths under /slow stall after 100 bytes until release is counted down, which lets a cancel
 * arrive mid-transfer.
 */
package com.obnelin.songs.ikhits;

import static com.obnelin.songs.ikhits.AudioCacheService.*;
import static com.obnelin.songs.ikhits.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 40000 zero bytes served for every path and compared byte for byte with the downloaded file.
     */
    private static final byte[] BODY = new byte[40000];
    private Host host;
    private AudioCacheService cache;
    private Audio615282 screen;
    private HttpServer server;
    private String base;
    /**
     * Holds each broadcast's action, except that a status change is recorded by its EXTRA_STATUS
     * name, such as "QUEUED".
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Holds the services started up to the moment a FileDownloader DOWNLOADED broadcast arrived.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Counted down once a /slow response has sent its first 100 bytes.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    /**
     * Frees stalled /slow responses. download and tearDown both count it down, so a handler never
     * waits out its 5 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Names ending in .html are answered as text/html, which the HTML refusal test relies
            // on. Everything else is answered as audio/mpeg.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full length is announced before any body is sent, even when the body then
            // stalls.
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first 100 bytes are flushed before the stall, so the client is already
                // mid-transfer when arrived fires.
                out.write(BODY, 0, 100);
                out.flush();
                if (path.startsWith("/slow")) {
                    arrived.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(BODY, 100, BODY.length - 100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_PROGRESS);
        for (String action : Arrays.asList(AUDIO_CACHE_BROADCAST_DOWNLOADING, AUDIO_CACHE_BROADCAST_DOWNLOADED,
                AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE, AUDIO_CACHE_BROADCAST_ERROR, AUDIO_CACHE_BROADCAST_DELETED,
                AUDIO_CACHE_BROADCAST_SAVED, AUDIO_CACHE_BROADCAST_LOADED, AUDIO_CACHE_BROADCAST_STATUS_CHANGE,
                FILE_DOWNLOADER_BROADCAST_CANCELLED, FILE_DOWNLOADER_BROADCAST_DOWNLOADED)) {
            filter.addAction(action);
        }
        // An intent matches only if the filter lists every category the intent carries, so
        // CATEGORY_DEFAULT must be added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                seen.add(AUDIO_CACHE_BROADCAST_STATUS_CHANGE.equals(action) ? intent.getStringExtra(EXTRA_STATUS) : action);
                if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(intent.getAction())) {
                    // Snapshots the started services at download completion, so the test can find
                    // the play request the screen issued.
                    started.addAll(shadowOf(host.app).getAllStartedServices());
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases a handler still stalled on /slow before the server stops with no grace delay.
        release.countDown();
        server.stop(0);
    }

    private void start(Intent intent) {
        screen = Robolectric.buildActivity(Audio615282.class, intent).setup().get();
        // Runs the service work the screen started while being created and bound.
        host.pump();
    }

    private Playlist playlist() throws Exception {
        // playlist is a private field of the screen and is read by reflection.
        Field field = Audio615282.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    private int addTrack(String name) throws Exception {
        Playlist playlist = playlist();
        // Appends a remote item whose uri points at the local server. The returned index doubles
        // as the context menu item id.
        playlist.tracks.add(new AudioItem(base + name, name, null, AudioItem.Source.REMOTE));
        return playlist.size() - 1;
    }

    private boolean menu(int group, int index) {
        // The item id carries the track index and the group id selects the command: 11 download
        // and play, 12 download, 13 cancel, 18 reset, 19 remove, as the tests below use them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** Runs the intent in FileDownloader and waits for its work, as the Host does. */
    private void download(Intent intent) throws Exception {
        FileDownloader downloader = host.service(FileDownloader.class);
        // onStartCommand is called directly. The slow server is released, and the IntentService's
        // private looper is idled through reflection so the queued intent is handled before
        // host.pump runs any follow-up work.
        downloader.onStartCommand(intent, 0, 0);
        release.countDown();
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(downloader)).idle();
        host.pump();
    }

    /** Download-and-play, download-only and remove from the screen's context menu. */
    @Test
    public void downloadPlayAndRemoveFromScreen() throws Exception {
        start(new Intent());
        int index = addTrack("a.mp3");
        String uri = base + "a.mp3";
        assertTrue(menu(11, index));
        host.pump();
        // containsAll instead of equality, because the download's broadcasts come from several
        // services and their interleaving is not fixed.
        assertTrue(seen.containsAll(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", AUDIO_CACHE_BROADCAST_DOWNLOADING,
                FILE_DOWNLOADER_BROADCAST_PROGRESS, AUDIO_CACHE_BROADCAST_DOWNLOADED)));
        CacheItem item = cache.getItem(uri);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.kept);
        File file = new File(item.path);
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Besides the finished file, no "<path>.part" file may be left behind.
        assertFalse(new File(item.path + ".part").exists());
        // The screen must have asked AudioService to play the same track index once the file
        // arrived.
        assertTrue(started.stream().anyMatch(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())
                && intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1) == index));
        assertTrue(shadowOf(cache).isForegroundStopped());

        seen.clear();
        // The same uri is added a second time, so it is already cached.
        int again = addTrack("a.mp3");
        assertTrue(menu(12, again));
        host.pump();
        // An exact list: a cached item only turns READY and reports ALREADY_IN_CACHE, and nothing
        // is downloaded.
        assertEquals(Arrays.asList("READY", AUDIO_CACHE_BROADCAST_ALREADY_IN_CACHE), seen);
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(menu(19, again));
        host.pump();
        assertTrue(seen.contains(AUDIO_CACHE_BROADCAST_DELETED));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    /** An HTML answer is refused with ERROR and leaves no file; offline a download is refused. */
    @Test
    public void htmlAnswerAndOfflineRefused() {
        String uri = base + "page.html";
        // Starts the download through the service intent instead of the screen.
        host.app.startService(new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri));
        host.pump();
        assertTrue(seen.contains(AUDIO_CACHE_BROADCAST_ERROR));
        assertEquals(ERROR, cache.getItem(uri).status);
        // After the refusal, neither the target file nor its ".part" file exists.
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, queueDownload refuses at once and starts no service.
        assertFalse(cache.queueDownload(base + "b.mp3"));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    /** Cancel from the context menu reaches FileDownloader mid-download; a later request runs. */
    @Test
    public void cancelFromScreen() throws Exception {
        start(new Intent());
        int index = addTrack("slow.mp3");
        String uri = base + "slow.mp3";
        assertTrue(menu(12, index));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader's intent is handed over without idling its looper. The await then blocks
        // until the stalled response has sent its first bytes, so the cancel lands mid-transfer.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        // The cancel item starts another downloader intent. download() runs it and also frees the
        // stalled server.
        assertTrue(menu(13, index));
        download(shadowOf(host.app).getNextStartedService());
        assertTrue(seen.containsAll(Arrays.asList(FILE_DOWNLOADER_BROADCAST_CANCELLED, "CANCELLED")));
        assertEquals(CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getItemPath(uri)).exists());
        assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // After a cancel, the same uri can be requested again and downloads completely.
        assertTrue(menu(12, index));
        host.pump();
        assertEquals(DOWNLOADED, cache.getItem(uri).status);
    }

    /** SAVE_CACHE writes (only if changed), loadCache brings the items back, a missing file is an ERROR, LOAD_CACHE switches files. */
    @Test
    public void saveAndLoadCache() throws Exception {
        // Loading a file that does not exist produces only ERROR.
        host.app.startService(new Intent(AUDIO_CACHE_ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "c.dat"));
        host.pump();
        assertEquals(Arrays.asList(AUDIO_CACHE_BROADCAST_ERROR), seen);

        // Makes c.dat the current file without a broadcast, so the save below writes there.
        cache.loadCache("c.dat", false);
        host.pump();
        cache.setItemKept("k", true);
        cache.setItemStatus("k", DOWNLOADED);
        // ONLY_IF_CHANGED makes the save skip writing when nothing changed since the last write.
        Intent save = new Intent(AUDIO_CACHE_ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_ONLY_IF_CHANGED, true);
        seen.clear();
        host.app.startService(save);
        host.pump();
        // The status change from setItemStatus shows up as "DOWNLOADED", followed by SAVED.
        assertEquals(Arrays.asList("DOWNLOADED", AUDIO_CACHE_BROADCAST_SAVED), seen);
        assertTrue(host.app.getFileStreamPath("c.dat").exists());
        host.app.startService(save);
        host.pump();
        // The second save finds nothing changed and broadcasts nothing, so seen keeps its 2
        // entries.
        assertEquals(2, seen.size());

        registerCache("c.dat", null);
        cache.loadCache("c.dat", false);
        // The load completes only when the queued work runs. Until pump, "k" still reads as not
        // kept.
        assertFalse(cache.getItem("k").kept);
        host.pump();
        assertTrue(seen.contains(AUDIO_CACHE_BROADCAST_LOADED));
        assertTrue(cache.getItem("k").kept);
        assertEquals(DOWNLOADED, cache.getItem("k").status);

        // LOAD_CACHE of another file makes that file's cache current
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setPath("j", "/j.mp3");
        other.setKept("j", true);
        AudioCacheSaver.write(host.app, "d.dat", other);
        host.app.startService(new Intent(AUDIO_CACHE_ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA_FILENAME, "d.dat"));
        host.pump();
        // LOAD_CACHE also changes which file later saves go to.
        assertEquals("d.dat", cache.currentFileName);
        assertTrue(cache.isCached("j"));
    }

    /** Binding switches to audio_cache.dat and merges the screen's own cache file once, deleting it. */
    @Test
    public void screenMergesOwnCacheOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(9, null);
        own.setPath("k", "/k.mp3");
        own.setKept("k", true);
        // The file name is the screen's class name plus "_cache.dat", which is the file the screen
        // merges when it binds.
        AudioCacheSaver.write(host.app, "Audio615282_cache.dat", own);
        start(new Intent());
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isCached("k"));
        assertTrue(seen.contains(AUDIO_CACHE_BROADCAST_LOADED));
        // After the merge, the screen's own file is deleted and marked as not found.
        assertFalse(host.app.getFileStreamPath("Audio615282_cache.dat").exists());
        assertTrue(isNotFoundMarked(host.app, "Audio615282_cache.dat"));

        own.setPath("j", "/j.mp3");
        // A new file under the same name, written after the marker was set.
        AudioCacheSaver.write(host.app, "Audio615282_cache.dat", own);
        start(new Intent());
        // The second start merges nothing and leaves the file in place, so "j" is never queued.
        assertTrue(host.app.getFileStreamPath("Audio615282_cache.dat").exists());
        assertFalse(cache.isDownloading("j"));
    }

    /** A download started for another cache file is recorded there by AudioCacheUpdater. */
    @Test
    public void downloadForOtherCacheFile() throws Exception {
        // old.dat becomes current before the download is queued.
        cache.loadCache("old.dat", false);
        host.pump();
        String uri = base + "a.mp3";
        assertTrue(cache.queueDownload(uri));
        seen.clear();
        // Starting the screen switches to audio_cache.dat while the pump completes the download
        // started for old.dat.
        start(new Intent());
        assertTrue(seen.contains(AUDIO_CACHE_BROADCAST_DOWNLOADED));
        AudioCacheMap old = new AudioCacheMap(9, null);
        // Reads old.dat fresh, showing the finished download was recorded in the file it started
        // under.
        AudioCacheLoader.read(host.app, "old.dat", old);
        assertTrue(old.isCached(uri));
        assertEquals(DOWNLOADED, old.getStatus(uri));
        assertTrue(new File(old.getItemPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** CacheSyncTask marks the playing track PLAYING and clears kept when the file is gone; reset. */
    @Test
    public void cacheSyncFollowsPlayback() throws Exception {
        // the saved list the screen loads at its start holds a kept item whose file is gone
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio615282/playlist_0", "Songs").addTracks(
                new String[]{"track1.wav", base + "gone.mp3"}, null, null, new String[]{"asset", "remote"}).build())
                .save(host.app, "Audio615282_playlist.json");
        // Marks gone.mp3 kept with a path that has no file on disk.
        cache.setItemKept(base + "gone.mp3", true);
        cache.cacheMap.setPath(base + "gone.mp3", "/gone.mp3");
        // AutoPlayTrack 0 starts playback of the first track once the screen is up.
        start(new Intent().putExtra("AutoPlayTrack", 0));
        String first = playlist().getUriAt(0);
        assertEquals(PLAYING, cache.getItem(first).status);
        assertFalse(cache.getItem(base + "gone.mp3").kept);

        // The clock moves 700 ms past the recorded progress before the reset.
        cache.setItemProgress(first, 700);
        host.advance(700);
        // Reset clears the item's progress and moves playback back below 700 ms.
        assertTrue(menu(18, 0));
        host.pump();
        assertEquals(0, cache.getItem(first).progress);
        assertTrue(host.service(AudioService.class).getPosition() < 700);
    }

    /** Eviction past capacity, merge keeps the more advanced item, foreground ends with the last download. */
    @Test
    public void cacheRules() throws Exception {
        List<String> dropped = new ArrayList<>();
        // Capacity 1. The listener records the evicted url with its flag appended, such as
        // "atrue".
        AudioCacheMap map = new AudioCacheMap(1, (url, name, ok) -> dropped.add(url + ok));
        File file = File.createTempFile("aaa", ".mp3");
        map.setStatus("q", QUEUED);
        map.setPath("a", file.getPath());
        map.setKept("a", true);
        // Adding "b" takes the map past capacity. Only "a" is evicted, with its flag true and its
        // file deleted, while the queued "q" stays.
        map.setStatus("b", NONE);
        assertEquals(Arrays.asList("atrue"), dropped);
        assertFalse(file.exists());
        assertTrue(map.isDownloading("q"));
        assertFalse(map.isDownloading("a"));

        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setKept("b", true);
        other.setStatus("q", NONE);
        map = new AudioCacheMap(9, null);
        map.setStatus("b", DOWNLOADED);
        map.setStatus("q", QUEUED);
        // The merge keeps the more advanced state: "b" gains kept from the other map, and "q"
        // stays QUEUED instead of falling back to NONE.
        map.mergeFrom(other);
        assertTrue(map.getItem("b").kept);
        assertEquals(QUEUED, map.getStatus("q"));

        assertTrue(cache.queueDownload(base + "1.mp3"));
        assertTrue(cache.queueDownload(base + "2.mp3"));
        Intent first = shadowOf(host.app).getNextStartedService();
        Intent second = shadowOf(host.app).getNextStartedService();
        download(first);
        // The cache service stays in the foreground while the second download is pending.
        assertFalse(shadowOf(cache).isForegroundStopped());
        download(second);
        // It leaves the foreground only after the last download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}

/*
 * Tests for the playlist manager service's LOAD, SAVE, EXPAND and CANCEL requests, for the
 * Playlist rules and its loader, and for how the screen uses them at start, on refresh and on
 * stop. Requests are explicit intents whose action and extra names are built from the manager's
 * prefix P and the extra prefix E, and each one is started and then pumped through Host. Results
 * are read from an ordered log of the manager's local broadcasts, from the stored status, or by
 * loading FILE back into a new Playlist. stamp rewrites the saved file's savedAtMillis so that age
 * checks can be tested without waiting.
 */
package com.obnelin.songs.ikhits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are P + "action." + name and broadcasts P + "broadcast." + name.
     */
    private static final String P = Audio615282_PlaylistManager.prefsPrefix();
    private static final String E = "com.obnelin.songs.ikhits.PlaylistManager.extra.";
    private static final String FILE = "Audio615282_playlist.json";
    /**
     * One day in milliseconds, 86,400,000, used for the age limits and for shifting timestamps.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Host host;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Host comes first because it clears LocalBroadcastManager's instance, and the receiver
        // below must be registered on the new instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(E + "STATUS");
                // Cutting P plus the ten characters of "broadcast." leaves the bare name, for
                // example "PLAYLIST_NOT_LOADED", with " " and the STATUS extra appended when
                // present, as in "PLAYLIST_NOT_LOADED STALE".
                got.add(intent.getAction().substring(P.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Every request names FILE, so saves, loads and stamps in a test all work on one file.
     */
    private Intent manager(String action) {
        return new Intent(P + "action." + action, null, host.app, Audio615282_PlaylistManager.class)
                .putExtra(E + "FILENAME", FILE);
    }

    /**
     * EXPAND is given the resource ids of the bundled file, title, description and type arrays.
     */
    private Intent expand() {
        return manager("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio615282_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio615282_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio615282_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio615282_track_types);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.pump();
    }

    private String last() {
        return got.get(got.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio615282_PlaylistManager.readStatus(host.app);
    }

    /**
     * The one-track sample uses the id "Audio615282/playlist_0", the same id that freshInstall
     * finds in an expanded file; the log is cleared so only later broadcasts count.
     */
    private void saveSample() {
        Audio615282_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio615282/playlist_0", "Saved")
                .addTracks(new String[]{"track3.wav"}, new String[]{"Saved One"}, null, null).build());
        run(manager("SAVE"));
        got.clear();
    }

    /**
     * Only savedAtMillis is replaced; the rest of the saved JSON is written back as read.
     */
    private void stamp(long savedAt) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("savedAtMillis", savedAt).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads FILE with a fresh loader, apart from the manager's current list, to check what was
     * really written.
     */
    private Playlist loadFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return new Playlist(loader, host.app);
    }

    private ActivityController<Audio615282> open() {
        ActivityController<Audio615282> screen = Robolectric.buildActivity(Audio615282.class).setup();
        host.pump();
        return screen;
    }

    private List<String> titles(Audio615282 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private Menu menu(Audio615282 screen) {
        // A MenuBuilder gives onCreateOptionsMenu a real menu to inflate into, so items can be
        // looked up.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** LOAD: FRESH, STALE by age, NOT_FOUND, ERROR_LOADING. */
    @Test
    public void load() throws Exception {
        saveSample();
        run(manager("LOAD").putExtra(E + "MAX_AGE_MILLISECS", DAY));
        assertEquals("PLAYLIST_LOADED", last());
        // A file saved moments ago is within a one-day limit, so it loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Saved One", Audio615282_PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        stamp(System.currentTimeMillis() - 2 * DAY);
        run(manager("LOAD").putExtra(E + "MAX_AGE_MILLISECS", DAY));
        // Stamped two days old, it is over the one-day limit.
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        run(manager("LOAD"));
        // With no age extra the two-day-old file is still refused as STALE.
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        run(manager("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L));
        // With an age limit of 0 the same two-day-old file loads.
        assertEquals("PLAYLIST_LOADED", last());
        stamp(System.currentTimeMillis() + DAY);
        run(manager("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 2 * DAY));
        // A savedAtMillis one day in the future is refused as STALE even under a two-day limit.
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        // The text "{" is not valid JSON, which gives ERROR_LOADING.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{".getBytes(StandardCharsets.UTF_8));
        run(manager("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        host.app.deleteFile(FILE);
        run(manager("LOAD"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    /** EXPAND keeps the id, takes the arrays' tracks, hands them to the player and saves; no list gives errors. */
    @Test
    public void expandAndSave() throws Exception {
        // An empty list with id "some/list" is made current so EXPAND has a list to fill.
        Audio615282_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("some/list", "Some").build());
        run(expand().putExtra(E + "SAVE_AFTER_EXPANDING", true));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        Playlist expanded = Audio615282_PlaylistManager.getCurrentPlaylist();
        assertEquals("some/list", expanded.id);
        assertEquals("Third Tone", expanded.tracks.get(2).title);
        // What was saved after expanding loads back with the same tracks.
        assertEquals(expanded.tracks, loadFile().tracks);
        // the player is handed the expanded list under its id
        run(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "some/list").putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // The service finds "some/list" by id and plays its index 2.
        assertEquals("Third Tone", host.service(AudioService.class).getTrackTitle());
        // With no current list, both SAVE and EXPAND end in errors.
        Audio615282_PlaylistManager.setCurrentPlaylist(null);
        run(manager("SAVE"));
        assertEquals("ERROR ERROR_SAVING", last());
        run(expand());
        assertEquals("ERROR ERROR_EXPANDING", last());
    }

    /** CANCEL ends a LOAD or an EXPAND as cancelled. */
    @Test
    public void cancel() throws Exception {
        saveSample();
        cancelled(manager("LOAD"));
        // A LOAD cancelled before it runs gives a single CANCELLED_LOADING error.
        assertEquals(asList("ERROR CANCELLED_LOADING"), got);
        got.clear();
        cancelled(expand());
        // A cancelled EXPAND reports CANCELLED_EXPANDING and then ERROR_EXPANDING, and the stored
        // status ends as ERROR_EXPANDING.
        assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), got);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    private void cancelled(Intent work) throws Exception {
        // A separate manager instance is used so its own worker looper can be held.
        Audio615282_PlaylistManager manager = Robolectric.buildIntentService(Audio615282_PlaylistManager.class)
                .create().get();
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper looper = (Looper) field.get(manager);
        // With the looper paused, the work and the CANCEL are both delivered to onStartCommand
        // before either queued message runs.
        shadowOf(looper).pause();
        manager.onStartCommand(work, 0, 1);
        manager.onStartCommand(manager("CANCEL"), 0, 2);
        // Unpausing and idling then run the queued work in order; the pump afterwards handles
        // anything it started.
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        host.pump();
    }

    /** Rules: manual next under repeat one, shuffle order, loader round trip. */
    @Test
    public void rules() throws Exception {
        // A list of 20 tracks built from a file array of 20 nulls.
        Playlist list = new Playlist.PlaylistExpander("id", "T").addTracks(new String[20], null, null, null).build();
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(19);
        // A manual advance from the last index under repeat one returns true and wraps to index 0
        // rather than staying on the track.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        TreeSet<Integer> set = new TreeSet<>(list.shuffleOrder);
        // The four numbers are the order's size 20, its 20 distinct values, smallest 0 and largest
        // 19, so the order is a permutation of 0 to 19.
        assertEquals(asList(20, 20, 0, 19), asList(list.shuffleOrder.size(), set.size(), set.first(), set.last()));
        list.setCurrentIndex(list.shuffleOrder.get(0));
        list.previous();
        // Previous from the first entry of the shuffle order wraps to its last entry.
        assertEquals(list.shuffleOrder.get(19), (Integer) list.currentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        // A manual advance from the last entry wraps back to the first entry.
        assertEquals(list.shuffleOrder.get(0), (Integer) list.currentIndex());
        list.tracks.get(1).artist = "Artist";
        list.folder = "f";
        new Playlist.PlaylistLoader(list).save(host.app, FILE);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        // The loader reports not done after load; a Playlist is still built from it below.
        assertFalse(loader.isDone());
        Playlist copy = new Playlist(loader, host.app);
        // The saved artist, folder, shuffle order, mode, index and creation time all survive the
        // round trip.
        assertEquals(asList(list.tracks, list.shuffleOrder, list.folder, list.shuffleMode, list.currentIndex(), list.createdMillis),
                asList(copy.tracks, copy.shuffleOrder, copy.folder, copy.shuffleMode, copy.currentIndex(), copy.createdMillis));
    }

    /** A fresh install expands, saves and offers Refresh; the next start loads it. */
    @Test
    public void freshInstall() throws Exception {
        ActivityController<Audio615282> first = open();
        // With no saved file, start-up reports NOT_FOUND, expands the bundled arrays and saves the
        // result.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(asList("First Tone", "Second Tone", "Third Tone"), titles(first.get()));
        assertEquals("Audio615282/playlist_0", loadFile().id);
        assertTrue(menu(first.get()).findItem(R.id.refresh).isVisible());
        // The first screen is torn down and pumped so its stop and destroy work finishes before
        // the second start.
        first.pause().stop().destroy();
        host.pump();
        got.clear();
        assertEquals(asList("First Tone", "Second Tone", "Third Tone"), titles(open().get()));
        // The second start loads the saved list and saves it again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
    }

    /** Refresh expands with a spinner. */
    @Test
    public void refresh() {
        saveSample();
        Audio615282 screen = open().get();
        assertEquals(asList("Saved One"), titles(screen));
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        got.clear();
        screen.onOptionsItemSelected(refresh);
        // The Refresh item's action view is a ProgressBar while the expand is pending, before the
        // pump.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.pump();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        // Once expanding and saving are done, the action view is removed.
        assertNull(refresh.getActionView());
        assertEquals(asList("First Tone", "Second Tone", "Third Tone"), titles(screen));
    }

    /** A saved list is loaded and re-saved; a stale one is expanded. */
    @Test
    public void startWithSavedList() throws Exception {
        saveSample();
        ActivityController<Audio615282> first = open();
        // A fresh saved list is loaded and saved again, not expanded.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
        assertEquals(asList("Saved One"), titles(first.get()));
        first.pause().stop().destroy();
        host.pump();
        stamp(System.currentTimeMillis() - 2 * DAY);
        got.clear();
        Audio615282 screen = open().get();
        // After stamping the file two days old, start-up finds it STALE and expands the bundled
        // arrays instead.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(asList("First Tone", "Second Tone", "Third Tone"), titles(screen));
    }

    /** Stop saves an expandable list, not while a save runs. */
    @Test
    public void saveOnStop() throws Exception {
        saveSample();
        ActivityController<Audio615282> screen = open();
        // Tapping a track sets the list's current index to 0 before the stop.
        screen.get().onTrackClick(0);
        host.pump();
        got.clear();
        screen.pause().stop();
        host.pump();
        assertEquals(asList("PLAYLIST_SAVED"), got);
        // The save on stop records the current index, 0.
        assertEquals(0, loadFile().currentIndex());
        screen.restart().resume();
        host.pump();
        // A STATUS of SAVING is written straight into the manager's preferences, whose file name
        // is P without its last character.
        host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
        screen.pause().stop();
        // With a save marked as running, stopping the screen starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}

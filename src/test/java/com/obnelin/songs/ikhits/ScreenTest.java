/*
 * UI tests for the Audio655282 screen's first state, the shuffle and repeat controls, sharing,
 * going to the current track and recreation. Host is a field initializer, so JUnit's new instance
 * per test resets the app's statics before each test. open builds the activity, pumps Host, then
 * measures and lays out the window at 720 by 1280 so the list has rows to read. Checks look at
 * views, toasts, the screen's stored preferences, intents the screen starts and the AudioService
 * instance that Host holds.
 */
package com.obnelin.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();
    private ActivityController<Audio615282> controller;
    private Audio615282 screen;

    private void open() {
        controller = Robolectric.buildActivity(Audio615282.class).setup();
        host.pump();
        screen = controller.get();
        View root = screen.getWindow().getDecorView();
        // A fixed exact size and an explicit layout give the RecyclerView room to lay out its
        // rows, which row() and the row count in opens read.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
    }

    private static String text(Audio615282 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        return ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * Expects the icon's tint to be a SRC_IN filter of the resolved colour resource.
     */
    private void assertColor(int id, int colorRes) {
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(screen, colorRes), PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(id)).getColorFilter());
    }

    private Menu menu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after creation so checked states follow the current modes,
        // which the isChecked assertions read.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        screen.onOptionsItemSelected(menu().findItem(id));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String pref(String key) {
        // PLAYLIST_MODE holds the shuffle mode name and REPEAT_MODE the repeat mode name in the
        // screen's preferences.
        return screen.getSharedPreferences("com.obnelin.songs.ikhits.AudioActivity", 0).getString(key, null);
    }

    private String sent() {
        // Each call consumes the next started activity, so every share must be followed by exactly
        // one call.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A long press opens a dialog list; the item whose text is "Share" is clicked by its position.
     */
    private String shareTrack(int index) {
        row(index).performLongClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals("Share")) {
                list.performItemClick(null, i, i);
            }
        }
        return sent();
    }

    /** Title, rows, no track, times, ad area, theme colours, both services bound. */
    @Test
    public void opens() {
        open();
        assertEquals("Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio615282_track_titles);
        String[] rows = new String[((ViewGroup) screen.findViewById(R.id.recycler)).getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) row(i)).getText().toString();
        }
        assertArrayEquals(titles, rows);
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        // The ad area holds one child view after opening.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        assertColor(R.id.play, R.color.controls_active);
        assertColor(R.id.indicator_shuffle, R.color.controls_inactive);
        assertColor(R.id.indicator_repeat, R.color.controls_inactive);
        // Two bound connections, matching the two services Host answers binds for.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        // The service's list holds the three bundled tracks.
        assertEquals(3, service().getPlaylist().size());
    }

    /** The indicator toggles shuffle, the submenu sets it; stored, the service follows, toast. */
    @Test
    public void shuffle() {
        open();
        View indicator = screen.findViewById(R.id.indicator_shuffle);
        indicator.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertShuffle(Playlist.ShuffleMode.SHUFFLE, R.color.controls_active);
        indicator.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertShuffle(Playlist.ShuffleMode.SEQUENTIAL, R.color.controls_inactive);
        select(R.id.shuffle_mode_on);
        assertShuffle(Playlist.ShuffleMode.SHUFFLE, R.color.controls_active);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    private void assertShuffle(Playlist.ShuffleMode mode, int colorRes) {
        assertEquals(mode.name(), pref("PLAYLIST_MODE"));
        assertEquals(mode, service().getShuffleMode());
        assertColor(R.id.indicator_shuffle, colorRes);
    }

    /** The indicator cycles off, one, all; the submenu sets; stored; the service follows. */
    @Test
    public void repeat() {
        open();
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 1; i <= 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i - 1], ShadowToast.getTextOfLatestToast());
            // Each tap moves one step through RepeatMode.values(): i of 1 and 2 give indices 1 and
            // 2, and i of 3 gives index 0, "Repeat is off", whose icon is inactive.
            assertEquals(modes[i % 3].name(), pref("REPEAT_MODE"));
            assertEquals(modes[i % 3], service().getRepeatMode());
            assertColor(R.id.indicator_repeat, i < 3 ? R.color.controls_active : R.color.controls_inactive);
        }
        select(R.id.repeat_mode_single);
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    /** Share with no track names the screen; a track's share adds artist, album, year, uri. */
    @Test
    public void share() {
        open();
        select(R.id.share);
        // With no track playing, the share text names the app.
        assertEquals("Listening to Songs", sent());
        assertEquals("Listening to First Tone", shareTrack(0));
        AudioItem first = service().getPlaylist().getItem(0);
        first.artist = "A";
        first.album = "B";
        first.year = "1999";
        // Artist, album and year are joined by ", " inside parentheses.
        assertEquals("Listening to First Tone (A, B, 1999)", shareTrack(0));
        first.artist = null;
        // A null artist is left out of the parentheses.
        assertEquals("Listening to First Tone (B, 1999)", shareTrack(0));
        first.album = "";
        first.source = AudioItem.Source.REMOTE;
        // An empty album is left out too, and a REMOTE source adds the file name after the
        // parentheses.
        assertEquals("Listening to First Tone (1999) track1.wav", shareTrack(0));
        first.title = null;
        // With no title, only the file name follows "Listening to".
        assertEquals("Listening to track1.wav", shareTrack(0));
    }

    /** Go to current track toasts. */
    @Test
    public void gotoCurrentTrack() {
        open();
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** Recreation keeps the title text and lastBadHtml. */
    @Test
    public void recreation() {
        open();
        row(0).performClick();
        host.pump();
        // lastBadHtml is set by hand so the test can see it carried across recreate.
        screen.lastBadHtml = "http://127.0.0.1/bad";
        controller.recreate();
        host.pump();
        screen = controller.get();
        assertEquals("http://127.0.0.1/bad", screen.lastBadHtml);
        assertEquals("First Tone", text(screen, R.id.track_title));
        Bundle state = new Bundle();
        // The saved state alone, given to a new activity, brings back the title text.
        controller.saveInstanceState(state);
        Audio615282 restored = Robolectric.buildActivity(Audio615282.class).create(state).get();
        assertEquals("First Tone", text(restored, R.id.track_title));
    }
}

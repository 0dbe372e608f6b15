/*
 * Robolectric tests that drive the Audio615282 screen and AudioService together through Host. Each
 * test opens the activity, acts on a view, menu item or service intent, then pumps Host so that
 * started services, AsyncTask work and looper messages have all run before it asserts. A local
 * receiver set up in setUp appends every state or error message the service broadcasts to `got`,
 * so a test can compare the exact order of playback states. Time moves only through host.advance,
 * and Host's media info provider gives each track TRACK_MILLIS unless a test swaps the provider,
 * so track ends, positions and blinking are repeatable.
 */
package com.obnelin.songs.ikhits;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio615282 screen;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Host must be built before the receiver is registered, because its constructor clears
        // LocalBroadcastManager's instance; a receiver registered earlier would sit on a discarded
        // manager and record nothing.
        host = new Host();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // When a broadcast has no EXTRA_STATE, its EXTRA_ERROR_MESSAGE is logged instead,
                // so states and error texts land in one ordered list.
                got.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    /**
     * Each helper pumps after acting, so the assertions that follow see the app after every
     * reaction to the action has run.
     */
    private void open(Intent intent) {
        screen = Robolectric.buildActivity(Audio615282.class, intent).setup().get();
        host.pump();
    }

    private void play(int index) {
        screen.onTrackClick(index);
        host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * An explicit PLAY intent for AudioService; tests add a playlist id and a track index before
     * starting it.
     */
    private Intent playIntent() {
        return new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
    }

    /** A tapped row plays; title, buttons, seek bar and times follow. */
    @Test
    public void tapPlaysTrack() {
        open(null);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.pump();
        assertEquals(asList("Preparing", "Playing"), got);
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, so progress is in milliseconds
        // too; 2000 ms is shown as "0:02".
        assertEquals(Host.TRACK_MILLIS, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        host.advance(1000);
        // After 1000 ms of looper time the progress should be 1000 within a 100 ms margin, and the
        // current time reads "0:01".
        assertEquals(1000, bar.getProgress(), 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    /** Pause blinks the time, play resumes, the Stop menu item resets. */
    @Test
    public void pausePlayStop() {
        open(null);
        play(0);
        host.advance(500);
        click(R.id.pause);
        assertEquals(View.VISIBLE, shown(R.id.play));
        host.advance(500);
        // While paused the current time blinks: 500 ms after the pause it is hidden, and 500 ms
        // later it shows again.
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        host.advance(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        click(R.id.play);
        assertEquals(asList("Preparing", "Playing", "Paused", "Playing"), got);
        // The position stays near the 500 ms reached before the pause, because paused looper time
        // does not move playback.
        assertEquals(500, service().getPosition(), 100);
        host.advance(500);
        // After resuming, the current time is still visible 500 ms later, so the blinking has
        // stopped.
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        // The Stop item is passed straight to onOptionsItemSelected as a RoboMenuItem, with no
        // inflated menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, shown(R.id.play));
    }

    /** Next/previous through the service; on another list only the selection moves. */
    @Test
    public void nextAndPrevious() {
        open(null);
        play(2);
        click(R.id.next);
        // Starting at index 2, the last of three tracks, next wraps round to index 0.
        assertEquals("First Tone", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        // From index 0 the first previous wraps to 2 and the second goes to 1.
        assertEquals("Second Tone", service().getTrackTitle());
        // A second one-track list is registered and played by intent, so the service now plays a
        // list other than the screen's.
        AudioService.addPlaylist(new Playlist.PlaylistExpander("other", "Other")
                .addTracks(new String[]{"track3.wav"}, new String[]{"Other"}, null, null).build());
        host.app.startService(playIntent().putExtra(AudioService.EXTRA_PLAYLIST_ID, "other")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        host.pump();
        assertEquals("Other", service().getTrackTitle());
        click(R.id.next);
        // The screen's next button moves only its own selection, from 1 to 2, and the service
        // keeps playing "Other".
        assertEquals("Other", service().getTrackTitle());
        click(R.id.play);
        // Play then starts the screen's selected track, index 2, on the screen's list.
        assertEquals("Third Tone", service().getTrackTitle());
    }

    /** Dragging the seek bar seeks. */
    @Test
    public void seekByDragging() {
        open(null);
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true to stand in for a drag to 1500 ms;
        // 1500 ms shows as "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.pump();
        assertEquals(1500, service().getPosition());
        assertEquals(1500, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    /** End of a track with repeat off, one, all, and shuffle. */
    @Test
    public void endOfTrack() {
        open(null);
        play(1);
        host.advance(Host.TRACK_MILLIS);
        // Index 1 ends and playback moves on to index 2.
        assertEquals("Third Tone", text(R.id.track_title));
        host.advance(Host.TRACK_MILLIS);
        // At the end of the last track with repeat off, playback stops.
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        play(2);
        // The log is cleared so only broadcasts from the repeat-one restart remain.
        got.clear();
        host.advance(Host.TRACK_MILLIS);
        // Under repeat one, the ended track is prepared and played again.
        assertEquals(asList("Preparing", "Playing"), got);
        assertEquals("Third Tone", text(R.id.track_title));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        host.advance(Host.TRACK_MILLIS);
        // Under repeat all, the end of the last track wraps to the first.
        assertEquals("First Tone", text(R.id.track_title));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        // The shuffle order is set by hand so the sequence is fixed: from index 0 it goes to 2,
        // then 1, then back to 0.
        service().getPlaylist().shuffleOrder = asList(0, 2, 1);
        for (String title : asList("Third Tone", "Second Tone", "First Tone")) {
            host.advance(Host.TRACK_MILLIS);
            assertEquals(title, text(R.id.track_title));
        }
    }

    /** The intent's AutoPlayTrack plays. */
    @Test
    public void autoPlay() {
        // The AutoPlayTrack extra starts index 2 once the screen opens, with no tap.
        open(new Intent(host.app, Audio615282.class).putExtra("AutoPlayTrack", 2));
        assertEquals(asList("Preparing", "Playing"), got);
        assertEquals("Third Tone", text(R.id.track_title));
    }

    /** A rejected source or a player error gives ERROR, shown as the title. */
    @Test
    public void playerErrors() {
        open(null);
        // A provider that returns null makes the shadow player reject the source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        play(0);
        // The error text is taken from the log itself and then checked to be the last entry after
        // "Stopped" and to be shown as the title.
        String message = got.get(got.size() - 1);
        assertEquals(asList("Stopped", message), got);
        assertEquals(message, text(R.id.track_title));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        // The player reports an error with codes 1 and 2 at 500 ms, which appear in the title as
        // "(1, 2)".
        info.scheduleErrorAtOffset(500, 1, 2);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        play(1);
        host.advance(500);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("Unable to play the track (1, 2)", text(R.id.track_title));
    }

    /** PLAY with an unregistered list id reloads it and plays; without a load intent, ERROR. */
    @Test
    public void playReloadsList() throws Exception {
        // A two-track list with id "t2/saved" is written to saved.json but not registered with the
        // service.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("t2/saved", "Saved").addTracks(
                new String[]{"track1.wav", "track2.wav"}, new String[]{"One", "Two"}, null, null).build())
                .save(host.app, "saved.json");
        Intent play = playIntent().putExtra(AudioService.EXTRA_PLAYLIST_ID, "t2/saved")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        host.app.startService(play);
        host.pump();
        // Without a load intent the service cannot find the id and reports "No playlist".
        assertEquals(asList("No playlist"), got);
        got.clear();
        // The same intent, still carrying the id and index 1, now also names the manager's prefix
        // and a PendingIntent for the manager's load of saved.json; Host's pump runs the start
        // that the PendingIntent sends.
        host.app.startService(play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                Audio615282_PlaylistManager.prefsPrefix()).putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(host.app, 0, Audio615282_PlaylistManager.loadIntent(host.app, "saved.json"),
                        PendingIntent.FLAG_IMMUTABLE)));
        host.pump();
        assertEquals(asList("Preparing", "Playing"), got);
        // Index 1 of the reloaded list is "Two".
        assertEquals("Two", service().getTrackTitle());
    }
}

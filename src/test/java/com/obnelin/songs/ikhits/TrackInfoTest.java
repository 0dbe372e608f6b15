/*
 * Robolectric tests for the track context menu of the Audio615282 activity. They cover the track
 * info dialog, with managed dialog id 2, for bundled files, remote files and live streams, and the
 * actions that set a track as ringtone, notification sound or alarm, including their permission
 * flows. Each test takes the activity built in setUp and may replace its playlist tracks by
 * reflection. It then selects a menu entry by group id and track index, and calls host.pump()
 * before checking dialogs, toasts or stored sounds. A local HttpServer serves the shared page
 * field and counts requests in hits, so tests can show when a status page is fetched, cached or
 * never asked for.
 */
package com.obnelin.songs.ikhits;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog text joins its lines with the platform separator, so assertions build
     * strings with this too.
     */
    private static final String NL = System.lineSeparator();
    private final Host host = new Host();
    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by the test and read by the server thread; null makes the server answer 404 with no
     * body.
     */
    private volatile String page;
    /**
     * Set only by serve(); tests that never call it leave it null, which tearDown checks.
     */
    private HttpServer server;
    private ActivityController<Audio615282> controller;
    /**
     * The activity under test; trackInfoCancelAndRotation reassigns it after recreate because a
     * new instance replaces it.
     */
    private Audio615282 a;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the context menu can be
        // built at once.
        controller = Robolectric.buildActivity(Audio615282.class).setup();
        a = controller.get();
        host.pump();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, so tests must use the returned URL rather
        // than a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = page;
            hits.incrementAndGet();
            // A length of -1 sends headers with no body, which is how a null page becomes an empty
            // 404.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            x.getResponseBody().write(body == null ? new byte[0] : body.getBytes());
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The playlist field is private, so reflection swaps in a mutable list of the given tracks;
     * menu indexes then address these items.
     */
    private void tracks(AudioItem... items) throws Exception {
        Field field = Audio615282.class.getDeclaredField("playlist");
        field.setAccessible(true);
        ((Playlist) field.get(a)).tracks = new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Returns the first item of the group that the activity adds for the track at index, or null
     * if none is added. setAsSoundRefusals relies on that null for devices without telephony.
     */
    private MenuItem item(int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateTrackMenu(menu, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int group, int index) {
        // Asserts that the activity handled the item before pumping, so an unhandled group fails
        // here rather than later.
        assertTrue(a.onContextItemSelected(item(group, index)));
        host.pump();
    }

    /**
     * Mounted storage, allowed write-settings and granted storage permission together let a sound
     * be set without any request dialog.
     */
    private void allow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED is the refused
        // state.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri sound(int type) {
        // Null means no default sound of that type has been set yet.
        return RingtoneManager.getActualDefaultRingtoneUri(a, type);
    }

    private String confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // The message is read from the dialog reference held before the click and pump.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Android prepares a managed dialog on every showDialog, Robolectric only on creating it. */
    private String text(int id) {
        // Always reads dialog id 2 whatever id is passed; id picks only the TextView inside it,
        // and a hidden view yields null.
        Dialog dialog = shadowOf(a).getDialogById(2);
        assertEquals(2, (int) shadowOf(a).getLastShownDialogId());
        assertTrue(dialog.isShowing());
        a.onPrepareDialog(2, dialog);
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Track info of a bundled track and of a stream file, through the context menu. */
    @Test
    public void trackInfoOfFiles() throws Exception {
        // Maps every file descriptor source to the key "asset", so metadata registered under that
        // key reaches the bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        // 128000 here is shown as "128 kbps": 128000 / 1000 = 128.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        // Group 6 is the info entry; index 0 is the first bundled track, whose title is "First
        // Tone".
        assertTrue(a.onContextItemSelected(item(6, 0)));
        // A progress dialog shows before the pump, while the lookup is still pending.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.pump();
        // Title, blank line, then "title - album" from the metadata.
        assertEquals("First Tone" + NL + NL + "Tone - Tests", text(R.id.title_text));
        assertEquals("A two-second A.", text(R.id.description_text));
        assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertNull(text(R.id.artist_text));
        Dialog info = shadowOf(a).getDialogById(2);
        // The title must be drawn more than 1.2 times the size of the description.
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getTextSize() > 1.2
                * ((TextView) info.findViewById(R.id.description_text)).getTextSize());

        String uri = "http://127.0.0.1:9/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // Makes metadata for the second URL fail, so its dialog keeps only the plain title and
        // hides the stream section.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri + "?"), new RuntimeException());
        tracks(new AudioItem(uri, "Song", null, AudioItem.Source.REMOTE),
                new AudioItem(uri + "?", "Bad", null, AudioItem.Source.REMOTE));
        select(6, 0);
        assertEquals("Song" + NL + NL + "Singer", text(R.id.title_text));
        select(6, 1);
        assertEquals("Bad", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
    }

    /** A live stream's status page; a missing or malformed page is remembered and not asked again. */
    @Test
    public void trackInfoOfLiveStream() throws Exception {
        String base = serve();
        tracks(new AudioItem(base + "/live", "Radio", "On air", AudioItem.Source.LIVE),
                new AudioItem(base + "/other", "Other", null, AudioItem.Source.LIVE));
        // Fields map as asserted below: 12 listeners, 30 peak, 100 max, 9 unique, 128 kbps, and
        // everything after the sixth comma, comma included, is the song.
        page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
        select(6, 0);
        assertEquals("Radio" + NL + NL + "Artist - Song, Part 2", text(R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("On air", text(R.id.description_text));

        // A non-numeric bitrate field makes the page malformed: the title falls back to the track
        // name and the URL is kept in lastBadHtml.
        page = "<html><body>12,1,30,100,9,x,Song</body></html>";
        select(6, 0);
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals(base + "/live", a.lastBadHtml);
        // A second lookup of the URL remembered as bad makes no request, so hits stays at 2: one
        // good page and one bad page.
        select(6, 0);
        assertEquals(2, hits.get());

        // The 404 for the other URL counts as the third hit, and lastBadHtml moves to that URL.
        page = null;
        select(6, 1);
        assertEquals(3, hits.get());
        assertEquals("Other", text(R.id.title_text));
        assertEquals(base + "/other", a.lastBadHtml);
    }

    /** Cancelling the progress dialog stops the lookup; a rotation keeps the info dialog and its scroll. */
    @Test
    public void trackInfoCancelAndRotation() throws Exception {
        String base = serve();
        page = "1,1,1,1,1,1,Song";
        // 99 repetitions of "On air\n" make the dialog tall enough to scroll.
        tracks(new AudioItem(base + "/live", "Radio", new String(new char[99]).replace("\0", "On air\n"),
                AudioItem.Source.LIVE));
        assertTrue(a.onContextItemSelected(item(6, 0)));
        // Cancelled before any pump, so no request is made and no info dialog remains.
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertEquals(0, hits.get());
        assertFalse(a.showingTrackInfo || ShadowDialog.getLatestDialog().isShowing());

        select(6, 0);
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // After recreation the scroll offset of 7 must survive and hits must stay at 1, so the
        // info is not fetched again.
        scroll.setScrollY(7);
        controller.recreate();
        a = controller.get();
        host.pump();
        a.showDialog(2); // Android restores the shown managed dialog, Robolectric's shadow keeps none
        host.pump();
        assertEquals("Radio" + NL + NL + "Song", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals(7, ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
        assertEquals(1, hits.get());
    }

    /** Ringtone, notification sound (write-settings, then storage with rationale) and alarm from a remote file. */
    @Test
    public void setAsSounds() throws Exception {
        AtomicInteger set = new AtomicInteger();
        // Counts broadcasts sent after each sound is set; three successful sets give 3 at the end.
        IntentFilter filter = new IntentFilter("com.obnelin.songs.ikhits.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                set.incrementAndGet();
            }
        }, filter);
        allow();
        select(1, 0);
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));
        // The copy in Ringtones must have the same length as the bundled track1.wav.
        assertEquals(a.getAssets().openFd("track1.wav").getLength(),
                new File(Environment.getExternalStoragePublicDirectory("Ringtones"), "track1.wav").length());

        canWrite(false);
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With both rights refused and rationale on, write-settings is asked first, then storage
        // with its explanation.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(2, 1);
        assertEquals(a.getString(R.string.write_settings_permission_request), confirm());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        canWrite(true);
        // Request code 50 returns from the settings screen once write access is allowed, which
        // moves the flow on to the storage request.
        a.onActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(a.getString(R.string.file_save_permission_request), confirm());
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        // Nothing is set while the storage request, code 2, is still open.
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(2, new String[] {WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // The remote file is downloaded from the local server, so its exact bytes must land in
        // Alarms/tone.mp3.
        page = "TONE";
        tracks(new AudioItem(serve() + "/tone.mp3", "Tone", null, AudioItem.Source.REMOTE));
        select(3, 0);
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        assertEquals("TONE", new String(Files.readAllBytes(
                new File(Environment.getExternalStoragePublicDirectory("Alarms"), "tone.mp3").toPath())));
        assertEquals(3, set.get());
    }

    /** A live stream, missing storage and a device without telephony give their toasts. */
    @Test
    public void setAsSoundRefusals() throws Exception {
        allow();
        tracks(new AudioItem("http://127.0.0.1:9/live", "Radio", null, AudioItem.Source.LIVE),
                new AudioItem("track1.wav", "Tone", null, AudioItem.Source.ASSET));
        select(3, 0);
        // Alarm (group 3) on a live stream is refused with a toast.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(1, 1));
        // Without telephony the menu omits the ringtone item, so a hand-made item of group 1
        // checks that the activity still refuses it.
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        a.onContextItemSelected(ringtone);
        assertEquals("This device cannot set a ringtone", ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses the notification sound, and nothing is set even after pumping.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals("No storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    /** H1: the info, error, details and track callbacks run against the live screen. */
    @Test
    public void infoCallbacks() {
        AudioItem item = new AudioItem("x.mp3", "Song", "About", AudioItem.Source.ASSET);
        Audio615282TrackCallback callback = new Audio615282TrackCallback(a, item);
        TrackInfo info = new TrackInfo();
        // The bitrate here is already in kbps: 64 shows as "64 kbps".
        info.bitrate = 64;
        callback.onTrackInfo(info);
        host.pump();
        assertTrue(text(R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        callback.onError("<b>", -1);
        assertEquals("<b>", a.lastBadHtml);
        callback.onError("<i>", -3);
        // After -1 and -3 both recorded their html, the 404 leaves lastBadHtml at "<i>".
        callback.onError("<p>", 404);
        assertEquals("<i>", a.lastBadHtml);

        // Shows only the item's own title and description, with no stream section.
        new Audio615282ShowInfoTask(a, item).run();
        host.pump();
        assertEquals("Song", text(R.id.title_text));
        assertEquals("About", text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));

        TrackDetails details = new TrackDetails();
        details.artist = "Art";
        details.year = "1999";
        new Audio615282DetailsCallback(a, item).onDetails(details);
        host.pump();
        assertEquals("Art", text(R.id.artist_text));
        assertEquals("1999", text(R.id.year_text));
        // Null details hide the artist field again.
        new Audio615282DetailsCallback(a, item).onDetails(null);
        host.pump();
        assertNull(text(R.id.artist_text));

        new Audio615282ErrorTask(a).run();
        // The error task reports by toast rather than by dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}

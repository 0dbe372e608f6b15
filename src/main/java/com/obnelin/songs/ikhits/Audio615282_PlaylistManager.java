/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: load from a file,
 * expand the current playlist from string-array resources, and save it to a file. Each outcome is
 * reported through in-process LocalBroadcastManager broadcasts. The static currentPlaylist links
 * the actions: a successful load or expand sets it, and expand and save read it, so they need an
 * earlier load or setCurrentPlaylist call. Every status change is also written to private
 * SharedPreferences so the static checks can read it from any Context. Cancel intents are handled
 * in onStartCommand on the main thread, which is why the fields shared with onHandleIntent are
 * volatile.
 */
package com.obnelin.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio615282_PlaylistManager extends IntentService {
    
    private static final String ACTION_LOAD_PLAYLIST = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.CANCEL";

    private static final String STATE_STATUS = "STATUS";
    
    // Prefs file name
    private static final String PREFS_FILENAME = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager";
    
    public static String prefsPrefix() {
        return "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.";
    }

	private static final String EXTRA_FILENAME = "com.obnelin.songs.ikhits.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obnelin.songs.ikhits.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obnelin.songs.ikhits.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obnelin.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obnelin.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obnelin.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obnelin.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obnelin.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.obnelin.songs.ikhits.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.ERROR";
    /**
     * Default max age for LOAD intents that carry no EXTRA_MAX_AGE_MILLISECS extra; an explicit 0
     * turns the age check off.
     */
    private static final long TWENTY_FOUR_HOURS_MILLISECS = 1000L * 60L * 60L * 24L;
    
    /**
     * Static, so it outlives any one service instance; set after a successful load or expand, or
     * through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy; volatile
     * makes each write visible there.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader for both loading and saving (savePlaylist replaces it), which is why
     * onDestroy checks status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by onHandleIntent before or after its
     * work.
     */
    private volatile boolean cancelled;

    public Audio615282_PlaylistManager() {
        super("Audio615282_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age 0 makes loadPlaylist skip the staleness check, so a saved playlist of any age is
     * accepted.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio615282_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    /**
     * Returns a new Playlist already registered with AudioService, or null. Null comes with status
     * STALE, NOT_FOUND or ERROR_LOADING, or with the caller's LOADING left in place when the
     * loader ends done or FAILED. IOException is caught here, so callers only see the null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isDone()) {
                    if (loader.state != Playlist.PlaylistLoader.State.FAILED) {
                        // The clock was read before loading, so age runs from the start of this
                        // call; e.g. max age 24 h and a playlist stamped 25 h earlier gives
                        // 90,000,000 > 86,400,000, so STALE; a negative age (stamp in the future)
                        // is also stale.
                        long age = now - loader.loadedAtMillis;
                        if (maxAgeMilliSecs > 0L) {
                            // Using age check
                            if (age < 0L || age > maxAgeMilliSecs) {
                                // Old playlist, report error
                                setStatus(PlaylistStatus.STALE);
                                return p;
                            }
                        }
                        // Registered with AudioService here, before the caller decides whether to
                        // broadcast it.
                        p = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.addPlaylist(p);
                    }
                }                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Lets other components check progress without binding to the service; UNKNOWN when nothing is
     * stored, and a stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            PREFS_FILENAME,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATE_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(
                STATE_STATUS, 
                PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Saves only when both the playlist and the filename are non-null and the filename is
     * non-empty. Any other case, and an IOException from the loader, ends in ERROR_SAVING and an
     * error broadcast that carries the filename, possibly null.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name set just before the call identifies which operation failed and how; the
     * filename and id extras are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { i.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { i.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(i);        
    }
    
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Each status change goes through here so the in-memory field and the persisted copy match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATE_STATUS, newStatus);
    }
        
    /**
     * commit() writes synchronously on the worker thread, so the status is stored before the
     * broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus newPlaylistStatus) {
        SharedPreferences prefs = getSharedPreferences(
            PREFS_FILENAME,
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor stateEditor = prefs.edit();
            if (stateEditor != null) {
                stateEditor.putString(key, newPlaylistStatus.name());
                stateEditor.commit();
            }
        }
    }
    
    /**
     * These checks read only the persisted status, so they reflect the last setStatus from any
     * instance of the service, not a live query.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // One manager per service instance; its broadcasts reach only receivers registered in this
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop loading or expanding so no-one is left waiting (we're destroying anyway)
        if (status != PlaylistStatus.SAVING && this.loader != null
                && (loader.state == Playlist.PlaylistLoader.State.STARTED
                        || loader.state == Playlist.PlaylistLoader.State.BUSY)) {
            // Only STARTED or BUSY loaders are cancelled, and not while saving, because
            // savePlaylist reuses this field for the save.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null
                && (expander.state == Playlist.PlaylistExpander.State.STARTED
                        || expander.state == Playlist.PlaylistExpander.State.BUSY)) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            
            // IntentService hands intents over one at a time on its worker thread, so load, expand
            // and save never overlap within one instance.
            final String action = intent.getAction();
            
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports busy while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation is judged after loadPlaylist returns; any of these three
                    // signals leads to CANCELLED_LOADING and an error broadcast instead of the
                    // loaded broadcast.
                    if (cancelled
                    || (loader != null && loader.isDone())
                    || (expander != null && expander.isCancelled())) {
                        // Stopped because cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        // Success
                        // Now we're populated, broadcast ok
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);    
                        }
                    } else {
                        // Failed for other previously reported reason, broadcast 'not loaded'
                        Intent i = new Intent();
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader ended without a playlist.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist; // Expands current playlist into a new playlist with same id as original 
                if (p != null) {
                    // The id is captured before p is replaced so the broadcasts below can still
                    // name the original playlist.
                    final String id = p.id;
                    // The resource ids default to 0, which names no resource, so getStringArray
                    // throws Resources.NotFoundException unless the intent supplies all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null and still passes the empty-string test;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterOK = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null; // No expanded playlist
                    } else {
                        if (p != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander keeps the original id and title and copies created
                                // time, description, tag and type, so the built playlist stands in
                                // for the original under the same id.
                                this.expander = new Playlist.PlaylistExpander(p.id, p.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);                            
                                    final String[] types = res.getStringArray(typesResId);
                                    this.expander.createdMillis = p.createdMillis;
                                    this.expander.description = p.description;
                                    this.expander.tag = p.tag;
                                    this.expander.type = p.type;
                                    p = this.expander.addTracks(files, titles, descriptions, types).build();
                                } else {
                                    p = null; // No expanded playlist
                                }
                            } else {
                                p = null; // No expanded playlist
                            }
                        } else {
                            p = null; // No expanded playlist
                        }
                    }
                    
                    // Expander cancellation takes precedence over a built playlist, since
                    // onStartCommand can cancel it while addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);                    
                    } else {
                        // Success
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist and
                        // the broadcast are updated.
                        AudioService.replacePlaylist(p);
                        // Now we're populated, broadcast ok
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);    
                        }
                        // The save runs only after the EXPANDED broadcast and moves status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterOK) {
                            savePlaylist(p, filename);
                        }
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null there ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while onHandleIntent is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL_LOADING_OR_EXPANDING_PLAYLIST.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
        
}

/*
 * Plays one playlist at a time through a MediaPlayer that is rebuilt for every track. Start
 * intents and bound callers through ServiceBinder drive it; a PLAY intent may name a registered
 * playlist by id, or have it reloaded through a supplied PendingIntent and wait for the manager's
 * PLAYLIST_LOADED broadcast. Every state change is copied into the playlist's playbackState and
 * sent as a local broadcast, next to track, now-playing text, seek and error broadcasts. The
 * static playlists map is shared by all instances and outlives each one.
 */
package com.obnelin.songs.ikhits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the current playlist with a MediaPlayer, driven by start intents and bound calls, and
 * reports its state by local broadcast.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped also follows a failed track; Preparing lasts from prepareAsync until onPrepared
	 * starts playback.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	static final String ACTION_START = "com.obnelin.songs.ikhits.audio.action.START";
	static final String ACTION_PLAY = "com.obnelin.songs.ikhits.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.obnelin.songs.ikhits.audio.action.PAUSE";
	static final String ACTION_STOP = "com.obnelin.songs.ikhits.audio.action.STOP";
	static final String ACTION_PREV = "com.obnelin.songs.ikhits.audio.action.PREV";
	static final String ACTION_NEXT = "com.obnelin.songs.ikhits.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.obnelin.songs.ikhits.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.obnelin.songs.ikhits.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.obnelin.songs.ikhits.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obnelin.songs.ikhits.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = "com.obnelin.songs.ikhits.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obnelin.songs.ikhits.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.obnelin.songs.ikhits.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.obnelin.songs.ikhits.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.obnelin.songs.ikhits.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.obnelin.songs.ikhits.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.obnelin.songs.ikhits.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obnelin.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.obnelin.songs.ikhits.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.obnelin.songs.ikhits.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.obnelin.songs.ikhits.broadcast.ERROR";

	/**
	 * Playlists registered by id, so a play intent can name one that the screen no longer holds.
	 */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	public int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Playing and Paused are only set while player holds a prepared track, which getPosition,
	 * getDuration and seekTo rely on.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Waits for at most one pending reload; a newer reloadAndPlay unregisters the earlier
	 * receiver.
	 */
	private BroadcastReceiver playlistLoadedReceiver;

	/**
	 * Lists without an id cannot be looked up, so they are skipped; a later list with the same id
	 * replaces the earlier one.
	 */
	static void addPlaylist(Playlist p) {
		if (p != null && p.id != null) {
			playlists.put(p.id, p);
		}
	}

	/**
	 * Registers an expanded list in place of the one with its id.
	 */
	static void replacePlaylist(Playlist p) {
		addPlaylist(p);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action and matches none of the branches.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without a track index the current track is replayed or resumed; with no playlist the
			// default is 0.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId == null) {
				play(index);
			} else if (playlists.containsKey(playlistId)) {
				setPlaylist(playlists.get(playlistId));
				play(index);
			} else {
				// The id is not registered, so the list has to be loaded before it can play.
				reloadAndPlay(playlistId, index, intent);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// NEXT plays only when advance agrees; PREV below plays whatever track previous()
			// leaves current, without checking a result.
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack();
			}
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			playlist.previous();
			playTrack();
		}
		// The system does not restart the service after killing it; playback needs a new start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// A reload still waiting is dropped so its receiver does not outlive the service.
		if (playlistLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		}
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Sends the play intent's load request and plays once the manager broadcasts the list as loaded.
	 */
	private void reloadAndPlay(final String playlistId, final int index, Intent intent) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (loadIntent == null || prefix == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (playlistLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		}
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent loaded) {
				// One-shot: removed on the first PLAYLIST_LOADED broadcast; if the id is still not
				// registered by then, nothing plays.
				broadcastManager.unregisterReceiver(this);
				playlistLoadedReceiver = null;
				Playlist p = playlists.get(playlistId);
				if (p != null) {
					setPlaylist(p);
					play(index);
				}
			}
		};
		// With prefix "p." the receiver waits for "p.broadcast.PLAYLIST_LOADED"; CATEGORY_DEFAULT
		// lets broadcasts carrying that category match.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		try {
			// If sending fails, the receiver stays registered until the next reload or onDestroy.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Resumes a paused track at that index, else plays the track at that index from its start.
	 */
	private void play(int index) {
		// Example: a current index of -1 becomes 0; any other index outside the list is ignored.
		if (index == -1) {
			// nothing selected: from the first track
			index = 0;
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Only a paused player at the same index is resumed; any other case rebuilds the player
		// from the track's start.
		if (state == PlaybackState.Paused && index == playlist.currentIndex()) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		playTrack();
	}

	/**
	 * Prepares the playlist's current track: a bundled one from the assets (under the playlist's
	 * folder when it has one), any other from its uri.
	 */
	private void playTrack() {
		AudioItem item = playlist.currentItem();
		if (item == null) {
			return;
		}
		// Each track gets a fresh MediaPlayer, so the listeners are attached again and the old
		// player is released first.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isBundled()) {
				// Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or
				// empty folder opens "a.mp3" at the assets root.
				String assetName = playlist.folder != null && !"".equals(playlist.folder)
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(assetName);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.uri);
			}
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
			// Preparing is set before prepareAsync, whose onPrepared callback later moves the
			// state to Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	private void pause() {
		// Ignored unless playing, so a track that is still preparing keeps loading and starts once
		// prepared.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Stopping twice sends no second broadcast; the empty now-playing text tells listeners no
		// track is loaded.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
		}
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// A null exception message is replaced by the generic unable-to-play text.
		broadcastError(message != null ? message : getString(R.string.error_unable_to_play));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist's repeat and shuffle rules pick the next one, if any.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance reports no next track, playback stops and the now-playing text is cleared.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
			playTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The two codes are appended as " (what, extra)"; returning true marks the error handled,
		// so MediaPlayer does not also call onCompletion.
		fail(getString(R.string.error_unable_to_play) + " (" + what + ", " + extra + ")");
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist carries the state too, so a reader of the playlist sees what the
			// service reports.
			playlist.playbackState = newState;
		}
		// Receivers get the state as its enum name; EXTRA_PLAYER_TYPE is always 0 here.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every outgoing broadcast gets CATEGORY_DEFAULT here.
		broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * The position in milliseconds, -1 when no track is prepared.
	 */
	public int getPosition() {
		// Returns -1 while Stopped or Preparing, since no track is prepared then.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The duration in milliseconds, -1 when not known.
	 */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPlaying() || isPaused()) {
			player.seekTo(millis);
			// The broadcast carries the requested millis, not a position read back from the
			// player.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * Ready for a new track: nothing is playing, paused or preparing.
	 */
	public boolean isReady() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// LIVE items count as streaming as well as REMOTE ones; without a player nothing streams.
		return player != null && item != null && item.isRemote();
	}

	public boolean hasTrack() {
		// True from playTrack until stop or a failure releases the player, including while
		// preparing.
		return player != null;
	}

	public String getTrackTitle() {
		AudioItem item = hasTrack() ? getCurrentItem() : null;
		// Without a player the no_track text is returned even when the playlist has a current
		// item.
		return item != null ? item.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.currentItem() : null;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Plays from this list from now on; it is registered, so a play intent can name it by id.
	 */
	public void setPlaylist(Playlist playlist) {
		// The player is left as it is; only later plays and advances read the new list.
		this.playlist = playlist;
		addPlaylist(playlist);
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}

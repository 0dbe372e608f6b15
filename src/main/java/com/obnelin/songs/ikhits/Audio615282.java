package com.obnelin.songs.ikhits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for clicks on the transport buttons and the shuffle and repeat indicators (onClick), and
 * for taps and long-press menus on playlist rows (onTrackClick, onCreateTrackMenu); the activity
 * passes itself as all three listeners.
 */
public class Audio615282 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener {
	// configuration
	int activityClassIndex = -1;
	private static boolean reportingEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * File name handed to the playlist manager on every load, expand and save request, and to its
	 * loadIntent in the download-and-play action, so all of them address the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio615282_playlist.json";
	/**
	 * Sound type being requested, one of the SOUNDTYPE_* values, which also serve as permission
	 * request codes; -1 means nothing is pending. Together with pendingTrackIndex it carries the
	 * request across the rationale dialog, the system settings screen and
	 * onRequestPermissionsResult, and each end of that flow resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index waiting to be set as a sound; it is set and cleared together with
	 * permissionRequestCode.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Text last passed to setTrackTitleText, kept even when the title view is missing. Several
	 * places compare it with the no_track string to decide whether a real title is already shown,
	 * and it is saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * Created on first use and then reused, so a new status message replaces the text of the same
	 * toast instead of creating another.
	 */
	private Toast statusToast = null;

	/**
	 * Root of the track info dialog's layout, inflated in onCreateDialog for dialog 2;
	 * updateTrackInfoViews and onSaveInstanceState look up child views inside it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, read only while the dialog is
	 * showing and reapplied when the description is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the info dialog, written by showTrackInfo and read by updateTrackInfoViews; each
	 * of these strings is saved in the instance state so a recreated activity shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set when the info menu item is chosen, cleared by
	 * showTrackInfo, and parcelled into the saved state so onCreate can restore it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch behind the progress dialog; cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Request to play track 0 once both a playlist and a service exist; onCreate sets it false,
	 * and onServiceConnected and refreshAdapter clear it when they consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configRetained;

	// services
	private Playlist playlist;

	/**
	 * Bound AudioService, set in onServiceConnected; it is null before the first connection and
	 * after onDestroy, so uses are guarded.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true from onServiceConnected until onStop unbinds or the service
	 * disconnects; bindRequested is set as soon as bindService is called, so onStart does not bind
	 * a second time while the first connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered with
	 * localBroadcastManager: onStart creates and registers it, onStop unregisters it and sets it
	 * back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Obtained in onCreate and used by onStart and onStop, which the activity lifecycle always
	 * runs after onCreate.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Feature switches for the per-track context menu; each one both adds its entry in
	 * onCreateTrackMenu and gates the action in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationSoundEnabled = true;

	private boolean alarmSoundEnabled = true;

	private boolean shareEnabled = true;
	/**
	 * True when Playlist.isSaved reports a stored playlist; it decides whether onCreate loads
	 * through the playlist manager, whether onStop saves, and whether onRestart reloads or
	 * re-expands.
	 */
	private boolean playlistExpandable;

	/**
	 * Keeps the refresh entry in the options menu; set whenever the playlist comes from storage.
	 */
	private boolean needRefreshAction;

	/**
	 * URI of the last live stream whose remote info fetch completed with no data; isNewBadHtml
	 * compares against it to skip fetching that stream again, and it is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 shows track info; set by showTrackInfo, cleared by the dialog's OK and
	 * cancel handlers and by hideTrackInfo.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers a startProgress call made before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;

	// views
	private TextView currentTimeView;
	/**
	 * View references are looked up lazily; onStop nulls seekBar and trackTitleView so the next
	 * use finds them again.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refresh action that hosts the progress spinner; null before the menu is created and when the
	 * refresh entry was removed.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * activeColor tints the transport buttons, the time and title texts and the shuffle and repeat
	 * indicators when they are on; inactiveColor tints indicators that are off. Both initial
	 * values are replaced by applyThemeColors in onCreate and again when the toolbar swatch is
	 * ready.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private boolean shareActionShown = true;

	/**
	 * Flips the current-time view between visible and invisible on each tick, which makes the time
	 * flash while playback is paused; startBlinking and stopBlinking switch it on and off.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time and the next one shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Background pass over the cache entries, started each time the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread; used to defer dialog changes.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it is playing: each run copies the position into the
	 * seek bar and time label, then reschedules itself through seekBar.postDelayed only if
	 * playback continues. Because it checks seekBar first, the null that onStop writes ends the
	 * chain at the next run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service reports no position, so the label falls back to 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the starting intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once, by onServiceConnected or by refreshAdapter, whichever first has both a playlist and a
	 * service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Runs when the bind from onStart or playTrackAt completes. It refreshes the player views and
	 * then reconciles playlists: an empty service receives this playlist without autoplay, and a
	 * service already holding a matching playlist lends its own instance, which replaces
	 * this.playlist so both share the current index and state. Any pending autoplay is served
	 * last, with an explicit track taking precedence over track 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service rather than the service itself; get()
			// may yield null, which is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			// A paused service playing this playlist makes the current time flash.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service adopts this playlist, starting at index 0 and without autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// A different but matching playlist on the service wins: the activity and the
					// adapter switch to the service's instance. A non-matching one is left as it
					// is, so playback from another playlist is not disturbed.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay needs a bound service; now that it exists, the explicit track from the
				// starting intent is played first, otherwise track 0 when a request is pending.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn last because the playlist may have just been replaced.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * On connect it makes the shared cache file the service's open file, asks AudioCacheLoader to
	 * merge this activity's own cache file into it, and then starts the cache sync task, which
	 * reads audioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;

			// switch the service over to the shared cache file, saving any other open cache first
			if ("audio_cache.dat".length() > 0) {
				// With a cache map present, a different open file is saved and closed before the
				// shared file is loaded, and with no file name recorded the shared file is loaded
				// directly; with no cache map at all the shared file is loaded.
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
							audioCacheService.loadCache("audio_cache.dat", true);
						} else {
							audioCacheService.saveCache(audioCacheService.currentFileName);
							audioCacheService.closeCache(audioCacheService.currentFileName);
							audioCacheService.loadCache("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.loadCache("audio_cache.dat", false);
				}
			}

			// merge this activity's own cache file into the shared one
			// Each cache file is merged only once, and never when it is already the open file. The
			// loader deletes it after merging.
			if ("Audio615282_cache.dat".length() > 0
					&& !AudioCacheService.isNotFoundMarked(audioCacheService, "Audio615282_cache.dat")
					&& !"Audio615282_cache.dat".equals(audioCacheService.currentFileName)) {
				Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				mergeIntent.putExtra("com.obnelin.songs.ikhits.extra.FILENAME", "Audio615282_cache.dat");
				mergeIntent.putExtra("com.obnelin.songs.ikhits.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(mergeIntent);
			}

			// Started here because the task reads audioCacheService, which is set only from this
			// point on.
			cacheSyncTask = new CacheSyncTask(Audio615282.this);
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag lets the next onStart bind again.
			cacheServiceBound = false;
			cacheTask = null;
		}
	};
	private StatusListener cacheTask;

	/**
	 * Builds the share text for a track: the title, then artist, album and year in parentheses
	 * joined by commas and skipping empty parts, then, for remote items, the URI. For example
	 * title Song, artist Band, no album, year 1999 on a local item gives Song (Band, 1999). An
	 * empty title uses the URI alone, a null item leaves an empty string, and the result is always
	 * wrapped in the listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem) {

		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artistString = audioItem.artist;
				String albumString = audioItem.album;
				String releasedDateString = audioItem.year;

				boolean hasArtist = artistString != null && artistString.length() > 0;
				boolean hasAlbumTitle = albumString != null && albumString.length() > 0;
				boolean hasReleasedYear = releasedDateString != null && releasedDateString.length() > 0;

				// Parentheses are added only when at least one of the three parts exists, so a
				// title with nothing else stays bare.
				if (hasArtist || hasAlbumTitle || hasReleasedYear) {
					title += " (";
					if (hasArtist) {
						title += artistString;
						if (hasAlbumTitle) {
							title += ", " + albumString;
						}
						if (hasReleasedYear) {
							title += ", " + releasedDateString;
						}
					} else {
						if (hasAlbumTitle) {
							title += albumString;
							if (hasReleasedYear) {
								title += ", " + releasedDateString;
							}
						} else {
							if (hasReleasedYear) {
								title += releasedDateString;
							}
						}
					}
					title += ")";
				}

				// Remote items get their URI appended after a space.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else {
				title = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Storage stage of setting a sound: it records the request, then checks the external storage
	 * write permission. Without it the user first sees the rationale dialog or goes straight to
	 * the system request, and the outcome arrives in onRequestPermissionsResult under the same
	 * code. With the permission already granted the sound is set at once and the pending request
	 * is cleared.
	 */
	private void requestStorageAndSetSound(int permissionRequestCode, int trackIndex) {
		// Stored before any dialog opens so that the dialog listeners and
		// onRequestPermissionsResult can find the request.
		this.permissionRequestCode = permissionRequestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK continues to the system permission request under the stored code;
						// Cancel or any other button drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,};
								ActivityCompat.requestPermissions(Audio615282.this, permissions,
										Audio615282.this.permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio615282.this.permissionRequestCode = -1;
								Audio615282.this.pendingTrackIndex = -1;
								break;
						}
					}
				};

				// Dismissing the dialog without a button also drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio615282.this.permissionRequestCode = -1;
								Audio615282.this.pendingTrackIndex = -1;
							}
						});
			} else // No explanation needed, we can request the permission.
			{
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,};
				// The sound type doubles as the request code, which is how
				// onRequestPermissionsResult knows which sound to set.
				ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
			}
		} else {
			// Codes other than the three sound types set nothing, but the pending values are still
			// cleared below.
			switch (permissionRequestCode) {
				case SOUNDTYPE_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SOUNDTYPE_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SOUNDTYPE_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist, accepting a copy up to
	 * maxAgeMilliseconds old; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent playlistLoadIntent = new Intent("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.LOAD", null,
				this, Audio615282_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		playlistLoadIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(playlistLoadIntent);
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml: with lastBadHtml holding a
	 * stream's URI, asking again for that same URI gives false, so the info dialog shows the plain
	 * title instead of fetching again.
	 */
	private boolean isNewBadHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * Always returns audio_event.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code; the cancel
	 * listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

		builder.create().show();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Tints the player controls. An argument of -1 means take the primary color from the toolbar
	 * theme; if no theme is found then, activeColor keeps its previous value. inactiveColor starts
	 * as activeColor and is replaced by a color from the theme when one exists. Transport buttons
	 * and texts use activeColor, while the shuffle and repeat indicators start with inactiveColor
	 * until updateShuffleIndicator and updateRepeatIndicator retint them.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.primaryColor(ThemeUtils.loadThemeStyle(this, themeId));
				activeColor = primaryColor;
			}
		} else {
			activeColor = primaryColor;
		}

		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.colorOr(ThemeUtils.loadThemeStyle(this, themeId), activeColor);
		}

		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when changeAnyway is true and the
	 * service holds this playlist; the Paused broadcast, for instance, passes false and gets the
	 * play button, while refreshPlaybackUi passes the service's isPlaying result.
	 */
	private void updatePlayPauseButtons(boolean changeAnyway) {
		boolean isPlaying = changeAnyway == true && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the list scroll position and current track on every pause, and clears the
	 * retained-configuration mark set by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		configRetained = false;
	}

	/**
	 * Request codes are the SOUNDTYPE_* values, so a grant for code 2, for example, sets
	 * pendingTrackIndex as the notification sound. A denial sets nothing, other codes go to the
	 * superclass, and in every case the pending request is cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SOUNDTYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SOUNDTYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SOUNDTYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Settings stage of setting a sound: the dialog's OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult continues from there.
	 * canWriteSettings returns true below API 23, so callers reach this only on versions where
	 * that settings action exists.
	 */
	@SuppressLint("NewApi")
	private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obnelin.songs.ikhits"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio615282.this.permissionRequestCode = -1;
						Audio615282.this.pendingTrackIndex = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio615282.this.permissionRequestCode = -1;
						Audio615282.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Only for a stored playlist: depending on the status the playlist manager recorded, it either
	 * expands the playlist again or reloads the saved one, accepting a copy up to 24 hours old (24
	 * * 60 * 60 * 1000 = 86,400,000 ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio615282_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps the track info dialog state, the last stream that returned no info, the refresh and
	 * spinner flags, the playlist source flag and the title text, so onCreate can rebuild the
	 * screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBadHtml", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is up; otherwise
		// nothing is stored and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the playback and cache services, registers the three local
	 * receivers and refreshes the player views. The bind and register steps are guarded, so a
	 * second onStart before onStop does not repeat them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested covers the gap between bindService and onServiceConnected.
		if (!this.serviceBound && !bindRequested) {
			this.bindRequested = true;

			Intent audioServiceIntent = new Intent("com.obnelin.songs.ikhits.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("com.obnelin.songs.ikhits.extra.PLAYER_TYPE", 0);

			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The flag takes bindService's return value, so it means the bind was accepted, not that
		// onServiceConnected has run yet.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(AudioCacheService.AUDIO_CACHE_ACTION_START, null, this,
					AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Covers state, now-playing text, position, track change and error broadcasts from the
		// audio service.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.obnelin.songs.ikhits.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.obnelin.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obnelin.songs.ikhits.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obnelin.songs.ikhits.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obnelin.songs.ikhits.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"com.obnelin.songs.ikhits.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.obnelin.songs.ikhits.SetRingtoneService.ERROR");

			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter
					.addAction("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter
					.addAction("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter
					.addAction("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter
					.addAction("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.ERROR");

			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Runs even before the service connects; with no service the views are reset to their
		// no-track state.
		refreshPlaybackUi();
	}

	/**
	 * Tears down what onStart set up, in order: saves a stored playlist unless the manager is
	 * already saving or expanding it, cancels the cache sync task, unbinds both services,
	 * unregisters the receivers, forgets cached views and stops the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio615282_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (this.serviceBound) {
			unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling these makes the lookups repeat after the next start and ends the progressUpdater
		// chain, which checks seekBar.
		trackTitleView = null;
		seekBar = null;

		stopProgress();
	}

	/**
	 * Share is forced into the toolbar with its icon when shown. The refresh entry is kept only
	 * for stored playlists, and a spinner requested before the menu existed starts now that
	 * refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes: any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and repeat modes other than ONE_TRACK and ALL_TRACKS check
	 * the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selectedId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int selectedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = subMenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled false passes the item on to the superclass: shuffle items always go on after being
	 * applied, repeat items only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Playlist.ShuffleMode shuffleMode;

		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			// Refresh saves the scroll position and re-expands the playlist from resources, which
			// starts the spinner.
			case R.id.refresh:
				saveListState();

				expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The share text prefers the service's own title, skipped when it equals no_track,
			// plus the URI of a remote current item; with no service track it uses this playlist's
			// current item, and as a last resort the activity name.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else if (this.playlist != null && playlist.currentIndex() != -1) {
					text = buildListeningText(playlist.currentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityNames.getActivityName(this, activityClassIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
			}
			break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intentAudioService = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intentAudioService);
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obnelin.songs.ikhits.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.obnelin.songs.ikhits.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager's replies. For LOADED and EXPANDED the new playlist takes
	 * over with the previous repeat and shuffle modes, is synced with the service and shown; the
	 * service also receives it only if it had no playlist or one matching the old list. LOADED
	 * then saves it and refreshes the player views, NOT_LOADED falls back to expanding, and
	 * EXPANDED or an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before playlist is replaced: false when there is no service or the
				// service holds a different, non-matching playlist.
				boolean syncService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					syncService = false;
				}

				// Read before the swap, so the new playlist keeps the user's modes rather than
				// whatever was stored with it.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio615282_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					syncServiceAdapter();

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the freshly loaded list back through the manager.
					savePlaylist();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing stored to load, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same takeover as LOADED but without the save, because the expand request already
				// asked the manager to save afterwards.
				Playlist newPlaylist;
				boolean syncService = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					syncService = false;
				}

				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

				newPlaylist = Audio615282_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					syncServiceAdapter();

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopProgress();
			} else if ("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, so an unknown name throws; only
				// ERROR_EXPANDING has an effect.
				String statusString = intent.getStringExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:

							stopProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands this playlist to the service while keeping the service's place in it. If the service
	 * holds another instance whose settings or tracks differ, that list must still match this one
	 * or nothing is changed; when it matches, this playlist's current index is moved to the track
	 * the service is playing. The playback state is then copied and the service receives this
	 * playlist. With no service playlist it is handed over directly.
	 */
	private void syncServiceAdapter() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// The same instance, or equal title, id, owner, folder, modes, expand state,
				// tracks and shuffle order, counts as the same settings and skips the index
				// search.
				boolean sameSettings = true;
				if (playlist != servicePlaylist) {
					if (playlist instanceof Playlist) {
						if (!ObjectUtils.equal(servicePlaylist.title, playlist.title)
								|| !ObjectUtils.equal(servicePlaylist.id, playlist.id)
								|| !ObjectUtils.equal(servicePlaylist.ownerName, playlist.ownerName)
								|| !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
								|| !ObjectUtils.equal(servicePlaylist.expandMode, playlist.expandMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
								|| !ObjectUtils.equal(servicePlaylist.expandState, playlist.expandState)
								|| !ObjectUtils.equal(servicePlaylist.tracks, playlist.tracks)
								|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
							sameSettings = false;
						}
					} else {
						sameSettings = false;
					}
				}

				if (!sameSettings) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					// The service playlist's current index is used when it points at the item the
					// service is playing; otherwise the item is searched for in this playlist,
					// first by equality and then by URI. Example: if the service's index 4 does
					// not hold its current item and this list holds that item at 2, the search
					// gives 2.
					int dstTrackIndex = servicePlaylist.currentIndex();
					if (dstTrackIndex == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(dstTrackIndex), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							dstTrackIndex = findIndexOfItem(playlist, curItem);

							if (dstTrackIndex == -1) {
								dstTrackIndex = findUriOfItem(playlist, curItem.uri);
							}
						} else {
							dstTrackIndex = -1;
						}
					}
					// An out-of-range index, including -1 from a failed search, leaves the current
					// index unchanged.
					if (playlist.isValidIndex(dstTrackIndex)) {
						playlist.setCurrentIndex(dstTrackIndex);
					}
				}

				// Copied so this playlist carries the service's playback state, which
				// saveListState also stores.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Index of the first track equal to audioItem, or -1 when none matches or either input is
	 * missing.
	 */
	private static int findIndexOfItem(Playlist playlist, AudioItem audioItem) {
		int position = -1;

		if (playlist.tracks != null && audioItem != null) {
			int size = playlist.tracks.size();

			for (int index = 0; index < size; index++) {
				if (audioItem.equals(playlist.tracks.get(index))) {
					position = index;
					break;
				}
			}
		}

		return position;
	}

	/**
	 * Index of the first track whose URI equals uri ignoring case, or -1; a track with a null URI
	 * never matches.
	 */
	private static int findUriOfItem(Playlist playlist, String uri) {
		int position = -1;

		if (playlist.tracks != null && uri != null) {
			int size = playlist.tracks.size();

			for (int index = 0; index < size; index++) {
				if (uri.equalsIgnoreCase(playlist.tracks.get(index).uri)) {
					position = index;
					break;
				}
			}
		}

		return position;
	}

	/**
	 * Applies AudioService broadcasts to the player views, but only while the service holds a
	 * playlist matching this one, so playback from another playlist leaves this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.obnelin.songs.ikhits.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.obnelin.songs.ikhits.extra.STATE");

				intent.getIntExtra("com.obnelin.songs.ikhits.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum name; valueOf throws for an unknown or missing one.
				AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
				switch (status) {
					// Stopped resets the seek bar and time, shows play, stops the flashing and
					// blanks the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// Paused shows play and makes the current time flash.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					// Preparing shows the new title and the pause button and resets the position.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Playing rereads duration and position from the service, which also restarts
					// the once-a-second progress updater.
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					default:
						break;
				}

				// Every state change redraws the list so the rows can follow it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obnelin.songs.ikhits.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int value = intent.getIntExtra("com.obnelin.songs.ikhits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);

					setCurrentTimeText(TimeFormatter.format(value));
				}
			} else if ("com.obnelin.songs.ikhits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track; while the service is stopped and a real title is
				// already shown, the title is blanked instead.
				String text = intent.getStringExtra("com.obnelin.songs.ikhits.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitleText(text);
			} else if ("com.obnelin.songs.ikhits.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obnelin.songs.ikhits.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.obnelin.songs.ikhits.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio615282_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Uses the same class-name array that onCreate searches for activityClassIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * SEQUENTIAL resets the icon and uses inactiveColor, SHUFFLE keeps the current icon and uses
	 * activeColor, and other modes fall back to the SEQUENTIAL look.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color = inactiveColor;
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
	 * indicator, stores the mode and shows the optional toast. When shuffle is turned on, the
	 * service list takes a copy of this list's shuffle order if the sizes agree, so both play the
	 * same order; otherwise it shuffles on its own. getShuffleMode reads the stored value first,
	 * so the stored mode is what later reads return.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String statusMessage) {
		if (this.playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// reuse this playlist's shuffle order when it fits the service's track list
				boolean orderCopied = false;
				// Example: a 10-entry shuffle order is copied onto a 10-track service list or onto
				// one with no tracks, but a 12-track service list shuffles itself.
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					orderCopied = true;
				}
				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
				// commit writes synchronously, so an immediate getShuffleMode already sees the new
				// value.
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * One fixed preferences file for shuffle and repeat modes, separate from the per-activity file
	 * that getPreferences gives for the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.obnelin.songs.ikhits.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * OFF shows the repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
	 * ALL_TRACKS the repeat icon tinted active; the final tint is applied after the switch, and
	 * other modes fall back to the OFF look.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color = inactiveColor;
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Service first, then this playlist, then the indicator and the stored preference, so the next
	 * getRepeatMode returns repeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * The stored preference is read first; since it defaults to OFF when unset, the playlist and
	 * service fallbacks are reached only when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Unset means OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String repeatModeString = preferences.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	/**
	 * Unset means SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			String shuffleModeString = preferences.getString(PLAYLIST_MODE_PREFERENCE,
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}

		return shuffleMode;
	}

	/**
	 * Scrolls the list back to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
	 * playback state name and current index when a playlist exists. Nothing is saved before the
	 * layout manager is set up in onCreate.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {

						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

	/**
	 * True when the service holds a playlist that matches this one, whatever its playback state;
	 * false when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrentPlaylist = false;

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isCurrentPlaylist = playlist.matches(servicePlaylist);
		}

		return isCurrentPlaylist;
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean permission = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permission = Settings.System.canWrite(this);
		}

		return permission;
	}

	/**
	 * A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the fully mounted state counts; read-only storage gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = android.os.Environment.getExternalStorageState();
		return android.os.Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Brings the cache entries of this playlist's tracks in line with the files on storage and
	 * with the service's playback, off the UI thread. It returns whether any entry changed, and
	 * onPostExecute then redraws the list. The loop checks isCancelled for every track, so the
	 * cancel in onStop stops it between tracks.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio615282 activity;

		public CacheSyncTask(Audio615282 activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only storage still lets an existing file count as kept.
				boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				if (activity.audioService != null) {

					// Status from the service is applied only when the service is playing this
					// playlist; otherwise AudioItem.none() is used as the current item.
					boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem currentItem;
					if (currentPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.none();
					}

					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String itemPath = audioItem.uri;

							// URIs are compared after normalizeUri and ignoring case, and any null
							// URI means no match.
							boolean currentItemMatched = currentItem != null && audioItem.uri != null
									&& currentItem.uri != null && AudioItem
									.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

							// Only tracks for which isDownloading returns true have their cache
							// entry checked.
							if (activity.audioCacheService.isDownloading(itemPath)) {
								CacheItem item = activity.audioCacheService.getItem(itemPath);

								// A kept entry loses its kept mark when storage is not mounted,
								// its path is empty, or its file is gone.
								if (item.kept) {
									boolean keep = externalStorageMounted && activity.audioCacheService != null
											&& item.path != null && item.path.length() > 0
											&& new File(activity.audioCacheService.getItemPath(item.path)).exists();
									if (!keep) {
										activity.audioCacheService.setItemKept(itemPath, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean keep = externalStorageMounted && activity.audioCacheService != null
											&& item.path != null && item.path.length() > 0
											&& new File(activity.audioCacheService.getItemPath(item.path)).exists();
									if (keep) {
										activity.audioCacheService.setItemKept(itemPath, true);
									} else {
										activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus status = item.status;
								// On Wi-Fi a queued entry is put into the download queue, unless
								// the track is not cacheable or is a live stream.
								if (wifiConnected && status == CacheItem.CacheStatus.QUEUED) {
									if (!audioItem.isCacheable()) {

									} else if (audioItem.source.isLive()) {

									} else {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									// An entry still marked playing or streaming that is not the
									// service's current track of this playlist is set to STOPPED.
									if (!currentPlaylist || !currentItemMatched) {
										activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and untouched otherwise.
							if (currentPlaylist && currentItemMatched) {
								CacheItem.CacheStatus status = null;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								}

								if (status != null) {
									activity.audioCacheService.setItemStatus(itemPath, status);
									changed = true;
								}
							}
						}
					}
				} else {

					// With no playback service only the file checks run.
					int size = activity.playlist.size();
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String itemPath = audioItem.uri;
							if (activity.audioCacheService.isDownloading(itemPath)) {
								CacheItem item = activity.audioCacheService.getItem(itemPath);

								if (item.kept) {
									boolean keep = externalStorageMounted && activity.audioCacheService != null
											&& item.path != null && item.path.length() > 0
											&& new File(activity.audioCacheService.getItemPath(item.path)).exists();
									if (!keep) {
										activity.audioCacheService.setItemKept(itemPath, false);

										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean keep = externalStorageMounted && activity.audioCacheService != null
											&& item.path != null && item.path.length() > 0
											&& new File(activity.audioCacheService.getItemPath(item.path)).exists();
									if (keep) {
										activity.audioCacheService.setItemKept(itemPath, true);
									} else {
										activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A task cancelled by onStop skips the redraw.
		 */
		@Override
		protected void onPostExecute(final Boolean changed) {
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Puts a spinner into the refresh action; before that action exists it only sets
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and clears any deferred request.
	 */
	private void stopProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the player views from the service. With the service on this playlist it enables
	 * seeking, copies duration, position and, if none is shown yet, the title, starts the progress
	 * updater while playing and attaches the seek listener. Otherwise it disables the seek bar,
	 * resets both times to 0:00, shows no_track and redraws the list. It does nothing when the
	 * layout has no seek bar.
	 */
	private void refreshPlaybackUi() {

		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			this.seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				this.seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no text was set, or it still
				// reads no_track; playTrackAt nulls trackTitleView to force this.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getTrackTitle());
				}

				int value = audioService.getPosition();
				String currentTime;
				if (value != -1) {
					this.seekBar.setProgress(value);
					currentTime = TimeFormatter.format(value);
				} else {
					this.seekBar.setProgress(0);
					currentTime = "0:00";
				}

				setCurrentTimeText(currentTime);

				// A duration of -1 also shows as 0:00.
				value = audioService.getDuration();
				String totalTime;
				if (value != -1) {
					totalTime = TimeFormatter.format(value);
				} else {
					totalTime = "0:00";
				}

				setTotalTimeText(totalTime);

				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				this.seekBar.setProgress(0);
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service still holds this playlist;
					// the label follows the thumb in either case.
					if (fromUser && audioService != null) {

						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setTrackTitleText(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches the
	 * saved state.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The running flag keeps repeated Paused broadcasts from posting the tick more than once.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			if (!blinkHelper.running) {
				blinkHelper.handler.postDelayed(blinkHelper.tick, blinkHelper.interval);
				blinkHelper.running = true;
			}
		}
	}

	/**
	 * Acts only once the time view is known; forcing it visible means stopping mid-blink never
	 * leaves the time hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();

				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Final stage of setting a sound: after checking external storage, the playlist, the index,
	 * that the track is not a live stream and, for ringtones, that the device has telephony, it
	 * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 * Each failed check shows a toast instead.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.obnelin.songs.ikhits.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.obnelin.songs.ikhits.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra("com.obnelin.songs.ikhits.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringResId);
	}

	/**
	 * Rebuilds the playlist from the four resource arrays through the playlist manager. An
	 * expander with the same name as in onCreate and the current modes is built and registered as
	 * the manager's current playlist before the EXPAND request, which carries the array ids, the
	 * file name and a request to save afterwards. The spinner runs until PlaylistManagerReceiver
	 * sees EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio615282_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio615282/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio615282_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio615282_track_files);

		expandIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio615282_track_titles);

		expandIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio615282_track_descriptions);

		expandIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio615282_track_types);

		expandIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgress();
	}

	/**
	 * The intent carries only the file name, so the manager's current playlist is set to
	 * this.playlist before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.obnelin.songs.ikhits.Audio615282.PlaylistManager.action.SAVE", null,
				this, Audio615282_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.obnelin.songs.ikhits.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio615282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Shows this.playlist, creating the adapter the first time and otherwise swapping its
	 * playlist, then restores the scroll position. A pending autoplay plays only when the service
	 * is ready, or paused on a different playlist, and the request is consumed even when nothing
	 * played. With playlist or service missing nothing is consumed, which leaves the request for
	 * onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean current = playlist.matches(audioService.getPlaylist());

				if (audioService.isReady() || (audioService.isPaused() && current == false)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean current = playlist.matches(audioService.getPlaylist());

				if (audioService.isReady() || (audioService.isPaused() && current == false)) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Makes index current and, if the adapter has an item there and the service exists, hands the
	 * playlist to the service and sends a PLAY intent for that index. trackTitleView is cleared so
	 * refreshPlaybackUi rewrites the title; when the service is not bound, the play intent is also
	 * used to bind again and onServiceConnected does the refresh.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intentAudioService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intentAudioService.putExtra("com.obnelin.songs.ikhits.extra.TRACK_INDEX", index);

			startService(intentAudioService);
			trackTitleView = null;

			if (!this.serviceBound) {
				this.bindRequested = true;

				bindService(intentAudioService, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Answered by the shared static parentChecker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the system write-settings screen. The result code is not used;
	 * the setting is checked directly, and if it is now allowed the pending request moves on to
	 * the storage stage, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetSound(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play, pause and stop go to the service as intents; prev and
	 * next do too while the service holds this playlist, and otherwise only move this playlist's
	 * current track and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {

				// Play hands this playlist to the service before asking it to play the current
				// index; with no playlist index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intentAudioService = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());

				int trackIndex = playlist != null ? playlist.currentIndex() : 0;
				intentAudioService.putExtra("com.obnelin.songs.ikhits.extra.TRACK_INDEX", trackIndex);

				intentAudioService.putExtra("com.obnelin.songs.ikhits.extra.PLAYER_TYPE", 0);

				startService(intentAudioService);

				getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {

				Intent intentAudioService = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());

				startService(intentAudioService);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intentAudioService = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(intentAudioService);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intentAudioService = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());

				startService(intentAudioService);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {

				Intent intentAudioService = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());

				startService(intentAudioService);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Context menu items carry the track index as item id and the action as group id, as
	 * onCreateTrackMenu sets them. An id of -1 or an unknown group goes to the superclass, and
	 * every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// Track info remembers the item and shows progress dialog 3, whose onPrepareDialog
			// starts the fetch.
			case DISPLAY_MENU_GROUP: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						trackInfoItem = audioItem;

						showDialog(3);
					}
				}
			}
			break;

			// Sound actions first make sure the app may write system settings and then go on to
			// the storage stage, both carrying the SOUNDTYPE value and the track index.
			case SET_AS_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(SOUNDTYPE_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(SOUNDTYPE_RINGTONE, id);
					}
				}
				break;

			case SET_AS_NOTIFICATION_GROUP:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(SOUNDTYPE_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(SOUNDTYPE_NOTIFICATION, id);
					}
				}
				break;

			case SET_AS_ALARM_GROUP:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(SOUNDTYPE_ALARM, id);
					} else {
						requestWriteSettingsPermission(SOUNDTYPE_ALARM, id);
					}
				}
				break;

			// Share builds the text with buildListeningText, or shows an error toast when the
			// playlist or track is missing.
			case SHARE_ITEM_GROUP:
				if (shareEnabled) {
					String text = null;
					int messageResId = 0;

					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										ActivityNames.getActivityName(this, activityClassIndex));
							}
						} else {
							messageResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						messageResId = R.string.error_no_playlist;
					}

					if (messageResId != 0) {
						Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
					} else {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(sendIntent);
					}
				}
				break;

			case PLAY_ITEM_GROUP:
			case DOWNLOAD_ITEM_ONLY_GROUP:
				playTrackAt(id);

				getEventName();
				this.getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when the service holds this playlist and can play the
			// chosen index.
			case PAUSE_ITEM_GROUP:
				if (audioService != null && this.playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case STOP_ITEM_GROUP:
				if (audioService != null && this.playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(id)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// Reset seeks the service to 0 when this playlist is on the service and playable at
			// that index, and clears the track's cached progress; otherwise only the cached
			// progress is cleared. The list is redrawn when something changed.
			case RESET_ITEM_GROUP: {
				boolean needToUpdate = false;

				if (audioService != null && this.playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(this.playlist.getUriAt(id), 0);
						}
						needToUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(this.playlist.getUriAt(id), 0);
						needToUpdate = true;
					}

					if (needToUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			// Download-and-play builds a PLAY intent for AudioService with the track index,
			// playlist id, playlist manager prefix and title, plus a pending intent that reloads
			// the stored playlist, and passes it as a PendingIntent to the cache service's
			// download request. Live streams and tracks that are not cacheable are skipped.
			case DOWNLOAD_ITEM_ONLY_GROUP_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable()) {
						if (audioItem.source.isLive()) {

						} else {

							// Each pending intent gets its own request code from
							// RequestCodes.next, so the two PendingIntents built here stay
							// distinct and neither replaces the other.
							int requestCode = RequestCodes.next();
							Playlist recreatePlaylist = playlist;
							String recreateTitle = audioItem.title;

							Intent onReady = new Intent("com.obnelin.songs.ikhits.audio.action.PLAY", null, this,
									AudioService.class);

							onReady.putExtra("com.obnelin.songs.ikhits.extra.TRACK_INDEX", id);

							onReady.putExtra("com.obnelin.songs.ikhits.extra.PLAYER_TYPE", 0);
							if (recreatePlaylist != null) {
								onReady.putExtra("com.obnelin.songs.ikhits.extra.PLAYLIST_ID", recreatePlaylist.id);
							}
							onReady.putExtra("com.obnelin.songs.ikhits.extra.PLAYLIST_MANAGER_PREFIX",
									Audio615282_PlaylistManager.prefsPrefix());
							if (recreateTitle != null && !recreateTitle.isEmpty()) {
								onReady.putExtra("com.obnelin.songs.ikhits.extra.TITLE", recreateTitle);
							}

							Intent onFail = Audio615282_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
							onReady.putExtra("com.obnelin.songs.ikhits.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), onFail, 0));

							PendingIntent onReadyIntent = PendingIntent.getService(this, requestCode, onReady, 0);
							if (onReadyIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, onReadyIntent);
								} else {
									Intent cacheHandleIntent = new Intent(
											"com.obnelin.songs.ikhits.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheHandleIntent.putExtra("com.obnelin.songs.ikhits.extra.FROM_URI",
											audioItem.uri);
									cacheHandleIntent.putExtra("com.obnelin.songs.ikhits.extra.AUTOPLAY", true);

									cacheHandleIntent.putExtra("com.obnelin.songs.ikhits.extra.AUTOPLAY_INTENT",
											onReadyIntent);
									startService(cacheHandleIntent);
								}

								getEventName();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
				}
				break;

			// Download-only queues the track, directly or through a DOWNLOAD intent with AUTOPLAY
			// false.
			case DOWNLOAD_ITEM_ONLY_GROUP_NO_PLAY_GROUP:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable()) {
						if (audioItem.source.isLive()) {

						} else {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri);
							} else {
								Intent cacheHandleIntent = new Intent(
										"com.obnelin.songs.ikhits.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheHandleIntent.putExtra("com.obnelin.songs.ikhits.extra.FROM_URI", audioItem.uri);
								cacheHandleIntent.putExtra("com.obnelin.songs.ikhits.extra.AUTOPLAY", false);
								startService(cacheHandleIntent);
							}
						}
					}
				}
				break;

			// Cancel applies only to entries that are queued or downloading; FileDownloader
			// receives the URI, the current time and the open cache file name.
			case CANCEL_ITEM_DOWNLOAD_GROUP:
				if (this.playlist != null && audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						String uri = audioItem.uri;
						if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
							CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(uri);
							if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.obnelin.songs.ikhits.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.obnelin.songs.ikhits.extra.FROM_URI", uri);
								cancelIntent.putExtra("com.obnelin.songs.ikhits.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.obnelin.songs.ikhits.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;

			// Removal deletes the cached copy, directly or through a DELETE intent.
			case REMOVE_ITEM_DOWNLOAD_GROUP:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent cacheHandleIntent = new Intent("com.obnelin.songs.ikhits.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheHandleIntent.putExtra("com.obnelin.songs.ikhits.extra.FROM_URI", audioItem.uri);

							startService(cacheHandleIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Cancels a running info fetch and drops the references to the track and the service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets up the controls, the list and restored state, then obtains the playlist. If the
	 * playlist manager is already loading or expanding, no new request is made and only the
	 * spinner is restored. Otherwise a stored playlist is loaded through the manager, and with
	 * none stored the playlist is built at once from resource arrays and shown. It ends by routing
	 * volume keys to music, loading the banner, recording the rotation and tinting the controls.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio615282_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used here without a null check.
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Example: with package com.obnelin.songs.ikhits, an array entry Audio615282 matches this
		// class and gives its position; no match leaves -1.
		if (activityClassIndex == -1) {
			String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
			String currentClassName = getClass().getName();
			String packageName = getPackageName() + ".";

			int count = classNames.length;
			for (int index = 0; index < count; index++) {
				if (currentClassName.equals(packageName + classNames[index])) {
					activityClassIndex = index;
					break;
				}
			}
		}

		// Restores what onSaveInstanceState wrote; a restored title goes straight into the title
		// view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBadHtml");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack",
					-1);

			startingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A load or expand already running in the manager is not started again.
		boolean expandingOrLoading = Audio615282_PlaylistManager.isLoadingOrExpanding(this);
		if (!expandingOrLoading) {
			playlistExpandable = Playlist.isSaved(this);

			if (playlistExpandable) {
				// A restored track info request loads with a max age of 0 instead of 24 hours (24
				// * 3600 * 1000 = 86,400,000 ms).
				boolean useCache = !showingTrackInfo && trackInfoItem == null;
				long maxAge = useCache ? 24 * 3600 * 1000 : 0;

				needRefreshAction = true;

				loadPlaylist(maxAge);
			} else {
				// With nothing stored, the playlist comes straight from the resource arrays and is
				// shown without a manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio615282/playlist_0";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.RESOURCES;

				Resources resources = getResources();
				expander.setTracks(resources.getStringArray(R.array.Audio615282_track_files),
						resources.getStringArray(R.array.Audio615282_track_titles),
						resources.getStringArray(R.array.Audio615282_track_descriptions),
						resources.getStringArray(R.array.Audio615282_track_types));
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = this.getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}

		} else {

			// On a fresh start the flags come from storage; after recreation the restored values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isSaved(this);
				needRefreshAction = playlistExpandable;
			}

			if (Audio615282_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo when closed by OK or cancel;
	 * dialog 3 is the indeterminate progress shown while fetching, and cancelling it stops the
	 * fetch and removes the dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			break;

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For dialog 2 the views are filled from the trackInfo fields. For dialog 3 the fetch starts:
	 * live streams use RemoteTrackInfoTask unless their URI is the last one that returned nothing,
	 * bundled tracks hand the asset's file descriptor to AssetTrackInfoTask, and other tracks use
	 * StreamTrackInfoTask. Each path ends in showTrackInfo, with TrackInfo.none() on failure; with
	 * no track remembered the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				updateTrackInfoViews();
				break;

			case 3:
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {

						// A live stream that last gave no data skips the fetch and shows only its
						// title.
						if (isNewBadHtml(audioItem.uri)) {
							trackInfoItem = audioItem;

							RemoteTrackInfoTask.Callback callback = new RemoteTrackInfoTask.Callback() {
								@Override
								public void onComplete(TrackInfo trackInfo) {
									if (trackInfo != null) {
										showTrackInfo(audioItem, trackInfo);
									} else {
										// Recorded so the same stream is not fetched again.
										lastBadHtml = audioItem.uri;
										onFailed("onComplete called with null trackInfo");
									}
								}

								@Override
								public void onFailed(String message) {
									showTrackInfo(audioItem, TrackInfo.none());
								}
							};

							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						} else {

							showTrackInfo(audioItem, TrackInfo.none());
						}
					} else {
						trackInfoItem = audioItem;

						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onComplete(TrackInfo trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}

							@Override
							public void onFailed(String message) {

								showTrackInfo(audioItem, TrackInfo.none());
							}
						};

						if (audioItem.isBundled()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							trackInfoTask = task;
							try {
								// The asset path is the track URI, prefixed by the playlist folder
								// when one is set: folder music and URI a.mp3 give music/a.mp3.
								String assetName = audioItem.uri;

								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								task.execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, TrackInfo.none());
										}
									});
								}
							}
						} else {
							StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Fills dialog 2's views from the trackInfo* fields while the info is showing.
	 */
	void updateTrackInfoViews() {
		TextView textView;
		View heading;
		View line;

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}

				// Each optional section (artist, album, year, listener statistics, description)
				// shows its heading, separator line and text together when its field is non-empty,
				// and hides all three otherwise.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the description text has been set.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Takes the info dialog away.
	 */
	void hideTrackInfo() {
		showingTrackInfo = false;
		removeDialog(2);
	}

	/**
	 * Drops pending posts that would show the info.
	 */
	void removeShowTrackInfoCallbacks() {
		// Clears every pending runnable and message on handler, not only info posts, including
		// posted removeDialog calls.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Ends a fetch: clears the task, then on the handler removes the progress dialog, sets the
	 * trackInfo fields and shows dialog 2, whose onPrepareDialog fills the views. With real info
	 * the title gets the fetched description after a blank line, and a statistics block lists
	 * online or offline, current and unique listeners, peak, maximum and bitrate, one per line.
	 * With none, only the title is used. Artist, album and year are always cleared, and the
	 * description comes from the track.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String title = null;
					String shoutcast = null;

					// TrackInfo.none() is compared by reference.
					if (trackInfo != null && trackInfo != TrackInfo.none()) {
						String line = System.getProperty("line.separator");

						String description = trackInfo.getDescription();

						title = description.length() > 0 ? audioItem.title + line + line + description
								: audioItem.title;

						shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcast += line;

						shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
								trackInfo.uniqueListeners);
						shoutcast += line;

						shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += line;

						shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += line;

						shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {

						title = audioItem.title;
						shoutcast = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Loads the banner into the same layout that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * A swatch color other than -1 paints the music controls' background; the text color then
	 * retints the controls, where -1 means take the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds a row's context menu with the track index as every item's id, so
	 * onContextItemSelected can find the track; an invalid index gets no items. The ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(DISPLAY_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(SET_AS_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationSoundEnabled) {
				menu.add(SET_AS_NOTIFICATION_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(SET_AS_ALARM_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(SHARE_ITEM_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative indexes are ignored; any other index starts playback of that row.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {

			return;
		}

		playTrackAt(trackIndex);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Sound types, also used as permission request codes and mapped to RingtoneManager types in
	 * requestStorageAndSetSound and onRequestPermissionsResult.
	 */
	private static final int SOUNDTYPE_RINGTONE = 1;
	private static final int SOUNDTYPE_NOTIFICATION = 2;
	private static final int SOUNDTYPE_ALARM = 3;

	/**
	 * Context menu group ids; the SET_AS_* values equal the matching SOUNDTYPE_* values.
	 */
	private static final int DISPLAY_MENU_GROUP = 6;
	private static final int SET_AS_RINGTONE_GROUP = 1;
	private static final int SET_AS_NOTIFICATION_GROUP = 2;
	private static final int SET_AS_ALARM_GROUP = 3;
	private static final int SHARE_ITEM_GROUP = 4;

	/**
	 * Further action groups handled by onContextItemSelected.
	 */
	private static final int PLAY_ITEM_GROUP = 14;
	private static final int DOWNLOAD_ITEM_ONLY_GROUP = 15;
	private static final int DOWNLOAD_ITEM_ONLY_GROUP_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_ITEM_ONLY_GROUP_NO_PLAY_GROUP = 12;
	private static final int PAUSE_ITEM_GROUP = 16;
	private static final int STOP_ITEM_GROUP = 17;
	private static final int RESET_ITEM_GROUP = 18;
	private static final int REMOVE_ITEM_DOWNLOAD_GROUP = 19;
	private static final int CANCEL_ITEM_DOWNLOAD_GROUP = 13;

}

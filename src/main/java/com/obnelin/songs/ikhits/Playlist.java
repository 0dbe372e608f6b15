/*
 * Holds a playlist's tracks with a current index, a shuffle order of track indexes, and shuffle
 * and repeat modes, and steps through them with advance and previous in play order.
 * PlaylistExpander builds a new list from parallel resource arrays, and PlaylistLoader saves a
 * list as JSON in private app storage and reads it back. The Playlist(PlaylistLoader, Context)
 * constructor takes over the list the loader read. Both helpers keep a volatile state that another
 * thread may set to CANCELLED while they run, and they check it between tracks.
 */
package com.obnelin.songs.ikhits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, current track and modes. Lists built from the same source
 * share one id, which is what matches compares.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * MANUAL is a user's next; END_OF_TRACK is the player reaching the end of a track.
	 */
	public enum AdvanceReason {
		MANUAL, END_OF_TRACK
	}

	/**
	 * Shared by every playlist and created lazily by ensureInitialized, which shuffle calls before
	 * using it.
	 */
	private static Random random;

	public String id;
	public String title;
	public String ownerName;
	public String folder;
	public String description;
	public String tag;
	public String type;
	public long createdMillis;
	public List<AudioItem> tracks = new ArrayList<>();
	public List<Integer> shuffleOrder = new ArrayList<>();
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public PlaylistExpander.ExpandState expandState;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no track is current; setCurrentIndex stores any out-of-range index as -1.
	 */
	private int currentIndex = -1;

	/**
	 * Left empty for PlaylistExpander and PlaylistLoader, which fill the fields themselves.
	 */
	Playlist() {
	}

	/**
	 * The list the loader has read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// The tracks and shuffleOrder lists are the loader playlist's own lists, not copies, so a
		// change made through either playlist shows in both; playbackState is not taken and keeps
		// its Stopped default.
		Playlist p = loader.playlist;
		id = p.id;
		title = p.title;
		ownerName = p.ownerName;
		folder = p.folder;
		description = p.description;
		tag = p.tag;
		type = p.type;
		createdMillis = p.createdMillis;
		tracks = p.tracks;
		shuffleOrder = p.shuffleOrder;
		shuffleMode = p.shuffleMode;
		repeatMode = p.repeatMode;
		expandMode = p.expandMode;
		expandState = p.expandState;
		currentIndex = p.currentIndex;
	}

	/**
	 * Creates the shared Random on the first call only; later calls keep it.
	 */
	public static void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Whether this app keeps its playlist in a saved file, so that a start loads it (a setting).
	 */
	public static boolean isSaved(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_is_saved);
	}

	public int size() {
		// A null track list counts as empty, so size and every index check below work without one.
		return tracks != null ? tracks.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public String getUriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean canPlayAt(int index) {
		String uri = getUriAt(index);
		// A track with a null or empty uri cannot be played, and neither can an index out of
		// range, because getUriAt then gives null.
		return uri != null && uri.length() > 0;
	}

	public int currentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// For example, with three tracks both 5 and -2 become -1, which clears the current track.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem currentItem() {
		return getItem(currentIndex);
	}

	/**
	 * The same list: the same id, whatever its tracks or modes.
	 */
	public boolean matches(Playlist other) {
		// Two lists whose ids are both null also match, because ObjectUtils.equal treats two nulls
		// as equal.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * A fresh random order of all tracks.
	 */
	public void shuffle() {
		// playOrder(false) always returns a new 0..size-1 list, so the old shuffleOrder is never
		// reordered in place and the new order covers every track once.
		ensureInitialized();
		shuffleOrder = playOrder(false);
		Collections.shuffle(shuffleOrder, random);
	}

	/**
	 * Moves to the next track in play order and tells whether there is one to play. At the end of a
	 * track ONE_TRACK stays, ALL_TRACKS wraps and OFF stops after the last; a manual next wraps.
	 */
	public boolean advance(AdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		// Repeating one track keeps the current index, but only when a track is current; otherwise
		// the call falls through to the start of the order.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		List<Integer> order = playOrder(true);
		// indexOf gives -1 when no track is current, so position 0 starts at the first track of
		// the order. For example, with three tracks in sequence, current 2 and END_OF_TRACK with
		// OFF, position 3 reaches the size, so false is returned and current stays 2; with
		// ALL_TRACKS or a MANUAL next it wraps to 0.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (reason == AdvanceReason.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public void previous() {
		if (size() == 0) {
			return;
		}
		List<Integer> order = playOrder(true);
		// From the first track, and also when none is current (indexOf gives -1, so -2), the index
		// wraps to the last in the order. For example, with order [2,0,1] and current 2, position
		// -1 selects track 1.
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position < 0 ? order.size() - 1 : position);
	}

	/**
	 * The shuffle order when shuffling and it covers the list, else the tracks in sequence.
	 */
	private List<Integer> playOrder(boolean useShuffle) {
		// The shuffle order is used only when it has the same size as the list, so after tracks
		// are added or removed without reshuffling, play falls back to sequence. The shuffle order
		// itself is returned, not a copy.
		if (useShuffle && shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int index = 0; index < size(); index++) {
			order.add(index);
		}
		return order;
	}

	/**
	 * Builds a playlist from the resource arrays; build can be cancelled from another thread.
	 */
	public static class PlaylistExpander {
		public enum State {
			IDLE, STARTED, BUSY, FINISHED, CANCELLED
		}

		public enum ExpandState {
			RESOURCES
		}

		public String name;
		public String title;
		public String ownerName;
		public String description;
		public String tag;
		public String type;
		public long createdMillis;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandState expandState = ExpandState.RESOURCES;
		public volatile State state = State.IDLE;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(Context context) {
			// The id is null, so all lists built this way match each other; the title is the app
			// name.
			this(null, context.getString(R.string.app_name));
		}

		public PlaylistExpander(String id, String title) {
			this.name = id;
			this.title = title;
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces the tracks, where addTracks only appends to them.
			tracks.clear();
			addTracks(files, titles, descriptions, types);
		}

		/**
		 * One track for each file; a missing title, description or type is left empty.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The files array sets the track count, and the other arrays may be null or shorter.
			// For example, three files and two titles give a third track with an empty title.
			for (int index = 0; index < files.length; index++) {
				tracks.add(new AudioItem(files[index], valueAt(titles, index), valueAt(descriptions, index),
						AudioItem.Source.fromType(valueAt(types, index))));
			}
			return this;
		}

		private static String valueAt(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * The playlist, or null when cancelled.
		 */
		public Playlist build() {
			// state is volatile, so a cancel from another thread is seen by the loop below, which
			// checks it before each track.
			state = State.STARTED;
			Playlist p = new Playlist();
			p.id = name;
			p.title = title;
			p.ownerName = ownerName;
			p.description = description;
			p.tag = tag;
			p.type = type;
			// A zero createdMillis means unset, so the build time is used instead.
			p.createdMillis = createdMillis != 0 ? createdMillis : System.currentTimeMillis();
			p.expandMode = expandMode;
			p.expandState = expandState;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			state = State.BUSY;
			for (AudioItem item : tracks) {
				if (isCancelled()) {
					return null;
				}
				p.tracks.add(item);
			}
			// The order starts as the plain sequence so that it covers every track even when not
			// shuffling; SHUFFLE then replaces it with a random order.
			p.shuffleOrder = p.playOrder(false);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			// A cancel that arrives after the track loop still returns the list, but state stays
			// CANCELLED rather than FINISHED.
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return p;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files.
	 */
	public static class PlaylistLoader {
		public enum State {
			IDLE, STARTED, BUSY, FINISHED, FAILED, CANCELLED
		}

		/**
		 * Another thread may set this to CANCELLED to stop load between tracks; load never
		 * overwrites a cancel with FINISHED.
		 */
		public volatile State state = State.IDLE;
		/**
		 * When the loaded file was saved.
		 */
		public long loadedAtMillis;
		/**
		 * Given by the constructor for save, and replaced by load when parsing succeeds.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Stopped before finishing: cancelled while loading or saving.
		 */
		public boolean isDone() {
			return state == State.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException {
			state = State.STARTED;
			// openFileInput throws FileNotFoundException for a missing file before the try, so
			// state then stays STARTED rather than FAILED.
			FileInputStream in = context.openFileInput(filename);
			try {
				state = State.BUSY;
				JSONObject json = new JSONObject(readAll(in));
				Playlist p = new Playlist();
				// Text fields default to null when absent. save leaves out null values, because
				// JSONObject.put with a null value removes the key, so those fields come back as
				// null.
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.ownerName = json.optString("ownerName", null);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.tag = json.optString("tag", null);
				p.type = json.optString("type", null);
				p.createdMillis = json.optLong("createdMillis");
				// The modes, the track list, each track's source, shuffleOrder and savedAtMillis
				// are required. A missing key throws JSONException and an unknown enum name throws
				// IllegalArgumentException; both become an IOException with state FAILED.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				if (json.has("expandState")) {
					p.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
				}
				JSONArray tracks = json.getJSONArray("tracks");
				// A cancel stops reading tracks, but the rest of the method still runs and
				// playlist is still set with only the tracks read so far. The shorter list then
				// makes playOrder ignore a shuffle order saved for the full list.
				for (int index = 0; index < tracks.length() && state != State.CANCELLED; index++) {
					JSONObject t = tracks.getJSONObject(index);
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.tracks.add(item);
				}
				JSONArray order = json.getJSONArray("shuffleOrder");
				for (int index = 0; index < order.length(); index++) {
					p.shuffleOrder.add(order.getInt(index));
				}
				// This goes through setCurrentIndex, so a saved index outside the loaded tracks
				// becomes -1.
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				loadedAtMillis = json.getLong("savedAtMillis");
				playlist = p;
				if (state != State.CANCELLED) {
					state = State.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Invalid playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Needs a playlist given to the constructor or read by load, with non-null modes,
			// because their names are written.
			state = State.STARTED;
			Playlist p = playlist;
			try {
				// savedAtMillis records the time of this write, and a later load returns it in
				// loadedAtMillis.
				JSONObject json = new JSONObject()
						.put("id", p.id).put("title", p.title).put("ownerName", p.ownerName).put("folder", p.folder)
						.put("description", p.description).put("tag", p.tag).put("type", p.type)
						.put("createdMillis", p.createdMillis).put("savedAtMillis", System.currentTimeMillis())
						.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
						.put("expandMode", p.expandMode.name()).put("currentIndex", p.currentIndex)
						.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				if (p.expandState != null) {
					json.put("expandState", p.expandState.name());
				}
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.tracks) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("source", item.source.name()));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name. An IOException from the
				// write leaves state at STARTED, because only JSONException sets FAILED.
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// Encoded as UTF-8 to match the decoding in readAll on load.
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.FINISHED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		private static String readAll(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads to the end of the stream in 8 KB chunks, then decodes all bytes at once so
			// that a multi-byte character split across chunks stays whole.
			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toString("UTF-8");
		}
	}
}

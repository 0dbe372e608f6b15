/*
 * Handles each intent on the IntentService worker thread. onHandleIntent reads the item, the asset
 * folder and the sound type from the extras. setSound then copies the bytes into a public folder
 * picked by type, registers the copy in the MediaStore and installs the new content uri as the
 * default for that type. onHandleIntent ends with exactly one local broadcast saying whether every
 * step succeeded.
 */
package com.obnelin.songs.ikhits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (bundled asset or remote file) to the shared ringtone, notification or alarm
 * folder, adds it to the MediaStore and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET locally when done, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys: the parcelable AudioItem, the asset sub-folder for bundled items, and a
	 * RingtoneManager type constant.
	 */
	public static final String AUDIO_ITEM = "com.obnelin.songs.ikhits.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.obnelin.songs.ikhits.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.obnelin.songs.ikhits.SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_SET = "com.obnelin.songs.ikhits.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.obnelin.songs.ikhits.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts as success and switches to ERROR only if reading the extras or setSound throws.
		String action = RINGTONE_SET;
		try {
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			String folder = intent.getStringExtra(AUDIO_FOLDER);
			// A missing type extra means ringtone.
			int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			setSound(item, folder, type);
		} catch (Exception e) {
			e.printStackTrace();
			action = ERROR;
		}
		// The broadcast carries no extras, so receivers learn only success or failure.
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private void setSound(AudioItem item, String folder, int type) throws Exception {
		// Any type value other than notification or alarm is stored in the ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// The copy is named after the last segment of the item's uri, so a file of the same name
		// already in that folder is overwritten.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

		InputStream in;
		HttpURLConnection connection = null;
		// For bundled items, a non-empty folder prefixes the asset path. For example, folder
		// "sounds" and uri "a.mp3" open the asset "sounds/a.mp3", while a null or empty folder
		// opens "a.mp3".
		if (item.isBundled()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			in = connection.getInputStream();
		}
		// The nested finally blocks close the output before the input, and they close the input
		// and disconnect the connection even when the copy throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}

		String path = file.getAbsolutePath();
		String name = file.getName();
		// Takes the text after the last dot, lowercased. A name with no dot passes the whole name,
		// and an unknown extension yields null, which becomes audio/mpeg below.
		String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		ContentValues values = new ContentValues();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DATA, path);
		} else {
			// From Q on the media store names a file by its folder and name, not by _data.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, file.getParentFile().getName() + "/");
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		}
		// The file name stands in when the item has no title.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// At most one of the three flags is true: the one that matches the type, and none for any
		// other type value.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// getContentUriForPath picks the audio table of the storage volume that holds the path.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		// Throwing here turns a refused insert into the ERROR broadcast, and the default sound is
		// left unchanged.
		if (uri == null) {
			throw new IllegalStateException("MediaStore insert failed for " + path);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}

/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and RingtoneManager type from the intent. addSound copies the track's bytes from an asset
 * or a file into the public folder for that type and inserts a MediaStore row flagged for it, and
 * the content URI it returns becomes the default sound. Any exception along the way turns the
 * outcome into the ERROR broadcast, carrying the exception's message or, without one, its text.
 */
package com.jallalio.musicsongplayer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the shared folder for
 * that kind of sound, adds it to the MediaStore and makes it the default, then broadcasts
 * RINGTONE_SET, or ERROR with a message if any step fails.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.jallalio.musicsongplayer.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Starts as the success broadcast; any exception below replaces it.
		Intent result = new Intent(BROADCAST_RINGTONE_SET);
		try {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			// -1 matches no sound type, so a request without this extra fails in addSound and ends
			// as ERROR.
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
			Uri uri = addSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (Exception e) {
			result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
		}
		sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	// Copies the track to the folder for its kind of sound and adds it to the MediaStore
	private Uri addSound(AudioItem item, String folder, int type) throws IOException {
		String directory, flag;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Unknown sound type " + type);
		}
		// Checked after the type, so a bad type is reported first even when the track is missing
		// too.
		if (item == null || TextUtils.isEmpty(item.uri)) {
			throw new IllegalArgumentException("No track given");
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			throw new IOException("Cannot create " + dir);
		}
		// Uses only the last path segment, so "tones/bell.mp3" is written as "bell.mp3";
		// FileOutputStream replaces a file of that name.
		File file = new File(dir, new File(item.uri).getName());
		copy(open(item, folder), file);

		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(flag, true);
		// A track set before has a row for the same path already
		getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException("The media store did not add " + path);
		}
		return uri;
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		switch (item.type) {
			case ASSET:
				// With folder "tones" and uri "bell.mp3" this opens the asset "tones/bell.mp3"; an
				// empty folder uses the uri alone.
				return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
			case FILE:
				return new FileInputStream(item.uri);
			default:
				throw new IOException("Cannot use a " + item.type + " track as a sound");
		}
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// Reads until read() returns 0 or less; the outer finally closes the input even
				// when the output file cannot be opened.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}

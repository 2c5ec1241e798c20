/*
 * Checks that SetRingtoneService copies a track into public storage, records it in the media store
 * and makes it the device default for the requested sound type. `Media` stands in for the media
 * store under `MediaStore.AUTHORITY` and keeps each inserted row. `set` starts the service with an
 * audio item, folder and type, pumps the host, and returns the last broadcast as the service's
 * answer. A missing track must produce an ERROR broadcast and change neither the defaults nor the
 * store.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, driven by the intent the player screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.jallalio.musicsongplayer.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Registers `Media` under the media store's authority, so the service's inserts land in
     * `media.rows`.
     */
    private final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

    /** The device's media store: it keeps the rows added to it. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The returned id is the row count after adding, so ids start at 1 and id n is `rows.get(n
         * - 1)`.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    /**
     * The service's answer is taken to be the most recent broadcast, and it must carry the default
     * category.
     */
    private Intent set(String track, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(track, "A tone", null, AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio197203")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.pump();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last;
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] tone;
        // `available()` sizes the buffer. The read count is then asserted equal to it, so a short
        // read fails the test instead of comparing a partly filled array.
        try (InputStream in = app.getAssets().open("Audio197203/tone_1.wav")) {
            tone = new byte[in.available()];
            assertEquals(tone.length, in.read(tone));
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Ringtone, notification and alarm are paired by index with their public directory and
        // their media-store flag column.
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", set("tone_1.wav", types[i]).getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_1.wav");
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Removing the id leaves the external audio content URI, so the new default points at
            // a row the service inserted.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
            // The first insert returns id 1, which maps to `rows.get(0)`.
            ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("A tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(flags[i]));
        }
    }

    @Test
    public void aMissingTrackGivesAnErrorAndLeavesTheDefault() {
        // A default is set in advance so the test can show that a failed request leaves it in
        // place.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, before);
        Intent error = set("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", error.getAction());
        // The error message names the file that could not be found.
        assertTrue(error.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("missing.wav"));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(media.rows.isEmpty());
    }
}

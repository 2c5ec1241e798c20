/*
 * Runs each of the four screens' playlist managers, found by reflection from the screen name, the
 * way its screen drives it. Each test sends action intents through `startService`, with an
 * optional CANCEL queued right behind them. It then pumps the host so the queued work runs. The
 * outcome is read from three places: the STATUS string in the manager's shared preferences, the
 * broadcasts Robolectric recorded, and the manager's static current playlist. An expand must
 * install an empty playlist with `setCurrentPlaylist` before it sends EXPAND, and a load of a
 * saved file needs an earlier expand that saved.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** The four screens' playlist managers, driven by the intents their screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the manager reads; a key is this prefix plus a name such as
     * FILENAME.
     */
    private static final String EXTRA = "com.jallalio.musicsongplayer.PlaylistManager.extra.";

    /**
     * The `{0}` name labels each run with its screen, so a failure shows which manager broke.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio197203"}, {"Audio197214"}, {"Audio197239"}, {"Audio197240"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    /**
     * For "Audio197214" this resolves `com.jallalio.musicsongplayer.Audio197214_PlaylistManager`.
     * Its playlist accessors are static, so they are invoked with a null receiver.
     */
    private Class<?> manager() throws Exception {
        return Class.forName("com.jallalio.musicsongplayer." + screen + "_PlaylistManager");
    }

    private Playlist current() throws Exception {
        return (Playlist) manager().getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    /**
     * When `cancel` is true, CANCEL is queued before the pump, so both intents are waiting before
     * either runs. This lets a test stop work that has not finished.
     */
    private void send(String action, Intent extras, boolean cancel) throws Exception {
        Intent intent = new Intent("com.jallalio.musicsongplayer." + screen + ".PlaylistManager.action." + action)
                .setClass(app, manager()).putExtras(extras);
        app.startService(intent);
        if (cancel) {
            app.startService(new Intent("com.jallalio.musicsongplayer." + screen + ".PlaylistManager.action.CANCEL").setClass(app, manager()));
        }
        host.pump();
    }

    /**
     * The manager expands whatever playlist is current, so a fresh one with the id
     * `<screen>/playlist` is installed first. The four arrays are looked up by name for the same
     * screen.
     */
    private void expand(boolean save, boolean cancel) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/playlist";
        manager().getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, expander.build());
        Intent extras = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", res(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        send("EXPAND", extras, cancel);
    }

    private void load(String fileName, boolean cancel) throws Exception {
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", fileName), cancel);
    }

    /**
     * `getIdentifier` gives 0 when no array has that name.
     */
    private int res(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * `PlaylistStatus.valueOf` parses the stored text, so it must spell a constant of that enum
     * exactly.
     */
    private PlaylistStatus status() {
        return PlaylistStatus.valueOf(app.getSharedPreferences("com.jallalio.musicsongplayer." + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }

    /**
     * Scans every broadcast recorded in the test so far, so a match only proves the broadcast was
     * sent at least once, not that it came from the latest action.
     */
    private boolean broadcast(String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent) {
            if (intent.getAction().equals("com.jallalio.musicsongplayer." + screen + ".PlaylistManager.broadcast." + name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expandBuildsTheArraysAndTheFeedsEpisodesThenSaves() throws Exception {
        // The local server stays open only while the expand runs, so the feed's episodes are
        // fetched from it during the pump.
        try (LocalServer server = new LocalServer()) {
            expand(true, false);
        }
        assertTrue(broadcast("PLAYLIST_EXPANDED"));
        assertTrue(broadcast("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist playlist = current();
        assertEquals(screen + "/playlist", playlist.id);
        assertEquals(screen, playlist.folder);
        // Six items in total: the static tracks, a live stream at index 3, and the feed's second
        // episode last, with its URI on the local server.
        assertEquals(6, playlist.size());
        assertEquals("tone_1.wav", playlist.getTrackUri(0));
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals("Episode 2", playlist.getItem(5).title);
        assertEquals("http://localhost:8089/episode2.mp3", playlist.getTrackUri(5));
    }

    @Test
    public void loadGivesFreshPlaylistsAndRefusesStaleOnes() throws Exception {
        // An expand with saving writes the JSON file that the following load reads.
        expand(true, false);
        Playlist saved = current();
        load(screen + "_playlist.json", false);
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(broadcast("PLAYLIST_LOADED"));
        assertTrue(current().hasSameTracks(saved));
        assertTrue(current().isSameAs(saved));

        File file = app.getFileStreamPath(screen + "_playlist.json");
        // Backdates the file by two days (2 × 86,400,000 ms) so the next load finds it too old.
        // The assert fails the test if the file system ignores the change.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        load(screen + "_playlist.json", false);
        assertEquals(PlaylistStatus.STALE, status());
        assertTrue(broadcast("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void loadReportsMissingAndUnnamedFiles() throws Exception {
        // A name that points to no file and an empty name are reported differently: NOT_FOUND with
        // PLAYLIST_NOT_LOADED, against ERROR_LOADING with ERROR.
        load("missing.json", false);
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertTrue(broadcast("PLAYLIST_NOT_LOADED"));
        load("", false);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertTrue(broadcast("ERROR"));
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        expand(true, false);
        // The earlier expand saves the file, so this cancelled load has something to read and
        // stops only because of the cancel.
        load(screen + "_playlist.json", true);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        expand(false, true);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
        // A CANCEL sent while nothing runs still marks the next expand as cancelled. Only one
        // ERROR broadcast is recorded across both actions.
        send("CANCEL", new Intent(), false);
        expand(false, false);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(".ERROR")).count());
    }
}

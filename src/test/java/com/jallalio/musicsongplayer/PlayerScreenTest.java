/*
 * Drives each of four player screens, named by class and run through the parameterized runner, as
 * a user would: tapping rows and buttons, choosing menu and context-menu items, dragging the seek
 * bar and rotating. Before each test a LocalServer is started to serve the podcast feed and
 * live-stream status the tracks point to, and the screen is built through resume. After each test
 * the server is closed and Robolectric's data-source metadata is reset. The expected playlist is
 * derived from the screen's own string arrays. Every action helper calls host.pump() before
 * returning, so assertions come after that step.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every player screen, worked through the screen as a user works it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * All four screens keep their mode preferences in this one file, so pref reads it whatever
     * screen is under test.
     */
    private static final String PREFS = "com.jallalio.musicsongplayer.AudioActivity";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Simple class names: open resolves each one in this test's package, and the title check
        // and expectedRows use it as a resource name prefix.
        return Arrays.asList(new Object[][] {{"Audio197203"}, {"Audio197214"}, {"Audio197239"}, {"Audio197240"}});
    }

    private final String screen;
    private AndroidHost host;
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreenTest(String screen) {
        this.screen = screen;
    }

    /**
     * The server must be up before the screen is built, since the opening playlist already holds
     * the podcast episodes. Because its port is fixed, close must release it before the next test
     * opens.
     */
    @Before
    public void open() throws Exception {
        host = new AndroidHost();
        server = new LocalServer();
        // asSubclass makes a name that is not an Activity fail here with ClassCastException; setup
        // runs the lifecycle through resume.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.pump();
    }

    @After
    public void close() {
        server.close();
        // Clears the file-descriptor transform and metadata that the track-info test registers, so
        // they do not carry into later tests.
        DataSource.reset();
    }

    @Test
    public void opensWithItsTitleAndThePlaylistOfItsTrackArrays() {
        assertEquals(activity.getString(res(screen + "_activity_title", "string")), activity.getTitle().toString());
        assertEquals(expectedRows(), rows());
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheTimeMoves() {
        tap(row(1));
        assertEquals(expectedRows().get(1), text(R.id.track_title));
        assertPlaying(true);
        // Passing 3000 ms moves the clock three seconds, which shows as 0:03. Since the seek bar's
        // progress is in milliseconds, it reaches at least 3000.
        host.pass(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(seekBar().getProgress() >= 3000);
    }

    @Test
    public void pausePlayAndStop() {
        tap(row(0));
        assertRowState(activity.getString(R.string.row_playing));
        tap(activity.findViewById(R.id.pause));
        assertPlaying(false);
        assertRowState(activity.getString(R.string.row_paused));
        tap(activity.findViewById(R.id.play));
        assertPlaying(true);
        // Stop resets the whole screen: the controls go back to play, the row label is hidden, the
        // time returns to 0:00 and no track title is shown.
        menu(R.id.stop);
        assertPlaying(false);
        assertRowState(null);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        tap(row(0));
        tap(activity.findViewById(R.id.next));
        assertEquals(expectedRows().get(1), text(R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        assertEquals(expectedRows().get(0), text(R.id.track_title));
        assertPlaying(true);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(row(0));
        SeekBar bar = seekBar();
        // Calls the listener as if the user dragged to 20000 ms, that is 0:20. After 2000 ms more,
        // the bound is 21000 rather than 22000, which leaves a second of slack for the update
        // interval.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        host.pump();
        assertEquals("0:20", text(R.id.time_current));
        host.pass(2000);
        assertTrue(bar.getProgress() >= 21000);
    }

    @Test
    public void shuffleAndRepeatSwitchModeAndKeepIt() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        tap(row(0));
        // Each toggle stores its mode in PREFS and toasts its message. Shuffle also tints its
        // indicator, and turning it off restores the exact filter read beforehand.
        tap(shuffle);
        assertMode("PLAYLIST_MODE", "SHUFFLE", R.string.audio_shuffle_is_on);
        assertNotEquals(off, shuffle.getColorFilter());
        // Once shuffled, the rows must follow the service's playlist order, so tapping row 1 plays
        // the title shown there, not the resource's second track.
        Playlist playing = host.<AudioService>service(AudioService.class.getName()).getPlaylist();
        List<String> shown = rows();
        for (int i = 0; i < playing.size(); i++) {
            assertEquals(playing.getItem(i).title, shown.get(i));
        }
        tap(row(1));
        assertEquals(shown.get(1), text(R.id.track_title));
        tap(shuffle);
        assertMode("PLAYLIST_MODE", "SEQUENTIAL", R.string.audio_shuffle_is_off);
        assertEquals(off, shuffle.getColorFilter());
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with the
        // icon checked for the first two.
        tap(activity.findViewById(R.id.indicator_repeat));
        assertMode("REPEAT_MODE", "ONE_TRACK", R.string.repeating_current_song);
        assertRepeatIcon(R.drawable.ic_repeat_one_black_24dp);
        tap(activity.findViewById(R.id.indicator_repeat));
        assertMode("REPEAT_MODE", "ALL_TRACKS", R.string.repeating_all_songs);
        assertRepeatIcon(R.drawable.ic_repeat_black_24dp);
        tap(activity.findViewById(R.id.indicator_repeat));
        assertMode("REPEAT_MODE", "OFF", R.string.repeat_is_off);

        // The options menu sets the same preferences directly instead of cycling through them.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertRepeatIcon(R.drawable.ic_repeat_one_black_24dp);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        tap(row(0));
        // The menu share sends the current track, and the context-menu share sends the row it was
        // opened on; each assertShared takes the next started activity.
        menu(R.id.share);
        assertShared(expectedRows().get(0));
        choose(1, R.string.audio_context_menu_share);
        assertShared(expectedRows().get(1));
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamStatus() {
        // Every data source opened from a file descriptor is mapped to the key asset, so the tags
        // added for that key answer for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(expectedRows().get(0), text(info, R.id.title_text));
        assertEquals("Ann/Songs/1999", text(info, R.id.artist_text) + "/" + text(info, R.id.album_text) + "/"
                + text(info, R.id.year_text));
        info.dismiss();

        // Row 3 is the live stream; its title comes from the LocalServer status page, whose line
        // ends with Local song, live.
        choose(3, R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog();
        assertTrue(text(info, R.id.title_text).endsWith("Local song, live"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aFailedTrackInfoLookupClosesTheProgressWithAToast() throws Exception {
        // Swaps in a server on the same port with no contexts, so the status-page request gets a
        // 404 instead of the status line. The item is selected without pumping, so the progress
        // dialog can be seen before the lookup ends.
        server.close();
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        noStatusPage.start();
        try {
            activity.onContextItemSelected(contextItem(3, R.string.audio_context_menu_track_info));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            host.pump();
            assertFalse(progress.isShowing());
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            noStatusPage.stop(0);
        }
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmAsksForThePermissionsThenSetsTheSound() {
        // Storage is mounted and the write-settings app-op is errored, so the first request goes
        // through the explanation dialog and the system settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, since the screen must find it granted
        // on return before it asks for storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(RingtoneManager.TYPE_RINGTONE);

        // Both permissions are now held, so the next two items start the service with no prompt.
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_notification_sound));
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION);
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_alarm_sound));
        assertSoundSet(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aLiveStreamIsRefusedAsARingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage and its permission are ready here, so the refusal toast comes from row 3 being
        // the live stream.
        choose(3, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsCurrent() {
        // No row has been tapped in this test, so there is no current track to go to.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // With the server down, the podcast entries expand to nothing while every other row stays;
        // removeAll drops both episode titles. After the server is reopened, a second refresh
        // brings them back.
        server.close();
        menu(R.id.refresh);
        List<String> offline = new ArrayList<>(expectedRows());
        offline.removeAll(Arrays.asList("Episode 1", "Episode 2"));
        assertEquals(offline, rows());
        server = new LocalServer();
        menu(R.id.refresh);
        assertEquals(expectedRows(), rows());
    }

    @Test
    public void rotationKeepsThePlaylistTheModeAndAnOpenTrackInfoDialog() {
        // One tap sets repeat to ONE_TRACK. After recreate, the icon, the rows and an info dialog
        // for the same track must still be there.
        tap(activity.findViewById(R.id.indicator_repeat));
        choose(0, R.string.audio_context_menu_track_info);
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        activity = controller.get();
        host.pump();
        assertEquals(expectedRows(), rows());
        assertRepeatIcon(R.drawable.ic_repeat_one_black_24dp);
        // The latest dialog after recreation is a new object that is showing and has the same
        // title, so the dialog is rebuilt rather than carried over.
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotSame(before, info);
        assertTrue(info.isShowing());
        assertEquals(expectedRows().get(0), text(info, R.id.title_text));
    }

    /** The rows the track arrays make: a podcast entry gives the episodes of its feed. */
    private List<String> expectedRows() {
        // The title and type arrays are read in parallel, so the type array must be at least as
        // long. For titles [A, P, B] where only P's type is podcast, the rows are [A, Episode 1,
        // Episode 2, B], the two episodes being those LocalServer's feed holds.
        String[] titles = activity.getResources().getStringArray(res(screen + "_track_titles", "array"));
        String[] types = activity.getResources().getStringArray(res(screen + "_track_types", "array"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            rows.addAll("podcast".equals(types[i]) ? Arrays.asList("Episode 1", "Episode 2") : Arrays.asList(titles[i]));
        }
        return rows;
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // row lays the list out again for every position, so each title is read from a bound view
        // holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // An exact 480 by 4000 layout gives the list room to bind holders for the rows the tests
        // use. A position that is not laid out would give a null holder and a
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem contextItem(int row, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's view fills a fresh context menu, and the first item whose title equals the
        // string is returned.
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No context-menu item " + activity.getString(titleRes));
    }

    /**
     * Selects a context item and lets its work run. Tests that must see a state before that work,
     * such as a progress dialog, call onContextItemSelected directly.
     */
    private void choose(int row, int titleRes) {
        activity.onContextItemSelected(contextItem(row, titleRes));
        host.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    private void tap(View view) {
        // performClick returns true only when the view has a click listener, so a tap on a view
        // with no listener fails the test.
        assertTrue(view.performClick());
        host.pump();
    }

    private void assertPlaying(boolean playing) {
        // Play and pause swap visibility: playing hides play and shows pause.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** The state label of the first row: its text, or null when it is hidden. */
    private void assertRowState(String label) {
        TextView state = (TextView) row(0).findViewById(R.id.row_state);
        assertEquals(label, state.getVisibility() == View.VISIBLE ? state.getText().toString() : null);
    }

    private void assertMode(String key, String mode, int toastRes) {
        assertEquals(mode, pref(key));
        assertEquals(activity.getString(toastRes), ShadowToast.getTextOfLatestToast());
    }

    private void assertRepeatIcon(int drawableRes) {
        ImageView icon = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // Compares the resource id the drawable was created from, not the drawable object.
        assertEquals(drawableRes, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private void assertShared(String title) {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void assertSoundSet(int type) {
        // Started services come off Robolectric's queue one per call, so successive calls check
        // the starts in order.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(type, start.getIntExtra("com.jallalio.musicsongplayer.SetRingtoneService.RINGTONE_TYPE", -1));
        host.pump();
    }

    private String pref(String key) {
        // Null when the key was never written.
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int res(String name, String type) {
        // getIdentifier returns 0 for a missing name, and looking up 0 then throws
        // Resources.NotFoundException, failing the test at that lookup.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}

/*
 * Checks three small pieces the screens use. `TimeFormatter` turns milliseconds into clock text.
 * `AudioListAdapter` renders playlist rows and reports taps and long presses through its two
 * callbacks. `AndromoActivity.ParentReachability` decides whether Up navigation is offered. The
 * reachability tests use `Screen`, a minimal `AndromoActivity` whose declared parents come from a
 * field each test sets.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    /**
     * A plain activity that has been set up, giving the adapter a context and a window to lay rows
     * out in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void timeFormatterShowsMinutesSecondsAndHours() {
        // Negative input shows as 0:00. Seconds are truncated, so 65,999 ms is 65 s, or 1:05. An
        // hour field appears only from 3,600,000 ms on: 3,723,000 ms is 1:02:03.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void rowsShowTitleAndPlayStateAndAnswerTapAndLongPress() {
        Playlist playlist = new Playlist.PlaylistExpander(activity).addTracks(activity, R.array.Audio197203_track_files,
                R.array.Audio197203_track_titles, R.array.Audio197203_track_descriptions,
                R.array.Audio197203_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        final List<Integer> played = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        // The tap callback collects row positions in `played`. The long-press callback gets a menu
        // and a position and records the position in `menus`.
        AudioListAdapter adapter = new AudioListAdapter(activity, played::add,
                (menu, position) -> menus.add(position), playlist, R.layout.audio_list_row_audio197240);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out its rows. All four fit, so child
        // index equals adapter position below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, list.getChildCount());
        assertEquals("A tone", text(list.getChildAt(0), R.id.row_title));
        // Rows other than the current one hide the state label and are not activated. Row 1, the
        // current index, shows the playback state's name and is activated.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertFalse(list.getChildAt(0).isActivated());
        assertEquals("B tone", text(list.getChildAt(1), R.id.row_title));
        assertEquals("Playing", text(list.getChildAt(1), R.id.row_state));
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(playlist.getItem(2), adapter.getItem(2));

        // Changing `playbackState` alone does not redraw. The rows show Paused only after
        // `notifyDataSetChanged` and another idle.
        playlist.playbackState = AudioService.PlaybackState.Paused;
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Paused", text(list.getChildAt(1), R.id.row_state));

        // A tap reports the row's position (2) and a long press reports position 3, each through
        // its own callback.
        list.getChildAt(2).performClick();
        assertEquals(2, (int) played.get(0));
        list.getChildAt(3).performLongClick();
        assertEquals(3, (int) menus.get(0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void upIsOfferedOnlyTowardsADeclaredParentScreen() {
        // Built but not set up, so no lifecycle callbacks run. With an empty parents array, Up is
        // not reachable.
        Screen screen = Robolectric.buildActivity(Screen.class).get();
        AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();
        assertFalse(reachability.isReachable(screen, "material"));
        // Neither a parent name that no declared activity has, nor a plain Activity that is not an
        // AndromoActivity, makes Up reachable.
        screen.parents = new String[] {"com.jallalio.musicsongplayer.NoSuchScreen"};
        assertFalse(reachability.isReachable(screen, "material"));
        assertFalse(reachability.isReachable(activity, "material"));

        // Building an activity declares it, so the screen can be its own parent here.
        screen.parents = new String[] {"com.jallalio.musicsongplayer.NoSuchScreen", Screen.class.getName()};
        assertTrue(reachability.isReachable(screen, "material"));
        // Pressing home starts the parent screen and finishes this one.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Screen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Every override is fixed except `getParentClassNamesArray`, which returns the `parents`
     * field, so that field is the only input the reachability tests vary.
     */
    public static class Screen extends AndromoActivity {
        String[] parents = {};

        @Override protected void setContentView() { setContentView(new View(this)); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return false; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Test"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected void onToolbarSwatchReady(int toolbarColor, int textColor) { }
    }
}

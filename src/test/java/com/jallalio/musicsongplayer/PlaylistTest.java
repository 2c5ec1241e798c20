/*
 * Checks the Playlist rules that the screens and the player depend on. Every playlist here is
 * built by `PlaylistExpander` from the Audio197203 resource arrays, so each holds the same four
 * static tracks. The tests cover the selected index, next and previous under each repeat mode,
 * shuffling, and the three ways of comparing playlists.
 */
package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Only the id varies between calls, so two playlists made with one id hold identical tracks.
     */
    private Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = id;
        return expander.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio197203_track_files,
                R.array.Audio197203_track_titles, R.array.Audio197203_track_descriptions,
                R.array.Audio197203_track_types).build();
    }

    @Test
    public void staticTracksLeaveTheFeedToTheManager() {
        Playlist playlist = playlist("Audio197203/playlist");
        // `addTracks` yields only the four static tracks with nothing selected (-1).
        // `isExpandable` still reports that the type and file arrays hold more for the manager to
        // expand.
        assertEquals(4, playlist.size());
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio197203_track_types,
                R.array.Audio197203_track_files));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // In the mode a new playlist starts with, next at the last index (3) and previous at index
        // 0 both return false and leave the index alone.
        Playlist playlist = playlist("a/b");
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        // ONE_TRACK repeats only on an automatic advance, which keeps index 0. A manual next still
        // moves on, from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        assertTrue(playlist.next(Playlist.PlaylistTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheSelection() {
        Playlist playlist = playlist("a/b");
        playlist.setCurrentIndex(2);
        AudioItem selected = playlist.getCurrentItem();
        // Four distinct URIs after shuffling means no track was lost or doubled. The selection
        // follows the item, not its old index 2.
        playlist.shuffle();
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getTrackUri(i));
        }
        assertEquals(4, uris.size());
        assertTrue(selected.isSameAs(playlist.getCurrentItem()));
    }

    @Test
    public void sameAsComparesIdsAndMatchesComparesTracksAndSelection() {
        // `isSameAs` compares ids only. `matches` also needs the same selection, so setting index
        // 1 on one playlist breaks it, while `hasSameTracks` ignores the selection.
        Playlist first = playlist("a/b");
        Playlist second = playlist("a/b");
        assertTrue(first.isSameAs(second));
        assertFalse(first.isSameAs(playlist("a/c")));
        assertTrue(first.matches(second));
        second.setCurrentIndex(1);
        assertFalse(first.matches(second));
        assertTrue(first.hasSameTracks(second));
    }
}

package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A first look at Audio197240 as a user works it: it opens with its rows, a tap plays, and Track
 * info on an asset shows the track's tags. Temporary, until the shared screen test covers it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197240SmokeTest {
    private final AndroidHost host = new AndroidHost();
    private final Audio197240 screen = Robolectric.buildActivity(Audio197240.class).setup().get();

    @After
    public void resetAssetSources() {
        DataSource.reset();
    }

    @Test
    public void opensWithItsRowsPlaysATappedRowAndShowsAnAssetsTags() {
        host.pump();
        assertEquals("Music 4", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.row_title));
        }
        // The feed's episodes follow when something serves http://localhost:8089 meanwhile.
        List<String> expected = new ArrayList<>(Arrays.asList("C tone", "D tone", "E tone", "Local radio"));
        if (rows.size() > expected.size()) {
            expected.addAll(Arrays.asList("Episode 1", "Episode 2"));
        }
        assertEquals(expected, rows);

        list.getChildAt(0).performClick();
        host.pump();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("C tone", text(screen.getWindow().getDecorView(), R.id.track_title));

        // Every asset the screen opens is the same tagged source here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertTrue(list.getChildAt(1).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int trackInfo = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                trackInfo = i;
            }
        }
        menu.performItemClick(menu.getChildAt(trackInfo), trackInfo, menu.getAdapter().getItemId(trackInfo));
        host.pump();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotNull(info.findViewById(R.id.artist_text));
        assertEquals("D tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Ann", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Tones", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("1999", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("Half a second of D", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A first run through Audio197214 as a user works it: it opens with its title and rows, a row tap
 * plays, and Track info on an asset shows the asset's tags. (Temporary: the shared screen test
 * replaces it.)
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197214SmokeTest {
    private AndroidHost host;
    private Audio197214 activity;

    @Before
    public void open() {
        host = new AndroidHost();
        activity = Robolectric.buildActivity(Audio197214.class).setup().get();
        host.pump();
    }

    @After
    public void forgetAssetKeys() {
        DataSource.reset();
    }

    @Test
    public void opensWithItsTitleAndRows() {
        assertEquals("Music 2", String.valueOf(activity.getSupportActionBar().getTitle()));
        // The podcast feed's episodes follow only while something serves localhost:8089 (a
        // LocalServer of another test run on this machine may), so the first four rows are checked.
        assertEquals("[D tone, E tone, F tone, Local radio]", rowTitles().subList(0, 4).toString());
    }

    @Test
    public void aRowTapPlaysIt() {
        row(1).performClick();
        host.pump();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("E tone", text(activity.findViewById(R.id.track_title)));
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTags() throws Exception {
        // Assets are read from the app's package, so an asset is known by where it starts there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long start = activity.getAssets().openFd("Audio197214/tone_1.wav").getStartOffset();
        DataSource tone1 = DataSource.toDataSource("asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Menu menu = longPress(row(0));
        assertTrue(activity.onContextItemSelected(item(menu, "Track info")));
        host.pump();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("D tone", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Ann", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("Tones", text(dialog.findViewById(R.id.album_text)));
        assertEquals("1999", text(dialog.findViewById(R.id.year_text)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Half a second of D", text(dialog.findViewById(R.id.description_text)));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder.itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(text(row(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    /** The context menu the row builds on a long press, as the window builds it. */
    private Menu longPress(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        return menu;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }
}

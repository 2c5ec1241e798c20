package com.jallalio.musicsongplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * A first look at Audio197239 as a user sees it: its list, a tap that plays, and a track's info.
 * Temporary, until the shared screen test covers every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio197239SmokeTest {

    @Test
    public void opensPlaysAndShowsTheTagsOfAnAsset() throws Exception {
        AndroidHost host = new AndroidHost();
        try (LocalServer server = localServer()) {
            Audio197239 activity = Robolectric.buildActivity(Audio197239.class).setup().get();
            host.pump();

            assertEquals("Music 3", activity.getSupportActionBar().getTitle().toString());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            assertEquals("[G tone, A tone, B tone, Local radio, Episode 1, Episode 2]", titles(list).toString());

            // A tap on the second row plays it.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            host.pass(1000);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals("A tone", text(activity.findViewById(R.id.track_title)));

            // Track info on the first row, a bundled tone whose tags the retriever reports.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
            DataSource tagged = DataSource.toDataSource("asset");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
            AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(contextMenu).clickOnItem(indexOf(contextMenu, activity.getString(R.string.audio_context_menu_track_info)));
            host.pump();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());
            assertEquals("G tone", text(dialog.findViewById(R.id.title_text)));
            assertEquals("Ann", text(dialog.findViewById(R.id.artist_text)));
            assertEquals("Tones", text(dialog.findViewById(R.id.album_text)));
            assertEquals("1999", text(dialog.findViewById(R.id.year_text)));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Half a second of G", text(dialog.findViewById(R.id.description_text)));
        }
    }

    /** The feed's server; other test runs on this machine may hold its port for a while. */
    private static LocalServer localServer() throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return new LocalServer();
            }
            catch (java.net.BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(text(holder.itemView.findViewById(R.id.row_title)));
        }
        return titles;
    }

    /** The position of the menu item titled title in a context menu's dialog. */
    private static int indexOf(AlertDialog menu, String title) {
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()))) {
                return i;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

/*
 * Binds a Playlist to RecyclerView rows. Each row holder is built once, with listeners that report
 * the row's layout position back to the owning screen. Each bind reads the playlist's item,
 * current index and playbackState to set the title and a state badge. A null playlist gives an
 * empty list, and setPlaylist swaps the playlist and redraws every row.
 */
package com.jallalio.musicsongplayer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: its title and, for the current track, whether it plays or
 * is paused. A tap asks to play the track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives the layout position of a tapped row, which the adapter passes on unchecked.
     */
    public interface PlayRequestListener {
        void onPlayRequested(int position);
    }

    /**
     * Fills a long-pressed row's context menu, given that row's layout position.
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final PlayRequestListener playRequestListener;
    private final ContextMenuCreator contextMenuCreator;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, PlayRequestListener playRequestListener,
            ContextMenuCreator contextMenuCreator, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.playRequestListener = playRequestListener;
        this.contextMenuCreator = contextMenuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position (an AudioItem), or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows while there is no playlist, so onBindViewHolder, which reads playlist without
        // a null check, is not reached then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are set once per holder, not on every bind, so they read the position when
        // tapped instead of keeping the bound one.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        // The layout position is the row the user saw, even while the list is being redrawn.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRequestListener.onPlayRequested(holder.getLayoutPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuCreator.onCreateContextMenu(menu, holder.getLayoutPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // Falls back to the uri when the title is null or empty: an item titled "" with uri
        // "song.mp3" shows "song.mp3".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing counts as playing, so a current track that is still loading shows the playing
        // badge.
        if (current && state == AudioService.PlaybackState.Paused) {
            showState(holder.state, R.string.row_paused, R.drawable.row_state_paused, R.color.row_state_paused_text);
        } else if (current && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing)) {
            showState(holder.state, R.string.row_playing, R.drawable.row_state_playing, R.color.row_state_playing_text);
        } else {
            // A row that is not current, or in any other state, hides the badge, so a recycled row
            // loses a badge it had shown before.
            holder.state.setVisibility(View.GONE);
        }
    }

    private void showState(TextView view, int textRes, int backgroundRes, int colorRes) {
        view.setText(textRes);
        view.setBackgroundResource(backgroundRes);
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up both text views once per row, so binding does no view lookups.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }
}

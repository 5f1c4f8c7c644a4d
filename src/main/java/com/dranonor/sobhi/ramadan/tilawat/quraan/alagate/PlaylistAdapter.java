/*
 * Binds a Playlist to a RecyclerView, taking both the row count and each row's content from the
 * playlist the adapter holds. setPlaylist swaps that playlist and redraws every row. Each bound
 * row reads the playlist's current index and player state, so the bold title and the playing or
 * paused mark follow the playlist's current track as it stood when the row was bound. TrackHolder
 * passes each row's click and context menu to the two listeners given to the constructor, along
 * with the row's adapter position at the moment of the event.
 */
package com.dranonor.sobhi.ramadan.tilawat.quraan.alagate;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per playlist item with its title and description. The current track's
 * title is bold, and a mark shows whether it is playing or paused. A tap reports the position to
 * the ItemClickListener; a long press opens a context menu that the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Made once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final, because setPlaylist replaces it; getItemCount and getItem treat null as an empty
     * list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the RecyclerView would go on showing the rows of the old playlist, which
        // may differ in size and current track.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // RecyclerView binds only positions below this count, so a null playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params resolve against it.
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        // Holders are recycled, so a null item clears the title instead of leaving the text of the
        // row this holder showed before.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty string counts as no description. GONE lets the row shrink when there is none.
        holder.description.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // For example, with currentIndex 2 only the row at position 2 is bold and can carry a
        // mark. Every other row is set back to NORMAL, since a recycled holder may have been bold.
        boolean current = position == playlist.currentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // A non-current row, or any state other than Playing or Paused, leaves the mark hidden.
        AudioService.State state = playlist.playerState;
        if (current && state == AudioService.State.Playing) {
            holder.mark.setText(R.string.track_playing_mark);
            holder.mark.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.State.Paused) {
            holder.mark.setText(R.string.track_paused_mark);
            holder.mark.setVisibility(View.VISIBLE);
        } else
            holder.mark.setVisibility(View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView mark;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            mark = row.findViewById(R.id.row_mark);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the position at the time of the tap, not the one bound.
            // During a pending layout it can be RecyclerView.NO_POSITION (-1), which is passed on
            // as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            // Runs on a long press. The listener fills the menu and gets the same adapter position
            // a tap would give.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Adapts a Playlist to RecyclerView rows: the row count and contents come from the playlist, and
 * taps and context-menu requests go back to the screen's listeners as adapter positions. Swapping
 * the playlist rebinds every row.
 */
package com.obtato.bhs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row per playlist item, inflated from the screen's row layout (TextViews row_title and
 * row_description). The current track's row is activated and its title bold. A tap plays the row,
 * a long press opens the row's context menu, filled by the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ItemContextMenuListener menu, Playlist p,
            int rowLayoutRes) {
        inflater = LayoutInflater.from(c);
        clickListener = click;
        menuListener = menu;
        playlist = p;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
        // Every row is rebound, which also refreshes which row is shown as current.
        notifyDataSetChanged();
    }

    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder. Because a holder is reused for other rows, the
        // position is looked up when the event fires; NO_POSITION, for a removed row or a pending
        // update, is ignored.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        AudioItem item = (AudioItem) getItem(position);
        // The playlist is non-null here, because getItemCount returns 0 when it is null, so
        // nothing gets bound.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // Hidden when null or empty, so the row collapses to its title.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }
}

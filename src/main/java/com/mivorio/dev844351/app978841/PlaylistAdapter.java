/*
 * The adapter reads rows straight from the Playlist it holds, so its size, titles and current
 * index are whatever that object shows at bind time. A null playlist counts as an empty list.
 */
package com.mivorio.dev844351.app978841;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a page's playlist: each row (the page's row layout, with a TextView row_title)
 * shows the item's title and is activated while it is the current item. A tap hands the row's
 * position to the click listener; a long press opens the row's context menu, filled by the
 * context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in length and order from the
        // old one.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A position outside the list gives null instead of throwing, so a stale position from a
        // listener is harmless here.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows an empty title rather than the text of a recycled row.
        holder.title.setText(item != null ? item.title : "");
        // With no current track the index is -1, so no row is activated. setCurrentIndex sends no
        // change notice, so the highlight moves only when rows are bound again, for example
        // through setPlaylist.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while updates are pending,
            // which getItem turns into null.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is taken when the menu opens, so it names the row that was
            // long-pressed.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Binds a Playlist to RecyclerView rows and passes row taps and long-press menus to the two
 * listeners as adapter positions. The playlist may be null or replaced through setPlaylist. Each
 * bind reads from it the item's title and whether that position is the current one.
 */
package com.calrovio.minionringtones;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track is marked. A tap
 * selects the track; a long-press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface OnTrackSelectListener
    {
        void onTrackSelected(int trackPosition);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Null gives an empty list through getItemCount.
     */
    Playlist playlist;
    private final Context context;
    private final OnTrackSelectListener selectListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public TrackListAdapter(Context context, OnTrackSelectListener selectListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is rebound, since the old positions say nothing about the new playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // Because the count is 0 for a null playlist, onBindViewHolder never runs without one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        // A null item shows a blank title.
        holder.titleView.setText(item == null ? "" : item.title);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Both states are set on every bind, the transparent reset included, because a recycled
        // row would otherwise keep the highlight of an earlier current track.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_name);
            // The holder handles its own row's clicks and long-press menu and turns them into
            // positions.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition reflects the latest adapter data. While an update is pending it
            // is RecyclerView.NO_POSITION (-1), and that value reaches the listener unchanged.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The long-press menu gets its position the same way, so the same -1 case applies.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

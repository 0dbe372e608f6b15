/*
 * Binds each track of a playlist to a row whose view is a TextView, showing the title and marking
 * the current track in bold on a highlight color. Clicks and context-menu creation go to the two
 * listeners with the row's adapter position. setPlaylist swaps the list and redraws every row.
 */
package com.obnelin.songs.ikhits;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track, showing its title; the current track is marked. A tap plays the track, a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int trackIndex);
	}

	public interface OnTrackContextListener {
		void onCreateTrackMenu(ContextMenu menu, int trackIndex);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		TrackHolder(View itemView) {
			super(itemView);
		}
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener,
			Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// notifyDataSetChanged rebinds every row. Callers must also notify after the current index
		// changes, because binding is the only place the mark is set.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackHolder holder = new TrackHolder(
				LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time rather than bind time, so it follows rows
				// that have moved since. It may be RecyclerView.NO_POSITION (-1) while the adapter
				// is being updated.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// The row layout's root must be a TextView, because the whole row is cast to one.
		TextView title = (TextView) holder.itemView;
		AudioItem item = getItem(position);
		title.setText(item != null ? item.title : "");
		boolean current = position == playlist.currentIndex();
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Color 0 is transparent, which clears any highlight a recycled row still carries from an
		// earlier bind.
		title.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
	}
}

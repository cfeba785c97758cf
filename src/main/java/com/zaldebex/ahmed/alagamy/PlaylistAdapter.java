/*
 * Binds a Playlist that may be null to RecyclerView rows. getItemCount and getItem treat a missing
 * playlist as empty, so the view never asks onBindViewHolder for a row while playlist is null.
 * setPlaylist swaps the list and rebinds every row, which also moves the bold title when the
 * current index changes. Each ViewHolder registers itself for taps and context menus and passes on
 * its adapter position, so listeners get positions and look items up again through getItem.
 */
package com.zaldebex.ahmed.alagamy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, with its title and description; the current track's title is bold.
 * A tap and a long press (context menu) are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener contextMenuListener;
	/**
	 * Not final, because setPlaylist replaces it; may be null.
	 */
	private Playlist playlist;

	PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
			final OnContextMenuListener contextMenuListener, final Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the new list may differ in length and in current index.
		notifyDataSetChanged();
	} // setPlaylist()

	Object getItem(final int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	} // getItem()

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	} // getItemCount()

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row to its parent itself.
		return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	} // onCreateViewHolder()

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position)
	{
		final AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Both cases are set because holders are recycled: without NORMAL, a row reused from the
		// current track would stay bold.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE, so an item without a description takes no space in its row.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
	} // onBindViewHolder()

	class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		ViewHolder(final View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.row_title);
			description = itemView.findViewById(R.id.row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(final View view)
		{
			// getAdapterPosition gives the row's position after pending updates, not the position
			// it was bound with.
			clickListener.onItemClick(getAdapterPosition());
		} // onClick()

		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		} // onCreateContextMenu()
	} // class ViewHolder
} // class PlaylistAdapter

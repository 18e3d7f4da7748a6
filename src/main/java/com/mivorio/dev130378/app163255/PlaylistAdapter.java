/*
 * Binds a playlist's tracks to rows for both a RecyclerView and a ListView, with one binding step
 * in onBindViewHolder that both paths share. The RecyclerView path creates holders whose clicks
 * and context menus go to the optional listeners. The ListView path, getView, keeps each holder in
 * its row's tag so reused rows skip the view lookups. The only shared state is the playlist; a
 * null playlist counts as empty. A change notice reaches the ListView's observers through an
 * observer that the constructor registers on the RecyclerView side.
 */
package com.mivorio.dev130378.app163255;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title, its description (hidden when it has
 * none) and the saved-on-this-device mark for a file on the device. It serves a RecyclerView,
 * which reports row clicks and context menus to the listeners, and a ListView (the list screens,
 * whose ListActivity handles clicks and menus itself).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
		implements ListAdapter {

	/**
	 * Receives the adapter position of the tapped row, and is called only for rows the
	 * RecyclerView path created.
	 */
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	/**
	 * Receives the menu being built and the position of the row it is for.
	 */
	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView cached;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			cached = (ImageView) row.findViewById(R.id.row_cached);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Fed only from onChanged, so only notifyDataSetChanged reaches a ListView; item-range notices
	 * do not reach it.
	 */
	private final DataSetObservable listObservers = new DataSetObservable();
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
		// notifyDataSetChanged() is RecyclerView's and final; a ListView hears of it from here.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				listObservers.notifyChanged();
			}
		});
	}

	/**
	 * With no listeners, row clicks and context menus do nothing, which suits the ListView
	 * screens.
	 */
	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this(context, null, null, playlist, rowLayout);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, or null for a position the playlist does not have. */
	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing false lets the parent supply the layout params, while the RecyclerView attaches
		// the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time because the holder is rebound to other rows;
				// NO_POSITION comes while a change is pending or the row is leaving.
				int position = holder.getAdapterPosition();
				if (clickListener != null && position != RecyclerView.NO_POSITION) {
					clickListener.onTrackClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (menuListener != null && position != RecyclerView.NO_POSITION) {
					menuListener.onCreateTrackContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null item leaves a reused row showing whatever it showed before.
		if (item == null) {
			return;
		}
		holder.title.setText(item.title);
		// An empty description such as "" clears the text and collapses the view to GONE, so it
		// takes no space.
		boolean described = item.description != null && item.description.length() > 0;
		holder.description.setText(described ? item.description : "");
		holder.description.setVisibility(described ? View.VISIBLE : View.GONE);
		// Only PlayerType.FILE shows the mark; a STREAM or URL track hides it.
		holder.cached.setVisibility(item.type == PlayerType.FILE ? View.VISIBLE : View.GONE);
	}

	// ListAdapter, for the ListView screens. getItemId, getItemViewType and hasStableIds are
	// RecyclerView.Adapter's.

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
			// The tag holds the holder for reuse, so any convertView passed in must come from this
			// method.
			holder.itemView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		onBindViewHolder(holder, position);
		return holder.itemView;
	}

	@Override
	public int getCount() {
		return getItemCount();
	}

	@Override
	public int getViewTypeCount() {
		// All rows share one layout, so the ListView may reuse any row for any position.
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getItemCount() == 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is clickable in a ListView; there are no separator rows.
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		listObservers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		listObservers.unregisterObserver(observer);
	}
}

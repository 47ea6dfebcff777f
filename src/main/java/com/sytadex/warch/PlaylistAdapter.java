/*
 * Adapts a Playlist to a list view, one row per track inflated from the given layout. Rows read
 * the playlist live in getView, so whenever the tracks, current track or player state change, the
 * owner must call notifyDataSetChanged, as setPlaylist does.
 */
package com.sytadex.warch;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold with its player state.
 */
class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int layout;
	/**
	 * May be null, and then the count is 0 and there are no rows.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.layout = layout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.getTracks().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is reused, and every field is set again below, so nothing from its
		// earlier track remains.
		if (row == null) {
			row = inflater.inflate(layout, parent, false);
		}
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentTrack(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		// A track without a title shows its URI.
		title.setText(item.getTitle() != null ? item.getTitle() : item.getUri());
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		TextView state = (TextView) row.findViewById(R.id.row_state);
		state.setText(current ? playlist.getPlayerState().name() : "");
		// On other rows the state label is GONE rather than just empty, so it takes no space.
		state.setVisibility(current ? View.VISIBLE : View.GONE);
		return row;
	}
}

/*
 * Feeds a list view with the playlist's tracks, one row each showing the title and a mark. The
 * current track gets the current mark, and failing that a track the audio cache holds gets the
 * cached mark. setPlaylist swaps the list shown and makes the view redraw.
 */
package com.solbezo.childrensongs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One list row a track: its title, and a mark on the current track and on a track that the audio
 * cache holds.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Audio29999 activity;
    /**
     * Not final so setPlaylist can replace it; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Audio29999 activity, Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this the view keeps the old row count and draws stale rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.getEntries().size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to a row, not to a track, once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, and only a missing one is inflated.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.playlist_row, parent, false);
        }
        AudioItem item = getItem(position);
        ((TextView)row.findViewById(R.id.row_title)).setText(item.getTitle());
        TextView mark = (TextView)row.findViewById(R.id.row_mark);
        // The current-track mark wins over the cached mark.
        if (playlist.matchesIndex(position)) {
            mark.setText(R.string.current_track);
        } else if (activity.isCached(item.getSource())) {
            mark.setText(R.string.cached_track);
        } else {
            // Clearing is needed because a recycled row may still carry a mark from another track.
            mark.setText("");
        }
        return row;
    }
}

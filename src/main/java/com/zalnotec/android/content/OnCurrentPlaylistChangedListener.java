/*
 * Callback interface with one method receiving the new current playlist.
 */
package com.zalnotec.android.content;

/**
 * Told by PlaylistController when its current playlist is set or cleared.
 */
public interface OnCurrentPlaylistChangedListener {
	public void OnCurrentPlaylistChanged(Playlist currentPlaylist);
}

/*
 * Process-wide holder of the playlist in use, created lazily by getInstance with an empty
 * Playlist. Replacing or clearing the playlist notifies each registered listener with the new
 * object.
 */
package com.zalnotec.android.content;

import java.util.ArrayList;

public class PlaylistController {
    private static PlaylistController instance = null;
    private static ArrayList<OnCurrentPlaylistChangedListener> onCurrentPlaylistChangedListeners = new ArrayList<OnCurrentPlaylistChangedListener>();

    private Playlist currentPlaylist = null;

    public static PlaylistController getInstance() {
        if (instance == null) {
            instance = new PlaylistController();
        }
        return instance;
    }

    private PlaylistController() {
        currentPlaylist = new Playlist();
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
        // Listeners are called even when the same playlist, or null, is passed.
        onCurrentPlaylistChanged(currentPlaylist);
    }

    public void clearCurrentPlaylist() {
        // Swaps in a new empty Playlist rather than emptying the old one, so holders of the
        // previous object keep its items.
        currentPlaylist = new Playlist();
        onCurrentPlaylistChanged(currentPlaylist);
    }

    public void addOnCurrentPlaylistChangedListener(OnCurrentPlaylistChangedListener listener) {
        // There is no duplicate check, so a listener added twice is called twice.
        onCurrentPlaylistChangedListeners.add(listener);
    }

    public void removeOnCurrentPlaylistChangedListener(OnCurrentPlaylistChangedListener listener) {
        onCurrentPlaylistChangedListeners.remove(listener);
    }

    private ArrayList<OnCurrentPlaylistChangedListener> getOnCurrentPlaylistChangedListeners() {
        // Notifying over a copy lets a listener add or remove listeners during its callback
        // without disturbing the loop.
        return (ArrayList<OnCurrentPlaylistChangedListener>) onCurrentPlaylistChangedListeners.clone();
    }

    private void onCurrentPlaylistChanged(Playlist currentPlaylist) {
        for(OnCurrentPlaylistChangedListener listener : getOnCurrentPlaylistChangedListeners()){
            listener.OnCurrentPlaylistChanged(currentPlaylist);
        }
    }
}

package com.garmetro.minangfranfauzan;

import android.app.Service;

/**
 * Base of the app's playback services.
 */
public abstract class AudioService extends Service {

    // The playlist that SKIP walks through, handed on by the playlist managers
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

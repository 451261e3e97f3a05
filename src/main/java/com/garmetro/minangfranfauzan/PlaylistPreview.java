package com.garmetro.minangfranfauzan;

/**
 * A playlist fetched from the URL an item links to.
 */
public class PlaylistPreview {

    public final String url;
    public final Playlist playlist;

    PlaylistPreview(String url, Playlist playlist) {
        this.url = url;
        this.playlist = playlist;
    }
}

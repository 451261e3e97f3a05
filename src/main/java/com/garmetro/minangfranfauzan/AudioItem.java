package com.garmetro.minangfranfauzan;

/**
 * One track of a playlist: a button on the board.
 */
public class AudioItem {

    // Track type of an item that links to another playlist
    static final String TYPE_PLAYLIST = "playlist";

    public final String title;
    public final String url;
    public final String description;
    public final String type;

    public AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}

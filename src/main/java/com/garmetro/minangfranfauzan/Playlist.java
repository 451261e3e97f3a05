package com.garmetro.minangfranfauzan;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {

    public final String id;
    public final String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }
}

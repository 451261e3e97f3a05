package com.garmetro.minangfranfauzan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's tags.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the audio file at the path; a missing tag is empty. Throws a
     * RuntimeException when the file can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}

/*
 * Holds a playlist's details and tracks, plus two ways of producing one. PlaylistLoader reads and
 * writes a tab-separated text form; PlaylistExpander builds a playlist from parallel string
 * arrays. Both track progress with LoaderState in a volatile field, so a CANCELLED state set
 * elsewhere stops their loops. A state already CANCELLED when the work starts stays CANCELLED, and
 * the loops then run no steps.
 */
package com.garmetro.minangfranfauzan;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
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
    /**
     * The list reference is fixed; readers and the expander add tracks to it in place.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file, UTF-8 text: a first line of six tab-separated fields (id,
     * title, description, author, artwork, category), then one line per track of four (title, url,
     * description, type). A null field is written empty.
     */
    public static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile, so a CANCELLED state set on another thread is seen by the read loop at its
         * next line.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * The file's modification time, set only by the read from a private file; otherwise it
         * stays 0.
         */
        long lastModified;
        private Playlist playlist;

        PlaylistLoader() {
        }

        // A loader for writing the given playlist
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's private files; FileNotFoundException when it is missing.
         */
        void read(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            try {
                read(in);
            } finally {
                in.close();
            }
        }

        /**
         * A line that is not in the format leaves the loader in error; a cancel, even one before
         * the reading starts, stops the reading.
         */
        void read(InputStream in) throws IOException {
            // Keeps an earlier cancel: the loop below then reads nothing and the playlist stays
            // unset.
            if (state != LoaderState.CANCELLED)
                state = LoaderState.RUNNING;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            Playlist read = null;
            String line;

            while (state == LoaderState.RUNNING && (line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields. For example, a track with an empty
                // description and type, Song, tab, url, tab, tab, splits into 4 fields, not 2.
                String[] fields = line.split("\t", -1);

                // The header must be the first line. A track line before it, a second header, or
                // any other field count ends the read in ERROR.
                if (read == null && fields.length == 6) {
                    read = new Playlist(fields[0], fields[1]);
                    read.description = fields[2];
                    read.author = fields[3];
                    read.artwork = fields[4];
                    read.category = fields[5];
                } else if (read != null && fields.length == 4) {
                    read.tracks.add(new AudioItem(fields[0], fields[1], fields[2], fields[3]));
                } else {
                    state = LoaderState.ERROR;
                }
            }

            // Only a read that ends still RUNNING publishes its playlist; an empty stream has no
            // header and ends in ERROR.
            if (state == LoaderState.RUNNING) {
                playlist = read;
                state = read != null ? LoaderState.DONE : LoaderState.ERROR;
            }
        }

        /**
         * Returns the playlist given to the constructor or published by a completed read;
         * otherwise null.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void write(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces any existing file of that name.
            Writer out = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                out.write(line(playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.artwork, playlist.category));
                for (AudioItem track : playlist.tracks) {
                    out.write(line(track.title, track.url, track.description, track.type));
                }
            } finally {
                out.close();
            }
        }

        /**
         * Joins the fields with tabs, writes null as empty, and ends the line. For example,
         * line("a", null, "c") gives a, tab, tab, c, newline.
         */
        private static String line(String... fields) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                line.append(i > 0 ? "\t" : "").append(fields[i] != null ? fields[i] : "");
            }
            return line.append('\n').toString();
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return state == LoaderState.ERROR;
        }
    }

    /**
     * Builds a playlist from the string arrays of a board: one track per file.
     */
    public static class PlaylistExpander {

        String description;
        String author;
        String artwork;
        String category;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        // A cancel, even one before it starts, stops adding tracks
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descr,
                String[] trackTypes) {
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = PlaylistLoader.LoaderState.RUNNING;
            // Iterates over files, so the other three arrays must be at least as long, index for
            // index.
            for (int i = 0; i < files.length && isRunning(); i++) {
                // AudioItem takes title, url, description and type in that order, so titles[i]
                // comes before files[i].
                playlist.tracks.add(new AudioItem(titles[i], files[i], descr[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Details are copied from the fields when build runs. The state becomes DONE only if
         * tracks were being added, so a cancelled expander stays CANCELLED but still returns the
         * tracks added before the cancel.
         */
        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            if (isRunning()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}

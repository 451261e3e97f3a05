package com.garmetro.minangfranfauzan;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the playlist that an item links to, off the main thread, and hands the preview, or an
 * error code, to its listener on the main thread.
 */
public class PlaylistPreviewLoader {

    // The playlist could not be fetched
    static final int ERROR_NOT_FETCHED = -1;
    // The answer is not a playlist
    static final int ERROR_NOT_A_PLAYLIST = -3;

    interface Listener {

        void onPreviewLoaded(PlaylistPreview previewPlaylist);

        // statusCode: ERROR_NOT_FETCHED, ERROR_NOT_A_PLAYLIST or the HTTP status of an HTTP error
        void onPreviewError(String playlistPreviewUrl, int statusCode);
    }

    private final String url;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PlaylistPreviewLoader(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }).start();
    }

    private void fetch() {
        int statusCode = ERROR_NOT_FETCHED;
        Playlist playlist = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                statusCode = connection.getResponseCode();
                if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Read in the format of the saved playlists
                    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                    loader.read(connection.getInputStream());
                    if (loader.hasError()) {
                        statusCode = ERROR_NOT_A_PLAYLIST;
                    } else {
                        playlist = loader.getPlaylist(null);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            statusCode = ERROR_NOT_FETCHED;
        }

        final Playlist preview = playlist;
        final int errorCode = statusCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (preview != null) {
                    listener.onPreviewLoaded(new PlaylistPreview(url, preview));
                } else {
                    listener.onPreviewError(url, errorCode);
                }
            }
        });
    }
}

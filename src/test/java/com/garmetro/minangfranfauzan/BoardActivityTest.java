/*
 * Robolectric tests for the soundboard board activity and what its taps, long-clicks and playlist
 * previews start. Setup binds the cache service, builds the activity and waits for the four board
 * buttons. It then clears the started services, so each test's getNextStartedService sees only
 * intents started by its own clicks. cache(int) marks a track as downloaded, which decides whether
 * a tap plays the local file or starts a download. The preview test runs a local HTTP server to
 * check which preview URLs the activity records in previewUrl.
 */
package com.garmetro.minangfranfauzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BoardActivityTest {

    /**
     * Every extra key the activity puts on its intents is this prefix plus a name, e.g. X + "URL".
     */
    private static final String X = "com.garmetro.minangfranfauzan.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host(app);
    private AudioCacheService cache;
    private Audioplayer_1593133518_eb261d0d77 activity;
    private RecyclerView board;

    // Opens the board from the shipped arrays, as the app starts
    @Before
    public void openBoard() throws Exception {
        // Kept in a field so cache(int) and the assertions resolve paths and downloaded flags
        // through the same service the activity consults.
        cache = host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audioplayer_1593133518_eb261d0d77.class).setup().get();
        board = (RecyclerView) activity.findViewById(R.id.board);
        // The board fills in after setup returns, so the test waits until the RecyclerView holds
        // four children, with 10000 as the runUntil limit.
        host.runUntil(() -> board.getChildCount() == 4, 10000);
        // Drops services started while the board opened, so the first getNextStartedService in a
        // test returns the intent from its own click.
        shadowOf(app).clearStartedServices();
    }

    private Button button(int position) {
        // Takes the child at that index, so this relies on the children being in adapter order
        // with all four on screen.
        return (Button) board.getChildAt(position);
    }

    private String url(int position) {
        // Expected remote URLs come from the same playlist_files array the board is built from.
        return app.getResources().getStringArray(R.array.playlist_files)[position];
    }

    // Puts the track's file in the cache
    private String cache(int position) throws Exception {
        // Creating an empty file at the cache path and setting the downloaded flag is what makes a
        // tap play the local copy instead of downloading.
        String path = cache.getPath(url(position));
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        cache.setDownloaded(url(position), true);
        return path;
    }

    @Test
    public void boardShowsTheTracksAndATapPlaysOrDownloads() throws Exception {
        assertEquals("Applause", button(0).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());

        // Track 0 is cached, so the tap starts SoundboardService with PLAY and the local path as
        // URL, not the remote one.
        String path = cache(0);
        button(0).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("com.garmetro.minangfranfauzan.soundboard.action.PLAY", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra(X + "URL"));
        assertEquals("Applause", play.getStringExtra(X + "TITLE"));

        // Track 1 is not cached, so the tap starts FileDownloader with the remote URL. The
        // PendingIntent it carries holds the play intent for the path the file will have in the
        // cache.
        button(1).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(url(1), download.getStringExtra(X + "FROM_URI"));
        assertTrue(download.getBooleanExtra(X + "AUTOPLAY", false));
        Intent autoplay = shadowOf((android.app.PendingIntent) download.getParcelableExtra(X + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(cache.getPath(url(1)), autoplay.getStringExtra(X + "URL"));
    }

    private AlertDialog trackInfo(int position) throws Exception {
        // Resetting first keeps getLatestAlertDialog from returning a dialog left by an earlier
        // call.
        ShadowAlertDialog.reset();
        button(position).performLongClick();
        // Waits for either outcome, the activity's trackInfoReady flag or a toast, and returns
        // null when no dialog became ready.
        host.runUntil(() -> activity.trackInfoReady || ShadowToast.getLatestToast() != null, 5000);
        return activity.trackInfoReady ? ShadowAlertDialog.getLatestAlertDialog() : null;
    }

    @Test
    public void trackInfoFromTheTagsFromTheItemOrAToast() throws Exception {
        String path = cache(0);
        // Tags are registered on the cached file's path; the message lists them as Artist, Album,
        // Genre and then the remote URL.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Noise");
        String looked = shadowOf(trackInfo(0)).getMessage().toString();
        assertEquals("Artist: Band\nAlbum: Live\nGenre: Noise\nURL: " + url(0), looked);
        assertEquals("Applause", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Not cached: no lookup, the item's own fields
        String itemOnly = shadowOf(trackInfo(1)).getMessage().toString();
        assertEquals("Artist: \nAlbum: \nGenre: \nURL: " + url(1), itemOnly);

        // Makes the retriever throw for track 2's cached file, so no dialog comes up and the
        // unable_to_get_track_info toast is shown.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache(2)), new IllegalArgumentException());
        assertNull(trackInfo(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewLoadsALinkedPlaylistAndRecordsOneThatCantBeHad() throws Exception {
        // Port 0 takes any free port. The handler answers /list with a two-line tab-separated
        // playlist, /gone with a 404 and any other path with a 200 HTML page.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("/list".equals(path) ? "more\tMore\t\t\t\t\nBell\thttp://h/bell.mp3\t\taudio\n"
                    : "<html></html>").getBytes();
            exchange.sendResponseHeaders("/gone".equals(path) ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A playlist answer opens a dialog listing its track titles, "Bell" first, and leaves
            // previewUrl null.
            preview(host + "/list");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Bell", dialog.getListView().getAdapter().getItem(0));
            assertNull(activity.previewUrl);
            // An HTTP error is not recorded; an answer that is not a playlist is
            preview(host + "/gone");
            assertNull(activity.previewUrl);
            preview(host + "/page");
            assertEquals(host + "/page", activity.previewUrl);
        } finally {
            server.stop(0);
        }
        // Unreachable
        preview(host + "/list");
        // With the server stopped the same /list URL can no longer be fetched, and now it is
        // recorded.
        assertEquals(host + "/list", activity.previewUrl);
    }

    /**
     * Plays a TYPE_PLAYLIST item at position 9, then waits until a dialog appears or previewUrl
     * differs from its value before the call.
     */
    private void preview(String url) throws Exception {
        ShadowAlertDialog.reset();
        // Compared with Objects.equals because previewUrl starts out null.
        String before = activity.previewUrl;
        activity.play(new AudioItem("More", url, "", AudioItem.TYPE_PLAYLIST), 9);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || !java.util.Objects.equals(before, activity.previewUrl), 3000);
    }
}

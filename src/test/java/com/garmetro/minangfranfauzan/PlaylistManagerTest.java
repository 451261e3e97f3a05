/*
 * Runs every scenario twice, once per playlist manager class, with use() choosing which one
 * prefix(), service(), load(), handle() and current() talk to. use() builds both services and
 * registers a local receiver for the five broadcast actions under the chosen prefix, recording
 * each action minus the prefix in sent. handle() calls onHandleIntent directly, idles the main
 * looper so the broadcasts arrive, then reads the status through the chosen class's static reader.
 * setCurrent writes the playlist to both classes, so either manager sees it.
 */
package com.garmetro.minangfranfauzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives both playlist managers through their own intents: e picks the eb261d0d77 one.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Order of the two passes: the eb261d0d77 manager first, then the other.
     */
    private static final boolean[] BOTH = {true, false};
    /**
     * Extra keys shared by both managers' intents, e.g. X + "FILENAME".
     */
    private static final String X = "com.garmetro.minangfranfauzan.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions with the prefix cut off, in arrival order; last() reads the newest.
     */
    private final List<String> sent = new ArrayList<>();
    private boolean e;
    private Audioplayer_1593133518_eb261d0d77_PlaylistManager eb;
    private Audioplayer_1593132127_0bc6511a24_PlaylistManager bc;

    private void use(boolean e) {
        this.e = e;
        eb = Robolectric.buildService(Audioplayer_1593133518_eb261d0d77_PlaylistManager.class).create().get();
        bc = Robolectric.buildService(Audioplayer_1593132127_0bc6511a24_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // The same five broadcast names under either prefix, so sent holds identical strings for
        // both managers.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + b);
        }
        // An intent only matches a filter that lists all of its categories, so DEFAULT is added to
        // accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cutting the prefix turns "<prefix>broadcast.ERROR" into "broadcast.ERROR", so
                // one assertion fits both managers.
                sent.add(intent.getAction().substring(prefix().length()));
            }
        }, filter);
    }

    private String prefix() {
        return e ? Audioplayer_1593133518_eb261d0d77_PlaylistManager.getActionPrefix()
                : Audioplayer_1593132127_0bc6511a24_PlaylistManager.getPackagePrefix();
    }

    private IntentService service() {
        return e ? eb : bc;
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix() + "action." + action).putExtra(X + "FILENAME", filename);
    }

    private Intent load(String filename) {
        return e ? Audioplayer_1593133518_eb261d0d77_PlaylistManager.createLoadIntent(app, filename)
                : Audioplayer_1593132127_0bc6511a24_PlaylistManager.createLoadIntent(app, filename);
    }

    private Intent expand(String filename) {
        // SAVE_AFTER_EXPANDING is true only when a filename is given; expand(null) expands without
        // saving.
        return intent("EXPAND", filename)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", filename != null);
    }

    // Runs the intent on the manager, delivers its broadcasts, and reads the status as another
    // component would
    private PlaylistStatus handle(Intent intent) {
        if (e) {
            eb.onHandleIntent(intent);
        } else {
            bc.onHandleIntent(intent);
        }
        // Local broadcasts are delivered through the main looper, so sent is only up to date after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return e ? Audioplayer_1593133518_eb261d0d77_PlaylistManager.getStatus(app)
                : Audioplayer_1593132127_0bc6511a24_PlaylistManager.readStatus(app);
    }

    private void setCurrent(Playlist playlist) {
        Audioplayer_1593133518_eb261d0d77_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1593132127_0bc6511a24_PlaylistManager.setSharedPlaylist(playlist);
    }

    private Playlist current() {
        return e ? Audioplayer_1593133518_eb261d0d77_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1593132127_0bc6511a24_PlaylistManager.getSharedPlaylist();
    }

    private String last() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void savesAndLoadsOrSaysWhyNot() {
        for (boolean which : BOTH) {
            use(which);
            Playlist saved = new Playlist("p", "P");
            saved.category = "fun";
            saved.tracks.add(new AudioItem("T", "https://sounds.example/t.mp3", "", "audio"));
            setCurrent(saved);
            assertEquals(PlaylistStatus.SAVED, handle(intent("SAVE", "p.txt")));
            setCurrent(null);
            // With the current playlist cleared, the load has to come from p.txt, and a file with
            // no age limit reads as FRESH.
            assertEquals(PlaylistStatus.FRESH, handle(load("p.txt")));
            assertEquals("broadcast.PLAYLIST_LOADED", last());
            Playlist loaded = current();
            assertEquals("P fun https://sounds.example/t.mp3",
                    loaded.title + " " + loaded.category + " " + loaded.tracks.get(0).url);

            // The file is backdated 5000 ms and the limit is 1000 ms, so the load is STALE and
            // PLAYLIST_NOT_LOADED is broadcast.
            app.getFileStreamPath("p.txt").setLastModified(System.currentTimeMillis() - 5000);
            assertEquals(PlaylistStatus.STALE,
                    handle(load("p.txt").putExtra(X + "MAX_AGE_MILLISECS", 1000L)));
            assertEquals("broadcast.PLAYLIST_NOT_LOADED", last());
            assertEquals(PlaylistStatus.NOT_FOUND, handle(load("missing.txt")));
            // An empty filename gives ERROR_LOADING, not NOT_FOUND.
            assertEquals(PlaylistStatus.ERROR_LOADING, handle(load("")));

            setCurrent(null);
            // With no current playlist there is nothing to save, so SAVE reports ERROR_SAVING and
            // broadcasts ERROR.
            assertEquals(PlaylistStatus.ERROR_SAVING, handle(intent("SAVE", "p.txt")));
            assertEquals("broadcast.ERROR", last());
        }
    }

    @Test
    public void expandsTheBoardArraysAndSavesThem() {
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        for (boolean which : BOTH) {
            use(which);
            setCurrent(new Playlist("board", "Board"));
            assertEquals(PlaylistStatus.SAVED, handle(expand("board.txt")));
            // Saving after expanding sends one more broadcast, so PLAYLIST_EXPANDED is second to
            // last.
            assertEquals("broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2));
            Playlist expanded = current();
            assertEquals(files.length, expanded.tracks.size());
            AudioItem track = expanded.tracks.get(1);
            assertEquals(files[1] + " audio", track.url + " " + track.type);
            // SKIP walks the expanded playlist
            assertSame(expanded, AudioService.playlist);

            setCurrent(null);
            assertEquals(PlaylistStatus.FRESH, handle(load("board.txt")));
            assertEquals(files[1], current().tracks.get(1).url);
        }
    }

    @Test
    public void cancelGivesTheCancelledStatus() throws Exception {
        for (boolean which : BOTH) {
            use(which);
            setCurrent(new Playlist("board", "Board"));
            // CANCEL is sent through onStartCommand rather than handle(); the later EXPAND and
            // LOAD then end with the cancelled statuses.
            service().onStartCommand(intent("CANCEL", null), 0, 1);
            // Cleared so the next assertion sees only what the cancelled expand broadcasts:
            // exactly one ERROR.
            sent.clear();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expand(null)));
            assertEquals(Arrays.asList("broadcast.ERROR"), sent);
            assertEquals(PlaylistStatus.CANCELLED_LOADING, handle(load("p.txt")));
        }

        // A loader or expander cancelled before it starts reads or adds nothing
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED directly, before read is given any data.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.read(new ByteArrayInputStream("p\tP\t\t\t\t\n".getBytes("UTF-8")));
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        expander.cancel();
        String[] one = {"x"};
        // Each of the four arrays holds one entry, yet the cancelled expander builds a playlist
        // with zero tracks.
        assertEquals(0, expander.addTracks(one, one, one, one).build().tracks.size());
        assertTrue(expander.isCancelled());
    }
}

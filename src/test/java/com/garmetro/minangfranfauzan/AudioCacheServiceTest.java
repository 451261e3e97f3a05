/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Service work is driven by
 * hand, in place of real worker threads. setUp runs AsyncTask work inline, reaches the service
 * through its binder, and records the service's broadcasts by kind. pump repeatedly collects
 * started services and runs their work. The tests cover a download followed by a cache hit and a
 * delete, errors, cancels, offline requests, saving, switching and merging cache files, and
 * downloads that finish after their cache was switched away.
 */
package com.garmetro.minangfranfauzan;

import static com.garmetro.minangfranfauzan.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String X = "com.garmetro.minangfranfauzan.";
    private final Application app = RuntimeEnvironment.getApplication();
    // The last AudioCache broadcast of each kind
    private final Map<String, Intent> heard = new HashMap<>();
    private HttpServer server;
    private String host;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // The sound host: /a.mp3 is audio, /page is html, anything else is 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg");
        serve("/page", "text/html; charset=utf-8");
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Runs AsyncTask work inline on the calling thread instead of on a background executor, so
        // the tests do not wait on other threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        svc = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED".split(" ")) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The key is the action's last segment: an action ending in broadcast.ERROR is
                // stored as ERROR, replacing any earlier ERROR.
                heard.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body is the path itself, so /a.mp3 serves its own six bytes, which the first
            // test reads back from the cached file. A path with no context, such as /b.mp3, gets
            // the server's 404.
            exchange.sendResponseHeaders(200, path.length());
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
    }

    // Delivers posted work, then takes the services started so far
    private List<Intent> started() {
        // Runs everything posted to the main looper first, because that work can start more
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> list = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            list.add(i);
        }
        return list;
    }

    // Runs the started services until none is left: a cancel acts in onStartCommand, as it
    // would on the main thread, then each start's work runs here in place of the worker
    private void pump() throws Exception {
        // One instance per service class, kept across rounds, so a cancel recorded in pass 0 sits
        // in the same FileDownloader that handles the download in pass 1.
        Map<String, IntentService> services = new HashMap<>();
        // Loops until a round starts nothing, because handling one intent can start more services.
        for (List<Intent> work = started(); !work.isEmpty(); work = started()) {
            // Pass 0 delivers only cancels, through onStartCommand; pass 1 runs onHandleIntent for
            // every intent. A cancel started after its download therefore still lands first, as it
            // would while the download waited on the worker.
            for (int pass = 0; pass < 2; pass++) {
                for (Intent i : work) {
                    String name = i.getComponent().getClassName();
                    IntentService s = services.get(name);
                    if (s == null) {
                        s = (IntentService) Robolectric.buildService((Class) Class.forName(name), i).create().get();
                        services.put(name, s);
                    }
                    if (pass == 1) {
                        // Called by reflection because onHandleIntent is protected.
                        s.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(s, i);
                    } else if (FileDownloader.ACTION_CANCEL.equals(i.getAction())) {
                        s.onStartCommand(i, 0, 1);
                    }
                }
            }
        }
    }

    private Intent request(String action, String url) {
        return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", url);
    }

    private PendingIntent play() {
        // The autoplay target; tests find its play action among the app's broadcasts to see that
        // it was sent.
        return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsOnceThenFindsItInCacheThenDeletes() throws Exception {
        String url = host + "/a.mp3";
        // The path is known before the download
        String path = svc.getPath(url);
        assertFalse(svc.isDownloaded(url));
        svc.onStartCommand(request("DOWNLOAD", url).putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", play()), 0, 1);
        pump();
        assertEquals("/a.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(svc.isDownloaded(url));
        assertEquals(DOWNLOADED, svc.getItem(url).getState());
        assertEquals(path, heard.get("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A URL already in the cache counts as success, starts nothing, and announces
        // ALREADY_IN_CACHE with the same path.
        assertTrue(svc.download(url));
        assertTrue(started().isEmpty());
        assertEquals(path, heard.get("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        // No download, so no "Downloading" notification left behind
        assertTrue(shadowOf(svc).isForegroundStopped());

        svc.onStartCommand(request("DELETE", url), 0, 2);
        // Idles the main looper so any work the delete posted there runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(svc.isDownloaded(url));
        assertEquals(READY, svc.getItem(url).getState());
        assertEquals(path, heard.get("DELETED").getStringExtra(X + "extra.TO_PATH"));
    }

    @Test
    public void htmlAndHttpErrorsFailCancelStopsAndOfflineQueuesNothing() throws Exception {
        String page = host + "/page", missing = host + "/b.mp3", url = host + "/a.mp3";
        // The last of the three downloads is cancelled before any work runs, so pass 0 records the
        // cancel before that download starts.
        svc.download(page);
        svc.download(missing);
        svc.download(url);
        svc.cancelDownload(url);
        pump();
        // The page is answered with status 200, so its ERROR is not an HTTP one; the missing
        // file's 404 is.
        assertEquals(ERROR, svc.getItem(page).getState());
        assertEquals(ERROR, svc.getItem(missing).getState());
        // ERROR holds the last error broadcast, which is the missing file's because it is handled
        // after the page.
        assertTrue(heard.get("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CANCELLED, svc.getItem(url).getState());
        assertFalse(new File(svc.getPath(url)).exists());

        // A null active network makes ConnectivityUtil report offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, download returns false, starts nothing, and leaves the item's state as it was.
        assertFalse(svc.download(url));
        assertTrue(started().isEmpty());
        assertEquals(CANCELLED, svc.getItem(url).getState());
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        String url = host + "/a.mp3", missing = host + "/b.mp3";
        svc.download(url);
        pump();
        // Items held before a file is named are kept in it
        svc.switchCacheFile("one");
        assertTrue(svc.isDownloaded(url));
        svc.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        pump();
        assertTrue(app.getFileStreamPath("one").exists());
        // "two" gets an item of its own
        svc.switchCacheFile("two");
        svc.download(missing);
        pump();
        assertFalse(svc.isDownloaded(url));
        // Forgotten in memory, "one" comes back from its file
        AudioCacheService.registerCache("one", null);
        svc.switchCacheFile("one");
        pump();
        assertTrue(svc.isDownloaded(url));
        assertFalse(svc.contains(missing));

        // Merging brings two's items, including the failed one, into the current cache and removes
        // two's file.
        svc.mergeCacheFile("two");
        pump();
        assertEquals(ERROR, svc.getItem(missing).getState());
        assertTrue(svc.isDownloaded(url));
        assertFalse(app.getFileStreamPath("two").exists());
        // Merged once, it is not asked for again
        svc.mergeCacheFile("two");
        assertTrue(started().isEmpty());
    }

    @Test
    public void downloadForACacheThatIsNotLoadedIsMarkedByTheUpdater() throws Exception {
        String url = host + "/a.mp3";
        svc.switchCacheFile("queued");
        // Requested for queued, but the switch to other below happens before any work runs.
        svc.download(url, false, true, play());
        // A failed and a cancelled download for it end too
        String page = host + "/page", missing = host + "/b.mp3";
        svc.download(page);
        svc.download(missing);
        svc.cancelDownload(missing);
        svc.switchCacheFile("other");
        pump();
        assertFalse(svc.contains(url));
        assertEquals(url, heard.get("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Foreground is stopped once every download started for queued has ended.
        assertTrue(shadowOf(svc).isForegroundStopped());
        // missing was cancelled under queued, so other does not hold it and a new download starts.
        assertTrue(svc.download(missing));
        assertFalse(started().isEmpty());
        // The updater saved the mark to the file; a cache with no file name yet that names it
        // has the file's items and its own
        AudioCacheService.registerCache("queued", null);
        // A second instance that gets an item before it names a file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setDownloaded(missing, true);
        fresh.switchCacheFile("queued");
        pump();
        assertTrue(fresh.isDownloaded(url) && fresh.isDownloaded(missing));
        // A new instance gives url the same path the first download reported.
        assertEquals(fresh.getPath(url), heard.get("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
    }
}

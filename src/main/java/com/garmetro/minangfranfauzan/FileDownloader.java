/*
 * Downloads one URL per request to a file on the IntentService worker and announces each stage by
 * local broadcast. Cancels are recorded in cancelTimes on the main thread in onStartCommand. The
 * worker reads that record before it connects and again before each buffer it writes. A cancel
 * stops every request for its URL whose TIMESTAMP is not later than the cancel's time. A cancelled
 * download that reports CANCELLED removes the record.
 */
package com.garmetro.minangfranfauzan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR with the request's extras. The CANCEL action stops a queued or
 * running download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.garmetro.minangfranfauzan.FileDownloader.action.CANCEL";
    /**
     * broadcast() appends the stage name to this prefix, so a finished download is announced as
     * the prefix plus DOWNLOADED.
     */
    private static final String BROADCAST = "com.garmetro.minangfranfauzan.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garmetro.minangfranfauzan.extra.";

    // Time of the last cancel of each URL; it stops the downloads requested before it.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // Runs on the main thread, so a cancel is seen while earlier downloads wait or run.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel with no TIMESTAMP is stamped now, so it stops every request for that URL
        // stamped up to this moment. A later cancel for the same URL replaces the earlier time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancels are also queued to onHandleIntent, which is why that method returns early on
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // For example, a cancel at 1500 stops requests stamped 1000 or 1500, but not one stamped
        // 2000.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so a receiver gets back FROM_URI, TO_PATH and the
        // rest to match the broadcast to its request.
        intent.putExtras(request.getExtras());
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled when it came in.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request with no TIMESTAMP counts as 0, so any cancel still recorded for its URL stops
        // it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(from, timestamp)) {
            // The record is dropped once it has stopped a request, so later requests for the URL
            // go ahead.
            cancelTimes.remove(from);
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        File file = new File(to);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the file is opened: 204 passes because
            // 204/100 is 2, while 304 and 404 fail.
            if (code / 100 != 2) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters. For example,
            // text/html; charset=utf-8 becomes text/html, so the list's entries must have that
            // form.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcast(intent, "ERROR", "Unacceptable content type " + type);
                return;
            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel stops the download at the next chunk;
                    // the partial file is deleted below.
                    if (isCancelled(from, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        // The progress extras go on a copy, so they never reach the request intent
                        // used by later broadcasts.
                        Intent progressIntent = new Intent(intent);
                        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(progressIntent, "PROGRESS", null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop ends the same way whether it broke on a cancel or
            // reached the end of the stream.
            if (isCancelled(from, timestamp)) {
                cancelTimes.remove(from);
                file.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Removes any partial file left by a failed read or write.
            file.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

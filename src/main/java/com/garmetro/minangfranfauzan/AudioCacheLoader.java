/*
 * An IntentService worker turns one request intent into one local broadcast. onHandleIntent takes
 * the file name, read() pulls the whole private file into memory and parses it as the JSON array
 * that AudioCacheMap.toJson writes, and the resulting map goes to AudioCacheService.registerCache.
 * AudioCacheUpdater reuses the static read(), so both share this parsing path. The outcome is
 * carried by the broadcast action's suffix, and MERGE_AND_DELETE is echoed back unchanged.
 */
package com.garmetro.minangfranfauzan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it with
 * AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // IntentService gives this name to its worker thread, which handles queued intents one at
        // a time in arrival order.
        super("AudioCacheLoader");
    }

    // The map held in the named private file; FileNotFoundException when there is none.
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is buffered first because JSONArray needs the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // Closing in finally releases the file even when a read throws.
            in.close();
        }
        // The map gets the service's current size limit and no delete listener. Items past that
        // limit are evicted oldest first as putJson adds them, and their file deletions report to
        // nobody.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        // The bytes are decoded as UTF-8, matching AudioCacheSaver.write. A missing key throws
        // JSONException, and an unknown state name makes valueOf throw IllegalArgumentException;
        // onHandleIntent turns both into ERROR.
        map.putJson(new JSONArray(bytes.toString("UTF-8")));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
        String result = "LOADED";
        try {
            // Registration happens only when read returns; on any caught exception nothing is
            // registered.
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent answer = new Intent("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast." + result);
        // A filter matches only if it lists every category the intent carries, so listeners must
        // include CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", filename);
        // A missing extra reads as false, so the answer always carries an explicit boolean.
        answer.putExtra("com.garmetro.minangfranfauzan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.MERGE_AND_DELETE", false));
        // LocalBroadcastManager delivers the answer only within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

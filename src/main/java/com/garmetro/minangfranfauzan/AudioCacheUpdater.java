package com.garmetro.minangfranfauzan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the loaded
 * one, and saves that file. Answers SAVED or ERROR with the request's extras. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService(), so it goes to the foreground for every start.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.KEY");
        String result = "SAVED";
        try {
            // The registered map when there is one, else the file's, else a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.garmetro.minangfranfauzan.extra.PATH"));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}

package com.garmetro.minangfranfauzan;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {

    // Told of every state change of a cache item.
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}

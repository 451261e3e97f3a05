package com.garmetro.minangfranfauzan;

/**
 * One entry of an audio cache map: the state of the cached file of a source URL.
 */
public class CacheItem {

    public enum CacheItemState {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY
    }

    CacheItemState state = CacheItemState.READY;
    // Where the file is or will be downloaded to; empty until set.
    String path = "";
    boolean downloaded;
    int position;

    // A new item that is in no map.
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheItemState getState() {
        return state;
    }
}

package com.garmetro.minangfranfauzan;

/**
 * Receives the tags looked up for a track.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}

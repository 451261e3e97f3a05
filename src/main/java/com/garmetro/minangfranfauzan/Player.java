package com.garmetro.minangfranfauzan;

import android.media.MediaPlayer;

/**
 * The platform's MediaPlayer, telling what the current track allows.
 */
public class Player extends MediaPlayer {

    enum Capability { SEEK_TO }

    // Only a track of known length (not a live stream) can seek
    boolean supports(Capability capability) {
        return capability == Capability.SEEK_TO && getDuration() > 0;
    }
}

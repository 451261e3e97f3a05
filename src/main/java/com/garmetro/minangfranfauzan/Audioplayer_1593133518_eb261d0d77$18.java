package com.garmetro.minangfranfauzan;

/**
 * Fills the track fields from the item alone, without looked-up info.
 */
final class Audioplayer_1593133518_eb261d0d77$18 implements Runnable {
    final Audioplayer_1593133518_eb261d0d77 activity;
    final AudioItem item;

    Audioplayer_1593133518_eb261d0d77$18(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1593133518_eb261d0d77.access$5300(this.activity);
        // Unlike the listener path, this runs before the fields are filled and before
        // trackInfoReady is set.
        Audioplayer_1593133518_eb261d0d77.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer_1593133518_eb261d0d77.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}

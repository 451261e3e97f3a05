package com.garmetro.minangfranfauzan;

/**
 * Fills the activity's track fields from looked-up info and then shows dialog 2.
 */
final class Audioplayer_1593133518_eb261d0d77$17 implements TrackInfoListener {
    final Audioplayer_1593133518_eb261d0d77 activity;
    final AudioItem item;

    Audioplayer_1593133518_eb261d0d77$17(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1593133518_eb261d0d77.access$5300(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null trackInfo gives empty artist, album and genre. The comment is always empty.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer_1593133518_eb261d0d77.access$5100(this.activity);
        // Set before access$5500 runs and the dialog opens.
        this.activity.trackInfoReady = true;
        Audioplayer_1593133518_eb261d0d77.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

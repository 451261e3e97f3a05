package com.garmetro.minangfranfauzan;

/**
 * Hands a loaded preview to the activity. On error it only records the URL.
 */
final class Audioplayer_1593133518_eb261d0d77$16 implements PlaylistPreviewLoader.Listener {
    final Audioplayer_1593133518_eb261d0d77 activity;
    final AudioItem item;

    Audioplayer_1593133518_eb261d0d77$16(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onPreviewLoaded(PlaylistPreview previewPlaylist) {
        Audioplayer_1593133518_eb261d0d77.access$3300(this.activity, this.item, previewPlaylist);
    }
    @Override
    public final void onPreviewError(String playlistPreviewUrl, int statusCode) {
        // Only these two status codes store the URL. All other codes are ignored.
        if (statusCode == -3 ||
                statusCode == -1) {
            this.activity.previewUrl = playlistPreviewUrl;
        }
    }
}

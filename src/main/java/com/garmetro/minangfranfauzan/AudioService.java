/*
 * Playback is shared by subclasses, which supply the stream type, the notification id, the action
 * strings, focus handling and the event callbacks; the base owns the Player, the state and a
 * once-a-second progress ticker on the main looper. playUrl replaces the player and starts async
 * preparation, and completion and errors both end in stop(), which releases everything and drops
 * the foreground notification. The static playlist, written by the playlist managers, is what
 * skip() walks. AudioFocusHelper reaches back into focusState and pause(false) when focus is lost.
 */
package com.garmetro.minangfranfauzan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * Base of the app's playback services.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    // What PLAY and URL intents play (a local file path or a URL), and the track's title
    static final String EXTRA_URL = "com.garmetro.minangfranfauzan.extra.URL";
    /**
     * The title also lets skip() find the current track when the URL played is a cached file path
     * rather than the playlist's URL.
     */
    static final String EXTRA_TITLE = "com.garmetro.minangfranfauzan.extra.TITLE";

    // Must match the channel id of the "playing" notification
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Within this class, playUrl sets Preparing, pause sets Paused, stop sets Stopped, and only
     * playIfPaused sets Playing.
     */
    enum State { Stopped, Preparing, Playing, Paused }

    /**
     * AudioFocusHelper sets NoFocus when focus is lost for good; a transient loss leaves this
     * value as it is.
     */
    enum FocusState { Focused, NoFocus }

    // The playlist that SKIP walks through, handed on by the playlist managers
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        // The field is volatile, so whichever thread next calls skip() sees the new list.
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // This has the same effect as onPlaylistLoaded: the latest list replaces the earlier one.
        playlist = expanded;
    }

    State state = State.Stopped;
    /**
     * This is null before the first playUrl and after stop(). Callers check state first, and state
     * is Stopped whenever this is null.
     */
    Player player;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusHelper;

    // The track being played
    private String url;
    private String title;

    /**
     * It is bound to the main looper, so the ticker and the player callbacks it reports from run
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Reports the position once a second while playing
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The ticker ends itself once state leaves Playing, and stop() also removes it.
            if (state == State.Playing) {
                onTrackProgress(url, player.getCurrentPosition());
                // It reposts itself every 1000 ms, so about five seconds of play give five
                // reports.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * This is used as the id passed to startForeground.
     */
    abstract int getNotificationType();

    /**
     * This feeds both the player's stream type and the legacy stream of getAudioAttributes.
     */
    abstract int getStreamType();

    /**
     * The action strings serve as the notification buttons' intents and as the action of the
     * intent skip() builds.
     */
    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract void requestFocus();

    abstract void releaseFocus();

    abstract AudioFocusRequest buildFocusRequest();

    protected abstract void onTrackError(String error);

    protected abstract void onTrackProgress(String url, long elapsed);

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackSkipped();

    protected abstract void onPlaybackRewound();

    @Override
    public void onCreate() {
        super.onCreate();
        // It is created once per service instance and holds this service so that a focus loss can
        // pause it.
        focusHelper = new AudioFocusHelper(this);
        // Notification channels exist only from API 26 (O); earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player and focus before the service goes away.
        stop();
        super.onDestroy();
    }

    void setState(State state) {
        this.state = state;
    }

    String getTrackTitle() {
        return title;
    }

    // Shows the "playing" notification, with buttons that send the get*Action intents back here
    void updateNotification(String text) {
        // The notification is rebuilt on each call, and every button's PendingIntent targets this
        // service's concrete class.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.audio_action_rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(getStopAction()))
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the shown notification.
        startForeground(getNotificationType(), notification);
    }

    private PendingIntent actionIntent(String action) {
        // All four intents use request code 0 yet stay distinct, because PendingIntent matching
        // compares the action and each action differs.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    void startPlayer() {
        // Focus is asked for before start, and playback goes ahead whatever the answer.
        requestFocus();
        player.start();
        // Removing before posting keeps a single ticker, so a second start does not double the
        // reports.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    // The subclass has already sought a playing track back to 0; any other track is played anew
    void restartIfPlaying(Intent intent) {
        // If "a.mp3" is playing and the intent names "a.mp3", the call returns; if it names
        // "b.mp3", or the track is paused, the track is played anew.
        if (state == State.Playing && url.equals(intent.getStringExtra(EXTRA_URL)))
            return;
        playUrl(intent);
    }

    // Prepares the intent's track; onPrepared starts it
    void playUrl(Intent intent) {
        // The old player is released before its replacement, so its listeners no longer fire.
        if (player != null)
            player.release();
        // url and title change before preparation, so progress reports and skip() refer to the new
        // track.
        url = intent.getStringExtra(EXTRA_URL);
        title = intent.getStringExtra(EXTRA_TITLE);
        player = new Player();
        player.setAudioStreamType(getStreamType());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track stops the service and its notification rather than advancing to
                // the next one.
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onTrackError("MediaPlayer error " + what + ", " + extra);
                stop();
                // Returning true marks the error handled, so the completion listener is not called
                // as well.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // Preparing is set only after setDataSource succeeds; an IOException goes straight to
            // stop().
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            onTrackError(e.toString());
            stop();
        }
    }

    // Focus is released for a pause asked for; a lost focus has nothing to release
    void pause(boolean releaseFocus) {
        // From any other state, only the focus release below can happen.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            onPlaybackPaused();
        }
        // pause(false) comes from AudioFocusHelper, which keeps the focus request so it can still
        // be abandoned.
        if (releaseFocus)
            releaseFocus();
    }

    void pauseIfPlaying() {
        if (state == State.Playing)
            pause(true);
    }

    // The paused track goes on; the intent names nothing more
    void playIfPaused(Intent intent) {
        // The intent is not read here.
        if (state == State.Paused) {
            setState(State.Playing);
            startPlayer();
        }
    }

    // Plays the playlist's track after the current one, wrapping to the first
    void skip() {
        if (playlist == null || playlist.tracks.isEmpty())
            return;
        List<AudioItem> tracks = playlist.tracks;
        // The value -1 stays when nothing matches, so (-1 + 1) % size picks the first track. Later
        // matches overwrite earlier ones.
        int current = -1;
        for (int i = 0; i < tracks.size(); i++) {
            // The board plays a track from its cached file, under the track's title
            if (tracks.get(i).url.equals(url) || tracks.get(i).title.equals(title))
                current = i;
        }
        // With four tracks and current = 3, (3 + 1) % 4 = 0 wraps to the first.
        AudioItem next = tracks.get((current + 1) % tracks.size());
        // The intent is never sent; it only carries the extras that playUrl reads.
        playUrl(new Intent(getPlayAction()).putExtra(EXTRA_URL, next.url).putExtra(EXTRA_TITLE, next.title));
        onPlaybackSkipped();
    }

    void stop() {
        // The ticker is removed first so it cannot touch the player being released. The null check
        // lets stop() run again when already stopped.
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        setState(State.Stopped);
        releaseFocus();
        // true also removes the notification.
        stopForeground(true);
        onPlaybackStopped();
    }

    void rewind() {
        // The state check ensures player is not null before it is asked about seeking.
        if ((state == State.Playing || state == State.Paused) && player.supports(Player.Capability.SEEK_TO)) {
            player.seekTo(0);
            onPlaybackRewound();
        }
    }

    AudioAttributes getAudioAttributes() {
        // The attributes carry only the legacy stream type from getStreamType.
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }
}

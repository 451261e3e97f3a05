/*
 * Drives SoundboardService through its action intents and checks its state, player, foreground
 * notification and audio focus. setUp registers 10000 ms of media for /a.mp3 and /b.mp3 so
 * ShadowMediaPlayer can prepare them, then creates the service once per test. send() starts the
 * service with an action plus URL and title extras and idles the main looper, so each assertion
 * sees the result of that command. playFor advances the looper clock, which moves the shadow
 * player's position by the same number of milliseconds.
 */
package com.garmetro.minangfranfauzan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String url : new String[] {"/a.mp3", "/b.mp3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private void send(String action, String url, String title) {
        Intent intent = new Intent("com.garmetro.minangfranfauzan.soundboard.action." + action)
                .putExtra(AudioService.EXTRA_URL, url).putExtra(AudioService.EXTRA_TITLE, title);
        // Every command uses start id 1, whatever the action.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, null, null);
    }

    private void playFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String notificationText() {
        // The foreground notification must be id 2; its title reads "<title> (playing)".
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString();
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playRestartAndStop() {
        send("PLAY", "/a.mp3", "A");
        assertEquals(AudioService.State.Playing, service.state);
        assertTrue(service.player.isPlaying());
        assertEquals("A (playing)", notificationText());
        // PLAY requests audio focus with an AudioFocusRequest, which STOP later abandons.
        assertNotNull(audio().getLastAudioFocusRequest().audioFocusRequest);

        Player player = service.player;
        playFor(500);
        assertEquals(500, player.getCurrentPosition());
        // Playing the URL that is already playing keeps the same Player and restarts it: 500 ms
        // in, the position drops back to 0.
        send("PLAY", "/a.mp3", "A");
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(service.player.isPlaying());

        // After a short focus loss the request is still held, so STOP abandons it
        audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send("STOP");
        // STOP releases the player to null, sets Stopped and leaves the foreground.
        assertNull(service.player);
        assertEquals(AudioService.State.Stopped, service.state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(audio().getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void pauseAndResume() {
        send("PLAY", "/a.mp3", "A");
        // PLAY_IF_PAUSED while playing changes nothing, and a second PAUSE_IF_PLAYING while paused
        // keeps Paused.
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.State.Playing, service.state);
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, service.state);
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.State.Paused, service.state);
        send("PLAY_IF_PAUSED");
        assertTrue(service.player.isPlaying());

        send("PAUSE");
        assertEquals(AudioService.State.Paused, service.state);
        send("PLAY_IF_PAUSED");
        // The becoming-noisy broadcast pauses playback, as when headphones are unplugged.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.state);
        assertFalse(service.player.isPlaying());

        // Losing the focus pauses too
        send("PLAY_IF_PAUSED");
        audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.State.Paused, service.state);
    }

    @Test
    public void skipAndRewind() {
        Playlist playlist = new Playlist("p", "P");
        playlist.tracks.add(new AudioItem("A", "/a.mp3", null, null));
        playlist.tracks.add(new AudioItem("B", "/b.mp3", null, null));
        // The service walks the playlist handed to the static onPlaylistLoaded for SKIP.
        AudioService.onPlaylistLoaded(playlist);

        send("PLAY", "/a.mp3", "A");
        send("SKIP");
        assertEquals("B (playing)", notificationText());
        assertTrue(service.player.isPlaying());

        playFor(500);
        // After 500 ms of B, REWIND brings the position back to 0.
        send("REWIND");
        assertEquals(0, service.player.getCurrentPosition());

        // SKIP from B, the last track, wraps round to A.
        send("SKIP");
        assertEquals("A (playing)", notificationText());
    }
}

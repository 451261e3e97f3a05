/*
 * Plays soundboard clips as a service built on AudioService, and supplies that base class with
 * action strings, a stream type and audio focus handling. Intents reach onStartCommand, which maps
 * each soundboard action string to a playback call such as restartIfPlaying, pause or playUrl; a
 * null intent or an unknown action does nothing. A receiver registered in onCreate and
 * unregistered in onDestroy turns the audio-becoming-noisy broadcast into a pause intent that is
 * passed straight to onStartCommand. Audio focus goes through focusHelper, using a cached
 * AudioFocusRequest on Android O and later and a stream-based call before that.
 */
package com.garmetro.minangfranfauzan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends com.garmetro.minangfranfauzan.AudioService
{
	/**
	 * Create friendly Binder from Service
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new com.garmetro.minangfranfauzan.ServiceBinder<>(this);
	}

	
	@Override
	final int getNotificationType()
	{
		return 2;
	}
	
	@Override
	final int getStreamType()
	{
		return android.media.AudioManager.STREAM_SYSTEM;
	}

	@Override
	public final String getPlayAction()
	{
		// Each getter returns the same literal that onStartCommand compares against, so an intent
		// built from a getter reaches the matching branch; changing one string without the other
		// breaks that dispatch.
		return "com.garmetro.minangfranfauzan.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.garmetro.minangfranfauzan.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.garmetro.minangfranfauzan.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.garmetro.minangfranfauzan.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.garmetro.minangfranfauzan.soundboard.action.REWIND";
	}


	/**
	 * Stop playing audio if headset is unplugged, etc
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Only the becoming-noisy action is handled; any other action that arrives here is
			// ignored.
			if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
			{
				// Pass intent to service to pause playback
				Intent pauseIntent = new Intent(com.garmetro.minangfranfauzan.SoundboardService.this.getPauseAction(), null, context, com.garmetro.minangfranfauzan.AudioService.class);
				pauseIntent.putExtra("com.garmetro.minangfranfauzan.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// The intent is handed to onStartCommand directly rather than sent through the
				// system, so it runs at once on this receiver's thread. Its action equals the
				// PAUSE string, so it lands in the pause(true) branch.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// The receiver is registered on the application context, so onDestroy must unregister
			// it on that same context. A failure here is swallowed and leaves the service without
			// noisy handling.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Exceptions are swallowed, so unregistering after a failed registration in onCreate
			// does not break teardown.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		setState(AudioService.State.Playing);

		updateNotification( getTrackTitle() + " ("
				+ getString(com.garmetro.minangfranfauzan.R.string.audio_notification_playing) + ")");

		startPlayer();
	}
	
    // Restart from the beginning if already playing, then play
    @Override
    final void restartIfPlaying(Intent intent)
    {
		// If a clip is already playing and the player can seek, playback jumps back to 0 so a
		// repeated play starts over. A player without seek support is left where it is.
		if (state == AudioService.State.Playing)
		{
			if (player != null && player.supports(Player.Capability.SEEK_TO))
				player.seekTo(0);
		}
		// The parent call runs in every case, after any rewind.
		super.restartIfPlaying(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// No-op for invalid intent
		if (intent == null)
			return START_NOT_STICKY;

		// Get command from intent
		String action = intent.getAction();

		// Actions are matched by exact string, so an unrecognized or null action matches no
		// branch.
		if ("com.garmetro.minangfranfauzan.soundboard.action.PLAY".equals(action))
		{
			restartIfPlaying(intent);
		} else if ("com.garmetro.minangfranfauzan.soundboard.action.PAUSE".equals(action))
		{
			pause(true);
		} else if ("com.garmetro.minangfranfauzan.soundboard.action.SKIP".equals(action))
		{
			skip();
		} else if ("com.garmetro.minangfranfauzan.soundboard.action.STOP".equals(action))
			stop();
		else if ("com.garmetro.minangfranfauzan.soundboard.action.REWIND".equals(action))
			rewind();
		else if ("com.garmetro.minangfranfauzan.soundboard.action.URL".equals(action))
			playUrl(intent);
		else if ("com.garmetro.minangfranfauzan.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			pauseIfPlaying();
		else if ("com.garmetro.minangfranfauzan.soundboard.action.PLAY_IF_PAUSED".equals(action))
			playIfPaused(intent);

		// Don't restart after an OS-forced shutdown
		return START_NOT_STICKY;
    }

    // Control

    @Override
	final void requestFocus()
	{
		 // Focus is requested only when it is not already held and focusHelper exists. focusState
		 // changes only when the request succeeds.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			 if (focusState != AudioService.FocusState.Focused && focusHelper != null)
			 {
				 if (focusHelper.request(buildFocusRequest())){
					 focusState = AudioService.FocusState.Focused;
				 }
			 }
		 }else{
			// Start playback
			if (focusState != AudioService.FocusState.Focused && focusHelper != null)
			{
				if (focusHelper.request(android.media.AudioManager.STREAM_MUSIC))
					focusState = AudioService.FocusState.Focused;
			}
		 }
	}

	@Override
	final void releaseFocus()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Release audio focus
			if (focusState == AudioService.FocusState.Focused && focusHelper != null)
			{
				// Abandoning uses the same cached request object that gained focus; if abandon
				// fails, focusState stays Focused.
				if (focusHelper.abandon(buildFocusRequest()))
				{
					focusState = AudioService.FocusState.NoFocus;
				}
			}
		}else{
			// Release audio focus
			if (focusState == AudioService.FocusState.Focused && focusHelper != null)
			{
				if (focusHelper.abandon())
				{
					focusState = AudioService.FocusState.NoFocus;
				}
			}
		}
	}

    // Callbacks

    @Override
    final protected void onTrackError(String error)
    {
    }

    /**
     * These callbacks are empty, so errors, progress and playback changes trigger no extra work in
     * this service.
     */
    @Override
    final protected void onTrackProgress(String url, long elapsed)
    {
    }

    @Override
    final protected void onPlaybackPaused()
    {
    }

    @Override
    final protected void onPlaybackStopped()
    {
    }

    @Override
    final protected void onPlaybackSkipped()
    {
    }

    @Override
    final protected void onPlaybackRewound()
    {
    }

	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final AudioFocusRequest buildFocusRequest()
	{
		if (audioFocusRequest == null) {
			// The request is built once with the focusHelper and audio attributes current at that
			// moment. Later changes to either are not picked up by later request or abandon calls.
			audioFocusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return audioFocusRequest;
	}

}

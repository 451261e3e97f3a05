/*
 * The board activity draws on three sources: local broadcasts from the playlist manager, a bound
 * AudioCacheService that gives cached paths and downloads, and SoundboardService, which plays.
 * onCreate registers the receiver, binds the cache and asks the manager to load the saved
 * playlist. A missing playlist leads to an expand request built from resource arrays, and both
 * paths end in showBoard. Taps go to play and long presses to showTrackInfo, and both need the
 * cache to be connected. Track info moves through managed dialogs 3 (progress) and 2 (result), and
 * the nested helper classes share a timeout Runnable and the activity's track fields.
 */
package com.garmetro.minangfranfauzan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

/**
 * The board: one button per track of the playlist. A tap plays the track, downloading it into the
 * audio cache first; a long press shows its info; an item that links to a playlist is previewed.
 */
public class Audioplayer_1593133518_eb261d0d77 extends Activity {

    // The saved playlist, and the audio cache file
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * This is the name handed to switchCacheFile each time the cache service connects.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache";
    // How long a track info lookup may take
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    // Set by the playlist preview when it can't be had
    String previewUrl;
    // The fields of dialog 2, the track info
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * It is set false at the start of every long press and true once the track fields are filled.
     */
    boolean trackInfoReady;

    /**
     * It starts empty, so a dialog 2 created before any lookup has no message.
     */
    private String trackInfoText = "";
    /**
     * It holds the failure Runnable of the latest cached lookup, so that a result can cancel it.
     */
    private Runnable trackInfoTimeout;
    /**
     * Dialogs are touched only through this main-looper handler, including results from the lookup
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SlidingPanel loadingPanel;
    private RecyclerView board;
    private AudioCacheService audioCache;

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the cache service's binder to be a ServiceBinder. The cache file is
            // switched on every connect, so a reconnect uses the board's file again.
            audioCache = ((ServiceBinder<AudioCacheService>) service).getService();
            audioCache.switchCacheFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // play and showTrackInfo expect a connected cache.
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED leads to expansion; LOADED and EXPANDED both show the manager's
            // current playlist.
            if (Audioplayer_1593133518_eb261d0d77_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandDefaultBoard();
            } else {
                // The list comes from the manager's current playlist, not from the intent's
                // extras.
                showBoard(Audioplayer_1593133518_eb261d0d77_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.board);
        loadingPanel = findViewById(R.id.loading_panel);
        board = findViewById(R.id.board);
        // The board lays out three columns.
        board.setLayoutManager(new ColumnGridLayoutManager(this, 3));

        IntentFilter filter = new IntentFilter(Audioplayer_1593133518_eb261d0d77_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1593133518_eb261d0d77_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1593133518_eb261d0d77_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // A filter with CATEGORY_DEFAULT matches intents that carry that category or none at all.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request below, so an answer cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1593133518_eb261d0d77_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    // No saved playlist: expand the board from the resource arrays and save it
    private void expandDefaultBoard() {
        // The current playlist is set before expansion, named after the app, so getCurrentPlaylist
        // has a list when the expanded broadcast calls showBoard.
        Audioplayer_1593133518_eb261d0d77_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        // This is an explicit intent: ACTION_EXPAND addressed to the manager class.
        Intent intent = new Intent(Audioplayer_1593133518_eb261d0d77_PlaylistManager.ACTION_EXPAND, null,
                this, Audioplayer_1593133518_eb261d0d77_PlaylistManager.class);
        // Both playlist managers read the same extras; the other one names them publicly
        intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        // The expanded list is saved, so a later launch's load request finds it and skips
        // expansion.
        intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showBoard(Playlist playlist) {
        // A new adapter replaces any earlier board, for example when LOADED and then EXPANDED both
        // arrive.
        board.setAdapter(new BoardAdapter(playlist.tracks));
        loadingPanel.fadeOut();
    }

    // A tap: preview a linked playlist, or play the track, from the cache once it is in
    void play(AudioItem item, int position) {
        // Items of the playlist type never play; they only open a preview.
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            new PlaylistPreviewLoader(item.url, new PreviewListener(this, item)).load();
            return;
        }
        Intent playIntent = new Intent("com.garmetro.minangfranfauzan.soundboard.action.PLAY", null,
                this, SoundboardService.class);
        // The cache's path for the URL is given, so the player reads the local file.
        playIntent.putExtra(AudioService.EXTRA_URL, audioCache.getPath(item.url));
        playIntent.putExtra(AudioService.EXTRA_TITLE, item.title);
        // A cached track plays at once; otherwise the play intent is handed to the download as a
        // PendingIntent.
        if (audioCache.isDownloaded(item.url)) {
            startService(playIntent);
        } else {
            // The button position is the request code, so each button has its own PendingIntent.
            // FLAG_UPDATE_CURRENT makes a second tap on the same button refresh the stored extras.
            audioCache.download(item.url, false, true, PendingIntent.getService(this, position, playIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    // A long press: dialog 2 with the track's tags, looked up off the main thread when it is cached
    void showTrackInfo(AudioItem item) {
        trackInfoReady = false;
        if (!audioCache.isDownloaded(item.url)) {
            // An uncached track skips the lookup, and ItemTrackInfo fills dialog 2 from the item
            // alone.
            handler.post(new ItemTrackInfo(this, item));
            return;
        }
        // The progress dialog stays up until the result, the timeout or an error removes it.
        showDialog(3);
        final String path = audioCache.getPath(item.url);
        final TrackInfoListener listener = new TrackInfoLookupListener(this, item);
        final Runnable failed = new TrackInfoFailure(this);
        // It is stored so that TrackInfoLookupListener and ItemTrackInfo can cancel it through
        // cancelTrackInfoTimeout.
        trackInfoTimeout = failed;
        // If no answer comes within 10000 ms, TrackInfoFailure removes dialog 3 and shows a toast.
        handler.postDelayed(failed, TRACK_INFO_TIMEOUT_MILLIS);
        // The file is read on a new thread, and the result is posted back so that dialogs change
        // only on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    // On an exception, the pending timeout is replaced by an immediate failure, so
                    // the toast appears once rather than again after ten seconds.
                    handler.removeCallbacks(failed);
                    handler.post(failed);
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The title and text are read only when the dialog is created; showDialog reuses a created
        // dialog, which is why callers remove dialog 2 before showing it.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Ids other than 2 and 3 go to the default handling.
        return super.onCreateDialog(id);
    }

    // Shows the preview of the playlist that the item links to
    static void showPreview(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item, PlaylistPreview preview) {
        // There is one title per preview track, in playlist order.
        String[] titles = new String[preview.playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = preview.playlist.tracks.get(i).title;
        }
        // The dialog lists the titles under the linking item's title.
        new AlertDialog.Builder(activity).setTitle(item.title).setItems(titles, null).show();
    }

    // Fills dialog 2's text from the track fields
    static void updateTrackInfoText(Audioplayer_1593133518_eb261d0d77 activity) {
        // The string's four arguments are artist, album, genre and URL; the title goes to the
        // dialog title instead.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackArtist,
                activity.trackAlbum, activity.trackGenre, activity.trackUrl);
    }

    // Stops the lookup's timeout
    static void cancelTrackInfoTimeout(Audioplayer_1593133518_eb261d0d77 activity) {
        // Only the latest stored timeout is removed.
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    // Drops the old dialog 2, so that it is made anew with the new text
    static void removeTrackInfoDialog(Audioplayer_1593133518_eb261d0d77 activity) {
        activity.removeDialog(2);
    }

    /**
     * Hands a loaded preview to the activity. On error it only records the URL.
     */
    static final class PreviewListener implements PlaylistPreviewLoader.Listener {
        final Audioplayer_1593133518_eb261d0d77 activity;
        final AudioItem item;

        PreviewListener(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onPreviewLoaded(PlaylistPreview previewPlaylist) {
            // The loaded preview is passed on with the item that linked to it.
            showPreview(this.activity, this.item, previewPlaylist);
        }
        @Override
        public final void onPreviewError(String playlistPreviewUrl, int statusCode) {
            // Only these two status codes store the URL. All other codes are ignored.
            if (statusCode == PlaylistPreviewLoader.ERROR_NOT_A_PLAYLIST ||
                    statusCode == PlaylistPreviewLoader.ERROR_NOT_FETCHED) {
                this.activity.previewUrl = playlistPreviewUrl;
            }
        }
    }

    /**
     * Fills the activity's track fields from looked-up info and then shows dialog 2.
     */
    static final class TrackInfoLookupListener implements TrackInfoListener {
        final Audioplayer_1593133518_eb261d0d77 activity;
        final AudioItem item;

        TrackInfoLookupListener(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            this.activity.removeDialog(3);
            // Cancelling the timeout keeps TrackInfoFailure from firing after a successful lookup.
            cancelTrackInfoTimeout(this.activity);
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
            updateTrackInfoText(this.activity);
            // Set before removeTrackInfoDialog runs and the dialog opens.
            this.activity.trackInfoReady = true;
            // Removing dialog 2 forces onCreateDialog to rebuild it with the new title and text.
            removeTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Fills the track fields from the item alone, without looked-up info.
     */
    static final class ItemTrackInfo implements Runnable {
        final Audioplayer_1593133518_eb261d0d77 activity;
        final AudioItem item;

        ItemTrackInfo(Audioplayer_1593133518_eb261d0d77 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is not shown on this path, so this clears the progress dialog and timeout
            // of an earlier cached lookup that may still be pending.
            this.activity.removeDialog(3);
            cancelTrackInfoTimeout(this.activity);
            // Unlike the listener path, this runs before the fields are filled and before
            // trackInfoReady is set.
            removeTrackInfoDialog(this.activity);
            // The fields get the same values as the listener path with a null trackInfo.
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackUrl = this.item.url;
            updateTrackInfoText(this.activity);
            this.activity.trackInfoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * This runs either from the ten-second timeout or immediately from the lookup thread's catch.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1593133518_eb261d0d77 activity;

        TrackInfoFailure(Audioplayer_1593133518_eb261d0d77 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // The failure is reported only by a toast; the track fields and dialog 2 stay as they
            // were.
            Toast.makeText(this.activity,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each track becomes one Button built in code, with no layout to inflate.
     */
    private final class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<AudioItem> tracks;

        BoardAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Button button = new Button(parent.getContext());
            button.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(button) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The bound position is captured and later used as play's PendingIntent request code.
            final AudioItem item = tracks.get(position);
            Button button = (Button) holder.itemView;
            button.setText(item.title);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play(item, position);
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}

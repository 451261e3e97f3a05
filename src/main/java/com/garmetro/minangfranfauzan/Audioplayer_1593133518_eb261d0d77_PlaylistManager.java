/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. One current playlist lives in a static field shared by all three
 * actions. A load fills it, an expand rebuilds it from string-array resources and may save it, and
 * a save writes whatever it holds, so expand and save depend on an earlier load or
 * setCurrentPlaylist. Each status change goes through setStatus into both a volatile field and
 * private SharedPreferences, so static helpers such as getStatus answer without a running
 * instance. Cancel intents are acted on in onStartCommand, which flags the loader, the expander
 * and the cancelled field that the worker checks.
 */
package com.garmetro.minangfranfauzan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593133518_eb261d0d77_PlaylistManager extends IntentService {

    /**
     * Spelled out in full, but it equals getActionPrefix() + "action.LOAD", the same pattern the
     * other actions use.
     */
    static final String ACTION_LOAD = "com.garmetro.minangfranfauzan.Audioplayer_1593133518_eb261d0d77.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix()
            + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix()
            + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix()
            + "action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = getActionPrefix()
            + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.garmetro.minangfranfauzan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.garmetro.minangfranfauzan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.garmetro.minangfranfauzan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garmetro.minangfranfauzan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garmetro.minangfranfauzan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garmetro.minangfranfauzan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garmetro.minangfranfauzan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String BUNDLE_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garmetro.minangfranfauzan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garmetro.minangfranfauzan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFERENCES_NAME = "com.garmetro.minangfranfauzan.Audioplayer_1593133518_eb261d0d77.PlaylistManager";
    /**
     * Static, so the playlist is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist, and it outlives onDestroy while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread, and a cancel set on one thread must
     * be seen on the other.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public Audioplayer_1593133518_eb261d0d77_PlaylistManager() {
        super("Audioplayer_1593133518_eb261d0d77_PlaylistManager");
        // Only the in-memory copy starts as UNKNOWN; the preferences keep whatever an earlier
        // instance stored until setStatus overwrites it.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age, whereas a load intent without
     * this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1593133518_eb261d0d77_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read finishes without cancel or error and the file is
     * young enough, otherwise null. The status then says why: STALE, NOT_FOUND, ERROR_LOADING, or
     * still the caller's LOADING when the loader reports a cancel or an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand or onDestroy can mark it CANCELLED while the read is
        // running.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when reading started.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // With the one-day limit of 86,400,000 ms, a file modified two hours earlier
                    // has fileAge 7,200,000 and is FRESH. One modified two days earlier has
                    // 172,800,000, so it is STALE and null is returned. A negative age, from a
                    // timestamp later than now, is also STALE unless the limit is zero or less.
                    long fileAge = now - loader.lastModified;
                    // A max age of zero or less accepts a file of any age
                    if (maxAgeMilliSecs <= 0
                            || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here on the worker thread, before
                        // onHandleIntent sends any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // Caught ahead of its superclass IOException, so a missing file becomes NOT_FOUND
                // without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper and returns UNKNOWN when nothing is stored yet; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if (pref != null && pref.contains(BUNDLE_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(pref.getString(BUNDLE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.garmetro.minangfranfauzan.Audioplayer_1593133518_eb261d0d77.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE act on without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING before anything is
     * written; otherwise the playlist is wrapped in a loader for writing, and success gives SAVED
     * plus a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Held in the field like a reading loader; onDestroy leaves it alone because the status is
        // SAVING, but a cancel in onStartCommand still marks it.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Keeps the in-memory copy used by broadcasts and the persisted copy used by the static
     * queries in step.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus(BUNDLE_STATUS, playlistStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns and any getStatus call after that sees it.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so a receiver can tell which failure happened, for example
     * ERROR_SAVING versus CANCELLED_LOADING; filename and playlist id are added only when
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates re-read the persisted status on every call, so they reflect the latest
     * setStatus of any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; local broadcasts reach only receivers registered in
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not flagged on destroy, so a write in progress is not marked
        // cancelled; a pending or running read is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent always sets 0 instead.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // onStartCommand sets cancelled and also flags the loader and expander, so any of
                // the three marks this load cancelled. It is then reported as CANCELLED_LOADING
                // even if a playlist was read.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load and before the
                            // broadcast, so receivers calling getCurrentPlaylist already see it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported an error.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist left by an earlier load or setCurrentPlaylist.
                Playlist playlist = Audioplayer_1593133518_eb261d0d77_PlaylistManager.currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;
                // The four extras name string-array resources; an absent one reads as 0. Their
                // contents become tracks of a new playlist that keeps the old id, title,
                // description, artwork, author and category.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string disables saving; a null filename with the flag set reaches
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so a cancel in onStartCommand or onDestroy can
                            // stop it during the build.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descr = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.addTracks(files, titles, descr, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // onStartCommand cancels the expander whenever it sets cancelled, so this check
                // catches cancels that arrive while tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        // The status changes and AudioService is notified before currentPlaylist
                        // is swapped and the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving uses the expand intent's filename, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while an earlier
        // intent may still be in onHandleIntent on the worker, so a running task can see these
        // flags. The cancel intent still goes to super and is queued, but onHandleIntent does
        // nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}

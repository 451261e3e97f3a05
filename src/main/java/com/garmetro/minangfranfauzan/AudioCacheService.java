/*
 * Keeps an in-memory map of cached audio items for the current cache file and runs their downloads
 * through the FileDownloader service, reporting each change as a local broadcast. Cache files are
 * read and written by AudioCacheLoader and AudioCacheSaver, and the service matches their reply
 * broadcasts against loadingFilename and savingFilename. Maps are shared with those services
 * through the static registry, keyed by cache filename. A foreground notification stays up while
 * activeDownloadCount is above zero, and the cache is saved when the last download ends. Downloads
 * for a cache file that is not loaded are handed to AudioCacheUpdater, whose replies the updater
 * receiver handles.
 */
package com.garmetro.minangfranfauzan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Background service that manages the audio cache maps and
//   the downloads of the cached audio files.
public class AudioCacheService extends Service implements AudioCacheApi {

    // Number of times the foreground notification was started
    //   for downloads that have not finished yet.
    private int activeDownloadCount;
    // This status listener forwards all status change messages to the
    //   client AND to a broadcast message.
    private AudioCacheApi.StatusListener broadcastListener;

    // The cache for the current filename.
    private AudioCacheMap cacheMap;
    // The local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // Listener for when files are deleted.
    private AudioCacheMap.DeleteListener deleteListener;

     /**
      * Handles the FileDownloader status broadcasts; it is registered in onCreate and unregistered
      * in onDestroy.
      */
     private FileDownloaderReceiver downloaderReceiver;

    // Filename loaded into memory.
    private String currentFilename = "";
    // Filename currently being loaded.
    private String loadingFilename;
    /**
     * Handles the AudioCacheLoader replies, including the replies to merge requests made by
     * mergeCacheFile.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    // Filename currently being saved.
    private String savingFilename;
    // Receiver for our save and load messages.
    private AudioCacheSaverReceiver saverReceiver;

    // Timestamps to determine if the current cache has changed.
    private long lastChangeTime;
    // Timestamps to determine if the current cache has changed.
    private long lastSaveTime;
    // The manager for our notifications.
    private NotificationManager notificationManager;
    // The first time this builder is used, it's instantiated.
    //   After that, it's used to continually update the
    //     notification.
    private NotificationCompat.Builder notificationBuilder;
    // Keeps track of all the files that we're downloading.
    private Set<String> pendingDownloads;
    // This filename will be loaded next, after the
    //   current file has been saved.
    private String nextFilename = "";
    // Optional listener that also receives the status changes.
    private AudioCacheApi.StatusListener externalListener;
    // Cache-sizer members
    private static final int CACHE_SIZE = 1024;

    /**
     * Static, so registered maps stay reachable through getCache across service instances in the
     * same process. It is created on the first registerCache call, so getCache returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * An empty or null filename is ignored. A null map removes the entry instead, because
     * ConcurrentHashMap rejects null values and put(key, null) would throw.
     */
    public static void registerCache(String audioCacheFilename, AudioCacheMap cacheMap)
    {
        if(audioCacheFilename != null && audioCacheFilename.length() > 0){
            if(cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(audioCacheFilename, cacheMap);
                } else {
                    cacheRegistry.remove(audioCacheFilename);
                }
            }
        }
    }
    /**
     * Returns null for an empty filename, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String audioCacheFilename)
    {
        AudioCacheMap ret = null;
        if(audioCacheFilename != null && audioCacheFilename.length() > 0){
            if(cacheRegistry != null) {
                ret = cacheRegistry.get(audioCacheFilename);
            }
        }
        return ret;
    }

    /**
     * Stores true under "notfound_" plus the filename in the "AudioCacheService" preferences.
     * These are the same literals as AUDIO_CACHE_PREFS and PREF_FILE_NOT_FOUND_PREFIX, which
     * mergeCacheFile reads to skip files that are already known to be missing.
     */
    private static void markNotFound(Context context, String audioCacheFilename)
    {
        if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFilename, true);
                    // apply() writes to disk in the background, but the in-memory preference value
                    // is visible to the next getBoolean at once.
                    editor.apply();
                }
            }
        }
    }

    // Size given to every new cache map.
    static int getCacheSize()
    {
        return CACHE_SIZE;
    }

    // Called when a client binds to this service.
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this instance, so clients can call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true to this method ensures that the onRebind()
        //   method is called the next time a client binds to
        //   this service.
        return true;
    }

    /**
     * Sets up the shared objects in order. The broadcast manager and the two listeners must exist
     * before the cache map is built, because the map takes deleteListener and broadcastListener
     * and the receivers use all three. Each receiver is registered only when its field is still
     * null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The service is being created

            // Get the broadcast manager.
            broadcastManager = LocalBroadcastManager.getInstance(this);

            // Get the system notification manager.
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Set up our notification channel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // In API 26 and later, we have to create a notification channel first.
                final String channelName = getString(R.string.audio_manager_notification_channel);
                // The "audio_cache" id must match the channel id passed to the builder in
                // getNotificationBuilder, or the notification has no channel on API 26 and later.
                // Low importance means no sound.
                final NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
                // VISIBILITY_SECRET keeps the download notification off the lock screen.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            // The callback for files being deleted.
            deleteListener = new AudioCacheMap.DeleteListener()
            {
                // Turns the map's delete result into either a DELETED broadcast or an ERROR
                // broadcast whose message includes the path.
                @Override
                public void onFileDeleted(String key, String path, boolean isDeleted) {
                    if(isDeleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

            // A broadcast listener for our cache map.
            // The cache map triggers this listener which triggers
            //   this service to send a local broadcast.
            broadcastListener = new AudioCacheApi.StatusListener() {
                // Every item change sets lastChangeTime, which makes hasUnsavedChanges true until
                // the next SAVED reply. The change then goes out as a STATUS_CHANGE broadcast and,
                // when set, to externalListener.
                @Override
                public void onStatusChanged(String key, CacheItem.CacheItemState cacheItemState) {
                    // Update the fact that we just updated the cache.
                    lastChangeTime = System.currentTimeMillis();

                    final Intent intent = new Intent();
                    intent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The state is sent as its enum name, so a receiver can turn it back into the
                    // constant with CacheItem.CacheItemState.valueOf.
                    intent.putExtra("com.garmetro.minangfranfauzan.extra.STATUS", cacheItemState.name());
                    intent.putExtra("com.garmetro.minangfranfauzan.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, cacheItemState);
                    }
                }
            };

            // A new map is built only when there is none or the field holds the
            // AudioCacheMap.EMPTY sentinel, so an existing map is kept.
            if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
                cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
            }
            // Attaching the listener here routes every later state change of the active map
            // through the STATUS_CHANGE broadcast.
            cacheMap.statusListener = broadcastListener;

            if(downloaderReceiver == null) {
                // Setup the broadcast receiver for receiving messages from the
                // FileDownloader queue.
                IntentFilter filter = new IntentFilter("com.garmetro.minangfranfauzan.FileDownloader.broadcast.DOWNLOADED");
                // Five FileDownloader actions are handled, and FileDownloaderReceiver branches on
                // each of them by name.
                filter.addAction("com.garmetro.minangfranfauzan.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.garmetro.minangfranfauzan.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.garmetro.minangfranfauzan.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.garmetro.minangfranfauzan.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    broadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }

            if(saverReceiver == null) {
                // Listen for when the saves are complete so that
                //   we can load the next item, if necessary.
                IntentFilter filter = new IntentFilter("com.garmetro.minangfranfauzan.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    broadcastManager.registerReceiver(saverReceiver, filter);
                    // Starts at the empty string instead of null, so "nothing being saved" is one
                    // consistent value in the equals checks of the saver receiver and startSaver.
                    savingFilename = "";
                }
            }

            if(loaderReceiver == null) {
                // Listen for when the loader comes back or errors
                IntentFilter filter = new IntentFilter("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    broadcastManager.registerReceiver(loaderReceiver, filter);
                    // Same as savingFilename: the empty string means no load is in progress.
                    loadingFilename = "";
                }
            }

            // AudioCacheUpdater writes downloads into cache files that are not loaded, and its
            // replies settle the pending-download count for those items.
            if(updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    broadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }

    }

    /**
     * Built once and reused, so each progress update changes one notification instead of stacking
     * new ones. The builder uses the "audio_cache" channel, and setOngoing stops the user from
     * swiping it away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Re-use the same builder for all notifications.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            ).setContentTitle(
                    getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(
                            android.R.drawable.stat_sys_download
                    ).setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Runs in the context of the main thread.
    @Override
    public void onDestroy() {
        // The service is terminating and being destroyed

        if(downloaderReceiver != null) {
            // The receivers are removed first so that no late broadcast changes fields while the
            // map is being detached below. Because saverReceiver is already gone, the SAVED reply
            // to the saveIfChanged call below is not received by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename and loadingFilename go back to the empty "idle" value along with
            // their receivers.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save anything that needs to be saved.
        saveIfChanged();

        // The map can stay in the static registry after the service is gone. Clearing its
        // listeners stops it from calling back into this destroyed instance or its broadcast
        // manager.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Dropping the field makes the delegating methods fall back to their defaults if they are
        // called after destruction.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // The app is low on memory.
        // This method runs in the context of the main thread.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Called for every startService() request.
    // This method runs in the context of the main thread.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY: if the process is killed, the system does not restart the service just
        // to deliver a null intent.
        int ret = START_NOT_STICKY;

            // Another client has called this service.
                String action = intent.getAction();
                // Requests are dispatched by action string. getAction() is used without a null
                // check, so every start intent must carry an action.
                if(action.equals("com.garmetro.minangfranfauzan.AudioCache.action.START"))
                {
                    // This is our default action.
                    // It just starts the service.
                }
                else if(action.equals("com.garmetro.minangfranfauzan.AudioCache.action.SAVE_CACHE"))
                {
                    // Save the cache.
                    String audioCacheFilename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                    // When no FILENAME extra is given, the loaded file is saved. If both are
                    // empty, startSaver ignores the request.
                    if((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                        audioCacheFilename = currentFilename;
                    }

                    // If it hasn't changed since it was loaded into memory
                    //   then we don't need to save it again.
                    if(!intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.ONLY_IF_CHANGED", false) ||
                            hasUnsavedChanges())
                    {
                        // Without ONLY_IF_CHANGED the save always runs. With it, the save runs
                        // only when a change is newer than the last SAVED reply.
                        saveCache(audioCacheFilename);
                    }
                }
                else if(action.equals("com.garmetro.minangfranfauzan.AudioCache.action.LOAD_CACHE"))
                {
                    // Load the cache.
                    String audioCacheFilename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                    if((audioCacheFilename == null || audioCacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                        audioCacheFilename = currentFilename;
                    }
                    // startLoader does nothing for an empty name, or for a name whose load is
                    // already in progress.
                    startLoader(audioCacheFilename);
                }
                else if(action.equals("com.garmetro.minangfranfauzan.AudioCache.action.SET_ITEM"))
                {
                    // Nothing is done for this action.
                }
                else if(action.equals("com.garmetro.minangfranfauzan.AudioCache.action.DOWNLOAD"))
                {
                    // Accept a message to download a file from
                    //   some user-specified resource.
                    download(
                        intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI"),
                        intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY_INTENT")
                    );
                }
                else if(action.equals("com.garmetro.minangfranfauzan.AudioCache.action.DELETE"))
                {
                    // The FROM_URI extra is used as the item key of the active map.
                    deleteCachedFile(
                        intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI")
                    );
                }

        return ret;
    }

    // Receives broadcast messages from the FileDownloader processing queue.
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        /**
         * A broadcast is applied to the active map when it carries the loaded cache filename
         * (fileIsLoaded) or when the map already holds the item's key. The action checks are
         * separate ifs, but each tests a different action, so only one branch runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.AUDIO_CACHE_FILENAME");
            // For example, with currentFilename "songs" a broadcast whose AUDIO_CACHE_FILENAME is
            // "songs" gives true, while a missing extra or "other" gives false.
            boolean fileIsLoaded = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if("com.garmetro.minangfranfauzan.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if(fileIsLoaded || cacheMap.contains(from)) {
                        final String to = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.TO_PATH");
                        cacheMap.setState(from, CacheItem.CacheItemState.DOWNLOADING);
                        // Also records downloads started outside download() as pending. ArraySet
                        // ignores duplicates, so a URL that download() already added stays a
                        // single entry.
                        addPendingDownload(from);

                        final Intent newIntent = new Intent();
                        newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FROM_URI", from);
                        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.TO_PATH", to);
                        // Sent again under the AudioCache action, so clients need to listen only
                        // to this service and not to FileDownloader.
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if(fileIsLoaded || cacheMap.contains(from)) {
                        // Cache this item.
                        final String to = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.TO_PATH");
                        // The item is flagged as downloaded first and then given the DOWNLOADED
                        // state.
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setState(from, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY", false)) {
                            final PendingIntent playIntent = intent.getParcelableExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    // A CanceledException from the play intent is swallowed, so a
                                    // play intent that is no longer valid does not stop the
                                    // bookkeeping below.
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Has to be read before the URL is removed from pendingDownloads, because
                        // isPending would return false afterwards.
                        boolean doDownloaderTasks = fileIsLoaded || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPending then short-circuits,
                                // and addPendingDownload creates a new set when one is needed.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        if (doDownloaderTasks) {
                            // Balances the increment in startForegroundNotification. For example,
                            // two downloads give a count of 2. The first completion leaves 1 and
                            // the notification stays. The second completion reaches 0, so the
                            // cache is saved and stopForeground(true) also removes the
                            // notification.
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                // Clamping at zero keeps a surplus completion from driving the
                                // count negative, which would otherwise delay the next
                                // stopForeground.
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // This check does not depend on the branch above. When the map holds the key
                    // but the broadcast names a different cache file, both branches run, and the
                    // other cache file is also updated.
                    if(!fileIsLoaded)
                    {
                        // The downloaded item is not for the loaded cache file.
                        // So, set its status in the other audio cache.
                        final String to = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.TO_PATH");

                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                to != null && !to.isEmpty())
                        {
                            Intent newIntent = new Intent("com.garmetro.minangfranfauzan.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, before the updater-specific KEY and PATH
                                // extras are added.
                                newIntent.putExtras(intent.getExtras());
                            }
                            newIntent.putExtra("com.garmetro.minangfranfauzan.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            newIntent.putExtra("com.garmetro.minangfranfauzan.extra.KEY", from);
                            newIntent.putExtra("com.garmetro.minangfranfauzan.extra.PATH", to);
                            // On API 26 and later, a service started with startForegroundService
                            // has to call startForeground soon after it starts, or the system
                            // stops it.
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }

            }

            if("com.garmetro.minangfranfauzan.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fileIsLoaded || cacheMap.contains(from)) {
                        // Show the download progress with the file name.
                        final long progress = intent.getLongExtra("com.garmetro.minangfranfauzan.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.garmetro.minangfranfauzan.extra.TOTAL_BYTES", 0);
                        final String to = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.TO_PATH");
                        // The header is the file name after the last '/' or, when there is none,
                        // after the last '\\'. For example "/data/cache/song.mp3" gives
                        // "song.mp3", and a bare "song.mp3" stays as it is.
                        String header = "";
                        if (to != null) {
                            header = to;
                            int pos = header.lastIndexOf('/');
                            if (pos < 0) {
                                pos = header.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                header = header.substring(pos + 1);
                            }
                        }

                        final android.app.Notification notification = getNotificationBuilder()
                                .setContentText(header)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // The item state is updated only for items this service handles, as in the
                    // other branches.
                    if (fileIsLoaded || cacheMap.contains(from)) {
                        cacheMap.setState(from, CacheItem.CacheItemState.CANCELLED);
                    }

                    // The count is decremented only for downloads that this instance counted, that
                    // is pending ones or ones of the loaded file. A cancel for an unrelated cache
                    // file leaves the foreground notification alone.
                    if (fileIsLoaded || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fileIsLoaded || cacheMap.contains(from)) {
                        cacheMap.setState(from, CacheItem.CacheItemState.ERROR);
                        // A non-empty ERROR_MESSAGE is sent with the item key. Otherwise the
                        // generic error with an empty FILE extra is sent.
                        String errMessage = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.ERROR_MESSAGE");
                        if(errMessage != null && errMessage.length() > 0) {
                            broadcastErrorMessage(from, errMessage);
                        } else {
                            broadcastError();
                        }
                    }

                    if (fileIsLoaded || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // A receiver to catch the response from the cache saver.
    //  After saving the cache, we trigger the
    //   cache load if necessary.
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Only replies whose FILENAME equals savingFilename count, so replies to superseded saves
         * are ignored. Each of the three outcomes clears savingFilename and then loads
         * nextFilename if one is queued.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.garmetro.minangfranfauzan.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Update the fact that we just saved the cache.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                    // Cleared before the queued load starts, so a later save of the same file is
                    // not skipped by the equals check in startSaver.
                    savingFilename = "";

                    // Do we also need to load a new file?
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        // startLoader also clears nextFilename when it matches, and the next line
                        // clears it in every case.
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save does not update lastSaveTime, so hasUnsavedChanges stays
                    // true and the next saveIfChanged writes the file again.
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so the unsaved changes are
                    // still reported.
                    broadcastError();
                    savingFilename = "";

                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Same preference file name and key prefix as the literals in markNotFound.
     */
    private static final String AUDIO_CACHE_PREFS = "AudioCacheService";
    private static final String PREF_FILE_NOT_FOUND_PREFIX = "notfound_";
    // A receiver to catch the response from the cache loader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * A LOADED reply with MERGE_AND_DELETE comes from a mergeCacheFile request. A plain LOADED
         * reply is applied only when it names the current file. FILE_NOT_FOUND and ERROR replies
         * for merge requests never reach the user as errors.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    if(intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.MERGE_AND_DELETE", false))
                    {
                        // Merging the loaded file into itself is skipped.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Merge the current cache into the loaded one,
                            //   make it the active cache and delete its file.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = broadcastListener;
                                if (newCache != cacheMap && cacheMap != null) {
                                    // The current items are merged into the loaded map, and the
                                    // loaded map then becomes the active one.
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                // Re-registers the merged map under the current filename, so
                                // getCache for the active file now returns the merged map.
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is kept.
                                File audioCacheFile = getFileStreamPath(filename);
                                String fileToDelete = audioCacheFile.getAbsolutePath();
                                if (audioCacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean isSuccess) {
                                        }
                                    });
                                    // The file is deleted in the background, and the result is
                                    // ignored.
                                    task.execute(fileToDelete);
                                }
                                // Once the file has been merged, it is marked not found, so
                                // mergeCacheFile will not ask for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // Removes the merged file's entry, so getCache no longer
                                        // returns a map for a file that has been deleted.
                                        cacheRegistry.remove(filename);
                                    }
                                }

                                // Update the fact that we just updated the cache.
                                lastChangeTime = System.currentTimeMillis();
                                // lastChangeTime was just set, so the merged result counts as
                                // unsaved and is written by the next saveIfChanged.
                                broadcastLoaded(filename);
                                // The return skips the remaining checks, which test other actions
                                // and would not match anyway.
                                return;
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With keep set to true, the map registered under the name becomes active
                        // with the listeners reattached. Its items are merged only when it is a
                        // different object from the current map. If no map is registered under the
                        // name, a new map holding the current items is created and another load is
                        // started.
                        setCurrentFilename(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }

                        // Update the fact that we just updated the cache.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFilename is cleared only on this path.
                        loadingFilename = "";
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                // Only a cancel for the load in progress is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                if(intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.MERGE_AND_DELETE", false))
                {
                    // For a merge, a missing file is only recorded, so that mergeCacheFile stops
                    // asking for it. No error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.FILENAME");
                // A loader error during a merge is dropped silently. For a normal load it is
                // reported only when it matches loadingFilename.
                if(!intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // A receiver to catch the response from the cache updater,
    //   which marks downloads of caches that are not loaded.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Mirrors the end of a download for items that belong to a cache file that is not loaded.
         * The active map is not touched here; only the pending set, the download count and the
         * client broadcasts are updated.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.KEY");
                if (from != null && from.length() > 0) {
                    final String to = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.PATH");

                    if (intent.getBooleanExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY", false)) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY_INTENT");
                        if(playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before removal, for the same reason as in FileDownloaderReceiver.
                    boolean doDownloaderTasks = isPending(from);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from, to);

                    if (doDownloaderTasks) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.KEY");
                if(from != null && from.length() > 0) {
                    // The count is decremented only for a URL this instance still tracks as
                    // pending, so a repeated or unrelated reply cannot end the foreground state
                    // early.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.garmetro.minangfranfauzan.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String from = intent.getStringExtra("com.garmetro.minangfranfauzan.extra.KEY");
                if(from != null && from.length() > 0) {
                    // Same bookkeeping as CANCELLED: no error broadcast is sent, and the count
                    // drops only for a pending URL.
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Saves the current cache file, then switches to the
    //   given cache filename.
    public final void switchCacheFile(String newFilename)
    {
        // newFilename must not be null, because length() is called on it. An empty name does
        // nothing.
        if(newFilename.length() > 0)
        {
            if(cacheMap != null) {
                // Asking for the file that is already loaded changes nothing.
                if (newFilename.equals(currentFilename)) {
                    // The current file is already loaded
                    return;
                }

                // When a file is loaded, its map is registered and a save is started, and then the
                // new file replaces it without merging. The save runs in the background and is not
                // waited for. When no file is loaded, the items gathered so far are kept and
                // carried into the new file.
                if (currentFilename != null && currentFilename.length() > 0) {
                    // There is a file already loaded, so save it first.
                    registerCache(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    setCurrentFilename(newFilename, true);
                    return;
                }
            }

            // Also reached when there is no map at all, in which case there is nothing to save or
            // keep.
            setCurrentFilename(newFilename, false);
        }
    }

    // Asks the loader to merge the given cache file into the
    //   current cache and delete it, unless the file was
    //   already found to be missing.
    public final void mergeCacheFile(String audioCacheFilename) {
        // audioCacheFilename must not be null. A file that is marked not found, or the file that
        // is loaded, is skipped, so each merge request goes out at most once per missing file.
        if (audioCacheFilename.length() > 0) {
            boolean markedNotFound = false;
            if (audioCacheFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    markedNotFound = prefs.getBoolean(PREF_FILE_NOT_FOUND_PREFIX + audioCacheFilename, false);
                }
            }
            if (!markedNotFound && !audioCacheFilename.equals(currentFilename)) {
                Intent newIntent = new Intent(this, AudioCacheLoader.class);
                newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", audioCacheFilename);
                newIntent.putExtra("com.garmetro.minangfranfauzan.extra.MERGE_AND_DELETE", true);
                // Started as a normal service. The reply carries MERGE_AND_DELETE and is handled
                // by the merge branch of AudioCacheLoaderReceiver.
                startService(newIntent);
            }
        }
    }

    /**
     * This and the following setters forward to the active map and do nothing when no map exists,
     * for example after onDestroy.
     */
    public final void setPosition(String key, int position)
    {
        if(cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    public final void setPosition(String key, int position, CacheItem.CacheItemState state)
    {
        if(cacheMap != null) {
            cacheMap.setPosition(key, position, state);
        }
    }

    public final void setState(String key, CacheItem.CacheItemState state)
    {
        if(cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if(cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Downloads with no overwrite, no autoplay and no play intent.
     */
    public final boolean download(String url)
    {
        return download(url, false, false, null);
    }
    /**
     * Returns true when the URL is already pending, is already cached on disk, or has just been
     * queued. Returns false when there is no map, the URL is empty, or
     * ConnectivityUtil.isConnected() returns false.
     */
    public final boolean download(String sourceUrl, boolean overwrite, boolean autoplay, PendingIntent playFileIntent)
    {
        boolean ret = false;

        // Checked before the null checks. isPending(null) is false, so a null URL reaches the
        // check below and returns false.
        if(isPending(sourceUrl)) {
            // We are currently downloading this file
            // Since this method will return true, there is nothing more to be done
            return true;
        }

        if(cacheMap != null && sourceUrl != null && sourceUrl.length() > 0) {

            // When overwrite is true the check is skipped. A downloaded flag whose file is missing
            // from disk falls through and downloads the file again.
            if(!overwrite && cacheMap.isDownloaded(sourceUrl)) {
                // The download is already done.
                String toPath = cacheMap.getPath(sourceUrl);
                File dest = new File(toPath);
                if (dest.exists()) {
                    cacheMap.setState(sourceUrl, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(sourceUrl, toPath);
                    return true;
                }
            }

                if(ConnectivityUtil.isConnected()) {
                    // Set the appropriate cache item state to queued
                    cacheMap.setState(sourceUrl, CacheItem.CacheItemState.QUEUED);

                    // Set the cache path each time before we enqueue a download.
                    {
                        // Creates the cache folder if needed. The result of mkdirs is ignored,
                        // since it is also false when the folder already exists.
                        File folder = new File(cacheMap.getFolder());
                        folder.mkdirs();
                        // A path is created and stored each time the item is queued, so TO_PATH is
                        // read back from the map below.
                        String toPath = cacheMap.createPath(sourceUrl);

                        cacheMap.setPath(sourceUrl, toPath);
                    }

                    // Hand the download to the FileDownloader.
                    final Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.FROM_URI", sourceUrl);
                    final String toPath = cacheMap.getPath(sourceUrl);
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.TO_PATH", toPath);
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY", autoplay);
                    // Tagging the request with the loaded cache filename lets the receivers tell,
                    // through fileIsLoaded, whether a reply belongs to the active map.
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playFileIntent != null) {
                        downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.AUTOPLAY_INTENT", playFileIntent);
                    }
                    // Always false. The overwrite parameter only decides whether the cache check
                    // above is skipped.
                    downloadIntent.putExtra("com.garmetro.minangfranfauzan.extra.OVERWRITE", false);
                    final ArrayList<String> invalidContentTypes = new ArrayList<String>();
                    // HTML is listed as unacceptable, so a page returned instead of audio is
                    // rejected.
                    invalidContentTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.garmetro.minangfranfauzan.extra.UNACCEPTABLE_MIME_TYPES", invalidContentTypes);
                    // Show the foreground download notification.
                    startForegroundNotification(
                            getNotificationBuilder().setContentText("").build());
                    startService(downloadIntent);
                    // Added after the request is sent. The DOWNLOADING broadcast adds the same URL
                    // again without effect.
                    addPendingDownload(sourceUrl);

                    ret = true;
                }
        }

        return ret;
    }

    // returns the name of the root directory of the cache folder.
    public final String getCacheFolder()
    {
        // Returns the empty string when no map is active.
        return cacheMap != null? cacheMap.getFolder(): "";
    }


    /**
     * Created on first use, because the receivers set the field to null whenever the set empties.
     */
    private void addPendingDownload(String from)
    {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isPending(String sourceUrl)
    {
        return pendingDownloads != null && sourceUrl != null && pendingDownloads.contains(sourceUrl);
    }

    // Asks the FileDownloader to cancel a queued or running download.
    public final void cancelDownload(String sourceUrl)
    {
        // A cancel is sent only for QUEUED or DOWNLOADING items. Cleanup happens later, when
        // FileDownloader broadcasts CANCELLED.
        if(cacheMap != null && sourceUrl != null && sourceUrl.length() > 0) {
            CacheItem.CacheItemState state = cacheMap.getState(sourceUrl);
            if(state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.garmetro.minangfranfauzan.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.garmetro.minangfranfauzan.extra.FROM_URI", sourceUrl);
                cancelIntent.putExtra("com.garmetro.minangfranfauzan.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the loaded cache filename, like the download request, so the CANCELLED
                // reply matches fileIsLoaded.
                cancelIntent.putExtra("com.garmetro.minangfranfauzan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    // Removes the downloaded file of the given item
    //   of the loaded cache.
    public final boolean deleteCachedFile(final String sourceUrl)
    {
        // Returns true once the request is accepted, even though the file is deleted in the
        // background. The outcome arrives later as a DELETED or ERROR broadcast. Connectivity and
        // the downloaded flag are both required.
        boolean ret = false;
        if(cacheMap != null && sourceUrl != null && sourceUrl.length() > 0
                && ConnectivityUtil.isConnected() && cacheMap.isDownloaded(sourceUrl)) {

            final String toPath = cacheMap.getPath(sourceUrl);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    // Delete the file from disk before marking it deleted in the cache.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean isSuccess) {
                            // Only a successful delete clears the downloaded flag. On failure the
                            // item stays marked as downloaded.
                            if (isSuccess) {
                                // The item was removed from the file system.
                                cacheMap.setDownloaded(sourceUrl, false);
                                cacheMap.setState(sourceUrl, CacheItem.CacheItemState.READY);

                                broadcastDeleted(sourceUrl, toPath);

                            } else {
                                // The file was not removed from the file system so don't
                                //   remove the file from the audio cache.
                                broadcastErrorMessage(sourceUrl, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });

                    task.execute(toPath);
                } else {
                    // If the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(sourceUrl, false);
                    cacheMap.setState(sourceUrl, CacheItem.CacheItemState.READY);
                }
            }
            ret = true;
        }
        else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is active.
     */
    public final CacheItem getItem(String key)
    {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key)
    {
        if(cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key)
    {
        if(cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    /**
     * Like getFileName below, this returns the empty string instead of null when no map is active.
     */
    public final String getPath(String key)
    {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key)
    {
        if(cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    // Send the given cache map to the background for writing.
    private void startSaver(String audioCacheFilename, AudioCacheMap cacheMap)
    {
        // Registering the map first makes getCache(audioCacheFilename) return it. A save of a file
        // already being saved is skipped. Starting a save of a different file overwrites
        // savingFilename, so the reply to the earlier save is then ignored.
        if(audioCacheFilename != null && audioCacheFilename.length() > 0
                && cacheMap != null) {
            if (!audioCacheFilename.equals(savingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(audioCacheFilename, cacheMap);
                intent.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", audioCacheFilename);
                savingFilename = audioCacheFilename;
                // Started as a foreground service, with the same API 26 requirement as the updater
                // request above.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Setting loadingFilename before starting the loader means a reply that arrives at once
     * already matches. A request for the file that is loading is dropped. If the file was queued
     * as nextFilename, the queue is cleared so it is not loaded twice.
     */
    final void startLoader(String audioCacheFilename){
        if(audioCacheFilename != null && audioCacheFilename.length() > 0) {
            if(!audioCacheFilename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", audioCacheFilename);
                loadingFilename = audioCacheFilename;
                startService(intent);
                if(audioCacheFilename.equals(nextFilename)){
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Each call adds one to the count, even when the notification is already showing. The same id
     * means only one notification is shown.
     */
    private void startForegroundNotification(android.app.Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The filename parameter also receives item keys, for example from download errors and failed
     * deletes.
     */
    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        // Broadcast an error.
        final Intent newIntent = new Intent();
        newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.ERROR_MESSAGE", errorMessage);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FILE", filename);
        broadcastManager.sendBroadcast(newIntent);
    }
    /**
     * Sent when no message or item is known. FILE is the empty string, not missing, so receivers
     * always find the extra.
     */
    final void broadcastError()
    {
        // Broadcast a generic error.
        final Intent newIntent = new Intent();
        newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FILE", "");
        broadcastManager.sendBroadcast(newIntent);
    }
    final void broadcastDownloaded(String key, String path)
    {
        // Broadcast a finished download.
        final Intent newIntent = new Intent();
        newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.DOWNLOADED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FROM_URI", key);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(newIntent);
    }
    final void broadcastDeleted(String from, String to)
    {
        // Broadcast a deleted file.
        final Intent newIntent = new Intent();
        newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.DELETED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FROM_URI", from);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(newIntent);
    }
    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String from, String to)
    {
        // Broadcast that the file is already cached.
        final Intent newIntent = new Intent();
        newIntent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.ALREADY_IN_CACHE");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.FROM_URI", from);
        newIntent.putExtra("com.garmetro.minangfranfauzan.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(newIntent);
    }
    final void broadcastLoaded(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction("com.garmetro.minangfranfauzan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garmetro.minangfranfauzan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, like the other three receivers.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private void setCurrentFilename(String newFilename, boolean keepExistingCacheItems)
    {
        // getCache returns null for an empty name, which leads to a new map. startLoader then
        // ignores the empty name.
        AudioCacheMap newCache = getCache(newFilename);
        // When the file is not in memory yet, a new map (empty, or with the kept items) is
        // registered under its name right away and the loader fills it. The current filename
        // switches at once, before the load finishes.
        if(newCache == null) {
            // Not in memory yet: start with an empty cache, or with the kept items, and load the
            // file.
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(CACHE_SIZE, deleteListener);
            if(keepExistingCacheItems && oldCache != null) {
                // Only in the new-map branch are the old items carried over, when keep is set.
                cacheMap.mergeFrom(oldCache);
            }
            // The listener is attached before the map is registered, so every change made after
            // registration is broadcast.
            cacheMap.statusListener = broadcastListener;
            registerCache(newFilename, cacheMap);
            startLoader(newFilename);
        } else {
            // Replace the active cache
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastListener;
            // Merging is skipped when the registered map is already the active one, so a map is
            // never merged into itself.
            if(keepExistingCacheItems && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }

        // Set in both branches. A new map's file may still be loading at this point.
        currentFilename = newFilename;
    }

    private void saveCache(String filename)
    {
        // Saves the active map under the given name, whatever name is currently loaded.
        startSaver(filename, cacheMap);
    }
    private void saveIfChanged()
    {
        if(hasUnsavedChanges()) {
            // An empty currentFilename makes startSaver ignore the request.
            startSaver(currentFilename, cacheMap);
        }
    }
    private boolean hasUnsavedChanges()
    {
        // Both values are System.currentTimeMillis() stamps. For example, a change at 1000 after a
        // save at 900 gives true, and a SAVED reply at 1200 makes it false. Equal stamps count as
        // saved.
        return lastChangeTime > lastSaveTime;
    }
}

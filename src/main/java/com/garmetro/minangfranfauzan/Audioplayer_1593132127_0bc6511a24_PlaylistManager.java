/*
 * Each intent runs on the IntentService worker thread. ACTION_LOAD reads a file with
 * Playlist.PlaylistLoader. ACTION_EXPAND adds tracks from string-array resources to the shared
 * playlist with Playlist.PlaylistExpander. ACTION_SAVE writes the shared playlist. Every status
 * change goes through setStatus, which keeps it in a volatile field and in private shared
 * preferences, so the static helpers can query it from other components. The static sharedPlaylist
 * links the steps: a successful load or expansion replaces it, and expand and save read it, so a
 * load must succeed first. ACTION_CANCEL is handled in onStartCommand on the main thread, which
 * flags the service and the current loader or expander.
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

// Loads, expands and saves playlists in the background and reports the outcome
// through local broadcasts. The current status is also kept in the shared preferences.

public class Audioplayer_1593132127_0bc6511a24_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate; every result and error broadcast goes through it, so it is local to this
	 * app's process.
	 */
	private LocalBroadcastManager broadcastManager;	
	
	// Prefix of the action and broadcast names of this service
	public static String getPackagePrefix() {
		// Only the action and broadcast names use this prefix; the EXTRA_ keys use a different
		// literal prefix, so receivers should use the constants rather than rebuild the strings.
		return "com.garmetro.minangfranfauzan.Audioplayer_1593132127_0bc6511a24"+".PlaylistManager.";
	}
	/**
	 * Static, so it outlives each service instance and survives between intents; read by the
	 * expand and save actions and replaced after a successful load or expansion.
	 */
	private static Playlist sharedPlaylist;
	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	/**
	 * EXPANDING counts as busy both here and in isBusySaving, because an expansion can end with a
	 * save.
	 */
	static final boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static final boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static final boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN when the STATUS key is absent; writeStatus stores status.name(), which
	 * valueOf maps back to the constant.
	 */
	static final PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.garmetro.minangfranfauzan.Audioplayer_1593132127_0bc6511a24.PlaylistManager",MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * commit blocks until the write finishes, which is acceptable because setStatus is only called
	 * from the worker-thread path in onHandleIntent.
	 */
	private void writeStatus(String identifier,PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.garmetro.minangfranfauzan.Audioplayer_1593132127_0bc6511a24.PlaylistManager",MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(identifier,status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Volatile because onDestroy reads it on the main thread; it is also sent as EXTRA_STATUS in
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS",status);
	}
	public static final String ACTION_LOAD
				= getPackagePrefix()+"action.LOAD";
	public static final String ACTION_EXPAND
				= getPackagePrefix()+"action.EXPAND";
	public static final String ACTION_CANCEL
				= getPackagePrefix()+"action.CANCEL";

	public static final String ACTION_SAVE
				= getPackagePrefix()+"action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED
				= getPackagePrefix()+"broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED
				= getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";



	public static final String BROADCAST_PLAYLIST_EXPANDED
				= getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED
				= getPackagePrefix()+"broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR
				= getPackagePrefix()+"broadcast.ERROR";


	public static final String EXTRA_STATUS				= "com.garmetro.minangfranfauzan.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME			= "com.garmetro.minangfranfauzan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 	= "com.garmetro.minangfranfauzan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garmetro.minangfranfauzan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TITLES_RES_ID    	= "com.garmetro.minangfranfauzan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garmetro.minangfranfauzan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILES_RES_ID = "com.garmetro.minangfranfauzan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID  = "com.garmetro.minangfranfauzan.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garmetro.minangfranfauzan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Set by onStartCommand on the main thread and read on the worker thread; nothing in this
	 * class clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;  // INITIALIZED PER CALL TO loadPlaylist and savePlaylist
	private volatile Playlist.PlaylistExpander expander; // INITIALIZED PER EXPANSION

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this extra
	 * gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context,String fileName) {
		Intent intent = new Intent(Audioplayer_1593132127_0bc6511a24_PlaylistManager.ACTION_LOAD,null,context,Audioplayer_1593132127_0bc6511a24_PlaylistManager.class);
		intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_FILENAME,fileName);
		intent.putExtra(Audioplayer_1593132127_0bc6511a24_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	public Audioplayer_1593132127_0bc6511a24_PlaylistManager() {
		super("Audioplayer_1593132127_0bc6511a24_PlaylistManager");
	}

	// Returns null if the playlist could not be loaded or is older than maxAgeInMilliseconds (when positive)
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		// Stored in the field so that a cancel or onDestroy on the main thread can mark this
		// loader cancelled while read is still running.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus failedStatus;
			try {
				// Taken before the read, so the age is measured from the request time, not from
				// when the read finished.
				long requestTime = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = requestTime - loader.lastModified;
					// Example: a file modified two hours ago has an age of 7,200,000 ms, which is
					// below a one-day limit of 86,400,000 ms, so it is accepted; a modification
					// time in the future gives a negative age and is also treated as STALE.
					if (maxAgeInMilliseconds > 0L && (age < 0L || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// If the read was cancelled or reported an error without throwing, null is
					// returned and the status is left as LOADING.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failedStatus);
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty fileName, and a failed write all end at ERROR_SAVING with
	 * an error broadcast; only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel arriving during the write reaches this loader;
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS carries the current status field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loaders are left running while saving so that destroying the service does not cancel a
		// write already in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService handles one intent at a time on a single worker thread, so the loader and
	 * expander fields always refer to the job in progress or the last one.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		String action;
		String fileName;
		String playlistID;
		Playlist loadedPlaylist;
		Playlist expandedPlaylist;
		int fileListResID;
		int titlesListResID;
		int descriptionsListResID;
		int trackTypesListResID;
		long maxAgeInMilliseconds;
		boolean savePlaylistAfterExpanding;
		if (workIntent != null) {
			action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING); // For the sake of clarity
				fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a one-day limit applies.
				maxAgeInMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAgeInMilliseconds); // (PlaylistStatus initialized by loadPlaylist)
					// Cancellation wins over a successful read. The expander check also sees an
					// expander left cancelled by an earlier expansion in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						// Finished loading successfully
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getSharedPlaylist get the new playlist.
							setSharedPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					else {
						// EXTRA_STATUS tells receivers why the load failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader reported an error without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					// Reached when the file name is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist held in sharedPlaylist, not on a file, so it
				// depends on an earlier successful load.
				loadedPlaylist = getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlistID = loadedPlaylist.id;

					// All four array IDs must be supplied: each is passed to getStringArray, and
					// the default 0 is not a valid resource ID.
					fileListResID = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesListResID = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsListResID = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesListResID = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = workIntent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns the save off, but a null name does not; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					savePlaylistAfterExpanding = !"".equals(fileName) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the loaded id and title, and the lines
							// below copy the description, artwork, author and category onto it
							// before the tracks are added.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,loadedPlaylist.title);  // Initializing the expander per this expansion operation
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileListResID);
								String[] titles       = resources.getStringArray(titlesListResID);
								String[] descriptions = resources.getStringArray(descriptionsListResID);
								String[] trackTypes = resources.getStringArray(trackTypesListResID);
								expander.description = loadedPlaylist.description;
								expander.artwork = loadedPlaylist.artwork;
								expander.author = loadedPlaylist.author;
								expander.category = loadedPlaylist.category;
								expandedPlaylist = expander.addTracks(fileNames,titles,descriptions,trackTypes).build();
							} else expandedPlaylist = null;
						} else expandedPlaylist = null;
					} else expandedPlaylist = null;
					// Checked after build, so a cancel that arrives during expansion discards the
					// result even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
						return;
					}
					if (expandedPlaylist != null) {
						// Finished expanding successfully
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared playlist is replaced and before
						// the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same job after the EXPANDED broadcast, so receivers
						// get that broadcast before the SAVED or error broadcast.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist,fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				} else { // loadedPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING); // For the sake of clarity
				fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist currently holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(getSharedPlaylist(),fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would only see the cancel after the current job ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start ID stops the service regardless of queued intents. The
			// cancel intent is still passed to super, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

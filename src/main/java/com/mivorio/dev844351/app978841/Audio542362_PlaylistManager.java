/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. Each step is recorded as a PlaylistStatus in private SharedPreferences, so
 * other components can check progress through the static is... helpers. Outcomes go out as local
 * broadcasts. Load reads a PlaylistFile and accepts it only if it is fresh enough, then makes it
 * the static current playlist. Expand and save both act on that shared playlist, so they depend on
 * an earlier successful load or a call to setCurrentPlaylist. Cancel requests take the main-thread
 * path through onStartCommand and flag the file or builder in use by the worker.
 */
package com.mivorio.dev844351.app978841;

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

public class Audio542362_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, and getPrefix exposes it to
	 * receivers. The extra keys are separate literal strings that are not derived from it.
	 */
	private static final String PREFIX = "com.mivorio.dev844351.app978841.Audio542362.PlaylistManager.";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Name of the preferences file where setStatus stores the status under the key "STATUS" and
	 * readStatus reads it back.
	 */
	private static final String STATUS_PREFERENCES = "com.mivorio.dev844351.app978841.Audio542362.PlaylistManager";
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, so once a cancel arrives, any later load handled by the
	 * same instance ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored enum name
	 * back into a constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other helpers, this reads the persisted status rather than the instance field, so
	 * it works without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio542362_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted
		// whatever its timestamp.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}
	
	public Audio542362_PlaylistManager() {
		super("Audio542362_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load that is pending or running is cancelled here, but a write is not, because status
		// is SAVING while savePlaylist runs.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for the
				// file and builder.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the work starts, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still reported as cancelled if a cancel arrived meanwhile.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending, so a receiver that calls getCurrentPlaylist sees the
						// new playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion starts from the shared playlist; if it is null, nothing has been
				// loaded and the else branch reports ERROR_EXPANDING with no id.
				Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// Each resource id falls back to 0 when the extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save. A null filename still reads the flag, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : 
							false;
							
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
							
					if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// this builder while expand runs.
							builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The source playlist's metadata is copied so the expanded result
								// keeps its title, description, artist and image.
								builder.title = playlistToExpand.title;
								builder.description = playlistToExpand.description;
								builder.artist = playlistToExpand.artist;
								builder.imageUrl = playlistToExpand.imageUrl;
								
								result = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder wins over any result it may still have produced.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, and the shared playlist is then replaced by
						// the expanded one before the broadcast.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread, so the final stored status
						// becomes SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file is fresh. Example: with the default max age of
	 * 86,400,000 ms, a timestamp 90,000,000 ms before now gives STALE and null. A timestamp in the
	 * future gives a negative age, which is also STALE unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field so a cancel can set its cancel mode while load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the file reports cancellation or an error, the status stays LOADING and null
				// is returned; the caller then detects the cancel itself.
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					final long age = now - playlistFile.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Every failure path falls through to ERROR_SAVING and an error broadcast. Only a successful
	 * write returns early, after SAVED and the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * The field is the copy placed in broadcasts, while the persisted copy serves the static is...
	 * helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(STATUS_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes synchronously, so the new status is stored before any broadcast
        		// that follows.
        		editor.commit();
        	}
        }
	}
	
	/**
	 * The current status is always included; the filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}

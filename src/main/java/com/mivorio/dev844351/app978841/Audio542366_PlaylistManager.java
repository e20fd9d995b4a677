/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status string kept in shared
 * preferences. onStartCommand sees each intent on the main thread first, so a CANCEL request can
 * flag the work in progress before its own turn in the queue comes. A loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE requests read, so those requests depend on
 * an earlier LOAD, EXPAND or setCurrentPlaylist. Other components poll the stored status through
 * the static read helpers.
 */
package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 	Expands and loads playlists on a background thread
 */
public class Audio542366_PlaylistManager extends IntentService {
	/**
	 * These tasks are kept in fields rather than locals so that onStartCommand and onDestroy, on
	 * the main thread, can cancel whatever the worker thread is running; volatile makes those
	 * writes visible across threads.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the value that updateStatus last stored; broadcastError sends its name, so it must
	 * be updated before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and not reset anywhere in this class, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio542366_PlaylistManager() {
		super("Audio542366_PlaylistManager");
	}

	/**
	 * Shared by every caller and service instance: a successful LOAD or EXPAND replaces it, and
	 * EXPAND and SAVE take their input from it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any tasks before exiting
		// don't do this if we're in the middle of saving
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if(builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would see it only
			// after the current request finishes; the intent is still passed to super, so it is
			// queued anyway.
			if(Action.CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if(builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// task still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * load, expand or save a playlist
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				// Without this extra, a file older than 1000*60*60*24 = 86,400,000 ms (one day)
				// counts as stale; createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a cancel can arrive from the main thread at
					// any moment; a cancelled load reports ERROR instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistFile != null && (playlistFile.isCancelled())) || (builder != null && builder.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast goes out, so
							// receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Extra.FILENAME, filename);
							broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// send a broadcast that the playlist wasn't loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(Extra.STATUS, status.name());
						broadcastIntent.putExtra(Extra.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename fails without touching storage.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Action.EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so the rest of this branch works on one playlist
				// even if setCurrentPlaylist runs during the expansion.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(playlistToExpand != null) {
					// Each of the four array resource ids must be supplied by the caller; the
					// default is 0.
					final int filesId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(Extra.FILENAME);
					// A null filename passes the empty-string test here, but savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if(playlistToExpand != null) {
						final Resources res = getResources();
						if(res != null) {
							// Stored in the field so that a CANCEL or onDestroy can stop the
							// expansion while expand() is running.
							builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (builder != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);

								builder.url = playlistToExpand.url;
								builder.path = playlistToExpand.path;
								builder.dirPath = playlistToExpand.dirPath;
								// The builder starts from the current playlist's url, paths and
								// items before the resource arrays are applied.
								builder.items = playlistToExpand.items;
								expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build is never
					// published even if build() returned a playlist.
					if (builder != null && builder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread after the broadcast, so the
						// status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}

				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action.SAVE.equals(action)) {
				// SAVE always writes currentPlaylist; if there is no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				// saves the current playlist
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(Extra.FILENAME);
				savePlaylist(playlist, filename);
			} else if (Action.CANCEL.equals(action)) {
				// The cancel was already handled in onStartCommand; this only drains the queued
				// intent.
				return;
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads without cancellation or error and is fresh
	 * enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left at LOADING after a cancel or error flag.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			// The time is taken before reading, so the file's age doesn't include the time spent
			// loading it.
			final long loadAttemptTime = System.currentTimeMillis();
			try {
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasError()) {
					playlist = null;
				} else {
					final long fileAge = loadAttemptTime - playlistFile.timestamp;
					// For example, with a limit of 86,400,000 and a file stamped 90,000,000 ms
					// before the attempt, fileAge exceeds the limit and the file is STALE; a
					// negative age (a timestamp in the future) is also stale, and a limit of 0 or
					// less skips the check.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this write task, which the SAVING status
			// keeps from being cancelled.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns early so that the error reporting below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the persisted copy in step; other components read only the persisted
	 * copy, through readStatus.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(Pref.STATUS, newStatus);
	}

	private void writeStatus(String name, PlaylistStatus newStatus) {
		// The preferences file is named by the action prefix, the same name readStatus uses;
		// commit() writes synchronously, so the status is stored before the next step runs.
		final SharedPreferences pref = getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if(pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if(editor != null) {
				editor.putString(name, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
		if(pref != null && pref.contains(Pref.STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(Pref.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so the LOAD action is delivered to this service.
		final Intent intent = new Intent(Action.LOAD, null, context, Audio542366_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, filename);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);// always load from file regardless of its age
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must check whether
	 * they are present; the STATUS extra gives the kind of failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Broadcast.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extra.STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(Extra.FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static class Broadcast {
		/**
		 * Actions become the action prefix plus "broadcast." plus the name, e.g.
		 * com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.broadcast.ERROR.
		 */
		private static final String prefix = Audio542366_PlaylistManager.getActionPrefix() + "broadcast.";
		public static final String PLAYLIST_LOADED = prefix + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = prefix + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = prefix + "PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = prefix + "PLAYLIST_SAVED";
		public static final String ERROR = prefix + "ERROR";
	}

	public static class Action {
		public static final String prefix = Audio542366_PlaylistManager.getActionPrefix() + "action.";
		public static final String LOAD = prefix + "LOAD";
		public static final String SAVE = prefix + "SAVE";
		public static final String EXPAND = prefix + "EXPAND";
		// stop loading or stop expanding
		public static final String CANCEL = prefix + "CANCEL";
	}

	public static class Extra {
		/**
		 * This prefix lacks the "Audio542366." segment that getActionPrefix has, so extras and
		 * actions use different namespaces.
		 */
		public static final String prefix = "com.mivorio.dev844351.app978841.PlaylistManager.extra.";
		public static final String STATUS = prefix + "STATUS";
		// in millisecs
		public static final String MAX_AGE_MILLISECS = prefix + "MAX_AGE_MILLISECS";
		public static final String FILENAME = prefix + "FILENAME";
		public static final String PLAYLIST_ID = prefix + "PLAYLIST_ID";

		/**
		 * Ids of string-array resources that EXPAND reads as the files, titles, descriptions and
		 * track types.
		 */
		public static final String FILES_RES_ID = prefix + "FILES_RES_ID";
		public static final String TITLES_RES_ID = prefix + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = prefix + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = prefix + "TRACK_TYPES_RES_ID";
		// after the playlist is expanded, immediately save it
		public static final String SAVE_AFTER_EXPANDING = prefix + "SAVE_AFTER_EXPANDING";

	}

	public static class Pref {
		/**
		 * Key of the status entry in the preferences file named by getActionPrefix.
		 */
		public static final String STATUS = "STATUS";
	}

	/**
	 * Also used by the static initializers of Broadcast and Action and as the preferences file
	 * name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev844351.app978841.Audio542366.PlaylistManager.";
	}

}

/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file and
 * checking its age, expanding the current playlist from four string-array resources and optionally
 * saving it, and saving the current playlist. onHandleIntent chooses the job from the intent
 * action, reports each outcome as a local broadcast, and persists the latest PlaylistStatus in
 * private shared preferences, where readStatus and the is... helpers read it. The static
 * currentPlaylist is shared across service instances; EXPAND and SAVE read it, and a successful
 * load or expansion replaces it. Cancel intents are handled on the main thread in onStartCommand,
 * which sets a volatile flag and cancels the loader and expander so a running job sees it.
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

public class Audio542345_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with ACTION_BASE, which getActionPrefix exposes; the
	 * extras use a separate prefix.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev844351.app978841.Audio542345.PlaylistManager.";
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so a playlist loaded by one service instance is still available to EXPAND or SAVE in
	 * a later one.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread; savePlaylist also reuses loader as the
	 * writer.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true, so it stays set for the rest of this service instance and later
	 * queued LOAD or EXPAND intents report cancellation.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	public Audio542345_PlaylistManager()
	{
		super("Audio542345_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING)
		{
			// The expander below is cancelled whatever the status, so an expansion never outlives
			// the service.
			if (loader != null &&
					(loader.isPending() || loader.isRunning()))
			{
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel reaches a job that
		// onHandleIntent is already running.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent ignores it because it matches
		// none of its actions.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel, through the flag, the loader or the expander, reports
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver calling getCurrentPlaylist
								// sees the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported an error
							// without throwing.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);							
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// A missing extra leaves 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException, and nothing here catches
					// it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it, so the
					// expansion succeeds and ERROR_SAVING is broadcast afterwards.
					boolean saveAfterExpanding =
						!"".equals(saveFilename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrived before building starts returns here without touching
					// the resources.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id, title and
							// metadata, and build returns a new expanded playlist.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.artist = playlist.artist;
								expander.imageUrl = playlist.imageUrl;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expanded = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expansion takes precedence over any result the builder
					// returned.
					if (expander != null &&
							expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then currentPlaylist is replaced before
							// the broadcast, so receivers read the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding)
							{
								// The save runs on the same worker thread after the broadcast,
								// moving status to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expanded, saveFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or error and is young enough;
	 * otherwise it returns null with the reason in status. With the one-day default of 86,400,000
	 * ms, a file stamped two days ago has an age of 172,800,000 and becomes STALE, and a timestamp
	 * in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError())
				{
					// A non-positive maximum age accepts a saved playlist of any age
					long age = currentDate - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Replacing loader with the writer lets onStartCommand cancel it, while onDestroy leaves it
	 * alone because status is SAVING. Every path that does not reach the write, including null or
	 * empty input, ends in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null &&
				filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field and the stored preference are written together, so other components calling
	 * readStatus follow each step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}
	
	private void putStatusPref(String key, PlaylistStatus newStatus)
	{
		// Must use the same preferences name and key as readStatus; commit writes synchronously on
		// the worker thread.
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev844351.app978841.Audio542345.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Returns UNKNOWN until a status has been written; a stored name that is no longer a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev844351.app978841.Audio542345.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null)
		{
			final String key = "STATUS";
			if (prefs.contains(key))
			{
				status =
					PlaylistStatus.valueOf(
						prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These read the stored status, so a value written mid-job, such as LOADING, keeps answering
	 * true until the next setStatus call.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio542345_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * The status extra carries the reason; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
}

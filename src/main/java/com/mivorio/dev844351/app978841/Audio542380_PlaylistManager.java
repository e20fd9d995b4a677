/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name stored in private shared
 * preferences. A load reads a playlist file, rejects it as STALE when it is older than the
 * requested age, and on success publishes it as the static current playlist. Expand rebuilds that
 * current playlist from four string-array resources and can chain a save; save writes the current
 * playlist to a named file. Cancel requests are caught in onStartCommand on the main thread,
 * before queuing, so they can flag work already running on the worker. Other components poll
 * progress through the static status helpers, which read the same preference file that setStatus
 * writes.
 */
package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542380_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT added, so receivers
     * must register with that manager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Equals getActionPrefix() without its trailing dot; putStatusPreference and getStatus must
     * both use this name to share one preference file.
     */
    private static final String SHARED_PREFERENCES_FILENAME = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and by the static accessors; load and expand replace it, and save
     * reads it. Unlike the instance fields below, it is not volatile.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Nothing here clears this flag, so once it is set, later load and expand requests handled by
     * this instance report cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Audio542380_PlaylistManager() {
        super("Audio542380_PlaylistManager");
    }

    /**
     * For static access to the playlist being managed.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio542380_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * For static access to the playlist being managed.
     */
    static Playlist getCurrentPlaylist() {
        return Audio542380_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel saving the playlist?  No, let that one run.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Only a mode flag is set; this method does not wait for the loader to stop.
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        // Cancel the expanding...
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can reach work
            // already running on the worker; onHandleIntent later receives the same intent and
            // does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is passed on so the base class queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load Action.
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before any work starts, so isLoadingOrExpanding reports
                // LOADING to other components while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a value of 0 or less turns the staleness
                // check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a cancelled load reports CANCELLED_LOADING
                    // even when a playlist came back.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast loaded event.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio542380_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast not-loaded event.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING; a loader error that throws nothing leaves it at LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expand Action.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expand action expands the current playlist.
                final Playlist currentPlaylist = Audio542380_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // Parameters.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save; a null one still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request was handled stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new builder replaces any earlier one, so onStartCommand and
                            // onDestroy cancel this expansion rather than a previous one.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] playlistFiles = resources.getStringArray(filesResId);
                                final String[] playlistTitles = resources.getStringArray(titlesResId);
                                final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                // Expansion settings come from the current playlist, not from the
                                // intent, so an expand keeps the options of the loaded file.
                                playlistExpander.maxAgeMillis = currentPlaylist.maxAgeMillis;
                                playlistExpander.expandFlags = currentPlaylist.expandFlags;
                                playlistExpander.expandMode = currentPlaylist.expandMode;
                                playlistExpander.expandOptions = currentPlaylist.expandOptions;

                                expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                    // The builder may be cancelled from the main thread during expand; that
                    // outcome takes precedence over a returned playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast is sent and before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast expanded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio542380_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);

                            // Save?
                            if (saveAfterExpanding) {
                                // Runs synchronously on this worker thread, so the save finishes
                                // before the next queued intent, and the status moves from
                                // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Expand needs a playlist from an earlier load or from setCurrentPlaylist;
                    // without one, the error broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Save Action.
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current when this intent is handled, which can differ
                // from the one current when it was sent if a load or expand was queued ahead of
                // it.
                final Playlist playlist = Audio542380_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            // Cancel Action: handled in onStartCommand.
            else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns null on cancellation, loader error, staleness, a missing file or an IOException, and
     * leaves the reason in status; only a fresh load returns a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        // Loads the playlist file from disk.  Loading can be cancelled
        //  by the onDestroy method or by an ACTION_CANCEL intent.

        // If the file has expired then set the STALE status and return null.

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    // Do nothing; was cancelled.
                }
                else {
                    // Check for stale playlist.
                    final long age = now - playlistLoader.timestamp;
                    // Example: maxAge of one day (86,400,000 ms) and a file stamped 25 hours
                    // earlier give an age of 90,000,000, so STALE; a timestamp in the future gives
                    // a negative age and is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Leave it but set a status.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING with an error broadcast;
     * success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change goes to both the field and preferences; broadcastError reads the field,
     * so callers set the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPreference(PREF_STATUS, status);
    }

    private void putStatusPreference(final String name, final PlaylistStatus status) {
        final SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // usually follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that any instance stored last, or UNKNOWN when none is stored; a stored
     * name that no longer matches a constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio542380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means loadPlaylist accepts the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status name, and adds the filename and playlist id only when they are
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this prefix, so receivers can match on it;
     * the EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.";
    }
}

package com.mivorio.dev844351.app978841;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542383_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev844351.app978841.Audio542383.PlaylistManager";

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev844351.app978841.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev844351.app978841.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev844351.app978841.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist is shared by every instance and by static callers. Loading and
     * expanding replace it, and saving reads it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio542383_PlaylistManager() {
        super("Audio542383_PlaylistManager");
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

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress loading or saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }

        // Cancel any in-progress expansion of URIs
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        // Perform the default onDestroy
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // Check if called with a cancel request
        if (intent != null) {
            action = intent.getAction();
            // A cancel request is handled here, on the main thread, because onHandleIntent runs
            // queued intents one at a time on a worker thread and would only see this one after
            // the current job finished. The intent is still passed on below, so it also reaches
            // onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                // Set cancellation flag
                cancelled = true;

                // If loading or saving, cancel its progress
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }

                // If expanding, cancel its progress
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Tell the service to kill itself
                stopSelf();
            }
        }

        // Call the default handler
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Load the playlist from the file
                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000L * 60L * 60L * 24L);

                // Bail if no file name was given
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The status is set before the error broadcast, since the broadcast reports
                    // the status field.
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadFile(filename, maxAgeMilliSeconds);

                // Bail if we've been cancelled
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If loaded, then got a playlist
                if (playlist != null) {
                    // Send a broadcast to notify any listeners
                    sendLoadedBroadcast(playlist, filename);
                } else {
                    // Send a broadcast to notify any listeners
                    sendNotLoadedBroadcast(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Get the playlist to expand from our current
                // instance
                Playlist playlistToExpand = currentPlaylist;

                // Bail if there is no playlist to expand
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get its ID
                String playlistId = playlistToExpand.id;

                // Get the resource IDs from the passed Intent
                int urisResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // A missing extra gives resource ID 0.
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the name of the file to save it to afterwards
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns off saving here. A null filename still passes this
                // test, and savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Report if we've been cancelled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    // Proceed only if have a handle to the
                    // resources object
                    Resources res = getResources();
                    if (res != null) {
                        // Create the playlist builder
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                        // Proceed only if the builder worked
                        if (playlistBuilder != null) {
                            // Create arrays of all the resources
                            String[] urisArray = res.getStringArray(urisResId);
                            String[] titlesArray = res.getStringArray(titlesResId);
                            String[] descrsArray = res.getStringArray(descrsResId);
                            String[] trackTypesArray = res.getStringArray(trackTypesResId);

                            // Let the builder expand the URIs and set
                            // all the details for it to return a playlist
                            playlistBuilder.files = playlistToExpand.files;
                            playlistBuilder.descriptions = playlistToExpand.descriptions;
                            playlistBuilder.titles = playlistToExpand.titles;
                            playlistBuilder.trackTypes = playlistToExpand.trackTypes;
                            playlist = playlistBuilder
                                    .expand(urisArray, titlesArray, descrsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }

                // Bail if we've been cancelled
                if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Use the expanded playlist if there is one
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // And send a broadcast letting listeners
                        // know that the playlist was expanded
                        sendExpandedBroadcast(playlist);
                    }

                    // Save after expanding, if so instructed
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save action always writes the current shared playlist. If there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadFile(String filename, long maxAgeMilliSeconds) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;

        // Construct the file manager for the right file
        if (playlistFile != null) {
            try {
                // Get the current time in milli-seconds
                final long timeNow = System.currentTimeMillis();

                // Load the playlist file
                playlistFile.load(this, filename);

                // Bail if we've been cancelled or error
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    // When loading is cancelled or fails, null is returned and the status set by
                    // the loader call stays as it is.
                    return playlist;
                }

                // Get the length of time elapsed since the file was
                // written and the current time
                long timeElapsed = (timeNow - playlistFile.timestamp);

                // Check whether the file is too old
                // We check both that the elapsed time is positive
                // to ensure the file wasn't written in the future
                // by mistake, and also that it is within the
                // threshold for too old a file
                if (maxAgeMilliSeconds <= 0L || (timeElapsed >= 0L && timeElapsed <= maxAgeMilliSeconds)) {
                    // Read the playlist
                    playlist = playlistFile.toPlaylist(this);
                    // The status becomes FRESH only after the read returns. An IOException thrown
                    // by toPlaylist sets ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return the playlist object
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Validate what came in
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);

                // Update status to saved
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast announcing that the
                // playlist has been saved
                broadcastSaved(filename);

                // All done, so return
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Something has gone wrong, so report it
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in the field and in shared preferences, so the static helpers below
     * can read it without a service instance.
     */
    private void setStatus(PlaylistStatus currentStatus) {
        status = currentStatus;
        saveStatus(KEY_STATUS, currentStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // Get a handle to the preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Get the editor
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Save the status name as a string
                prefsEditor.putString(key, value.name());

                // Commit the change
                prefsEditor.commit();
            }
        }
    }

    /**
     * The result is UNKNOWN when no status has ever been saved.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        // Get a handle to the preferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Check if a value for the key exists
            if (prefs.contains(KEY_STATUS)) {
                // If it does, return it
                value = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // These helpers read the saved status, so they reflect the last step the service recorded,
        // even if the service has since stopped.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542383_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero or less turns off the age check in loadFile, so this intent loads the
        // file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        // Bail if there is no playlist
        if (playlist == null) {
            return;
        }

        // Set the playlist as the current one
        currentPlaylist = playlist;

        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell why loading did not happen from this status, such as STALE or
        // NOT_FOUND.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        // Bail
        if (playlist == null) {
            return;
        }

        // Set the playlist as the current one
        currentPlaylist = playlist;

        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set just before this call goes into the error broadcast, so receivers can
        // tell a cancel from a failure.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * All action and broadcast names are built from this prefix, and the static constants call it
     * when the class is initialised.
     */
    public static String getPrefix() {
        return "com.mivorio.dev844351.app978841.Audio542383." + "PlaylistManager.";
    }
}

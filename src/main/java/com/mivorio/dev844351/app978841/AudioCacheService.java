/*
 * Runs an Android service that keeps one in-memory audio cache map at a time for a named cache
 * file, and drives separate downloader, saver, loader and updater services whose local broadcasts
 * it receives and re-broadcasts as AudioCache events. Requests arrive either as onStartCommand
 * actions or as direct calls through the LocalBinder returned by onBind. enqueueDownload enters
 * the foreground and raises activeDownloads, and every finish path in the receivers lowers it
 * again through onDownloadFinished, which saves the map and leaves the foreground at zero. Maps
 * are exchanged with the other services through the static cacheMaps keyed by file name:
 * startSaver publishes the map before starting a save, while selectCache and mergeAndDelete adopt
 * maps found there. savingFile and loadingFile filter the broadcasts that belong to the save or
 * load this service is waiting on, and names whose merge load found no file are remembered in
 * SharedPreferences.
 */
package com.mivorio.dev844351.app978841;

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

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM reach empty branches there and cause
     * no work.
     */
    public static final String ACTION_START = "com.mivorio.dev844351.app978841.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev844351.app978841.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev844351.app978841.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev844351.app978841.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev844351.app978841.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev844351.app978841.AudioCache.action.DELETE";
    /**
     * Extra keys read from incoming intents and copied onto the intents sent to the downloader,
     * saver, loader and updater services.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev844351.app978841.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev844351.app978841.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev844351.app978841.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev844351.app978841.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev844351.app978841.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev844351.app978841.extra.ONLY_IF_CHANGED";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so they are delivered only to
     * receivers registered in this app's process.
     */
    final static String BROADCAST_DOWNLOADED = "com.mivorio.dev844351.app978841.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev844351.app978841.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_LOADED = "com.mivorio.dev844351.app978841.AudioCache.broadcast.LOADED";
    final static String BROADCAST_CANCELLED = "com.mivorio.dev844351.app978841.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_DELETED = "com.mivorio.dev844351.app978841.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app978841.AudioCache.broadcast.ERROR";
    /**
     * Set to System.currentTimeMillis() on each download and cancel request sent to the
     * downloader.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev844351.app978841.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev844351.app978841.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app978841.extra.ERROR_MESSAGE";
    /**
     * Set by mergeCache on the loader intent and read back from loader broadcasts to tell a merge
     * load apart from a plain load.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev844351.app978841.extra.MERGE_AND_DELETE";
    /**
     * Size argument passed to every AudioCacheMap this service creates; getDefaultCacheSize
     * exposes it to the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Keys whose download has started and whose finish event has not yet been handled. Created
     * lazily by addPending and set back to null by removePending once it is empty, so null means
     * none.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of download requests holding the foreground notification; it is raised in
     * startDownloadForeground and lowered in onDownloadFinished.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Delete listener attached to every map this service creates or adopts; it turns map-reported
     * deletions into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener;
    /**
     * External status listener that itemListener forwards to when it is non-null.
     */
    private StatusListener listener;
    /**
     * needsSave compares these two times. lastUsedTime moves on item status changes and on loads,
     * and lastSavedTime moves on a SAVED broadcast for savingFile. Both start at 0, so no save is
     * needed until something is used.
     */
    private long lastUsedTime;
    private long lastSavedTime;
    /**
     * Name of the file whose save or load result the service is waiting for, or "" when there is
     * none. Saver and loader broadcasts carrying other names are ignored.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * The map all item calls act on; currentFileName is the name it is published and saved under,
     * and "" means no file has been chosen yet.
     */
    private AudioCacheMap currentCache;
    private String currentFileName;
    /**
     * Name to load once the running save ends; the saver receiver starts a load for it when it is
     * non-empty.
     */
    private String queuedFileName;
    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it.
     */
    LocalBroadcastManager broadcastManager;
    private StatusListener itemListener;
    /**
     * Shared by all instances because it is static. The ConcurrentHashMap is created lazily by
     * putCache, so it stays null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Built once and reused, so content text and progress set by one caller stay on it until
     * another caller changes them.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * The map created here has its delete listener but no status listener until onCreate attaches
     * itemListener.
     */
    public AudioCacheService() {
        super();
        this.currentFileName = "";
        // Reports the outcome of a file deletion performed by the map: on success a DELETED
        // broadcast with key and path, otherwise an ERROR broadcast carrying the formatted
        // message.
        this.mapListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onFileDeleted(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                    return;
                }
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        };
        this.queuedFileName = "";
        this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.mapListener);
        // Every status change marks the cache as used, so needsSave turns true until the next
        // save. It then broadcasts STATUS_CHANGE with the state's enum name and the key, and
        // forwards the change to listener.
        this.itemListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                lastUsedTime = System.currentTimeMillis();
                Intent i = new Intent();
                i.setAction("com.mivorio.dev844351.app978841.AudioCache.broadcast.STATUS_CHANGE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev844351.app978841.extra.STATUS", state.name());
                i.putExtra("com.mivorio.dev844351.app978841.extra.FILE", key);
                broadcastManager.sendBroadcast(i);
                if (listener != null) {
                    listener.onStatusChanged(key, state);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver registers or any broadcast is sent, because all of those
        // use broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The "audio_cache" id must match the one
        // used in getNotificationBuilder, and low importance without badge, lights or vibration
        // keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioManagerNotificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),

                    NotificationManager.IMPORTANCE_LOW);
            audioManagerNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioManagerNotificationChannel.setShowBadge(false);
            audioManagerNotificationChannel.enableLights(false);
            audioManagerNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioManagerNotificationChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY instance with a fresh map, so that
        // writes do not land on the shared empty instance.
        if (currentCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        } else if (currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }

        // The map from the constructor has no status listener until this point; without it, status
        // changes would not be broadcast or mark the cache as used.
        currentCache.statusListener = itemListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so a second onCreate on the same instance does not register it
        // twice.
        if (downloaderReceiver == null) {
            // Listens for five FileDownloader events; the senders must add CATEGORY_DEFAULT for
            // the filter to match.
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app978841.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev844351.app978841.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev844351.app978841.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev844351.app978841.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app978841.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is being awaited yet, so savingFile starts out empty and the first SAVED
                // broadcast for any name is ignored.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load awaited, so loader CANCELLED and error results are ignored
                // until startLoader sets a name.
                loadingFile = "";
            }
        }

        // Receives results of AudioCacheUpdater, which startUpdater starts for downloads that
        // belonged to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A downloader event is handled when its AUDIO_CACHE_FILENAME equals currentFileName or,
     * failing that, when currentCache holds its key. For example, a download requested while "a"
     * was current and finishing after a switch to "b" is handled only if b's map contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            if (filename != null && filename.equals(currentFileName)) {
                isCurrentCache = true;
            }

            // Marks the item DOWNLOADING and records it as pending, which has no effect when
            // enqueueDownload already added it, then re-broadcasts the event with source and
            // target path.
            if ("com.mivorio.dev844351.app978841.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || currentCache.hasItem(key)) {
                        String downloadLocation = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev844351.app978841.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FROM_URI, key);
                        i.putExtra(EXTRA_TO_PATH, downloadLocation);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.mivorio.dev844351.app978841.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    boolean finished;
                    if (isCurrentCache || currentCache.hasItem(key)) {
                        String downloadLocation = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the state changes, so status listeners woken by
                        // setState already see the item flagged.
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        // The autoplay intent is sent before the DOWNLOADED broadcast. A cancelled
                        // PendingIntent is ignored and the download is still reported.
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // If cannot send the intent, then just carry on
                                }
                            }
                        }
                        // Computed before removePending, because isPending is false afterwards. A
                        // key that was never pending for another file, or has already finished,
                        // yields false, so the counter is not lowered twice for one download.
                        finished = (isCurrentCache) || (isPending(key));
                        removePending(key);
                        broadcastDownloaded(key, downloadLocation);
                        if (finished) {
                            onDownloadFinished();
                        }
                    }
                    // For a download tagged with another cache file, the result goes to
                    // AudioCacheUpdater with file name, key and path. This also happens when
                    // currentCache held the key and was updated just above.
                    if (!isCurrentCache) {
                        String downloadPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, key, downloadPath, intent);
                    }
                }
            }

            if ("com.mivorio.dev844351.app978841.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || currentCache.hasItem(key)) {
                        // Missing extras default to 0, which gives setProgress a maximum of 0. For
                        // example, 512000 of 1024000 bytes shows a half-filled bar.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev844351.app978841.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev844351.app978841.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = "";
                        if (toPath != null) {
                            displayName = fileNameOf(toPath);
                        }

                        // The builder is shared with enqueueDownload, and the same notification id
                        // used by startForeground is reused, so this replaces the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The item is marked CANCELLED, but the counter is lowered only for the current file
            // or a pending key, so a cancel for an untracked download does not end someone else's
            // foreground slot.
            if ("com.mivorio.dev844351.app978841.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || currentCache.hasItem(key)) {
                        currentCache.setState(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
            }

            // Marks the item as ERROR and reports it with the downloader's own message when one is
            // supplied.
            if ("com.mivorio.dev844351.app978841.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentCache || currentCache.hasItem(key)) {
                        currentCache.setState(key, CacheItem.CacheState.ERROR);
                        String custom = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A custom message from the downloader is sent in the ERROR_MESSAGE extra,
                        // with the key in the FILE extra, where broadcastError sends an empty string.
                        if (custom != null && custom.length() > 0) {
                            broadcastErrorMessage(key, custom);
                        } else
                            broadcastError();
                        // Finishes the slot under the same rule as CANCELLED: only for the current
                        // file or a key still pending.
                        if (isCurrentCache || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for savingFile. Each outcome, SAVED, CANCELLED or ERROR, clears
     * savingFile and then starts any queued load, so a load waiting on the save runs whatever the
     * result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Moving lastSavedTime past lastUsedTime makes needsSave false until the next
                    // status change or load.
                    lastSavedTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev844351.app978841.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    // startLoader itself clears queuedFileName when the names match; the
                    // assignment here also clears it when startLoader skipped because that name
                    // was already loading.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // broadcastError sends an empty FILE extra and no message, so receivers cannot tell
            // which save failed.
            if ("com.mivorio.dev844351.app978841.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Loader broadcasts come from two kinds of request: plain loads started by startLoader, and
     * merge loads started by mergeCache with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // A merge load succeeds only when the name is not the current file and a map
                    // for it is present in cacheMaps. LOADED is re-broadcast only on success, and
                    // loadingFile is left alone because mergeCache never sets it.
                    if(mergeAndDelete) {
                        if(mergeAndDelete(filename)) {
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still current, so a load
                        // finishing after a switch to another file changes nothing here.
                        if (filename.equals(currentFileName)) {
                            // selectCache with merge picks up the map now stored under the name
                            // and merges the in-memory entries gathered while loading, unless that
                            // map is already the current one.
                            selectCache(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            // A cancelled load is reported only for the name being awaited; the current map is
            // kept as it is.
            if ("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // A merge load whose file is missing records the name, so later mergeCache calls for
            // it start no loader. A plain load's missing file is reported as an error.
            if ("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors from merge loads are dropped without a broadcast; only a plain load for
            // loadingFile reports one.
            if ("com.mivorio.dev844351.app978841.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater runs. Each one ends a pending download that the
     * downloader receiver did not finish because the key was not in the current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String downloadPath = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // If cannot send the intent, then just carry on
                            }
                        }
                    }
                    // For example, a DOWNLOADED event for a key in another file and absent from
                    // currentCache leaves the key pending, so its slot is released here. If the
                    // downloader receiver already released it, only the DOWNLOADED broadcast is
                    // sent again.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, downloadPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, downloadPath);
                    }
                }
            }

            // A cancelled or failed update releases the slot of a pending key without any
            // broadcast.
            if ("com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.mivorio.dev844351.app978841.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev844351.app978841.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        removePending(key);
                        onDownloadFinished();
                    }
                }
            }

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves under currentFileName only when an item changed or a load happened after the last
     * successful save.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * The saver intent carries only the file name; the map itself is published in cacheMaps under
     * that name first. A second request for the name already being saved is skipped, and
     * ContextCompat starts the saver as a foreground service on API 26 and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                saverIntent.putExtra(EXTRA_FILENAME, filename);

                savingFile = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * loadingFile is set before the service starts, so loader broadcasts for this name are
     * accepted, and a repeat call for the same name while it is loading is skipped.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(EXTRA_FILENAME, fileName);

                loadingFile = fileName;
                startService(loaderIntent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * A null cache removes the entry for the name; a null or empty name changes nothing.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was published, or when no entry exists for
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Asks the loader to load another cache file so mergeAndDelete can fold it into the current
     * map. The call is skipped for the current file and for names recorded as not found, and
     * filename must not be null because its length is read first.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFileName)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra(EXTRA_FILENAME, filename);
                    loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Publishes and saves the current map under its own name before the service moves to another
     * file.
     */
    private void persistCurrent() {
        putCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * With no published map for the name, a fresh empty map becomes current, is published under
     * the name, and a load is started; the later LOADED broadcast calls back here with merge set.
     * With a published map, that map is adopted after getting this service's listeners, and with
     * merge set the outgoing currentCache is passed to its merge, unless it is the same object.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            currentCache.statusListener = itemListener;
            putCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;

            if(merge) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.merge(currentCache);
                    }
                }
            }

            currentCache = cache;
        }
        // Set in both branches, so the loader receiver's check against currentFileName accepts the
        // load started above.
        currentFileName = filename;
    }

    /**
     * filename must not be null. Switching to the current name does nothing. When a file is
     * already chosen, its map is saved and the new one is selected without merge. When none is
     * chosen, as with currentFileName "", the new map is selected with merge, so entries gathered
     * before any file was chosen are kept. A null currentCache also selects without merge.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    persistCurrent();
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    private boolean needsSave() {
        return lastUsedTime > lastSavedTime;
    }

    /**
     * A null set or a null key both count as not pending.
     */
    final boolean isPending(String key) {
        boolean pending = false;
        if ((pendingDownloads != null) && (key != null)) {
            pending = pendingDownloads.contains(key);
        }
        return pending;
    }

    /**
     * Backed by a set, so recording a key twice, as enqueueDownload and the DOWNLOADING event both
     * do, keeps a single entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Requests a download without overwrite, autoplay or autoplay intent, with the same return
     * value as enqueueDownload.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * The channel id "audio_cache" is the one created in onCreate. The notification is ongoing and
     * alerts only once, so repeated progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when its file is already cached, or when a
     * download was started. It returns false when there is no current map, the URI is null or
     * empty, or NetworkState reports no network.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        boolean handled = false;

        // A duplicate request returns before startDownloadForeground, so it does not raise
        // activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }

        // Foreground is entered before any early exit below; a call that ends up not
        // downloading finishes its slot again at the end.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground(notification);


        if (currentCache != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                boolean doDownload = true;
                // Without overwrite, an item marked downloaded whose file still exists is set to
                // READY and reported as already cached. If the file has vanished from disk, it is
                // downloaded again.
                if(!overwrite) {
                    if (currentCache.isDownloaded(fromUri)) {
                        String toUri = currentCache.getFilePath(fromUri);
                        if (new File(toUri).exists()) {
                            doDownload = false;
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, toUri);
                            handled = true;
                        }
                    }
                }

                if (doDownload) {
                    // With no network, the item state is left unchanged and nothing is started.
                    if (NetworkState.isAvailable()) {
                        String toUri;

                        // The item is QUEUED before its path is generated. The map's name is used
                        // as the directory that must exist for generatePath's target.
                        currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                        new File(currentCache.getName()).mkdirs();
                        toUri = currentCache.generatePath(fromUri);
                        currentCache.setPath(fromUri, toUri);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        // The target is read back from the map after setPath, so the downloader
                        // writes exactly where the cache will look.
                        downloadIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                        downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        downloadIntent.putExtra("com.mivorio.dev844351.app978841.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        if (autoplayPendingIntent != null) {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
                        }
                        // The downloader is always told not to overwrite; the overwrite parameter
                        // only decides whether the cached-copy check above is skipped.
                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                        // Only audio types are accepted, and text/html responses are listed as
                        // unacceptable.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev844351.app978841.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloadIntent);

                        // The key is recorded right after the start, so repeat requests for it
                        // return early at the pending check.
                        addPending(fromUri);
                        handled = true;
                    }
                }
            }
        }

        // For example, with one download running the count is 1; a request for an already cached
        // file raises it to 2 and this call lowers it back to 1, leaving the notification shown.
        if (!isPending(fromUri)) {
            onDownloadFinished();
        }
        return handled;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader with the
     * current file name, and its outcome returns as a CANCELLED broadcast handled by
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null) {
            if ((key != null) && (key.length() > 0)) {
                CacheItem.CacheState state = currentCache.getState(key);
                if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                    final Intent i = new Intent(
                            "com.mivorio.dev844351.app978841.FileDownloader.action.CANCEL",
                            null,
                            this.getApplicationContext(),
                            FileDownloader.class
                    );
                    i.putExtra(EXTRA_FROM_URI, key);
                    i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    i.putExtra("com.mivorio.dev844351.app978841.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(i);
                }
            }
        }
    }

    /**
     * Returns false without deleting when NetworkState reports no network or the item is not
     * downloaded. It returns true for a downloaded item even when its path is empty and nothing is
     * done.
     */
    public final boolean deleteCachedFile(String key) {
        boolean handled = false;
        if (currentCache != null) {
            if ((key != null) && (key.length() > 0)) {
                if (NetworkState.isAvailable()) {
                    if (currentCache.isDownloaded(key)) {
                        // if success, broadcastDeleted(), else broadcastErrorMessage()
                        final String path = currentCache.getFilePath(key);
                        if ((path != null) && (path.length() > 0)) {
                            final File file = new File(path);
                            if (file.exists()) {
                                // the file exists, so attempt to delete it
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            currentCache.setFlag(key, false);
                                            currentCache.setState(key, CacheItem.CacheState.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // no need to delete, it does not exist
                                currentCache.setFlag(key, false);
                                currentCache.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Returns the map's own name, the one enqueueDownload uses as the download directory, rather
     * than currentFileName; it is "" when there is no map.
     */
    public final String getCurrentName() {
        String name = "";
        if (currentCache != null) {
            name = currentCache.getName();
        }
        return name;
    }

    /**
     * Falls back to CacheItem.empty() when no map exists, so callers get an item object rather
     * than null.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * The query and setter methods below delegate to currentCache and fall back to false, "" or no
     * action when there is no map.
     */
    public final boolean hasItem(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasItem(key);
        }
        return result;
    }

    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = (currentCache.isDownloaded(key));
        }
        return result;
    }

    public final void setItemFlag(String key, boolean value) {
        if (currentCache != null) {
            currentCache.setFlag(key, value);
        }
    }

    public final void setItemSize(String key, int newSize) {
        if (currentCache != null) {
            currentCache.setSize(key, newSize);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState newState) {
        if (currentCache != null) {
            currentCache.setState(key, newState);
        }
    }

    public final void setItemSizeAndStatus(String key, int newSize, CacheItem.CacheState newState) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, newSize, newState);
        }
    }

    public final String getFilePath(String key) {
        String filepath = "";
        if (currentCache != null) {
            filepath = currentCache.getFilePath(key);
        }
        return filepath;
    }

    public final String getItemName(String key) {
        String name = "";
        if (currentCache != null) {
            name = currentCache.getItemName(key);
        }
        return name;
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save or load request without a file name falls back to the current file name when
            // one is set.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // For example, with onlyIfChanged set and lastUsedTime not after lastSavedTime, no
            // save is started.
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // When both names are empty, startLoader ignores the request.
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(fromUri, overwrite, autoplay, autoplayPendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Every call counts as an active download; when enqueueDownload then finds the file already
     * cached or the network unavailable, it finishes the count again.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        // Uses the same notification id as the progress updates, so they replace this notification
        // rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no broadcast arriving during teardown acts on the
        // map being released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save first, then dispose below
        saveIfChanged();

        // The map stays reachable through the static cacheMaps after startSaver published it, so
        // its listeners are detached to stop it calling back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, giving clients direct access to
        // the public methods.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT, so receivers must
     * include that category in their filters.
     */
    final void broadcastDownloaded(String key, String downloadPath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, key);
        i.putExtra(EXTRA_TO_PATH, downloadPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String key, String filepath) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, key);
        i.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, key);
        i.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an error with an empty FILE extra and no message; it is used where the failing key is
     * unknown or not passed on.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev844351.app978841.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends an error carrying the key in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra("com.mivorio.dev844351.app978841.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences; for "cache1" the key is "notfound_cache1". apply writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or an absent key, so names are mergeable until
     * marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + filename;
                result = preferences.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Folds another file's loaded map into the current one. The loaded map is adopted with this
     * service's listeners, receives merge with the old current map, and is republished under
     * currentFileName. The other file is then deleted, its name marked not found, and its
     * cacheMaps entry dropped. The result is false for the current file or when no map for the
     * name was published.
     */
    private boolean mergeAndDelete(String filename) {
        // filename could be current file
        boolean success = false;
        if ((filename != null) && (filename.length() > 0)) {
            if(!filename.equals(currentFileName)) {
                AudioCacheMap cache = getCache(filename);
                if (cache != null) {
                    if (cache == null) {
                        success = false;
                    } else {
                        cache.deleteListener = mapListener;
                        cache.statusListener = itemListener;

                        if (cache != currentCache) {
                            if (currentCache != null) {
                                cache.merge(currentCache);
                            }
                        }
                        currentCache = cache;
                        // When no file is chosen, currentFileName is "" and putCache ignores the
                        // call, so the merged map is then held only in currentCache.
                        putCache(currentFileName, currentCache);

                        // The merged file is resolved in the app's private files directory through
                        // getFileStreamPath. It is deleted in the background and the outcome is
                        // ignored.
                        File file = getFileStreamPath(filename);
                        String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // nothing
                                }
                            });
                            task.execute(path);
                        }

                        // The name is marked even before the background delete finishes, so a
                        // later mergeCache does not load that file again.
                        markNotFound(this, filename);

                        if ((filename != null) && (filename.length() > 0)) {
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                        }

                        success = true;
                    }
                }
            }
        }

        return success;
    }

    private void removePending(String key) {
        if (pendingDownloads != null) {
            // The set is dropped once empty, so isPending and addPending treat null as no pending
            // keys.
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * activeDownloads is raised once per enqueueDownload call and lowered once when its download
     * ends or when it starts none; it is clamped at zero so stray finish events cannot drive it
     * negative, and the foreground notification is removed only when it reaches zero.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Once the last download ends, a changed map is saved before the foreground
            // notification is removed.
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Starts the updater only when file name, key and path are all non-empty.
     */
    private void startUpdater(String filename, String key, String downloadPath, Intent original) {
        if(filename != null && !filename.isEmpty()) {
            if(key != null && !key.isEmpty()) {
                if(downloadPath != null && !downloadPath.isEmpty()) {
                    Intent updaterIntent = new Intent(
                            "com.mivorio.dev844351.app978841.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                    );
                    if(original != null) {
                        // carry over the original extras, including the autoplay intent
                        updaterIntent.putExtras(original.getExtras());
                    }
                    updaterIntent.putExtra("com.mivorio.dev844351.app978841.extra.AUDIO_CACHE_FILENAME", filename);
                    updaterIntent.putExtra("com.mivorio.dev844351.app978841.extra.KEY", key);
                    updaterIntent.putExtra("com.mivorio.dev844351.app978841.extra.PATH", downloadPath);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. For
     * example, "/music/song.mp3" gives "song.mp3", "dir\\b.ogg" gives "b.ogg", "track" stays
     * "track", and null gives "".
     */
    private static String fileNameOf(String filepath) {
        String f = "";
        if (filepath != null) {
            int i = filepath.lastIndexOf('/');
            if (i < 0)
                i = filepath.lastIndexOf('\\');
            if (i >= 0)
                f = filepath.substring(i + 1);
            else
                f = filepath;
        }
        return f;
    }
}

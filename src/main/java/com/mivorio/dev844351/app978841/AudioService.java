/*
 * Plays the items of a Playlist with the platform MediaPlayer. Work arrives as action intents in
 * onStartCommand, and pages that bind read state through the getters. A PLAY naming a playlist the
 * service doesn't hold sends that playlist's load PendingIntent and waits: the playlist comes back
 * through the static onPlaylistLoaded or onPlaylistExpanded, which post to the main thread and
 * reach the running service through the static instance. Each track gets a fresh MediaPlayer that
 * prepares asynchronously. Completion asks the playlist for the next item, and every state change
 * is broadcast locally and decides whether the service stays in the foreground.
 */
package com.mivorio.dev844351.app978841;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with the platform MediaPlayer. The pages start it with the action
 * intents below and bind to it for the state getters; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The actions onStartCommand handles; an intent with any other non-null action only updates
     * playerType.
     */
    public static final String ACTION_PLAY = "com.mivorio.dev844351.app978841.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev844351.app978841.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev844351.app978841.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev844351.app978841.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.mivorio.dev844351.app978841.audio.action.NEXT";
    /**
     * Absent or -1 means the playlist's current item; play falls back to 0 for an index the
     * playlist rejects.
     */
    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev844351.app978841.extra.TRACK_INDEX";
    /**
     * Kept from the last intent that carried it, and sent along with every state broadcast.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev844351.app978841.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev844351.app978841.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.mivorio.dev844351.app978841.extra.TITLE";
    /**
     * A PendingIntent that is sent only when PLAY names a playlist id other than the one held.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev844351.app978841.extra.PLAYLIST_LOAD_INTENT";
    /**
     * All broadcasts go through broadcast, which adds CATEGORY_DEFAULT and sends them locally.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev844351.app978841.broadcast.STATE_CHANGED";
    /**
     * Sent about once a second while the state is Playing.
     */
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev844351.app978841.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev844351.app978841.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev844351.app978841.broadcast.TRACK_CHANGED";
    /**
     * Sent after stop has run, with a message naming the track that failed.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev844351.app978841.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.mivorio.dev844351.app978841.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev844351.app978841.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev844351.app978841.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev844351.app978841.extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The state starts as Stopped and becomes Stopped again after stop. It is Preparing from
     * playItem until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // the running service, for the playlist managers' static calls
    private static AudioService instance;

    // where the next prepared track starts, in ms
    public int startPosition;
    // set while a PLAY intent waits for its playlist to be loaded
    private boolean autoStart;
    /**
     * The id and index of a PLAY that waits for its playlist; receivePlaylist compares the id
     * while autoStart is set.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private Playlist playlist;
    /**
     * Null after stop. play compares it with the requested item, so the same track resumes instead
     * of restarting.
     */
    private AudioItem currentItem;
    /**
     * A new player for each track; null once released.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * Bound to the main looper, so the position updates run on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself every 1000 ms while Playing. setState removes any pending post first, so only
     * one chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Any other state ends the chain without a broadcast.
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks find the running service.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From Android O a notification needs a channel, and setState posts on this one when it
        // goes foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one with no action, changes nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        // An intent without the extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (action.equals(ACTION_PLAY)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is needed only when both the id and the load intent are given and the held
            // playlist is missing or has another id; otherwise the held playlist is played.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // the playlist manager loads the playlist and hands it on through onPlaylistLoaded,
                // which plays the track unless a page turns auto-start off first
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title shows at once while the playlist loads.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent turns auto-start off, so a playlist that arrives
                    // later is not played on its own.
                    autoStart = false;
                }
            } else {
                // Does nothing when no playlist is held.
                play(index);
            }
        } else if (action.equals(ACTION_PAUSE)) {
            // A pause during Preparing or while stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_PREVIOUS)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                // playItem always builds a new player, so the track starts again from
                // startPosition rather than resuming.
                playItem(playlist.getItem(playlist.getCurrentIndex()));
            }
        } else if (action.equals(ACTION_NEXT)) {
            if (playlist != null && playlist.size() > 0) {
                // The result of moveToNext is ignored here; whatever item is current afterwards is
                // played.
                playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                playItem(playlist.getItem(playlist.getCurrentIndex()));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound pages get the service itself and call its getters directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Releasing the player and dropping the position chain leave no callbacks pointing at a
        // dead service.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // Only this service clears the reference, so a newer instance keeps its own.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The playlist manager has loaded a playlist (called on its worker thread).
     */
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        takePlaylist(loadedPlaylist);
    }

    /**
     * The playlist manager has expanded a playlist (called on its worker thread).
     */
    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        takePlaylist(expandedPlaylist);
    }

    private static void takePlaylist(final Playlist newPlaylist) {
        // The manager calls in on its worker thread; posting moves the hand-over to the main
        // thread where the service's fields are used. instance is read when the post runs, so a
        // playlist that arrives after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && newPlaylist != null) {
                    service.receivePlaylist(newPlaylist);
                }
            }
        });
    }

    private void receivePlaylist(Playlist newPlaylist) {
        // A PLAY is waiting for exactly this playlist, so it becomes current and the pending index
        // plays.
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            // Cleared first, so a later copy of the same playlist takes the other branch and does
            // not restart playback.
            autoStart = false;
            playlist = newPlaylist;
            play(pendingIndex);
        } else if (playlist != null && playlist.isSameAs(newPlaylist)) {
            // the new copy of the same playlist keeps the track that is playing current
            int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
            // An index of -1 (no current item, or its uri is not in the new copy) leaves the new
            // copy's own current index.
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            // A playlist that is neither pending nor the same as the held one is ignored.
            playlist = newPlaylist;
        }
    }

    /**
     * Plays the item at index (-1: the playlist's current item); resumes it when it is the paused
     * track.
     */
    private void play(int index) {
        // Without a playlist, or with an empty one, the request is dropped.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index == -1) {
            // For example, -1 with current index 3 plays item 3.
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // With a live player for the same item, a paused track resumes and a playing or preparing
        // one carries on untouched.
        if (player != null && AudioItem.areSame(currentItem, item)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // Releasing first means only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        // The title, TRACK_CHANGED and Preparing are broadcast before preparation starts, so pages
        // show the new track while it loads.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist != null && playlist.folder != null && playlist.folder.length() > 0) {
                    // An asset uri is relative to the playlist's folder: folder "tracks" and uri
                    // "a.mp3" open "tracks/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has taken it.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A file that can't be opened or set as the source stops playback and broadcasts the
            // error.
            playbackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not reset here, so it applies to every track prepared until it is
        // changed.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the playlist applies the repeat mode and the order
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            // The playlist chose a next item; false from moveToNext stops the service instead.
            playItem(playlist.getItem(playlist.getCurrentIndex()));
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void playbackError() {
        // The title is taken before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Also ends the started service.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Each call broadcasts, even when the state is unchanged. Playing goes foreground with a
     * notification; Paused and Stopped leave the foreground and remove it; Preparing keeps the
     * current foreground status.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(nowPlayingText)
                    .setCategory(Notification.CATEGORY_TRANSPORT)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build());
            // Sends the first position at once and schedules the next one.
            positionUpdater.run();
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        // A null text becomes "", so listeners never receive null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the current item or playback.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Lets a page cancel the automatic play of a playlist that is still loading.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True for remote files as well as live streams, since isRemote covers both.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return the position in ms, -1 when no track is prepared
     */
    public int getCurrentPosition() {
        // -1 while Preparing or Stopped, when the player is not prepared or is null.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, -1 when no track is prepared
     */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeking is ignored unless a prepared track is playing or paused.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the repeat mode reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * These hand bound pages the action strings to use when they start the service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

/*
 * Tests AudioService without its pages. setUp creates the service through Robolectric, binds it
 * with a START intent to reach the instance, and registers a receiver that records every local
 * broadcast; the extras helper turns those into lists of strings. Intents go to onStartCommand
 * directly and the main looper is then advanced by hand, so time is simulated: idle(100) finishes
 * preparation, and idle(100 + 5000) plays a whole track to its end. Each test builds its playlists
 * with playlist(). The static onPlaylistLoaded and onPlaylistExpanded callbacks are called from a
 * separate thread.
 */
package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven as the pages drive it: bound for its getters, started with the action
 * intents, heard through its local broadcasts. ShadowMediaPlayer stands in for decoding: every
 * source lasts 5 s and is prepared after 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev844351.app978841";
    private static final String REMOTE = "http://127.0.0.1:8000/remote.mp3";
    private static final String STREAM = "http://127.0.0.1:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void setUp() {
        // Every source gets the same media info, so durations and preparation times don't depend
        // on the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        // names an asset's data source by its offset in the resource apk, without reflecting on FileDescriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + ".broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // The bind carries player type 0, which the STATE_CHANGED broadcasts later report back.
        Intent bind = new Intent(P + ".audio.action.START", null, app, AudioService.class).putExtra(P + ".extra.PLAYER_TYPE", 0);
        service = (AudioService) ((LocalBinder) controller.get().onBind(bind)).serviceReference.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** an asset in the playlist's folder, a remote file and a live stream */
    private static Playlist playlist() {
        // The four arrays run in parallel, one entry per track: source, title, an empty third
        // value and type. Expanding them gives three tracks, indices 0 to 2.
        Playlist playlist = new Playlist.PlaylistBuilder("test-playlist", "Test").expand(
                new String[] {"untagged.mp3", REMOTE, STREAM},
                new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""},
                new String[] {"asset", "remote", "stream"}).build();
        // The folder is set after build, so the asset entry lies under audio542383.
        playlist.folder = "audio542383";
        return playlist;
    }

    private void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    private void send(Intent intent) {
        // Each start gets a fresh startId. idle(0) then runs only what is already due, without
        // moving the clock, so anything that takes time still needs an explicit idle.
        service.onStartCommand(intent, 0, ++startId);
        idle(0);
    }

    private void play(int trackIndex) {
        // TRACK_INDEX picks the track; -1 is what the play button sends for the current one.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(P + ".extra.TRACK_INDEX", trackIndex));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + ".broadcast." + broadcast).equals(intent.getAction())) {
                // Values go through String.valueOf, so numbers compare as strings such as "0" and
                // a missing extra shows as "null".
                values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(P + ".extra." + extra) : null));
            }
        }
        return values;
    }

    private String nowPlaying() {
        return service.getCurrentItem() != null ? service.getCurrentItem().title : null;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(playlist());
        service.startPosition = 0;
        service.setAutoStart(false);
        play(0);
        // Preparation takes 100 ms, so the state stays Preparing until the clock is moved.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(100);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("0", "0"), extras("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("One"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, extras("TRACK_CHANGED", "STATE").size());
        assertEquals(5000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification's channel has been registered with the notification manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));

        idle(1000);
        // After a further 1000 ms, the position broadcasts include 1000.
        assertTrue(extras("POSITION_CHANGED", "SEEK_POSITION").contains("1000"));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Seeking while paused moves the position at once, with no playback needed.
        service.seekTo(3000);
        idle(0);
        assertEquals(3000, service.getCurrentPosition());

        // the play button sends the current index: the paused track goes on from where it was
        play(-1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        int resumedAt = service.getCurrentPosition();
        // The upper bound of 3100 leaves room for the short time the resumed player may already
        // have run.
        assertTrue("resumed at " + resumedAt, resumedAt >= 3000 && resumedAt < 3100);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), extras("STATE_CHANGED", "STATE"));

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // After stop the position reads -1, since no track is current.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTrackEndFollowRepeatModeAndOrder() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        play(2);
        idle(100);
        assertTrue(service.isStreaming());
        // next and previous wrap round the ends whatever the repeat mode
        send(service.getNextAction());
        // From the last track, next wraps to index 0 and previous wraps back to 2.
        assertEquals("One", nowPlaying());
        send(service.getPreviousAction());
        assertEquals("Three", nowPlaying());

        // OFF: the last track ends and playback stops
        idle(100 + 5000);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(100 + 5000);
        // With ALL_TRACKS, the end of track 2 moves on to track 0.
        assertEquals("One", nowPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clearing the list makes the count below cover only this track's end.
        broadcasts.clear();
        idle(100 + 5000);
        assertEquals("One", nowPlaying());
        // With ONE_TRACK the same track starts again, and its end sends exactly one TRACK_CHANGED.
        assertEquals(1, extras("TRACK_CHANGED", "STATE").size());

        // SHUFFLE: the tracks play in the playlist's shuffled order, each once, then stop
        send(service.getStopAction());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        // The expected order comes from the playlist's own moveToNext, three manual steps from
        // index -1; play then starts at the first of them.
        List<Integer> order = new ArrayList<>();
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < 3; i++) {
            playlist.moveToNext(Playlist.AdvanceType.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        play(order.get(0));
        List<Integer> played = new ArrayList<>();
        // Tracks play out until the last one ends and the service has no current track; a wrong
        // order or a repeated track fails the equality or set-size check.
        while (service.hasCurrentTrack()) {
            played.add(playlist.indexOf(service.getCurrentItem()));
            idle(100 + 5000);
        }
        assertEquals(order, played);
        assertEquals(3, new HashSet<>(played).size());
    }

    @Test
    public void unplayableSourceStopsAndBroadcastsError() {
        // Opening REMOTE as a data source now throws, so track 1 fails as it is opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // The stream's player reports an error 1000 ms into playback.
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), failing);
        service.setPlaylist(playlist());

        // the source can't be opened
        play(1);
        // By the time the start and idle(0) return, the failure has stopped the service and been
        // broadcast.
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Can't play Two"), extras("ERROR", "ERROR_MESSAGE"));

        // the player fails while playing
        play(2);
        // 100 ms of preparation plus the 1000 ms offset reaches the scheduled error.
        idle(100 + 1000);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Can't play Two", "Can't play Three"), extras("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped", extras("STATE_CHANGED", "STATE").get(extras("STATE_CHANGED", "STATE").size() - 1));
    }

    @Test
    public void playlistsFromTheManagerStartPendingPlayAndReplaceTheSamePlaylist() throws Exception {
        // a play intent for a playlist the service doesn't hold asks the manager to load it
        Intent load = new Intent(P + ".Audio542366.PlaylistManager.action.LOAD", null, app, Audio542366_PlaylistManager.class);
        // The service holds no playlist with this id, so it starts the PendingIntent's LOAD
        // service and shows the TITLE extra as now-playing text until the playlist arrives.
        send(new Intent(P + ".audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 1)
                .putExtra(P + ".extra.PLAYER_TYPE", 0)
                .putExtra(P + ".extra.PLAYLIST_ID", "test-playlist")
                .putExtra(P + ".extra.TITLE", "Two")
                .putExtra(P + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("Two", service.getNowPlayingText());
        assertNull(service.getPlaylist());

        // the manager hands the loaded playlist on from its worker thread
        Playlist loaded = playlist();
        fromWorker(() -> AudioService.onPlaylistLoaded(loaded));
        assertSame(loaded, service.getPlaylist());
        // The loaded playlist takes the pending track 1, which is prepared and playing after 100
        // ms.
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("Two", nowPlaying());

        // an expanded copy of the same playlist replaces it and keeps the playing track current
        Playlist expanded = playlist();
        fromWorker(() -> AudioService.onPlaylistExpanded(expanded));
        assertSame(expanded, service.getPlaylist());
        // The replacement has index 1 current, so playback goes on without a restart.
        assertEquals(1, expanded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // another playlist is not taken
        Playlist other = playlist();
        // A different id makes this load go unheeded.
        other.id = "other";
        fromWorker(() -> AudioService.onPlaylistLoaded(other));
        assertSame(expanded, service.getPlaylist());

        // a page's explicit play turns auto-start off: a later load no longer starts the pending track
        send(service.getStopAction());
        service.setPlaylist(null);
        send(new Intent(P + ".audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + ".extra.TRACK_INDEX", 0)
                .putExtra(P + ".extra.PLAYLIST_ID", "test-playlist")
                .putExtra(P + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, PendingIntent.FLAG_IMMUTABLE)));
        // With auto-start off when the load arrives, the service stays stopped and holds no
        // playlist afterwards.
        service.setAutoStart(false);
        fromWorker(() -> AudioService.onPlaylistLoaded(playlist()));
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
    }

    private void fromWorker(Runnable call) throws InterruptedException {
        // The callback runs on another thread, and join waits for it to end; idle(0) then runs
        // whatever it posted to the main looper.
        Thread worker = new Thread(call);
        worker.start();
        worker.join();
        idle(0);
    }
}

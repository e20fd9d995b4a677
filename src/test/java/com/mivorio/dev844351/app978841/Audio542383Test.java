/*
 * Checks the Audio542383 page from the outside. setUp launches the page through PageHost, fetches
 * the AudioService that the page controls and waits for the playlist rows. Each test then taps
 * rows, buttons, menus and context items through the host and asserts on both the views and the
 * service's state. Stream status and remote files come from the host's streamServer, so the
 * track-info and share tests depend on what that server is told to return. tearDown stops the host
 * after every test, so no page or service carries over.
 */
package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio542383 page's jobs where its path differs from Audio542366's (Audio542366Test), each
 * through the page as its launcher intent starts it; PageHost plays the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogPreparingShadowActivity.class)
public class Audio542383Test {
    /**
     * Built anew in setUp for each test; every helper used below (play, click, menu, contextItem,
     * until, idleFor) goes through it.
     */
    private PageHost host;
    private Audio542383 page;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new PageHost(90000);
        page = host.<Audio542383>launch("Audio542383").get();
        // The service is looked up on the host by class name, so the assertions read the same
        // object the page's controls act on.
        service = host.service(AudioService.class.getName());
        // until reports whether the condition came to hold, so setUp fails unless the rows are
        // shown before any test body runs.
        assertTrue("rows shown", host.until(host::showsRows));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // 1. open: the playlist (not expandable) is built at once from the arrays, with no manager and no refresh
    @Test
    public void opensPlaylistBuiltFromTheArrays() {
        // A started action naming the playlist manager would mean the page loaded its list through
        // it; null actions are skipped by the check.
        for (String action : host.startedActions) {
            assertFalse(action, action != null && action.contains("PlaylistManager"));
        }
        assertEquals("Tagged tone", host.row(0));
        assertEquals("Plain tone", host.row(1));
        assertEquals("Remote tone", host.row(2));
        assertEquals("Live stream", host.row(3));
        assertNull(shadowOf(page).getOptionsMenu().findItem(R.id.refresh));
    }

    // 2.-4. a tapped row plays; the controls follow the service; buttons, menu stop and the seek bar drive it
    @Test
    public void tappedRowPlaysAndControlsDriveTheService() {
        host.play(1);
        // Row 1 maps to the untagged asset under the page's audio542383 folder, so row indices and
        // playlist indices match.
        assertEquals("audio542383/untagged.mp3", service.getCurrentItem().uri);
        assertEquals(service.getNowPlayingText(), host.text(R.id.track_title));
        assertEquals("1:30", host.text(R.id.time_total));
        SeekBar bar = page.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        host.idleFor(2000);
        // After 2000 ms of playback the progress is at least 2000, which shows the bar counts
        // milliseconds of the track.
        assertTrue(bar.getProgress() >= 2000);

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Plain tone", service.getCurrentItem().title);
        host.click(R.id.next);
        assertEquals("Remote tone", service.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Plain tone", service.getCurrentItem().title);

        float y = bar.getHeight() / 2f;
        // The touch lands five sixths of the way along the bar's track between its paddings. For
        // the 1:30 track, 90000 ms, that is about 75000, well past the 60000 checked, so rounding
        // of the touch point can't fail the test.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 5 / 6f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point make a tap; the bar's progress and the service's
        // position must then agree.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertTrue(bar.getProgress() > 60000);
        assertEquals(bar.getProgress(), service.getCurrentPosition());

        // Stopping from the menu resets both the bar and the current-time label to zero.
        host.menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", host.text(R.id.time_current));
    }

    // 5. shuffle and repeat from the buttons and the options menu: shown, kept, followed by the service
    @Test
    public void shuffleAndRepeatAreKeptAndFollowed() {
        // The page keeps its modes in this preferences file, stored under the names of the enum
        // values.
        SharedPreferences prefs = page.getSharedPreferences("com.mivorio.dev844351.app978841.AudioActivity", 0);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        host.click(R.id.indicator_repeat);
        // Two clicks from the mode the page opened with reach ALL_TRACKS; the toast names the mode
        // set last.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        host.menu(R.id.repeat_mode_off);
        host.menu(R.id.shuffle_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
    }

    // 6. track info: stream status for a live stream; title and description (no tags) for an asset
    @Test
    public void trackInfoShowsStreamStatusAndTheAssetsOwnText() {
        // The status carries the listener counts 5 and 7 and the song title that the dialog's
        // texts are then checked for.
        host.streamServer.setStatus(5, 1, 9, 32, 7, 128, "Song on air");
        host.contextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(host.until(() -> host.infoDialog() != null));
        // For a stream, the song from the status follows the row title after a blank line.
        assertEquals("Live stream\n\nSong on air", host.infoText(R.id.title_text));
        assertTrue(host.infoText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (7 unique)"));
        host.infoDialog().dismiss();

        host.contextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Tagged tone", host.infoText(R.id.title_text));
        // For an asset row the text is the row's own title and description, as the file has no
        // tags to show.
        assertEquals("A one second tone with an ID3 tag, from the app's assets.", host.infoText(R.id.description_text));
    }

    // 6. errors: a failed stream status still opens the dialog and is not asked again; an unreadable file toasts
    @Test
    public void trackInfoErrors() throws Exception {
        host.streamServer.setStatusPage(500, "<html>down</html>");
        host.contextItem(3, R.string.audio_context_menu_track_info);
        assertTrue(host.until(() -> host.infoDialog() != null));
        host.infoDialog().dismiss();
        host.streamServer.setStatus(5, 1, 9, 32, 7, 128, "Song on air");
        host.contextItem(3, R.string.audio_context_menu_track_info);
        // The second request gets a good status, yet the title shows no song: after the failure
        // the status is not fetched again for this stream.
        assertEquals("Live stream", host.infoText(R.id.title_text));
        host.infoDialog().dismiss();

        host.streamServer.stop();
        // With the host's server stopped, a server with an empty body is opened so the remote
        // row's file can't be read; finally stops it even when an assertion fails.
        StreamServer empty = PageHost.openStreamServer(new byte[0]);
        try {
            host.contextItem(2, R.string.audio_context_menu_track_info);
            assertTrue(host.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
            // The failure ends in a toast, with no dialog left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            empty.stop();
        }
    }

    // 7. set as ringtone: write-settings and storage permission flow, then SetRingtoneService sets it
    @Test
    public void setAsRingtoneGoesThroughThePermissionsToTheService() {
        host.contextItem(1, R.string.audio_context_menu_ringtone);
        // Write-settings is already granted under the host, so the flow goes straight on to the
        // storage permission.
        assertTrue("write settings granted under the host", Settings.System.canWrite(page));
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is made in the shadow, and the result is passed to the page directly as the
        // system would pass it.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set after the permission result, so the check waits with until rather
        // than reading it at once.
        assertTrue(host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE) != null));
    }

    // 8. share: with nothing current the options menu shares the app's name; a remote row's share adds its URL
    @Test
    public void shareSendsText() {
        host.menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With no current track the shared text names only the app.
        assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

        host.contextItem(2, R.string.audio_context_menu_share);
        sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        // A remote row's share appends its URL after the title.
        assertEquals("Listening to Remote tone http://127.0.0.1:8000/remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Robolectric tests that drive the Audio542380 page through PageHost and check the AudioService it
 * uses. They cover playlist expansion and reload, playback controls, seeking, shuffle and repeat
 * modes kept across a relaunch, track info for streams and tagged files, setting a ringtone after
 * the storage permission, sharing and refresh. setUp builds a fresh host, launches the page, waits
 * for its rows and looks up the service, and tearDown stops the host after every test. The
 * assertions show rows 0 to 2 as a tagged asset, a remote file and a live stream.
 */
package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The Audio542380 page's jobs, each through the page as its launcher intent starts it; PageHost
 * plays the system's part (services, binding, media player, the stream stub on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogPreparingShadowActivity.class)
public class Audio542380Test {
    /**
     * Prefix of the manager actions; tests append LOAD or EXPAND and look for the result in
     * host.startedActions.
     */
    private static final String MANAGER_ACTION = "com.mivorio.dev844351.app978841.Audio542380.PlaylistManager.action.";

    private PageHost host;
    private ActivityController<Audio542380> controller;
    private Audio542380 page;
    /**
     * Looked up once in setUp, after the first launch has shown the rows.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // The figure 90000 matches the 1:30 total and the seek bar maximum that
        // tappedRowPlaysAndControlsFollow expects.
        host = new PageHost(90000);
        start();
        service = host.service(AudioService.class.getName());
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included.
        host.stop();
    }

    /**
     * Shared by setUp and by the tests that relaunch the page; the test fails with "rows shown" if
     * no rows appear.
     */
    private void start() throws Exception {
        controller = host.launch("Audio542380");
        page = controller.get();
        assertTrue("rows shown", host.until(host::showsRows));
    }

    // 1. open: no saved playlist, so the manager expands the arrays and saves; the next start loads it
    @Test
    public void opensExpandedPlaylistAndLoadsItSavedNextTime() throws Exception {
        // The manager is started with LOAD first; with no saved file, EXPAND follows.
        assertEquals(MANAGER_ACTION + "LOAD", host.startedActions.get(0));
        assertTrue(host.startedActions.contains(MANAGER_ACTION + "EXPAND"));
        assertEquals("Tagged tone", host.row(0));
        assertEquals("Live stream", host.row(2));
        // Checked through host.until, since the file may be written only after the expansion has
        // finished.
        assertTrue(host.until(() -> new File(page.getFilesDir(), "Audio542380_playlist.json").exists()));

        controller.pause().stop().destroy();
        // Cleared so that only the relaunch's actions are checked below.
        host.startedActions.clear();
        start();
        // With the saved file present, the relaunch loads it and does not expand.
        assertTrue(host.startedActions.contains(MANAGER_ACTION + "LOAD"));
        assertFalse(host.startedActions.contains(MANAGER_ACTION + "EXPAND"));
        assertEquals("Remote tone", host.row(1));
    }

    // 2. a tapped row plays in AudioService; title, times and seek bar follow it
    @Test
    public void tappedRowPlaysAndControlsFollow() {
        host.play(1);
        // Row 1 plays from the stub server over HTTP.
        assertEquals("http://127.0.0.1:8000/remote.mp3", service.getCurrentItem().uri);
        assertEquals(service.getNowPlayingText(), host.text(R.id.track_title));
        // 90000 ms is 90 seconds, shown as 1:30.
        assertEquals("1:30", host.text(R.id.time_total));
        SeekBar bar = page.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(90000, bar.getMax());

        // After 2000 ms of clock time, progress must have reached at least 2000.
        host.idleFor(2000);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(bar.getProgress()), host.text(R.id.time_current));
    }

    // 3. play, pause, previous, next buttons; stop from the options menu
    @Test
    public void buttonsAndStopDriveTheService() {
        host.play(0);
        host.click(R.id.pause);
        assertTrue(service.isPaused());
        // Pausing hides the pause button.
        assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
        host.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // Next moves to row 1 and previous returns to row 0.
        host.click(R.id.next);
        assertEquals("Remote tone", service.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals("Tagged tone", service.getCurrentItem().title);

        host.menu(R.id.stop);
        assertTrue(service.isStopped());
        // After stop, the play button is shown again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    // 4. dragging the seek bar moves playback there
    @Test
    public void draggingTheSeekBarSeeks() {
        host.play(0);
        SeekBar bar = page.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        // The touch point is at the middle of the track between the paddings, about 45000 ms on a
        // 90000 ms bar, hence the check for more than 30000.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, make a tap that moves the bar to that
        // point.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the seek reach the service before the positions are compared.
        host.settle();
        assertTrue(bar.getProgress() > 30000);
        assertEquals(bar.getProgress(), service.getCurrentPosition());
    }

    // 5. shuffle and repeat from the buttons and the options menu: shown, kept, followed by the service
    @Test
    public void shuffleAndRepeatAreShownKeptAndFollowed() throws Exception {
        host.play(0);
        // The page keeps its modes in this preferences file as enum names.
        SharedPreferences prefs = page.getSharedPreferences("com.mivorio.dev844351.app978841.AudioActivity", 0);
        host.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        // Two repeat taps from the starting state reach repeat of all tracks, shown by the plain
        // repeat icon.
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The menu sets repeat of one track directly.
        host.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // A relaunch must read both modes back, so afterwards the menu shows single repeat and the
        // shuffle chosen earlier with the button.
        controller.pause().stop().destroy();
        start();
        // Rebuilding the menu makes its checked items follow the stored modes.
        page.invalidateOptionsMenu();
        host.settle();
        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    // 6. track info: stream status for a live stream; the tag's title for an asset and a remote file
    @Test
    public void trackInfoShowsStreamStatusAndTags() {
        // The stub reports 3 current listeners, 6 unique listeners and the song title, which the
        // dialog text checked below shows.
        host.streamServer.setStatus(3, 1, 8, 32, 6, 64, "Now on air");
        host.contextItem(2, R.string.audio_context_menu_track_info);
        // Checked before waiting: the progress dialog is up as soon as the request is made.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertTrue(host.until(() -> host.infoDialog() != null));
        // The title joins the row title and the song title with a blank line between them.
        assertEquals("Live stream\n\nNow on air", host.infoText(R.id.title_text));
        assertTrue(host.infoText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (6 unique)"));
        host.infoDialog().dismiss();

        host.contextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(host.until(() -> host.infoDialog() != null));
        // For a file, the title is the tag's title alone, and the stream status view is hidden.
        assertEquals("Test Tone", host.infoText(R.id.title_text));
        assertEquals(View.GONE, host.infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        host.infoDialog().dismiss();

        host.contextItem(1, R.string.audio_context_menu_track_info);
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Test Tone", host.infoText(R.id.title_text));
        // Row 1 keeps its own description alongside the tag title.
        assertEquals("From the stream server on this machine.", host.infoText(R.id.description_text));
    }

    // 6. error: a stream whose status can't be read shows the info dialog with its title only
    @Test
    public void trackInfoForAStreamWithoutStatusShowsItsTitle() {
        host.streamServer.setStatusPage(500, "<html>down</html>");
        host.contextItem(2, R.string.audio_context_menu_track_info);
        // An unreadable status still opens the info dialog, with the row title only and no status.
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Live stream", host.infoText(R.id.title_text));
        assertEquals(View.GONE, host.infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    // 6. rotated while an asset's info is fetched: the page comes back before its playlist and fetches it again
    @Test
    public void trackInfoOfAnAssetIsFetchedAgainAfterRotation() {
        // The controller is replaced by the recreated page's; the info for row 0 must still arrive
        // after the rotation.
        controller = host.rotateWhileFetching(controller, 0);
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Test Tone", host.infoText(R.id.title_text));
    }

    // 7. set as ringtone: write-settings and storage permission flow, then SetRingtoneService sets it
    @Test
    public void setAsRingtoneGoesThroughThePermissionsToTheService() {
        host.contextItem(0, R.string.audio_context_menu_ringtone);
        // Under the host, write-settings access is already allowed, so the flow goes straight to
        // the storage permission request.
        assertTrue("write settings granted under the host", Settings.System.canWrite(page));
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the shadow app first, then reported to the page as the
        // system would report it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set in the background service, so the default ringtone uri is checked
        // through host.until.
        assertTrue(host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(page, RingtoneManager.TYPE_RINGTONE) != null));
    }

    // 8. share from the options menu (what plays) and from a row's context menu (that row)
    @Test
    public void shareSendsText() {
        host.play(1);
        host.menu(R.id.share);
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Sharing from the options menu names what plays, followed by its uri.
        assertEquals("Listening to " + service.getNowPlayingText() + " http://127.0.0.1:8000/remote.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        host.contextItem(0, R.string.audio_context_menu_share);
        sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        // Sharing row 0 from its context menu carries only the row title, with no uri.
        assertEquals("Listening to Tagged tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // 9. refresh expands the playlist again, with the spinner until it is done
    @Test
    public void refreshExpandsAgain() {
        // Cleared so the EXPAND found below can only come from the refresh.
        host.startedActions.clear();
        host.menu(R.id.refresh);
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(host.startedActions.contains(MANAGER_ACTION + "EXPAND"));
        // The spinner collapses once the expansion is done, and the rows are shown again.
        assertTrue(host.until(() -> !refresh.isActionViewExpanded()));
        assertEquals("Tagged tone", host.row(0));
    }
}

package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The Audio542362 page's jobs, through the page as its launcher intent starts it; PageHost plays
 * the system's part (the playlist manager, the stream stub on 127.0.0.1). Rows: 0 tagged asset,
 * 1 untagged asset, 2 remote file, 3 live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio542362Test {
    private static final String MANAGER_ACTION = "com.mivorio.dev844351.app978841.Audio542362.PlaylistManager.action.";

    private PageHost host;
    private ActivityController<Audio542362> controller;
    private Audio542362 page;

    @Before
    public void setUp() throws Exception {
        host = new PageHost(1000);
        start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void start() throws Exception {
        controller = host.launch("Audio542362");
        page = controller.get();
        // start() is also used for the second launch, so each launch waits until its rows show.
        assertTrue("rows shown", host.until(host::showsRows));
    }

    // open: expanded from the arrays and saved by the manager; the next start loads the saved file
    @Test
    public void opensExpandedPlaylistAndLoadsItSavedNextTime() throws Exception {
        assertTrue(host.startedActions.contains(MANAGER_ACTION + "EXPAND"));
        assertEquals("Tagged tone", host.row(0));
        assertEquals("Live stream", host.row(3));
        assertTrue(host.until(() -> new File(page.getFilesDir(), "Audio542362_playlist.json").exists()));

        // A full teardown makes the next launch come up as a fresh start that reads the saved
        // playlist.
        controller.pause().stop().destroy();
        // Cleared so only the second launch's actions are checked.
        host.startedActions.clear();
        start();
        // LOAD must be the very first action the manager is given.
        assertEquals(MANAGER_ACTION + "LOAD", host.startedActions.get(0));
        assertFalse(host.startedActions.contains(MANAGER_ACTION + "EXPAND"));
        assertEquals("Live stream", host.row(3));
    }

    // live stream: its status from the stub; an error page is kept in lastBadHtml, the dialog shows no status
    @Test
    public void liveStreamShowsItsStatusOrKeepsTheErrorPage() {
        host.streamServer.setStatus(5, 1, 9, 32, 7, 128, "Song on air");
        host.rowView(3).performClick();
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Live stream\n\nSong on air", host.infoText(R.id.title_text));
        assertTrue(host.infoText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 5 (7 unique)"));
        // The old dialog is dismissed and settled first; otherwise the next wait would pass at
        // once on it.
        host.infoDialog().dismiss();
        host.settle();

        host.streamServer.setStatusPage(500, "<html>down</html>");
        host.rowView(3).performClick();
        assertTrue(host.until(() -> host.infoDialog() != null));
        // The error page body is kept exactly as the server sent it.
        assertEquals("<html>down</html>", page.lastBadHtml);
        assertEquals("Live stream", host.infoText(R.id.title_text));
        assertEquals(View.GONE, host.infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    // an asset with a tag: artist, album and year
    @Test
    public void taggedAssetShowsItsTag() {
        host.rowView(0).performClick();
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Tagged tone", host.infoText(R.id.title_text));
        assertEquals("Test Artist", host.infoText(R.id.artist_text));
        assertEquals("Test Album", host.infoText(R.id.album_text));
        assertEquals("2020", host.infoText(R.id.year_text));
    }

    // an item without a tag: title and description only
    @Test
    public void untaggedItemShowsTitleAndDescriptionOnly() {
        host.rowView(1).performClick();
        assertTrue(host.until(() -> host.infoDialog() != null));
        assertEquals("Untagged tone", host.infoText(R.id.title_text));
        assertEquals(View.GONE, host.infoDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals("The same tone without a tag, from the app's assets.", host.infoText(R.id.description_text));
    }

    // a file that can't be read (its server sends no bytes): the progress dialog is removed, the error toast shows
    @Test
    public void failingItemShowsTheErrorToast() throws Exception {
        // The stub is replaced by one that sends no bytes, so row 2's download ends before a
        // 10-byte tag header can be read.
        host.streamServer.stop();
        StreamServer empty = PageHost.openStreamServer(new byte[0]);
        try {
            host.rowView(2).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog is already the latest dialog right after the click.
            assertTrue(progress instanceof ProgressDialog);
            assertTrue(host.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast())));
            // removed (under Robolectric, removeDialog drops the dialog without dismissing it)
            assertNull(shadowOf(page).getDialogById(3));
            assertNull(host.infoDialog());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            empty.stop();
        }
    }
}

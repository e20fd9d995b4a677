package com.mivorio.dev844351.app978841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * The play-order rules AudioService and the pages' next and previous buttons rest on.
 */
public class PlaylistTest {
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("t" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.ASSET));
        }
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderPlaysEachTrackOnce() {
        Playlist playlist = playlist(20);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(20, played.size());
        assertFalse(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        // the list keeps its order; only the play order is shuffled
        assertEquals("t5.mp3", playlist.getItemUri(5));
    }
}

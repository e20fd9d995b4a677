package com.mivorio.dev844351.app978841;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlaybackType getPlaybackType(Context context) {
        // This is STREAM when nothing is stored. A stored name that is not a PlaybackType makes
        // valueOf() throw IllegalArgumentException.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}

package com.mivorio.dev844351.app978841;

/** Receives the tag read by a track-info task. */
interface InfoCallback {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}

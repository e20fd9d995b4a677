/*
 * Passes a metadata result, together with its audio item, to the outer object's showTrackInfo.
 * Errors are only recorded: for codes -1 and -3 the error string is kept in lastBadHtml, and all
 * other codes are ignored.
 */
package com.mivorio.dev844351.app978841;

final class TrackMetadataListener implements MetadataLoadTask.ResultListener {
    final Audio542383 outer;
    final AudioItem audioItem;

    TrackMetadataListener(final Audio542383 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    /*
     * Callback for the MetadataLoadTask.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata result) {
        outer.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(final String error, final int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = error;
        }
    }
}

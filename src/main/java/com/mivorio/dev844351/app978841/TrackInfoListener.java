/*
 * Fills the outer object's track-info fields when a track-info lookup finishes, then shows dialog
 * 2. It removes dialog 3 and clears old values, then takes the title and description from the
 * audio item and the artist, album and year from the result, or empty strings when the result is
 * null. It applies the fields before preparing and showing the dialog.
 */
package com.mivorio.dev844351.app978841;

final class TrackInfoListener implements InfoCallback {
    final Audio542383 outer;
    final AudioItem audioItem;

    TrackInfoListener(final Audio542383 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}

package com.mivorio.dev844351.app978841;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio542383 outer;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(final Audio542383 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        // Same sequence as TrackInfoListener with no track info, except prepareTrackInfoDialog runs before
        // the fields are filled instead of after.
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

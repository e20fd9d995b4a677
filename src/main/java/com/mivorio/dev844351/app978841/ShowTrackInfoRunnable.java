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
        Audio542383.access$4500(outer);
        Audio542383.access$4700(outer);
        // Same sequence as TrackInfoListener with no track info, except access$4700 runs before
        // the fields are filled instead of after.
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio542383.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

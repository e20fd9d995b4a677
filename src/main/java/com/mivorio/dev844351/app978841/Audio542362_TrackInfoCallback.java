/*
 * Once track info arrives, dismisses dialog 3 and the progress indicator, fills the track info
 * fields from the info and the item, and shows dialog 2.
 */
package com.mivorio.dev844351.app978841;

final class Audio542362_TrackInfoCallback
    implements InfoCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.cancelStartIndeterminateProgress();
        audio.trackInfoTitle = item.title;
        // Null info leaves artist, album and year as empty strings, while the title and
        // description still come from the item.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        // Unlike the empty-info runnable, updating starts only after the fields and
        // showingTrackInfo are set.
        audio.startUpdatingShowingTrackInfo();
        audio.showDialog(2);
    }

    final Audio542362 audio;
    final AudioItem item;

    Audio542362_TrackInfoCallback(Audio542362 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}

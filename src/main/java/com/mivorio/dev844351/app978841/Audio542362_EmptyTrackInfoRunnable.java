/*
 * Shows the track info dialog for an item that has no extra info: it dismisses dialog 3 and the
 * progress indicator, keeps only the item's title and description, clears the other fields, and
 * then shows dialog 2.
 */
package com.mivorio.dev844351.app978841;

final class Audio542362_EmptyTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.cancelStartIndeterminateProgress();
        audio.startUpdatingShowingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are assigned before prepareTrackInfoDialog, so it reads the new values.
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio542362 audio;
    final AudioItem item;

    Audio542362_EmptyTrackInfoRunnable(Audio542362 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}

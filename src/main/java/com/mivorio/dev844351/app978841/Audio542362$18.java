package com.mivorio.dev844351.app978841;

// Referenced classes of package com.mivorio.dev844351.app978841:
//            Audio542362, AudioItem

final class Audio542362$18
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
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio542362 audio;
    final AudioItem item;

    Audio542362$18(Audio542362 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}

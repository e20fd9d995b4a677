package com.mivorio.dev844351.app978841;

// Referenced classes of package com.mivorio.dev844351.app978841:
//            Audio542362, MetadataLoadTask, TrackMetadata, AudioItem

final class Audio542362$16
    implements MetadataLoadTask.ResultListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata lr)
    {
        audio.onFinishLoadingShoutcastTrackInfo(item, lr);
    }

    @Override
    public final void onError(String response, int status)
    {
        // Keep the raw response of a failed request
        if (status == -3 || status == -1)
        {
            audio.lastBadHtml = response;
        }
    }

    final Audio542362 audio;
    final AudioItem item;

    Audio542362$16(Audio542362 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }
}

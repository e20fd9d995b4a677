/*
 * Passes loaded metadata for the item on to onFinishLoadingShoutcastTrackInfo; on error it only
 * records the response text.
 */
package com.mivorio.dev844351.app978841;

final class Audio542362_TrackInfoResultListener
    implements MetadataLoadTask.ResultListener
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.onFinishLoadingShoutcastTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Keep the raw response of a failed request
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = response;
        }
    }

    final Audio542362 audio;
    final AudioItem item;

    Audio542362_TrackInfoResultListener(Audio542362 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}

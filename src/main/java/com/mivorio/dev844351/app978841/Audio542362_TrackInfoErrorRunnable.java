/*
 * Reports a failed track info read on the Audio542362 page by closing the progress dialog (3) and
 * showing a long toast.
 */
package com.mivorio.dev844351.app978841;

import android.widget.Toast;

final class Audio542362_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio542362 audio;

    Audio542362_TrackInfoErrorRunnable(Audio542362 audio)
    {
        this.audio = audio;
    }
}

package com.mivorio.dev844351.app978841;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev844351.app978841:
//            Audio542362

final class Audio542362$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, com.mivorio.dev844351.app978841.R.string.unable_to_get_track_info, 1).show();
    }

    final Audio542362 audio;

    Audio542362$19(Audio542362 audio1)
    {
        audio = audio1;
    }
}

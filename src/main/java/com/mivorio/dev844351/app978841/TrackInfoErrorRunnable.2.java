package com.mivorio.dev844351.app978841;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio542383 outer;

    TrackInfoErrorRunnable(final Audio542383 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and the toast then reports that no track info could be
        // fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

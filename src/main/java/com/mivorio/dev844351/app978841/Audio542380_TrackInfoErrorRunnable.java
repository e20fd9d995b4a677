/*
 * Dismisses the progress dialog and tells the user, with a long toast, that track info could not
 * be fetched.
 */
package com.mivorio.dev844351.app978841;

import android.widget.Toast;

final class Audio542380_TrackInfoErrorRunnable implements Runnable {
	final Audio542380 activity;

	Audio542380_TrackInfoErrorRunnable(Audio542380 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio542380.DLG_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}

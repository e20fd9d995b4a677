/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev844351.app978841;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final MivorioActivity audio;

	TrackInfoErrorRunnable(MivorioActivity audio) {
		this.audio = audio;
	}

	@Override
	public final void run()  {
		// 3: progress dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}			
}

/*
 * Fills the activity's track info fields from the audio item alone, leaving artist, album, year
 * and shoutcast blank, then drops the progress dialog and shows the alert dialog; as a Runnable,
 * the caller decides which thread it runs on.
 */
package com.mivorio.dev844351.app978841;

final class Audio542380_EmptyTrackInfoRunnable implements Runnable {
	final Audio542380 activity;
	final AudioItem audioItem;

	Audio542380_EmptyTrackInfoRunnable(Audio542380 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio542380.DLG_PROGRESS);

		activity.clearTrackInfoFetch();

		activity.loadContentAd();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.resetTrackInfoScroll();
		activity.trackInfoShowing = true;

		activity.showDialog(Audio542380.DLG_ALERT);

	}
}

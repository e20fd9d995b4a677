/*
 * Copies a track info result, together with the audio item's title and description, into the
 * activity's fields and shows the alert dialog; a null result leaves artist, album and year blank.
 */
package com.mivorio.dev844351.app978841;

final class Audio542380_TrackInfoCallback implements InfoCallback {
	final Audio542380 activity;
	final AudioItem audioItem;

	Audio542380_TrackInfoCallback(Audio542380 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is filled in and shown.
		activity.removeDialog(Audio542380.DLG_PROGRESS);

		activity.clearTrackInfoFetch();

		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is cleared on both paths, so a value left by an earlier item is not shown.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.resetTrackInfoScroll();
		activity.trackInfoShowing = true;

		activity.loadContentAd();
		activity.showDialog(Audio542380.DLG_ALERT);
	}

}

/*
 * Handles loaded track info by filling the activity's fields. The title and description come from
 * the item; artist, album and year come from the info, or are empty when it is null. The modeless
 * track info dialog is then shown in place of the earlier one.
 */
package com.mivorio.dev844351.app978841;

final class TrackInfoCallback implements InfoCallback {
	final Audio542366 audio;
	final AudioItem item;

	TrackInfoCallback(Audio542366 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(Audio542366.DIALOG_TRACK_INFO);

		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, only without artist details.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio542366.DIALOG_TRACK_INFO_MODELESS);
	}
}

/*
 * Shows the modeless track info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast left blank. The earlier track info dialog is removed first.
 */
package com.mivorio.dev844351.app978841;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio542366 audio;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio542366 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()  {
		audio.removeDialog(Audio542366.DIALOG_TRACK_INFO);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio542366.DIALOG_TRACK_INFO_MODELESS);
	}
}

/*
 * On success, hands the item and metadata to showTrackInfo. On error, it keeps the HTML in
 * lastBadHtml only for result codes -3 or -1 and ignores all others.
 */
package com.mivorio.dev844351.app978841;

final class TrackInfoResultListener implements MetadataLoadTask.ResultListener {
	final Audio542366 audio;
	final AudioItem item;

	TrackInfoResultListener(Audio542366 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}

/*
 * Passes a metadata load task's results to the activity: loaded metadata goes to onTrackInfoReady
 * together with the item it belongs to.
 */
package com.mivorio.dev844351.app978841;

final class Audio542380_TrackInfoResultListener implements MetadataLoadTask.ResultListener {
	final Audio542380 activity;
	final AudioItem audioItem;

	Audio542380_TrackInfoResultListener(Audio542380 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.onTrackInfoReady(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 store the returned HTML on the activity; any other code is ignored
		// here.
		switch (errorCode) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			return;
		}
	}

}

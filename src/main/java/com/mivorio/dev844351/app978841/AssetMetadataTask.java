package com.mivorio.dev844351.app978841;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3v2 tag of an asset from its file descriptor, which it closes. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    /** uri: the item's uri, reported to the listener (the descriptor doesn't know it). */
    AssetMetadataTask(TrackInfoTask.Listener listener, String uri) {
        // The uri is kept for the listener, because a descriptor carries no uri.
        super(listener);
        this.uri = uri;
    }

    AssetMetadataTask(InfoCallback found, Runnable noTag, Runnable failed) {
        super(found, noTag, failed);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; try-with-resources closes the stream and then the
        // descriptor, even when reading fails.
        try (AssetFileDescriptor descriptor = descriptors[0]; InputStream in = descriptor.createInputStream()) {
            return readTag(in);
        } catch (IOException e) {
            // A read error gives a null result instead of an exception.
            return null;
        }
    }
}

/*
 * The URL or path is opened, and the stream is handed to readTag from TrackInfoTask. Any
 * IOException while opening or reading gives a null result.
 */
package com.mivorio.dev844351.app978841;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/** Reads the ID3v2 tag of a file given by a URL (http:, file:, ...) or by a file path. */
final class RemoteMetadataTask extends TrackInfoTask<String> {

    /**
     * Applies separately to connecting and to each read, so a slow server can take longer overall.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    RemoteMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    RemoteMetadataTask(InfoCallback found, Runnable noTag, Runnable failed) {
        super(found, noTag, failed);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Kept in the inherited field so the callbacks know which track the result is for.
        uri = uris[0];
        try (InputStream in = open(uri)) {
            return readTag(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream open(String uri) throws IOException {
        if (Uri.parse(uri).getScheme() == null) {
            return new FileInputStream(uri);
        }
        URLConnection connection = new java.net.URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }
}

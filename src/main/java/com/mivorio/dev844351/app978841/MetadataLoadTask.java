package com.mivorio.dev844351.app978841;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast-style server: the page /7.html on the stream's
 * host and port, whose body is
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class MetadataLoadTask extends TrackInfoTask<String> {

    interface ResultListener {
        /** Called last, also after onError (then with TrackMetadata.empty()). */
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * code -1: the server answered with an error status, response is its body; -3: the answer
         * is not a status line, response is the answer; -2: no answer, response is null.
         */
        void onError(String response, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final ResultListener resultListener;
    private String response;
    private int code;

    MetadataLoadTask(TrackInfoTask.Listener listener) {
        super(listener);
        resultListener = null;
    }

    MetadataLoadTask(ResultListener resultListener) {
        // The cast picks the constructor that takes a Listener; results then go to resultListener
        // only.
        super((TrackInfoTask.Listener) null);
        this.resultListener = resultListener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Stored in the base class's uri field.
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int status = connection.getResponseCode();
                // Statuses from 400 up are read from the error stream.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                // A missing error stream gives an empty body.
                response = in != null ? read(in) : "";
                // The body is kept so onError can pass it on with code -1.
                if (status != HttpURLConnection.HTTP_OK) {
                    code = -1;
                    return null;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = -2;
            return null;
        }

        // Tags are stripped; the limit of 7 keeps commas in the title:
        // "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives fields[6] "Artist - Song,
        // Live".
        String[] fields = response.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // Fewer than seven fields or a field that is not a number ends in code -3.
            if (fields.length == 7) {
                TrackMetadata metadata = new TrackMetadata(fields[6]);
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.streamStatus = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                return metadata;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        code = -3;
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (resultListener == null) {
            super.onPostExecute(metadata);
            return;
        }
        if (metadata == null) {
            // response is null for code -2.
            resultListener.onError(response, code);
            metadata = TrackMetadata.empty();
        }
        resultListener.onMetadataLoaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

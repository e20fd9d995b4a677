package com.mivorio.dev844351.app978841;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the tasks that fetch an item's track info in the background: the stream status of a
 * live stream, or the ID3v2 tag of an asset or remote file. The result reaches the listener on the
 * main thread; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface Listener {
        /**
         * result is false when nothing could be read (metadata is then null); uri is the uri the
         * task was started for.
         */
        void onTrackInfoLoaded(boolean result, String uri, TrackMetadata metadata);
    }

    private final Listener listener;
    private final InfoCallback found;
    private final Runnable noTag;
    private final Runnable failed;

    /** The uri reported to the listener. */
    String uri;
    /** Artist, album and year of the tag read by readTag, null when there was no tag. */
    TrackInfo info;

    /**
     * Results go only to the listener; found, noTag and failed stay null.
     */
    TrackInfoTask(Listener listener) {
        this(listener, null, null, null);
    }

    /**
     * The tag found goes to found, a file without a tag runs noTag and a file that can't be read
     * runs failed.
     */
    TrackInfoTask(InfoCallback found, Runnable noTag, Runnable failed) {
        // Needs non-null noTag and failed whenever found is set, because onPostExecute runs them
        // without a check.
        this(null, found, noTag, failed);
    }

    private TrackInfoTask(Listener listener, InfoCallback found, Runnable noTag, Runnable failed) {
        this.listener = listener;
        this.found = found;
        this.noTag = noTag;
        this.failed = failed;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A listener takes precedence. With neither a listener nor found, nothing is reported.
        if (listener != null) {
            listener.onTrackInfoLoaded(metadata != null, uri, metadata);
        } else if (found != null) {
            // null means the read failed. A non-null result with info still null means no tag was
            // read.
            if (metadata == null) {
                failed.run();
            } else if (info == null) {
                noTag.run();
            } else {
                found.onTrackInfoLoaded(info);
            }
        }
    }

    /**
     * Reads the ID3v2.3 or 2.4 tag at the start of the stream. Returns the title as the song title
     * (and sets info to the artist, album and year), or TrackMetadata.empty() when the stream starts
     * with no such tag.
     */
    final TrackMetadata readTag(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // A stream shorter than 10 bytes throws EOFException here. An empty file therefore fails
        // instead of counting as untagged.
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return TrackMetadata.empty();
        }
        // The size excludes the 10-byte header and uses 7 bits per byte: bytes 00 00 02 01 give (2
        // << 7) | 1 = 257.
        int size = syncSafe(header, 6);
        byte[] tag = new byte[size];
        // The whole tag is buffered. A stream that ends before size bytes throws.
        data.readFully(tag);

        int pos = 0;
        // Flag bit 0x40 marks an extended header, which is skipped.
        if ((header[5] & 0x40) != 0) {
            // Extended header: its size counts itself in 2.4, not in 2.3.
            pos = version == 4 ? syncSafe(tag, 0) : 4 + bigEndian(tag, 0);
        }
        String title = "", artist = "", album = "", year = "";
        // Parsing stops at padding (a zero byte), when fewer than 10 bytes remain for a frame
        // header, or at a negative position produced by a large 2.3 size.
        while (pos >= 0 && pos + 10 <= size && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // 2.4 frame sizes are sync-safe; 2.3 sizes are plain big-endian.
            int length = version == 4 ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            pos += 10;
            // An empty frame or one that runs past the tag ends parsing, and the frames read so
            // far are kept.
            if (length <= 0 || pos + length > size) {
                break;
            }
            switch (id) {
                case "TIT2": title = text(tag, pos, length); break;
                case "TPE1": artist = text(tag, pos, length); break;
                case "TALB": album = text(tag, pos, length); break;
                // TDRC (2.4) is a timestamp such as "2020-05-01"; its year comes first.
                case "TYER": case "TDRC":
                    year = text(tag, pos, length);
                    // "2020-05-01" gives "2020". A value shorter than four characters is kept
                    // whole.
                    year = year.substring(0, Math.min(4, year.length()));
                    break;
                default:
            }
            pos += length;
        }
        // info is set even when no known frame was found, with "" in every field.
        info = new TrackInfo(artist, album, year);
        return new TrackMetadata(title);
    }

    /** A text frame: an encoding byte, then the text, up to the first terminator. */
    private static String text(byte[] tag, int pos, int length) {
        Charset charset;
        switch (tag[pos]) {
            // UTF-16 reads the byte-order mark and assumes big-endian when there is none.
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1;
        }
        // The frame length includes the encoding byte. length >= 1 is guaranteed by the loop.
        String text = new String(tag, pos + 1, length - 1, charset);
        // Cutting at the first NUL drops the terminator and any further strings in the frame.
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static int syncSafe(byte[] b, int i) {
        // Example: bytes 00 00 02 01 give 257.
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int i) {
        // Example: bytes 00 00 01 01 give 257.
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }
}

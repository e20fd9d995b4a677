package com.mivorio.dev844351.app978841;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a page with a current index, a play order (the list's or a shuffled one) and a
 * repeat mode. PlaylistBuilder makes it from a page's four track arrays; PlaylistFile saves it.
 */
public class Playlist {
    /** The type of a track array entry that is expanded into the tracks of an M3U list. */
    static final String TYPE_M3U = "m3u";

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: next was asked for. AUTOMATIC: the track ended, so the repeat mode applies. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Asset sub-folder the asset uris are relative to; null when they are full asset paths. */
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();

    // Carried from the playlist into its expansion by the playlist managers, and saved with it.
    public String description, artist, imageUrl, album, genre, url, path, dirPath, expandMode, expandOptions;
    public long maxAgeMillis;
    public int expandFlags;
    public String[] files, descriptions, titles, trackTypes;

    /**
     * -1 means no current track. moveToNext() then goes to the first track in play order, and
     * previous() goes to the last.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; drawn by shuffle(). */
    private int[] shuffled;

    /**
     * build() and syncState() pass through the same lock, so a playlist built on a manager's
     * worker thread is seen whole by the thread that calls syncState() afterwards.
     */
    public static void syncState() {
        // The empty block is intended. Taking the lock after build() released it orders the
        // builder's writes before this thread's reads.
        synchronized (Playlist.class) {
        }
    }

    /** True when the page's tracks include an M3U list, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        for (int i = 0; i < types.length; i++) {
            // Types entries beyond the files array, and M3U entries with an empty file, don't
            // count.
            if (TYPE_M3U.equalsIgnoreCase(types[i]) && i < files.length && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The same playlist, possibly another build or load of it: the ids match. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same object, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // In SHUFFLE order, playedUris() draws a new shuffle when the stored one doesn't match the
        // item count, so this call can change the play order.
        return other != null && playedUris().equals(other.playedUris());
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri finds nothing, and items whose uri is null never match.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new random play order; the list itself keeps its order. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        shuffled = new int[indexes.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. MANUAL always moves on and wraps after the last.
     * AUTOMATIC keeps the track for ONE_TRACK, wraps for ALL_TRACKS and, for OFF, stays at the
     * last track and returns false. With no current track it moves to the first.
     */
    public boolean moveToNext(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK keeps the current track only when there is one. With no current track this
        // falls through and moves to the first.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] sequence = playSequence();
        // The position is -1 when the current index isn't in the sequence, so position + 1 is 0.
        // With 3 tracks in order and current 2, the position is 2 and 3 < 3 fails. MANUAL and
        // ALL_TRACKS wrap to 0; AUTOMATIC with OFF returns false and keeps 2.
        int position = positionOf(sequence, currentIndex);
        if (position + 1 < sequence.length) {
            currentIndex = sequence[position + 1];
        } else if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = sequence[0];
        }
        return true;
    }

    /** Moves to the previous track in play order, wrapping before the first. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] sequence = playSequence();
        int position = positionOf(sequence, currentIndex);
        // A position of 0, or -1 for no current track, goes to the last track in play order.
        currentIndex = sequence[position > 0 ? position - 1 : sequence.length - 1];
    }

    private int[] playSequence() {
        if (order == PlaylistOrder.SHUFFLE) {
            // The order is redrawn only when the count changes. Replacing items with the same
            // count keeps the old shuffle.
            if (shuffled == null || shuffled.length != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private List<String> playedUris() {
        List<String> uris = new ArrayList<>();
        for (int index : playSequence()) {
            uris.add(items.get(index).uri);
        }
        return uris;
    }

    /**
     * Builds a playlist from a page's track arrays (files, titles, descriptions, types). On a
     * manager's worker thread expand() also reads the M3U lists among them; cancel() stops it.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public String description, artist, imageUrl, album, genre, url, path, dirPath, expandMode, expandOptions;
        public long maxAgeMillis;
        public int expandFlags;
        public String[] files, descriptions, titles, trackTypes;

        /**
         * These are volatile, so cancel() from another thread is seen by the loops in expand() and
         * readM3u().
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the arrays at once; M3U entries are left to the manager's expand. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            String[] trackFiles = context.getResources().getStringArray(filesId);
            String[] trackTitles = context.getResources().getStringArray(titlesId);
            String[] trackDescriptions = context.getResources().getStringArray(descriptionsId);
            String[] types = context.getResources().getStringArray(typesId);
            for (int i = 0; i < trackFiles.length; i++) {
                // Entries are indexed by the files array, so the titles, descriptions and types
                // arrays must be at least as long.
                if (!TYPE_M3U.equalsIgnoreCase(types[i])) {
                    addItem(new AudioItem(trackFiles[i], trackTitles[i], trackDescriptions[i], AudioItem.TrackType.parse(types[i])));
                }
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays after the items already set, reading each M3U entry's list
         * for its tracks. A list that can't be read makes build() return null.
         */
        public PlaylistBuilder expand(String[] trackFiles, String[] trackTitles, String[] trackDescriptions, String[] types) {
            running = true;
            // The items set earlier are copied, so the list passed in is never appended to.
            items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            try {
                // Cancelling stops between entries without setting failed, so build() still
                // returns the tracks added so far.
                for (int i = 0; i < trackFiles.length && !cancelled; i++) {
                    if (TYPE_M3U.equalsIgnoreCase(types[i])) {
                        readM3u(trackFiles[i], trackTitles[i], trackDescriptions[i]);
                    } else {
                        addItem(new AudioItem(trackFiles[i], trackTitles[i], trackDescriptions[i], AudioItem.TrackType.parse(types[i])));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                // finished is set after a failure or a cancel too, so isPending() is false after
                // any run.
                finished = true;
            }
            return this;
        }

        /**
         * Each entry line becomes a track. "#EXTINF:seconds,Title" before it gives its title, and
         * -1 seconds (no end) marks a live stream.
         */
        private void readM3u(String listUrl, String listTitle, String listDescription) throws IOException {
            URLConnection connection = new URL(listUrl).openConnection();
            // The 15 s limits apply to connecting and to each read. A stalled server ends in a
            // SocketTimeoutException, which is an IOException, and so fails the expand.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The 8 skips "#EXTINF:". For "#EXTINF:-1,Radio" the seconds are "-1"
                        // (live) and the title is "Radio". "#EXTINF:120" has no comma, so it gives
                        // no title.
                        String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = seconds.trim().startsWith("-");
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addItem(new AudioItem(line, entryTitle != null && entryTitle.length() > 0 ? entryTitle : listTitle,
                                listDescription, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        // This is reset so that one #EXTINF applies only to the entry right after
                        // it.
                        entryTitle = null;
                        live = false;
                    }
                }
            }
        }

        private void addItem(AudioItem item) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(item);
        }

        public Playlist build() {
            // A single failed list drops the whole playlist.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            if (items != null) {
                // The list is copied, so later builder changes don't reach the playlist; the
                // AudioItem objects are shared.
                playlist.items.addAll(items);
            }
            playlist.description = description;
            playlist.artist = artist;
            playlist.imageUrl = imageUrl;
            playlist.album = album;
            playlist.genre = genre;
            playlist.url = url;
            playlist.path = path;
            playlist.dirPath = dirPath;
            playlist.expandMode = expandMode;
            playlist.expandOptions = expandOptions;
            playlist.maxAgeMillis = maxAgeMillis;
            playlist.expandFlags = expandFlags;
            // These arrays are shared with the builder, not copied.
            playlist.files = files;
            playlist.descriptions = descriptions;
            playlist.titles = titles;
            playlist.trackTypes = trackTypes;
            // The return must stay inside the lock, since syncState() depends on this release.
            synchronized (Playlist.class) {
                return playlist;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * One load or one save of a playlist: a JSON file in the app's files folder, with the time it
     * was saved. A missing file is a FileNotFoundException; an unreadable one an IOException.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCEL }

        /** Set from the main thread to stop a load; a save always runs to its end. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean error;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isPending() {
            return !running && !finished;
        }

        public boolean isRunning() {
            return running;
        }

        public void load(Context context, String filename) throws IOException {
            running = true;
            try {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    char[] buffer = new char[4096];
                    int count;
                    // Cancelling is checked between reads of up to 4096 chars. A cancelled load
                    // returns without error, leaves json unset and keeps the old timestamp.
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp is a JSONException and is reported as not a
                    // playlist file.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                error = true;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                error = true;
                throw e;
            } finally {
                running = false;
                finished = true;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // put() with a null value drops the key, so a null id is written as no key and
                // read back here as null.
                result.id = json.optString("id", null);
                result.order = PlaylistOrder.valueOf(json.getString("order"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The positions follow the order in write(): 0 title, 1 folder, 2 description and
                // so on to 11 expandOptions. Change both places together, or the fields swap.
                String[] texts = readTexts(json.getJSONArray("texts"));
                result.title = texts[0];
                result.folder = texts[1];
                result.description = texts[2];
                result.artist = texts[3];
                result.imageUrl = texts[4];
                result.album = texts[5];
                result.genre = texts[6];
                result.url = texts[7];
                result.path = texts[8];
                result.dirPath = texts[9];
                result.expandMode = texts[10];
                result.expandOptions = texts[11];
                result.maxAgeMillis = json.getLong("maxAgeMillis");
                result.expandFlags = json.getInt("expandFlags");
                // A null array is written as no key, and optJSONArray reads it back as null.
                result.files = readTexts(json.optJSONArray("files"));
                result.descriptions = readTexts(json.optJSONArray("descriptions"));
                result.titles = readTexts(json.optJSONArray("titles"));
                result.trackTypes = readTexts(json.optJSONArray("trackTypes"));
                JSONArray entries = json.getJSONArray("items");
                for (int i = 0; i < entries.length(); i++) {
                    // The fields are uri, title, description, type name, artist, album and year,
                    // in the order write() puts them.
                    String[] fields = readTexts(entries.getJSONArray(i));
                    AudioItem item = new AudioItem(fields[0], fields[1], fields[2],
                            fields[3] != null ? AudioItem.TrackType.valueOf(fields[3]) : null);
                    item.artist = fields[4];
                    item.album = fields[5];
                    item.year = fields[6];
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                error = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            running = true;
            try {
                // The save time is set before the file is written, and is kept even when the write
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("order", playlist.order.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("texts", texts(playlist.title, playlist.folder, playlist.description, playlist.artist,
                        playlist.imageUrl, playlist.album, playlist.genre, playlist.url, playlist.path,
                        playlist.dirPath, playlist.expandMode, playlist.expandOptions));
                out.put("maxAgeMillis", playlist.maxAgeMillis);
                out.put("expandFlags", playlist.expandFlags);
                out.put("files", texts(playlist.files));
                out.put("descriptions", texts(playlist.descriptions));
                out.put("titles", texts(playlist.titles));
                out.put("trackTypes", texts(playlist.trackTypes));
                JSONArray entries = new JSONArray();
                for (AudioItem item : playlist.items) {
                    entries.put(texts(item.uri, item.title, item.description,
                            item.type != null ? item.type.name() : null, item.artist, item.album, item.year));
                }
                out.put("items", entries);
                // MODE_PRIVATE replaces the whole file.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException | JSONException e) {
                error = true;
                throw new IOException("Can't write playlist file " + filename, e);
            } finally {
                running = false;
                finished = true;
            }
        }

        /** A JSON array of texts, null where a text is null; null for a null array. */
        private static JSONArray texts(String... values) {
            if (values == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String value : values) {
                // JSONObject.NULL keeps the slot, so the positions that readTexts() reads by stay
                // aligned.
                array.put(value != null ? value : JSONObject.NULL);
            }
            return array;
        }

        private static String[] readTexts(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                // isNull() turns a stored null back into null instead of reading it as text.
                values[i] = array.isNull(i) ? null : array.getString(i);
            }
            return values;
        }
    }
}

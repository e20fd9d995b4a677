package com.mivorio.dev844351.app978841;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's items by key (the track's uri). It holds at most capacity items: adding one
 * more drops the least recently used item, deletes its file and tells the DeleteListener. Every
 * state change is told to the StatusListener. The saver reads a map on its worker thread while the
 * service changes it, so access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every added item is evicted at once, file included, so EMPTY never holds an
     * item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        // Access order means get and put move a key to the end, so the eldest entry is the least
        // recently used. containsKey does not reorder.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3, adding a fourth distinct key removes the one touched
                // longest ago. Only one entry goes per put.
                if (size() <= capacity) {
                    return false;
                }
                // This runs inside put, under the map's lock, so the delete listener is called
                // while that lock is held.
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(String key, String path) {
        // An empty path means there is no file, so nothing is deleted and the listener is not
        // told.
        if (path.length() > 0) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, path, success);
            }
        }
    }

    /**
     * The caller must hold the lock. A new key can evict the eldest item.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Reading never adds a key: a missing key yields CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * The listener is called outside the lock, and only when the state actually changed.
     */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * These are two separately locked steps, so a reader in between sees the new size with the old
     * state.
     */
    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).available = flag;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).available;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = path;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getItemName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * The folder in the app's storage that the downloads go to.
     */
    public String getName() {
        // Not synchronized, because it reads no map state.
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A path in getName() for the uri's file, kept apart from other uris with the same file name.
     */
    public String generatePath(String key) {
        // Example: a uri ending in /music/My Song!.mp3 gives the hex of key.hashCode(), then
        // "_My_Song_.mp3". A uri without a path gives only the hex and "_". A negative hash still
        // prints as unsigned hex.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getName(), name).getPath();
    }

    /**
     * Adds the other map's items; where both hold a key, the other map's item is kept.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map's entries are copied under its own lock, then added under this one, so
            // the two locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The items are shared, not copied, so a change through either map shows in both. This
            // map's capacity still applies, and putAll can evict this map's items and delete their
            // files.
            items.putAll(copy);
        }
    }

    /**
     * Reads the map stored in the app's file of that name; a missing file throws
     * FileNotFoundException, a damaged one IOException or IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map has no delete listener. If the file holds more items than the default size, the
        // eldest are dropped as they are read, and their files are deleted.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Each item is read as key, state name, path, size and flag, the order save writes
            // them in. A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.itemFor(in.readUTF());
                // An unknown state name makes valueOf throw IllegalArgumentException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                item.available = in.readBoolean();
            }
        }
        return cache;
    }

    /**
     * Holding the lock for the whole write keeps the count and the entries consistent. The file is
     * replaced.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                out.writeBoolean(item.available);
            }
        }
    }
}

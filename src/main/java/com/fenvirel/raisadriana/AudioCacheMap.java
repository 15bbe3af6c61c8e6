/*
 * Holds a CacheItem per key, shared between the bound service and the helper IntentServices, and
 * saves them as one serialized HashMap in app-private storage. Reading an unknown key returns a
 * fresh empty item without storing it, while every setter creates the entry on demand. mergeFrom
 * folds a loaded map into this one. setKeep(false) hands file deletion to a FileDeleter and
 * reports the result later on the main thread.
 */
package com.fenvirel.raisadriana;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cached items by key (the audio's URL). The helper services read and write it from their
 * worker threads, so every access to the items holds the map's lock; the listeners are called
 * outside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * One static instance built with no delete listener; every reference to EMPTY sees the same
     * items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final HashMap<String,CacheItem> items = new HashMap<>();

    /**
     * Volatile because setters run on worker threads while the listeners may be swapped from
     * another thread; each use copies the field into a local first, so the null check and the call
     * see the same listener.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCache.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The item under key, created when absent. The caller holds the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Because the entry is stored here, any setter on an unknown key adds it and contains
            // turns true afterwards.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // For a known key the stored object itself is returned, not a copy.
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String key) {
        // An unknown key gives "", the path an empty item starts with.
        return getItem(key).path;
    }

    /**
     * The item is kept and its file exists.
     */
    boolean isDownloaded(String key) {
        CacheItem item = getItem(key);
        // An empty path is rejected before the file system is touched, and keep must be set too,
        // so a file left on disk after keep was cleared does not count.
        return item.keep && item.path.length() > 0 && new File(item.path).exists();
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // Comparing before overwriting means setting QUEUED twice in a row gives one callback,
            // not two.
            changed = item.status != status;
            item.status = status;
        }
        AudioCache.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Dropping the keep flag of an item whose file exists deletes that file and reports the
     * outcome to deleteListener.
     */
    void setKeep(final String key, boolean keep) {
        final String path;
        synchronized (this) {
            CacheItem item = item(key);
            item.keep = keep;
            // The path is captured under the lock, so the deletion below acts on the path current
            // when keep was cleared, even if setPath changes it later.
            path = item.path;
        }
        // Only clearing keep deletes; setting it to true, or clearing it for an item with no path
        // or no file, just updates the flag.
        if (!keep && path.length() > 0 && new File(path).exists()) {
            // The deletion runs on AsyncTask's background executor, and the listener is called on
            // the main thread after setKeep has already returned.
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onDeleteResult(key, path, result);
                }
            }).execute(path);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The public Music folder of external storage.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The download folder and the last segment of the key's URL path, e.g. "/sdcard/Music/a.mp3".
     */
    String makePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name != null ? name : "").getAbsolutePath();
    }

    /**
     * Takes every item of other that this map lacks, and other's item where only other's is
     * downloaded.
     */
    void mergeFrom(AudioCacheMap other) {
        // Copying other's items under other's lock first means the loop below never holds both
        // monitors at once, so two merges running in opposite directions cannot deadlock.
        HashMap<String,CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) others.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<String,CacheItem> entry : others.entrySet()) {
            String key = entry.getKey();
            // Example: map has "both" as ERROR and other has it as QUEUED, neither downloaded, so
            // map keeps ERROR; a key only other has is taken.
            if (!contains(key) || (other.isDownloaded(key) && !isDownloaded(key))) {
                synchronized (this) {
                    // The copy is stored, so later changes in other do not show up here.
                    items.put(key, entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items to the app's private file of that name.
     */
    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces earlier content; the whole HashMap is serialized under the lock,
        // so no setter can change it midway through the write.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            synchronized (this) {
                out.writeObject(items);
            }
        }
    }

    /**
     * Reads a map from the app's private file of that name; a missing file throws
     * FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            AudioCacheMap map = new AudioCacheMap(null);
            // The unchecked cast only proves the object is a Map; any other object fails with
            // ClassCastException. The new map has no listeners.
            map.items.putAll((Map<String,CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException | ClassCastException e) {
            // Only class and cast failures are wrapped; a FileNotFoundException from openFileInput
            // passes through unchanged, which lets the loader tell it apart.
            throw new IOException(e);
        }
    }
}

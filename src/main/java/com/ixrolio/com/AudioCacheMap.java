/*
 * Holds per-URI cache state in an access-ordered LinkedHashMap that is guarded by the object's own
 * lock. Every setter goes through itemFor, which creates a missing entry and then trims, so any
 * write can evict the least recently used unpinned entry and start an asynchronous FileDeleteTask
 * for its file. Status changes go to statusListener after the lock is released; deletions are
 * reported through deleteListener from the delete task's callback. save and load share one binary
 * layout, and load builds a new map that bypasses trimming.
 */
package com.ixrolio.com;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries keyed by URI, least recently used first. Past the capacity the least
 * recently used unpinned entry is dropped and its file deleted. The same map is read and written
 * as an app-private file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared map with capacity 0 and no delete listener. With that capacity, trim removes every
     * unpinned entry other than the one just added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus and deleteFile copy these into a local first, so the null check and the call use
     * the same reference.
     */
    CacheController.CacheStatusListener statusListener;
    FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * The true flag gives access order: get and put move an entry to the end, so the iterator in
     * trim meets the least recently used entry first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so this check leaves the eviction order unchanged.
     */
    public synchronized boolean isAvailable(String uri) {
        return items.containsKey(uri);
    }

    /**
     * An entry that exists but is not pinned counts as not cached. The get here also marks the
     * entry as recently used.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI yields a fresh default item that is not stored. Callers never get null,
        // and a lookup never adds an entry; an unknown URI therefore has the empty path.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized void setFilePath(String uri, String path) {
        // Unlike getItem, this creates the entry when it is missing, which can evict another one.
        itemFor(uri).filePath = path;
    }

    public synchronized String getItemFileName(String uri) {
        return AudioCacheService.fileNameOf(getFilePath(uri));
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        itemFor(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /**
     * The comparison and the write happen under the lock, but the listener is called after the
     * lock is released. Setting the same status twice therefore notifies only once.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(uri);
            changed = item.status != status;
            item.status = status;
        }
        CacheController.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * The two steps take the lock separately, so another thread can see the new progress before it
     * sees the new status.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * The folder downloads go to, on the shared storage.
     */
    public String getDirectory() {
        // The path is computed afresh on every call from the external storage root; nothing here
        // creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A new path in getDirectory named after the URI's last segment, with a number added before
     * the extension where a file or an entry already has that name.
     */
    public synchronized String createFileName(String uri) {
        // Example: for a URI ending in song.mp3, with song.mp3 already on disk and song-1.mp3 held
        // as an entry's path, the loop tries song-1.mp3 and returns song-2.mp3.
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI with no path segment falls back to the name audio.
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // getLastPathSegment returns the decoded segment, so an encoded slash would otherwise turn
        // into a subfolder.
        name = name.replace('/', '_');
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a leading dot stays part of the base name: .hidden gets no
        // extension and becomes .hidden-1.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || hasPath(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's entries, replacing those with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together. The CacheItem objects are shared
        // between both maps, not copied.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // A replaced key counts as an access and moves to the end. trim(null) then spares no
            // unpinned entry, so merged entries can be evicted at once.
            items.putAll(copy);
            trim(null);
        }
    }

    /**
     * Writes the map to the app-private file filename.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // Layout: the entry count, then for each entry its key, file path, pinned flag, status
        // name and progress, in access order. writeUTF rejects null, so every entry needs a
        // non-null path; a new CacheItem starts with an empty one.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the app-private file filename into a new map with the default capacity; a missing
     * file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Entries are put into items directly rather than through itemFor, so no trim runs. A file
        // with more entries than the capacity loads in full, and both listeners stay unset.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.filePath = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            // An unknown status name makes valueOf throw IllegalArgumentException. Wrapping it
            // means callers see every bad file as an IOException, as they already do for a
            // truncated one (EOFException).
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Callers must hold the lock; every caller is synchronized or inside synchronized (this). trim
     * receives the new key, so the entry just created is never the one evicted.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim(uri);
        }
        return item;
    }

    /**
     * A linear scan over all entries. createFileName uses it so that a path an entry still owns is
     * not handed out again, even after its file is gone.
     */
    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    // drops the least recently used unpinned entries, other than the one just added, past the
    // capacity, and deletes their files
    private void trim(String added) {
        // Example: capacity 2, entries A (pinned), B and C from oldest, and D just added. The size
        // is 4, A is skipped, B and C are removed, and the size of 2 stops the loop. If every
        // other entry is pinned, the iterator runs out and the map stays over capacity.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(added)) {
                it.remove();
                deleteFile(entry.getKey(), entry.getValue().filePath);
            }
        }
    }

    private void deleteFile(final String key, final String path) {
        // Entries with an empty path, or whose file is already gone, are dropped without a task,
        // so deleteListener hears only about files that existed at trim time.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // Read when the task finishes on the main thread, so the listener in place at
                    // that moment is the one told.
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}

/*
 * A mutable entry with public fields; it defaults to READY, progress 0, unpinned and an empty
 * path, and empty() returns a new such item each time.
 */
package com.ixrolio.com;

/**
 * One entry of an AudioCacheMap: where its file is, whether it is pinned, and how far it got.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean pinned;
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}

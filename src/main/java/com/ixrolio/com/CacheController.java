/*
 * Declares the single call through which a client hands in the listener for cache status changes.
 */
package com.ixrolio.com;

/**
 * What a bound client of the cache may hand in: the listener that every status change of the
 * current cache is forwarded to.
 */
public interface CacheController {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setCacheStatusListener(CacheStatusListener listener);
}

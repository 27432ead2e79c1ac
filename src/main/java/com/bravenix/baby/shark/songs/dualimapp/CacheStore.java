/*
 * Declares the operations a cache store must offer, keyed by a track's uri: reading an entry and
 * its status, path and file name, writing its size, status, path, completeness and position, and
 * registering one listener for status changes.
 */
package com.bravenix.baby.shark.songs.dualimapp;

/**
 * A store of cache entries keyed by track uri. Setting a status reports it to the listener.
 */
public interface CacheStore {
    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    CacheItem getCacheItem(String uri);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setItemSize(String uri, int size);

    /**
     * Like setItemStatus, but the change takes effect after delayMillis.
     */
    void setItemStatusDelayed(String uri, int delayMillis, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemPath(String uri, String path);

    void setItemComplete(String uri, boolean complete);

    void setPosition(String uri, int position);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String generateFilePath(String uri);
}

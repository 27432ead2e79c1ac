/*
 * Holds one cache entry's mutable fields, with defaults of an empty path, zero size and position,
 * not downloaded, and NONE.
 */
package com.bravenix.baby.shark.songs.dualimapp;

/**
 * One entry of the audio cache: where the track's copy lives, whether it is complete, its status
 * in the list and the position playback resumes from.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * One shared instance. Writing to it would change what every lookup miss returns.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public int size;
    /**
     * The offset that playback resumes from.
     */
    public int position;
    public boolean downloaded;
    public Status status = Status.NONE;

    /**
     * The shared entry for a uri that has none; it is only read.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

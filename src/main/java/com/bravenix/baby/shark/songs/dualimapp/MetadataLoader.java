package com.bravenix.baby.shark.songs.dualimapp;

/**
 * A running tag lookup, as its owner sees it: it can only be cancelled.
 */
public interface MetadataLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}

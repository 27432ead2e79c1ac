/*
 * One-method callback that receives a finished tag lookup's result.
 */
package com.bravenix.baby.shark.songs.dualimapp;

/**
 * Receives the tags that a MetadataLoadTask has read, on the main thread.
 */
public interface MetadataListener {
    void onMetadataLoaded(MediaMetadata metadata);
}

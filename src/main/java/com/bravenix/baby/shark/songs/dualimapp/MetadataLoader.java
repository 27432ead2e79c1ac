package com.bravenix.baby.shark.songs.dualimapp;

/**
 * A background tag lookup; MetadataLoadTask is the one there is.
 */
public interface MetadataLoader {
}

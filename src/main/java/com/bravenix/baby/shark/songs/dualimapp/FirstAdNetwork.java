package com.bravenix.baby.shark.songs.dualimapp;

/**
 * Stand-in: ads are an outside service that this build does not have. This network never shows an
 * ad.
 */
public final class FirstAdNetwork extends FallbackAdNetwork {
}

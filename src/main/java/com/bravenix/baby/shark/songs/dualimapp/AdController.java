package com.bravenix.baby.shark.songs.dualimapp;

/**
 * Stand-in: ads are an outside service that this build does not have. Controls no ad.
 */
final class AdController {
}

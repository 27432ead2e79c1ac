/*
 * Names each state the playlist manager records for its saved playlist: loading, expanding and
 * saving, each with its outcomes, plus UNKNOWN.
 */
package com.bravenix.baby.shark.songs.dualimapp;

/**
 * What the playlist manager last did with the saved playlist; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

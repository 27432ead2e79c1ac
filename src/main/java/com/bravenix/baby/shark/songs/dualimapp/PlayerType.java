/*
 * Single-value enum naming the one way tracks are played.
 */
package com.bravenix.baby.shark.songs.dualimapp;

/**
 * How podcast tracks are played; STREAM plays them straight from their uri.
 */
public enum PlayerType {
    STREAM
}

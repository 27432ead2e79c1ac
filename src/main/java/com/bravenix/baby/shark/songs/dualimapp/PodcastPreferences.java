/*
 * Reads the player type from the app's private podcast preferences file.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored in the app's podcast preferences, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.PodcastPreferences", Context.MODE_PRIVATE);
        // The stored text must be a PlayerType constant name; any other value makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}

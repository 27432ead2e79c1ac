/*
 * Gives the authority, table names and content uris that callers and YouTubeProvider share.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.net.Uri;

/**
 * Names of the YouTube feed's tables as YouTubeProvider serves them.
 */
public final class YouTubeContract {
    /**
     * The provider's matcher uses this same constant, so uris built here match it.
     */
    public static final String AUTHORITY = "com.bravenix.baby.shark.songs.dualimapp.youtube";

    private YouTubeContract() {
    }

    /** Channels: _id, title, link (the feed URL, unique), last_update. */
    public static final class ChannelsTable {
        public static final String TABLE = "channels";
        /**
         * A single row is addressed by appending its numeric _id, e.g. CONTENT_URI followed by /3.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /** Videos: _id, channel_id, title, video_id, description, pubdate, thumb, last_update. */
    public static final class VideosTable {
        public static final String TABLE = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}

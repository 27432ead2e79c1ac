/*
 * Holds the extra details the track info dialog shows. Instances are either the shared empty one
 * or built by fromMetadata from a file's tags, one localized line per present tag.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;

/**
 * What the track info dialog shows beside a track's own fields: a description (the song now on
 * air for a stream, the tags for a file), whether it is online, its listener counts and its
 * bitrate in kbps.
 */
public class StreamInfo {
    /**
     * Shared by every caller, so its public fields must not be changed.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String description = "";

    public String getDescription() {
        return this.description;
    }

    /**
     * One shared instance meaning nothing could be read; callers compare it by reference.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * A readable file's tags, one "Heading: value" line each, with its bitrate. Without any tag
     * the result is empty().
     */
    static StreamInfo fromMetadata(MediaMetadata metadata, int bitrate) {
        // MediaMetadata.empty() is compared by reference, as this class does with its own empty().
        if (metadata == null || metadata == MediaMetadata.empty()) {
            return EMPTY;
        }
        // Headings and the line format come from the application's string resources.
        Context context = AndromoApplication.getInstance();
        StringBuilder text = new StringBuilder();
        appendLine(context, text, R.string.track_info_artist, metadata.artist);
        appendLine(context, text, R.string.track_info_album, metadata.album);
        appendLine(context, text, R.string.track_info_year, metadata.year);
        appendLine(context, text, R.string.track_info_genre, metadata.genre);
        if (metadata.duration != null) {
            try {
                // duration must be whole milliseconds written as digits, e.g. "185000" gives 3:05;
                // other text is logged and the line skipped.
                appendLine(context, text, R.string.track_info_length, TimeFormatter.format(Integer.parseInt(metadata.duration.trim())));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // With no present tag the result is EMPTY, even when a bitrate is known.
        if (text.length() == 0) {
            return EMPTY;
        }
        StreamInfo info = new StreamInfo();
        info.description = text.toString();
        // A file that yielded tags counts as online.
        info.online = 1;
        info.bitrate = bitrate;
        return info;
    }

    private static void appendLine(Context context, StringBuilder text, int headingId, String value) {
        if (value != null && value.trim().length() > 0) {
            // Lines are joined by newlines, with none before the first.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(context.getString(R.string.track_info_line, context.getString(headingId), value.trim()));
        }
    }
}

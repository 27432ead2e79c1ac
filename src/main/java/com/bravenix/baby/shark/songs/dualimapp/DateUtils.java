/*
 * Converts between Date and text in two layouts: the fixed stored layout, both ways, and feed
 * timestamps, read only. Parse failures return null instead of throwing.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the YouTube tables store them: "yyyy-MM-dd HH:mm:ss", which sorts and compares as text.
 */
public final class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateUtils() {
    }

    public static String formatNow() {
        return format(new Date());
    }

    public static String format(Date date) {
        // A new formatter per call means no SimpleDateFormat instance is shared between threads.
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(FORMAT, Locale.US).format(date);
    }

    /** A stored date, or null when the text is not one. */
    public static Date parseDate(String text) {
        try {
            // Parsing starts at the beginning of the text, and text left over after a full match
            // is ignored.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A feed's RFC 3339 date ("2024-03-01T12:00:00+00:00" or "...Z"), or null when it is none. */
    public static Date parseFeedDate(String text) {
        // "Z" below API 24 takes only "+0000", so the offset loses its colon first.
        String plain = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            // For example, a trailing "+05:30" becomes "+0530" and a trailing "Z" becomes "+0000",
            // both of which the Z pattern letter accepts.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(plain);
        } catch (ParseException e) {
            return null;
        }
    }
}

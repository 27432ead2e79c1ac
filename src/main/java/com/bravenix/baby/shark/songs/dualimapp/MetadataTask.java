/*
 * Runs in the background with the stream uri as its first argument, fetches the server's status
 * page over HTTP and turns its comma-separated values into a StreamInfo through parse. Every
 * failure, from a bad uri to a non-200 answer, a network error or an unparsable page, returns
 * StreamInfo.empty() instead of throwing.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html beside the stream's path on the same host
 * and port (http://host:8000/;stream.mp3 gives http://host:8000/7.html), into a StreamInfo.
 */
public class MetadataTask extends ActivityDialogHelper<String> {

    public MetadataTask(ActivityDialogHelperListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Resolving against the stream URL replaces its last path segment; a malformed uri
            // throws MalformedURLException and an empty argument array throws
            // ArrayIndexOutOfBoundsException, both caught below.
            URL statusUrl = new URL(new URL(uris[0]), "7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // isCancelled is checked before each read, so a cancel stops the download between
            // 4096-byte chunks and whatever arrived so far is still parsed.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's text is "current listeners,status,peak listeners,max listeners,unique
     * listeners,bitrate,song title"; the title may itself hold commas. Anything else gives
     * StreamInfo.empty().
     */
    static StreamInfo parse(String page) {
        // fromHtml strips the page's tags first, and the limit of 7 keeps the last field whole:
        // "3,1,10,100,5,128,Song, Part 2" gives currentListeners 3, online 1, bitrate 128 and
        // description "Song, Part 2".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 6) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        // With exactly six fields description keeps whatever value StreamInfo starts with.
        if (fields.length > 6) {
            info.description = fields[6].trim();
        }
        return info;
    }
}

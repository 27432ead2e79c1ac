/*
 * Refreshes a channel's stored videos on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the extras and wraps the work in two broadcasts. fetch performs the HTTP
 * request and hands the response stream to parse, which turns each Atom entry into a ContentValues
 * row. store then writes those rows through the ContentResolver. When fetch or parse throws, store
 * is never reached, so no video is written or deleted and the channel's last_update stays as it
 * was.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Refreshes one channel: reads the channel's Atom feed at URL, stores its videos under CHANNEL_ID
 * (dropping the channel's videos the feed no longer lists when REMOVE_ITEMS_NOT_IN_FEED), stamps the
 * channel's last_update, and broadcasts FEED_STARTING before and FEED_PROCESSED after, also when the
 * feed could not be read.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";
    /**
     * Namespace URIs compared with parser.getNamespace(); an element is used only when both its
     * namespace and its local name match, so a same-named element from another namespace is
     * ignored.
     */
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String YT = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        sendStatus("com.bravenix.baby.shark.songs.dualimapp.intent.action.FEED_STARTING", url, true);
        try {
            // fetch finishes the whole download and parse before store starts, so a failure
            // part-way through the feed writes nothing.
            store(channelId, fetch(url), removeItemsNotInFeed);
        } catch (IOException | XmlPullParserException e) {
            // Only read and parse failures are caught here; any other exception leaves the method
            // before FEED_PROCESSED is sent.
            Log.w(TAG, "Feed not read: " + url, e);
        }
        sendStatus("com.bravenix.baby.shark.songs.dualimapp.intent.action.FEED_PROCESSED", url, false);
    }

    private void sendStatus(String action, String url, boolean starting) {
        Intent status = new Intent(action);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.setPackage(getPackageName());
        status.putExtra("URL", url);
        status.putExtra("STARTING", starting);
        sendBroadcast(status);
    }

    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Every status other than 200 becomes an IOException, which onHandleIntent logs as a
            // feed not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The feed's entries as video rows: video_id, title, pubdate, description, thumb. */
    private static List<ContentValues> parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing getNamespace() would not give these URIs, and none of the
        // checks against the constants would match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> videos = new ArrayList<>();
        ContentValues video = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String ns = parser.getNamespace();
            if (event == XmlPullParser.START_TAG) {
                if (ATOM.equals(ns) && "entry".equals(name)) {
                    video = new ContentValues();
                } else if (video == null) {
                    // Until an entry has started, start tags such as the feed's own title are
                    // skipped, so feed-level data never lands in a row.
                    continue;
                } else if (YT.equals(ns) && "videoId".equals(name)) {
                    // nextText() reads through the element's end tag, so the loop's next()
                    // continues after it and that end tag is never handled here.
                    video.put("video_id", parser.nextText());
                } else if (ATOM.equals(ns) && "title".equals(name)) {
                    video.put("title", parser.nextText());
                } else if (ATOM.equals(ns) && "published".equals(name)) {
                    String published = parser.nextText();
                    Date date = DateUtils.parseFeedDate(published);
                    // A date DateUtils can read is stored in DateUtils.format form; otherwise the
                    // raw published text is kept rather than dropping the field.
                    video.put("pubdate", date != null ? DateUtils.format(date) : published);
                } else if (MEDIA.equals(ns) && "description".equals(name)) {
                    video.put("description", parser.nextText());
                } else if (MEDIA.equals(ns) && "thumbnail".equals(name)) {
                    // The thumbnail URL comes from the element's url attribute, not its text; put
                    // replaces, so with several thumbnails the last one wins.
                    video.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && video != null && ATOM.equals(ns) && "entry".equals(name)) {
                videos.add(video);
                video = null;
            }
        }
        return videos;
    }

    private void store(long channelId, List<ContentValues> videos, boolean removeItemsNotInFeed) {
        ContentResolver resolver = getContentResolver();
        String channel = Long.toString(channelId);
        String now = DateUtils.formatNow();
        List<String> keep = new ArrayList<>();
        // keep holds the channel id first and then each video id, in the same order as the ? marks
        // of the delete selection.
        keep.add(channel);
        StringBuilder placeholders = new StringBuilder();
        for (ContentValues video : videos) {
            String videoId = video.getAsString("video_id");
            video.put("channel_id", channelId);
            video.put("last_update", now);
            // Update first and insert only when no row matched channel and video id, so a video
            // already stored is refreshed instead of duplicated.
            if (resolver.update(YouTubeContract.VideosTable.CONTENT_URI, video, "channel_id=? AND video_id=?",
                    new String[] { channel, videoId }) == 0) {
                resolver.insert(YouTubeContract.VideosTable.CONTENT_URI, video);
            }
            keep.add(videoId);
            placeholders.append(placeholders.length() == 0 ? "?" : ",?");
        }
        if (removeItemsNotInFeed) {
            String selection = "channel_id=?";
            // Example: with videos a and b the selection becomes channel_id=? AND video_id NOT IN
            // (?,?) with arguments [channel, a, b]; with an empty feed the clause is left out and
            // every video of the channel is deleted.
            if (placeholders.length() > 0) {
                selection += " AND video_id NOT IN (" + placeholders + ")";
            }
            resolver.delete(YouTubeContract.VideosTable.CONTENT_URI, selection, keep.toArray(new String[0]));
        }
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", now);
        resolver.update(YouTubeContract.ChannelsTable.CONTENT_URI, stamp, "_id=?", new String[] { channel });
    }
}

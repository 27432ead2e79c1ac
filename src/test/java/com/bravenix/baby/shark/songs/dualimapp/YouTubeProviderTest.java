/*
 * Tests the videos content provider and the feed service against an in-memory Robolectric
 * application. Rows go in through the ContentResolver, and the tests read them back the same way.
 * The service test points a channel at a local HTTP server that serves a feed file, runs the
 * service twice on that channel, and checks the channel's videos after each run.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * The link doubles as the title. The returned URI names the row, and ContentUris.parseId takes
     * its id from that URI.
     */
    private Uri insertChannel(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        return resolver.insert(YouTubeContract.ChannelsTable.CONTENT_URI, values);
    }

    private void insertVideo(long channelId, String videoId, String title) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("video_id", videoId);
        values.put("title", title);
        resolver.insert(YouTubeContract.VideosTable.CONTENT_URI, values);
    }

    /** "video_id=title" of a channel's videos, newest first. */
    private String videos(long channelId) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = resolver.query(YouTubeContract.VideosTable.CONTENT_URI, new String[] { "video_id", "title" },
                "channel_id = ?", new String[] { Long.toString(channelId) }, null)) {
            while (cursor.moveToNext()) {
                // Every row is written as "id=title;", so each entry ends in a semicolon and a
                // channel with no videos gives an empty string.
                text.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(';');
            }
        }
        return text.toString();
    }

    @Test
    public void insertingAStoredLinkReturnsItsRow() {
        Uri first = insertChannel("http://a/feed.xml");
        Uri other = insertChannel("http://b/feed.xml");
        // The later insert of the same link passes no last_update. Reading this stamp back
        // afterwards shows that the first row was kept and returned, not replaced by a new one.
        ContentValues stamp = new ContentValues();
        stamp.put("last_update", "2024-01-01 10:00:00");
        resolver.update(YouTubeContract.ChannelsTable.CONTENT_URI, stamp, "_id=?",
                new String[] { Long.toString(ContentUris.parseId(first)) });

        Uri again = insertChannel("http://a/feed.xml");
        assertEquals(first, again);
        assertNotEquals(first, other);
        try (Cursor cursor = resolver.query(again, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("2024-01-01 10:00:00", cursor.getString(cursor.getColumnIndexOrThrow("last_update")));
        }
    }

    @Test
    public void theServiceDropsVideosNotInTheFeedOnlyWhenAsked() throws Exception {
        // Port 0 lets the system pick a free port. The data folder is resolved against the working
        // directory of the test run.
        StubServer server = StubServer.start(0, new File("stubs/data"));
        try {
            String url = server.url("/youtube/feed.xml");
            long channel = ContentUris.parseId(insertChannel(url));
            long otherChannel = ContentUris.parseId(insertChannel("http://b/feed.xml"));
            // This video is stored with a title that differs from the one expected after the run,
            // so the assertion below shows that an existing video id gets its title updated rather
            // than being added a second time. The "gone" video does not appear in the expected
            // feed result.
            insertVideo(channel, "vid00000001", "Old title");
            insertVideo(channel, "gone", "Gone");
            insertVideo(otherChannel, "other", "Other");

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), YouTubeService.class)
                    .putExtra("URL", url).putExtra("CHANNEL_ID", channel);
            // Building the service with create() gives it a context. onHandleIntent is then called
            // directly, so the work finishes before the assertions run.
            YouTubeService service = Robolectric.buildService(YouTubeService.class, intent).create().get();
            service.onHandleIntent(intent);
            assertEquals("vid00000001=Baby Shark Dance;vid00000002=Shark Family Colors;gone=Gone;", videos(channel));

            // The same intent is reused, now with the removal flag. The "gone" video must
            // disappear, while the other channel's video must remain, which shows that removal is
            // limited to the given channel id.
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            service.onHandleIntent(intent);
            assertEquals("vid00000001=Baby Shark Dance;vid00000002=Shark Family Colors;", videos(channel));
            assertEquals("other=Other;", videos(otherChannel));
            try (Cursor cursor = resolver.query(ContentUris.withAppendedId(YouTubeContract.ChannelsTable.CONTENT_URI, channel),
                    new String[] { "last_update" }, null, null, null)) {
                cursor.moveToFirst();
                // The service must have written a last_update that DateUtils.parseDate can read.
                assertFalse(DateUtils.parseDate(cursor.getString(0)) == null);
            }
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            server.stop();
        }
    }
}

/*
 * Tests YouTubeActivity's feed screen against the local stub server. start stores the feed url in
 * the default preferences before the screen is built, so the screen reads it on create and queues
 * a YouTubeService start. runStartedServices runs each queued service on the test thread and
 * counts them, and waitForList polls until the list's loader has delivered the expected rows. The
 * tests check the list contents and a click that opens a video, the five-minute gap between
 * automatic refreshes kept through the channel's last_update, the refresh menu item, and the
 * spinner on a broken feed.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {
    private StubServer server;
    private Application app;
    /**
     * Url of the feed started last; runStartedServices expects every service intent to carry it.
     */
    private String feedUrl;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, new File("stubs/data"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<YouTubeActivity> start(String path) {
        feedUrl = server.url(path);
        // commit writes synchronously, so the url is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("youtube_feed_url", feedUrl).commit();
        ActivityController<YouTubeActivity> controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs what is due, so posts delayed by up
        // to that long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the services the screen started, as the system would; returns how many there were. */
    private int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every queued start must carry the current feedUrl as URL, so a start for another
            // feed fails the test.
            assertEquals(feedUrl, intent.getStringExtra("URL"));
            Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
            count++;
        }
        idle();
        return count;
    }

    /** The list once its loader has delivered the given number of rows, laid out. */
    private static RecyclerView waitForList(YouTubeActivity activity, int rows) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The loader queries on a thread of its own: wait (up to 10 s) until it has delivered.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails when the count never matched within the wait.
        assertEquals(rows, list.getAdapter().getItemCount());
        // Laying out at 1080 by 1920 lets getChildAt return the first rows in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void setChannelUpdatedMinutesAgo(int minutes) {
        ContentValues values = new ContentValues();
        // Sets last_update to now minus the given minutes, so 6 gives 360000 ms earlier, formatted
        // by DateUtils, on the channel row whose link is the feed url.
        values.put("last_update", DateUtils.format(new Date(new Date().getTime() - minutes * 60000L)));
        app.getContentResolver().update(YouTubeContract.ChannelsTable.CONTENT_URI, values, "link=?", new String[] { feedUrl });
    }

    @Test
    public void listsTheFeedsVideosNewestFirst() throws Exception {
        YouTubeActivity activity = start("/youtube/feed.xml").get();
        // One service for the first load; the list then shows the feed's two videos, newest first.
        assertEquals(1, runStartedServices());

        RecyclerView list = waitForList(activity, 2);
        View first = list.getChildAt(0);
        assertEquals("Baby Shark Dance", text(first, R.id.title));
        assertEquals("Sing and dance along with the shark family.", text(first, R.id.description));
        assertTrue(text(first, R.id.date), text(first, R.id.date).contains("2024"));
        assertEquals("Shark Family Colors", text(list.getChildAt(1), R.id.title));

        // Clicking a row opens its watch url with ACTION_VIEW.
        first.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.youtube.com/watch?v=vid00000001", opened.getDataString());
    }

    @Test
    public void anAutomaticRefreshWaitsFiveMinutesAfterTheLast() {
        ActivityController<YouTubeActivity> controller = start("/youtube/feed.xml");
        assertEquals(1, runStartedServices());

        // A resume right after a refresh starts nothing; once last_update is six minutes old, a
        // resume starts one.
        controller.pause().resume();
        assertEquals(0, runStartedServices());
        setChannelUpdatedMinutesAgo(6);
        controller.pause().resume();
        assertEquals(1, runStartedServices());

        // A second feed screen opened on top leaves this one its own feed when it resumes.
        controller.pause();
        // feedUrl is saved because start overwrites it with the broken feed's url, and it is
        // restored so that runStartedServices expects this screen's own feed.
        String url = feedUrl;
        start("/youtube/broken.xml");
        assertEquals(1, runStartedServices());
        feedUrl = url;
        setChannelUpdatedMinutesAgo(6);
        // On resume the first screen refreshes its own feed, not the one the second screen stored
        // in the preferences.
        controller.resume();
        assertEquals(1, runStartedServices());
    }

    @Test
    public void theRefreshItemForcesARefreshOnceTheLastHasEnded() {
        YouTubeActivity activity = start("/youtube/feed.xml").get();
        // A refresh is still running: the item starts no second one.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The only start is the one queued by create; running it ends that refresh.
        assertEquals(1, runStartedServices());

        // No refresh is running now, so the item queues a new start.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, runStartedServices());
    }

    @Test
    public void aBrokenFeedStopsTheSpinner() {
        YouTubeActivity activity = start("/youtube/broken.xml").get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Runs the broken feed's service by hand and then only one looper task, so the spinner is
        // still the action view.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(MenuItemCompat.getActionView(refresh));

        // idle runs the remaining tasks, which must clear the action view.
        idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        // The refresh has ended, so the item starts a new one.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, runStartedServices());
    }
}

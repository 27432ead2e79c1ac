/*
 * Robolectric tests drive the Audio185475 screen against the AudioService instance from
 * BoundServices and an Audio185475_PlaylistManager built directly. Robolectric only records the
 * services the screen starts, so runServices drains those intents and hands each to the matching
 * instance, idling the main looper between steps. open sets connectivity first, builds the
 * activity and then runs that queue. setUp registers a 60 s duration for every bundled track, and
 * the seek bar and time assertions depend on it.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio185475Test {
    /**
     * Asset folder and the four track files that get media info; their order matches the first
     * four rows of the list.
     */
    static final String FOLDER = "Audio185475/playlist_660395_495624_185475";
    static final String[] FILES = {"baby_shark.wav", "mommy_shark.wav", "daddy_shark.wav", "grandma_shark.wav"};

    /**
     * Action expected as the first broadcast when a screen opens online after the playlist was
     * saved.
     */
    private static final String LOADED = "com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private Application app;
    private BoundServices services;
    private AudioService service;
    private Audio185475_PlaylistManager manager;

    /** The media decoder is the host's part: each bundled track gets 60 s of media info. */
    static void addMediaInfo(Context context) throws IOException {
        for (String file : FILES) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(FOLDER + "/" + file)) {
                // MediaInfo(60000, 0) gives a 60 000 ms duration and no preparation delay; the
                // descriptor is closed once its data source is registered.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        addMediaInfo(app);
        services = new BoundServices(app);
        service = services.audio;
        // Created but never started by the system; runServices calls its onHandleIntent directly.
        manager = Robolectric.buildService(Audio185475_PlaylistManager.class).create().get();
    }

    private void setOnline(boolean online) {
        if (!online) {
            // Only the offline case changes anything; online relies on the network Robolectric
            // reports by default.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
    }

    /** Hands the intents the screen started to the audio service and the playlist manager. */
    private void runServices() {
        // Idle first so that work the screen posted has made its startService calls before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each handled intent can start further services, so the loop idles after every one and
        // ends only when the queue is empty; intents for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio185475_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio185475 open(boolean online) {
        setOnline(online);
        ActivityController<Audio185475> controller = Robolectric.buildActivity(Audio185475.class).setup();
        runServices();
        return controller.get();
    }

    private RecyclerView list(Audio185475 activity) {
        return list(activity, 800);
    }

    private RecyclerView list(Audio185475 activity, int height) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // There is no real layout pass in the test, so the list is measured and laid out at 480 px
        // wide by hand; only then does it hold child rows, and the 800 px default is expected to
        // show all five.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, height);
        return recycler;
    }

    private String rowTitle(Audio185475 activity, int row) {
        // getChildAt counts attached rows, so row equals the adapter position only while the list
        // shows its top.
        return ((TextView) list(activity).getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private String text(Audio185475 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(Audio185475 activity, int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void listShowsTheBundledTracks() {
        Audio185475 activity = open(false);
        RecyclerView recycler = list(activity);
        // Four bundled tracks plus a fifth row, Shark Radio.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Baby Shark", rowTitle(activity, 0));
        assertEquals("Grandma Shark", rowTitle(activity, 3));
        assertEquals("Shark Radio", rowTitle(activity, 4));
    }

    @Test
    public void stopReleasesABindThatNeverConnected() {
        // With AudioService unbindable its connection never connects; stopping must still unbind
        // it, and the count of 2 expects the failed bind's connection to be among those unbound.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        ActivityController<Audio185475> controller = Robolectric.buildActivity(Audio185475.class).setup();
        controller.stop();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() {
        Audio185475 activity = open(false);
        list(activity).getChildAt(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Mommy Shark", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(list(activity).getChildAt(1).isActivated());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time is expected to be INVISIBLE after 600 ms of looper time,
        // and VISIBLE again once the next track plays.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.next);
        assertEquals("Daddy Shark", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // From Daddy Shark two steps back: Mommy Shark, then Baby Shark.
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Baby Shark", text(activity, R.id.track_title));
        assertTrue(service.isPlaying());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Max equals the registered 60 000 ms duration, so progress is in milliseconds.
        assertEquals(60000, seekBar.getMax());
        // fromUser is true, so the listener seeks; 30000 ms is shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        Audio185475 activity = open(false);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before any track is chosen, the menu item only shows a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        list(activity).getChildAt(3).performClick();
        runServices();
        // At 100 px high and scrolled to the top, row 3 is off screen; after the menu action the
        // list is laid out again so the visible range reflects the scroll.
        list(activity, 100).scrollToPosition(0);
        LinearLayoutManager rows = (LinearLayoutManager) list(activity, 100).getLayoutManager();
        assertTrue(rows.findLastVisibleItemPosition() < 3);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        list(activity, 100);
        assertTrue(rows.findFirstVisibleItemPosition() <= 3 && rows.findLastVisibleItemPosition() >= 3);
    }

    @Test
    public void modesChangeShowToastsAndPersist() {
        Audio185475 activity = open(false);
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each repeat click moves one step: first repeating the current song, then all songs.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off through the menu rather than the indicator, with no toast checked.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);

        // A second screen must read the modes the first one stored; onPrepareOptionsMenu is called
        // so the checked states reflect them.
        Audio185475 again = open(false);
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void managerLoadsExpandsSavesAndRefreshes() {
        Audio185475 activity = open(true);
        assertEquals(5, list(activity).getAdapter().getItemCount());
        // Online, the manager writes the playlist to this file in the app's files directory and
        // records SAVED.
        assertTrue(new File(app.getFilesDir(), "Audio185475_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio185475_PlaylistManager.readStatus(activity));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // During the refresh the menu item carries an action view; it is removed once the
        // manager's intent has been handled.
        assertNotNull(refresh.getActionView());
        runServices();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio185475_PlaylistManager.readStatus(activity));
        assertEquals("Mommy Shark", rowTitle(activity, 1));
        list(activity).getChildAt(1).performClick();
        runServices();
        Notification playing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The playback notification's content intent targets the screen's class.
        assertEquals(Audio185475.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cleared so that index 0 is the first broadcast sent by the new screen.
        shadowOf(app).clearBroadcastIntents();
        Audio185475 again = open(true);
        assertEquals(LOADED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(5, list(again).getAdapter().getItemCount());
    }
}

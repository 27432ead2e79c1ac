/*
 * Checks Playlist under Robolectric. It covers how next and previous move through the tracks under
 * each repeat and shuffle mode, that isSameAs compares only the id, and that a PlaylistLoadTask
 * writes a playlist to app-private storage and reads it back. The last test drives
 * Audio185475_PlaylistManager with LOAD, EXPAND and CANCEL intents and checks both the status it
 * stores, read back through readStatus, and the broadcasts it sends. The playlist helper builds
 * every fixture, and save returns the time the task wrote so a test can age a file past a maximum
 * age.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix shared by the manager's action, extra and broadcast names; each test appends
     * the rest of the name to it.
     */
    private static final String PREFIX = "com.bravenix.baby.shark.songs.dualimapp.";

    private Application app;

    @Before
    public void setUp() {
        // Application context that save and load use to open files in app-private storage.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a playlist with the given id and count tracks, all of type FILE, named track0.wav,
     * track1.wav and so on, with empty descriptions and the title Songs; count 0 yields an empty
     * playlist.
     */
    private static Playlist playlist(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "FILE";
        }
        return new Playlist.PlaylistExpandTask(id, "Songs").addTracks(files, titles, descriptions, types).build();
    }

    /** Returns the time written into the file. */
    private long save(Playlist playlist, String fileName) throws IOException {
        // The task is built from the playlist so save can write it; savedTimeMillis is read only
        // after save has run.
        Playlist.PlaylistLoadTask task = new Playlist.PlaylistLoadTask(playlist);
        // try-with-resources closes the stream, so the file is complete before any test loads it.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            task.save(out);
        }
        return task.savedTimeMillis;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // The test expects a manual next on a fresh playlist to return 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(2);
        // In the default repeat mode, a track ending on the last index 2 gives -1 and leaves the
        // current index at 2, while a manual next wraps to 0 and previous from 0 wraps back to 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());

        // ONE_TRACK repeats only when a track ends: TRACK_ENDED stays on 2, while a manual next
        // still moves on, here wrapping to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps from the last index 2 to 0 even when a track ends; an empty playlist
        // gives -1 whatever the reason.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist("empty", 0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndWalksItsOrder() {
        Playlist playlist = playlist("p", 6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle, which puts index 4 at the front of
        // shuffleOrder.
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        List<Integer> order = playlist.shuffleOrder;
        assertEquals(4, order.get(0).intValue());
        // Sorting a copy checks that the order is a permutation of 0 to 5 without changing
        // shuffleOrder itself.
        List<Integer> sorted = new ArrayList<>(order);
        java.util.Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), sorted);
        // Each TRACK_ENDED step follows shuffleOrder positions 1 to 5, so after five steps the
        // last position is current and the next ending returns -1.
        for (int i = 1; i < 6; i++) {
            assertEquals(order.get(i).intValue(), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        }
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        // previous steps back one position in shuffleOrder, to position 4, and a manual next
        // returns to position 5.
        assertEquals(order.get(4).intValue(), playlist.previous());
        assertEquals(order.get(5).intValue(), playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void sameAsComparesTheIdOnly() {
        Playlist playlist = playlist("p", 3);
        // The same id with a different track count still counts as the same, a different id does
        // not, and null gives false.
        assertTrue(playlist.isSameAs(playlist("p", 5)));
        assertFalse(playlist.isSameAs(playlist("q", 3)));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void saveAndLoadRoundTrip() throws IOException {
        // The id holds a slash; the test expects it back unchanged as the loaded folder.
        Playlist playlist = playlist("Audio185475/list", 4);
        playlist.className = Audio185475.class.getName();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // shuffle runs after setCurrentIndex(1), so the saved order starts with 1 and the round
        // trip can compare both the order and the current index.
        playlist.shuffle();
        // Taken before save so the saved time can be bounded on both sides.
        long before = System.currentTimeMillis();
        save(playlist, "list.dat");

        Playlist.PlaylistLoadTask task = new Playlist.PlaylistLoadTask();
        task.load(app, "list.dat");
        assertEquals(Playlist.PlaylistLoadTask.LoadState.DONE, task.state);
        assertTrue(task.savedTimeMillis >= before && task.savedTimeMillis <= System.currentTimeMillis());
        // The Playlist constructor takes the loaded task, so load must have reached DONE first.
        Playlist loaded = new Playlist(task, app);
        assertEquals("Audio185475/list", loaded.folder);
        assertEquals(playlist.className, loaded.className);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(playlist.timestamp, loaded.timestamp);
    }

    @Test
    public void loadFailsWithoutFileAndOnForeignFile() throws IOException {
        Playlist.PlaylistLoadTask task = new Playlist.PlaylistLoadTask();
        try {
            // A missing file surfaces as a thrown FileNotFoundException rather than as an ERROR
            // state.
            task.load(app, "none.dat");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("foreign.dat", Context.MODE_PRIVATE)) {
            // These bytes are no saved playlist; load then returns normally and reports the
            // failure through the ERROR state.
            out.write("{\"json\": true}".getBytes("UTF-8"));
        }
        task.load(app, "foreign.dat");
        assertEquals(Playlist.PlaylistLoadTask.LoadState.ERROR, task.state);
    }

    @Test
    public void managerReportsStaleAndForeignFilesAndACancelOnce() throws Exception {
        // The manager is given a maximum age of 10 ms, so the loop waits until more than 10 ms
        // have passed since the save, which makes the file older than that.
        long saved = save(playlist("p", 2), "old.dat");
        while (System.currentTimeMillis() <= saved + 10) {
            Thread.sleep(1);
        }
        Audio185475_PlaylistManager manager = Robolectric.buildService(Audio185475_PlaylistManager.class).create().get();
        Intent load = new Intent(PREFIX + "Audio185475.PlaylistManager.action.LOAD");
        load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "old.dat");
        load.putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L);
        // onHandleIntent is called directly, so the load runs on the test thread and its status
        // and broadcast can be checked as soon as it returns.
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, Audio185475_PlaylistManager.readStatus(app));
        // Index 0 is the first broadcast this manager sent in the test.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PREFIX + "Audio185475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("STALE", sent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

        // A file that is no playlist ends the load as an error.
        try (FileOutputStream out = app.openFileOutput("foreign.dat", Context.MODE_PRIVATE)) {
            out.write("{\"json\": true}".getBytes("UTF-8"));
        }
        // The same LOAD intent is reused with only the file name replaced, so the 10 ms maximum
        // age still applies.
        load.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "foreign.dat");
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio185475_PlaylistManager.readStatus(app));
        assertEquals("ERROR_LOADING", shadowOf(app).getBroadcastIntents().get(1).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

        // A cancel that comes before an expansion starts is reported once, as a cancel.
        Audio185475_PlaylistManager.setCurrentPlaylist(playlist("p", 2));
        // The CANCEL goes through onStartCommand, as the system would deliver it, before the
        // EXPAND is handled; the test expects the expansion to end as CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "Audio185475.PlaylistManager.action.CANCEL"), 0, 2);
        manager.onHandleIntent(new Intent(PREFIX + "Audio185475.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio185475_PlaylistManager.readStatus(app));
        // Three broadcasts in all, one each for the stale load, the failed load and the cancel, so
        // the cancel was reported only once.
        assertEquals(3, shadowOf(app).getBroadcastIntents().size());
    }
}

/*
 * Drives the audio services directly through onStartCommand under Robolectric, checking playback
 * state, position, now-playing text, repeat handling at the end of a track and the error broadcast
 * for a track that cannot be opened. Each test builds a service and gives it a playlist. It then
 * alternates send, which delivers one action intent and drains the main looper, with play, which
 * moves the looper clock forward so the shadow player's position advances. The soundboard test
 * also plays a URL from a local stub server, and the server field lets tearDown stop it whatever
 * the outcome.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the soundboard's action strings; an action name such as PLAY is appended to build
     * each intent.
     */
    private static final String SOUNDBOARD = "com.bravenix.baby.shark.songs.dualimapp.soundboard.action.";

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test because each test gets a fresh application.
        Audio185475Test.addMediaInfo(app);
    }

    @After
    public void tearDown() {
        // Only the soundboard test starts a server, so the field is null in the other tests.
        if (server != null) {
            server.stop();
        }
    }

    private Playlist playlist() {
        // Four FILE tracks titled Baby, Mommy, Daddy and Grandma at indexes 0 to 3; a new Playlist
        // each call, so no test shares playlist state.
        return new Playlist.PlaylistExpandTask(Audio185475Test.FOLDER, "Songs")
                .addTracks(Audio185475Test.FILES, new String[]{"Baby", "Mommy", "Daddy", "Grandma"},
                        new String[]{"", "", "", ""}, new String[]{"FILE", "FILE", "FILE", "FILE"})
                .build();
    }

    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action);
        // A negative index means the intent carries no track extra, as for pause, skip or stop.
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Drains the work the action posted so the asserts after each send see the settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(AudioService service, int seconds) {
        // Advancing the clock rather than sleeping is what moves playback on: 10 seconds here
        // reads back as 10000 ms from getCurrentPosition.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void soundboardRunsUnderItsOwnActions() throws IOException {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist());
        send(service, SOUNDBOARD + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals("Baby", service.getNowPlayingText());
        play(service, 10);
        assertEquals(10000, service.getCurrentPosition());
        // Playing the same index again restarts it, so the position drops from 10000 back to 0
        // while it keeps playing.
        send(service, SOUNDBOARD + "PLAY", 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());

        send(service, SOUNDBOARD + "PAUSE", -1);
        assertTrue(service.isPaused());
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", -1);
        assertTrue(service.isPlaying());
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        // The second PAUSE_IF_PLAYING finds the player already paused and leaves it paused.
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        // SKIP from index 0 moves on to index 1, Mommy.
        send(service, SOUNDBOARD + "SKIP", -1);
        assertEquals("Mommy", service.getNowPlayingText());
        play(service, 5);
        // Five seconds into the track, REWIND brings the position back to 0.
        send(service, SOUNDBOARD + "REWIND", -1);
        assertEquals(0, service.getCurrentPosition());
        send(service, SOUNDBOARD + "STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        server = StubServer.start(0, new File("stubs/data"));
        String url = server.url("/audio/clip.wav");
        // The shadow player plays only data sources it has media info for; this one lasts 3000 ms
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent load = new Intent(SOUNDBOARD + "URL", Uri.parse(url));
        service.onStartCommand(load, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(url, service.getNowPlayingText());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // Index 3 is the last of the four tracks; with no repeat mode set, running 61 seconds
        // takes it past its end and the service stops.
        send(service, service.getPlayAction(), 3);
        play(service, 61);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of track 3 wraps to index 0 and playback goes on.
        send(service, service.getPlayAction(), 3);
        play(service, 61);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 0 at its end instead of advancing, yet the next action still
        // moves to index 1.
        play(service, 61);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service, service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedIsReportedAsError() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = new Playlist.PlaylistExpandTask(Audio185475Test.FOLDER, "Songs")
                .addTracks(new String[]{"missing.wav"}, new String[]{"Missing"}, new String[]{""}, new String[]{"FILE"})
                .build();
        service.setPlaylist(playlist);
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // The error is read from the last broadcast the application sent, and its message names
        // the track by its title.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.bravenix.baby.shark.songs.dualimapp.broadcast.ERROR", last.getAction());
        assertEquals("Unable to open Missing", last.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.extra.ERROR_MESSAGE"));
    }
}

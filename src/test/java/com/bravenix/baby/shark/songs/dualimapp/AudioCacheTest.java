/*
 * Robolectric tests of AudioCacheService and the services it starts (FileDownloader,
 * AudioCacheSaver and AudioCacheLoader) against a StubServer serving files from stubs/data.
 * Started services are only recorded, so runStarted takes the next recorded intent, checks its
 * target and builds that service by hand. AsyncTask background work runs inline while its results
 * still wait on the main looper, so each step ends with idle(). Outcomes are read from the cache's
 * status and file queries and from the most recent broadcast of a given action.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.bravenix.baby.shark.songs.dualimapp.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; server.url builds full URLs on it.
        server = StubServer.start(0, new File("stubs/data"));
        app = RuntimeEnvironment.getApplication();
        // Background work of the AsyncTasks runs at once; its results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService startCache(String action, String extra, String value) {
        // create, then startCommand with startId 1; idling afterwards delivers whatever the start
        // posted to the main looper.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent(action, extra, value)).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    private static Intent intent(String action, String extra, String value) {
        return new Intent(action).putExtra(extra, value);
    }

    /** Runs the service that the code started last, as the system would. */
    private <T extends Service> T runStarted(Class<T> serviceClass) {
        // Consumes one recorded start, so a later call sees the next; a missing start or one for
        // another service fails the test.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(serviceClass.getName(), started.getComponent().getClassName());
        T service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the end so the most recent broadcast of that action wins; null when none was
        // sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadedTrackIsFoundAgainAndDeleted() throws Exception {
        String uri = server.url("/cache/track.mp3");
        AudioCacheService cache = startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        // QUEUED as soon as the request is accepted, before any downloader has run.
        assertEquals(Status.QUEUED, cache.getStatus(uri));

        runStarted(FileDownloader.class);
        assertTrue(cache.isCached(uri));
        assertEquals(Status.DOWNLOADED, cache.getStatus(uri));
        File file = new File(cache.getFilePath(uri));
        // The cached file must hold exactly the bytes the server sent.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/cache/track.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // BC_DOWNLOADED carries the same path the cache reports for the uri.
        assertEquals(file.getPath(), lastBroadcast(AudioCacheService.BC_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // Asked again, the track is found in the cache and not fetched a second time.
        cache.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        idle();
        // No second FileDownloader start is recorded for a track already in the cache.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(cache.hasItem(uri));
        assertEquals(file.getPath(), lastBroadcast(AudioCacheService.BC_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        cache.onStartCommand(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri), 0, 3);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(Status.READY, cache.getStatus(uri));
        assertEquals(uri, lastBroadcast(AudioCacheService.BC_DELETED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A delete that ends after the service is gone still removes the file.
        cache.onStartCommand(intent(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri), 0, 4);
        runStarted(FileDownloader.class);
        file = new File(cache.getFilePath(uri));
        cache.onStartCommand(intent(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri), 0, 5);
        // onDestroy runs before the looper is idled, so the delete's result is still pending when
        // the service is torn down.
        cache.onDestroy();
        idle();
        assertFalse(file.exists());
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download request is dropped: no downloader start and no cache
        // item.
        shadowOf(manager).setActiveNetworkInfo(null);
        String uri = server.url("/cache/track.mp3");
        AudioCacheService cache = startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(uri));
    }

    @Test
    public void mapSurvivesSaveAndLoadAndPendingFileLoadsAfterSave() {
        String uri = server.url("/cache/track.mp3");
        // ACTION_START with an empty filename only gets a running service; the item is then built
        // directly through the setters.
        AudioCacheService first = startCache(AudioCacheService.ACTION_START, AudioCacheService.EXTRA_FILENAME, "");
        String path = first.generateFilePath(uri);
        first.setItemPath(uri, path);
        first.setItemComplete(uri, true);
        first.setItemStatus(uri, Status.DOWNLOADED);
        first.setPosition(uri, 4200);
        // Saving runs in AudioCacheSaver, which must be run before BC_SAVED reports the file name.
        first.onStartCommand(intent(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 2);
        runStarted(AudioCacheSaver.class);
        assertEquals("first.dat", lastBroadcast(AudioCacheService.BC_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        AudioCacheService second = startCache(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat");
        // A load request alone leaves the map empty; items appear only once AudioCacheLoader has
        // run.
        assertFalse(second.hasItem(uri));
        runStarted(AudioCacheLoader.class);
        assertEquals("first.dat", second.loadedFilename);
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, second.getStatus(uri));
        assertEquals(4200, second.getCacheItem(uri).position);
        // The loaded map reports status changes again.
        second.setItemStatus(uri, Status.PLAYING);
        assertEquals(Status.PLAYING.name(), lastBroadcast(AudioCacheService.BC_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));

        // Switching files as the playlist screen does: the loaded file is saved first, then the
        // pending one is loaded; a file never written loads as an empty map.
        second.pendingFilename = "other.dat";
        // The save goes to the file already loaded; loadedFilename changes only when the loader
        // for the pending file finishes, and pendingFilename is emptied after that.
        second.saveCache(second.loadedFilename);
        assertEquals("first.dat", second.loadedFilename);
        runStarted(AudioCacheSaver.class);
        runStarted(AudioCacheLoader.class);
        assertEquals("other.dat", second.loadedFilename);
        assertEquals("", second.pendingFilename);
        assertFalse(second.hasItem(uri));
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() {
        // Two failing fetches, page.html for the HTML refusal and missing.mp3 for an HTTP error;
        // neither may leave the target or its .part file behind.
        for (String path : new String[] {"/cache/page.html", "/cache/missing.mp3"}) {
            String uri = server.url(path);
            AudioCacheService cache = startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
            // The target path is taken before the download so that its absence can be checked
            // afterwards.
            String target = cache.getFilePath(uri);
            runStarted(FileDownloader.class);

            assertEquals(path, Status.ERROR, cache.getStatus(uri));
            assertFalse(cache.isCached(uri));
            assertFalse(path, new File(target).exists());
            assertFalse(path, new File(target + ".part").exists());
            Intent error = lastBroadcast(FileDownloader.BC_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        }
    }

    @Test
    public void cancelStopsQueuedDownload() {
        // A paused executor holds the download's background work until runAll, so the cancel is
        // handled while the download is still waiting.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        String uri = server.url("/cache/track.mp3");
        AudioCacheService cache = startCache(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        FileDownloader downloader = runStarted(FileDownloader.class);

        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        idle();
        // The held work runs only after the cancel; it must then neither write the file nor send
        // BC_DOWNLOADED.
        executor.runAll();
        idle();

        assertEquals(Status.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertNull(lastBroadcast(FileDownloader.BC_DOWNLOADED));
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void screenLoadsItsCacheFileAndBringsRowStatesInLine() throws Exception {
        // External storage is reported as mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offline, the screen builds its fixed playlist at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BoundServices services = new BoundServices(app);
        AudioCacheService cache = services.cache;
        // Only Daddy Shark's file exists on disk; Baby Shark is marked downloaded and complete
        // without one.
        File kept = new File(cache.generateFilePath("daddy_shark.wav"));
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        for (String uri : new String[] {"baby_shark.wav", "daddy_shark.wav"}) {
            cache.setItemPath(uri, cache.generateFilePath(uri));
            cache.setItemComplete(uri, true);
            cache.setItemStatus(uri, Status.DOWNLOADED);
        }
        // Mommy Shark is marked PLAYING although nothing plays.
        cache.setItemStatus("mommy_shark.wav", Status.PLAYING);

        ActivityController<Audio185475> controller = Robolectric.buildActivity(Audio185475.class).setup();
        idle();

        // A copy whose file is gone is no longer cached; a stale PLAYING row is stopped.
        assertFalse(cache.isCached("baby_shark.wav"));
        assertTrue(cache.isCached("daddy_shark.wav"));
        assertEquals(Status.STOPPED, cache.getStatus("mommy_shark.wav"));
        Intent started;
        // Other service starts are skipped until the loader's; the loop expects one to have been
        // recorded.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(AudioCacheLoader.class.getName()));
        // The screen's own cache file name, passed to the loader.
        assertEquals("Audio185475_cache.dat", started.getStringExtra(AudioCacheService.EXTRA_FILENAME));

        controller.pause().stop();
        // Pausing and stopping the screen must release every service binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}

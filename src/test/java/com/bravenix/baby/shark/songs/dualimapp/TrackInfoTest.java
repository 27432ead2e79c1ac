/*
 * Drives the long-press menu of Audio185475's playlist list against a local stub HTTP server.
 * setUp starts the server, marks storage as mounted, takes the network away so the bundled
 * playlist is built at once, and makes AsyncTask work run inline. Each test replaces rows through
 * putTrack, opens a menu entry with longPressAndPick, and reads the resulting info dialog, share
 * intent, toast or SetRingtoneService broadcast. Ringtone work is queued as a started service and
 * run by hand through runRingtoneService, and idle drains the main looper after each step because
 * results still arrive through it.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import stubs.StubServer;

/**
 * The long-press menu of the playlist screen: track info, share, set as ringtone, notification or
 * alarm sound, and their refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Name of the storage permission the set-as jobs need; tests grant it or expect the screen to
     * request it.
     */
    private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private BoundServices services;
    private ActivityController<Audio185475> controller;
    private Audio185475 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; tests build their urls with server.url so they
        // follow it, and the served files come from stubs/data.
        server = StubServer.start(0, new File("stubs/data"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offline, the screen builds its bundled playlist at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        services = new BoundServices(app);
        // Background work of the lookups runs at once; its results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the activity through create, start and resume, so its list exists when setUp
        // returns.
        controller = Robolectric.buildActivity(Audio185475.class).setup();
        activity = controller.get();
        // Drains what the start posted to the main looper before any test looks at the rows.
        idle();
    }

    @After
    public void tearDown() {
        // Stops the server each test started, so the next test gets its own.
        server.stop();
    }

    @Test
    public void trackInfoOfLiveStreamShowsItsStatusPage() {
        // Row 0 becomes a live stream served by the stub, so the info comes from the server's
        // status page; the test expects the artist line to be hidden for a stream.
        putTrack(0, server.url("/stream/live.mp3"), "Shark Radio", AudioItem.TrackType.LIVE_STREAM);
        longPressAndPick(0, "Track info");
        View info = infoDialog();
        assertEquals("Shark Radio\n\nBaby Shark Dance, Live & Loud", text(info, R.id.title_text));
        assertEquals("Stream is online\nCurrent listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfBundledTrackShowsItsTags() {
        // Every asset file descriptor maps to the same data source key, asset, so metadata added
        // under that key answers for the bundled track at row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Pinkfong");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        // A duration of 2000 ms shows as 0:02 and, together with the asset's size, sets the
        // bitrate checked below.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        longPressAndPick(0, "Track info");
        View info = infoDialog();
        assertEquals("Baby Shark\n\nArtist: Pinkfong\nYear: 2016\nLength: 0:02", text(info, R.id.title_text));
        assertEquals("Doo doo doo", text(info, R.id.description_text));
        // 8044 bytes over 2 s.
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 32 kbps"));
    }

    /** A remote file's tags are read by its uri; the bitrate comes in bits per second. */
    @Test
    public void trackInfoOfRemoteFileShowsItsTags() {
        String uri = server.url("/cache/track.mp3");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_GENRE, "Kids");
        // 96000 bits per second shows as 96 kbps, so the value is divided by 1000.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        putTrack(1, uri, "Remote Shark", AudioItem.TrackType.FILE);
        longPressAndPick(1, "Track info");
        View info = infoDialog();
        // Only the tags that are present are listed, here just Genre.
        assertEquals("Remote Shark\n\nGenre: Kids", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
    }

    /** Nothing readable: a missing status page, a bad one, one without a title. */
    @Test
    public void unreadableInfoFallsBackToEmpty() {
        // The stub serves nothing under /nothing, so the lookup fails and the dialog shows the
        // title alone, with the stream heading gone.
        putTrack(0, server.url("/nothing/live.mp3"), "Gone Radio", AudioItem.TrackType.LIVE_STREAM);
        longPressAndPick(0, "Track info");
        View info = infoDialog();
        assertEquals("Gone Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // assertSame checks that parse returns the shared empty instance both for a body with no
        // comma-separated fields and for one where a numeric field holds x.
        assertSame(StreamInfo.empty(), MetadataTask.parse("<html><body>Invalid request</body></html>"));
        assertSame(StreamInfo.empty(), MetadataTask.parse("<html><body>1,1,5,x,2,64,Song</body></html>"));
        // Six fields and no title: parse still returns an info, with an empty description and
        // online 0.
        StreamInfo noTitle = MetadataTask.parse("<html><body>1,0,5,32,2,64</body></html>");
        assertEquals("", noTitle.getDescription());
        assertEquals(0, noTitle.online);
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        // A paused executor holds the lookup's background work until runAll, so the progress
        // dialog can be cancelled while the lookup is pending.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        putTrack(0, server.url("/stream/live.mp3"), "Shark Radio", AudioItem.TrackType.LIVE_STREAM);
        longPressAndPick(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertNotNull(activity.infoTask);
        ActivityDialogHelper task = activity.infoTask;
        // Cancelling the progress dialog must cancel the task and clear infoTask.
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        // Running the held work afterwards must show no info dialog: the latest dialog is still
        // the cancelled progress dialog.
        executor.runAll();
        idle();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Recreated during a lookup while the playlist manager still loads the playlist: the platform
     * prepares the restored progress dialog again, which Robolectric leaves to the test.
     */
    @Test
    public void lookupSurvivesRecreationWhileThePlaylistLoads() {
        // The lookup waits on a paused executor that is never run, so it is still underway across
        // the recreation.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        longPressAndPick(0, "Track info");
        // Storing LOADING in the manager's preferences makes the recreated screen see the playlist
        // as still loading.
        app.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        activity = controller.recreate().get();
        // Prepares dialog id 3 by hand on a fresh ProgressDialog; after idle, the info dialog must
        // still show row 0's title.
        activity.onPrepareDialog(3, new ProgressDialog(activity));
        idle();
        assertEquals("Baby Shark", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void shareSendsTheTrackText() {
        // Sharing from row 1's menu puts Listening to and that track's title into EXTRA_TEXT.
        longPressAndPick(1, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Mommy Shark", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options menu shares the current track, or the app without one.
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no current track yet, the share text names the app; a click on row 3 then makes
        // that track current, so the next share names it.
        assertEquals("Listening to Baby Shark Songs", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        rowOf(3).performClick();
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Grandma Shark", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsMakesTheCopyTheDefaultSound() throws Exception {
        // Granting storage up front lets every job go straight to the service.
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        String[][] jobs = {{"Set as ringtone", "Ringtones/"},
                {"Set as notification sound", "Notifications/"},
                {"Set as alarm sound", "Alarms/"}};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < jobs.length; i++) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Each pass expects a new MediaStore row numbered 1, 2 and 3 in turn; registering an
            // output stream for that row captures the bytes the service copies there.
            Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
            longPressAndPick(0, jobs[i][0]);
            runRingtoneService();
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // substring(7) drops the seven characters of Set as and its trailing space, so for the
            // first job the message reads Baby Shark is now your ringtone.
            assertEquals("Baby Shark is now your " + jobs[i][0].substring(7), ringtoneMessage(SetRingtoneService.RINGTONE_SET));

            // The last insert is this pass's copy: its relative path selects the Ringtones,
            // Notifications or Alarms folder, and its display name is the asset's file name.
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(jobs[i][1], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("baby_shark.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try (InputStream asset = app.getAssets().open("Audio185475/playlist_660395_495624_185475/baby_shark.wav")) {
                // The copy's size must equal what the asset stream reports as available.
                assertEquals(asset.available(), copy.size());
            }
        }
    }

    /** WRITE_SETTINGS first (request code 50), then the storage permission, then the service. */
    @Test
    public void setAsAsksForBothPermissionsFirst() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS means the app can't change system settings, so picking
        // the entry first shows a dialog whose positive button opens the system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPressAndPick(2, "Set as alarm sound");
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Settings are now allowed and the storage permission asks for a rationale, so returning
        // from settings shows a rationale dialog instead of requesting at once.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_STORAGE, true);
        shadowOf(activity).receiveResult(settings, 0, null);
        // No request yet: the rationale dialog must be confirmed first, which then requests with
        // code 3.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickPositive();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        // Grant result 0 is PERMISSION_GRANTED; the screen then starts SetRingtoneService with
        // type 4, RingtoneManager.TYPE_ALARM, for row 2's track.
        activity.onRequestPermissionsResult(3, new String[]{WRITE_STORAGE}, new int[]{0});
        Intent started = nextRingtoneIntent();
        assertEquals(4, started.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Daddy Shark", ((AudioItem) started.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
    }

    /** The screen's refusals, and the service's ERROR when the track can't be copied. */
    @Test
    public void setAsRefusalsAndFailure() {
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        // The playlist's own live stream row.
        longPressAndPick(4, "Set as ringtone");
        // A live stream is refused with a toast, and no service start is queued.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());

        // With storage removed, the notification job is refused before any service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPressAndPick(1, "Set as notification sound");
        assertEquals("No external storage to set a notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneIntent());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file uri that doesn't exist makes the copy fail inside the service, which then
        // broadcasts ERROR with this message.
        putTrack(2, "missing.wav", "Lost Shark", AudioItem.TrackType.FILE);
        longPressAndPick(2, "Set as alarm sound");
        runRingtoneService();
        assertEquals("Could not set Lost Shark as your alarm sound", ringtoneMessage(SetRingtoneService.ERROR));
    }

    /**
     * Replaces the item at position in the adapter's playlist and notifies the adapter so the row
     * rebinds on idle; position must already exist, because List.set adds nothing.
     */
    private void putTrack(int position, String uri, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = "";
        builder.type = type;
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        adapter.playlist.items.set(position, builder.build());
        adapter.notifyItemChanged(position);
        idle();
    }

    /** A long press on the row opens its context menu; the entry with that title is clicked. */
    private void longPressAndPick(int position, String title) {
        // performLongClick must report the press as handled, or no menu opened.
        assertTrue(rowOf(position).performLongClick());
        idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their shown title; when no entry matches, the test fails
            // instead of clicking nothing.
            if (title.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No menu entry " + title);
    }

    private View rowOf(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measures and lays out the list at 480 by 800 so the row's view holder exists;
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickPositive() {
        // Casts to the support AlertDialog for getButton; the latest dialog must be one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog must be the latest dialog and be showing; its content sits under
        // R.id.scrollview.
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private Intent nextRingtoneIntent() {
        Intent intent;
        // Drains started services until SetRingtoneService's intent turns up; any other intents
        // are dropped, and null means none was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the started service's work here, where IntentService would run it on its thread. */
    private void runRingtoneService() {
        Intent intent = nextRingtoneIntent();
        assertNotNull(intent);
        // Building the service with the found intent gives an instance whose onHandleIntent then
        // runs on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    private String ringtoneMessage(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(action, last.getAction());
        return last.getStringExtra(SetRingtoneService.MESSAGE);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A view that isn't VISIBLE reads as an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

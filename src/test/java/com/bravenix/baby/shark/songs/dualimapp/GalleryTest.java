package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The two photo galleries as a user drives them: grid, pager, captions, share, set as wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalleryTest.WallpaperShadow.class)
public class GalleryTest {

    /**
     * Every shared photo's URI is this prefix followed by its asset path, as assertShares and the
     * provider tests build it.
     */
    private static final String PROVIDER =
            "content://com.bravenix.baby.shark.songs.dualimapp.provider.FileAssetProvider/";
    /**
     * Asset folders of the two galleries; the files inside are shark_N or sea_N, with _thumb
     * before .jpg for thumbnails.
     */
    private static final String DIR_65 = "Gallery100965/gallery_660395_495624_100965/";
    private static final String DIR_67 = "Gallery100967/gallery_660395_495624_100967/";

    /**
     * Robolectric's own wallpaper shadow does not load on this SDK jar; this one records what
     * setStream is given and announces the change, as the wallpaper service would.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static because Robolectric creates the shadow instances; tests read the last bytes set
         * through the class, and setUp resets it to null.
         */
        static byte[] stream;

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            stream = readAll(data);
            // The broadcast lets the app's wallpaper-changed receiver run, which the toast test
            // depends on.
            app().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        }
    }

    /**
     * The media store of the devices this code was written for, which takes rows by file path
     * (Robolectric's refuses _data as Android 10 and later do).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insert order: a row's _ID is its index plus one, so the first path inserted gets
         * id 1.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            // Only args[0], the path, is matched; selection and projection are ignored, and a miss
            // gives an empty cursor.
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[]{paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Returns the new list size as the id, which is what query reports for the same path
            // afterwards.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Created fresh in setUp, so paths starts empty in every test.
     */
    private MediaStoreStandIn media;

    @Before
    public void setUp() throws Exception {
        // Glide and the thumbnail cache are app-lifetime singletons; each test has a new app
        java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        java.lang.reflect.Field cache = BitmapCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        // AsyncTask background work runs inline on the calling thread, so it finishes within the
        // test's own steps.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WallpaperShadow.stream = null;
        media = new MediaStoreStandIn();
        // Registered under the MediaStore authority, this takes the wallpaper code's media store
        // queries and inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
    }

    @After
    public void resetTasks() {
        // Undoes the executor override so it does not leak into other test classes.
        ShadowPausedAsyncTask.reset();
    }

    // ---- jobs ----

    @Test
    public void gridsShowTheirThumbnails() {
        // Each grid shows its first three thumbnails, and the prefix names their files, as in
        // shark_1_thumb.jpg.
        checkGrid(Gallery100965.class, DIR_65 + "shark_");
        checkGrid(Gallery100967.class, DIR_67 + "sea_");
    }

    @Test
    public void tapOpensPagerAtThatPhoto() throws InterruptedException {
        checkTap(Gallery100967.class, Gallery100967_Content.class, "Grandpa Shark");
        // The returned activity is kept so the photo loaded on page 1 can be checked.
        Activity c = checkTap(Gallery100965.class, Gallery100965_Content.class, "Mommy Shark");
        // Glide shows the photo (on its own threads), decoded as the manifest's module asks:
        // Glide's default would make this JPEG an RGB_565 bitmap
        ImageView photo = (ImageView) pageView(c, 1).findViewById(R.id.photo);
        // Polls for up to 10 seconds, sleeping 10 ms and draining the main looper on each round,
        // since Glide delivers its result as a posted main-thread task.
        for (long end = System.currentTimeMillis() + 10000; photo.getDrawable() == null && System.currentTimeMillis() < end; idle()) {
            Thread.sleep(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) photo.getDrawable()).getBitmap().getConfig());
    }

    @Test
    public void captionsToggleAnimatedAndSurviveRecreation() {
        // Opened at page 0, whose captions start out visible.
        ActivityController<Gallery100965_Content> c = pager(Gallery100965_Content.class, 0);
        View captions = captionsOf(c.get(), 0);
        assertEquals(View.VISIBLE, captions.getVisibility());

        shadowOf(c.get()).clickMenuItem(R.id.captions);
        assertEquals("the current page fades its captions out", View.VISIBLE, captions.getVisibility());
        idle();
        // The fade completes only once the looper is drained.
        assertEquals(View.GONE, captions.getVisibility());
        // a page not shown yet takes the new state when it is paged to
        ((PhotoViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        idle();
        assertEquals(View.GONE, captionsOf(c.get(), 2).getVisibility());

        // Recreation rebuilds the activity, and the hidden state must come back with it; a second
        // toggle then shows page 2's captions again.
        c.recreate();
        idle();
        assertEquals(View.GONE, captionsOf(c.get(), 2).getVisibility());
        shadowOf(c.get()).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, captionsOf(c.get(), 2).getVisibility());
    }

    @Test
    public void shareFromGridLongPress() {
        // Child 2 of the grid is the third photo, so the shared file is shark_3.jpg.
        pickFromContextMenu(grid(Gallery100965.class).getChildAt(2), "Share");
        assertShares(started(), DIR_65 + "shark_3.jpg");
        pickFromContextMenu(grid(Gallery100967.class).getChildAt(2), "Share");
        assertShares(started(), DIR_67 + "sea_3.jpg");
    }

    @Test
    public void shareFromPagerMenuAndLongPress() {
        // A pager opened at index 1 shares shark_2.jpg, because indexes start at 0 while file
        // numbers start at 1.
        shadowOf(pager(Gallery100965_Content.class, 1).get()).clickMenuItem(R.id.share);
        assertShares(started(), DIR_65 + "shark_2.jpg");
        // Long-pressing the page shown at index 2 offers the same context menu as the grid.
        pickFromContextMenu(pageView(pager(Gallery100967_Content.class, 2).get(), 2), "Share");
        assertShares(started(), DIR_67 + "sea_3.jpg");
    }

    @Test
    public void setAsWallpaperCopiesRegistersAndOffersChooser() throws IOException {
        // Granting the permission up front skips the request path that
        // wallpaperAsksPermissionWithRationale covers.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Baby Shark Song");

        shadowOf(pager(Gallery100965_Content.class, 1).get()).clickMenuItem(R.id.set_as_wallpaper);
        File copy = new File(dir, "wallpaper.jpg");
        // The first copy is named wallpaper.jpg and is byte for byte the asset.
        assertArrayEquals(asset(DIR_65 + "shark_2.jpg"), readAll(new FileInputStream(copy)));
        assertEquals(copy.getAbsolutePath(), media.paths.get(0));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach intent points at the media store row, id 1, not at the file.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), attach.getData());
        assertEquals("image/*", attach.getType());

        // from the grid's long press: a name not used yet, whose row the media scanner already made
        File second = new File(dir, "wallpaper1.jpg");
        // Pre-adding this path puts it at index 1, so query answers id 2; paths staying at size 2
        // shows the code found that row and inserted nothing.
        media.paths.add(second.getAbsolutePath());
        pickFromContextMenu(grid(Gallery100967.class).getChildAt(0), "Set as wallpaper");
        assertArrayEquals(asset(DIR_67 + "sea_1.jpg"), readAll(new FileInputStream(second)));
        assertEquals(2, media.paths.size());
        attach = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), attach.getData());
    }

    @Test
    public void wallpaperAsksPermissionWithRationale() {
        // With a rationale due, the code must explain itself before asking.
        shadowOf(app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Gallery100967_Content c = pager(Gallery100967_Content.class, 0).get();
        shadowOf(c).clickMenuItem(R.id.set_as_wallpaper);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No permission is requested until the dialog's positive button is pressed.
        assertNull(shadowOf(c).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Request code 2 is the one the test answers with below.
        assertEquals(2, shadowOf(c).getLastRequestedPermission().requestCode);
        started(); // the system's permission prompt

        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED; only the grant goes on to copy
        // the photo and open the chooser.
        c.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertNull("denied: nothing set", started());
        c.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void withoutChooserAppWallpaperIsSetDirectlyAndToasted() throws IOException {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checks on, starting an intent that no activity resolves throws, so the
        // chooser cannot start and the code takes its fallback.
        shadowOf(app()).checkActivities(true);
        shadowOf(pager(Gallery100965_Content.class, 2).get()).clickMenuItem(R.id.set_as_wallpaper);
        // The direct set happens at once: the shadow holds the bytes of shark_3.jpg, index 2,
        // before any idle.
        assertArrayEquals(asset(DIR_65 + "shark_3.jpg"), WallpaperShadow.stream);
        // The toast follows the wallpaper-changed broadcast, which is delivered on idle.
        idle();
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // a later change made elsewhere shows no toast
        ShadowToast.reset();
        app().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // Only a change this code made gets a toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutChooserAppTheWallpaperPickerIsTheFallback() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app()).checkActivities(true);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "system.picker";
        picker.activityInfo.name = "system.picker.Picker";
        // An activity that resolves ACTION_SET_WALLPAPER makes the picker the fallback instead of
        // a direct set, so no bytes reach the shadow.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);

        pickFromContextMenu(grid(Gallery100965.class).getChildAt(1), "Set as wallpaper");
        assertEquals(Intent.ACTION_SET_WALLPAPER, started().getAction());
        assertNull(WallpaperShadow.stream);
    }

    @Test
    public void providerServesAPhoto() throws IOException {
        Uri uri = Uri.parse(PROVIDER + DIR_67 + "sea_2.jpg");
        ContentResolver resolver = app().getContentResolver();
        // The path after the authority is an asset path, and the stream returns that asset's
        // bytes.
        assertArrayEquals(asset(DIR_67 + "sea_2.jpg"), readAll(resolver.openInputStream(uri)));
        assertEquals("image/jpeg", resolver.getType(uri));
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The query row gives the file name without its folders, and the size in bytes.
        assertEquals("sea_2.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        assertEquals(asset(DIR_67 + "sea_2.jpg").length, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
        cursor.close();
    }

    // ---- rules ----

    @Test
    public void restrictedDeviceOffersNoWallpaper() {
        shadowOf((UserManager) app().getSystemService(android.content.Context.USER_SERVICE))
                .setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_SET_WALLPAPER, true);
        Gallery100965_Content c = pager(Gallery100965_Content.class, 0).get();
        assertNull(shadowOf(c).getOptionsMenu().findItem(R.id.set_as_wallpaper));
        assertNotNull(shadowOf(c).getOptionsMenu().findItem(R.id.captions));
        assertTrue(grid(Gallery100967.class).getChildAt(0).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getAdapter().getCount());
        assertEquals("Share", items.getAdapter().getItem(0).toString());
    }

    @Test
    public void providerReportsMissingAssets() {
        Uri uri = Uri.parse(PROVIDER + DIR_65 + "missing.jpg");
        ContentResolver resolver = app().getContentResolver();
        try {
            // Opening a missing asset throws a FileNotFoundException whose message names the file.
            resolver.openInputStream(uri);
            throw new AssertionError("expected FileNotFoundException");
        } catch (FileNotFoundException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing.jpg"));
        }
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // The query still returns a row with the name, but it has no SIZE column.
        assertEquals(-1, cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
        assertTrue(cursor.moveToFirst());
        assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        cursor.close();
    }

    @Test
    public void recycledThumbnailIsNotOverwrittenByAnOldLoad() {
        ImageView view = new ImageView(app());
        view.setTag("other"); // the recycled view now waits for another file
        // The executor runs the background work inline, and idle delivers the result, which leaves
        // the view empty because its tag no longer names this path.
        new ImageLoadTask(view, DIR_65 + "shark_1_thumb.jpg").executeOnExecutor(Runnable::run);
        idle();
        assertNull(view.getDrawable());
        assertNotNull("the decoded image is still cached",
                BitmapCache.getInstance(app()).get(DIR_65 + "shark_1_thumb.jpg", null));
    }

    // ---- helpers ----

    private static void checkGrid(Class<? extends Activity> type, String prefix) {
        RecyclerView rv = grid(type);
        assertEquals(3, rv.getChildCount());
        for (int i = 0; i < 3; i++) {
            // Each cell's thumbnail must be the exact drawable BitmapCache holds under its file
            // name, DIR_65 + shark_1_thumb.jpg for cell 0 for example, and 48 pixels wide.
            BitmapDrawable shown = (BitmapDrawable) ((ImageView) rv.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable();
            assertNotNull(shown);
            assertTrue(BitmapCache.getInstance(app()).get(prefix + (i + 1) + "_thumb.jpg", null) == shown);
            assertEquals(48, shown.getBitmap().getWidth());
        }
        android.graphics.Rect gap = new android.graphics.Rect();
        // The first item decoration must leave a gap to the left of and above each cell.
        rv.getItemDecorationAt(0).getItemOffsets(gap, rv.getChildAt(0), rv, new RecyclerView.State());
        assertTrue(gap.left > 0 && gap.top > 0);
    }

    private static Activity checkTap(Class<? extends Activity> grid, Class<? extends Activity> content, String title) {
        // Child 1 is the second photo, so the intent must carry index_position 1.
        grid(grid).getChildAt(1).performClick();
        Intent opened = started();
        assertEquals(content.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("index_position", -1));
        // The content screen is built from the captured intent, as the system would start it.
        Activity c = Robolectric.buildActivity(content, opened).setup().get();
        idle();
        assertEquals(1, ((PhotoViewPager) c.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(title, ((TextView) pageView(c, 1).findViewById(R.id.title)).getText().toString());
        return c;
    }

    private static RecyclerView grid(Class<? extends Activity> type) {
        // Builds a new activity on every call and drains the looper so thumbnails are shown before
        // the caller looks.
        Activity a = Robolectric.buildActivity(type).setup().get();
        idle();
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static <T extends Activity> ActivityController<T> pager(Class<T> type, int index) {
        // index_position sets the page the content screen opens at; the controller is returned so
        // callers can recreate the activity.
        Intent intent = new Intent(app(), type).putExtra("index_position", index);
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    private static View pageView(Activity a, int position) {
        // Picks the title array of the gallery the activity belongs to, then matches pages by
        // title text rather than by child index.
        String title = a.getResources().getStringArray(a instanceof Gallery100965_Content
                ? R.array.Gallery100965_photo_titles : R.array.Gallery100967_photo_titles)[position];
        PhotoViewPager pager = (PhotoViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.title)).getText().toString().equals(title)) {
                return page;
            }
        }
        // Only pages the pager currently holds as children can be found.
        throw new AssertionError("no page " + position);
    }

    private static View captionsOf(Activity a, int position) {
        return pageView(a, position).findViewById(R.id.captions);
    }

    private static void pickFromContextMenu(View view, String title) {
        // The long press must be handled, and the context menu appears as an AlertDialog list.
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                // Clicks the first item whose text equals title, then drains the looper so its
                // action runs.
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void assertShares(Intent chooser, String assetPath) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND of image/jpeg whose stream is the asset's provider URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse(PROVIDER + assetPath), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static Intent started() {
        // Pops the next started activity, or null when none is left, so each call consumes one
        // entry.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static byte[] asset(String path) throws IOException {
        return readAll(app().getAssets().open(path));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1, then closes the stream;
        // WallpaperShadow uses it too.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void idle() {
        // Runs the main looper's pending tasks without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

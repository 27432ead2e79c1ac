/*
 * Shows a grid of bundled asset photos in a RecyclerView and lets the user open one, share it, or
 * set it as wallpaper from a long-press context menu. onCreate sizes square thumbnails from the
 * display and builds the layout manager and PhotoAdapter, whose view holders attach the click and
 * context-menu listeners. A context-menu choice reaches onContextItemSelected with the photo's
 * position carried as the menu item id. A wallpaper request first passes the storage-permission
 * check, possibly by way of onRequestPermissionsResult, and then reaches applyWallpaper.
 * applyWallpaper either streams the asset straight to WallpaperManager or copies it into the
 * pictures folder and offers an attach-data chooser. The wallpaperPending flag is shared between
 * the direct path and WallpaperReceiver, which shows one success toast per pending change.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index screen; each grid position indexes both the thumbnail array used by PhotoAdapter and
 * the full photo array read by getAssetPath.
 */
public class Gallery100965 extends AndromoActivity {

    // Checks whether Up can reach a parent screen
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    // App theme being used by this activity
    int themeId = -1;
    private int lastPosition = -1;
    // Enables the set-as-wallpaper menu item
    private boolean wallpaperEnabled = !DeviceCheck.isWallpaperUnsupported();
    // Enable the share menu item
    private boolean shareEnabled = true;
    // Tracker for wallpaper intents
    private boolean wallpaperPending = false;
    // Wallpaper intent broadcast receiver
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set to 2 just before a permission prompt, so the dialog's deferred request uses the same
     * code as the direct request and both land in the same case of onRequestPermissionsResult.
     */
    int permissionRequestCode;
    /**
     * Holds the tapped position across the asynchronous permission request, because the grant
     * arrives in a separate callback that has no menu item to read it from.
     */
    private int selectedPosition;
    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Created only when the layout has a recycler view; otherwise it stays null.
     */
    PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Edge length in pixels of each square thumbnail; it is zero until onCreate runs and is read
     * by every PhotoViewHolder when it is constructed.
     */
    private int thumbSize = 0;
    /**
     * Number of grid spans, derived together with thumbSize in onCreate.
     */
    private int columnCount = 0;
    /**
     * Picks the layout manager in onCreate: 1 gives a spaced grid, while 0 or any other value
     * gives a plain vertical list.
     */
    private int layoutType = 1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the fixed key "material".
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the adapter position as the item id, and the group id selects
        // the action: group 1 is wallpaper and group 3 is share.
        int position = item.getItemId();
        boolean handled = false;
        // NO_POSITION (-1) comes from a holder that had no adapter position when its menu was
        // built; such items skip the switch and go to super.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: // set as wallpaper
                    if (wallpaperEnabled) {
                        // The same code is used by the direct request below, so
                        // onRequestPermissionsResult handles both routes in one case.
                        permissionRequestCode = 2;
                        selectedPosition = position;

                        // ensure we have filesystem permission
                        if (ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // permission not granted.
                            if (ActivityCompat
                                    .shouldShowRequestPermissionRationale(
                                            this,
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Application has been previously denied access.
                                //
                                // Display a dialog asking if they
                                // want to allow it.
                                //
                                // Set up the positive button event handler
                                DialogInterface.OnClickListener listener =
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog, int which) {
                                                switch (which) {
                                                    // Only the OK button sends the request; Cancel
                                                    // simply closes the dialog, so no wallpaper is set.
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // send request
                                                        ActivityCompat
                                                                .requestPermissions(
                                                                        Gallery100965.this,
                                                                        new String[]{
                                                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                        permissionRequestCode);
                                                        break;
                                                    default:
                                                }
                                            }
                                        };
                                // give it a message and onClick handler
                                String message = getString(R.string.file_save_permission_request);
                                // The listener is attached to both buttons, and its switch
                                // separates them by the which value.
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(message).setPositiveButton(android.R.string.ok, listener);
                                builder.setNegativeButton(android.R.string.cancel, listener);
                                builder.create().show();
                            }
                            else {
                                // ask for permission
                                ActivityCompat
                                        .requestPermissions(
                                                this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                2);
                            }
                        }
                        else {
                            // permission granted.
                            applyWallpaper(selectedPosition);
                        }
                    }
                    // Reported as handled even when wallpaper is disabled, so super never receives
                    // group 1 items.
                    handled = true;
                    break;
                // Group 2 is consumed without doing anything; onCreateContextMenu never adds items
                // to this group.
                case 2:
                    handled = true;
                    break;
                case 3: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            // share to social media
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is fixed to JPEG whatever the asset's extension is.
                            shareIntent.setType("image/jpeg");
                            // For example, a photo_files entry "a.jpg" becomes
                            // "Gallery100965/gallery_660395_495624_100965/a.jpg", which is
                            // appended to the FileAssetProvider content authority to form the
                            // stream URI.
                            String asset = getAssetPath(position);
                            if (asset != "") {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                                        .parse("content://com.bravenix.baby.shark.songs.dualimapp.provider.FileAssetProvider/" + asset));
                                // Wrapping the intent in a chooser lets the user pick the target
                                // app each time, under the share_using title.
                                shareIntent = Intent.createChooser(shareIntent,
                                        getString(R.string.share_using));
                            }
                            else {
                                // An empty array entry leaves nothing to share, so no activity is
                                // started.
                                shareIntent = null;
                            }
                        }
                        // send intent
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
            }
        }
        // Group ids that are not matched, and NO_POSITION items, fall through to the base class.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listen for wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity; leaving it registered would leak it.
        registerReceiver(wallpaperReceiver, filter);
        // look up the theme
        if (themeId == -1) {
            // The -1 sentinel means no theme has been resolved yet, so the lookup runs only on the
            // first creation of this instance.
            themeId = ActivityHelper.getThemeId(this);
        }
        // set the toolbar title
        setToolbarTitle(R.string.Gallery100965_activity_title);
        // If the layout has no view with this id, the grid setup is skipped and only the ad code
        // below runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            // find out what size the thumbnails should be
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
            // aim at 3 columns per device width/height
            thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // Integer division truncates here; the comparison below restores the dropped fraction.
            columnCount = display.getWidth() / thumbSize;
            // round the column count up
            if (columnCount < (double) display.getWidth() / thumbSize) {
                columnCount = columnCount + 1;
            }
            // recalculate thumbnail size to use the greatest possible size to
            // fill the screen
            thumbSize = display.getWidth() / columnCount;
            // Changes to the items never resize the RecyclerView itself, which lets it skip a full
            // relayout when the adapter content changes.
            recyclerView.setHasFixedSize(true);
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // The span count equals the number of thumbSize-wide columns, so each row
                    // spans the full display width.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // Create the adapter for the list of photos.
            adapter = new PhotoAdapter(this);
            // Spacing decoration only applies to grid mode; the list layout gets none.
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }
        // Runs whether or not the recycler view was found.
        AdLoader.showAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 2 arrives from both the direct request and the dialog's request, which uses
        // permissionRequestCode. Only one permission is ever asked for, so only the first result is
        // checked.
        switch (requestCode) {
            case 2: {
                // An empty grant array means the request was interrupted; the wallpaper is applied
                // only when the single requested permission was granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // granted.
                    applyWallpaper(selectedPosition);
                }
                break;
            }
            default:
                // Request codes other than 2 go to the base class untouched.
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Provides the recycler and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Copies an asset file to the public pictures folder and returns its file URI
     *
     * @param position      Position of the item in the source array
     * @param isWallpaper   If <code>true</code>, the file is saved under the base name "wallpaper";
     *                      otherwise it keeps the asset's own name
     * @return The generated file URI
     */
    private Uri copyAssetToPictures(int position, boolean isWallpaper) {
        String name = null;
        String ext = null;
        File root = null;
        File dir = null;
        File outFile = null;
        Uri fileUri = null;
        // An empty result means the array entry is blank, and then the method returns null without
        // touching storage.
        String asset = getAssetPath(position);
        if (asset != "") {
            // The asset path is parsed as a Uri only so that its last path segment can serve as
            // the file name.
            fileUri = Uri.parse(asset);
            if (fileUri != null) {
                name = fileUri.getLastPathSegment();
                // extract the file type, such as .jpg
                ext = name.substring(name.lastIndexOf("."));
                // A wallpaper copy takes the base name "wallpaper" and keeps the asset's
                // extension, so repeated requests produce wallpaper.jpg, wallpaper1.jpg and so on
                // through uniqueFileUri.
                if (isWallpaper) {
                    // wallpapers are saved under a fixed base name
                    if (name != null && !"".equals(name)) {
                        ext = name.substring(name.lastIndexOf("."));
                        name = "wallpaper";
                    }
                    else {
                        name = "wallpaper";
                        ext = ".jpg";
                    }
                }
                else {
                    // Without a usable name, the defaults image.jpg are used instead.
                    if (name == null || "".equals(name)) {
                        name = "image";
                        ext = ".jpg";
                    }
                }

                // get the system standard directory for pictures, falling back
                // to the Pictures folder on external storage for old devices
                if (Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.FROYO) {
                    root = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    dir = new File(root, File.separator + "Baby Shark Song");
                }
                else {
                    root = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures");
                    dir = new File(root, File.separator + "Baby Shark Song");
                }
                // make sure the directory exists
                if (!dir.exists()) {
                    // Creates any missing parent directories as well, since the public Pictures
                    // folder may not exist yet.
                    dir.mkdirs();
                }
                String folder = dir.getAbsolutePath();
                String generatedUri = null;
                if (folder != null) {
                    generatedUri = uniqueFileUri(folder, name, ext);
                }
                if (generatedUri != null) {
                    fileUri = Uri.parse(generatedUri);
                    if (fileUri != null) {
                        outFile = new File(fileUri.getPath());
                    }
                }
                else {
                    fileUri = null;
                }
                if (outFile != null) {
                    try {
                        // AssetManager.openFd throws IOException for an asset stored compressed in
                        // the package, and that case ends in the catch below like any other copy
                        // failure.
                        copyStream(getResources().getAssets().openFd(asset), outFile);
                        // The scan broadcast asks the media scanner to index the new file, so
                        // applyWallpaper may later find it in MediaStore.
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    }
                    catch (IOException e) {
                         e.printStackTrace();
                         // A partial copy is not offered as wallpaper.
                         outFile.delete();
                         // Reports failure even for a plain share copy, using the wallpaper
                         // failure message.
                         Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // After a failed copy the URI still names the deleted file; applyWallpaper then finds no
        // media row and no file, so no chooser is opened.
        return fileUri;
    }

    private String getAssetPath(int position) {
        String res = "";
        String[] photoFiles;
        // The array is reloaded from resources on every call rather than cached.
        photoFiles = getResources().getStringArray(R.array.Gallery100965_photo_files);
        // The position must be inside the array; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        res = photoFiles[position];
        // A blank entry maps to "", which callers treat as nothing to act on; any other entry gets
        // the fixed asset folder prefix.
        return !"".equals(res) ? ("Gallery100965/gallery_660395_495624_100965/" + res) : "";
    }

    /**
     * Checks to see if the fileName is already in use and, if so assigns a unique
     * file name in a simple generation scheme. Example: "file.jpg" is used so
     * "file1.jpg" will be generated.
     *
     * @param basePath The target directory in which to save the file
     * @param name     The desired filename, without extension
     * @param ext      The desired file extension
     * @return A "file://" URI of a filename that is not in use yet
     */
    private static String uniqueFileUri(String basePath, String name, String ext) {
        File file = null;
        String fileName = null;
        // Example: if wallpaper.jpg and wallpaper1.jpg already exist, the loop tries counter 1 and
        // then 2 and returns wallpaper2.jpg.
        int counter = 0;
        fileName = name + ext;
        file = new File(basePath, fileName);
        while (file.exists()) {
            counter++;
            fileName = name + counter + ext;
            file = new File(basePath, fileName);
        }
        // The URI is built by plain concatenation of the folder and file name, with no encoding
        // applied.
        return "file://" + basePath + File.separator + fileName;
    }

    /**
     * Copies an asset file to the given file.
     *
     * @param in      Descriptor of the source asset
     * @param outFile Target file
     * @throws IOException
     */
    private static void copyStream(AssetFileDescriptor in, File outFile) throws IOException {
        InputStream inS = null;
        OutputStream outS = null;
        try {
            // The bytes are copied in 8 KB chunks.
            byte[] buf = new byte[8192];
            // open the files
            inS = new BufferedInputStream(in.createInputStream());
            outS = new BufferedOutputStream(new FileOutputStream(outFile));
            int len;
            // read returns -1 at end of stream, and only the bytes actually read in each pass are
            // written.
            while ((len = inS.read(buf)) != -1) {
                outS.write(buf, 0, len);
            }
        }
        catch (IOException x) {
            // The exception is rethrown so that copyAssetToPictures can delete the partial file
            // and report the failure.
            x.printStackTrace();
            throw x;
        }
        finally {
            // close the files
            try {
                if (inS != null) {
                    inS.close();
                }
                if (outS != null) {
                    // Closing the buffered output stream flushes its last buffered bytes into the
                    // file.
                    outS.close();
                }
            }
            catch (IOException x) {
                x.printStackTrace();
                throw x;
            }
        }
    }

    /**
     * Applies the specified image as the device wallpaper. Old devices set it
     * directly through the WallpaperManager; newer ones copy the picture and
     * offer a chooser for it.
     *
     * @param position Position of the item in the source array
     */
    private void applyWallpaper(int position) {
        if (wallpaperEnabled) {
            // is there a CHOOSER intent supported?
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                    && !WallpaperHelper.useChooser()) {
                // use old wallpaper call
                String assetFullPath = getAssetPath(position);
                if (assetFullPath != "") {
                    InputStream is;
                    try {
                        // Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast that
                        // follows is recognised by WallpaperReceiver as this activity's change.
                        wallpaperPending = true;
                        is = getResources().getAssets().open(assetFullPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        }
                        finally {
                            is.close();
                        }
                    }
                    catch (IOException e) {
                        // Cleared on failure so that a later, unrelated wallpaper change does not
                        // show the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this,
                                R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // chooser supported
                if (wallpaperEnabled) {
                    String assetFullPath = getAssetPath(position);
                    // use chooser.
                    // copy the picture
                    if (assetFullPath != "") {
                        // wallpaperEnabled is true in this branch, so the copy is saved under the
                        // "wallpaper" base name.
                        Uri wallpaperUri = copyAssetToPictures(position, wallpaperEnabled);
                        File f = new File(wallpaperUri.getPath());
                        Uri contentUri = null;
                        String path = f.getAbsolutePath();
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.Images.Media._ID));
                            // For example, row id 42 gives EXTERNAL_CONTENT_URI with "/42"
                            // appended.
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                        }
                        else {
                            // When no row exists yet, for example because the scanner has not run,
                            // a minimal row is inserted holding only the path, provided the file
                            // was actually written.
                            if (f.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, path);
                                contentUri = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (contentUri != null) {
                            // ACTION_ATTACH_DATA with the image type lists the apps that can use
                            // the picture, such as wallpaper setters; the "mimeType" extra repeats
                            // the type for receivers that read it.
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(contentUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            Intent chooser = Intent
                                    .createChooser(setAsIntent,
                                            getString(R.string.set_as_chooser_title));
                            // NEW_TASK is added before the chooser is started.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                // The chooser path leaves wallpaperPending false, so no success
                                // toast follows it.
                                startActivity(chooser);
                            }
                            catch (ActivityNotFoundException ane) {
                                // no activity handles the chooser; try the
                                // helper's workaround if there is one
                                if (WallpaperHelper.hasFallback()) {
                                    // When the helper supplies a fallback it replaces the direct
                                    // WallpaperManager attempt.
                                    WallpaperHelper.runFallback(this);
                                }
                                else {
                                    // try old method
                                    try {
                                        if (assetFullPath != "") {
                                            InputStream is;
                                            try {
                                                // Same direct-stream sequence as the pre-GINGERBREAD
                                                // branch above, used here only when the chooser
                                                // cannot be started.
                                                wallpaperPending = true;
                                                is = getResources().getAssets()
                                                        .open(assetFullPath);
                                                try {
                                                    WallpaperManager
                                                            .getInstance(this)
                                                            .setStream(is);
                                                }
                                                finally {
                                                    is.close();
                                                }
                                            }
                                            catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(
                                                                this,
                                                                R.string.failed_to_set_wallpaper,
                                                                Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException npe) {
                                        // guards the direct WallpaperManager path;
                                        // the fallback above is outside this try
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for wallpaper changes and notifies the user when the wallpaper
     * set by this activity has been applied.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        /**
         * Runs for every wallpaper change while the activity is alive, but only acts when this
         * activity has set wallpaperPending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered receivers run onReceive on the main thread, the same thread that sets
            // this flag in applyWallpaper.
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                // consume the event
                wallpaperPending = false;
            }
        }
    }

    /**
     * Binds the thumbnail index array to grid cells; a context-menu action later resolves the same
     * position through getAssetPath in the separate photo_files array.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private BitmapCache imageCache = null;
        private Context context;

        public PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            imageCache = BitmapCache.getInstance(context);
        }

        /**
         * These field initializers run before the constructor body and use the enclosing
         * activity's resources.
         */
        int photoIndexArrayId = R.array.Gallery100965_photo_index_files;
        Resources resources = getResources();
        String[] photoNames = resources.getStringArray(photoIndexArrayId);

        @Override
        public int getItemCount() {
            // The item count comes from the thumbnail array alone.
            return photoNames.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

            if (viewHolder != null && viewHolder.thumbnail != null) {
                String assetPath = "Gallery100965/gallery_660395_495624_100965/" + photoNames[position];
                // The task is built for this view and path and handed to imageCache.get, which
                // returns a drawable straight away on a hit.
                ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, assetPath);
                // set a tag on the ImageView to tell us which file is being
                // loaded
                viewHolder.thumbnail.setTag(assetPath);
                BitmapDrawable drawable = imageCache.get(assetPath, task);
                if (drawable != null) {
                    // cache hit
                    viewHolder.thumbnail.setImageDrawable(drawable);
                    // On a hit the image is already in place, so the pending-load tag is cleared.
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view);
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            public PhotoViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                // Without either action enabled no context-menu listener is attached, so a long
                // press shows no menu.
                if (wallpaperEnabled
                        || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is forced to a square of thumbSize pixels, the size computed
                    // in onCreate.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    thumbnail.setLayoutParams(params);
                }

            }

            @Override
            public void onClick(View v) {
                // May be NO_POSITION (-1) if the item is being removed; the value is passed on
                // unchanged.
                int position = getAdapterPosition();

                try {
                    // The detail activity is loaded by name; if the class cannot be found, the
                    // click silently does nothing.
                    Class clazz = Class.forName("com.bravenix.baby.shark.songs.dualimapp.Gallery100965_Content");
                    Intent intent = new Intent(Gallery100965.this, clazz);
                    // CLEAR_TOP reuses an existing instance of the detail activity in the task,
                    // closing the activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The detail screen receives the tapped position under the "index_position"
                    // key.
                    intent.putExtra("index_position", position);
                    ActivityLauncher.start(Gallery100965.this, intent);
                } catch(ClassNotFoundException e) {

                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The item id carries the adapter position and the group id selects the
                    // action, and onContextItemSelected decodes both.
                    menu.add(1, position, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0,
                            R.string.photo_context_menu_share);
                }
            }
        }

    }

}

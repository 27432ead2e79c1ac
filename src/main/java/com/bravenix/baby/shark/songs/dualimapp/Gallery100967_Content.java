/*
 * Shows a swipeable pager of photos bundled as assets, with titles and captions taken from
 * parallel string arrays, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. PhotoPagerAdapter builds one PhotoViewerFragment per position and keeps weak
 * references to them, so a caption toggle can reach pages that already exist. The wallpaper path
 * starts in requestWallpaperPermission, which may wait for onRequestPermissionsResult.
 * setAsWallpaper then copies the asset into the public Pictures folder and hands a media-store URI
 * to another app, falling back to WallpaperHelper or WallpaperManager when no app takes it. The
 * captionsVisible flag is shared by all pages and survives recreation under the saved-state key
 * CaptionState. A receiver registered in onCreate and removed in onDestroy reports when a pending
 * wallpaper change lands.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own OnPageChangeListener (set in onCreate), so page scroll and selection
 * events keep every visible page's captions matching the shared flag.
 */
public class Gallery100967_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Request code used by the rationale dialog's OK button; set to 2 on each request so it
     * matches the case handled in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    int lastPosition = -1;
    /**
     * When true, onCreate opens the page named by the index_position extra of the launching
     * intent.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once when the activity is constructed; when false, the wallpaper menu items are
     * hidden and setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceCheck.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private AdController adController = null;
    /**
     * Raised just before WallpaperManager.setStream so the next ACTION_WALLPAPER_CHANGED broadcast
     * shows the success toast once; cleared by the receiver or on an IOException.
     */
    private boolean wallpaperPending = false;
    /**
     * Both assigned in onCreate; the menu, context menu and permission callbacks read them
     * afterwards.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    /**
     * Set in onCreate from saved state when there is any, else to captionsDefault.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * One shared bitmap cache from BitmapCache.getInstance, handed to every fragment the adapter
     * creates.
     */
    private BitmapCache imageCache = null;

    /**
     * FragmentStatePagerAdapter destroys pages far from the current one and rebuilds them from
     * saved state, so this adapter keeps only weak references keyed by position.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position to the last fragment instantiated there; destroyItem clears entries but never
         * removes them, so get may return a reference whose target is null.
         */
        Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the array on every call. Titles and captions are indexed by the same position
            // in getItem, so those arrays must be at least this long.
            String[] photoFiles = getResources().getStringArray(R.array.Gallery100967_photo_files);
            return photoFiles.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the reference lets the caption loop in onOptionsItemSelected skip pages
            // that no longer exist.
            WeakReference<Fragment> fragRef =  pageFragments.get(position);
            if (fragRef != null) {
                fragRef.clear();
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            Resources r = getResources();
            if (r != null) {
                String[] photoFiles  = r.getStringArray(R.array.Gallery100967_photo_files);
                String[] photoTitles = r.getStringArray(R.array.Gallery100967_photo_titles);
                String[] photoCaptions = r.getStringArray(R.array.Gallery100967_photo_captions);
                // If any array is missing, the method returns a null fragment.
                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each new page starts in the current shared caption state, so a page created
                    // after a toggle already matches it.
                    fragment = PhotoViewerFragment.newInstance("Gallery100967/gallery_660395_495624_100967/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the fragment already held by the FragmentManager or one built by getItem.
            // The cast assumes every page is a PhotoViewerFragment.
            Object page = super.instantiateItem(container, position);
            if (page != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) page;
                WeakReference<Fragment> fragRef =  pageFragments.get(position);
                if (fragRef != null) {
                    fragRef.clear();
                }
                // Replaces any earlier reference for this position, so the map always points at
                // the newest fragment.
                pageFragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return page;
        }

    }

     private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wallpaper changes not started by this activity leave the flag false and show no
            // toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }

    /**
     * Entry point for both the context-menu and options-menu wallpaper actions. If write-storage
     * permission is already held, the wallpaper is set at once. Otherwise it asks for the
     * permission, showing a rationale dialog first when the system says one is due. The grant
     * arrives later in onRequestPermissionsResult.
     */
    private void requestWallpaperPermission() {
        this.permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String reqMessage = getString(R.string.file_save_permission_request);
                    DialogInterface.OnClickListener onClickedListener = new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Only the OK button requests the permission; Cancel shares
                                    // this listener but matches no case and does nothing.
                                    ActivityCompat.requestPermissions(Gallery100967_Content.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                }
                                break;
                            }
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(this).setMessage(reqMessage).setPositiveButton(android.R.string.ok, onClickedListener).setNegativeButton(android.R.string.cancel, onClickedListener).create().show();
                }
                else {
                    // Uses the literal 2, the same value as permissionRequestCode, so either path
                    // ends in case 2 below.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
        }
        else {
            // Uses the page shown right now.
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 is the wallpaper request. The page used is the one current when the result
        // arrives, which may differ from when the request began if the user swiped. Other codes go
        // to the base class.
        switch (requestCode) {

            case 2:
                // grantResults is empty when the request was interrupted, so the length check
                // guards the index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private Uri copyPhotoToPictures(int position, boolean isWallpaper) {
        Uri result = null;

        File destFile = null;

        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            Uri sourceUri = Uri.parse(assetPath);
            if (sourceUri != null) {
                // the copy is named wallpaper<ext> (the only caller passes isWallpaper true)
                String fileName = sourceUri.getLastPathSegment();
                // The extension keeps its dot; for example, "beach.png" gives ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                if (isWallpaper) {
                    if (fileName != null && ! "".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        // Wallpaper copies are named wallpaper, wallpaper1, wallpaper2 and so on,
                        // each with the source file's extension.
                        fileName = "wallpaper";
                    }
                    else {
                        extension = ".jpg";
                        fileName = "wallpaper";
                    }
                }
                else {
                    if (fileName != null && ! "".equals(fileName)) {

                    }
                    else {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File outputDir = null;
                // Before Froyo there is no public-directory API, so the Pictures path is built by
                // hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Baby Shark Song");
                }
                else {
                    outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Baby Shark Song");
                }
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                String dirPath = outputDir.getAbsolutePath();
                String outputPath = null;
                if (dirPath != null) {
                    // Because of this call, an earlier wallpaper copy is never overwritten.
                    outputPath = uniqueFilePath(dirPath, fileName, extension);
                }

                if (outputPath != null) {
                    result = Uri.parse(outputPath);
                }
                if (result != null) {
                    destFile = new File(result.getPath());
                }
                if (destFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the APK; a
                        // compressed asset throws an IOException here and takes the catch path.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, destFile);

                        // Tell the media scanner about the new file so that it is immediately available to the user.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                        sendBroadcast(scanIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is not offered as wallpaper.
                        destFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return result;
    }

    private static String uniqueFilePath(String dirPath, String fileName, String extension) {
        String fullName = fileName + extension;
        File f = new File(dirPath, fullName);
        int counter = 0;
        while (f.exists()) {
            counter++;
            fullName = fileName + counter + extension;
            f = new File(dirPath, fullName);
        }
        // Returns a URI string, not a bare path; the caller parses it with Uri.parse.
        return "file://" + dirPath + File.separator + fullName;
    }

    /**
     * Streams the asset into destFile in 8 KB chunks, overwriting any content. Any IOException is
     * logged and rethrown so the caller can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File destFile) throws IOException {

        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] copyBuffer = new byte[8192];
            int len;
            is = new BufferedInputStream(afd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            // read returns -1 only at end of stream; len can be shorter than the buffer, so only
            // that many bytes are written.
            while ((len = is.read(copyBuffer)) != -1) {
                os.write(copyBuffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            // Closing the buffered output stream flushes its last bytes; a failure there also
            // reaches the caller.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an ACTION_SEND chooser that exposes the photo as a content URI, formed from the app's
     * asset provider authority plus the asset path. Returns null when sharing is disabled or the
     * position has no asset.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            // Shares the photo through the app's asset content provider.
            if (shareEnabled) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The MIME type is always image/jpeg, whatever the file's extension.
                shareIntent.setType("image/jpeg");
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + "com.bravenix.baby.shark.songs.dualimapp.provider.FileAssetProvider/" + assetPath));
                }
                else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    /**
     * Maps a pager position to its path under the gallery asset folder. An out-of-range position
     * or an empty array entry gives the empty string, which every caller tests before using the
     * path.
     */
    private String getPhotoAssetPath(int position) {
        String assetPath = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery100967_photo_files);
        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            assetPath = "Gallery100967/gallery_660395_495624_100967/" + photoFiles[position];
        }
        return assetPath;
    }

    /**
     * On Gingerbread and later, or when WallpaperHelper asks for the chooser, the photo is copied
     * out and offered to other apps. Otherwise the asset is written straight into
     * WallpaperManager. Does nothing when wallpaper support is off or the position has no asset.
     */
    @SuppressWarnings("deprecation")
    private void setAsWallpaper(int position) {

        // Set the wallpaper to the photo at the specified position.
        if (wallpaperEnabled) {
            String assetPath = "";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
                if (wallpaperEnabled) {
                    assetPath = getPhotoAssetPath(position);
                    if (assetPath != "") {
                        // Copy the photo to the pictures folder and hand it to an
                        // external app via an ACTION_ATTACH_DATA intent.
                        Uri photoURI = copyPhotoToPictures(position, wallpaperEnabled);
                        File photoFile = new File(photoURI.getPath());
                        String photoPath = photoFile.getAbsolutePath();
                        final String idColumnName = MediaStore.Images.Media._ID;
                        // Looks up the media-store row whose DATA column equals the copy's
                        // absolute path; the scan broadcast sent by copyPhotoToPictures may not
                        // have indexed it yet.
                        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{idColumnName},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{photoPath}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int idColumnIndex = cursor.getColumnIndex(idColumnName);
                            // A found row gives a content URI built from the row id, which other
                            // apps can read.
                            int photoId = cursor.getInt(idColumnIndex);
                            photoURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(photoId));
                        }
                        else if (photoFile.exists()) {
                            // The file exists but is not indexed yet, so a row holding only its
                            // path is inserted to get a content URI at once.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, photoPath);
                            photoURI = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        else {
                            // The copy is missing, so no intent is sent.
                            photoURI = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (photoURI != null) {
                            Intent photoChooserIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            photoChooserIntent.setDataAndType(photoURI, "image/*");
                            photoChooserIntent.putExtra("mimeType", "image/*");
                            // The chooser lets the user pick which app sets the image, for example
                            // as wallpaper.
                            photoChooserIntent = Intent.createChooser(photoChooserIntent, getString(R.string.set_as_chooser_title));
                            photoChooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(photoChooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // No app handles ACTION_ATTACH_DATA. The helper's fallback runs if
                                // it has one; otherwise the asset is set directly.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.runFallback(this);
                                }
                                else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // Raised before setStream, because the change
                                                // broadcast that setStream triggers is what shows
                                                // the success toast.
                                                wallpaperPending = true;
                                                InputStream photoStream = getResources().getAssets().open(assetPath);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                try {
                                                    wallpaperManager.setStream(photoStream);
                                                } finally {
                                                    // The asset stream is closed whether setStream
                                                    // succeeds or throws.
                                                    photoStream.close();
                                                }
                                            } catch (IOException e2) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (wallpaperEnabled) {
                    assetPath = getPhotoAssetPath(position);
                    if (assetPath != "") {
                        try {
                            // Direct path for older platforms. The flag is set first for the same
                            // reason as in the fallback above.
                            wallpaperPending = true;
                            InputStream photoStream = getResources().getAssets().open(assetPath);
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            try {
                                wallpaperManager.setStream(photoStream);
                            } finally {
                                photoStream.close();
                            }
                        } catch (IOException e2) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the page through instantiateItem, which returns the existing fragment or creates one,
     * then applies the caption state. Positions outside 0 to count-1 are ignored, so callers may
     * pass position+1 at the last page.
     */
    private void updateFragmentCaptions(int position, boolean captionsVisible, boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount() ) {
            Fragment frag = (Fragment) pagerAdapter.instantiateItem(viewPager, position);
            if (frag != null) {
                ((PhotoViewerFragment)frag).setCaptionsVisible(captionsVisible, animate);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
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

    /**
     * Dispatches on the group ids added in onCreateContextMenu: 1 sets the wallpaper and 3 shares
     * the photo. Group 2 is accepted but does nothing. Handled groups return true; other groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        requestWallpaperPermission();
                    }
                }
                break;

                case 2: {

                }
                break;

                case 3: {
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Restores the caption flag before the adapter exists, so the first fragments start with it.
     * Registers the wallpaper receiver that onDestroy removes, wires up the pager, then jumps to
     * the index given by the launching intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery100967_activity_title);

        if (savedInstanceState != null) {
            // Falls back to true when the key is absent.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        else {
            captionsVisible = captionsDefault;
        }

        imageCache = BitmapCache.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(wallpaperReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager, attaching the adapter.
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Paging margin
        int pagerMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        // 20 dp converted to pixels, e.g. 40 px on a screen with density 2.0.
        viewPager.setPageMargin(pagerMargin);

        viewPager.setAdapter(pagerAdapter);
        // The activity itself receives page events, which drive the caption updates in
        // onPageScrolled and onPageSelected.
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            // If we were given the index of a photo, show that photo...
            int position = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                position = extras.getInt("index_position", -1);
            }
            if (position != -1) {
                // Jumps without animation so the screen opens directly on the requested photo.
                viewPager.setCurrentItem(position, false);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad container from the layout.
        AdLoader.load(this, contentAdLayout, ViewUtils.AdSlot.UP);
    }

    /**
     * Item id 0 for both entries; only the group ids 1 and 3 tell them apart in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Removes the captions toggle when captions are off by default and the wallpaper item when
     * wallpaper is unsupported. Share is added in code and always shown as an action-bar icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // Uses the R.id.share id, which onOptionsItemSelected matches.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so each created instance unregisters exactly
        // once.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                break;

            case R.id.captions:
                // Flips the shared flag. The current page animates the change; the other live
                // pages switch instantly.
                captionsVisible = !captionsVisible;
                int curPhotoIndex = viewPager.getCurrentItem();
                updateFragmentCaptions(curPhotoIndex, captionsVisible, true);
                // Walks every position, but only fragments still referenced by the adapter are
                // updated; pages created later take the flag in getItem.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    WeakReference<Fragment> fragRef = pagerAdapter.pageFragments.get(i);
                    Fragment frag = null;
                    if (fragRef != null) {
                        frag = fragRef.get();
                    }
                    // The current page was already updated above with animation.
                    if (i != curPhotoIndex && frag != null) {
                        ((PhotoViewerFragment)frag).setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;

            case R.id.set_as_wallpaper:
                requestWallpaperPermission();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // Keeps the captions of the current and the next page in step while scrolling.
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page of the pair partly on screen. position+1 may be past the end,
        // and updateFragmentCaptions then ignores it.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    // Called with the newly selected page.
    @Override
    public void onPageSelected(int position) {
        viewPager.pendingState = null;
        // Captions are applied without animation so the newly selected page matches the shared
        // flag.
        updateFragmentCaptions(position, captionsVisible, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState != null) {
            // Reads the same key as onCreate, before super restores the fragments' state.
            captionsVisible = inState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // The key read back in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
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
        // The layout must contain the pager view, a PhotoViewPager, and contentAdLayout, which
        // onCreate looks up by id.
        setContentView(R.layout.photo_main);
    }
}

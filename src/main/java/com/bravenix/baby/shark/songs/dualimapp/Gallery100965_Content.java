/*
 * Shows the photos bundled as app assets in a swipeable full-screen pager, and lets the user
 * toggle captions, share the current photo, or set it as wallpaper. File names, titles and
 * captions come from three parallel string-array resources. The adapter builds one
 * PhotoViewerFragment per page and keeps weak references by position, so caption changes can reach
 * every live page. Setting a wallpaper runs from a menu item through a storage permission check
 * (request code 2) into setAsWallpaper. That method either copies the asset to the public Pictures
 * folder and offers an ATTACH_DATA chooser, or streams the asset into WallpaperManager. A
 * receiver, registered in onCreate and unregistered in onDestroy, shows a success toast only while
 * wallpaperPending is set.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.Manifest;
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery100965_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares it; it is read only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    int lastIndex = -1;
    private boolean captionsEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Worked out once when the activity is constructed; it decides whether the wallpaper menu
     * entries exist and whether setAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !DeviceCheck.isWallpaperUnsupported();
    /**
     * This is only an initial value; onCreate replaces it with the saved "CaptionState" or with
     * captionsEnabled.
     */
    private boolean captionsVisible = captionsEnabled;
    PhotoViewPager viewPager;
    /**
     * When true, onCreate opens the pager at the page named by the "index_position" extra.
     */
    private boolean useIntentIndex = true;
    PhotoPagerAdapter pagerAdapter;
    private BitmapCache imageCache;
    /**
     * Always 2 when a request is made, matching the literal case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * Set just before a direct WallpaperManager.setStream call and cleared on failure or by the
     * receiver after it shows its toast, so wallpaper changes started elsewhere produce no toast.
     */
    private boolean wallpaperPending = false;

    private Uri copyPhotoToPictures(int index, boolean isWallpaper) {

        File file = null;
        String assetPath = getPhotoPath(index);

        if (!"".equals(assetPath)) {

            Uri assetUri = Uri.parse(assetPath);

            if (assetUri != null) {

                String fileName = assetUri.getLastPathSegment();
                // The extension includes the dot: "shark.jpg" gives ".jpg".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File directory = null;
                // getExternalStoragePublicDirectory exists only from API 8, so older devices build
                // the same Pictures subfolder by hand from the storage root.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Baby Shark Song");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Baby Shark Song");
                }

                // If the folder still cannot be created, opening the output file below throws an
                // IOException and the copy takes the failure path.
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                String outputPath = directory.getAbsolutePath();

                if (outputPath != null) {
                    outputPath = uniqueFileUri(outputPath, fileName, fileExtension);
                }

                Uri outputUri = null;
                if (outputPath != null) {
                    outputUri = Uri.parse(outputPath);
                    if (outputUri != null) {
                        file = new File(outputUri.getPath());
                    }
                }

                // A failed copy is deleted and reported; the URI is returned either way. The scan
                // broadcast lets MediaStore index the new file, which setAsWallpaper then looks up
                // by path.
                if (file != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                return outputUri;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String path, String base, String ext) {
        int counter = 0;

        String filename = base + ext;
        File file = new File(path, filename);

        while (file.exists()) {
            counter++;
            filename = base + counter + ext;
            file = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

    /**
     * If write access is already granted, it sets the current page as wallpaper at once. Otherwise
     * it asks for permission, first showing an explanation dialog when the system says one is due.
     * The grant comes back through onRequestPermissionsResult with code 2, and Cancel just closes
     * the dialog.
     */
    private void checkStoragePermissionThenSet() {

        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // This is false both on the first request and after the user chose not to be asked
            // again, so in those cases the request is made directly without the dialog.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            } else {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery100965_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(explanation).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }

    }

    /**
     * An inner class, so it reads and clears the outer activity's wallpaperPending. It then shows
     * at most one toast per direct setStream attempt.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    ;

    /**
     * One instance per activity; the same object must be passed to unregisterReceiver in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * During a swipe the page at position and the one after it are both on screen, so both get the
     * current caption state without animation. setFragmentCaptions ignores position + 1 when it is
     * past the last page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        setFragmentCaptions(position, captionsVisible, false);
        setFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.pendingState = null;
        setFragmentCaptions(position, captionsVisible, false);

    }

    /**
     * fragmentRefs maps each position to the fragment most recently instantiated there. Weak
     * references let the activity reach live pages without keeping destroyed ones in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The count is read from the resource array on every call. getItem indexes the title and
         * caption arrays with the same position, so all three arrays must be at least this long.
         */
        @Override
        public int getCount() {
            String[] photoFiles = getResources().getStringArray(R.array.Gallery100965_photo_files);
            return photoFiles.length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment photoViewerFragment = null;
            Resources res = getResources();

            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery100965_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery100965_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery100965_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Uses the same folder prefix as getPhotoPath. It passes the current
                    // captionsVisible, so pages created after a toggle start in the right state,
                    // and it shares the one imageCache.
                    photoViewerFragment = PhotoViewerFragment.newInstance("Gallery100965/gallery_660395_495624_100965/" + photoFiles[position],
                            photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }

            }
            return photoViewerFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The base class returns the fragment already held for this position, or calls getItem
            // to make one. Because of this, setFragmentCaptions can use this method as a lookup,
            // and every lookup also refreshes fragmentRefs.
            Object fragment = super.instantiateItem(container, position);

            if (fragment != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment) fragment;
                // Clearing the old reference first stops a stale fragment from being reachable
                // through a reference the map no longer holds.
                WeakReference<Fragment> oldRef = fragmentRefs.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The map entry stays but its reference is cleared, so later get() returns null and
            // the caption loop skips that position.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> oldRef = fragmentRefs.get(position);

            if (oldRef != null) {
                oldRef.clear();
            }
        }
    }

    /**
     * The bounds check drops -1 and the position + 1 past the last page that onPageScrolled can
     * pass. The fragment is fetched through instantiateItem, so it is the one the adapter holds
     * for that position.
     */
    private void setFragmentCaptions(int position, boolean captionsVisible, boolean animated) {

        if (position >= 0 && position < pagerAdapter.getCount()) {

            PhotoViewerFragment frag = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (frag != null) {
                frag.setCaptionsVisible(captionsVisible, animated);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Copies the asset through an 8 KB buffer until read returns -1, then closes both streams in
     * finally. Any IOException is printed and rethrown, so copyPhotoToPictures can delete the
     * partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {

            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }

        }
    }

    private Intent createShareIntent(int position) {

        Intent shareIntent = null;

        if (shareEnabled) {

            Intent intent = null;

            if (shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String assetPath = getPhotoPath(position);

                if (!"".equals(assetPath)) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.bravenix.baby.shark.songs.dualimapp.provider.FileAssetProvider/" + assetPath));
                } else {
                    intent = null;
                }
            }

            if (intent != null) {
                shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
            }

        }
        return shareIntent;
    }

    /**
     * Returns the folder prefix plus the file name, or "" for a position out of range or an empty
     * array entry. Callers test for "" rather than null.
     */
    private String getPhotoPath(int position) {
        String photoPath = "Gallery100965/gallery_660395_495624_100965/";

        String[] photoFiles = getResources().getStringArray(R.array.Gallery100965_photo_files);

        if (position >= 0 && position < photoFiles.length && !"".equals(photoFiles[position])) {
            photoPath += photoFiles[position];

            return photoPath;

        } else {
            return "";
        }
    }

    private void setAsWallpaper(int position) {
        Uri photoUri = null;

        if (wallpaperEnabled) {
            // There are two routes. On API 9 and up, or when WallpaperHelper asks for a chooser,
            // it copies the photo to Pictures and asks another app to set it. Otherwise it streams
            // the asset straight into WallpaperManager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {

                if (wallpaperEnabled) {

                    String assetPath = getPhotoPath(position);

                    if (!"".equals(assetPath)) {
                        // wallpaperEnabled is always true inside this branch, so the copy is saved
                        // under a "wallpaper" name.
                        Uri fileUri = copyPhotoToPictures(position, wallpaperEnabled);
                        File photoFile = new File(fileUri.getPath());
                        String path = photoFile.getAbsolutePath();

                        // The copy is looked up in MediaStore by its absolute path. The scan
                        // broadcast may not have indexed it yet, so when no row matches but the
                        // file exists, a row is inserted directly.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int id = cursor.getInt(idColumnIndex);

                            // A row id of 42, for example, gives EXTERNAL_CONTENT_URI/42.
                            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (photoFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, path);
                            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (photoUri != null) {
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(photoUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");

                            setAsIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                            // The chooser is started in a new task.
                            setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(setAsIntent);
                            } catch (ActivityNotFoundException e) {
                                // When no app handles ATTACH_DATA, WallpaperHelper's fallback runs
                                // if it has one. Otherwise the original asset, not the copy, is
                                // streamed into WallpaperManager.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.runFallback(this);
                                } else {
                                    try {
                                        if (!"".equals(assetPath)) {

                                            try {
                                                // This is set before setStream so that the resulting
                                                // ACTION_WALLPAPER_CHANGED broadcast triggers the
                                                // success toast.
                                                wallpaperPending = true;
                                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                                try {
                                                    WallpaperManager.getInstance(this).setStream(inputStream);
                                                } finally {
                                                    inputStream.close();
                                                }
                                            } catch (IOException ie) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {

                                    }
                                }
                            }

                        }
                    }
                }

            } else {
                // This route makes no copy and does no MediaStore lookup; it streams the asset
                // itself.
                String assetPath = getPhotoPath(position);

                if (!"".equals(assetPath)) {

                    try {
                        wallpaperPending = true;
                        InputStream inputStream = getResources().getAssets().open(assetPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                    } catch (IOException ie) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery100965_activity_title);

        // Caption state is settled before the adapter exists, so the first pages getItem builds
        // show the right captions.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        imageCache = BitmapCache.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so it listens for the whole life of the
        // activity.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Converts 20 dp to pixels; at density 2.0 the margin is 40 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);

        // The adapter must be set before setCurrentItem below, or there are no pages to jump to.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        if (useIntentIndex) {
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            // -1 means the extra is missing, so the pager stays on the first page.
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }


        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.AdSlot.UP);
    }

    /**
     * Items are told apart by group id (1 for wallpaper, 3 for share); every item id is 0, and
     * onContextItemSelected switches on the group.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int current = viewPager.getCurrentItem();
        boolean handled = false;

        if (current != -1) {

            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkStoragePermissionThenSet();
                    }
                    break;
                case 2:
                    // Group 2 counts as handled but does nothing; no item in this menu is added
                    // with it.
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(current);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * The captions and wallpaper items come from the XML menu and are removed when disabled. Share
     * is added in code as an always-shown action with an icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        /*
         * Handle item selection
         */
        switch (item.getItemId()) {
            case R.id.captions:

                // The current page animates the change. Other pages still alive in fragmentRefs
                // switch without animation, and pages built later pick up the state through
                // getItem.
                captionsVisible = !captionsVisible;

                int current = viewPager.getCurrentItem();

                setFragmentCaptions(current, captionsVisible, true);

                for (int n = 0; n < pagerAdapter.getCount(); n++) {

                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(n);

                    PhotoViewerFragment frag = null;
                    if (ref != null) {
                        frag = (PhotoViewerFragment) ref.get();
                    }

                    if (n != current && frag != null) {
                        frag.setCaptionsVisible(captionsVisible, false);
                    }
                }

                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent(viewPager.getCurrentItem()));
                handled = true;
                break;

            case R.id.set_as_wallpaper:
                checkStoragePermissionThenSet();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches permissionRequestCode. Only a grant continues to setAsWallpaper, on whatever
            // page is current when the result arrives; a denial or an empty result does nothing.
            case 2: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(viewPager.getCurrentItem());
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Reads the same key as onCreate, with true as the default when it is absent.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Stored under "CaptionState", which both onCreate and onRestoreInstanceState read
            // back.
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
        // this layout must provide both views with those types.
        setContentView(R.layout.photo_main);
    }
}

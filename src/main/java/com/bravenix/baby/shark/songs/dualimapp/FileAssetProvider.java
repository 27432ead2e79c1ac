/*
 * Exposes files bundled in the app's assets to other components through content URIs, with the URI
 * path minus its leading slash used as the asset name. onCreate must run first, because it sets
 * the asset manager that the open and query methods rely on. openAssetFile and openTypedAssetFile
 * return a descriptor for the named asset. query returns a one-row cursor that describes the
 * asset. Every URI is reported as image/jpeg, and all write operations do nothing.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate and then shared by both open methods and query.
     */
    private AssetManager assetManager;

    /**
     * The same message covers both a missing path and a failed open, so callers cannot tell the
     * two cases apart.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Returned for any URI, whether or not the asset exists or is actually a JPEG.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drop the leading slash so the path becomes an asset name relative to the assets root,
        // e.g. path "/img/a.jpg" opens "img/a.jpg". No path at all leaves no name.
        String assetName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);

        // A URI with no path, such as one holding only an authority, fails here instead of
        // returning null.
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            // This method may only throw FileNotFoundException, so any IOException from opening is
            // rethrown as that type and its cause is dropped.
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Clients get descriptors from openAssetFile, which is overridden and does not call this
        // method.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The mimeTypeFilter and opts arguments are ignored, so any requested type receives the
        // raw asset.
        String assetName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        if (assetName == null) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }

        try {
            return assetManager.openFd(assetName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String assetName = TextUtils.isEmpty(uri.getPath()) ? null : uri.getPath().substring(1);
        // Stays 0 when the path is empty or the asset cannot be opened; that failure is swallowed
        // so the query still returns a row.
        long size = 0;

        if (assetName != null) {
            try {
                // The descriptor is opened only to read its length, then closed right away.
                AssetFileDescriptor afd = assetManager.openFd(assetName);
                if (afd != null) {
                    size = afd.getLength();
                    afd.close();
                }
            } catch (IOException e) {
            }
        }

        // The size column is only reported when the asset length is known
        String[] columns = size != 0 ? new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        } : new String[] {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        };

        MatrixCursor cursor = new MatrixCursor(columns);
        // Each row must match its column order. For example, "/img/a.jpg" with a length of 2048
        // gives the row "a.jpg", 2048, "image/jpeg", "a.jpg".
        if (size == 0) {
            cursor.addRow(new Object[] {
                    uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        } else {
            cursor.addRow(new Object[] {
                    uri.getLastPathSegment(),
                    size,
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        }
        // The cursor holds exactly one row even for a missing asset; projection, selection and
        // sortOrder are never applied.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

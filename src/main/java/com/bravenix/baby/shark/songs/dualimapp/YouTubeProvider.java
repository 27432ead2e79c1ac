/*
 * Serves the YouTube feed's channels and videos tables from a SQLite database through a content
 * provider. Every call maps its uri to a table with table(). For item uris ending in a numeric id,
 * where and whereArgs fold that id into the selection, so one code path serves whole tables and
 * single rows. Writes that change rows notify the table's uri, which reaches cursors from query
 * because each is registered on that uri.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the YouTube feed's channels and videos in SQLite. Inserting a channel whose link is already
 * stored returns that row's uri.
 */
public class YouTubeProvider extends ContentProvider {
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, YouTubeContract.ChannelsTable.TABLE, CHANNELS);
        // # matches only a numeric segment, so a uri like channels/abc matches nothing and table()
        // throws.
        MATCHER.addURI(YouTubeContract.AUTHORITY, YouTubeContract.ChannelsTable.TABLE + "/#", CHANNEL_ID);
        MATCHER.addURI(YouTubeContract.AUTHORITY, YouTubeContract.VideosTable.TABLE, VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, YouTubeContract.VideosTable.TABLE + "/#", VIDEO_ID);
    }

    private DatabaseHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1; onCreate builds both tables the first time the file is opened.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, so a raw duplicate insert fails; insert below looks the link up
            // first.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, "
                    + "title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return (isItem(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + YouTubeContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Videos default to newest first; pubdate is TEXT, so the order is by string comparison.
        if (sortOrder == null && YouTubeContract.VideosTable.TABLE.equals(table)) {
            sortOrder = "pubdate DESC";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on the table uri, so the notifyChange calls below refresh this cursor whether
        // it came from the table or a single row.
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri(table));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A channel whose link is already stored is not inserted again: its existing uri is
        // returned and no change is notified. Without a link key the row is inserted directly.
        if (YouTubeContract.ChannelsTable.TABLE.equals(table) && values.containsKey("link")) {
            Cursor cursor = db.query(table, new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") },
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(contentUri(table), cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        long id = db.insert(table, null, values);
        // SQLite reports a failed insert as -1, which becomes a null uri for the caller.
        if (id == -1) {
            return null;
        }
        notifyChange(table);
        return ContentUris.withAppendedId(contentUri(table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = helper.getWritableDatabase().update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
        // Notifies only when at least one row changed.
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        int count = helper.getWritableDatabase().delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(table);
        }
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return YouTubeContract.ChannelsTable.TABLE;
            case VIDEOS:
            case VIDEO_ID:
                return YouTubeContract.VideosTable.TABLE;
            default:
                // Any other uri is rejected, which also makes query, insert, update, delete and
                // getType throw for it.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    private static boolean isItem(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CHANNEL_ID || match == VIDEO_ID;
    }

    /** The selection, narrowed to the row's _id for an item uri. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // For example, selection title=? on channels/3 becomes (title=?) AND _id=?; the
        // parentheses keep an OR in the caller's selection from escaping the id check.
        return selection == null || selection.isEmpty() ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        // The id goes after the caller's arguments because its ? is last in the selection built by
        // where; e.g. [x] on channels/3 gives [x, 3].
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = uri.getLastPathSegment();
        return args;
    }

    private static Uri contentUri(String table) {
        // Any name other than channels gives the videos uri; only the two names from table() reach
        // here.
        return YouTubeContract.ChannelsTable.TABLE.equals(table)
                ? YouTubeContract.ChannelsTable.CONTENT_URI : YouTubeContract.VideosTable.CONTENT_URI;
    }

    private void notifyChange(String table) {
        // Passing null notifies every observer of the table uri, including this process's own.
        getContext().getContentResolver().notifyChange(contentUri(table), null);
    }
}

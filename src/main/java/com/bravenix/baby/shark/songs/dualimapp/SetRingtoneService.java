/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent maps the
 * requested type to a label, a shared folder and a MediaStore flag. copyToMediaStore then opens
 * the track through openTrack and copies it with copy, and the returned MediaStore uri becomes the
 * system default for that type. Every outcome is reported by a broadcast limited to this app's
 * package, so the caller learns of success or failure only through that broadcast.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, registers the copy with
 * MediaStore and makes it the default sound of that type (1 ringtone, 2 notification, 4 alarm, as
 * in RingtoneManager). Broadcasts RINGTONE_SET or ERROR with a MESSAGE for the user.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.bravenix.baby.shark.songs.dualimapp.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName;
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                // Any type other than notification or alarm, such as 7 (TYPE_ALL), is treated and
                // saved as a ringtone.
                type = RingtoneManager.TYPE_RINGTONE;
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        // A request without a parcelled item ends with an error broadcast and no file work.
        if (item == null) {
            broadcast(ERROR, getString(R.string.error_could_not_get_selected_item));
            return;
        }
        try {
            Uri soundUri = copyToMediaStore(item, folder, directory, flag);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcast(RINGTONE_SET, getString(R.string.ringtone_set, item.title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast(ERROR, getString(R.string.ringtone_not_set, item.title, typeName));
        }
    }

    /**
     * From Android 10 on, MediaStore creates the shared file and the copy is written through it;
     * before, the copy is written to the public folder and then registered by its path, replacing
     * an earlier row for that path.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, String directory, String flag) throws IOException {
        // For example, a uri ending in /songs/shark.mp3 gives shark.mp3; a uri with no path gives
        // null and the name falls back to sound.mp3.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = "sound.mp3";
        }
        // The extension decides the MIME type; an unknown one falls back to audio/mpeg below.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Marks the row as the chosen kind of sound only and clears IS_MUSIC.
        values.put(flag, true);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        InputStream in = openTrack(item, folder);
        try {
            // From Android 10 on, the app may not write shared folders by path, so the row is
            // inserted first and its uri opened for writing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Places the file in a folder such as Ringtones/ on shared storage.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + fileName);
                }
                // openOutputStream may return null, which copy turns into an IOException.
                copy(in, resolver.openOutputStream(soundUri));
                return soundUri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; a folder that cannot be made fails at the
            // FileOutputStream.
            dir.mkdirs();
            File file = new File(dir, fileName);
            // An existing file of the same name in that folder is overwritten.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removing any row for the same path first keeps a second copy from registering a
            // duplicate entry.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri soundUri = resolver.insert(table, values);
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            return soundUri;
        } finally {
            // The input is closed on every path; copy closes the output itself.
            in.close();
        }
    }

    /**
     * A bundled track is read from the playlist's asset folder, a remote one from its url and
     * anything else as a file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset names are relative to the folder: folder tracks and uri a.mp3 open
            // tracks/a.mp3, and with no folder the uri is the asset name.
            String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetName);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void broadcast(String action, String message) {
        Intent intent = new Intent(action);
        // Setting the package keeps the broadcast within this app.
        intent.setPackage(getPackageName());
        intent.putExtra(MESSAGE, message);
        sendBroadcast(intent);
    }
}

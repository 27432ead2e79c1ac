/*
 * A started service that runs one SaveTask per start request, tracked in a list. Each task reports
 * by broadcast, and the service stops itself with the newest start id once the last task finishes.
 * The map arrives parcelled in the intent and is written in the form AudioCacheMap.readFrom reads
 * back for AudioCacheLoader.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the AudioCacheMap of EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME in the background
 * and broadcasts SAVED, or ERROR when it cannot be written, or CANCELLED when the service is
 * destroyed first; each with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends Service {
    public static final String BC_SAVED = "com.bravenix.baby.shark.songs.dualimapp.AudioCacheSaver.broadcast.SAVED";
    public static final String BC_CANCELLED = "com.bravenix.baby.shark.songs.dualimapp.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BC_ERROR = "com.bravenix.baby.shark.songs.dualimapp.AudioCacheSaver.broadcast.ERROR";

    /**
     * Touched only on the main thread, in onStartCommand, onPostExecute and onCancelled.
     */
    private final ArrayList<SaveTask> tasks = new ArrayList<SaveTask>();
    /**
     * stopSelf with this id does nothing if a newer start request came in.
     */
    private int lastStartId;

    private class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final AudioCacheMap map;
        private final String filename;

        SaveTask(AudioCacheMap map, String filename) {
            this.map = map;
            this.filename = filename;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Nothing is written when the map or name is missing, and ERROR is broadcast.
            if (map == null || filename == null || filename.length() == 0) {
                return false;
            }
            try {
                // MODE_PRIVATE replaces the file's previous contents.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    map.writeTo(out);
                } finally {
                    // Closing flushes the buffer; an IOException here also reports ERROR.
                    out.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // doInBackground always returns a boxed boolean, so unboxing here never meets null.
            finished(this, saved ? BC_SAVED : BC_ERROR);
        }

        @Override
        protected void onCancelled(Boolean saved) {
            finished(this, BC_CANCELLED);
        }
    }

    private void finished(SaveTask task, String action) {
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(AudioCacheService.EXTRA_FILENAME, task.filename);
        sendBroadcast(bc);

        tasks.remove(task);
        if (tasks.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // The map is rebuilt through AudioCacheMap.CREATOR.
        SaveTask task = new SaveTask(intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE), intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        tasks.add(task);
        // Saves and loads share AsyncTask's serial executor, so they run in the order asked.
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The list is copied because finished removes from it. A running write is allowed to end,
        // and CANCELLED is broadcast in place of its result.
        for (SaveTask task : new ArrayList<SaveTask>(tasks)) {
            task.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

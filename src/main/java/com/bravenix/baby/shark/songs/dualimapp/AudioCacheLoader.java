/*
 * A started service that runs one LoadTask per start request and keeps a list of the tasks still
 * running. Each task reads with AudioCacheMap.readFrom, the format AudioCacheSaver writes, and
 * reports by broadcast. When the list empties, the service stops itself with the newest start id.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads an AudioCacheMap from the app's file EXTRA_FILENAME in the background and broadcasts LOADED
 * with it in EXTRA_AUDIO_CACHE, or ERROR when the file cannot be read, or CANCELLED when the
 * service is destroyed first; each with EXTRA_FILENAME. A file not written yet loads as an empty
 * map, so that the cache is saved to it later.
 */
public class AudioCacheLoader extends Service {
    public static final String BC_LOADED = "com.bravenix.baby.shark.songs.dualimapp.AudioCacheLoader.broadcast.LOADED";
    public static final String BC_CANCELLED = "com.bravenix.baby.shark.songs.dualimapp.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BC_ERROR = "com.bravenix.baby.shark.songs.dualimapp.AudioCacheLoader.broadcast.ERROR";

    /**
     * Touched only from onStartCommand, onPostExecute and onCancelled, which all run on the main
     * thread.
     */
    private final ArrayList<LoadTask> tasks = new ArrayList<LoadTask>();
    /**
     * stopSelf with this id stops the service only if no newer start request has arrived.
     */
    private int lastStartId;

    private class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final String filename;

        LoadTask(String filename) {
            this.filename = filename;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            // A missing filename yields null, so ERROR is broadcast.
            if (filename == null || filename.length() == 0) {
                return null;
            }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    return AudioCacheMap.readFrom(in);
                } finally {
                    // The stream is closed even when readFrom throws.
                    in.close();
                }
            } catch (FileNotFoundException e) {
                return new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap map) {
            Intent bc = new Intent(map != null ? BC_LOADED : BC_ERROR);
            if (map != null) {
                // The map travels only with LOADED.
                bc.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
            }
            finished(this, bc);
        }

        @Override
        protected void onCancelled(AudioCacheMap map) {
            finished(this, new Intent(BC_CANCELLED));
        }
    }

    private void finished(LoadTask task, Intent bc) {
        // Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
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
        // With START_NOT_STICKY, the system never restarts the service with a null intent.
        LoadTask task = new LoadTask(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        tasks.add(task);
        // Loads and saves share AsyncTask's serial executor, so a load asked after a save reads
        // what that save wrote.
        task.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The list is copied because finished removes tasks from it. cancel(false) lets a running
        // read end, drops its result, and leads to a CANCELLED broadcast.
        for (LoadTask task : new ArrayList<LoadTask>(tasks)) {
            task.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only; binding is refused.
        return null;
    }
}

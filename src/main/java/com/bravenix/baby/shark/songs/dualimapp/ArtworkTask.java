/*
 * As an ActivityDialogHelper, the StreamInfo reaches the listener only if the task is not
 * cancelled. Its background thread blocks on a second task, MetadataLoadTask, started with no
 * listener. Only the first descriptor passed is read and closed.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * Reads a bundled track's tags through MetadataLoadTask and hands them back as a StreamInfo,
 * with the bitrate worked out from the file's length and duration. The descriptor is closed
 * afterwards.
 */
public class ArtworkTask extends ActivityDialogHelper<AssetFileDescriptor> {

    public ArtworkTask(ActivityDialogHelperListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MetadataLoadTask task = new MetadataLoadTask(null);
        try {
            // The loader runs on the pool, since this task already holds the serial executor.
            MediaMetadata metadata = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files).get();
            // The bitrate stays 0 when the duration is missing, zero or negative, or the length is
            // unknown.
            int bitrate = 0;
            if (metadata != null && metadata.duration != null && files[0] != null && files[0].getLength() > 0) {
                // A duration that is not a whole number throws NumberFormatException, which yields
                // StreamInfo.empty().
                long millis = Long.parseLong(metadata.duration.trim());
                if (millis > 0) {
                    // Bytes times 8 per millisecond is kilobits per second.
                    bitrate = (int) (files[0].getLength() * 8 / millis);
                }
            }
            return StreamInfo.fromMetadata(metadata, bitrate);
        } catch (InterruptedException | ExecutionException | NumberFormatException e) {
            return StreamInfo.empty();
        } finally {
            if (files[0] != null) {
                // A descriptor that fails to close must not lose the tags already read.
                try {
                    files[0].close();
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * onStartCommand is the only entry point. It queues a DownloadTask per new uri in tasks and starts
 * it with execute, whose serial executor runs downloads one at a time. A task broadcasts
 * DOWNLOADING once the response has passed its checks, then DOWNLOADED or ERROR from
 * onPostExecute, or CANCELLED from onCancelled. Every ending calls finished, which drops the task
 * and stops the service when no tasks are left.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one file after another, sending EXTRA_ACCEPT_HEADER as
 * the Accept header. A response that is not 200 OK, or whose content type is one of
 * EXTRA_UNACCEPTABLE_MIME_TYPES, ends in an ERROR broadcast and nothing is stored. The body is
 * written to a ".part" file that replaces the target only when complete. ACTION_CANCEL with
 * EXTRA_FROM_URI stops that uri's download, queued or running, with a CANCELLED broadcast.
 */
public class FileDownloader extends Service {
    /**
     * The cancel intent names the download by its EXTRA_FROM_URI.
     */
    public static final String ACTION_CANCEL = "com.bravenix.baby.shark.songs.dualimapp.FileDownloader.action.CANCEL";
    /**
     * Every broadcast carries EXTRA_FROM_URI. DOWNLOADING and DOWNLOADED add EXTRA_TO_PATH,
     * DOWNLOADED also adds EXTRA_AUTOPLAY, and ERROR adds EXTRA_ERROR_MESSAGE.
     */
    public static final String BC_DOWNLOADING = "com.bravenix.baby.shark.songs.dualimapp.FileDownloader.broadcast.DOWNLOADING";
    public static final String BC_DOWNLOADED = "com.bravenix.baby.shark.songs.dualimapp.FileDownloader.broadcast.DOWNLOADED";
    public static final String BC_CANCELLED = "com.bravenix.baby.shark.songs.dualimapp.FileDownloader.broadcast.CANCELLED";
    public static final String BC_ERROR = "com.bravenix.baby.shark.songs.dualimapp.FileDownloader.broadcast.ERROR";

    /**
     * The downloads not finished yet, by uri; a second request for a uri in here is ignored.
     */
    private final HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();
    /**
     * Updated on every start, so finished passes the newest id and stopSelf(int) stops the service
     * instead of ignoring an outdated id.
     */
    private int lastStartId;

    /**
     * The result is null when the file is in place or the download was cancelled, and otherwise
     * the error message.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        final String from;
        final String to;
        final String accept;
        final ArrayList<String> unacceptable;
        final boolean autoplay;
        final boolean overwrite;

        /**
         * Extras are read when the task is queued. Missing booleans read as false, and a missing
         * type list refuses no type.
         */
        DownloadTask(Intent intent) {
            from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        }

        /**
         * Returns null when the file is in place, or else the error message.
         */
        @Override
        protected String doInBackground(Void... params) {
            // Without a target path, no request is made and the task reports failure.
            if (to == null || to.length() == 0) {
                return getString(R.string.download_failed, from);
            }
            File target = new File(to);
            // An existing target without overwrite counts as success, so DOWNLOADED is broadcast
            // without any network use.
            if (!overwrite && target.exists()) {
                return null;
            }
            // The body goes to a ".part" file beside the target, so a partly written download
            // never sits at the target path.
            File part = new File(to + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any code but 200 is an error, including other 2xx codes, and the message carries
                // the code.
                if (code != HttpURLConnection.HTTP_OK) {
                    return getString(R.string.download_http_error, from, code);
                }
                String type = connection.getContentType();
                if (type != null && unacceptable != null) {
                    // Parameters after ";" are dropped, so "audio/mpeg; charset=x" is compared as
                    // "audio/mpeg", ignoring case.
                    String mimeType = type.split(";")[0].trim();
                    for (String refused : unacceptable) {
                        if (refused.equalsIgnoreCase(mimeType)) {
                            return getString(R.string.download_refused_type, from, mimeType);
                        }
                    }
                }
                // Sent once, after the checks and before any body bytes are read.
                publishProgress();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked between reads, so a cancel takes effect after at
                    // most one more 8192-byte block.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Both streams close even when a read or write throws, and the IOException
                    // then reaches the catch below.
                    out.close();
                    in.close();
                }
                // A cancelled task returns null, but AsyncTask then calls onCancelled instead of
                // onPostExecute, so no DOWNLOADED is sent.
                if (isCancelled()) {
                    part.delete();
                    return null;
                }
                if (!part.renameTo(target)) {
                    part.delete();
                    return getString(R.string.download_failed, from);
                }
                return null;
            } catch (IOException e) {
                // Any I/O failure, whether in connecting, reading or writing, removes the partial
                // file.
                part.delete();
                return getString(R.string.download_failed, from);
            } finally {
                // The connection is released on every path, including the early returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the main thread.
            Intent bc = broadcast(BC_DOWNLOADING, this);
            bc.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
            sendBroadcast(bc);
        }

        @Override
        protected void onPostExecute(String error) {
            Intent bc;
            if (error == null) {
                bc = broadcast(BC_DOWNLOADED, this);
                bc.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                bc.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            } else {
                bc = broadcast(BC_ERROR, this);
                bc.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
            }
            sendBroadcast(bc);
            // The broadcast goes out before the task is dropped and the service may stop.
            finished(this);
        }

        @Override
        protected void onCancelled(String error) {
            // CANCELLED is sent whether the task was still queued or already running.
            sendBroadcast(broadcast(BC_CANCELLED, this));
            finished(this);
        }
    }

    private static Intent broadcast(String action, DownloadTask task) {
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(AudioCacheService.EXTRA_FROM_URI, task.from);
        return bc;
    }

    private void finished(DownloadTask task) {
        // Only removes the entry when it holds this very task object.
        if (tasks.get(task.from) == task) {
            tasks.remove(task.from);
        }
        // Stops the service once no download is queued or running.
        if (tasks.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            DownloadTask task = tasks.get(from);
            if (task != null) {
                // cancel(false) does not interrupt the thread. A running task notices cancellation
                // in its read loop, and a queued one never starts but still reaches onCancelled.
                task.cancel(false);
            }
        } else if (from != null && from.length() > 0 && !tasks.containsKey(from)) {
            DownloadTask task = new DownloadTask(intent);
            tasks.put(from, task);
            task.execute();
        }
        // When this start left nothing to do, such as cancelling an unknown uri, the service stops
        // right away.
        if (tasks.isEmpty()) {
            stopSelf(startId);
        }
        // A killed service is not restarted, and its queued downloads are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is driven only by start intents.
        return null;
    }
}

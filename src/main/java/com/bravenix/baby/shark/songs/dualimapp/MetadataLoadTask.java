/*
 * Reads title, artist, album, year, duration and genre tags from an asset file descriptor on a
 * background thread. The result goes to the listener on the main thread. Any failure or a null
 * descriptor produces MediaMetadata.empty() instead. Cancelling drops the listener so a late
 * result is not delivered.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements MetadataLoader {
    private MetadataListener callback;

    public MetadataLoadTask(final MetadataListener listener) {
        this.callback = listener;
    }

    /**
     * Only the first descriptor is read; any others are ignored.
     */
    @Override protected final MediaMetadata doInBackground(final AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override protected final void onPostExecute(final MediaMetadata metadata) {
        // The isCancelled check stops delivery of a result that finishes after cancellation.
        if (!isCancelled() && this.callback != null) {
            this.callback.onMetadataLoaded(metadata);
        }
    }

    @Override protected final void onCancelled() {
        // Dropping the listener releases it and keeps any later onPostExecute from reaching it.
        this.callback = null;
    }
    private static MediaMetadata extractMetadata(final AssetFileDescriptor... descriptors) {
        // An empty varargs array would throw here, outside the try block.
        if (descriptors[0] != null) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                final AssetFileDescriptor assetFd = descriptors[0];
                // The start offset and length limit reading to the asset's own bytes inside the
                // file the descriptor points to.
                retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());

                MediaMetadata.Builder builder = new MediaMetadata.Builder().setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

                String artist;
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                // When the artist tag is missing, the album artist tag is used instead.
                if (artist == null) {
                    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                }

                builder = builder.setArtist(artist).setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));

                return builder.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on every path, including after the successful return, so the retriever
                    // is always released; a failure here is only printed.
                    retriever.release();
                } catch (final java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return MediaMetadata.empty();

    }

}

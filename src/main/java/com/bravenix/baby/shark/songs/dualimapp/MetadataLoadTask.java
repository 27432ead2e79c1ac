package com.bravenix.baby.shark.songs.dualimapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads tags from an asset in the background and reports them to the listener on the main thread.
 */
public final class MetadataLoadTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements MetadataLoader {
    private MetadataListener callback;

    public MetadataLoadTask(final MetadataListener listener) {
        this.callback = listener;
    }

    @Override protected final MediaMetadata doInBackground(final AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override protected final void onPostExecute(final MediaMetadata metadata) {
        if (!isCancelled() && this.callback != null) {
            this.callback.onMetadataLoaded(metadata);
        }
    }

    /**
     * Dropping the listener means a cancelled task never reports and no longer holds it.
     */
    @Override protected final void onCancelled() {
        this.callback = null;
    }
    /**
     * Only the first descriptor is read. A null one, or any runtime failure while reading, yields
     * MediaMetadata.empty().
     */
    private static MediaMetadata extractMetadata(final AssetFileDescriptor... remoteFile) {
        String year;

        if (remoteFile[0] != null) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                final AssetFileDescriptor assetFd = remoteFile[0];
                retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());

                // keys: 7 title, 2 artist, 13 album artist, 1 album, 8 year, 9 duration, 6 genre
                MediaMetadata.Builder metadata = new MediaMetadata.Builder().setTitle(retriever.extractMetadata(7));

                String artist;
                artist = retriever.extractMetadata(2);
                // Without an artist tag, the album artist is used instead.
                if (artist == null) {
                    artist = retriever.extractMetadata(13);
                }

                metadata = metadata.setArtist(artist).setAlbum(retriever.extractMetadata(1));
                year = retriever.extractMetadata(8);

                return metadata.setYear(year).setDuration(retriever.extractMetadata(9)).setGenre(retriever.extractMetadata(6)).build();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                e.printStackTrace();
            } finally {
                // This runs after both success and failure, freeing the retriever's native
                // resources.
                try {
                    retriever.release();
                } catch (final java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return MediaMetadata.empty();

    }

}

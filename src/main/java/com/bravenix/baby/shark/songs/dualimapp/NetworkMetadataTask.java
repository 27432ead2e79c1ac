/*
 * Runs in the background with a remote uri, lets MediaMetadataRetriever fetch and read the file's
 * tags, and packs them with the bitrate into a StreamInfo through StreamInfo.fromMetadata. Any
 * RuntimeException from the retriever or from parsing gives StreamInfo.empty(), and the finally
 * releases the retriever on every path.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags by its uri and hands them back as a StreamInfo.
 */
public class NetworkMetadataTask extends ActivityDialogHelper<String> {

    public NetworkMetadataTask(ActivityDialogHelperListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no request headers; setDataSource throws
            // IllegalArgumentException, a RuntimeException, when the uri cannot be opened.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            // The same tags as MetadataLoadTask reads; the bitrate comes in bits per second.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Files tagged only with an album artist still get an artist.
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist)
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Integer division turns bits per second into kilobits: "128000" gives 128 and
            // "127999" gives 127; a missing tag gives 0 and a non-numeric one throws
            // NumberFormatException, caught below.
            return StreamInfo.fromMetadata(metadata, bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

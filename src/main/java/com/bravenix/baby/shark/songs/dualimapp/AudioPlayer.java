/*
 * Owns one MediaPlayer from construction until release, set to the music stream with a partial
 * wake lock. Each load resets the player and prepares the new source asynchronously. onPrepared
 * marks the player prepared, starts playback and then forwards to the listener, which gets
 * completion and errors straight from the player. Until prepared is set, position and duration
 * report -1 and seeking is unsupported.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Wraps one MediaPlayer for AudioService: loads a track from the assets, a file or a remote uri,
 * starts it as soon as it is prepared and then hands on to the service's listeners.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {
    public enum MediaActions {
        SEEK_TO
    }

    private final Context context;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean seekable;

    /**
     * The listener gets completion and errors directly, and prepared after playback has started.
     */
    public <L extends MediaPlayer.OnPreparedListener & MediaPlayer.OnCompletionListener & MediaPlayer.OnErrorListener> AudioPlayer(Context context, L listener) {
        this.context = context;
        this.preparedListener = listener;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback; this needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(listener);
        mediaPlayer.setOnErrorListener(listener);
    }

    /**
     * Sets the item as data source and prepares it asynchronously. Bundled tracks are opened from
     * the asset folder; live streams cannot seek.
     */
    public void load(AudioItem item, String folder) throws IOException {
        // Reset first, because setDataSource is accepted only in the idle state.
        mediaPlayer.reset();
        prepared = false;
        seekable = !item.type.isLiveStream();
        if (item.isAsset()) {
            // For example, folder "audio" and uri "song.mp3" open "audio/song.mp3", and an empty
            // folder opens "song.mp3". openFd throws for assets stored compressed.
            String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = context.getAssets().openFd(assetName);
            try {
                // Older releases lack the AssetFileDescriptor overload, so the offset and length
                // limit reading to the asset's slice of the package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaPlayer.setDataSource(fd);
                } else {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } finally {
                // MediaPlayer's documentation says the descriptor may be closed once setDataSource
                // returns.
                fd.close();
            }
        } else {
            // Absolute file paths and http(s) uris both go in as strings.
            mediaPlayer.setDataSource(item.uri);
        }
        // Returns at once; onPrepared or the listener's onError follows.
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        preparedListener.onPrepared(mp);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean supportsAction(MediaActions action) {
        // Only SEEK_TO is ever supported, and not before preparation or for live streams.
        return action == MediaActions.SEEK_TO && prepared && seekable;
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * Stops and forgets the current track; the player can load another one.
     */
    public void reset() {
        // Cleared first, so position and duration report -1 at once.
        prepared = false;
        mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        // A released MediaPlayer cannot be used again, so this object cannot load after release.
        mediaPlayer.release();
    }

    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public int getCurrentPosition() {
        // -1 before preparation, since the player has no position yet.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }
}

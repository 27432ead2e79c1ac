/*
 * An AudioService that plays soundboard clips, driven by intent actions that onStartCommand
 * dispatches to the matching base-class operations. Actions it does not recognise are ignored. On
 * top of the base class, replaying a clip that is already playing restarts it from the beginning,
 * and audio focus for the music stream is requested only when it is not already held. Once a clip
 * is prepared, the state becomes Playing and the notification and progress are refreshed. The
 * track and transport callbacks are left empty.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onTrackChanged(String uri) {
         
    }

    @Override
    protected final void onPlaybackProgress(String uri, long duration) {
         
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onRewind() {
         
    }

    @Override
    protected final void onSkip() {
         
    }

    @Override
    protected final void onFocusLost() {
         
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once the player has prepared the source, so the Playing state and the notification
        // with the track title appear only when sound can start.
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateProgress();
    }
    
    @Override
    final void play(Intent intent) {
        // Pressing play on a clip that is already playing rewinds it to 0 before the base class
        // handles play, but only if the player supports seeking.
        if (playbackState == AudioService.PlaybackState.Playing) {
            if (player != null && player.supportsAction(AudioPlayer.MediaActions.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }
    
    @Override
    final void requestFocus() {
        if (focusState != AudioService.FocusState.Focused && focusRequester != null) {
            // A refused request leaves focusState unchanged, so the next call asks again.
            if (focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioService.FocusState.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }
    
    @Override
    final int getPlayingState() {
        return 1;
    }
    
    @Override
    final int getPausedState() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.bravenix.baby.shark.songs.dualimapp.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.bravenix.baby.shark.songs.dualimapp.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.bravenix.baby.shark.songs.dualimapp.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.bravenix.baby.shark.songs.dualimapp.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.bravenix.baby.shark.songs.dualimapp.soundboard.action.REWIND";
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, like any unrecognised action, falls through with no effect.
        if (intent != null) {
            String action = intent.getAction();
            
            // Action names come from the getters above, so changing a getter changes which intents
            // match here; the last three actions exist only as literals in this method.
            if (getPlayAction().equals(action)) {
                play(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getSkipAction().equals(action)) {
                skip();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
            else if ("com.bravenix.baby.shark.songs.dualimapp.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            }
            else if ("com.bravenix.baby.shark.songs.dualimapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else if ("com.bravenix.baby.shark.songs.dualimapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed unless intents are still pending.
        return START_NOT_STICKY;
    }
}

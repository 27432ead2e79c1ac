/*
 * Start intents reach onStartCommand and are routed to play, pause, stop, skip, previous or
 * rewind. playCurrent loads the playlist's current item into the player and sets Preparing, and
 * the player's onPrepared callback then moves the service to Playing. onCompletion advances
 * through the playlist, while onError and load failures end in fail, which stops. Every state
 * change goes through setPlaybackState, which keeps the playlist's copy in step and broadcasts it,
 * and the notification is redrawn after each change. Nothing plays until setPlaylist or loadUrl
 * has supplied a playlist, and the protected on... methods are empty hooks for subclasses.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with one AudioPlayer. Screens bind to it to read its state and
 * drive it with start-service intents carrying the get...Action() actions; it reports every change
 * with the broadcasts that the screens' receivers handle, and moves on at the end of a track as the
 * playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Prefix shared by the action strings, extra keys and broadcast actions, so senders and
     * receivers build the same names.
     */
    private static final String PACKAGE = "com.bravenix.baby.shark.songs.dualimapp";
    /**
     * Read only by play. A missing extra reads as -1, which fails isValidIndex and falls back to
     * the playlist's own index.
     */
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    /**
     * The channel is created on the first notification on API 26 and later.
     */
    private static final String CHANNEL_ID = "playback";
    /**
     * One fixed id, so every updateNotification replaces the previous notification and
     * cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 185475;

    /**
     * Preparing lasts from a successful player.load in playCurrent until onPrepared.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Only Focused is tested, in requestFocus, to skip asking the system again. The other two
     * values record the last loss.
     */
    public enum FocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    /**
     * Written only through setPlaybackState, so every change is also broadcast and copied to the
     * playlist.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created in onCreate and released in onDestroy.
     */
    AudioPlayer player;
    FocusState focusState = FocusState.NoFocusNoDuck;
    /**
     * Created in onCreate. requestFocus checks it for null.
     */
    FocusRequester focusRequester;
    /**
     * Position in milliseconds where the next prepared track starts when resume is set.
     */
    int startPosition;
    /**
     * Cleared in onPrepared after every preparation, so startPosition applies to one track at
     * most.
     */
    private boolean resume;
    /**
     * Set only by pause(false) and cleared by resumePlayback. A pause made by the user leaves it
     * false, so regaining focus does not restart playback.
     */
    private boolean pausedByFocusLoss;
    /**
     * Null until setPlaylist or loadUrl. Without it, play does nothing and advance and playCurrent
     * stop.
     */
    private Playlist playlist;
    /**
     * The item last handed to the player. stop sets it back to null, which makes getTrackTitle
     * return "".
     */
    private AudioItem currentItem;

    /**
     * Asks the system for audio focus and passes its changes on to the service.
     */
    class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Evaluated when the requester is built in onCreate, after the service has a context to
         * look the manager up from.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * The requester itself is registered as the listener, so later focus changes come back
         * through onAudioFocusChange.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChange(focusChange);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is passed to AudioPlayer twice.
        player = new AudioPlayer(this, this);
        focusRequester = new FocusRequester();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new wrapper around this same service instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed below are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Once the system kills the service, it is not recreated, so playback never restarts on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player, removes the notification and gives up audio focus, in that order,
        // whatever the playback state is.
        player.release();
        cancelNotification();
        focusRequester.abandonFocus();
        super.onDestroy();
    }

    /**
     * The get...Action methods are public so callers can build start intents with the exact
     * strings onStartCommand compares against.
     */
    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getSkipAction() {
        return PACKAGE + ".audio.action.SKIP";
    }

    public String getRewindAction() {
        return PACKAGE + ".audio.action.REWIND";
    }

    public String getNextAction() {
        return PACKAGE + ".audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PACKAGE + ".audio.action.PREVIOUS";
    }

    /**
     * Plays the track at the TRACK_INDEX extra, or at the playlist's current index without one. If
     * that track is already loaded, a paused one resumes and a playing one goes on.
     */
    void play(Intent intent) {
        // With no playlist or an empty one, nothing happens, and focus is not even requested.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // The result of the focus request is not checked, so playback goes ahead without focus.
        requestFocus();
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        // Runs only when the playlist's current index is also invalid. next(MANUAL) then chooses
        // the index to use.
        if (!playlist.isValidIndex(index)) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        playlist.setCurrentIndex(index);
        // The same item with a non-Stopped state is not reloaded. Paused resumes, and Playing or
        // Preparing is left alone, so a repeated play while preparing does not restart the load.
        if (currentItem != null && currentItem.equals(playlist.getItem(index)) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
            }
            return;
        }
        playCurrent();
    }

    /**
     * byUser is false when the pause comes from a loss of audio focus; playback then resumes when
     * focus comes back.
     */
    void pause(boolean byUser) {
        // Only a Playing track pauses. A second pause leaves pausedByFocusLoss as the first pause
        // set it.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            pausedByFocusLoss = !byUser;
            // The state changes before the notification is built, so setOngoing sees Paused and
            // the notification becomes dismissible.
            setPlaybackState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
        }
    }

    void stop() {
        // The playlist and its current index are left alone, so a later play starts the same track
        // again from its beginning.
        player.reset();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        cancelNotification();
        focusRequester.abandonFocus();
        // Resetting to NoFocusNoDuck makes the next requestFocus ask the system again.
        focusState = FocusState.NoFocusNoDuck;
        onStopped();
        // The service ends only after bound clients have also unbound.
        stopSelf();
    }

    /**
     * Goes on to the next track of the playlist.
     */
    void skip() {
        // The hook runs first. At the end of the list, advance stops the service.
        onSkip();
        advance(Playlist.AdvanceReason.MANUAL);
    }

    void previous() {
        // When previous returns -1, nothing changes and the current track keeps playing. Skip
        // differs: it stops.
        if (playlist != null && playlist.previous() != -1) {
            requestFocus();
            playCurrent();
        }
    }

    /**
     * Starts the current track again from its beginning.
     */
    void rewind() {
        // The hook runs even when the player cannot seek, in which case seekTo does nothing.
        onRewind();
        seekTo(0);
    }

    /**
     * Plays the data uri of the intent on its own, as a one-track playlist.
     */
    void loadUrl(Intent intent) {
        // An intent without a data uri changes nothing.
        String url = intent.getDataString();
        if (url != null) {
            // Only the uri is set, so getTrackTitle shows the uri for this track.
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = url;
            Playlist single = new Playlist();
            single.id = url;
            single.items.add(builder.build());
            single.setCurrentIndex(0);
            // Replaces any earlier playlist, together with its index and modes.
            playlist = single;
            requestFocus();
            playCurrent();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            // Counted as a user pause, so a later focus gain does not resume playback.
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // The intent is passed through, so a TRACK_INDEX extra can still pick a different
            // track.
            play(intent);
        }
    }

    void requestFocus() {
        // When the request is refused, focusState stays as it was, and the next call asks again.
        if (focusState != FocusState.Focused && focusRequester != null && focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    public void seekTo(int position) {
        if (player.supportsAction(AudioPlayer.MediaActions.SEEK_TO)) {
            // The broadcast carries the requested position, not one read back from the player.
            // When seeking is unsupported, nothing is broadcast.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setPlaylist(Playlist playlist) {
        // The player and currentItem are not touched. The new playlist receives the state only on
        // the next setPlaybackState.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With resume set, the next prepared track starts at startPosition.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        // Passed through from the player without checking the service's own state.
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    /**
     * The current track's title, or the no_track text.
     */
    public String getNowPlayingText() {
        String title = getTrackTitle();
        // An untitled item still shows its uri here. Only when there is no item does the no_track
        // text appear.
        return title.length() > 0 ? title : getString(R.string.no_track);
    }

    /**
     * The current track's title, its uri when untitled, or "" with no track.
     */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // Both a null title and an empty title fall back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // The service state and the player must both agree, so a Preparing track never counts as
        // prepared.
        return (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) && player.isPrepared();
    }

    public boolean isStreaming() {
        // True while preparing and while paused too, not only during playback.
        return currentItem != null && currentItem.isRemote() && playbackState != PlaybackState.Stopped;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Sets the state, copies it into the playlist and broadcasts STATE_CHANGED.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        // Playing sends getPlayingState() and Paused sends getPausedState(). Stopped and Preparing
        // send 0.
        intent.putExtra(PACKAGE + ".extra.PLAYER_STATE", state == PlaybackState.Playing ? getPlayingState() : state == PlaybackState.Paused ? getPausedState() : 0);
        sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getter reports OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Shows or replaces the ongoing playback notification; a tap opens the playlist's screen.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification needs a channel. Creating it once, at low importance,
        // keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == PlaybackState.Playing);
        // Without a playlist class name, tapping the notification opens nothing.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // target intent each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Reports the position of the prepared track to the hook and the screens.
     */
    void updateProgress() {
        // Does nothing with no item, or while preparing, paused-but-unprepared or stopped.
        if (currentItem != null && isPrepared()) {
            onPlaybackProgress(currentItem.uri, getDuration());
            broadcastPosition(getCurrentPosition());
        }
    }

    /**
     * Both values are sent in the PLAYER_STATE extra of STATE_CHANGED.
     */
    int getPlayingState() {
        return 3;
    }

    int getPausedState() {
        return 2;
    }

    /**
     * Called after AudioPlayer has started the prepared track.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens only when resume was set and startPosition is positive. resume is
        // cleared either way, so the following track starts at 0.
        if (resume && startPosition > 0) {
            player.seekTo(startPosition);
        }
        resume = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateProgress();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets the playlist apply its repeat and shuffle modes, unlike the MANUAL
        // reason used by skip.
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before fail calls stop, because stop clears currentItem.
        fail(getTrackTitle());
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance.
        return true;
    }

    /**
     * Called after a successful load, before TRACK_CHANGED is broadcast.
     */
    protected void onTrackChanged(String uri) {
    }

    protected void onPlaybackProgress(String uri, long duration) {
    }

    protected void onStopped() {
    }

    protected void onRewind() {
    }

    protected void onSkip() {
    }

    /**
     * Called before the pause that the loss causes.
     */
    protected void onFocusLost() {
    }

    private void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.Focused;
                // Full volume undoes any earlier ducking. Playback resumes only when a focus loss,
                // not the user, paused it.
                player.setVolume(1.0f);
                if (pausedByFocusLoss && isPaused()) {
                    resumePlayback();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = FocusState.NoFocusCanDuck;
                // Ducking keeps the track playing at a tenth of full volume.
                player.setVolume(0.1f);
                break;
            // Every other change, including permanent and transient losses, pauses with byUser
            // false.
            default:
                focusState = FocusState.NoFocusNoDuck;
                onFocusLost();
                pause(false);
        }
    }

    private void resumePlayback() {
        // Restarts the already prepared player without reloading, so the position is kept.
        player.start();
        pausedByFocusLoss = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateProgress();
    }

    /**
     * Moves the playlist on and plays the new current track, or stops at the end of the list.
     */
    private void advance(Playlist.AdvanceReason reason) {
        // A return of -1 means the playlist has nothing more to play, which ends in stop.
        if (playlist != null && playlist.next(reason) != -1) {
            requestFocus();
            playCurrent();
        } else {
            stop();
        }
    }

    /**
     * Loads the playlist's current track and announces it; the player starts it once prepared.
     */
    private void playCurrent() {
        // A missing playlist or current item stops everything instead of leaving the old track
        // loaded.
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        // Set before the load so that a failure can still name the track in its message.
        currentItem = item;
        try {
            player.load(item, playlist.folder);
        } catch (IOException | RuntimeException e) {
            fail(getTrackTitle());
            return;
        }
        // Order of announcements: state, now-playing text, the hook, TRACK_CHANGED, then the
        // notification.
        setPlaybackState(PlaybackState.Preparing);
        Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(textIntent);
        onTrackChanged(item.uri);
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        updateNotification(getTrackTitle());
    }

    /**
     * Stops, then reports that the track could not be played; the message follows the Stopped
     * state so that it stays on screen.
     */
    private void fail(String title) {
        stop();
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.unable_to_open_file, title));
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    /**
     * Every broadcast action is PACKAGE + ".broadcast." + name. setPackage limits delivery to this
     * app's own receivers.
     */
    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(PACKAGE + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    private void cancelNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}

package com.bravenix.baby.shark.songs.dualimapp;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio185475 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static and shared by every instance; in this class only isParentReachable uses it, to test
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved; onCreate fills it once from AdHelper.getThemeColor, and it is
     * then passed to AdHelper.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady when the toolbar palette is known, and used there as the
     * background of the music controls row.
     */
    private int toolbarColor;
    /**
     * The set-as request that is waiting on a permission answer: 1 ringtone, 2 notification, 3
     * alarm, the same values as the context menu group ids, and also used as the permission
     * request code. -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist row of the pending set-as request, -1 when none; it is cleared together with
     * pendingType on every outcome of the permission dialogs.
     */
    private int pendingIndex = -1;
    /**
     * Last text given to setTrackTitle. It is saved in onSaveInstanceState and put back on the
     * title view in onCreate, so the now-playing line survives recreation.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for play, pause, prev, next and the time and title texts; applyTheme, which
     * onCreate calls, replaces it with the toolbar theme's text colour or with the colour passed
     * in.
     */
    private int controlColor = -536870913;
    /**
     * Tint that the shuffle and repeat indicators get in their off state; when a mode is on they
     * switch to controlColor, which is how on and off look different.
     */
    private int indicatorColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every method
     * null-checks it because buttons, menus and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * bound is set to true only by onServiceConnected. bindRequested stops onStart from binding a
     * second time while a bind is under way.
     */
    private boolean bound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver field is null exactly while its receiver is not registered; onStart registers
     * only when the field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These visibility flags gate the context menu entries (ringtone, notification, alarm, share)
     * and are re-checked when an entry is chosen; shareOption controls the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOption = true;
    /**
     * The cache service from cacheConnection; PlaylistCacheTask and several context menu actions
     * use it directly and fall back to start intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A fresh task is started on each cache connection and cancelled in onStop, before the cache
     * service is unbound, because the task reads cacheService from its background thread.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Inflated once per creation of dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Phase of the blink cycle: true means the next tick shows the current-time label, false means
     * it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the asset error path post to
     * it so dialog changes run there and after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * The trackInfo fields hold the text of dialog 2 plus its scroll offset. They are written by
     * fillTrackInfo, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is wanted or in flight (dialog 3). onPrepareDialog reads
     * it to choose the lookup, and it is saved as a parcelable so a recreated activity can start
     * the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task for dialog 3; cancelling dialog 3 or destroying the activity cancels
     * it so its result is not delivered.
     */
    ActivityDialogHelper infoTask;
    /**
     * isNewStreamUri compares live stream uris against this value to decide whether stream
     * metadata must be queried. It is volatile, and it is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastStreamUri;
    /**
     * Result of Playlist.isExpandable. When true the playlist goes through the manager: onCreate
     * loads it, onStop saves it, onRestart reloads it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Cleared at the start of onCreate. While it is true, the first service connection or
     * refreshList starts track 0 and then clears it again.
     */
    private boolean needsSync;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed;
     * showProgress and hideProgress put and take away its spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed; onCreateOptionsMenu replays it
     * with showProgress once the item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.PlaylistLoadTask loadTask;
    /**
     * seekBar and trackTitleView are set to null in onStop so they are looked up again later; a
     * null trackTitleView also makes updateProgress reload the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * True while dialog 2 is meant to be on screen. It is set by showTrackInfo, cleared by the
     * dialog's OK and cancel handlers, and saved so onCreate can choose a zero max age for the
     * playlist load.
     */
    boolean showingTrackInfo;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called once binding completes. It takes the service, refreshes the progress UI, restarts
        // blinking if playback is paused, and then reconciles playlists. If the service holds a
        // non-empty playlist that isSameAs ours, this screen adopts the service's instance, so
        // both share one current index and playback state. If the service holds none or an empty
        // one, ours is handed to it. The indicators are redrawn last from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName svcname, IBinder svc) {
            // The binder carries a reference to the service, and get() yields the instance.
            // audioService must be set before updateProgress, which returns early without it.
            Audio185475.this.audioService = (AudioService) ((ServiceBinder)svc).serviceReference.get();
            Audio185475.this.bound = true;
            Audio185475.this.updateProgress();
            // The running flag guards against posting the blink runnable a second time when it is
            // already scheduled.
            if (Audio185475.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio185475.this.blinker != null) {
                    if (!Audio185475.this.blinker.running) {
                        Audio185475.this.blinker.handler.postDelayed(Audio185475.this.blinker.runnable, Audio185475.this.blinker.interval);
                        Audio185475.this.blinker.running = true;
                    }

                }
            }
            if (Audio185475.this.playlist != null && Audio185475.this.audioService != null) {
                Playlist servicePlaylist = Audio185475.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For a matching list the service's object replaces ours and is given to the
                    // adapter, so rows show the service's current track and state.
                    if (Audio185475.this.playlist.isSameAs(servicePlaylist)) {
                        Audio185475.this.playlist = servicePlaylist;
                        // The start position is reset to 0 and resume is turned off before any
                        // play intent is sent from here.
                        Audio185475.this.audioService.startPosition = 0;
                        Audio185475.this.audioService.setResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio185475.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio185475.this.audioService.setPlaylist(Audio185475.this.playlist);
                    Audio185475.this.audioService.startPosition = 0;
                    Audio185475.this.audioService.setResume(false);
                }
                // needsSync is cleared in onCreate, so this starts track 0 only if it was set to
                // true after that.
                if (Audio185475.this.needsSync) {
                    Audio185475.this.playTrack(0);
                    Audio185475.this.needsSync = false;
                }
            }
            Audio185475.this.updateShuffleIndicator(Audio185475.this.currentShuffleMode());
            Audio185475.this.updateRepeatIndicator(Audio185475.this.currentRepeatMode());
        }

        // Only bound is cleared; bindRequested stays true, so onStart will not bind again until
        // onStop has unbound and reset both flags. audioService keeps its old reference.
        @Override
        public final void onServiceDisconnected(ComponentName svcname) {
            Audio185475.this.bound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Makes the cache service hold this screen's cache file, then starts PlaylistCacheTask to
        // reconcile item states with it.
        @Override
        public final void onServiceConnected(ComponentName svcname, IBinder svc) {
            Audio185475.this.cacheService = (AudioCacheService) ((ServiceBinder)svc).serviceReference.get();
            Audio185475.this.cacheBound = true;
            AudioCacheService svcref = Audio185475.this.cacheService;
            String playlistCacheFile = "Audio185475_cache.dat";

            if (playlistCacheFile.length() > 0) {
                // Three cases: nothing loaded yet, so load our file; a different file loaded, so
                // record ours as pending and save the loaded one first; our file already loaded,
                // so clear any pending name.
                if (svcref.loadedFilename == null || svcref.loadedFilename.length() == 0) {
                    svcref.loadCache(playlistCacheFile);
                } else if (!playlistCacheFile.equals(svcref.loadedFilename)) {
                    svcref.pendingFilename = playlistCacheFile;
                    svcref.saveCache(svcref.loadedFilename);
                } else {
                    svcref.pendingFilename = "";
                }
            }
            // The activity field is set before execute because doInBackground reads the playlist
            // and both services through it.
            Audio185475.this.cacheTask = new PlaylistCacheTask();
            Audio185475.this.cacheTask.activity = Audio185475.this;
            Audio185475.this.cacheTask.execute();
        }

        // Clearing cacheBound lets the next onStart bind again.
        @Override
        public final void onServiceDisconnected(ComponentName svcname) {
            Audio185475.this.cacheBound = false;
            Audio185475.this.loadTask = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the label's space, so
            // the controls row does not shift while the label blinks.
            if(Audio185475.this.currentTimeView != null) {
                if(Audio185475.this.blinkOn) {
                    Audio185475.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio185475.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping the phase makes each tick do the opposite of the last one; with a null
                // label the phase is left alone.
                Audio185475.this.blinkOn = !Audio185475.this.blinkOn;
            }

        }
    });

    /**
     * One progress tick, run on the seek bar's queue. It shows the service position and
     * reschedules itself one second later only while the service is playing, so a pause ends the
     * chain and updateProgress starts a new one. A position of -1 means none is known, and the
     * label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // After onStop sets seekBar to null, a pending tick stops at this check and is not
            // posted again.
            if(Audio185475.this.audioService != null) {
                if(Audio185475.this.seekBar != null) {
                    int position = Audio185475.this.audioService.getCurrentPosition();
                    if(position != -1) {
                        Audio185475.this.seekBar.setProgress(position);
                        Audio185475.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio185475.this.seekBar.setProgress(position);
                        Audio185475.this.setCurrentTime("0:00");
                    }

                    if(Audio185475.this.audioService.isPlaying()) {
                        Audio185475.this.seekBar.postDelayed(Audio185475.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };


    /**
     * Builds the share line for one item: the title, then the non-empty parts of album, genre and
     * year in parentheses, then the uri for remote items. For example, title Song, album A, no
     * genre and year 2001 give "Song (A, 2001)". With no title the uri alone is used. The result
     * is always formatted through the listening_to string, even for a null item.
     */
    private String buildTrackText(AudioItem trackItem) {
        String trackText = "";
        if(trackItem != null) {
            trackText = trackItem.title;
            if(trackText != null && trackText.length() > 0) {
                String album = trackItem.album;
                String genre = trackItem.genre;
                String year = trackItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first present part has no leading comma and each later part gets ", ". With
                // only a genre of Pop, the text becomes "Song (Pop)".
                if(hasAlbum || hasGenre || hasYear) {
                    trackText = trackText + " (";
                    if(hasAlbum) {
                        trackText = trackText + album;
                        if(hasGenre) {
                            trackText = trackText + ", " + genre;
                        }

                        if(hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if(hasGenre) {
                        trackText = trackText + genre;
                        if(hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if(hasYear) {
                        trackText = trackText + year;
                    }

                    trackText = trackText + ")";
                }

                // A remote item gets its uri appended after a space, so the text shared can lead
                // to the stream.
                if(trackItem.isRemote()) {
                    if(trackText.length() > 0) {
                        trackText = trackText + " ";
                    }

                    trackText = trackText + trackItem.uri;
                }
            } else {
                // Without a title the uri stands alone, so the remote-uri branch above is not
                // needed here.
                String filename = trackItem.uri;
                if(filename != null && filename.length() > 0) {
                    trackText = trackItem.uri;
                } else {
                    trackText = "";
                }
            }
        }

        return this.getString(R.string.listening_to, trackText);
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // Stream metadata is used only when info is non-null and not the very object returned by
        // StreamInfo.empty(); otherwise the title is used alone and the stream section stays
        // empty.
        if(info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getDescription().length() > 0) {
                // The description is placed under the title with one blank line between, built
                // from two platform line separators.
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            } else {
                this.trackInfoTitle = item.title;
            }

            // The stream section is five lines: online or offline status (online when the flag is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // fillTrackInfo sets artist, album and year to empty on every call, so onPrepareDialog
        // hides those three sections after any fresh lookup.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Result path of every track-info lookup. It clears the task and item first, so saving state
     * now no longer records a lookup in flight. It then posts to the main handler to drop progress
     * dialog 3, fill the fields, reset the scroll, and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio185475.this.removeDialog(3);
                    Audio185475.this.fillTrackInfo(item, info);
                    Audio185475.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // dialog only while showingTrackInfo is true.
                    Audio185475.this.showingTrackInfo = true;
                    Audio185475.this.showDialog(2);
                }
            });
        }
    }


    /**
     * Second permission step of set-as; requestWriteSettings or canWriteSettings comes first. The
     * request is stored in the pending fields before anything else so the permission callbacks can
     * finish it. Without storage write permission it shows a rationale dialog or asks directly,
     * using ringtoneType (1 to 3) as the request code that onRequestPermissionsResult maps back.
     * With permission it calls setAs right away.
     */
    private void requestSetAs(int ringtoneType, int trackIndex) {
        this.pendingType = ringtoneType;
        this.pendingIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any answer but the
                            // positive one drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is still the ringtoneType stored above, so the
                                // request code matches the case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio185475.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio185475.this.pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio185475.this.pendingType = -1;
                                Audio185475.this.pendingIndex = -1;
                                break;
                            default:
                                Audio185475.this.pendingType = -1;
                                Audio185475.this.pendingIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio185475.this.pendingType = -1;
                        Audio185475.this.pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu values become RingtoneManager constants here: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value calls nothing, and the
            // pending fields are cleared either way.
            switch(ringtoneType) {
                case 1:
                    this.setAs(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAs(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAs(this.pendingIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
        }

    }

    /**
     * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share), and the item id carries the row, both read back by onContextItemSelected. Invalid
     * rows get no entries at all. The ringtone entry also requires isPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. On
     * return, a granted permission continues the stored request through requestSetAs, the storage
     * permission step; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestSetAs(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id, since onCreate gives them all this listener. Prev
     * and next go to the service only while it holds this playlist (isPlayingCurrent); otherwise
     * they only move the local current index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands the service this playlist and sends the play command with the
                    // current index, or 0 when there is no playlist, and player type 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    // The command intent carries the service's action and its runtime class as
                    // component, so startService delivers it to the same service this screen is
                    // bound to.
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.bravenix.baby.shark.songs.dualimapp.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingCurrent()) {
                    Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrent()) {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the new mode is announced in
                // a toast.
                Playlist.ShuffleMode mode = this.currentShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode1 = this.currentRepeatMode();
                switch(mode1) {
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
            }
        }

    }


    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 first make sure system settings may be written and
     * then go through requestSetAs. Groups 11 to 19 act on cached copies and on the service's
     * current track, but onCreateItemContextMenu never adds them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        // An item id of -1 carries no row, so the event goes to the base class.
        if(position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneEnabled) {
                        // On Android M and later, writing system settings needs the user's grant
                        // first; requestWriteSettings asks for it, and onActivityResult resumes
                        // the request with code 50.
                        if(this.canWriteSettings()) {
                            this.requestSetAs(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetAs(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestSetAs(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        AudioItem shareItem;
                        String trackText;
                        if(this.playlist != null) {
                            shareItem = this.playlist.getItem(position);
                            if(shareItem != null) {
                                trackText = this.buildTrackText(shareItem);
                                // If the built text were empty, the share falls back to the
                                // listening_to line with the app name.
                                String shareText = trackText.length() == 0?this.getString(R.string.listening_to, AdHelper.getAppName(this, this.themeColor)):trackText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if(infoItem != null) {
                            this.trackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound it is called directly; otherwise a start intent carries the same
                        // request, and EXTRA_AUTOPLAY mirrors the third argument (true here, false
                        // for group 12).
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, downloadItem.uri);
                                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // A cancel is sent only while the cache reports the uri as DOWNLOADING, and it
                    // goes to FileDownloader, not to the cache service.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if(cancelItem != null) {
                            AudioCacheService service = this.cacheService;
                            String uri = cancelItem.uri;
                            if(service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.cache.getStatus(uri);
                                if(status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                case 16:
                    // Pause and stop from a row act only when the service holds this playlist and
                    // the row is its current track.
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if(isCurrent) {
                            isCurrent = this.playlist.isCurrentIndex(position);
                            if(isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResume(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if(isCurrent) {
                            isCurrent = this.playlist.isCurrentIndex(position);
                            if(isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResume(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Rewinds a row. For the current track, the service seeks to 0 and the cached
                    // position is reset too; for any other row, only the cached position is reset.
                    // The list is redrawn only when something changed.
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if(isCurrent) {
                            isCurrent = this.playlist.isCurrentIndex(position);
                            if(isCurrent) {
                                this.audioService.startPosition = 0;
                                this.audioService.setResume(false);
                                this.audioService.seekTo(0);
                                changed = true;
                                if(this.cacheService != null) {
                                    this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                                }
                            } else if(this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                                changed = true;
                            }
                        } else if(this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if(deleteItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, deleteItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio185475_activity_title);
        // The controls row is inflated into a stub in the content layout; if inflation gives no
        // view, the stub is hidden so it takes no space.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton)this.findViewById(R.id.play);
        if(this.playButton != null) {
            // Every control shares this activity as click listener, and onClick tells them apart
            // by view id.
            this.playButton.setOnClickListener(this);
        }

        this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AdHelper.getThemeColor(this);
        }

        // Becomes true when dialog 2 was open or a lookup was in flight at save time; a reload
        // then asks for a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            this.lastStreamUri = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // The restored status text goes straight back onto the title view.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsSync = false;
        // When the manager is neither loading nor expanding, an expandable playlist is loaded
        // through it with a max age of one day (86,400,000 ms = 24 x 60 x 60 x 1000), or 0 while
        // track info is being restored. A non-expandable playlist is built here at once from the
        // four track arrays.
        if(!Audio185475_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.startLoadService(maxAge);
            } else {
                Playlist.PlaylistExpandTask expandTask = new Playlist.PlaylistExpandTask(this);
                expandTask.id = "Audio185475/playlist_660395_495624_185475";
                expandTask.state = Playlist.PlaylistExpandTask.ExpandState.RUNNING;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Audio185475_track_files);
                String[] titles = resources.getStringArray(R.array.Audio185475_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio185475_track_descriptions);
                String[] typeValues = resources.getStringArray(R.array.Audio185475_track_types);
                expandTask.items = null;
                expandTask.state = Playlist.PlaylistExpandTask.ExpandState.RUNNING;
                build: {
                    // All four arrays must exist and be of equal length; for example 3 files, 3
                    // titles, 3 descriptions and 2 types leave items null. The state still ends as
                    // DONE with a timestamp.
                    if(files != null && titles != null && descriptions != null && typeValues != null && files.length == titles.length && files.length == descriptions.length && files.length == typeValues.length) {
                        expandTask.items = new ArrayList<>(files.length);

                        for(int index = 0; index < files.length; ++index) {
                            // A cancel breaks out of the labelled block, which skips the timestamp
                            // and leaves the state RUNNING.
                            if(expandTask.state == Playlist.PlaylistExpandTask.ExpandState.CANCELLED) {
                                break build;
                            }

                            String filename = files[index];
                            // Each type string must be an exact TrackType constant name, or
                            // valueOf throws IllegalArgumentException.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(typeValues[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = filename;
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = trackType;
                            AudioItem item = itemBuilder.build();
                            expandTask.items.add(item);
                        }
                    }

                    expandTask.timestamp = System.currentTimeMillis();
                    expandTask.state = Playlist.PlaylistExpandTask.ExpandState.DONE;
                }
                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                expandTask.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expandTask.shuffleMode = this.currentShuffleMode();
                expandTask.repeatMode = this.currentRepeatMode();
                expandTask.className = this.getClass().getName();
                this.playlist = expandTask.build();
                // refreshList creates the adapter on first use and restores the saved scroll row.
                this.refreshList();
            }
        } else {
            // The manager is busy. On a fresh start the flags are computed again, and an expansion
            // in progress shows the spinner; the result arrives through PlaylistManagerReceiver
            // once onStart registers it.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio185475_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }

        // The hardware volume keys change media volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the control colour from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track-info alert built around trackInfoView; id 3 is an
     * indeterminate progress dialog shown while a lookup runs. Cancelling id 3 cancels the lookup
     * and removes the dialog, so the next showDialog(3) creates and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo so a later save does not bring
                        // the dialog back.
                        Audio185475.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio185475.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio185475.this.infoTask != null) {
                            Audio185475.this.infoTask.cancel(true);
                            Audio185475.this.infoTask = null;
                            Audio185475.this.trackInfoItem = null;
                            Audio185475.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the toolbar when shareOption is set and removed otherwise. Refresh stays
     * only when needRefreshAction is set, and a spinner request made before the menu existed is
     * replayed now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The lookup is cancelled so its result cannot reach a destroyed activity, and the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * The share text comes from the service's now-playing line when it is prepared (the no_track
     * placeholder is skipped), with the uri added for remote items. Otherwise it comes from the
     * local current item, and as a last resort from the app name. The shuffle cases leave result
     * false, so the base class still sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case R.id.share:
                String text = "";
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, AdHelper.getAppName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                result = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries report handled only when a playlist exists; setRepeatMode itself
                // works without one.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if(this.playlist != null && this.playlist.getCurrentIndex() != -1 && this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is stored before re-expanding, so refreshList can return the list
                // to it.
                this.savePosition();
                this.expandPlaylist();
                result = true;
        }

        return result?result:super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row, playback state and current index are written on every pause; refreshList
        // reads the row back.
        this.savePosition();
        this.retaining = false;
    }

    /**
     * Dialog 2: each section shows its heading, divider and text when the value is non-empty and
     * sets all three to GONE otherwise, so empty sections take no space. Dialog 3: starts the
     * lookup that later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set, which showTrackInfo does
            // before showing it.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title.setText(this.trackInfoTitle);
                    } else {
                        title.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied with post so it runs after the text
                        // just set has had a chance to be laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio185475.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Track info is fetched in one of three ways. A new live stream uri uses MetadataTask;
            // a non-live asset uses ArtworkTask on an AssetFileDescriptor; any other non-live item
            // uses NetworkMetadataTask on its uri. Each result goes to showTrackInfo, which
            // replaces this progress dialog with dialog 2.
            final AudioItem infoItem = this.trackInfoItem;
            if(infoItem != null) {
                // A live stream queries stream metadata only when its uri differs from lastStreamUri;
                // otherwise the dialog opens with empty stream info.
                boolean isLiveStream = infoItem.type.isLiveStream();
                if(isLiveStream) {
                    if(this.isNewStreamUri(infoItem.uri)) {
                        // trackInfoItem stays set while the task runs, so onSaveInstanceState can
                        // record that a lookup is in flight.
                        this.trackInfoItem = infoItem;
                        ActivityDialogHelper.ActivityDialogHelperListener listener = new ActivityDialogHelper.ActivityDialogHelperListener() {
                            @Override
                            public final void handleResult(Object result) {
                                StreamInfo info = (StreamInfo)result;
                                Audio185475.this.showTrackInfo(infoItem, info);
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        this.infoTask = task;
                        task.execute(infoItem.uri);
                    } else {
                        this.showTrackInfo(infoItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = infoItem;
                    ActivityDialogHelper.ActivityDialogHelperListener listener = new ActivityDialogHelper.ActivityDialogHelperListener() {
                        @Override
                        public final void handleResult(Object result) {
                            StreamInfo info = (StreamInfo)result;
                            Audio185475.this.showTrackInfo(infoItem, info);
                        }
                    };
                    boolean isAsset = infoItem.isAsset();
                    if(isAsset) {
                        ArtworkTask task = new ArtworkTask(listener);
                        this.infoTask = task;

                        try {
                            String filename = infoItem.uri;
                            // The playlist is still null when the screen is recreated while the
                            // manager loads it; the bare name then fails below and shows no tags.
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            String assetName = filename;
                            // Assets under a playlist folder are opened as folder/name; with no
                            // folder, or an empty one, the bare name is used.
                            if(folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + filename;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetName);
                            task.execute(assetFd);
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio185475.this.removeDialog(3);
                                        Audio185475.this.showTrackInfo(infoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        NetworkMetadataTask networkTask = new NetworkMetadataTask(listener);
                        this.infoTask = networkTask;
                        networkTask.execute(infoItem.uri);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio185475.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if(shuffleSubMenu != null) {
                int modeId = R.id.shuffle_mode_off;
                if(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = shuffleSubMenu.findItem(modeId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu repeatSubMenu = item.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                int repeatModeId;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pendingType values used by requestSetAs. An empty grantResults, as for
     * an interrupted request, sets nothing. The pending request is cleared in every case,
     * including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAs(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAs(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAs(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable playlists are brought up to date from the manager's stored status: EXPANDED
        // runs the expansion again, and SAVED reloads with a one-day max age.
        if(this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio185475_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.startLoadService(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it.
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        // LastBad7Html is the key onCreate reads lastStreamUri back from.
        outState.putString("LastBad7Html", this.lastStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll is captured only while dialog 2 is showing; otherwise the key is
        // left out and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService once per start (BIND_AUTO_CREATE creates the service
     * if needed) and registers the three receivers. Each receiver is registered only when null and
     * is unregistered and nulled in onStop, which keeps the calls paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.bound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the start action and player type 0 as extras, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.bravenix.baby.shark.songs.dualimapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.baby.shark.songs.dualimapp.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
            filter.addAction(SetRingtoneService.ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Called before any connection, so the seek bar is disabled until a service playing this
        // playlist is known.
        this.updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding. This runs
        // before the services are unbound, while this.playlist is still current.
        if(this.playlistExpandable && !Audio185475_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The cache task is cancelled before the cache service is unbound, since doInBackground
        // keeps reading cacheService.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unbinds when a bind was only requested too, because the connection was already passed to
        // bindService; both flags are then reset so onStart binds again.
        if(this.bound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.bound = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing these makes the next progress tick stop and makes updateProgress look the views
        // up again and reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // A background of -1 means no colour was found, and the controls row keeps its background.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    private boolean canWriteSettings() {
        // Before Android M, writing settings needs no runtime grant, so this reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * First step for set-as on Android M and later. It stores the request and asks the user to
     * open the system write-settings screen for this package, started with request code 50.
     * Cancel, back and any other answer clear the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingType = ringtoneType;
        this.pendingIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.baby.shark.songs.dualimapp"));
                        Audio185475.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio185475.this.pendingType = -1;
                        Audio185475.this.pendingIndex = -1;
                        break;
                    default:
                        Audio185475.this.pendingType = -1;
                        Audio185475.this.pendingIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio185475.this.pendingType = -1;
                Audio185475.this.pendingIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncWithService(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over directly. When it holds
        // one that differs from ours, the new playlist's current index is moved to the service's
        // playing item, but only if the service's list isSameAs the new one; otherwise the method
        // returns and the service keeps its own list.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                boolean playlistsAreEqual;
                // Equal means the same object, or every listed field equal, including items and
                // shuffle order.
                if(current == servicePlaylist) {
                    playlistsAreEqual = true;
                } else if(current != null) {
                    playlistsAreEqual = ObjectUtils.equal(servicePlaylist.id, current.id) && ObjectUtils.equal(servicePlaylist.className, current.className)
                            && ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.items, current.items) && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    playlistsAreEqual = false;
                }

                if(!playlistsAreEqual) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only while its item there equals the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first by equals and then by case-insensitive uri. For example, a track
                    // playing at index 1 that now sits at index 3 makes 3 the current index.
                    if(index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem serviceItem = this.audioService.getCurrentItem();
                        index = -1;
                        if(serviceItem != null) {
                            if(newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for(int n = 0; n < size; n++) {
                                    if(serviceItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            if(index == -1) {
                                String serviceUri = serviceItem.uri;
                                if(newPlaylist.items != null && serviceUri != null) {
                                    int size = newPlaylist.items.size();
                                    for(int n = 0; n < size; n++) {
                                        if(serviceUri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A search that found nothing leaves -1, which isValidIndex rejects, so the
                    // current index stays as it was.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * A color of -1 means: take the control colour from the toolbar theme's text colour, keeping
     * the old value if the theme attribute does not resolve. The indicator colour is then the
     * toolbar theme's secondary colour, computed with controlColor passed in, or controlColor
     * itself when there is no theme. Shuffle and repeat get indicatorColor; every other control
     * gets controlColor.
     */
    private void applyTheme(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                this.controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            this.controlColor = color;
        }

        this.indicatorColor = this.controlColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.controlColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView)this.findViewById(R.id.track_title);
        if(nowPlaying != null) {
            nowPlaying.setTextColor(this.controlColor);
        }

        TextView timer = (TextView)this.findViewById(R.id.time_current);
        if(timer != null) {
            timer.setTextColor(this.controlColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.controlColor);
        }

    }

    /**
     * ringtoneType here is a RingtoneManager constant. Checks run in order: external storage
     * mounted, playlist present, valid row, not a live stream, and for ringtones a phone device.
     * Each failure shows a toast; otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAs(int trackIndex, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist != null) {
                    if(this.playlist.isValidIndex(trackIndex)) {
                        item = this.playlist.getItem(trackIndex);
                    } else {
                        item = null;
                    }
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
                        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, this.playlist.folder);
                        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * setTotalTime and setCurrentTime look their view up once and reuse it; a missing view makes
     * the call do nothing.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    /**
     * Moves the local current index, then plays the row through the service. The item is read from
     * the adapter's playlist, and nothing plays when that item is null or the service is not
     * bound. The title view is cleared so updateProgress reloads the now-playing text.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
            this.startService(intent);
            this.trackTitleView = null;

            // If the service is not connected yet, it is bound with the same play intent;
            // onServiceConnected then refreshes the progress UI.
            if(!this.bound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateProgress();
            }
        }

    }

    private void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels for
     * setAs toasts; any other value throws IllegalArgumentException.
     */
    private String typeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case 0:
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
        }

        return typeName;
    }

    /**
     * Asks the manager to build the playlist from the four track arrays and save it afterwards.
     * The empty task carries id, modes and class name and is handed over through
     * setCurrentPlaylist, the static slot that PlaylistManagerReceiver later reads the result
     * from. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio185475_PlaylistManager.class);
        Playlist.PlaylistExpandTask task = new Playlist.PlaylistExpandTask(this);
        task.id = "Audio185475/playlist_660395_495624_185475";
        task.updateMode = Playlist.UpdateMode.AUTOMATIC;
        task.shuffleMode = this.currentShuffleMode();
        task.repeatMode = this.currentRepeatMode();
        task.className = this.getClass().getName();
        Audio185475_PlaylistManager.setCurrentPlaylist(task.build());
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185475_track_files);
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185475_track_titles);
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185475_track_descriptions);
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185475_track_types);
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", "Audio185475_playlist.json");
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showProgress();
    }
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state still holds the
        // latest title.
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The adapter is created on first use and given the new playlist afterwards; the list then
     * scrolls to the row savePosition stored. With needsSync set, track 0 starts when the service
     * is stopped, or paused on another playlist, since && binds tighter than ||.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.needsSync && this.playlist != null && this.audioService != null) {
                boolean playlistIsSameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistIsSameAsService) {
                    this.playTrack(0);
                }

                this.needsSync = false;
            }

        }
    }

    /**
     * The stored mode wins, defaulting to OFF; a stored name that is not a RepeatMode constant
     * makes valueOf throw. The playlist, service and OFF fallbacks apply only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as currentRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION, -1), plus the playlist's
     * playback state name and current index; commit writes synchronously.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    /**
     * True when the service holds a playlist that isSameAs ours, whether or not it is playing.
     * Controls and broadcasts use this to decide whether they concern this screen.
     */
    private boolean isPlayingCurrent() {
        boolean result = false;
        if(this.audioService != null && this.playlist != null) {
            result = this.playlist.isSameAs(this.audioService.getPlaylist());
        }

        return result;
    }

    /**
     * A phone type other than PHONE_TYPE_NONE, or a missing TelephonyManager, is treated as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * With the refresh item present the spinner becomes its action view; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    private void hideProgress() {
        if(this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only while the service holds this
     * playlist. When the track is prepared, the bar range is the duration and the labels show
     * position and total, with 0:00 standing for -1. The one-second progressUpdater chain starts
     * if playing. A user drag seeks the service, and the label follows the drag either way.
     */
    private void updateProgress() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrent()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if(totalTime != -1) {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio185475.this.audioService != null) {
                            if(Audio185475.this.isPlayingCurrent()) {
                                Audio185475.this.audioService.seekTo(progress);
                            }

                            Audio185475.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * SHUFFLE keeps the current drawable and gets the control tint; every other mode resets the
     * shuffle drawable and uses the dimmer indicator tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * Applies the mode to the local and the service playlist. When shuffling, the service copies
     * the local shuffle order if sizes match or its item list is empty, so both orders agree; for
     * example 10 against 10 copies, while 10 against 12 makes the service reshuffle itself. The
     * mode is then persisted, and a toast is shown only when text is given, which the menu path
     * does not do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if(this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }

        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderSaved = false;
                if(this.playlist != null) {
                    Playlist savedPlaylist = this.playlist;
                    if(savedPlaylist != null && savedPlaylist.shuffleOrder != null && (serviceList.items == null || serviceList.items.size() == 0 || savedPlaylist.shuffleOrder.size() == serviceList.items.size())) {
                        serviceList.shuffleOrder = new ArrayList<>(savedPlaylist.shuffleOrder);
                        orderSaved = true;
                    }
                }

                if(!orderSaved) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * A null uri counts as not new, so it never starts a metadata query.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(this.lastStreamUri);
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF show the plain repeat drawable.
     * Only OFF and unknown modes take the indicator tint, while both repeating modes take the
     * control tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * The service is told first, then the local playlist, the indicator and the stored preference,
     * which currentRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }

    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE command, which
     * names the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.SAVE", null, this, Audio185475_PlaylistManager.class);
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", "Audio185475_playlist.json");
        Audio185475_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist instead. maxAge is in milliseconds.
     */
    private void startLoadService(long maxAge) {
        Intent intent = new Intent("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.LOAD", null, this, Audio185475_PlaylistManager.class);
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", "Audio185475_playlist.json");
        intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = false;
        if(playing && this.isPlayingCurrent()) {
            show = true;
        } else {
            show = false;
        }

        // The buttons are looked up on demand in case onCreate found no controls row.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * seek bar, the buttons and the blinker, then redraw the rows. A missing or unknown STATE
     * extra makes valueOf throw. Position changes move the bar, and text changes set the title,
     * with the no_track string for empty text. Errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio185475.this.isPlayingCurrent()) {
                String state;
                if("com.bravenix.baby.shark.songs.dualimapp.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.extra.STATE");
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Stopped:
                            // On stop the bar and label reset to zero, blinking ends with the
                            // label left visible, and a real track title is blanked out.
                            if(Audio185475.this.seekBar == null) {
                                Audio185475.this.seekBar = (SeekBar)Audio185475.this.findViewById(R.id.seekbar);
                            }

                            if(Audio185475.this.seekBar != null) {
                                Audio185475.this.seekBar.setProgress(0);
                            }

                            Audio185475.this.setCurrentTime("0:00");
                            Audio185475.this.updatePlayPauseButtons(false);
                            if(Audio185475.this.blinker != null && Audio185475.this.currentTimeView != null) {
                                Audio185475.this.blinker.handler.removeCallbacks(Audio185475.this.blinker.runnable);
                                Audio185475.this.blinker.running = false;
                                Audio185475.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio185475.this.statusText != null && !Audio185475.this.statusText.equals(Audio185475.this.getString(R.string.no_track))) {
                                Audio185475.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio185475.this.updateProgress();
                            Audio185475.this.updatePlayPauseButtons(true);
                            if(Audio185475.this.blinker != null && Audio185475.this.currentTimeView != null) {
                                Audio185475.this.blinker.handler.removeCallbacks(Audio185475.this.blinker.runnable);
                                Audio185475.this.blinker.running = false;
                                Audio185475.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if(Audio185475.this.audioService != null) {
                                Audio185475.this.setTrackTitle(Audio185475.this.audioService.getNowPlayingText());
                            }

                            Audio185475.this.updatePlayPauseButtons(true);
                            if(Audio185475.this.blinker != null && Audio185475.this.currentTimeView != null) {
                                Audio185475.this.blinker.handler.removeCallbacks(Audio185475.this.blinker.runnable);
                                Audio185475.this.blinker.running = false;
                                Audio185475.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio185475.this.seekBar != null) {
                                Audio185475.this.seekBar.setProgress(0);
                            }

                            Audio185475.this.setCurrentTime("0:00");
                            break;
                        // Paused starts blinking the current time, unless a blink is already
                        // scheduled.
                        case Paused:
                            Audio185475.this.updatePlayPauseButtons(false);
                            if(Audio185475.this.blinker != null) {
                                if(!Audio185475.this.blinker.running) {
                                    Audio185475.this.blinker.handler.postDelayed(Audio185475.this.blinker.runnable, Audio185475.this.blinker.interval);
                                    Audio185475.this.blinker.running = true;
                                }
                            }
                    }

                    RecyclerView.Adapter adapter = Audio185475.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if("com.bravenix.baby.shark.songs.dualimapp.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio185475.this.seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.bravenix.baby.shark.songs.dualimapp.extra.SEEK_POSITION", 0);
                            Audio185475.this.seekBar.setProgress(seekPosition);
                            Audio185475.this.setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    } else if("com.bravenix.baby.shark.songs.dualimapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        state = intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.extra.NOW_PLAYING_TEXT");
                        String newStatusText = "";
                        if(state != null && state.length() != 0) {
                            newStatusText = state;
                            // While stopped, a new text replaces a real track title with a blank
                            // line rather than the text; for example, after stopping on Song, a
                            // text change shows an empty title.
                            if(Audio185475.this.audioService != null && Audio185475.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio185475.this.statusText != null && !Audio185475.this.statusText.equals(Audio185475.this.getString(R.string.no_track))) {
                                newStatusText = "";
                            }
                        } else {
                            newStatusText = Audio185475.this.getString(R.string.no_track);
                        }

                        Audio185475.this.setTrackTitle(newStatusText);
                    } else if("com.bravenix.baby.shark.songs.dualimapp.broadcast.TRACK_CHANGED".equals(action)) {
                        ;
                    } else if("com.bravenix.baby.shark.songs.dualimapp.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.extra.ERROR_MESSAGE");
                        if(message != null) {
                            Audio185475.this.setTrackTitle(message);
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist items in line with the stored files and current playback.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it from a background thread.
         */
        Audio185475 activity;

        /**
         * Walks every playlist row and stops early once cancelled. A downloaded item whose file is
         * missing, or whose storage is not readable, is marked incomplete. With the service bound,
         * queued items start downloading when downloads are allowed, stale PLAYING or STREAMING
         * marks are set to STOPPED, and the service's current track gets STREAMING, PLAYING or
         * PAUSED. The result reports whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalReadable = false;
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalReadable = true;
                }

                boolean isCacheDownload = NetworkUtils.isDownloadAllowed();
                int itemCount;
                int i;
                AudioItem listItem;
                String fromUrl;
                boolean isCurrentTrack;
                if (this.activity.audioService != null) {
                    Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                    boolean isSame = this.activity.playlist.isSameAs(servicePlaylist);
                    AudioItem tempItem;
                    // Outside the service's playlist, no row can be current, so AudioItem.empty()
                    // is used for the comparison.
                    if (isSame) {
                        tempItem = this.activity.audioService.getCurrentItem();
                    } else {
                        tempItem = AudioItem.empty();
                    }

                    itemCount = this.activity.playlist.size();
                    i = 0;

                    while (true) {
                        if (i >= itemCount || this.isCancelled()) {
                            break;
                        }

                        listItem = this.activity.playlist.getItem(i);
                        if (listItem != null) {
                            fromUrl = listItem.uri;
                            isCurrentTrack = false;
                            if (tempItem != null && listItem.uri != null && tempItem.uri != null) {
                                // Uris are compared after AudioItem.normalizeUri and ignoring
                                // case.
                                isCurrentTrack = AudioItem.normalizeUri(listItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(tempItem.uri));
                            }

                            if (this.activity.cacheService.hasItem(fromUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUrl);
                                boolean fileExists = false;
                                if (cacheItem.downloaded) {
                                    if (externalReadable && this.activity.cacheService != null && fromUrl != null && fromUrl.length() > 0) {
                                        File f = new File(this.activity.cacheService.getFilePath(fromUrl));
                                        fileExists = f.exists();
                                    }

                                    if (!fileExists) {
                                        this.activity.cacheService.setItemComplete(fromUrl, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                if (isCacheDownload && status == CacheItem.Status.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(listItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isSame || !isCurrentTrack) {
                                        this.activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isSame && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    itemCount = this.activity.playlist.size();
                    i = 0;

                    while (true) {
                        if (i >= itemCount || this.isCancelled()) {
                            break;
                        }

                        listItem = this.activity.playlist.getItem(i);
                        if (listItem != null) {
                            fromUrl = listItem.uri;
                            if (this.activity.cacheService.hasItem(fromUrl)) {
                                CacheItem cachedItem = this.activity.cacheService.getCacheItem(fromUrl);
                                boolean fileExists = false;
                                if (cachedItem.downloaded) {
                                    if (externalReadable && this.activity.cacheService != null && fromUrl != null && fromUrl.length() > 0) {
                                        File cachedFile = new File(this.activity.cacheService.getFilePath(fromUrl));
                                        fileExists = cachedFile.exists();
                                    }

                                    if (!fileExists) {
                                        this.activity.cacheService.setItemComplete(fromUrl, false);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        ++i;
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and some state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean)result;
            if(!this.isCancelled() && updateList.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with the stored modes, sync it with
     * the service, refresh the list and redraw the indicators. LOADED also saves the playlist,
     * updates the progress UI and restarts blinking when paused. NOT_LOADED falls back to
     * expansion. EXPANDED and an ERROR_EXPANDING status hide the spinner, while SAVED changes
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before this.playlist is replaced, so it tests whether the
                // service had no playlist or held the previous local one; in that case the service
                // is given the new one afterwards.
                boolean playlistEqualsService = Audio185475.this.audioService != null && (Audio185475.this.audioService.getPlaylist() == null || Audio185475.this.audioService.getPlaylist().isSameAs(Audio185475.this.playlist));
                Playlist.RepeatMode repeatMode = Audio185475.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio185475.this.currentShuffleMode();
                Playlist tempList = Audio185475_PlaylistManager.getCurrentPlaylist();
                if(tempList != null) {
                    Audio185475.this.playlist = tempList;
                    Audio185475.this.playlist.repeatMode = repeatMode;
                    Audio185475.this.playlist.shuffleMode = shuffleMode;
                    Audio185475.this.syncWithService(Audio185475.this.playlist);
                    Audio185475.this.refreshList();
                    Audio185475.this.updateShuffleIndicator(Audio185475.this.currentShuffleMode());
                    Audio185475.this.updateRepeatIndicator(Audio185475.this.currentRepeatMode());
                    Audio185475.this.savePlaylist();
                    if(playlistEqualsService) {
                        Audio185475.this.audioService.setPlaylist(Audio185475.this.playlist);
                        Audio185475.this.audioService.startPosition = 0;
                    }

                    Audio185475.this.updateProgress();
                    if(Audio185475.this.audioService != null && Audio185475.this.isPlayingCurrent() && Audio185475.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio185475.this.blinker != null) {
                        if(!Audio185475.this.blinker.running) {
                            Audio185475.this.blinker.handler.postDelayed(Audio185475.this.blinker.runnable, Audio185475.this.blinker.interval);
                            Audio185475.this.blinker.running = true;
                        }
                    }
                }
            } else if("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio185475.this.expandPlaylist();
            } else if("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean stat = Audio185475.this.audioService != null && (Audio185475.this.audioService.getPlaylist() == null || Audio185475.this.audioService.getPlaylist().isSameAs(Audio185475.this.playlist));
                Playlist.RepeatMode repeatMode1 = Audio185475.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode1 = Audio185475.this.currentShuffleMode();
                Playlist tempList = Audio185475_PlaylistManager.getCurrentPlaylist();
                if(tempList != null) {
                    Audio185475.this.playlist = tempList;
                    Audio185475.this.playlist.repeatMode = repeatMode1;
                    Audio185475.this.playlist.shuffleMode = shuffleMode1;
                    Audio185475.this.syncWithService(Audio185475.this.playlist);
                    Audio185475.this.refreshList();
                    Audio185475.this.updateShuffleIndicator(Audio185475.this.currentShuffleMode());
                    Audio185475.this.updateRepeatIndicator(Audio185475.this.currentRepeatMode());
                    if(stat) {
                        Audio185475.this.audioService.setPlaylist(Audio185475.this.playlist);
                        Audio185475.this.audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager holds no playlist, so a failed
                // expansion does not leave it running.
                Audio185475.this.hideProgress();
            } else if("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio185475.this.hideProgress();
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(SetRingtoneService.RINGTONE_SET.equals(action)) {
                ;
            } else if(SetRingtoneService.ERROR.equals(action)) {
                ;
            }

        }
    }


}

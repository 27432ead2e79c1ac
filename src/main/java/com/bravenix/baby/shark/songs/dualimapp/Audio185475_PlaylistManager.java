/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as an implicit broadcast. The working playlist lives in a
 * static field shared across the process. LOAD fills it from a private file, EXPAND builds a new
 * playlist from it plus string-array resources and replaces it, and SAVE writes it back to a file.
 * Each setStatus call also commits the status to private shared preferences, so the static is*
 * helpers can read it from any component. A CANCEL intent is caught in onStartCommand before it is
 * queued, so it can flag work that is already running.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio185475_PlaylistManager extends IntentService {

	/**
	 * Set by CANCEL on the main thread and read on the worker thread, so it is volatile. It is
	 * never reset to false within one service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * One field holds both load and save tasks, so onDestroy and CANCEL act on whichever of them
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoadTask loadTask;
	private volatile Playlist.PlaylistExpandTask expandTask;
	/**
	 * In-memory copy of the last status passed to setStatus; the STATUS extras in error and
	 * not-loaded broadcasts are read from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the load succeeds and the file is not too old; otherwise it
	 * returns null and the status records why. Example: with maxAgeMillis 86400000 and a file
	 * saved 90000000 ms ago, 90000000 > 86400000, so the status is STALE and the result is null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoadTask();
		boolean loadFailed = false;
		if(loadTask != null){
			try {
				// The time is taken before loading, so the file's age is measured from the start
				// of the load.
				long now = System.currentTimeMillis();
				loadTask.load(this, fileName);
				loadFailed = (loadTask.isCancelled() || loadTask.state == Playlist.PlaylistLoadTask.LoadState.ERROR);
				if(!loadFailed){
					long fileAgeMillis = now - loadTask.savedTimeMillis;
					// A maxAgeMillis of zero or less turns the age check off. A negative age means
					// the saved time lies in the future, and it is treated as stale too.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loadTask, this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	public Audio185475_PlaylistManager() {
		super("Audio185475_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){

			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. MODE_PRIVATE replaces any existing file of that name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saveSuccess = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoadTask(playlist);
			if(loadTask != null){
				try {
					loadTask.state = Playlist.PlaylistLoadTask.LoadState.RUNNING;
					DataOutputStream out = null;
					try{
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
						loadTask.save(out);
						loadTask.state = Playlist.PlaylistLoadTask.LoadState.DONE;
						saveSuccess = true;
					} catch(IOException ioe){
						loadTask.state = Playlist.PlaylistLoadTask.LoadState.ERROR;
						throw ioe;
					}
					finally {
						// The nested finally lets close still run if flush throws.
						if(out != null){
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					if(saveSuccess){
						setStatus(PlaylistStatus.SAVED);
						// broadcast intent PLAYLIST_SAVED if persisted successfully
						Intent savedIntent = new Intent();  // implicit intent
						savedIntent.setAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_SAVED");
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(savedIntent);
					}
				} catch (IOException e) {
					// Reached by the rethrow above, or when flush or close in the finally throws after
					// saveSuccess was already set; either way the save is reported as failed.
					saveSuccess = false;
					e.printStackTrace();
				}
			}
		}
		if(!saveSuccess){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager", MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failure status first. Null
	 * filename or playlistId values are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();  // implicit intent
		intent.setAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null){
			intent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other helpers, this reads the persisted status rather than the field, so any
	 * ContextWrapper in the app can call it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}

	/**
	 * A running save is not marked cancelled, so a file write is not flagged cancelled partway
	 * through. Pending or running load and expand tasks are cancelled.
	 */
	@Override
	public void onDestroy(){
		if (status != PlaylistStatus.SAVING && loadTask != null) {
			if (loadTask.state == Playlist.PlaylistLoadTask.LoadState.PENDING
					|| loadTask.state == Playlist.PlaylistLoadTask.LoadState.RUNNING) {
				loadTask.state = Playlist.PlaylistLoadTask.LoadState.CANCELLED;
			}
		}
		if(expandTask != null && (expandTask.state == Playlist.PlaylistExpandTask.ExpandState.PENDING
				|| expandTask.state == Playlist.PlaylistExpandTask.ExpandState.RUNNING)){
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// extract action to determine which intent is being handled
			final String action = intent.getAction();

			if ("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxFileAge = intent.getLongExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist localPlaylist = null;
				if(fileName != null && !"".equals(fileName)){
					localPlaylist = loadPlaylist(fileName, maxFileAge);
					// Cancellation is checked after the load, so a playlist loaded before CANCEL
					// arrived is dropped rather than published. expandTask may still hold a task
					// from an earlier EXPAND in this instance.
					if (cancelled 
							|| (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (localPlaylist != null){
						// broadcast intent PLAYLIST_LOADED if read from file successfully
						Intent loadedIntent = null;
						if(localPlaylist != null){
							loadedIntent = new Intent();  // implicit intent
							loadedIntent.setAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(localPlaylist);
							loadedIntent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadedIntent);
						}    		
					} else {
						// broadcast intent PLAYLIST_NOT_LOADED with cause of failure if no playlist read from file
						Intent notLoadedIntent = new Intent();  // implicit intent
						notLoadedIntent.setAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point status is whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notLoadedIntent);            
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);		
				// Taking a local copy keeps the base fixed even if setCurrentPlaylist is called
				// while the expansion runs.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					Playlist localPlaylist = null;
					Resources playlistResources = null;
					// These IDs must name string-array resources; the default of 0 is not a valid
					// resource ID.
					int filesResId = intent.getIntExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME");
					// A null file name still passes this test, because "".equals(null) is false.
					// savePlaylist then rejects the name and reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(fileName) 
							&& intent.getBooleanExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);          
					} else if ((playlistResources = getResources()) != null) {
						// The expanded playlist keeps the base playlist's id and name and copies
						// its other metadata fields below.
						expandTask = new Playlist.PlaylistExpandTask(basePlaylist.id, basePlaylist.name);
						if(expandTask != null){
							String[] urls = playlistResources.getStringArray(filesResId);
							String[] titles = playlistResources.getStringArray(titlesResId);
							String[] descriptions = playlistResources.getStringArray(descriptionsResId);
							String[] trackTypes = playlistResources.getStringArray(trackTypesResId);
							expandTask.description = basePlaylist.description;
							expandTask.author = basePlaylist.author;
							expandTask.genre = basePlaylist.genre;
							expandTask.version = basePlaylist.version;
							expandTask.className = basePlaylist.className;
							localPlaylist = expandTask.addTracks(urls, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that arrives during addTracks or build is caught here, after the
					// work is done.
					if(expandTask != null && expandTask.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);          
					} else if (localPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						if(localPlaylist != null){
							// broadcast intent PLAYLIST_EXPANDED with the id of the expanded playlist
							Intent expandedIntent = new Intent();  // implicit intent
							expandedIntent.setAction("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(localPlaylist);
							expandedIntent.putExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
							sendBroadcast(expandedIntent);
						}    	    		
						// The save runs after the EXPANDED broadcast, so listeners hear about the
						// expansion before SAVED or a save error.
						if(saveAfterExpand){
							savePlaylist(localPlaylist, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);          
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set even when the arguments are invalid; savePlaylist then changes it
				// to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.bravenix.baby.shark.songs.dualimapp.PlaylistManager.extra.FILENAME"));		      
			} else if ("com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// This runs on the main thread before the intent is queued, so it can reach a task running
		// in onHandleIntent. The CANCEL intent is still passed to super and is later ignored by
		// onHandleIntent.
		if(intent != null && "com.bravenix.baby.shark.songs.dualimapp.Audio185475.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelled = true;
			if (loadTask != null){
				loadTask.state = Playlist.PlaylistLoadTask.LoadState.CANCELLED;
			}
			if(expandTask != null){
				expandTask.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any pending or running tasks
			// again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

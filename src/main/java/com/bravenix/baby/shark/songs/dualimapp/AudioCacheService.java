/*
 * Runs an Android service that keeps a map of cache entries keyed by URI, each with a status, file
 * path, completion flag, size and playback position. It drives downloading, deleting, saving and
 * loading of that map. Requests arrive either as start intents in onStartCommand or as direct
 * calls from bound clients. The work goes to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services through startService, and their result broadcasts come back to three
 * receivers registered in onCreate. Those receivers update entry state and re-broadcast under this
 * service's own action names. Save and load requests are tracked by filename so that results for
 * other files are ignored, and a load asked for while the same file is being saved is parked until
 * the save ends.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bravenix.baby.shark.songs.dualimapp.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to the map held in cache, which the loader receiver can swap
 * out and onDestroy sets to null.
 */
public class AudioCacheService extends Service implements CacheStore
{
	// action strings
	public static final String ACTION_START = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.action.DELETE";
	
	/**
	 * Used by save and load requests whose EXTRA_FILENAME is missing or empty.
	 */
	public static final String DEFAULT_FILENAME = "com.bravenix.baby.shark.songs.dualimapp_cache.dat";
	
	// broadcast intent strings
	public static final String BC_ALREADY_IN_CACHE = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BC_DOWNLOADED = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.DOWNLOADED";
	public static final String BC_DOWNLOADING = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.DOWNLOADING";
	public static final String BC_DELETED = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.DELETED";
	public static final String BC_CANCELLED = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.CANCELLED";
	public static final String BC_STATUS_CHANGE = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BC_SAVED = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.SAVED";
	public static final String BC_LOADED = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.LOADED";
	public static final String BC_ERROR = "com.bravenix.baby.shark.songs.dualimapp.AudioCache.broadcast.ERROR";
	
	// intent extra strings
	public static final String EXTRA_ERROR_MESSAGE = "com.bravenix.baby.shark.songs.dualimapp.extra.ERROR_MESSAGE";
	/**
	 * The receivers below read these same keys from the helper services' broadcasts, so the
	 * helpers must put their results under these names.
	 */
	public static final String EXTRA_FROM_URI = "com.bravenix.baby.shark.songs.dualimapp.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.bravenix.baby.shark.songs.dualimapp.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.bravenix.baby.shark.songs.dualimapp.extra.FILE";
	public static final String EXTRA_FILENAME = "com.bravenix.baby.shark.songs.dualimapp.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.bravenix.baby.shark.songs.dualimapp.extra.AUDIO_CACHE";
	public static final String EXTRA_STATUS = "com.bravenix.baby.shark.songs.dualimapp.extra.STATUS";
	public static final String EXTRA_ACCEPT_HEADER = "com.bravenix.baby.shark.songs.dualimapp.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bravenix.baby.shark.songs.dualimapp.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.bravenix.baby.shark.songs.dualimapp.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.bravenix.baby.shark.songs.dualimapp.extra.OVERWRITE";
	

	/**
	 * Maps downloader outcomes onto entry status; broadcasts for URIs without an entry in the map
	 * are ignored, so they never create entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if (FileDownloader.BC_DOWNLOADING.equals(action)) 
			{
    			String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setItemStatus(uri, Status.DOWNLOADING);
					
					broadcastDownloading(uri, filePath);
				}
    		}
			
    		if (FileDownloader.BC_DOWNLOADED.equals(action)) 
    		{
    			String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					// Completion is recorded before the status change, so anything reacting to the
					// DOWNLOADED status sees the entry already complete.
					cache.setItemComplete(uri, true);
					cache.setItemStatus(uri, Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					
					broadcastDownloaded(uri, filePath, autoplay);
				}
    		}
    		else if (FileDownloader.BC_CANCELLED.equals(action)) 
    		{
    			// A cancel only changes the status; no dedicated broadcast is sent for it here.
    			String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
					cache.setItemStatus(uri, Status.CANCELLED);
    		}
    		else if (FileDownloader.BC_ERROR.equals(action)) 
    		{
    			String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && cache.hasItem(uri))
				{
					cache.setItemStatus(uri, Status.ERROR);
					
					// A non-empty message from the downloader is passed on; otherwise the generic
					// error broadcast is sent, which carries an empty EXTRA_FILE instead of the
					// URI.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
	    			if (message != null && message.length() > 0)
	    				broadcastError(message);
	    			else
	    				broadcastError();
				}
    		}
		}
	}

	/**
	 * Saved, cancelled and error outcomes all end a save the same way: clear the saving state,
	 * then start any parked load. Only results whose filename matches savingFilename are acted on.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
    		if (AudioCacheSaver.BC_SAVED.equals(action)) 
    		{
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(savingFilename))
    			{
    				broadcastSaved(filename);
    				
    				saving = false;
    				// savingFilename must be cleared before loadCache, which parks a request again
    				// while its filename equals savingFilename. Example: a save of "a.dat" runs,
    				// loadCache("a.dat") parks it; BC_SAVED for "a.dat" clears savingFilename, and
    				// the call below then starts the loader.
    				savingFilename = "";
    				
    				// load the next cache file if pending
    				if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						// loadCache clears this itself only when it starts a loader; clearing here
						// also drops the request when loadCache declines it, for example because
						// that file is already loading.
						pendingFilename = "";
					}
    			}
    		}
    		else if (AudioCacheSaver.BC_CANCELLED.equals(action)) 
    		{
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(savingFilename))
    			{
    				broadcastCancelled(filename);
    				
    				saving = false;
    				savingFilename = "";
    				
    				// load the next cache file if pending
    				if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
    			}
    		}
    		else if (AudioCacheSaver.BC_ERROR.equals(action)) 
    		{
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(savingFilename))
    			{
    				broadcastError();
    				
    				saving = false;
    				savingFilename = "";
    				
    				// load the next cache file if pending
    				if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadCache(pendingFilename);
						pendingFilename = "";
					}
    			}
    		}
		}
	}

	/**
	 * On success replaces the whole map with the one parcelled in the broadcast, so the forwarding
	 * listener has to be installed again on the new map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
    		if (AudioCacheLoader.BC_LOADED.equals(action)) 
    		{
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(loadingFilename))
    			{
    				loadedFilename = filename;
    				// Entries held by the previous map are not merged into the loaded one; they
    				// are replaced.
    				cache = (AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
    				
    				if (filename.equals(pendingFilename))
    					pendingFilename = "";
    				
					// Same forwarding as in onCreate: each status change is broadcast, then passed
					// to the client listener.
					cache.setListener(new Listener()
					{
						@Override
						public void onStatusChanged(String uri, Status status) 
						{
							broadcastStatusChange(uri, status);
							
							if (listener != null)
								listener.onStatusChanged(uri, status);
				        }
					});
					
    				broadcastLoaded(filename);
    				
    				loading = false;
    				loadingFilename = "";
    			}
    		}
    		else if (AudioCacheLoader.BC_CANCELLED.equals(action)) 
    		{
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(loadingFilename))
    			{
    				broadcastCancelled(filename);
    				
    				loading = false;
	    			loadingFilename = "";
    			}
    		}
    		else if (AudioCacheLoader.BC_ERROR.equals(action)) 
    		{
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			if (filename != null && filename.equals(loadingFilename))
    			{
    				broadcastError();
    				
    				loading = false;
	    			loadingFilename = "";
    			}
    		}
		}
	}
	
	private final Handler handler = new Handler();
	/**
	 * File name of the last successful load; onDestroy saves back to it, so while it is empty
	 * nothing is saved on destroy.
	 */
	String loadedFilename = "";
	/**
	 * A load waiting for a save of the same file to finish; empty means none.
	 */
	String pendingFilename = "";

	/**
	 * saveCache casts this to AudioCacheMap to put it in an intent, so it must hold that type; it
	 * is null after onDestroy.
	 */
	CacheStore cache = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Client listener set through setListener; it is kept here instead of on the map, because a
	 * load swaps the map and the service's own listener forwards to this one.
	 */
	private Listener listener;
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the outstanding save or load; result broadcasts for any other name are ignored.
	 * onCreate sets both to "" once their receivers are registered.
	 */
	private String savingFilename;
	private String loadingFilename;

	/**
	 * The CacheStore methods below forward to the current map and, once cache is null, fall back
	 * to an empty item, empty strings, false, Status.NONE, or do nothing.
	 */
	@Override
	public final CacheItem getCacheItem(String uri)
	{
		return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() 
	{
		return cache != null ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(Listener listener) 
	{
		this.listener = listener;
	}
	
	@Override
	public final void setItemSize(String uri, int size) 
	{
		if (cache != null)
			cache.setItemSize(uri, size);
	}

	@Override
	public final void setItemStatusDelayed(String uri, int delayMillis, Status status) 
	{
		if (cache != null)
			cache.setItemStatusDelayed(uri, delayMillis, status);
	}

	@Override
	public final void setItemStatus(String uri, Status status) 
	{
		if (cache != null)
			cache.setItemStatus(uri, status);
	}

	@Override
	public final void setItemPath(String uri, String path) 
	{
		if (cache != null)
			cache.setItemPath(uri, path);
	}

	@Override
	public final void setItemComplete(String uri, boolean complete) 
	{
		if (cache != null)
			cache.setItemComplete(uri, complete);
	}

	@Override
	public final boolean hasItem(String uri) 
	{
		return cache != null ? cache.hasItem(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) 
	{
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final Status getStatus(String uri) 
	{
		return cache != null ? cache.getStatus(uri) : Status.NONE;
	}

	@Override
	public final String getFilePath(String uri) 
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) 
	{
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String generateFilePath(String uri) 
	{
		return cache != null ? cache.generateFilePath(uri) : "";
	}

	/**
	 * Keeps the position that playback of the item resumes from in its cache entry.
	 */
	@Override
	public final void setPosition(String uri, int position)
	{
		if (cache != null)
			cache.setPosition(uri, position);
	}


	/**
	 * Skipped when the name is empty, there is no map, or the same file is already being saved.
	 * Another file may start while a save runs and then takes over savingFilename; saving "a" then
	 * "b" leaves the result for "a" ignored.
	 */
	final void saveCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
		{
			Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
			saver.putExtra(EXTRA_FILENAME, filename);
			
			saving = true;
			savingFilename = filename;
			
			startService(saver);
		}
	}

	/**
	 * Starts AudioCacheLoader for the file; the result arrives in AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename)
	{
		// A save of the same file still running is waited for; its outcome starts the load.
		if (filename != null && filename.equals(savingFilename))
		{
			pendingFilename = filename;
			return;
		}
		
		// A file that is already loading is not requested again; a different file takes over
		// loadingFilename, so the earlier load's result is dropped.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra(EXTRA_FILENAME, filename);
			
			loading = true;
			loadingFilename = filename;
			
			startService(loader);
			
			// A parked request that is now running no longer needs to wait.
			if (filename.equals(pendingFilename))
				pendingFilename = "";
		}
	}
	
	/**
	 * Returns true once the URI is cached and the network check passes, even when the stored path
	 * is empty and nothing more happens. Removal of an existing file is asynchronous, and its
	 * outcome arrives in the callback.
	 */
	public final boolean deleteItem(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable() && cache.isCached(uri))
		{
			final String filePath = cache.getFilePath(uri);
			if (filePath != null && filePath.length() > 0)
			{
				File file = new File(filePath);
				if (file.exists())
				{
					// On success the entry becomes incomplete and READY and BC_DELETED is sent; on
					// failure an error names the path and carries the URI in EXTRA_FILE.
					new FileDeleter(new FileDeleter.DeleteCallback()
					{
						@Override
						public void onDeleted(boolean success) 
						{
							// The service may have been destroyed meanwhile, which leaves no cache.
							if (cache == null)
								return;
							
							if (success)
							{
								cache.setItemComplete(uri, false);
								cache.setItemStatus(uri, Status.READY);
								
								broadcastDeleted(uri, filePath);
							}
							else
							{
								broadcastError(getString(R.string.unable_to_delete_file, filePath), uri);
							}
						}
					}).execute(filePath);
				}
				else
				{
					// The file is already gone, so the entry is reset at once and no deleted
					// broadcast is sent.
					cache.setItemComplete(uri, false);
					cache.setItemStatus(uri, Status.READY);
				}
			}
			
			return true;
		}
			
		return false;
	}
		
	/**
	 * Generic error with no message; EXTRA_FILE is empty. Every broadcast here carries
	 * CATEGORY_DEFAULT, the category the receivers in onCreate add to their filters.
	 */
	final void broadcastError()
	{
		Intent bc = new Intent();
		bc.setAction(BC_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
    	bc.putExtra(EXTRA_FILE, "");
    	sendBroadcast(bc);
	}

	/**
	 * Error with a message but no URI, as sent for downloader errors.
	 */
	void broadcastError(String message)
	{
		Intent bc = new Intent();
		bc.setAction(BC_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
    	bc.putExtra(EXTRA_ERROR_MESSAGE, message);
    	sendBroadcast(bc);
	}

    /**
     * Error carrying both the message and the affected URI, as sent for failed deletes.
     */
    void broadcastError(String message, String uri)
	{
		Intent bc = new Intent();
		bc.setAction(BC_ERROR);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_ERROR_MESSAGE, message);
    	bc.putExtra(EXTRA_FILE, uri);
    	sendBroadcast(bc);
	}

	final void broadcastCancelled(String filename)
	{
		Intent bc = new Intent();
		bc.setAction(BC_CANCELLED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(bc);
	}

    final void broadcastStatusChange(String uri, Status status)
	{
		Intent bc = new Intent();
		bc.setAction(BC_STATUS_CHANGE);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string, not as the enum itself.
		bc.putExtra(EXTRA_STATUS, status.name());
		bc.putExtra(EXTRA_FILE, uri);
		sendBroadcast(bc);
	}

	void broadcastLoaded(String filename)
	{
		Intent bc = new Intent();
		bc.setAction(BC_LOADED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(bc);
	}

	void broadcastSaved(String filename)
	{
		Intent bc = new Intent();
		bc.setAction(BC_SAVED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(bc);
	}
	
	/**
	 * Passes the autoplay flag from the original download request through to listeners.
	 */
	void broadcastDownloaded(String from, String to, boolean autoplay)
	{
		Intent bc = new Intent();
		bc.setAction(BC_DOWNLOADED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
    	bc.putExtra(EXTRA_FROM_URI, from);
    	bc.putExtra(EXTRA_TO_PATH, to);
    	bc.putExtra(EXTRA_AUTOPLAY, autoplay);
    	sendBroadcast(bc);
	}
	
	void broadcastDeleted(String uri, String filePath)
	{
		Intent bc = new Intent();
		bc.setAction(BC_DELETED);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
    	bc.putExtra(EXTRA_FROM_URI, uri);
    	bc.putExtra(EXTRA_TO_PATH, filePath);
    	sendBroadcast(bc);
	}

	void broadcastDownloading(String from, String to)
	{
		Intent bc = new Intent();
		bc.setAction(BC_DOWNLOADING);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
    	bc.putExtra(EXTRA_FROM_URI, from);
    	bc.putExtra(EXTRA_TO_PATH, to);
		sendBroadcast(bc);
	}
	
	/**
	 * Carries the same extras as broadcastDownloaded, so listeners can handle a reused file like a
	 * finished download.
	 */
	private void broadcastAlreadyInCache(String from, String to, boolean autoplay)
	{
		Intent bc = new Intent();
		bc.setAction(BC_ALREADY_IN_CACHE);
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra(EXTRA_FROM_URI, from);
		bc.putExtra(EXTRA_TO_PATH, to);
		bc.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(bc);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true has the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Each bind gets a new ServiceBinder built around this instance, through which clients
		// reach the public methods.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() 
	{
		// A null or EMPTY map is replaced, so the listener below is never set on the shared EMPTY
		// instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		
		cache.setListener(new Listener()
		{
			@Override
			public void onStatusChanged(String uri, Status status) 
			{
		        broadcastStatusChange(uri, status);
		        
		        if (listener != null)
					listener.onStatusChanged(uri, status);
	        }
		});
		
		// The null checks register each receiver only once per instance; onDestroy unregisters and
		// clears them.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(FileDownloader.BC_DOWNLOADED);
			filter.addAction(FileDownloader.BC_DOWNLOADING);
			filter.addAction(FileDownloader.BC_CANCELLED);
			filter.addAction(FileDownloader.BC_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheSaver.BC_SAVED);
			filter.addAction(AudioCacheSaver.BC_CANCELLED);
			filter.addAction(AudioCacheSaver.BC_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheLoader.BC_LOADED);
			filter.addAction(AudioCacheLoader.BC_CANCELLED);
			filter.addAction(AudioCacheLoader.BC_ERROR);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	/**
	 * From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these
	 * receivers; older versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Receivers are unregistered first, which also clears savingFilename, so the same-file check
	 * in saveCache cannot block the final save; that save's result never reaches this instance.
	 */
	@Override
	public void onDestroy() 
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// Must run before cache is nulled, because saveCache needs the map. Nulling it makes the
		// delegates return defaults and makes a late delete callback return early.
		saveCache(loadedFilename);
		
		if (cache != null)
			cache.setListener(null);
		
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action = intent.getAction();
    	
    	// ACTION_START and ACTION_SET_ITEM only bring the service up; START_NOT_STICKY below means
    	// the system does not restart it with a null intent after a kill.
    	if (action.equals(ACTION_START))
    	{
    		// nothing to do
    	}
    	else if (action.equals(ACTION_SAVE_CACHE))
    	{
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		if (filename == null || filename.length() == 0)
    			filename = DEFAULT_FILENAME;
    		
			saveCache(filename);
    	}
    	else if (action.equals(ACTION_LOAD_CACHE))
    	{
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		if (filename == null || filename.length() == 0)
    			filename = DEFAULT_FILENAME;
    		
			loadCache(filename);
    	}
    	else if (action.equals(ACTION_SET_ITEM))
    	{
    		// nothing to do
    	}
    	else if (action.equals(ACTION_DOWNLOAD))
    	{
    		String from = intent.getStringExtra(EXTRA_FROM_URI);
    		// Both flags default to false when the extras are absent.
    		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
    		
    		download(from, overwrite, autoplay);
    	}
    	else if (action.equals(ACTION_DELETE))
    	{
    		String uri = intent.getStringExtra(EXTRA_FROM_URI);
    		deleteItem(uri);
    	}
    	
    	return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when the file is reused or a download is queued; returns false when there is no
	 * map, the URI is empty, or the network check fails. A cached entry whose file is missing on
	 * disk falls through to a new download.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay)
	{
		if (cache == null || from == null || from.length() == 0)
			return false;
		
		// An already cached file is reused unless overwrite is set.
		if (!overwrite && cache.isCached(from))
		{
			final String filePath = cache.getFilePath(from);

			if (new File(filePath).exists())
			{
				cache.setItemStatus(from, Status.READY);
				
				broadcastAlreadyInCache(from, filePath, autoplay);
				
				return true;
			}
		}

		if (NetworkChecker.isAvailable())
    	{
			// QUEUED marks the entry until the downloader's BC_DOWNLOADING moves it to
			// DOWNLOADING.
			cache.setItemStatus(from, Status.QUEUED);

			// Ensures the target directory exists; the result of mkdirs is not checked, and a
			// directory that already exists is fine.
			new File(cache.getCacheDirectory()).mkdirs();

			// A path is generated and stored on each download, and the intent reads it back from
			// the entry.
			String filePath = cache.generateFilePath(from);
			cache.setItemPath(from, filePath);
			
			Intent downloader = new Intent(this, FileDownloader.class);
	    	downloader.putExtra(EXTRA_FROM_URI, from);
	    	downloader.putExtra(EXTRA_TO_PATH, cache.getFilePath(from));
	    	// Asks the downloader for audio and lists text/html as unacceptable, for the
	    	// downloader to check the response against.
	    	downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
	    	downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
	    	// The overwrite argument only decides whether the cache check above may reuse a file;
	    	// the downloader always receives false.
	    	downloader.putExtra(EXTRA_OVERWRITE, false);
	    	ArrayList<String> mimeTypes = new ArrayList<String>();
	    	mimeTypes.add("text/html");
	    	downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
	    	startService(downloader);
	    	
	    	return true;
    	}

		return false;
	}
}

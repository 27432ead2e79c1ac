/*
 * Shows a grid of photo thumbnails read from the app's assets and reacts to taps and long presses
 * on them. A tap opens a content activity at the tapped position. The context menu can set a photo
 * as wallpaper or share it. onCreate sizes the thumbnails and builds PhotoAdapter, which resolves
 * each position to an asset path and binds it through BitmapCache. For wallpaper,
 * onContextItemSelected checks the storage write permission, then calls setAsWallpaper either
 * directly or through onRequestPermissionsResult, with selectedPosition carrying the choice
 * between them. A broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * confirms wallpaper changes while wallpaperPending is set.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery100967 extends AndromoActivity
{
	/**
	 * The item count comes from the thumbnail index array, but the same position also indexes the
	 * full-size photo array in getAssetPath, so both arrays must list photos in the same order and
	 * length.
	 */
	public final class PhotoAdapter
		extends RecyclerView.Adapter
	{
		public final class PhotoViewHolder
			extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;
			
			public PhotoViewHolder(View itemView)
			{
				super(itemView);
				// Fields are read when each holder is built, so with both features off a long
				// press gets no context menu at all.
				itemView.setOnClickListener(this);
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				
				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Each thumbnail is a square of thumbnailSize pixels; the adapter is created
					// after onCreate computes the final value, so every holder uses it.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					thumbnail.setLayoutParams(layoutParams);
				}
			}
			
			@Override
			public final void onClick(View view)
			{
				int position = getAdapterPosition();
				
				try {
					// The content activity is resolved by name at run time; if the class is absent
					// the click silently does nothing.
					Class<?> cls = Class.forName("com.bravenix.baby.shark.songs.dualimapp.Gallery100967_Content");
					
					Intent intent = new Intent(Gallery100967.this, cls);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The raw adapter position is the only data passed; the content activity must
					// interpret it against the same photo order.
					intent.putExtra("index_position", position);
					
					ActivityLauncher.start(Gallery100967.this, intent);
				} catch (ClassNotFoundException ex) {/* do nothing */}
			}
			
			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = getAdapterPosition();
				
				// The group id encodes the action (1 wallpaper, 3 share) and the item id encodes
				// the position; onContextItemSelected decodes both.
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				
				if (wallpaperEnabled) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
		
		private Context context;
		private BitmapCache imageCache = null;
		
		private final LayoutInflater inflater;
		/**
		 * These initializers run before the constructor body and read resources through the
		 * enclosing activity, so the file list is fixed for the adapter's lifetime.
		 */
		int photoIndexArrayId = R.array.Gallery100967_photo_index_files;
		Resources resources = getResources();
		String[] thumbnailFiles = resources.getStringArray(photoIndexArrayId);
		
		public PhotoAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = LayoutInflater.from(context);
			imageCache = BitmapCache.getInstance(context);
		}
		
		@Override
		public final int getItemCount()
		{
			return thumbnailFiles.length;
		}
		
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PhotoViewHolder vh = (PhotoViewHolder) holder;
			if (vh != null) {
				if (vh.thumbnail != null) {
					
					// Thumbnails live in a fixed asset folder; the entry at this position is
					// appended as the file name.
					String thumbnailPath = "Gallery100967/gallery_660395_495624_100967/" + thumbnailFiles[position];
					ImageLoadTask newTask = new ImageLoadTask(vh.thumbnail, thumbnailPath);
					
					// The tag is set before the lookup and cleared only when the cache returns a
					// drawable at once; otherwise the view keeps the path as its tag while newTask
					// is left with the cache.
					vh.thumbnail.setTag(thumbnailPath);
					
					BitmapDrawable bmpDrawable = imageCache.get(thumbnailPath, newTask);
					if (bmpDrawable != null) {
						vh.thumbnail.setImageDrawable(bmpDrawable);
						vh.thumbnail.setTag(null);
					}
					
				}
			}
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// create a new view
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			
			return new PhotoViewHolder(v);
		}
	}
	
	/**
	 * Shows the success toast only after one of the direct WallpaperManager paths set the flag,
	 * then clears it so later wallpaper changes stay silent.
	 */
	private final class WallpaperChangeReceiver
		extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * -1 marks the theme as not yet read; onCreate fills it once.
	 */
	int themeId = -1;
	private int pendingIndex = -1;
	/**
	 * Decided once per instance; when false, no wallpaper menu item is offered and setAsWallpaper
	 * does nothing.
	 */
	private boolean wallpaperEnabled = !DeviceCheck.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean wallpaperPending = false;
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	
	private Uri copyAssetToPictures(int index, boolean isWallpaper)
	{
		File file = null;
		Uri outputUrl = null;
		
		String assetPath = getAssetPath(index);
		if (assetPath != "") {
			
			Uri fileUrl = Uri.parse(assetPath);
			if (fileUrl != null) {
				
				String fileName = fileUrl.getLastPathSegment();
				// The extension keeps its dot, e.g. "photo.png" gives ".png".
				String ext = fileName.substring(fileName.lastIndexOf("."));
				
				// Wallpaper copies are always named "wallpaper" plus the asset's extension. Other
				// copies keep the asset file name.
				if (isWallpaper) {
					if (fileName != null) {
						if (!"".equals(fileName)) {
							
							ext = fileName.substring(fileName.lastIndexOf("."));
							fileName = "wallpaper";
							
						} else {
							fileName = "wallpaper";
							ext = ".jpg";
						}
					} else {
						fileName = "wallpaper";
						ext = ".jpg";
					}
				} else {
					if (fileName != null) {
						if ("".equals(fileName)) {
							fileName = "image";
							ext = ".jpg";
						}
					}
					}
				
				File picturesPath;
				// From API 8 the public Pictures directory is asked for directly; older releases
				// build the same layout by hand from the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					picturesPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Baby Shark Song");
				} else {
					File rootPath = Environment.getExternalStorageDirectory();
					picturesPath = new File(rootPath + File.separator + "Pictures" + File.separator + "Baby Shark Song");
				}   
				
				// mkdirs also creates any missing parent folders.
				if (!picturesPath.exists()) {
					picturesPath.mkdirs();
				}
				
				String fileUrlStr = picturesPath.getAbsolutePath();
				if (fileUrlStr != null) {
					fileUrlStr = uniqueFileUrl(fileUrlStr, fileName, ext);
				}
				
				if (fileUrlStr != null) {
					outputUrl = Uri.parse(fileUrlStr);
					if (outputUrl != null) {
						file = new File(outputUrl.getPath());
					}}
					}
			}
		if (file != null) {
			try {
				copyStream(getResources().getAssets().openFd(assetPath), file);
				// The scan lets MediaStore index the copy so setAsWallpaper's query can find it.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUrl));
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}}
		// The URI is returned even when the copy threw, and its partial file deleted. Callers check
		// that the file exists before using it.
		return outputUrl;
	}
	
	/**
	 * Returns the asset-relative path of the full-size photo, or an empty string when that array
	 * entry is empty; index must be within the photo array.
	 */
	private String getAssetPath(int index)
	{
		String path = "";
		
		String[] fileNames = getResources().getStringArray(R.array.Gallery100967_photo_files);
		if (!"".equals(fileNames[index])) {
			path = "Gallery100967/gallery_660395_495624_100967/" + fileNames[index];
		}
		
		return path;
	}
	
	private static String uniqueFileUrl(String dirPath, String name, String ext)
	{
		int number = 0;
		String fileName = name + ext;
		
		File dir = new File(dirPath);
		File file = new File(dir, fileName);
		
		while (file.exists()) {
			fileName = name + (++number) + ext;
			file = new File(dir, fileName);
		}
		
		return "file://" + dirPath + File.separator + fileName;
	}
	
	/**
	 * Copies the asset in 8 KB chunks. Errors are logged and rethrown so copyAssetToPictures can
	 * delete the file and warn the user. Closing out flushes the buffered tail, so the file is
	 * complete only after finally runs.
	 */
	private static void copyStream(AssetFileDescriptor fd, File file) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(fd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(file));
			
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}
	
	/**
	 * On GINGERBREAD and later, or when WallpaperHelper.useChooser() is true, the photo is copied
	 * out and handed to a "set as" chooser. Otherwise the asset stream goes straight to
	 * WallpaperManager.
	 */
	private void setAsWallpaper(int index)
	{
		Uri fileUrl = null;
		
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser())
			{
				if (wallpaperEnabled) {
					
					String assetPath = getAssetPath(index);
					if (assetPath != "") {
						
						// wallpaperEnabled is true here, so the copy is named "wallpaper" plus the
						// extension.
						fileUrl = copyAssetToPictures(index, wallpaperEnabled);
						String filePath = new File(fileUrl.getPath()).getAbsolutePath();
						
						// Looks up the MediaStore row whose DATA column equals the copied file's
						// path. A match with _ID 42 gives EXTERNAL_CONTENT_URI/42. Without a
						// match, a new row is inserted when the file exists.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);
						if ((cursor != null) && (cursor.moveToFirst()))
						{
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							fileUrl = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else {
							fileUrl = null;
							File file = new File(filePath);
							if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.Media.DATA, filePath);
								fileUrl = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null) {
							cursor.close();
						}
						
						if (fileUrl != null)
						{
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(fileUrl, "image/*");
							intent.putExtra("mimeType", "image/*");
							
							Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// NEW_TASK lets the chosen app run in its own task.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try
							{
								startActivity(chooser);
							}
							catch (ActivityNotFoundException e2)
							{
								// This runs when no app handles ACTION_ATTACH_DATA. The wallpaper
								// is set by the fallback if any, else directly from the asset.
								if (WallpaperHelper.hasFallback())
								{
									WallpaperHelper.runFallback(this);
								}
								else
								{
									try {
										if (assetPath != "")
										{
											try
											{
												// Set before setStream so the broadcast that
												// setStream triggers finds the flag and shows the
												// toast; reset when opening or writing the stream
												// fails.
												wallpaperPending = true;
												InputStream in = getResources().getAssets().open(assetPath);
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												try {
													wallpaperManager.setStream(in);
												} finally {
													in.close();
												}
											} catch (IOException e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException npe) {}
								}
							}
						}
					}
				}
			} else {
				if (wallpaperEnabled) {
					
					// This path needs no copy to external storage; the asset stream is read
					// directly.
					String assetPath = getAssetPath(index);
					if (assetPath != "") {
						try
						{
							wallpaperPending = true;
							InputStream in = getResources().getAssets().open(assetPath);
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
							try {
								wallpaperManager.setStream(in);
							} finally {
								in.close();
							}
						} catch (IOException e) {
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * The base activity uses these class names to find the parent screen.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.canReachParent(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// true tells the framework the selection was handled here.
		boolean result = true;
		
		// The item id carries the adapter position stored in onCreateContextMenu.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
					// Kept in fields because a permission prompt answers later, in
					// onRequestPermissionsResult, which reads selectedPosition.
					permissionRequestCode = MY_PERMISSIONS_REQUEST_SET_WALLPAPER;
					selectedPosition = position;
					
					// Needed because the wallpaper path writes a copy into the public Pictures
					// folder.
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					{
						// Should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							// Show an explanation to the user *asynchronously* -- don't block
							// this thread waiting for the user's response! After the user
							// sees the explanation, try again to request the permission.
							String message = getString(R.string.file_save_permission_request);
							
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// permissionRequestCode equals
											// MY_PERMISSIONS_REQUEST_SET_WALLPAPER here, so the
											// result reaches the wallpaper case.
											ActivityCompat.requestPermissions(Gallery100967.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											// Declining leaves the wallpaper unchanged and asks
											// nothing further.
											break;
									}
								}
							};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
						} else {
							ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									MY_PERMISSIONS_REQUEST_SET_WALLPAPER);
						}
					} else {
						// Permission already held, so the wallpaper is set at once.
						setAsWallpaper(selectedPosition);
					}
					}
					break;
				case 2:
					
					// Group 2 is never added to the menu; it is consumed with no action.
					break;
				case 3:
					if (shareEnabled) {
					Intent intent = null;
					
					if (shareEnabled) {
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("image/jpeg");
						
						String assetPath = getAssetPath(position);
						if (assetPath != "") {
							// Points at the app's FileAssetProvider with the asset path appended,
							// so the receiving app reads the photo through the provider and no
							// file is copied for sharing.
							Uri uri = Uri.parse("content://com.bravenix.baby.shark.songs.dualimapp.provider.FileAssetProvider" + "/" + assetPath);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							
							intent = Intent.createChooser(intent, getString(R.string.share_using));
						} else {
							// No photo for this position means nothing is started.
							intent = null;
						}
					}
					
					if (intent != null) {
						startActivity(intent);
					}}
					
					break;
				default:
					// Unknown groups go to the base class, which decides the return value.
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Paired with unregisterReceiver in onDestroy; the receiver lives for the activity's whole
		// lifetime.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);
		
		if (themeId == -1) {
			themeId = AdHelper.getColorTheme(this);
		}
		setToolbarTitle(R.string.Gallery100967_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		if (recyclerView != null) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Thumbnails start at a third of the shorter side, and columns are rounded up, then
			// squares shrink to fill the width exactly. On a 1920×1080 screen this gives a size of
			// 360, 1920/360 = 5.33, so 6 columns, and a final size of 1920/6 = 320.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			
			columnCount = (int) (display.getWidth()/(float)thumbnailSize);
			if (columnCount < (display.getWidth()/(float)thumbnailSize)){
				columnCount++;
			}
			thumbnailSize = (display.getWidth()/columnCount);
			
			recyclerView.setHasFixedSize(true);
			
			// layoutMode is 1, so a grid of columnCount columns is used; 0 or any other value
			// gives a single list.
			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);
			
			adapter = new PhotoAdapter(this);
			// Spacing is added only for the grid layout.
			if (layoutMode == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			
			recyclerView.setAdapter(adapter);
		}
		
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregistered after super.onDestroy so broadcasts during teardown are still handled.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_SET_WALLPAPER:
			{
				// grantResults can be empty when the request is interrupted; only index 0 is
				// checked because a single permission was requested.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					
					setAsWallpaper(selectedPosition);
					
				}
			}
			// Returning here keeps this request code away from the base class.
			return;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void setContentView()
	{
		// This layout must contain the recycler and contentAdLayout views that onCreate looks up.
		setContentView(R.layout.photo_index_main);
	}
	
	/**
	 * Shared by both permission requests and the result switch; all three must agree.
	 */
	private static final int MY_PERMISSIONS_REQUEST_SET_WALLPAPER = 2;
	
	int permissionRequestCode;
	/**
	 * Position of the photo waiting for wallpaper permission.
	 */
	private int selectedPosition;
	
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects the grid layout in onCreate; 0 selects a list.
	 */
	private int layoutMode = 1;
	
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	
	PhotoAdapter adapter;
}

/*
 * A base screen listing the videos of one YouTube feed, whose URL a subclass supplies. onCreate
 * builds the RecyclerView with the subclass adapter, registers for the feed-starting broadcast,
 * calls refreshFeed and then starts cursor loader 1 over the channel's stored videos. refreshFeed
 * finds the channel row through the content provider and decides whether an update is due; if so
 * it registers a receiver for the feed-processed broadcast and starts YouTubeService. These
 * broadcasts drive the refresh item's progress spinner, and the finishing broadcast stamps the
 * channel's last_update. onPause tears this down and stops the service, and onResume registers
 * again and refreshes.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * -1 means not yet resolved, in which case onCreate reads the accent color from the theme.
     */
    int accentColor = -1;
    /**
     * Set in onCreate; the receivers compare broadcasts against it.
     */
    private String feedUrl;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter feedAdapter;

    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Stays -1 until refreshFeed reads the channel row; onCreateLoader filters by it, which is why
     * onCreate refreshes before starting the loader.
     */
    private long channelId = -1;
    private MenuItem refreshItem;
    /**
     * Set when progress is requested before the options menu exists; onCreateOptionsMenu replays
     * the request.
     */
    private boolean refreshPending;
    private int loaderState = 0;
    private int retryCount = 0;
    @SuppressWarnings("unused")
    private int lastUpdateCount = 0;
    @SuppressWarnings("unused")
    private int pendingCount = 0;

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored by comparing their URL extra with this
            // screen's feedUrl.
            if (url != null && url.equals(feedUrl)) {
                showProgress();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.bravenix.baby.shark.songs.dualimapp.intent.action.FEED_STARTING")) {
                showProgress();
            }
            else if (url != null && url.equals(feedUrl)) {
                // A true STARTING extra means progress; any other matching broadcast is taken as
                // the end of the refresh.
                if (starting) {
                    showProgress();
                }
                else {
                    hideProgress();
                    // Dropping the receiver clears the in-progress marker that refreshFeed checks,
                    // so later refreshes can run.
                    unregisterResponseReceiver();
                    // The five-minute limit in refreshFeed counts from this stamp, that is, from
                    // when the refresh finished.
                    String lastUpdate = DateUtils.formatNow();
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", lastUpdate);
                    resolver.update(YouTubeContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });
                }
            }
        }
    }

    private void registerStartReceiver() {
        // The null check keeps onCreate followed by onResume from registering a second receiver.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.baby.shark.songs.dualimapp.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    public final void refreshFeed(boolean forceRefresh) {
        // A non-null responseReceiver means a refresh is under way, so calls made during one, a
        // forced menu refresh included, do nothing; a null or empty URL disables refreshing.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver resolver = getContentResolver();
            ContentValues channelValues = new ContentValues();
            channelValues.put("title", feedUrl);
            channelValues.put("link", feedUrl);
            // The returned URI names the channel row, and its trailing id becomes channelId below.
            Uri channelUri = resolver.insert(YouTubeContract.ChannelsTable.CONTENT_URI, channelValues);

            boolean shouldUpdate = false;
            String lastUpdate = null;
            String now = DateUtils.formatNow();
            Cursor cursor = resolver.query(channelUri, null, null, null, null);
            // If the row can't be read, shouldUpdate stays false and no update starts.
            if (cursor != null && cursor.moveToFirst()) {
                channelId = ContentUris.parseId(channelUri);

                // Check for last update
                shouldUpdate = true;
                // A forced refresh skips the age check; otherwise a blank last_update, or one that
                // fails to parse, leaves shouldUpdate true.
                if (!forceRefresh) {
	                int lastUpdateIndex = cursor.getColumnIndexOrThrow("last_update");
	                lastUpdate = cursor.getString(lastUpdateIndex);
	                if (lastUpdate != null && !lastUpdate.equals("")) {
	                	shouldUpdate = true;
	                	Date date = DateUtils.parseDate(lastUpdate);
	                	if (date != null) {
		                    Calendar cal = Calendar.getInstance();
		                    cal.setTime(date);
		                    // An update is due five minutes after the last one. If it was at
		                    // 10:00, a call at 10:04 skips and one at 10:06 updates; exactly 10:05
		                    // skips, since compareTo must be below zero.
		                    cal.add(Calendar.MINUTE, 5);
	
		                    Date shouldUpdateDate = cal.getTime();
		                    Date nowDate = DateUtils.parseDate(now);
		                    if (shouldUpdateDate != null && nowDate != null) {
		                        shouldUpdate = shouldUpdateDate.compareTo(nowDate) < 0;
		                    }
	                	}
	                }
                }

                cursor.close();
            }

            if (shouldUpdate) {
                if (!forceRefresh) {
                    // The subclass prepares for new content only on non-forced refreshes.
                    prepareFeed();
                }
                IntentFilter filter = new IntentFilter("com.bravenix.baby.shark.songs.dualimapp.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // The receiver is registered before the service starts so the finishing broadcast
                // can't be missed.
                registerReceiver(responseReceiver, filter);

                // Clear the last update time to let the service know to force an update
                ContentValues values = new ContentValues();
                values.put("last_update", "");
                // If the service is stopped before finishing, as onPause does, no stamp is written
                // and the field stays blank, so the next non-forced refreshFeed updates at once.
                resolver.update(YouTubeContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] { channelId + "" });

                // Start update
                Intent serviceIntent = new Intent(this, YouTubeService.class);
                serviceIntent.putExtra("URL", feedUrl);
                // The service gets the feed URL, the channel row id and the
                // REMOVE_ITEMS_NOT_IN_FEED flag.
                serviceIntent.putExtra("CHANNEL_ID", channelId);
                serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(serviceIntent);
            }
            else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract FeedAdapter createAdapter();

    protected abstract void onFeedStopped();

    protected abstract void prepareFeed();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showProgress() {
        if (refreshItem != null) {
            // Replaces the refresh item's icon with an indeterminate progress view.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    protected final void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Called on every hide, including from onPause when no refresh was running.
        onFeedStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (accentColor == -1) {
            accentColor = ThemeUtils.getAccentColor(this);
        }

        // Setup recycler view
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Setup adapter
        feedAdapter = createAdapter();
        if (feedAdapter != null) {
            recyclerView.setAdapter(feedAdapter);
        }

        registerStartReceiver();
        refreshFeed(false);
        if (feedUrl != null && !feedUrl.equals("")) {
            // Skipped for an empty URL, because refreshFeed then found no channel and channelId is
            // still -1.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdUtils.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[] { "_id", "title", "video_id", "description", "pubdate", "thumb" };
        String selection = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = new String[] { channelIdString };

        SharedPreferences prefs = getSharedPreferences("com.bravenix.baby.shark.songs.dualimapp.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String sinceDate = null;
        if (prefs != null) {
            sinceDate = prefs.getString(channelIdString, null);
        }
        if (sinceDate != null) {
            // A date saved under the channel id narrows the list; e.g. channel 7 with a stored
            // date queries "channel_id = ? AND last_update >= ?" with the arguments "7" and that
            // date.
            selection += " AND last_update >= ?";
            selectionArgs = new String[] { channelIdString, sinceDate };
        }

        return new android.support.v4.content.CursorLoader(this, YouTubeContract.VideosTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        // Only loader 1, the channel's videos, feeds the adapter.
        case 1:
            feedAdapter.swapCursor(cursor);
            break;
        default:
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's hold on the cursor the loader is about to close.
        feedAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.refresh:
	            // Forces a refresh that ignores the five-minute limit, unless a refresh is already
	            // running.
	            refreshFeed(true);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        this.unregisterResponseReceiver();
        hideProgress();

        Intent serviceIntent = new Intent(this, YouTubeService.class);
        // Stopping the service ends any fetch still running, since no receiver is left to record
        // its result.
        stopService(serviceIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        // Right after onCreate, this second call returns early while the first refresh still holds
        // its receiver.
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

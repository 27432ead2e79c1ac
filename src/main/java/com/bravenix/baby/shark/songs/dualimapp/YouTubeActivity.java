/*
 * Configures the shared YouTube feed screen for one channel. It supplies the feed URL, adapter,
 * layout, analytics label and navigation answers that YouTubeActivityBase asks for.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.preference.PreferenceManager;

/**
 * The video feed screen of one channel. Its feed URL is the setting "youtube_feed_url", by default
 * the string resource of the same name.
 */
public class YouTubeActivity extends YouTubeActivityBase {
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected String getFeedUrl() {
        // A value saved under youtube_feed_url overrides the built-in resource, so the channel can
        // be changed without a new build.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString("youtube_feed_url", getString(R.string.youtube_feed_url));
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new FeedAdapter();
    }

    /**
     * Left empty: this screen does nothing extra when the feed stops or before it loads.
     */
    @Override
    protected void onFeedStopped() {
    }

    @Override
    protected void prepareFeed() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the screens that count as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}

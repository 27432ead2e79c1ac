/*
 * Builds the launcher list from two parallel arrays: the string resources are resolved into labels
 * for a plain ArrayAdapter, and a tap starts the activity class at the same position. The other
 * overrides answer the base activity's questions: toolbar shown, no parent screens, not a detail
 * screen, no custom window color.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's screens and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {
    /**
     * Kept index-aligned with TITLES: the row at position i opens SCREENS[i], so adding or
     * reordering a screen means changing both arrays the same way.
     */
    private static final Class<?>[] SCREENS = {
            Audio185475.class, Gallery100965.class, Gallery100967.class, YouTubeActivity.class };
    private static final int[] TITLES = {
            R.string.Audio185475_activity_title, R.string.Gallery100965_activity_title,
            R.string.Gallery100967_activity_title, R.string.YouTube_activity_title };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the adapter built from TITLES, so it is a valid index into
                // SCREENS only while both arrays have the same length.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}

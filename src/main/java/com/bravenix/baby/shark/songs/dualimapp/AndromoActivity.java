/*
 * Subclasses answer the abstract questions, and onCreate, onPostCreate and onOptionsItemSelected
 * act on the answers in the framework's lifecycle order. onCreate sets the layout and then shows
 * or hides the bar. onPostCreate reads the bar's colours for onToolbarSwatchReady. Up either
 * returns to the opener or starts the first parent class that exists. ActivityHelper answers theme
 * and parent questions for a screen.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, the action bar with its title and Up, and tells
 * the ad networks about the screen's life.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called by onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens Up may go to; the first that exists is used.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen goes Up by returning to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * When true and the toolbar is enabled, the bar shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * When false, the bar is hidden and no title is set or colour reported.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so the action bar looked up next is the one this layout gives.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Creation, pause and destroy are each reported to FallbackAdManager after the framework's
        // own handling.
        FallbackAdManager.dispatchCreate(this);
    }

    /**
     * The screen's onCreate has run by now, so its views exist when it gets the bar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            TypedValue background = new TypedValue();
            // -1: the theme gives the bar no plain colour.
            int backgroundColor = -1;
            // With resolveRefs true, a colour reference resolves to its value. Only a plain colour
            // type is taken; a colour state list or drawable leaves -1.
            if (getTheme().resolveAttribute(R.attr.colorPrimary, background, true)
                    && background.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                backgroundColor = background.data;
            }
            // The text colour comes from the bar's themed context, so it matches the bar's own
            // theme rather than the screen's.
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColor(actionBar.getThemedContext()));
        }
    }

    /**
     * Called once the action bar is set up, with its background colour (-1 when it has none) and
     * its text colour.
     */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends the screen's onCreateOptionsMenu once it has inflated its items with inflater; hide
     * leaves the menu out.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hide) {
        // Activity's default reports true, so the result is usually !hide; false keeps the menu
        // from showing.
        return super.onCreateOptionsMenu(menu) && !hide;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen only finishes, which returns to whatever opened it.
            if (!isDetailActivity()) {
                Class<?> parent = findParentClass(getParentClassNamesArray());
                if (parent != null) {
                    Intent intent = new Intent(this, parent);
                    // CLEAR_TOP drops the screens above an existing parent instance. SINGLE_TOP
                    // hands it the intent instead of recreating it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            // The screen finishes in every case, even when no parent class is found.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FallbackAdManager.dispatchPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FallbackAdManager.dispatchDestroy(this);
    }

    /**
     * The first of the named classes that exists, or null.
     */
    static Class<?> findParentClass(String[] classNames) {
        // Null gives null, and an empty array falls through the loop to null.
        if (classNames == null) {
            return null;
        }
        for (String name : classNames) {
            try {
                // The first name that loads wins, so {"a.Missing", "a.Main"} returns a.Main.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    /**
     * What the screens ask about their theme and parent.
     */
    public static class ActivityHelper {
        /**
         * Whether the screen, drawn in the given theme family, can go Up: its theme must be of
         * that family ("material", the AppCompat themes, whose bar shows Up) and one of its
         * parent screens must exist other than itself.
         */
        public boolean canReachParent(AndromoActivity activity, String theme) {
            // A null theme gives false, since equals is called on the literal.
            if (!"material".equals(theme)) {
                return false;
            }
            // colorPrimary resolving is taken as the sign of an AppCompat theme.
            if (!activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true)) {
                return false;
            }
            Class<?> parent = findParentClass(activity.getParentClassNamesArray());
            // A screen listing itself as its parent gets no Up.
            return parent != null && parent != activity.getClass();
        }

        /**
         * The theme resource id of the screen (from the manifest), or else of the application.
         */
        public static int getThemeId(Context ctx) {
            if (ctx instanceof Activity) {
                try {
                    int theme = ctx.getPackageManager()
                            .getActivityInfo(new ComponentName(ctx, ctx.getClass()), 0).theme;
                    // 0 means the activity declares no theme of its own.
                    if (theme != 0) {
                        return theme;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: fall back to the application's theme
                }
            }
            // Non-activity contexts and undeclared activities both use the application's theme.
            return ctx.getApplicationInfo().theme;
        }
    }
}

/*
 * Checks navigation from the home list: each of the four entries opens its screen with the
 * matching title and an Up arrow. Up from such a screen starts HomeActivity with CLEAR_TOP and
 * finishes the screen, while a detail screen just finishes. findParentClass is checked to pick the
 * first class name that exists. Bound services are registered first so the screens that bind them
 * can start.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The launcher lists the screens; a tap opens each, titled, with Up going back home. */
    @Test
    public void homeOpensEachScreenAndUpReturnsHome() {
        // Created before any screen and kept in a local for the whole test, so the audio screen's
        // binds are answered.
        BoundServices services = new BoundServices(RuntimeEnvironment.getApplication());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Baby Shark Songs", home.getSupportActionBar().getTitle().toString());
        // Home has a title but no Up arrow.
        assertFalse(showsUp(home));

        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Titles and screens pair by index with the list's entries, in this order.
        String[] titles = { "Songs", "Pictures", "More Pictures", "Videos" };
        Class<?>[] screens = { Audio185475.class, Gallery100965.class, Gallery100967.class, YouTubeActivity.class };
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());

            // Each screen is built from the intent the tap produced, then drained before its
            // action bar is checked.
            AndromoActivity screen = (AndromoActivity) Robolectric
                    .buildActivity(screens[i].asSubclass(AndromoActivity.class), opened).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], screen.getSupportActionBar().getTitle().toString());
            assertTrue(showsUp(screen));

            ShadowActivity shadow = shadowOf(screen);
            shadow.clickMenuItem(android.R.id.home);
            Intent up = shadow.getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP brings home back without a second copy on the stack, and the screen
            // finishes itself.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }

    /** A detail screen's Up returns to the screen that opened it instead of starting home. */
    @Test
    public void detailScreenUpFinishesBack() {
        // Built with no intent extras, since only its Up behaviour is checked.
        Gallery100965_Content detail = Robolectric.buildActivity(Gallery100965_Content.class).setup().get();
        assertTrue(showsUp(detail));
        shadowOf(detail).clickMenuItem(android.R.id.home);
        // No activity is started, because Up only finishes the detail screen.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(detail.isFinishing());
    }

    /** Up goes to the first named class that exists; none gives no target. */
    @Test
    public void upTargetIsFirstExistingClass() {
        String home = HomeActivity.class.getName();
        // Names are tried in order: the name ending in Missing loads no class, so HomeActivity
        // wins over the Gallery100965 name after it.
        assertEquals(HomeActivity.class,
                AndromoActivity.findParentClass(new String[] { home + "Missing", home, Gallery100965.class.getName() }));
        // A name that loads nothing, or an empty array, gives null.
        assertNull(AndromoActivity.findParentClass(new String[] { "no.such.Screen" }));
        assertNull(AndromoActivity.findParentClass(new String[0]));
    }

    private static boolean showsUp(AndromoActivity activity) {
        ActionBar bar = activity.getSupportActionBar();
        // True when the action bar shows its Up arrow.
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }
}

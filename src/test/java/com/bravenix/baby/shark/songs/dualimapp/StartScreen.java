/*
 * Opens one activity of the app the way the launcher does, lets its background work settle, then
 * prints what it shows and saves a picture of its window. start picks the activity from the screen
 * system property or, when that is empty, takes the package's first launcher activity. It builds
 * the activity through Robolectric, then repeatedly runs queued services and drains the main
 * looper. printTexts walks the view tree for visible texts, and the decor view is drawn into a
 * bitmap that is written as a PNG.
 */
package com.bravenix.baby.shark.songs.dualimapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts one screen of the app under Robolectric, as a user opens it from the launcher, prints its
 * title and the texts it shows, and writes a PNG of its window to target/screens/.
 * Not part of the default test run: mvn -Pstart test [-Dscreen=ClassName].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty property means no screen was named; a name without a dot is taken as a class in
        // the app's package.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            // Takes the first activity that answers MAIN with LAUNCHER; get(0) throws when none
            // does.
            screen = found.get(0).activityInfo.name;
        } else if (!screen.contains(".")) {
            screen = app.getPackageName() + "." + screen;
        }
        // asSubclass makes a name that isn't an Activity fail at once with ClassCastException.
        Class<? extends Activity> type = Class.forName(screen).asSubclass(Activity.class);
        intent.setClassName(app, screen);
        BoundServices services = new BoundServices(app);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Services, loaders and image tasks finish on threads of their own: give them a moment.
        for (int round = 0; round < 10; round++) {
            runStartedServices(app);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + screen);
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, type.getSimpleName() + ".png");
        // A view that was never laid out has width or height 0, which createBitmap refuses; a
        // minimum of 1 pixel each way keeps it drawable.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value 100 has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    /** Robolectric starts no service by itself: run the ones the screen started. */
    private static void runStartedServices(Application app) throws Exception {
        Intent started;
        // getNextStartedService takes each intent off the queue, so the loop ends once the queue
        // is empty and each started service is built once per round.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component names no class to build, so it is skipped.
            if (started.getComponent() == null) {
                continue;
            }
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, started);
            // startCommand(0, 1) delivers the intent with no flags and start id 1 after create, as
            // the system would.
            controller.create().startCommand(0, 1);
        }
    }

    private static void printTexts(View view) {
        // A view that isn't VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("Text: " + text);
            }
        }
        // Recursing depth-first prints texts in the order the views appear in the tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

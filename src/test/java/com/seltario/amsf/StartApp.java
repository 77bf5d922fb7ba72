/*
 * Walks through the app one screen at a time. Robolectric does not launch what the app starts, so
 * each step takes the next started Intent from the shadow application, loads its class by name and
 * builds that activity or service itself. nextStartedActivity and idle alternate real sleeps with
 * runs of the main looper. This gives background threads time to post their results before the
 * next screen is taken or a screen is printed. show, visibleTexts and find walk the view tree
 * depth-first to print texts, save images and locate the drawer.
 */
package com.seltario.amsf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intentfilter.androidpermissions.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: the app as its user starts it, on Robolectric against the server stand-in. It taps the
 * launcher icon, grants the permissions the splash asks for, sets the services going, opens the
 * main screen, its drawer and About from it, and prints what each screen shows; PNGs go to
 * target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    static {
        // Starts the test server as the class loads, ahead of the test method.
        com.seltario.amsf.activities.TestServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Called again here to get the address to print.
        String server = com.seltario.amsf.activities.TestServer.start();
        System.out.println("Server stand-in at " + server);

        // The tap on the launcher icon.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher Intent names the first screen. Its class is loaded by name and taken
        // through setup, which runs create, start and resume.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(splash, "1-splash");

        // Gives the splash's delayed work 100 ms of looper time, after which the permission screen
        // is expected among the started activities.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent ask = nextStartedActivity();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // Reads the permissions that screen requested, so that exactly those are granted.
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        System.out.println("Splash asks for " + Arrays.toString(asked) + ": granted");
        shadowOf(app).grantPermissions(asked);
        int[] granted = new int[asked.length]; // PERMISSION_GRANTED is 0
        // The result callback is called directly, as the system would call it after the user
        // agrees.
        permissions.onRequestPermissionsResult(1, asked, granted);

        // The next screen is the main one. Services the app asked to start along the way are then
        // drained.
        Intent mainIntent = nextStartedActivity();
        // Robolectric does not run requested services, so each one is created and given one start
        // command with flags 0 and start id 1.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("Service started: " + service.getComponent().getShortClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
        }
        // Reports whether the database file, named from the build's database name plus .db, exists
        // at this point.
        System.out.println("Database: " + app.getDatabasePath(BuildConfig.PF_DBName + ".db") + (app.getDatabasePath(BuildConfig.PF_DBName + ".db").exists() ? " (copied)" : " (missing)"));

        Activity main = Robolectric.buildActivity(Class.forName(mainIntent.getComponent().getClassName()).asSubclass(Activity.class), mainIntent).setup().get();
        idle(main);

        // The first DrawerLayout anywhere under the window, found depth-first.
        DrawerLayout drawer = find(main.getWindow().getDecorView(), DrawerLayout.class);
        drawer.closeDrawer(GravityCompat.START, false); // the drawer opens by itself on the first launch
        idle(main);
        show(main, "2-main");
        // Passing false skips the animation, so the drawer state is final at once.
        drawer.openDrawer(GravityCompat.START, false);
        idle(main);
        // Drawer items are the children of the first RecyclerView in the drawer, so only rows laid
        // out at this moment are tapped.
        android.support.v7.widget.RecyclerView items = find(drawer, android.support.v7.widget.RecyclerView.class);
        for (int i = 0; i < items.getChildCount(); i++) // a tap on "About ... v 5.1" opens About and Credit
            for (TextView t : visibleTexts(items.getChildAt(i))) if (t.getText().toString().endsWith(" v 5.1")) items.getChildAt(i).performClick();
        idle(main);
        show(main, "3-main-drawer");

        for (int i = 0; i < items.getChildCount(); i++) // then a tap on About
            for (TextView t : visibleTexts(items.getChildAt(i))) if (t.getText().toString().equals(main.getString(R.string.DrawerAbout))) items.getChildAt(i).performClick();
        // About must arrive as an Intent with a component; nextStartedActivity prints and skips
        // any others.
        Intent aboutIntent = nextStartedActivity();
        Activity about = Robolectric.buildActivity(Class.forName(aboutIntent.getComponent().getClassName()).asSubclass(Activity.class), aboutIntent).setup().get();
        idle(about);
        show(about, "4-about");
    }

    /** The next screen the app starts (other intents, such as views of a web page, are printed). */
    private Intent nextStartedActivity() throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 s in all. The main looper is idled
        // each round so work posted from background threads gets to run.
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component, such as implicit views of a web page, are printed and
            // passed over.
            if (next != null && next.getComponent() != null) return next;
            if (next != null) System.out.println("Also started: " + next);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null on timeout; the caller then fails at its next use of the intent.
        return null;
    }

    private static void idle(Activity a) throws InterruptedException {
        // Ten rounds of 200 ms looper time plus 100 ms real sleep: 2 s of posted work and 1 s of
        // wall time for background threads.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    /** Prints the screen's title and the texts of its visible views, and saves it as a PNG. */
    private static void show(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getSimpleName() + " (" + name + ")");
        android.support.v7.app.ActionBar bar = a instanceof android.support.v7.app.AppCompatActivity ? ((android.support.v7.app.AppCompatActivity) a).getSupportActionBar() : null;
        System.out.println("Title: " + (bar != null ? bar.getTitle() : a.getTitle()));
        for (TextView t : visibleTexts(decor)) System.out.println("  " + t.getClass().getSimpleName() + ": " + t.getText());
        // Draws the decor view at its laid-out size into an ARGB bitmap. NATIVE graphics mode
        // makes this produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module folder.
        new java.io.File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/screens/" + name + ".png");
    }

    private static List<TextView> visibleTexts(View v) {
        List<TextView> texts = new ArrayList<>();
        // Drops a view and its whole subtree when it is not shown or has no area on screen, so
        // hidden views and off-screen rows are left out.
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return texts;
        // Only views with non-empty text are kept. Buttons and EditTexts count too, because they
        // extend TextView.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add((TextView) v);
        // Children are visited in child order, depth-first, so texts come out in view-tree order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) v).getChildAt(i)));
        return texts;
    }

    private static <T> T find(View v, Class<T> cls) {
        // Returns the first match in pre-order, the view itself before its children, or null when
        // none matches.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }
}

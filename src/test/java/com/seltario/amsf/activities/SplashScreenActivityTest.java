/*
 * Robolectric tests of the splash screen's start-up paths, with the test server started in a
 * static block before any app class loads. When every permission is granted, the splash copies the
 * shipped database over the old one, starts two services and opens MainActivity. When the
 * permissions library's screen is refused, it still opens main. When the termination flag is set,
 * it calls System.exit(0) before starting anything. waitFor covers the splash's worker thread by
 * sleeping and idling the main looper in turn.
 */
package com.seltario.amsf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.intentfilter.androidpermissions.PermissionsActivity;
import com.seltario.amsf.services.GCMKeepAliveService;
import com.seltario.amsf.services.SyncJobService;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.singleton.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * The application and a Core are used to read the database and the persistent info after the
     * splash has run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Core core = new Core();

    static {
        TestServer.start();
    }

    /** Waits for the splash's worker thread. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs 100 ms of main-looper time first, then polls up to 400 times at 25 ms (about 10 s).
        // It returns even if the condition never held, and leaves the failure to the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launchCopiesTheDatabaseStartsTheServicesAndOpensMain() throws Exception {
        // With all five permissions already granted, the splash goes straight on without starting
        // the permissions screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The Leftover table marks the old database; it must be gone after the copy.
        core.db().executeSQLNoReturn("create table Leftover (x)");
        DatabaseHelper.COPY_DATABASE_FROM_ASSET = true;

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(splash::isFinishing);
        // getNextStartedActivity removes the intent it returns, so each started activity is read
        // only once.
        Intent main = shadowOf(app).getNextStartedActivity();

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Services are read in the order they were started: the keep-alive service first, then the
        // sync job.
        assertEquals(GCMKeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SyncJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A fresh copy of the shipped database: the shipped tables, not what was there before.
        assertEquals(0, core.db().getOneField("select count(*) from sqlite_master where name = 'Leftover'"));
        assertEquals(1, core.db().getOneField("select count(*) from sqlite_master where name = 'Cabinet'"));
        assertEquals("Y", core.dp().getPersistentInfo("GLOBAL_PERMISSION_GRANTED", ""));
    }

    @Test
    public void refusedPermissionsStillLeadToMain() throws Exception {
        // No permissions are granted here, so the first activity the splash starts is the one that
        // asks for them.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        // The permissions activity is built from the splash's own intent, so the permissions it
        // requests are the ones the splash passed on.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);

        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Request code 1 with every result denied; the splash must still finish and open main.
        permissions.onRequestPermissionsResult(1, asked, denied);

        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Once SyncEngine has set the lock, the splash ends the process (System.exit(0)) before anything else runs. */
    @Test
    public void terminationLockEndsEveryLaterLaunchAtTheSplash() {
        // commit() writes the flag synchronously, so the splash already reads it during setup().
        app.getSharedPreferences("AMSF_PREF", 0).edit().putBoolean("IS_TERMINATED", true).commit();
        int[] exit = {-1};
        // The manager records the exit status and throws instead of letting the JVM exit;
        // checkPermission is left empty so every other check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { exit[0] = status; throw new SecurityException("exit"); }
        });
        try {
            // setup() ends in the refused exit, which surfaces as the RuntimeException caught
            // below.
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
        } catch (RuntimeException e) { // the exit, refused
        } finally {
            // Restored in finally so that later tests run without the exit hook.
            System.setSecurityManager(null);
        }
        // A second of looper time gives any delayed work the chance to start an activity or show a
        // dialog; the assertions below check that nothing did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, exit[0]);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(null, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }
}

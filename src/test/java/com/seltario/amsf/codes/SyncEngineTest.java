/*
 * Robolectric tests of SyncEngine against the test server, where each employee's phone is a
 * separate database file swapped in by phone(). A seeded database is built once per JVM into
 * FRESH; phone() copies it, or the employee's saved copy, into place and clears both preference
 * files. sync() runs one SyncEngine.execute() to its listener, optionally feeding a GPS fix while
 * it waits. The tests cover the request/approval round trip, missing location permission, lost or
 * refused fixes, file upload, termination, incremental sync keys, retention, and escalation
 * reminders. They treat a Cabinet whose UpdatedBy is still "N2S" as not yet sent.
 */
package com.seltario.amsf.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.seltario.amsf.BuildConfig;
import com.seltario.amsf.R;
import com.seltario.amsf.activities.ApprovalActivity;
import com.seltario.amsf.activities.ChildActivity;
import com.seltario.amsf.activities.MainActivityFixture;
import com.seltario.amsf.activities.TestServer;
import com.seltario.amsf.fragments.TimelineFragment;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.FileCabinet;
import com.seltario.bloomreeflib.HelpersTest;
import com.seltario.bloomreeflib.LibState;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.singleton.GPSTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sync engine against the server stand-in; each employee's phone is its own database file. */
@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
    static final String TOKEN = "123456"; // the seed's token digest is MD5("123456")
    /**
     * The fix fed to syncs that need a location; its latitude is what the server's Cabinets table
     * is checked for.
     */
    static final Location FIX = new Location(LocationManager.GPS_PROVIDER) {{ setLatitude(-6.29); setLongitude(106.79); }};
    final Application app = RuntimeEnvironment.getApplication();
    final Core core = new Core();
    /**
     * The employee code of the phone currently in place; request() and received() stamp rows with
     * it, and phone() saves its database under that code before switching.
     */
    String device;

    /** A shipped database after its seeding, made once for the test JVM (the seeding takes seconds). */
    static final File FRESH = new File(System.getProperty("java.io.tmpdir"), "amsf-seeded-" + ProcessHandle.current().pid() + ".db");

    /**
     * Runs before each test and is also called directly by ConfigTest; the expensive seeding
     * happens only when FRESH does not exist yet.
     */
    @Before
    public void freshPhone() throws Exception {
        TestServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>()); // no screen up
        // Drops the library singletons so that the next Core access reopens the database file.
        LibState.restart();
        if (!FRESH.exists()) {
            assertTrue(new DatabaseUpdater().executeDatabaseUpdate());
            // The seed counts confirm that the update ran to the end before the file is kept as
            // FRESH.
            assertEquals(514, core.db().getOneField("select count(*) from SA_Regencies"));
            assertEquals(34, core.db().getOneField("select count(*) from SA_Provinces"));
            // Restarting before the copy closes the open database, so the file copied is complete.
            LibState.restart();
            Files.copy(dbFile().toPath(), FRESH.toPath());
            FRESH.deleteOnExit();
        }
    }

    @Test
    public void requestsGoToTheSuperiorAndTheDecisionsComeBackToTheRequestList() throws Exception {
        phone("E006"); // Promotor, whose superior is E005
        // Two requests are made so that one can be approved and the other rejected.
        Cabinet approved = request("OFF 1 day"), rejected = request("OFF 2 days");
        sync(FIX);
        Cabinet sent = row(approved.CabinetID);
        assertEquals("E006", sent.UpdatedBy);
        // A positive SyncKey means the server has accepted the row.
        assertTrue(sent.SyncKey > 0);
        assertTrue(TestServer.query("Cabinets").contains("\"Latitude\":-6.29"));

        phone("E005");
        sync(null);
        Cabinet pending = row(approved.CabinetID);
        // On the superior's phone the request arrives as a received (R) PDGITM row that keeps the
        // requester as origin.
        assertEquals("PDGITM", pending.CabinetType);
        assertEquals("R", pending.SyncType);
        assertEquals("E006", pending.OriginOwnerID);
        assertEquals(app.getString(R.string.NotifNewMessage), shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0)).getContentText());
        decide(pending, R.id.btnApprove);   // each decision is sent by the screen's own sync
        decide(row(rejected.CabinetID), R.id.btnReject);

        phone("E006");
        sync(null);
        // These static fields are set before the fragment is added, so the list it builds shows
        // requests.
        TimelineFragment.SYNC_TYPE = "R"; // as MainActivity's Request item opens it
        TimelineFragment.CABINET_TYPE = "REQUES";
        TimelineFragment.TITLE = app.getString(R.string.DrawerRequest);
        ChildActivity list = Robolectric.buildActivity(ChildActivity.class).setup().get();
        list.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TimelineFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView today = list.findViewById(R.id.elvMain);
        // Both decisions come back under group 0, today's group.
        assertEquals(2, today.getExpandableListAdapter().getChildrenCount(0));
        for (int i = 1; i <= 2; i++) {
            Cabinet entry = (Cabinet) today.getExpandableListAdapter().getChild(0, i - 1);
            boolean isApproved = entry.CabinetID.equals(approved.CabinetID);
            assertEquals("E005", entry.OriginOwnerID);
            // Before it is opened, an approved entry reads P and a rejected one B; opening it
            // marks it Q or C.
            assertEquals(isApproved ? "P" : "B", entry.RecordStatus);
            // In the expanded list, flat position 0 is today's group header, so the children sit
            // at positions 1 and 2.
            today.performItemClick(null, i, 0);
            assertEquals(isApproved ? "Q" : "C", row(entry.CabinetID).RecordStatus); // seen by the requester
            // Each click starts ApprovalActivity; building it from that intent shows the decision
            // in the detail text.
            ApprovalActivity detail = Robolectric.buildActivity(ApprovalActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            assertTrue(((TextView) detail.findViewById(R.id.tvDetail)).getText().toString()
                    .contains(app.getString(R.string.Status) + ": " + app.getString(isApproved ? R.string.Approved : R.string.Rejected)));
        }
    }

    @Test
    public void aSyncWithoutTheLocationPermissionEndsAndTheNextOneSendsTheRows() throws Exception {
        phone("E006");
        Cabinet first = request("OFF 1 day");
        // With the flag at N, the sync ends without sending and the row stays at N2S.
        core.dp().addPersistentInfo("GLOBAL_PERMISSION_GRANTED", "N"); // as before the splash has run
        sync(null);
        assertEquals("N2S", row(first.CabinetID).UpdatedBy); // kept for a sync with the permission
        core.dp().addPersistentInfo("GLOBAL_PERMISSION_GRANTED", "Y");
        // The flag is Y but the OS permissions are denied; the sync still sends, with no fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sync(null);
        assertFalse("sent", row(first.CabinetID).UpdatedBy.equals("N2S"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Cabinet next = request("OFF 2 days");
        sync(FIX);
        assertFalse("sent", row(next.CabinetID).UpdatedBy.equals("N2S"));
    }

    @Test
    public void aSyncWhoseLocationWentToAScreenIsTakenUpByALaterOne() throws Exception {
        phone("E006");
        Cabinet first = request("OFF 1 day");
        new SyncEngine(app).execute(); // waits for a location
        java.lang.reflect.Field waits = SyncEngine.class.getDeclaredField("WAIT_FOR_LOCATION");
        waits.setAccessible(true);
        // Polls up to 250 times at 20 ms (5 s) until the engine flags that it is waiting for a
        // location.
        for (int i = 0; i < 250 && waits.getInt(null) == 0; i++) Thread.sleep(20);
        Thread.sleep(100); // its listener is set just after
        // Replacing the tracker's single listener means the fix below reaches this listener
        // instead of the waiting sync, so that sync never ends by itself.
        GPSTracker.getInstance().setOnLocationChangedListener((location, lines) -> { }); // a check-in screen asks meanwhile
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(FIX);
        shadowOf(Looper.getMainLooper()).idle();
        sync(null); // returns: a sync is running
        sync(null); // the third attempt sends without the location
        assertFalse("sent", row(first.CabinetID).UpdatedBy.equals("N2S"));
    }

    /** A sync the server refuses is not reported as ended: the wait dialog stays until its timeout reports the failure, and the row waits. */
    @Test
    public void aSyncTheServerRefusesIsReportedFailedWhenTheWaitDialogTimesOut() throws Exception {
        phone("E007");
        Cabinet unsent = request("OFF 1 day");
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", "999999"); // not the token the server holds
        // Starts the sync with the wait dialog, the way the main screen does.
        Robolectric.buildActivity(ChildActivity.class).setup().get().basicExecuteSyncModals(false); // as the main screen's Sinkronisasi
        Dialog wait = ShadowDialog.getLatestDialog();
        // Reflection reads the engine's running flag and the tracker's listener, so the test can
        // tell when the sync is waiting and when it has stopped.
        java.lang.reflect.Field running = SyncEngine.class.getDeclaredField("IN_PROCESS"), asked = GPSTracker.class.getDeclaredField("listener");
        running.setAccessible(true);
        asked.setAccessible(true);
        MainActivityFixture.idleUntil(() -> asked.get(GPSTracker.getInstance()) != null); // the sync waits for a location
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(FIX);
        // The sync has stopped, but its refusal has not closed the dialog and the row is still
        // unsent.
        MainActivityFixture.idleUntil(() -> !running.getBoolean(null)); // refused: {"success":0,"message":"1121|invalid token challenge"}
        assertTrue(wait.isShowing());
        assertEquals("N2S", row(unsent.CabinetID).UpdatedBy);
        // Five minutes of looper time fire the dialog's timeout, which closes it and shows
        // SyncFailed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // BasicActivity.WAIT_TIME
        assertFalse(wait.isShowing());
        assertEquals(app.getString(R.string.SyncFailed), ShadowToast.getTextOfLatestToast());
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", TOKEN);
        // With the right token restored, the same row goes out on the next sync.
        sync(FIX);
        assertFalse("sent", row(unsent.CabinetID).UpdatedBy.equals("N2S"));
    }

    /** The fix a sync waits for comes with the address of that fix, looked up off the main thread. */
    @Test
    @org.robolectric.annotation.Config(shadows = HelpersTest.Geocoding.class)
    public void trackerHandsEachFixItsOwnAddressLookedUpOffTheMainThread() throws Exception {
        // The geocoding shadow returns these two address parts; the listener receives them as a
        // single line.
        HelpersTest.Geocoding.address = HelpersTest.Geocoding.address("Jl. Sudirman 1", "Jakarta");
        List<Object> got = located(FIX);
        assertEquals(Arrays.asList("Jl. Sudirman 1 Jakarta"), got.get(1));
        // The listener runs on the main thread, while the address was looked up on some other
        // thread.
        assertTrue(got.get(2) == Looper.getMainLooper().getThread() && HelpersTest.Geocoding.thread != got.get(2));

        // With no address, the fix is still delivered, with an empty list of lines.
        HelpersTest.Geocoding.address = null; // offline, or nothing found there
        got = located(new Location(LocationManager.GPS_PROVIDER) {{ setLatitude(-7.25); setLongitude(112.75); }});
        assertEquals(-7.25, ((Location) got.get(0)).getLatitude(), 0);
        assertEquals(new ArrayList<String>(), got.get(1));
    }

    /** What GPSTracker's listener gets for one fix: the location, its address lines and the thread it is called on. */
    static List<Object> located(Location fix) throws Exception {
        final List<Object> got = new ArrayList<>();
        // Replaces any earlier listener; the listener records the location, the lines and its
        // calling thread.
        GPSTracker.getInstance().setOnLocationChangedListener((location, lines) -> got.addAll(Arrays.asList(location, lines, Thread.currentThread())));
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        MainActivityFixture.idleUntil(() -> !got.isEmpty());
        // Exactly three entries means the listener was called once for this fix.
        assertEquals(3, got.size());
        return got;
    }

    /**
     * Builds an HR OFF request that needs approval and inserts it as an unsent REQUES Cabinet
     * owned by the current device.
     */
    Cabinet request(String header) {
        Timeline body = new Timeline();
        body.TransactionType = "HR";
        body.TransactionSubType = "OFF";
        body.NeedApproval = 1;
        body.EventHeader = header;
        body.RecordStatus = "N";
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() == now; ) { } // a CabinetID's running number is unique only between milliseconds
        Cabinet request = new Cabinet("REQUES", device, "{\"EmployeeName\":\"PUTRI AYU LESTARI\"}", core.helper().json().toJson(body), device);
        core.db().insert(request);
        return request;
    }

    /** The approver's decision on the received item's screen, which syncs and closes. */
    void decide(Cabinet received, int button) throws Exception {
        // The screen reads the item from this static field, so it must be set before the activity
        // is built.
        ApprovalActivity.CABINET = received;
        ApprovalActivity screen = Robolectric.buildActivity(ApprovalActivity.class).setup().get();
        screen.findViewById(button).performClick();
        MainActivityFixture.idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // The screen's own sync has sent the decision before it closed.
        assertFalse("sent", row(received.CabinetID).UpdatedBy.equals("N2S"));
    }

    @Test
    public void queuedFileIsUploadedAndServed() throws Exception {
        phone("E006");
        File photo = new File(app.getFilesDir(), "in-photo.jpg");
        Files.write(photo.toPath(), "stamped photo".getBytes());
        // The server name is the day's yyyyMMdd followed by the file name.
        String name = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + photo.getName();
        // The URL path splits that prefix into year (characters 0 to 4), month (4 to 6) and day (6
        // to 8) folders.
        String path = BuildConfig.PF_IpAdress + "arm/binary_data/" + name.substring(0, 4) + "/" + name.substring(4, 6) + "/" + name.substring(6, 8) + "/" + name;
        FileCabinet queued = new FileCabinet(photo.getName(), photo.getAbsolutePath(), name, BuildConfig.PF_IpAdress + "arm/upload_to_server.php", path, "E006");
        core.db().insert(queued);
        sync(null);
        // Status S means the upload succeeded; orElse("") makes a missing row fail the comparison.
        assertEquals("S", core.db().getDataList("select * from FileCabinet where GUID = '" + queued.GUID + "'", FileCabinet.class).stream()
                .map(f -> ((FileCabinet) f).RecordStatus).findFirst().orElse(""));
        // The file is read back over HTTP from the server and compared byte for byte.
        try (java.io.InputStream served = new java.net.URL(path).openStream()) {
            assertEquals("stamped photo", new String(served.readAllBytes()));
        }
    }

    @Test
    public void terminationWipesThePhoneAndLocksTheApp() throws Exception {
        // The server holds E008 as terminated; one sync sets the lock flag, clears the employee
        // info and deletes the database file.
        phone("E008"); // terminated on the server
        sync(null);
        assertTrue(app.getSharedPreferences("AMSF_PREF", 0).getBoolean("IS_TERMINATED", false));
        assertEquals("", core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
        assertEquals("", core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""));
        assertFalse(dbFile().exists());
        // The alert needs a screen before it can show.
        Robolectric.buildActivity(Activity.class).setup(); // the alert waits for a screen; its OK would end the app
        assertEquals(app.getString(R.string.Terminated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void laterSyncAsksOnlyForRowsAboveItsMaxSyncKeys() throws Exception {
        phone("E006");
        // The first sync brings two stores with their sync keys.
        sync(null);
        assertEquals(2, core.db().getOneField("select count(*) from Store"));
        // The local rename survives the second sync, which asks only for keys above what is
        // already held, so the server does not resend store 1.
        core.db().executeSQLNoReturn("update Store set StoreName = 'KEPT' where ID = 1");
        sync(null);
        assertEquals(1, core.db().getOneField("select count(*) from Store where StoreName = 'KEPT'"));
    }

    @Test
    public void retentionDropsReceivedRowsOlderThanItsDaysAndKeepsUnsentOnes() throws Exception {
        phone("E006");
        request("OFF 0");
        // Sending the first request brings the retention setting (30 days) down with the reply.
        sync(FIX); // brings PRM_DATA_RETENTION_DAY (30)
        long now = System.currentTimeMillis() / 1000;
        // OLD is 31 days old and is dropped; NEW is 29 days old and is kept.
        received("OLD", now - 31 * 86400, 5);
        received("NEW", now - 29 * 86400, 6);
        for (int i = 1; i <= 10; i++) request("OFF " + i);
        // Eleven unsent requests exceed the ten a sync sends, so the newest one stays behind.
        Cabinet unsent = request("OFF 11"); // beyond the ten a sync sends
        // The unsent row is backdated past retention to show that unsent rows are not dropped by
        // age.
        core.db().executeSQLNoReturn("update Cabinet set EventDateLong = " + (now - 31 * 86400) + " where CabinetID = '" + unsent.CabinetID + "'");
        sync(FIX);
        assertEquals(0, core.db().getOneField("select count(*) from Cabinet where CabinetID = 'OLD'"));
        assertEquals(1, core.db().getOneField("select count(*) from Cabinet where CabinetID = 'NEW'"));
        assertEquals("N2S", row(unsent.CabinetID).UpdatedBy);
    }

    @Test
    public void pendingItemRemindsAndEscalatesWhenItsTimeComes() throws Exception {
        phone("E005");
        core.dp().addPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "N");
        long now = System.currentTimeMillis();
        // DUE becomes E and is queued to be sent (N2S); GRACE stays N.
        pending("DUE", now - 120 * 60000, now - 60 * 60000);   // escalation began an hour ago
        pending("GRACE", now - 20 * 60000, now - 10 * 60000);  // begins within 15 min of creation: pushed to the next 60-min step
        sync(null);
        assertEquals("E", row("DUE").RecordStatus);
        assertEquals("N2S", row("DUE").UpdatedBy);
        assertEquals("N", row("GRACE").RecordStatus);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.NotifPending), shadowOf(reminder).getContentText());
        // The chosen channel follows the settings: vibration is off because
        // SETTING_NOTIFICATION_VIBRATE is N.
        NotificationChannel chosen = notifications.getNotificationChannel(reminder.getChannelId()); // settings: sound and lights, no vibration
        assertTrue(chosen.getSound().toString().endsWith("/2131492864"));
        assertFalse(chosen.shouldVibrate());
        assertTrue(chosen.shouldShowLights());
    }

    void received(String id, long eventDateLong, long syncKey) {
        // A received INBOXS row marked as coming from the server, with the given age and sync key,
        // for the retention test.
        Cabinet c = new Cabinet("INBOXS", device, "{}", "{}", "E005");
        c.CabinetID = id;
        c.SyncType = "R";
        c.UpdatedBy = "SERVER";
        c.EventDateLong = eventDateLong;
        c.SyncKey = syncKey;
        core.db().insert(c);
    }

    void pending(String id, long createdAt, long escalationBeginAt) {
        Timeline body = new Timeline();
        // Reminders repeat every 60 minutes, and the item needs escalation.
        body.NotificationEvery = 60;
        body.NeedEscalation = 1;
        body.CreatedAt = Config.sdfLong.format(new java.util.Date(createdAt));
        body.EscalationBeginAt = Config.sdfLong.format(new java.util.Date(escalationBeginAt));
        Cabinet c = new Cabinet("PDGITM", device, "{}", core.helper().json().toJson(body), "E006");
        c.CabinetID = id;
        c.SyncType = "R";
        c.UpdatedBy = "SERVER";
        core.db().insert(c);
    }

    /** Puts this employee's phone database in place (a fresh one on first use) and signs the employee in. */
    public void phone(String code) throws Exception {
        Thread.sleep(200); // the datapool writes its rows on threads of its own
        LibState.restart();
        // Saves the outgoing phone's database under its code, so switching back to that employee
        // resumes with their rows.
        if (device != null) Files.copy(dbFile().toPath(), new File(app.getFilesDir(), device + ".db").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File saved = new File(app.getFilesDir(), code + ".db");
        // An employee's first use starts from FRESH.
        Files.copy((saved.exists() ? saved : FRESH).toPath(), dbFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Clearing both preference files keeps the previous employee's token, codes and
        // termination flag from carrying over.
        app.getSharedPreferences("com.seltario.bloomreeflib", 0).edit().clear().commit();
        app.getSharedPreferences("AMSF_PREF", 0).edit().clear().commit();
        device = code;
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", code);
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", TOKEN);
        core.dp().addPersistentInfo("GLOBAL_PERMISSION_GRANTED", "Y");
    }

    /** One SyncEngine.execute() to its end; a location, when given, is the fix the phone gets meanwhile. */
    static void sync(Location fix) throws Exception {
        // The listener sets the flag when the engine ends; the loop then waits up to 600 rounds of
        // 20 ms (12 s).
        final boolean[] finished = {false};
        SyncEngine engine = new SyncEngine(RuntimeEnvironment.getApplication());
        engine.syncListener = () -> finished[0] = true;
        engine.execute();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 600 && !finished[0]; i++) {
            Thread.sleep(20);
            // The fix is fed once, at round 10 (about 200 ms in), giving the engine time to ask
            // for a location first.
            if (fix != null && i == 10) shadowOf(locations).simulateLocation(fix);
            // Idling the main looper each round runs the engine's callbacks that are posted there.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("sync finished", finished[0]);
    }

    Cabinet row(String id) {
        // Asserts exactly one row for this CabinetID.
        List<Cabinet> rows = core.db().getDataList("select * from Cabinet where CabinetID = '" + id + "'", Cabinet.class);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    File dbFile() {
        // The file is the database path for "amsf" with ".db" appended.
        return new File(app.getDatabasePath("amsf").getPath() + ".db");
    }
}

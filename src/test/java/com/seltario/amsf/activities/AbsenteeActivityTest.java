/*
 * Robolectric tests of AbsenteeActivity's check-in and check-out screen. setUp signs in a
 * supervisor, enables the GPS provider and automatic time and zone, and adds store 1 at fixed
 * coordinates through SalesFixture. openAt builds the screen and keeps pushing one fixed location
 * until the running text moves past its finding-location message. The tests then press the photo,
 * absentee and location-info buttons. They check the INBOXS cabinet rows the screen writes, the
 * toast it shows, the Cabinet row the sync updates, and what TestServer then holds.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.SalesFixture.cabinets;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.EmployeeInStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AbsenteeActivityTest {
    /**
     * The shadowed location manager through which every fix is injected.
     */
    private LocationManager lm;

    @Before
    public void setUp() throws Exception {
        SalesFixture.signIn("E005", "Dewi Lestari", "Supervisor");
        Context app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS in the shadow so that simulated fixes are delivered to listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // AUTO_TIME and AUTO_TIME_ZONE are set to 1 (on). checkInIsRefusedWithManualTime sets
        // AUTO_TIME back to 0 to see the refusal.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        SalesFixture.store(1, "CELLULAR MAJU", -6.2925, 106.797, 100);
    }

    /** Four fixes, each answered after its address lookup, end a location run; then the geofence decides the photo button. */
    private AbsenteeActivity openAt(double lat, double lng) throws Exception {
        // setup runs the whole create-to-resume cycle, so the location run has started before any
        // fix is fed.
        AbsenteeActivity a = Robolectric.buildActivity(AbsenteeActivity.class).setup().get();
        TextView running = a.findViewById(R.id.tvRunningText);
        // A fix is pushed on every poll of idleUntil, however many the run needs. Polling stops
        // once the running text no longer equals FindingLocation.
        idleUntil(() -> { fix(lat, lng); return !running.getText().toString().equals(a.getString(R.string.FindingLocation)); });
        return a;
    }

    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        // Idles the main looper so the callbacks posted for this fix run before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void checkInInsideTheRadiusWithAPhotoIsSavedAndSent() throws Exception {
        AbsenteeActivity a = openAt(-6.2927, 106.7972); // about 30 m from the store
        Button photo = a.findViewById(R.id.btnTakePhoto);
        assertTrue(photo.isEnabled());

        photo.performClick();
        // The shadow records the capture Intent in place of a camera app. Its EXTRA_OUTPUT content
        // URI ends in the file name that baseTakePhoto chose.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The target file is found from the URI's last segment under the external Pictures folder,
        // which is baseTakePhoto's first choice of folder.
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Writes a small 64x48 JPEG where the camera would, giving the result handler a real
            // image to decode, rotate and stamp.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
        }
        // Delivers RESULT_OK to onActivityResult, which reworks the file at the stored path.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        a.findViewById(R.id.ivPhoto).performClick(); // the preview of the saved photo
        // The preview tap starts a screen whose Path extra must be the saved file's absolute path.
        assertEquals(file.getAbsolutePath(), shadowOf(a).getNextStartedActivity().getStringExtra("Path"));

        int before = cabinets("INBOXS").size();
        a.findViewById(R.id.btnAbsentee).performClick();
        List<Cabinet> rows = cabinets("INBOXS");
        assertEquals(before + 1, rows.size());
        Cabinet row = rows.get(rows.size() - 1);
        // The body must hold the EventType taken from the absentee button's tag. This shows the
        // row records the event that the button offered.
        assertTrue(row.Body, row.Body.contains("\"EventType\":\"" + a.findViewById(R.id.btnAbsentee).getTag() + "\""));
        // It must also name the store and reference a path under arm/binary_data/.
        assertTrue(row.Body, row.Body.contains("CELLULAR MAJU") && row.Body.contains("arm/binary_data/"));

        idleUntil(() -> { fix(-6.2927, 106.7972); return a.isFinishing(); }); // the sync (after its own fix) closes the screen
        // After the sync, the Cabinet row's UpdatedBy is the signed-in employee E005.
        assertEquals("E005", SalesFixture.core.db().getOneFieldString("select UpdatedBy from Cabinet where CabinetID = '" + row.CabinetID + "'"));
        // The server's Cabinets query must list the new row's id.
        assertTrue(TestServer.query("Cabinets").contains(row.CabinetID));
    }

    /** After an IN (earlier than now, as the last-event query asks) the button offers OUT, which saves an OT row that the sync sends. */
    @Test
    public void checkOutAfterCheckInIsSavedAndSent() throws Exception {
        // An IN is saved first and synced, which closes that screen.
        AbsenteeActivity in = openAt(-6.2927, 106.7972);
        in.findViewById(R.id.btnAbsentee).performClick();
        idleUntil(() -> { fix(-6.2927, 106.7972); return in.isFinishing(); });
        // Sleeping 1.1 s keeps the IN from sharing the second screen's time.
        Thread.sleep(1100);
        AbsenteeActivity a = openAt(-6.2927, 106.7972);
        Button out = a.findViewById(R.id.btnAbsentee);
        // The second screen reads that IN and offers OUT on an enabled button.
        assertTrue("OUT".equals(out.getText().toString()) && out.isEnabled());
        out.performClick();
        List<Cabinet> rows = cabinets("INBOXS");
        Cabinet row = rows.get(rows.size() - 1);
        // The newest INBOXS row carries EventType OT for the same store.
        assertTrue(row.Body, row.Body.contains("\"EventType\":\"OT\"") && row.Body.contains("CELLULAR MAJU"));
        idleUntil(() -> { fix(-6.2927, 106.7972); return a.isFinishing(); });
        assertTrue(TestServer.query("Cabinets").contains(row.CabinetID));
    }

    @Test
    public void locationInfoShowsTheDistanceToTheStore() throws Exception {
        AbsenteeActivity a = openAt(-6.2927, 106.7972);
        a.findViewById(R.id.btnLocationInfo).performClick();
        float[] d = new float[1];
        // distanceBetween writes metres into d[0]. Here that is roughly 31 m, and the dialog must
        // end with the calibration label followed by that value cut to an int, 31.
        Location.distanceBetween(-6.2927, 106.7972, -6.2925, 106.797, d);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvCurrentLocationInfo)).getText().toString();
        assertTrue(info, info.endsWith(a.getString(R.string.RadiustoCalibrated) + ": " + (int) d[0]));
    }

    @Test
    public void photoIsRefusedOutsideTheRadius() throws Exception {
        AbsenteeActivity a = openAt(-6.3020, 106.7970); // about 1 km away
        assertFalse(a.findViewById(R.id.btnTakePhoto).isEnabled());
    }

    @Test
    public void checkInIsRefusedWithManualTime() throws Exception {
        // Manual time is set before the screen opens, so the check at the button press sees it.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        AbsenteeActivity a = openAt(-6.2927, 106.7972);
        int before = cabinets("INBOXS").size();
        a.findViewById(R.id.btnAbsentee).performClick();
        // Runs posted work, such as a toast shown through a main-looper post, before the
        // assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No row is added, the NotAutomaticTimeAndZone toast is the latest one, and the screen
        // stays open.
        assertEquals(before, cabinets("INBOXS").size());
        assertEquals(a.getString(R.string.NotAutomaticTimeAndZone), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /** A Promotor is offered only the store of an assignment whose window holds today, and must take a photo before IN. */
    @Test
    public void promotorGetsOnlyTheStoreAssignedForToday() throws Exception {
        // Replaces the supervisor signed in by setUp, and adds a second store that only the ended
        // assignment points to.
        SalesFixture.signIn("E006", "Rudi Hartono", "Promotor");
        SalesFixture.store(2, "PONSEL JAYA", -6.2607, 106.8133, 150);
        // day is one day in milliseconds. Assignment 1 spans 30 days on either side of now;
        // assignment 2 ran from 30 days ago to yesterday.
        long day = 86400000L, now = System.currentTimeMillis();
        assign(1, now - 30 * day, now + 30 * day, 1);
        assign(2, now - 30 * day, now - day, 2); // ended yesterday, though the newer assignment
        // No fixes are fed, so the store choice rests on the assignments alone.
        AbsenteeActivity a = Robolectric.buildActivity(AbsenteeActivity.class).setup().get();
        SingleSpinnerSearch spn = a.findViewById(R.id.spnLocation);
        // The only store offered is CELLULAR MAJU, and the spinner is locked to it.
        assertEquals("CELLULAR MAJU", spn.getSelectedItems().get(0).getName());
        assertFalse(spn.isEnabled());
        // IN stays disabled while no photo has been taken.
        assertFalse(a.findViewById(R.id.btnAbsentee).isEnabled());
    }

    /**
     * Inserts an EmployeeInStore row for E006 with RecordStatus N and the given store, window and
     * sync key, the window built from epoch milliseconds.
     */
    private static void assign(int storeId, long from, long to, long syncKey) {
        EmployeeInStore eis = new EmployeeInStore();
        eis.EmployeeCode = "E006"; eis.StoreID = storeId; eis.FromDate = new Date(from); eis.ToDate = new Date(to);
        eis.RecordStatus = "N"; eis.SyncKey = syncKey;
        SalesFixture.core.db().insert(eis);
    }
}

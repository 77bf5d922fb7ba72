/*
 * Checks that calibrating a store saves the phone's current GPS fix and the typed radius on the
 * server. The test opens the main screen as a regional sales manager and waits for the first sync.
 * It opens the calibrate dialog from the store menu, picks a store, and feeds a simulated fix
 * until the dialog reports it. It then saves with a radius and reads store row 3 back from the
 * test server. The server lives for the whole JVM, so the row's earlier values are captured per
 * test instance and posted back afterwards.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.headerItem;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.pick;
import static com.seltario.amsf.activities.MainActivityFixture.post;
import static com.seltario.amsf.activities.MainActivityFixture.serverRow;
import static com.seltario.amsf.activities.MainActivityFixture.synced;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seltario.amsf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store menu, Calibrate store: the store gets the phone's current location and the radius typed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCalibrateStoreTest {
    static { TestServer.start(); }
    /**
     * A field initialiser runs when JUnit builds the instance, before the test method, so this
     * holds row 3 as it was before any calibration.
     */
    private final JsonObject before = serverRow("Stores", "ID", "3");

    /**
     * Without this reset, later tests would see the calibrated coordinates, because the server is
     * shared across the JVM; post throws an AssertionError unless the server answers success 1.
     */
    @After
    public void restoreTheSharedStandIn() throws Exception {
        post("calibratestore", "store_id=3&latitude=" + before.get("GPSLatitude") + "&longitude=" + before.get("GPSLongitude") + "&radius=" + before.get("Radius"));
    }

    @Test
    public void theStoreGetsTheCurrentLocationAndRadius() throws Exception {
        // Permissions and the enabled GPS provider are set before the screen opens, so they are
        // already in place when the dialog starts looking for a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity a = open("E002", "Regional Sales Manager");
        synced();
        headerItem(a, 10005); // Store menu
        // Opens the store menu, then the calibrate dialog, which becomes the latest dialog read on
        // the next line.
        dialog().findViewById(R.id.btnCalibrateStore).performClick();
        Dialog d = dialog();
        TextView running = d.findViewById(R.id.tvRunningText);
        // With no fix yet, the status line shows the FindingLocation text.
        assertEquals(a.getString(R.string.FindingLocation), running.getText().toString());
        pick(d.findViewById(R.id.spnSearchStoreSingle), "GADGET CENTER");
        assertFalse(d.findViewById(R.id.btnSave).isEnabled()); // a store is picked, but no location yet
        // The same fix is simulated on every poll, up to 800 rounds of 25 ms, until the status
        // text starts with the CurrentLocation prefix. Sending it once could arrive before the
        // dialog is listening.
        idleUntil(() -> {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(-6.9147);
            l.setLongitude(107.6098);
            // The fix is stamped with the current time, so it counts as fresh rather than stale.
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
            return running.getText().toString().startsWith(a.getString(R.string.CurrentLocation));
        });

        // Save enables only once a store is picked and a location has arrived.
        assertTrue(d.findViewById(R.id.btnSave).isEnabled());
        ((EditText) d.findViewById(R.id.etRadius)).setText("150");
        d.findViewById(R.id.btnSave).performClick();
        // The save reply comes back on a worker thread, so the test polls for the success toast
        // before reading the server.
        idleUntil(() -> a.getString(R.string.CalibrateStoreSuccess).equals(toast()));
        JsonObject store = serverRow("Stores", "ID", "3");
        // The coordinates come back as JSON numbers parsed to double, hence the 1e-9 tolerance
        // rather than exact equality.
        assertEquals(-6.9147, store.get("GPSLatitude").getAsDouble(), 1e-9);
        assertEquals(107.6098, store.get("GPSLongitude").getAsDouble(), 1e-9);
        assertEquals(150, store.get("Radius").getAsInt());
    }
}

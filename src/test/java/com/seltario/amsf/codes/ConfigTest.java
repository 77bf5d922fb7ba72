/*
 * Robolectric tests of Config's validity checks. Each test triggers a check directly, then builds
 * a plain Activity so the resulting alert has a screen to appear on, and compares the alert's
 * message with the string resource. The employee check runs on a phone prepared by SyncEngineTest;
 * the fake-GPS check reads the last known GPS fix.
 */
package com.seltario.amsf.codes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.seltario.amsf.R;
import com.seltario.amsf.models.db.Employee;
import com.seltario.bloomreeflib.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** The app's validity checks: each stops the app with its alert (OK ends it) once its condition holds. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appIsValidUntilTheEmployeesTerminateDate() throws Exception {
        // Reuses SyncEngineTest's set-up: a fresh copy of the seeded database, with E006 signed
        // in.
        SyncEngineTest phones = new SyncEngineTest();
        phones.freshPhone();
        phones.phone("E006");
        Employee me = new Employee();
        me.EmployeeCode = "E006";
        // The terminate date is tomorrow (now plus 86400000 ms, or 24 hours), so the check finds
        // the app still valid and shows no alert.
        me.TerminateDate = Config.sdfDate.format(new Date(System.currentTimeMillis() + 86400000L));
        new Core().db().insert(me);
        Config.checkAppValidity();
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A terminate date of today already ends validity, so the Terminated alert appears.
        me.TerminateDate = Config.sdfDate.format(new Date());
        new Core().db().insert(me);
        Config.checkAppValidity();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Terminated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aFixFromAMockProviderStopsTheApp() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The mock flag on the last known GPS fix is what the check reacts to.
        fix.setMock(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Config.checkFakeGPS(); // as the splash does, before the main screen comes up
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.FakeGPSDetected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}

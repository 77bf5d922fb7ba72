/*
 * Tests the HR request form. setUp signs in a promotor and inserts the single OFF master row the
 * form checks against, with MaxDay 2 and NeedApproval 1. day formats dates relative to today with
 * Config.sdfDate. One test goes from the attendance screen's HR menu through save and sync. The
 * other checks that refused requests leave the REQUES count unchanged and the form open.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.SalesFixture.cabinets;
import static com.seltario.amsf.activities.SalesFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.TransactionMaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HRActivityTest {

    @Before
    public void setUp() throws Exception {
        SalesFixture.signIn("E006", "Rudi Hartono", "Promotor");
        // A read first, so the database is open before the insert.
        core.db().getDataList("select * from TransactionMaster", TransactionMaster.class);
        TransactionMaster off = new TransactionMaster();
        off.TransactionType = "HR"; off.TransactionSubType = "OFF"; off.TransactionItem = "OFF";
        off.Description = "Day off"; off.MaxDay = 2; off.NeedApproval = 1; off.NotificationEvery = 60; off.RecordStatus = "N";
        core.db().insert(off);
    }

    private static String day(int offset) {
        // Adds offset whole days in milliseconds to now; the L suffix keeps the product in long.
        // day(0) is today and day(-1) yesterday.
        return Config.sdfDate.format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /** The attendance screen's HR menu opens the form, which saves a REQUES row that the sync sends. */
    @Test
    public void dayOffRequestFromTheHrMenuIsSavedAndSent() throws Exception {
        AbsenteeActivity absentee = Robolectric.buildActivity(AbsenteeActivity.class).setup().get();
        absentee.findViewById(R.id.btnHRMenu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOff).performClick();
        // Lets work posted up to a second ahead run, so the HR screen has been started before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(absentee).getNextStartedActivity();
        assertEquals(HRActivity.class.getName(), next.getComponent().getClassName());
        // The menu passes the subtype through a static field; the second test sets the same field
        // by hand.
        assertEquals("OFF", HRActivity.TRANSACTION_SUBTYPE);

        HRActivity hr = Robolectric.buildActivity(HRActivity.class, next).setup().get();
        ((EditText) hr.findViewById(R.id.etFromDate)).setText(day(1));
        ((EditText) hr.findViewById(R.id.etToDate)).setText(day(2));
        // Counts rows first, so only this save's row is checked.
        int before = cabinets("REQUES").size();
        hr.findViewById(R.id.btnSave).performClick();

        List<Cabinet> rows = cabinets("REQUES");
        assertEquals(before + 1, rows.size());
        Cabinet row = rows.get(rows.size() - 1);
        Timeline tl = core.helper().json().fromJson(row.Body, Timeline.class);
        assertEquals("OFF", tl.TransactionSubType);
        assertEquals(day(1), tl.FromDate);
        // From day(1) to day(2) counts both ends, giving 2, which equals MaxDay.
        assertEquals(2, tl.NumOfDay);
        assertEquals(1, tl.NeedApproval);

        // The sync closes the form. After that, UpdatedBy holds the employee code and the server
        // holds the CabinetID.
        idleUntil(hr::isFinishing);
        assertEquals("E006", core.db().getOneFieldString("select UpdatedBy from Cabinet where CabinetID = '" + row.CabinetID + "'"));
        assertTrue(TestServer.query("Cabinets").contains(row.CabinetID));
    }

    /** The day count is inclusive and held to the master's MaxDay; OFF allows no back-dating. */
    @Test
    public void requestOverItsDayLimitOrBackDatedIsRefused() {
        // Sets the statics directly instead of going through the menu.
        HRActivity.TITLE = "Libur";
        HRActivity.TRANSACTION_SUBTYPE = "OFF";
        HRActivity hr = Robolectric.buildActivity(HRActivity.class).setup().get();
        int before = cabinets("REQUES").size();
        // The first range, day(1) to day(3), is 3 inclusive days, over MaxDay 2; the second starts
        // yesterday, which OFF refuses.
        String[][] ranges = {{day(1), day(3)}, {day(-1), day(0)}};
        for (String[] r : ranges) {
            ((EditText) hr.findViewById(R.id.etFromDate)).setText(r[0]);
            ((EditText) hr.findViewById(R.id.etToDate)).setText(r[1]);
            hr.findViewById(R.id.btnSave).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Neither save added a row and the form did not close.
        assertEquals(before, cabinets("REQUES").size());
        assertTrue(!hr.isFinishing());
    }
}

/*
 * Checks the gates of the floating action menu. Each test opens the screen as a role and taps a
 * sub-button by its index through fab. It then checks either a refusal toast with no activity
 * started, or the dialog or activity that follows. open resets the library state each time, so a
 * second open in the same test starts from that role alone.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.fab;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.seltario.amsf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FAB menu's gates: registration first, Absentee closed to frontliners, Request closed to frontliners and promotors. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFabTest {
    static { TestServer.start(); }

    @Test
    public void anUnregisteredPhoneIsAskedToRegisterFirst() throws Exception {
        // A null code stores no employee, so the phone counts as unregistered.
        MainActivity a = open(null, null);
        // Index 2 is Sales; an unregistered phone gets the RegisterFirst toast instead.
        fab(a, 2);
        assertEquals(a.getString(R.string.RegisterFirst), toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void absenteeIsRefusedToFrontlinersAndOpensForOthers() throws Exception {
        // E007 is a frontliner, refused Absentee with a NotAuthorize toast.
        MainActivity a = open("E007", "Frontliner");
        fab(a, 1);
        assertEquals(a.getString(R.string.NotAuthorize), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The same button opens AbsenteeActivity for a promotor.
        a = open("E006", "Promotor");
        fab(a, 1);
        assertEquals(AbsenteeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestIsRefusedToPromotorsAndOpensThePosmMenuForOthers() throws Exception {
        MainActivity a = open("E006", "Promotor");
        // Index 4 is Request, refused to a promotor.
        fab(a, 4);
        assertEquals(a.getString(R.string.NotAuthorize), toast());

        a = open("E005", "Supervisor");
        fab(a, 4);
        View posm = dialog().findViewById(R.id.btnPOSM);
        assertEquals(View.VISIBLE, posm.getVisibility());
        posm.performClick();
        // The POSM button stores item type "2" before starting POSMBrandingActivity.
        assertEquals("2", core.dp().getPersistentInfo("GLOBAL_ITEM_TYPE", ""));
        assertEquals(POSMBrandingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void salesMenuOpensStockWithKgConfirmationHidden() throws Exception {
        MainActivity a = open("E006", "Promotor");
        fab(a, 2);
        // For a promotor, the sales menu hides the KG confirmation button.
        assertEquals(View.GONE, dialog().findViewById(R.id.btnConfirmKG).getVisibility());
        dialog().findViewById(R.id.btnStock).performClick();
        // The Stock button sets the static APP_TYPE to 2. Its start is read from the application's
        // shadow rather than the activity's.
        assertEquals(2, AddNewSalesActivity.APP_TYPE);
        assertEquals(AddNewSalesActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests the approval screen against rows stored as if a sync had delivered them. received builds a
 * Cabinet with a JSON body for its type and inserts it. open hands the row to ApprovalActivity
 * through the static CABINET field, and row reads the stored status back after a button tap. The
 * first test walks from the inbox detail list into the screen. A table-driven test checks, for
 * each job description, cabinet type and status, which buttons show and which status a tap leaves.
 * The last test closes a request only once a new photo is added. The static block starts
 * TestServer before any test runs.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.POSMBrandingActivityTest.pendingAt;
import static com.seltario.amsf.activities.POSMBrandingActivityTest.slides;
import static com.seltario.amsf.activities.POSMBrandingActivityTest.takePhoto;
import static com.seltario.amsf.activities.SalesFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.seltario.amsf.BuildConfig;
import com.seltario.amsf.R;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.utils.PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Received items: the sender's list, approve / reject / change price by type, status and role, and closing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApprovalActivityTest {
    static { TestServer.start(); }

    /**
     * Built on the build's server address; the closing test checks that the preview intent carries
     * exactly this string and that the closed body still names its file.
     */
    private static final String PHOTO = BuildConfig.PF_IpAdress + "arm/binary_data/2026/12/17/20261217E005-1.jpg";

    /** A row as the sync leaves it on the phone: received (R) from the requester E005. */
    private static Cabinet received(String type, String status) {
        // The photo list is JSON text placed inside another JSON string value, so each quote is
        // escaped twice: once for Java and once so it stays escaped inside PhotoURL.
        return received(type, status, "[{\\\"Photo\\\":\\\"" + PHOTO + "\\\",\\\"Description\\\":\\\"Photo-1\\\"}]");
    }

    private static Cabinet received(String type, String status, String photoURL) {
        // PDGITM gets an HR OFF body with no item, price or photo; every other type gets a POSM
        // body with item, count, unit, price and PhotoURL. The status goes into the body's
        // RecordStatus and, further down, into the row's own RecordStatus.
        String body = type.equals("PDGITM")
                ? "{\"TransactionType\":\"HR\",\"TransactionSubType\":\"OFF\",\"NeedApproval\":1,\"EventHeader\":\"OFF 1 day\",\"RecordStatus\":\"" + status + "\"}"
                : "{\"TransactionType\":\"POSMBRND\",\"TransactionSubType\":\"NEWPOSM\",\"NeedApproval\":1,\"ItemCode\":\"PSM01\",\"ItemCount\":3,\"UnitID\":100,"
                + "\"TotalPrice\":1500000.0,\"EventHeader\":\"POSM CELLULAR MAJU\",\"EventDate\":\"2026-12-17 10:00:00\",\"RecordStatus\":\"" + status + "\","
                + "\"PhotoURL\":\"" + photoURL + "\"}";
        // The owner argument is read from GLOBAL_EMPLOYEE_CODE, so signIn must run before any row
        // is built.
        Cabinet c = new Cabinet(type, core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""), "{\"EmployeeName\":\"Dedi Kurniawan\"}", body, "E005");
        c.SyncType = "R";
        c.RecordStatus = status;
        c.OriginOwnerID = "E005";
        c.UpdatedBy = "SERVER";
        core.db().getDataList("select * from Cabinet", Cabinet.class); // insert does not open the database itself
        core.db().insert(c);
        return c;
    }

    /**
     * CABINET is static and is read while the activity is set up, so it must be assigned before
     * build; idling the main looper lets posted work finish before the test asserts.
     */
    private static ApprovalActivity open(Cabinet c) {
        ApprovalActivity.CABINET = c;
        ApprovalActivity a = Robolectric.buildActivity(ApprovalActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Reads the row again by id, so asserts see what a button wrote; get(0) throws if the row is
     * no longer there.
     */
    private static Cabinet row(String id) {
        return core.db().<Cabinet>getDataList("select * from Cabinet where CabinetID = '" + id + "'", Cabinet.class).get(0);
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(ApprovalActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void senderItemOpenedFromTheInboxIsReadThenApprovedByTheAsmAndGoesToTheRsm() throws Exception {
        SalesFixture.signIn("E003", "Agus Dwi Prasetyo", "Area Sales Manager");
        Cabinet c = received("PDGPBD", "N");
        InboxDetailActivity.TITLE = "Dedi Kurniawan";
        InboxDetailActivity.SUB_TITLE = "POSM";
        InboxDetailActivity.CABINET_TYPE = "PDGPBD";
        InboxDetailActivity.ORIGIN_OWNER_ID = "E005";
        ActivityController<InboxDetailActivity> inboxScreen = Robolectric.buildActivity(InboxDetailActivity.class).setup();
        InboxDetailActivity inbox = inboxScreen.recreate().get(); // a turn of the phone keeps the one list of that sender
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, inbox.getSupportFragmentManager().getFragments().size());
        assertEquals("POSM", inbox.getSupportActionBar().getSubtitle());
        ExpandableListView list = inbox.findViewById(R.id.elvMain);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // Flat position 1 is the first child of group 0 while that group is expanded; group 0's
        // header sits at 0.
        list.performItemClick(null, 1, 0);
        assertEquals("R", row(c.CabinetID).RecordStatus);
        Intent next = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ApprovalActivity.class.getName(), next.getComponent().getClassName());

        // Built from the intent the inbox started, so the screen gets exactly what the inbox
        // passed on.
        ApprovalActivity a = Robolectric.buildActivity(ApprovalActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.TitleApproval), a.getSupportActionBar().getTitle());
        assertTrue(((TextView) a.findViewById(R.id.tvDetail)).getText().toString().contains("POSM CELLULAR MAJU"));
        assertEquals(1, slides(a));
        a.findViewById(R.id.btnApprove).performClick();
        Cabinet approved = row(c.CabinetID);
        assertEquals("Z", approved.RecordStatus); // the ASM's approval still needs the RSM
        assertTrue(approved.Body.contains("\"ASMID\":\"E003\""));
        idleUntil(() -> pendingAt("E002", c.CabinetID));
        idleUntil(a::isFinishing);
    }

    /**
     * Each case inserts its own row, so the cases share no state. For example, an RSM on PDGPBD at
     * V sees both buttons, and approve leaves T while change price leaves W; at Z the same RSM
     * sees no change price, and approve leaves A.
     */
    @Test
    public void decisionsFollowTypeStatusAndRole() throws Exception {
        // job, type, status, button -> shown (approve, change price), resulting status
        Object[][] cases = {
                {"Regional Sales Manager", "PDGPBD", "Z", R.id.btnApprove, true, false, "A"},
                {"Regional Sales Manager", "PDGPBD", "V", R.id.btnApprove, true, true, "T"},
                {"Regional Sales Manager", "PDGPBD", "V", R.id.btnChangePrice, true, true, "W"},
                {"Nasional Sales Division Head", "PDGPBD", "U", R.id.btnApprove, true, false, "T"},
                {"Area Sales Manager", "PDGPBD", "V", R.id.btnApprove, true, true, "P"},
                {"Supervisor", "PDGITM", "N", R.id.btnReject, true, false, "B"},
                {"Supervisor", "PDGPBD", "A", R.id.btnOk, false, false, "A"},
                {"Supervisor", "PSMBRD", "N", R.id.btnOk, false, false, "N"},
        };
        // Signed in with an empty job; each case writes its own job into GLOBAL_EMPLOYEE_JOB_DESC.
        SalesFixture.signIn("E002", "Siti Rahayu", "");
        for (Object[] k : cases) {
            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", (String) k[0]);
            Cabinet c = received((String) k[1], (String) k[2]);
            ApprovalActivity a = open(c);
            // The whole case is the assert message, so a failure names the row of the table.
            String which = java.util.Arrays.toString(k);
            assertEquals(which, k[4], shown(a, R.id.btnApprove));
            assertEquals(which, k[5], shown(a, R.id.btnChangePrice));
            // Column 3 holds the button id, boxed as Integer in the Object table.
            a.findViewById((Integer) k[3]).performClick();
            assertEquals(which, k[6], row(c.CabinetID).RecordStatus);
            // Each screen must finish before the next case opens its own.
            idleUntil(a::isFinishing);
        }
    }

    @Test
    public void requestAwaitingClosureIsClosedOnlyWithAClosingPhoto() throws Exception {
        SalesFixture.signIn("E005", "Dedi Kurniawan", "Supervisor");
        closeWithAPhoto(received("PSMBRD", "8"));
        closeWithAPhoto(received("PSMBRD", "8", PHOTO)); // a photo kept as one address, not a list
    }

    /**
     * Close is shown but disabled until a new photo exists. Tapping the loaded slide must preview
     * PHOTO whichever form the body used. Taking a photo adds a second slide and enables close.
     * Closing writes X, keeps the old file in the body and adds a Penutupan-1 entry.
     */
    private void closeWithAPhoto(Cabinet c) throws Exception {
        ApprovalActivity a = open(c);
        assertTrue(shown(a, R.id.btnClose));
        assertFalse(a.findViewById(R.id.btnClose).isEnabled());

        // a tap on the loaded photo previews it
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.slider)).getChildAt(0)).getChildAt(0).performClick();
        // Path must equal PHOTO itself, so the list form and the plain-address form resolve to the
        // same address.
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(PHOTO, preview.getStringExtra("Path"));

        takePhoto(a, R.id.btnTakePhoto);
        assertEquals(2, slides(a));
        assertTrue(a.findViewById(R.id.btnClose).isEnabled());
        a.findViewById(R.id.btnClose).performClick();
        Cabinet closed = row(c.CabinetID);
        assertEquals("X", closed.RecordStatus);
        assertTrue(closed.Body, closed.Body.contains("20261217E005-1.jpg") && closed.Body.contains("Penutupan-1"));
        idleUntil(a::isFinishing);
    }
}

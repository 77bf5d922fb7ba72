/*
 * Robolectric tests that drive the POSM/branding request screen as a signed-in supervisor, talking
 * to the test server that the static block starts before any app class loads. Before each test,
 * openAsSupervisor sets the employee, the global item type and the screen's static TITLE, then
 * builds a fresh activity. The helpers do four things: open the item dialog and tap a grid cell,
 * answer the camera intent by writing a JPEG into the file the screen offered, count the slider's
 * pages, and read the local PSMBRD rows or the server's Cabinets table. The tests cover the grid's
 * contents, a full save that reaches the approver, and the refusals when a part is missing or the
 * count overflows.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static com.seltario.amsf.activities.SalesFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.models.db.Cabinet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** POSM / branding request: the item grid from the server, the photo slider, the saved and sent PSMBRD row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class POSMBrandingActivityTest {
    static { TestServer.start(); }

    /**
     * The screen under test, rebuilt before each test so no state carries over between tests.
     */
    private POSMBrandingActivity a;

    /**
     * The role, item type and TITLE are all set before buildActivity, so that setup() already sees
     * them when the screen starts (for example, the store spinner that a supervisor gets).
     */
    @Before
    public void openAsSupervisor() throws Exception {
        SalesFixture.signIn("E005", "Dedi Kurniawan", "Supervisor");
        // This is the item type that the dialog's grid filters by; the grid test expects two items
        // of it in unit 100.
        core.dp().addPersistentInfo("GLOBAL_ITEM_TYPE", "2");
        POSMBrandingActivity.TITLE = "POSM";
        a = Robolectric.buildActivity(POSMBrandingActivity.class).setup().get();
    }

    /** Taps a cell's picture in the item dialog (the grid as the server filled it). */
    private void chooseItem(int position) throws Exception {
        // The dialog's grid adapter is filled from the server reply, so its cells can only be read
        // after the idleUntil below.
        a.findViewById(R.id.btnSelect).performClick();
        GridView grid = dialog().findViewById(R.id.gvList);
        idleUntil(() -> grid.getAdapter() != null);
        // getView with a null convertView builds a new cell for that position, and clicking its
        // picture runs the same listener a real tap would.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.ivPicture).performClick();
    }

    /** The camera returns a picture into the file the screen offered. */
    static void takePhoto(Activity a, int id) throws Exception {
        // The click starts the camera for result; the test then plays the camera's part instead of
        // launching one.
        a.findViewById(id).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri offered = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG (320x240, quality 80) is written into the app's Pictures folder under the
        // offered Uri's last path segment, so the screen finds it under the name it chose.
        FileOutputStream out = new FileOutputStream(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), offered.getLastPathSegment()));
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        // The result carries null data, so the screen can only find the photo through the file it
        // offered.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // Idling the main looper lets the screen handle the result and add the slide before the
        // caller counts slides.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int slides(Activity a) {
        // The slider view's first child is the ViewPager, and its adapter count is the number of
        // photos taken so far.
        return ((ViewPager) ((ViewGroup) a.findViewById(R.id.slider)).getChildAt(0)).getAdapter().getCount();
    }

    private List<Cabinet> requests() {
        return core.db().getDataList("select * from Cabinet where CabinetType = 'PSMBRD'", Cabinet.class);
    }

    /** The server holds the request as a pending item of that approver. */
    static boolean pendingAt(String owner, String cabinetId) {
        // Parses the server's Cabinets table as a JSON array and looks for an entry with this
        // CabinetID, this OwnerID and type PDGPBD; returns false when there is none.
        for (com.google.gson.JsonElement x : com.google.gson.JsonParser.parseString(TestServer.query("Cabinets")).getAsJsonArray()) {
            com.google.gson.JsonObject c = x.getAsJsonObject();
            if (c.get("CabinetID").getAsString().equals(cabinetId) && c.get("OwnerID").getAsString().equals(owner)
                    && c.get("CabinetType").getAsString().equals("PDGPBD")) return true;
        }
        return false;
    }

    @Test
    public void gridShowsTheUnitsItemsOfTheTypeWithTheirAllocation() throws Exception {
        assertEquals(View.VISIBLE, a.findViewById(R.id.spnSearchStoreSingle).getVisibility()); // a manager role picks the store
        a.findViewById(R.id.btnSelect).performClick();
        GridView grid = dialog().findViewById(R.id.gvList);
        idleUntil(() -> grid.getAdapter() != null);
        // Only the items of the signed-in unit (100) of this type are listed.
        assertEquals(2, grid.getAdapter().getCount()); // POSM items of unit 100 only
        View cell = grid.getAdapter().getView(0, null, grid);
        // A grid cell shows the allocation in parentheses after the description (25 here); once
        // the item is picked, the screen's own field shows the description without it.
        assertEquals("DUMMY PHONE, size: 6 inch (25)", ((TextView) cell.findViewById(R.id.tvDesc)).getText().toString());
        cell.findViewById(R.id.ivPicture).performClick();
        assertFalse(dialog().isShowing());
        assertEquals("DUMMY PHONE, size: 6 inch", ((TextView) a.findViewById(R.id.tvItemDescription)).getText().toString());
    }

    @Test
    public void requestWithItemCountAndPhotoIsSavedAndSentToTheApprover() throws Exception {
        // Position 1 is the second cell; the saved body then carries its code, PSM02.
        chooseItem(1);
        ((EditText) a.findViewById(R.id.etItemCount)).setText("20");
        takePhoto(a, R.id.btnTakePhoto);
        assertEquals(1, slides(a));
        // The save writes the PSMBRD row at once, so requests() can read it straight after the
        // click.
        a.findViewById(R.id.btnSave).performClick();

        Cabinet row = requests().get(0);
        assertTrue(row.Body, row.Body.contains("\"ItemCode\":\"PSM02\""));
        assertTrue(row.Body, row.Body.contains("\"TransactionSubType\":\"NEWPOSM\""));
        assertTrue(row.Body, row.Body.contains("Photo-1"));
        // the sync hands it on: the ASM above the supervisor gets it as a pending item
        idleUntil(() -> pendingAt("E003", row.CabinetID));
        // The screen finishes only after the row has been sent.
        idleUntil(a::isFinishing);
    }

    @Test
    public void saveIsRefusedWhileAPartIsMissing() throws Exception {
        // With nothing filled in, the toast lists each missing part in order (item, count, photo),
        // each followed by a newline.
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.NoItemSelected) + "\n" + a.getString(R.string.ItemCountBlank) + "\n"
                + a.getString(R.string.NoPhoto) + "\n", toast());
        chooseItem(0);
        ((EditText) a.findViewById(R.id.etItemCount)).setText("1");
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the item and the count are given, only the photo message remains.
        assertEquals(a.getString(R.string.NoPhoto) + "\n", toast());
        // None of the refused saves wrote a row.
        assertEquals(0, requests().size());

        // a count past what a number holds is not saved, and says so; the corrected count is saved once with its photo
        chooseItem(1); // the price tags, whose allocation the other tests do not read
        takePhoto(a, R.id.btnTakePhoto);
        ((EditText) a.findViewById(R.id.etItemCount)).setText("99999999999");
        a.findViewById(R.id.btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 99999999999 is larger than an int can hold (max 2147483647), so the save fails with
        // ProcessFailed and the screen stays open.
        assertEquals(a.getString(R.string.ProcessFailed), toast());
        assertFalse(a.isFinishing());
        ((EditText) a.findViewById(R.id.etItemCount)).setText(" 2 ");
        // The count " 2 " has surrounding spaces, yet it is saved as ItemCount 2.
        a.findViewById(R.id.btnSave).performClick();
        String body = requests().get(0).Body;
        // The first and last index of "Photo-1" are equal, so the photo appears exactly once; the
        // failed save before did not add it a second time.
        assertEquals(body, body.indexOf("Photo-1"), body.lastIndexOf("Photo-1"));
        assertTrue(body, body.contains("\"ItemCount\":2"));
        idleUntil(a::isFinishing);
    }
}

package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.SalesFixture.cabinets;
import static com.seltario.amsf.activities.SalesFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.Salesline;
import com.seltario.amsf.models.db.Cabinet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddNewSalesActivityTest {
    private AddNewSalesActivity screen;
    private ActivityController<AddNewSalesActivity> controller;

    @Before
    public void setUp() throws Exception {
        SalesFixture.signIn("E006", "Rudi Hartono", "Promotor");
    }

    private AddNewSalesActivity open(int appType) {
        AddNewSalesActivity.APP_TYPE = appType;
        controller = Robolectric.buildActivity(AddNewSalesActivity.class).setup();
        return screen = controller.get();
    }

    private int rows() {
        ListView list = screen.findViewById(R.id.elvMain);
        return list.getAdapter() == null ? 1 : list.getAdapter().getCount();
    }

    private CharSequence sn() {
        return ((TextView) screen.findViewById(R.id.tvSN)).getText();
    }

    /** As the scanner does: the code goes to the handler, which checks it with sa_checkdevices. */
    private void scan(String code) throws Exception {
        screen.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
        idleUntil(() -> sn().length() == 0); // a reply clears the fields
    }

    private void type(String serial, String imei1, String imei2) {
        screen.findViewById(R.id.btnInput).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etSerialNumber)).setText(serial);
        ((EditText) d.findViewById(R.id.etIMEI_1)).setText(imei1);
        ((EditText) d.findViewById(R.id.etIMEI_2)).setText(imei2);
        d.findViewById(R.id.btnSave).performClick();
    }

    /** The alert Config.showAlert holds (it shows it over the screen its Application last resumed; under
     *  Robolectric each test has a new Application, so the message is read where Config keeps it). */
    private static String alert() throws Exception {
        Field f = Config.class.getDeclaredField("pendingMessage");
        f.setAccessible(true);
        return (String) f.get(null);
    }

    private void saveAndSync(String type) throws Exception {
        int before = cabinets(type).size();
        screen.findViewById(R.id.btnSave).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        List<Cabinet> saved = cabinets(type);
        assertEquals(before + 1, saved.size());
        Cabinet row = saved.get(saved.size() - 1);
        idleUntil(screen::isFinishing); // the sync ran and closed the screen
        assertEquals("E006", core.db().getOneFieldString("select UpdatedBy from Cabinet where CabinetID = '" + row.CabinetID + "'"));
        assertTrue(TestServer.query("Cabinets").contains(row.CabinetID));
    }

    /** A new device is stocked, and once the server holds it as stocked it can be sold. */
    @Test
    public void stockThenSaleAreSavedAndSent() throws Exception {
        open(2);
        scan("R58M10002");                // new: stockable
        assertEquals(2, rows());          // header + device
        saveAndSync("STOCK");

        open(1);
        scan("R58M10002");                // now stocked: sellable
        scan("R58M10003");                // already sold: left out, no alert while scanning
        type("R58M10004", "", "");        // already activated: refused with its alert
        idleUntil(() -> alert() != null && alert().startsWith("Serial Number: R58M10004"));
        assertTrue(alert(), alert().endsWith(screen.getString(R.string.HasBeenActivated)));
        assertEquals(2, rows());
        saveAndSync("SALES");
        Cabinet row = cabinets("SALES").get(cabinets("SALES").size() - 1);
        assertEquals("NEWORDER", core.helper().json().fromJson(row.Body, Salesline.class).TransactionSubType);
        assertTrue(row.Body, row.Body.contains("R58M10002") && !row.Body.contains("R58M10003"));
    }

    /** Stock takes stocked devices but not activated ones; a sale refuses new or sold ones; a repeat is not sent. */
    @Test
    public void statusDecidesEachKind() throws Exception {
        open(2);
        screen = controller.recreate().get(); // a turn of the phone keeps the kind of screen
        assertEquals(screen.getString(R.string.AddNewStockTitle), screen.getSupportActionBar().getTitle());
        assertFalse(screen.findViewById(R.id.btnSave).isEnabled());
        scan("R58M10001");                // stocked
        scan("R58M10004");                // activated
        type("R58M19999", "", "");        // unknown to the server: refused with its alert
        idleUntil(() -> alert() != null && alert().startsWith("Serial Number: R58M19999"));
        assertTrue(alert(), alert().endsWith(screen.getString(R.string.DeviceNotFound)));
        assertEquals(2, rows());
        assertTrue(screen.findViewById(R.id.btnSave).isEnabled());

        open(1);
        scan("R58M10002");                // new, or sold by the test above: not sellable either way
        type("R58M10001", "356000000000011", "356000000000012");
        idleUntil(() -> sn().length() == 0);
        type("R58M10001", "356000000000011", "356000000000012"); // the same device again
        assertEquals("R58M10001", sn().toString());
        assertEquals(2, rows());
    }
}

/*
 * Signs in E003 as an ASM, syncs the unit's stores, and makes E008 available before opening Assign
 * store from the Store menu (header item 10005). A start two days back leaves the date field
 * empty. A period from today to seven days on must show up on the server among the
 * EmployeeInStores rows.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.activeOnDevice;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.headerItem;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.pick;
import static com.seltario.amsf.activities.MainActivityFixture.setDate;
import static com.seltario.amsf.activities.MainActivityFixture.synced;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.seltario.amsf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store menu, Assign store: a manager gives a promotor a store for a period that may not start in the past. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAssignStoreTest {
    static { TestServer.start(); }

    @Test
    public void aPastStartIsRefusedAndAValidPeriodIsAssigned() throws Exception {
        MainActivity a = open("E003", "Area Sales Manager");
        synced(); // the unit's stores come with the sync
        activeOnDevice("E008", "Hendra", "Promotor");
        headerItem(a, 10005); // Store menu
        dialog().findViewById(R.id.btnAssignStore).performClick();
        Dialog d = dialog();
        // Only the single-store picker is in use here; the multi-store one stays gone.
        assertEquals(View.GONE, d.findViewById(R.id.spnSearchStoreMulti).getVisibility());
        pick(d.findViewById(R.id.spnSearchEmployee), "Hendra");
        pick(d.findViewById(R.id.spnSearchStoreSingle), "CELLULAR MAJU");
        EditText from = d.findViewById(R.id.etFromDate);
        setDate(from, -2);
        // The past date was refused, so the field stays empty.
        assertEquals("", from.getText().toString());

        // The texts returned for start and end are kept to search the server rows.
        String start = setDate(from, 0);
        String end = setDate(d.findViewById(R.id.etToDate), 7);
        d.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> a.getString(R.string.AssignStoreSuccess).equals(toast()));
        boolean found = false;
        // Scans every EmployeeInStores row for one that matches employee, store, a start at T00
        // and an end at T23. The trailing comma after StoreID 1 keeps ids such as 10 from
        // matching.
        for (JsonElement x : JsonParser.parseString(TestServer.query("EmployeeInStores")).getAsJsonArray())
            found |= x.toString().contains("\"EmployeeCode\":\"E008\"") && x.toString().contains("\"StoreID\":1,")
                    && x.toString().contains(start + "T00") && x.toString().contains(end + "T23");
        assertTrue(found);
    }
}

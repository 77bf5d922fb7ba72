/*
 * Signs in E001, syncs, and opens Add store from the Frontliner menu (header item 10009). A save
 * without a phone number must raise the fill-everything toast and send nothing. Once the number is
 * filled, the store must reach the server with the phone number and the first province by
 * description.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.headerItem;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.serverRow;
import static com.seltario.amsf.activities.MainActivityFixture.synced;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.seltario.amsf.R;
import com.seltario.amsf.models.db.SA_Provinces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frontliner menu, Add store: every field is needed; the store goes to the server with the synced province and regency. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAddStoreTest {
    static { TestServer.start(); }

    @Test
    public void aCompleteStoreIsAddedAndAnIncompleteOneIsRefused() throws Exception {
        MainActivity a = open("E001", "Nasional Sales Division Head");
        synced(); // provinces, regencies and the unit come with the sync
        headerItem(a, 10009); // Frontliner menu
        dialog().findViewById(R.id.btnAddStore).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etStoreName)).setText("TOKO UJI MAIN");
        ((EditText) d.findViewById(R.id.etOwnerName)).setText("Bambang");
        ((EditText) d.findViewById(R.id.etStoreAddress)).setText("Jl. Kenanga 5");
        d.findViewById(R.id.btnSave).performClick();
        // The refused save must leave no Stores row with that name on the server.
        idleUntil(() -> "Semua data harus diisi!".equals(toast()));
        assertNull(serverRow("Stores", "StoreName", "TOKO UJI MAIN"));

        ((EditText) d.findViewById(R.id.etPhoneNumber)).setText("0812345678");
        d.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> a.getString(R.string.ProcessSuccess).equals(toast()));
        JsonObject store = serverRow("Stores", "StoreName", "TOKO UJI MAIN");
        // Reads the local SA_Provinces table, so synced() must already have run; ordering by
        // Description gives the province the dialog starts on.
        SA_Provinces first = (SA_Provinces) core.db().getDataList("select * from SA_Provinces order by Description", SA_Provinces.class).get(0);
        assertEquals(first.Description, store.get("Province").getAsString()); // the first province, chosen at the start
        assertEquals("0812345678", store.get("PhoneNumber").getAsString());
    }
}

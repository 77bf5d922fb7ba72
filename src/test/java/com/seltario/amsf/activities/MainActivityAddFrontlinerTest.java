/*
 * Signs in E004, syncs, then opens the Frontliner menu (header item 10009) and fills the add
 * dialog. The first frontliner is checked on the server's Employees row: last name, gender, birth
 * date, superior and unit. The second is saved without touching the gender buttons and must arrive
 * as M.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.headerItem;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.serverRow;
import static com.seltario.amsf.activities.MainActivityFixture.setDate;
import static com.seltario.amsf.activities.MainActivityFixture.synced;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.seltario.amsf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frontliner menu, Add frontliner: the new frontliner is posted under the signed-in supervisor. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAddFrontlinerTest {
    static { TestServer.start(); }

    @Test
    public void aNewFrontlinerIsAddedUnderTheSupervisor() throws Exception {
        MainActivity a = open("E004", "Supervisor Sub Area");
        synced(); // the unit comes with the sync
        headerItem(a, 10009); // Frontliner menu
        dialog().findViewById(R.id.btnAddFrontliner).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etName)).setText("Sri Wahyuni");
        ((EditText) d.findViewById(R.id.etNIK)).setText("3174012345");
        // Keeps the text setDate puts in the field, to compare it with the server's BirthDate.
        String born = setDate(d.findViewById(R.id.etBirthDate), -9000);
        d.findViewById(R.id.rbFemale).performClick();
        ((EditText) d.findViewById(R.id.etAddress)).setText("Jl. Melati 3");
        ((EditText) d.findViewById(R.id.etPhoneNumber)).setText("0813000111");
        d.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> a.getString(R.string.ProcessSuccess).equals(toast()));

        // Looks the row up by _NIK. The full name "Sri Wahyuni" yields LastName "Wahyuni", and
        // UnitID 101 comes from the synced unit.
        JsonObject fl = serverRow("Employees", "_NIK", "3174012345");
        assertEquals("Wahyuni", fl.get("LastName").getAsString());
        assertEquals("F", fl.get("Gender").getAsString());
        assertEquals(born, fl.get("BirthDate").getAsString());
        assertEquals("E004", fl.get("_Superior").getAsString());
        assertEquals("101", fl.get("UnitID").getAsString());

        headerItem(a, 10009); // a second one, saved with Male as the new dialog shows it
        dialog().findViewById(R.id.btnAddFrontliner).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.etName)).setText("Budi Santoso");
        ((EditText) d.findViewById(R.id.etNIK)).setText("3174012346");
        setDate(d.findViewById(R.id.etBirthDate), -9000);
        ((EditText) d.findViewById(R.id.etAddress)).setText("Jl. Mawar 5");
        ((EditText) d.findViewById(R.id.etPhoneNumber)).setText("0813000112");
        d.findViewById(R.id.btnSave).performClick();
        // This save is not checked by toast, so the test waits until the server row exists.
        idleUntil(() -> serverRow("Employees", "_NIK", "3174012346") != null);
        assertEquals("M", serverRow("Employees", "_NIK", "3174012346").get("Gender").getAsString());
    }
}

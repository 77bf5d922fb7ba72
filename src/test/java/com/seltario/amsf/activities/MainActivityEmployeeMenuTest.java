/*
 * Tests the employee menu in the account header, signed in as the national head E001. manager
 * opens the screen, waits for the first sync, and writes E006 as an active employee into the local
 * database. It then opens the menu. One test checks that a termination date in the past is refused
 * and a later one reaches the server. The other checks a generated six-digit token: its MD5 digest
 * is stored on the server and the token text is shared with WhatsApp. After each test, E006's
 * termination date and token digest are posted back to fixed values.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.activeOnDevice;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.headerItem;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.synced;
import static com.seltario.amsf.activities.MainActivityFixture.pick;
import static com.seltario.amsf.activities.MainActivityFixture.post;
import static com.seltario.amsf.activities.MainActivityFixture.serverRow;
import static com.seltario.amsf.activities.MainActivityFixture.setDate;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.seltario.amsf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

/** The employee menu of the account header: terminate an employee (no back-dating) and create a token. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEmployeeMenuTest {
    static { TestServer.start(); }

    /** The national head, once the first sync has brought the team; Putri (E006) active on the device. */
    private static MainActivity manager() throws Exception {
        MainActivity a = open("E001", "Nasional Sales Division Head");
        synced();
        // E006 is written locally with TerminateDate 1970-01-01, which the menu's lists read as
        // not terminated.
        activeOnDevice("E006", "Putri", "Promotor");
        headerItem(a, 10004); // Employee menu
        return a;
    }

    @After
    public void restoreTheSharedStandIn() throws Exception {
        // 1970-01-01 is the not-terminated value, so this undoes the termination posted by the
        // test.
        post("terminateemployee", "employee_code=E006&terminate_date=1970-01-01");
        // Puts E006's token digest back to a fixed value, since the token test overwrites it on
        // the shared server.
        post("updatetokenchallenge", "employee_code=E006&token_challenge=e10adc3949ba59abbe56e057f20f883e");
    }

    @Test
    public void terminateRefusesAPastDateAndPostsALaterOne() throws Exception {
        MainActivity a = manager();
        dialog().findViewById(R.id.btnTerminate).performClick();
        Dialog d = dialog();
        pick(d.findViewById(R.id.spnSearch), "Putri");
        EditText etDate = d.findViewById(R.id.etDate);

        // Yesterday is refused: the field stays empty, an alert opens, and Process stays disabled.
        setDate(etDate, -1);
        assertEquals("", etDate.getText().toString());
        assertTrue(dialog().isShowing()); // the BackdatedZero alert
        assertFalse(d.findViewById(R.id.btnProcess).isEnabled());

        // Thirty days ahead is accepted; setDate returns the chosen day as yyyy-MM-dd, the form
        // compared with the server's TerminateDate below.
        String date = setDate(etDate, 30);
        d.findViewById(R.id.btnProcess).performClick();
        idleUntil(() -> a.getString(R.string.TerminateEmployeeSuccess).equals(toast()));
        assertEquals(date, serverRow("Employees", "EmployeeCode", "E006").get("TerminateDate").getAsString());
    }

    @Test
    public void createTokenSendsItsDigestAndSharesTheTokenThroughWhatsapp() throws Exception {
        MainActivity a = manager();
        // A fake installed package lets the share step find WhatsApp on the device.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(a.getPackageManager()).installPackage(whatsapp);
        dialog().findViewById(R.id.btnCreateToken).performClick();
        Dialog d = dialog();
        pick(d.findViewById(R.id.spnSearch), "Putri");
        assertEquals(a.getString(R.string.EmployeeCode) + ": E006", ((TextView) d.findViewById(R.id.tvEmployeeCode)).getText().toString());

        d.findViewById(R.id.btnGenerateToken).performClick();
        String token = ((EditText) d.findViewById(R.id.etToken)).getText().toString();
        // The pattern allows exactly six digits with a non-zero first digit, so the token lies
        // between 100000 and 999999.
        assertTrue(token.matches("[1-9][0-9]{5}"));
        d.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> a.getString(R.string.CreateTokenSuccess).equals(toast()));
        // Positive BigInteger plus %032x keeps leading zeros, so a digest whose first byte is 0x0a
        // prints as "0a…" and always has 32 hex characters.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(token.getBytes())));
        assertEquals(md5, serverRow("Employees", "EmployeeCode", "E006").get("_Token").getAsString());
        // The started activity carries the real share intent in EXTRA_INTENT, so the target
        // package and text are read from that inner intent.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("E006 " + a.getString(R.string.YourASMFToken) + " " + token));
    }
}

/*
 * Tests registration through the account header when no employee is stored. signUp taps the
 * header, types an employee code and token, and presses sign-up. The reply arrives on a worker
 * thread, so each test waits for a toast. The tests cover four cases. Success stores the employee
 * and updates the header; three refusal codes each show their own message. A refreshed messaging
 * token is sent only once an employee code exists, and reopening clears a posted notification.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.header;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.seltario.amsf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Registration from the account header: checkemployee, the stored employee, the header, and the reply codes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRegistrationTest {
    static { TestServer.start(); }

    /**
     * With no employee stored, a tap on the current-account view opens the sign-up dialog, read
     * back as the latest dialog.
     */
    private static void signUp(MainActivity a, String code, String token) {
        a.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.etEmployeeCode)).setText(code);
        ((EditText) d.findViewById(R.id.etTokenChallenge)).setText(token);
        d.findViewById(R.id.btnSignUp).performClick();
    }

    @Test
    public void signUpStoresTheEmployeeAndTheHeaderKeepsShowingThem() throws Exception {
        MainActivity a = open(null, null);
        signUp(a, "E003", "123456");
        idleUntil(() -> a.getString(R.string.RegistrationSuccess).equals(toast()));
        assertEquals("E003", core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
        assertEquals("Area Sales Manager", core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""));
        // The server marks the sign-up by adding a _SignUpDate field to the employee row.
        assertTrue(TestServer.query("Employees").contains("\"_SignUpDate\""));
        String name = core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "");
        // The header's active profile must show the stored name.
        assertEquals(name, header(a).getActiveProfile().getName().getText());

        // a later tap on the header (here: their own profile) must leave the new profile in place
        a.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(name, header(a).getActiveProfile().getName().getText());
    }

    @Test
    public void eachRefusalCodeGivesItsMessage() throws Exception {
        MainActivity a = open(null, null);
        // Each case holds an employee code, the token typed, and the expected toast. The messages
        // distinguish a wrong token, a terminated employee, and an employee already signed up.
        String[][] cases = {{"E004", "000000", a.getString(R.string.RegFailedInvalidToken)},
                {"E008", "123456", a.getString(R.string.RegFailedEmployeeTerminated)},
                {"E009", "123456", a.getString(R.string.RegFailedAlreadySignUp)}};
        // The same screen is reused; signUp reads the newest dialog each round, so each case fills
        // a fresh one.
        for (String[] c : cases) {
            signUp(a, c[0], c[1]);
            idleUntil(() -> c[2].equals(toast()));
            // A refusal leaves no employee code stored.
            assertEquals("", core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
        }
    }

    @Test
    public void aRefreshedTokenIsSentWithUpdateRegId() throws Exception {
        open(null, null); // not registered yet: nothing is sent
        // Creates the messaging service and calls onTokenRefresh, which stores the new token
        // locally.
        org.robolectric.Robolectric.setupService(com.seltario.amsf.services.MyFirebaseInstanceIDService.class).onTokenRefresh();
        String token = com.seltario.amsf.codes.Config.SP_getRegistrationID();
        // String.valueOf turns the JSON value into text, and the quotes are stripped so a JSON
        // string compares equal to the plain token.
        java.util.concurrent.Callable<Boolean> sent = () -> token.equals(String.valueOf(
                MainActivityFixture.serverRow("Employees", "EmployeeCode", "E007").get("_RegID")).replace("\"", ""));
        // The token exists but has not reached the server, because no employee is registered.
        assertTrue(!token.isEmpty() && !sent.call());
        // Once E007 is stored, reopening the screen sends the token, and the poll waits until the
        // server row holds it.
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", "E007");
        MainActivityFixture.reopen();
        idleUntil(sent);
    }

    @Test
    public void openingTheAppClearsTheNotification() throws Exception {
        MainActivity a = open("E003", "Area Sales Manager");
        // Posts one notification that opens MainActivity.
        br.com.goncalves.pugnotification.notification.PugNotification.with(a).load().title("AMSF").message("new")
                .smallIcon(R.mipmap.ic_launcher).click(MainActivity.class).simple().build();
        android.app.NotificationManager nm = (android.app.NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // Starting the screen again removes it, leaving the notification manager empty.
        MainActivityFixture.reopen();
        assertEquals(0, shadowOf(nm).size());
    }
}

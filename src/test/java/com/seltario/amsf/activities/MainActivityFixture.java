package com.seltario.amsf.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.models.db.Employee;
import com.seltario.bloomreeflib.core.BaseConfig;
import com.seltario.bloomreeflib.core.Core;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Shared steps of the main-screen tests: who is signed in, opening the screen, its drawer and header, waiting. */
public final class MainActivityFixture {
    static final Core core = new Core();

    /** Opens the main screen in a fresh process state, signed in as the given employee (code null: not registered). */
    static MainActivity open(String code, String jobDesc) throws Exception {
        com.seltario.bloomreeflib.LibState.restart(); // no employee, settings or location manager left from an earlier test
        if (code != null) {
            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", code);
            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_NAME", "TESTER " + code);
            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", jobDesc);
            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", "123456");
        }
        return reopen();
    }

    /** The screen started again in the same process state. */
    static MainActivity reopen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Waits for the end of the sync the screen starts (a sync writes the news count, then clears its running flag). */
    static void synced() throws Exception {
        java.lang.reflect.Field running = SyncEngine.class.getDeclaredField("IN_PROCESS");
        running.setAccessible(true);
        idleUntil(() -> !core.dp().getPersistentInfo("NEWS_UNREAD_COUNT", "").isEmpty() && !running.getBoolean(null));
    }

    /** An employee row the screen's lists show as active (TerminateDate 1970-01-01 means not terminated). */
    static void activeOnDevice(String code, String firstName, String jobDesc) {
        Employee e = new Employee();
        e.EmployeeCode = code; e.FirstName = firstName; e.MiddleName = ""; e.LastName = "";
        e.TerminateDate = "1970-01-01 00:00:00"; e.JobDescr = jobDesc; e.RecordStatus = "N";
        core.db().insert(e);
    }

    static Object field(MainActivity a, String name) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    /** Opens the FAB menu and taps sub-button n (1 Absentee, 2 Sales, 3 Meeting, 4 Request, 5 Help). */
    static void fab(MainActivity a, int n) throws Exception {
        ((View) field(a, "darkButton")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) field(a, "rlIcon" + n)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A call to the stand-in as the app makes it (with an access token), for putting back what a test changed
     *  on the JVM-wide server; fails unless the server took it. */
    static void post(String call, String body) throws Exception {
        String token = JsonParser.parseString(send("oauth/token", "grant_type=client_credentials&client_id="
                + BaseConfig.OAuthClientID + "&client_secret=" + BaseConfig.OAuthClientSecret)).getAsJsonObject().get("access_token").getAsString();
        String reply = send(call + "?access_token=" + token, body);
        if (JsonParser.parseString(reply).getAsJsonObject().get("success").getAsInt() != 1) throw new AssertionError(call + ": " + reply);
    }

    private static String send(String call, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + "arm/" + call).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static Drawer drawer(MainActivity a) throws Exception {
        return (Drawer) field(a, "result");
    }

    static AccountHeader header(MainActivity a) throws Exception {
        return (AccountHeader) field(a, "headerResult");
    }

    /** A tap on an entry of the header's profile list (the settings items live there). */
    static void headerItem(MainActivity a, long id) throws Exception {
        header(a).toggleSelectionList(a);
        android.support.v7.widget.RecyclerView list = drawer(a).getRecyclerView();
        list.scrollToPosition(drawer(a).getPosition(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
        list.findViewHolderForAdapterPosition(drawer(a).getPosition(id)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in's row of a table whose key column holds the value. */
    static JsonObject serverRow(String table, String key, String value) {
        for (JsonElement x : JsonParser.parseString(TestServer.query(table)).getAsJsonArray())
            if (x.getAsJsonObject().has(key) && value.equals(x.getAsJsonObject().get(key).getAsString())) return x.getAsJsonObject();
        return null;
    }

    /** Chooses the entry whose name contains the text in a search spinner's list. */
    static void pick(View spinner, String text) {
        spinner.performClick();
        View list = dialog().getWindow().getDecorView();
        ((EditText) find(list, EditText.class)).setText(text);
        ListView items = (ListView) find(list, ListView.class);
        items.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Touches the date field and picks today plus the given days in the date dialog. */
    static String setDate(EditText field, int days) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds (server replies arrive on worker threads). */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}

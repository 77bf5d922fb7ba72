/*
 * Robolectric tests that place each screen fragment in a ChildActivity's content frame, then check
 * what it shows and what a tap or page load starts. Before hosting a fragment, each test sets the
 * static fields on that fragment class: TITLE, CABINET_TYPE, URL and the rest. The tests share
 * state through one Core and the Cabinet table. setUp fixes employee E001 and empties the table,
 * received() inserts rows for a test, and the timeline test reads rows back to see what a tap
 * wrote.
 */
package com.seltario.amsf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.ApprovalActivity;
import com.seltario.amsf.activities.ChildActivity;
import com.seltario.amsf.activities.InboxDetailActivity;
import com.seltario.amsf.activities.TestServer;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.core.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens MainActivity shows in its content frame, and the About/Credit screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    static {
        // The test server is started before any test runs; the tests also call TestServer.start()
        // to get the base address they put in front of page paths.
        TestServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Core serves setUp, received() and the read-back queries inside the tests.
     */
    private final Core core = new Core();

    @Before
    public void setUp() {
        // E001 is the same code passed to every Cabinet built in received().
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", "E001");
        // Emptying Cabinet keeps rows from earlier tests out of the counts asserted below, such as
        // the single inbox row.
        core.db().executeSQLNoReturn("delete from Cabinet");
    }

    /**
     * Builds a received row (SyncType "R") from sender `from` and inserts it. The header JSON
     * names the sender as from + " NAME" with job "Promotor", which the inbox test expects as
     * "E002 NAME Promotor".
     */
    private Cabinet received(String type, String from, String status, String body, int secondsAgo) {
        for (long now = System.currentTimeMillis(); System.currentTimeMillis() == now; ) { } // a CabinetID's running number is unique only between milliseconds
        Cabinet c = new Cabinet(type, "E001", "{\"EmployeeName\":\"" + from + " NAME\",\"JobDesc\":\"Promotor\"}", body, from);
        c.SyncType = "R";
        c.OriginOwnerID = from;
        c.RecordStatus = status;
        // A larger secondsAgo moves the event date further back, so the row sorts as older.
        c.EventDateLong -= secondsAgo;
        core.db().insert(c);
        return c;
    }

    /**
     * The inbox shows EventHeader and EventDetail joined by a space, so body("Izin baru", "N")
     * shows as "Izin baru 2 hari".
     */
    private static String body(String header, String status) {
        return "{\"EventHeader\":\"" + header + "\",\"EventDetail\":\"2 hari\",\"RecordStatus\":\"" + status + "\"}";
    }

    /**
     * commitNow runs the transaction before returning, so the fragment's views can be found as
     * soon as host() returns.
     */
    private ChildActivity host(Fragment fragment) {
        ChildActivity a = Robolectric.buildActivity(ChildActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        return a;
    }

    @Test
    public void aboutAndCreditShowTheirTitle() {
        // TITLE is set before the activity is built; the action bar shows it upper-cased
        // ("KREDIT") while textView shows it as given.
        ChildActivity.TITLE = "Kredit";
        ChildActivity a = Robolectric.buildActivity(ChildActivity.class).setup().get();
        assertEquals("KREDIT", a.getSupportActionBar().getTitle());
        assertEquals("Kredit", ((TextView) a.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void inboxListsTheNewestEntryOfEachSenderWithItsUnreadCount() {
        // E002 gets an older read row (R) and a newer unread one (N); the PDGITM row is outside
        // the CABINET_TYPE list and must not appear.
        received("INBOXS", "E002", "R", body("Izin lama", "R"), 60);
        received("INBOXS", "E002", "N", body("Izin baru", "N"), 0);
        received("PDGITM", "E003", "N", body("Tertunda", "N"), 0);
        DrawerFragment.TITLE = "Inbox";
        // The types are written as quoted, comma-separated literals.
        DrawerFragment.CABINET_TYPE = "'INBOXS','SALES','STOCK','PSMBRD'";
        ChildActivity a = host(new DrawerFragment());

        ListView list = a.findViewById(R.id.elvMain);
        // One row in total: both E002 entries collapse into one line for that sender, and the
        // PDGITM row is filtered out.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("E002 NAME Promotor", ((TextView) row.findViewById(R.id.tvSender)).getText().toString());
        // The message comes from the newest E002 entry, and the count of "1" counts only the
        // unread row.
        assertEquals("Izin baru 2 hari", ((TextView) row.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.tvUnreadCount)).getText().toString());

        // A tap opens InboxDetailActivity for that sender, handed over through the static
        // ORIGIN_OWNER_ID.
        list.performItemClick(row, 0, 0);
        assertEquals(InboxDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("E002", InboxDetailActivity.ORIGIN_OWNER_ID);
    }

    @Test
    public void timelineGroupsByAgeAndATapMarksTheEntryReadAndOpensIt() {
        // Inserted with no age, so it falls in the today group checked below.
        Cabinet entry = received("INBOXS", "E002", "N", body("Izin", "N"), 0);
        TimelineFragment.TITLE = "Inbox";
        // Together these three fields limit the timeline to received INBOXS rows from E002.
        TimelineFragment.SYNC_TYPE = "R";
        TimelineFragment.CABINET_TYPE = "'INBOXS'";
        TimelineFragment.ORIGIN_OWNER_ID = "E002";
        ChildActivity a = host(new TimelineFragment());

        ExpandableListView list = a.findViewById(R.id.elvMain);
        View today = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        assertEquals(a.getString(R.string.TimelineToday), ((TextView) today.findViewById(R.id.tvHeader)).getText().toString());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Izin", ((TextView) child.findViewById(R.id.tvEventHeader)).getText().toString());

        list.performItemClick(child, 1, 0); // group 0 is open, so its first entry is at position 1
        // The row is read back by its CabinetID to see what the tap wrote to the database.
        Cabinet read = core.db().<Cabinet>getDataList("select * from Cabinet where CabinetID = '" + entry.CabinetID + "'", Cabinet.class).get(0);
        // The tap marks the entry read ("R") and stamps UpdatedBy with "N2S".
        assertEquals("R", read.RecordStatus);
        assertEquals("N2S", read.UpdatedBy);
        assertEquals(ApprovalActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The tapped cabinet reaches ApprovalActivity through its static CABINET.
        assertEquals(entry.CabinetID, ApprovalActivity.CABINET.CabinetID);

        // a request escalated (E) becomes F, in its Body as in its row
        Cabinet request = received("REQUES", "E002", "E", body("Cuti", "E"), 0);
        TimelineFragment.SYNC_TYPE = "R";
        // Only the type differs from the first timeline, so this fragment shows the new REQUES
        // row.
        TimelineFragment.CABINET_TYPE = "'REQUES'";
        TimelineFragment.ORIGIN_OWNER_ID = "E002";
        list = host(new TimelineFragment()).findViewById(R.id.elvMain);
        // The item is chosen by position alone: position 1 is the first entry under open group 0,
        // so no row view is passed.
        list.performItemClick(null, 1, 0);
        read = core.db().<Cabinet>getDataList("select * from Cabinet where CabinetID = '" + request.CabinetID + "'", Cabinet.class).get(0);
        assertEquals("F", read.RecordStatus);
        // The row's status and the RecordStatus inside its Body both change to F; the Body is the
        // failure message if this does not hold.
        assertTrue(read.Body, read.Body.contains("\"RecordStatus\":\"F\""));
    }

    @Test
    public void dashboardLoadsItsPageInTheWebView() {
        DashboardFragment.TITLE = "Dashboard";
        DashboardFragment.URL = TestServer.start() + "arm/dashboard.php?employee_code=E001";
        ChildActivity a = host(new DashboardFragment());

        // The WebView loaded exactly the URL that was set.
        assertEquals(TestServer.start() + "arm/dashboard.php?employee_code=E001", shadowOf((WebView) a.findViewById(R.id.wvInfo)).getLastLoadedUrl());
        // After using it, the fragment leaves the static URL as an empty string.
        assertEquals("", DashboardFragment.URL);

        // a video on the page goes fullscreen and back
        WebChromeClient chrome = shadowOf((WebView) a.findViewById(R.id.wvInfo)).getWebChromeClient();
        // Showing a custom view reveals customViewContainer and hides the action bar; hiding it
        // brings back the WebView and the action bar.
        chrome.onShowCustomView(new View(a), () -> { });
        assertEquals(View.VISIBLE, a.findViewById(R.id.customViewContainer).getVisibility());
        assertEquals(false, a.getSupportActionBar().isShowing());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, a.findViewById(R.id.wvInfo).getVisibility());
        assertEquals(true, a.getSupportActionBar().isShowing());
    }

    @Test
    public void newsOpensInChrome() {
        DashboardFragment.TITLE = "News";
        DashboardFragment.URL = TestServer.start() + "arm/news/news.php?employee_code=E001";
        // With this flag set, the page is handed to Chrome rather than loaded in the WebView.
        DashboardFragment.IS_USING_CHROME = true;
        host(new DashboardFragment());

        Intent chrome = shadowOf(app).getNextStartedActivity();
        // The started intent targets the com.android.chrome package and carries the page URL as
        // its data.
        assertEquals("com.android.chrome", chrome.getComponent().getPackageName());
        assertEquals(TestServer.start() + "arm/news/news.php?employee_code=E001", chrome.getDataString());
    }
}

/*
 * Exercises the main screen's navigation drawer. Selecting entries swaps the fragment in the
 * content frame, and the last one is saved under GLOBAL_LAST_FRAGMENT and restored by reopen. The
 * About child entry starts ChildActivity, and badges count received cabinet rows. Rows are
 * inserted straight into the local database by received, and SyncEngine.listenerMain.onRefresh is
 * then called as a sync end would, so the drawer recounts.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.drawer;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.synced;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.seltario.amsf.R;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.fragments.DrawerFragment;
import com.seltario.amsf.fragments.TimelineFragment;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.interfaces.Interfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The drawer: an entry shows its screen, the last one comes back on the next start, the badges count unread rows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {
    static { TestServer.start(); }

    /**
     * Writes a received ("R"), new ("N") cabinet row for E002 from another employee. The ID joins
     * type, sender and time, so each call gets a distinct key; for example "INBOXS", "E005" and
     * 100 give "INBOXSE005100".
     */
    private static void received(String type, String from, long time) {
        Cabinet c = new Cabinet();
        c.CabinetID = type + from + time; c.OwnerID = "E002"; c.OriginOwnerID = from; c.CabinetType = type;
        c.SyncType = "R"; c.RecordStatus = "N"; c.EventDateLong = time; c.Header = "{}"; c.Body = "{}";
        core.db().insert(c);
    }

    @Test
    public void inboxOpensAndComesBackOnTheNextStart() throws Exception {
        MainActivity a = open("E002", "Regional Sales Manager");
        drawer(a).setSelection(1L, true); // Timeline, Request, Pending item, then Inbox
        shadowOf(Looper.getMainLooper()).idle();
        // Selects entries 3, 4 and 5 in turn; entry 3 must show a TimelineFragment and the others
        // a DrawerFragment.
        for (long id : new long[] {3L, 4L, 5L}) {
            // The inbox listener is read before the new selection replaces the list. Its onRefresh
            // then runs on a separate thread, joined before the looper is idled, so a late sync
            // end for the old list is delivered while the new one is in place.
            Interfaces.ActivityListener shown = SyncEngine.listenerInbox;
            drawer(a).setSelection(id, true);
            Thread syncEnd = new Thread(shown::onRefresh); // the list's sync ends while the next one replaces it
            syncEnd.start();
            syncEnd.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue((id == 3L ? TimelineFragment.class : DrawerFragment.class).isInstance(a.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        }
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DrawerFragment);
        assertEquals(View.GONE, a.findViewById(R.id.llImageBackground).getVisibility());
        // The last selected entry is persisted as its upper-cased drawer title.
        assertEquals(a.getString(R.string.DrawerInbox).toUpperCase(), core.dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", ""));

        // reopen keeps the stored preferences, so the new screen reads GLOBAL_LAST_FRAGMENT and
        // shows the drawer list again.
        MainActivity again = MainActivityFixture.reopen();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DrawerFragment);
        // The restored list sets the static CABINET_TYPE to the quoted, comma-separated types it
        // queries.
        assertEquals("'INBOXS','SALES','STOCK','PSMBRD'", DrawerFragment.CABINET_TYPE);
    }

    @Test
    public void aboutOpensTheChildScreenWithItsTitle() throws Exception {
        MainActivity a = open("E002", "Regional Sales Manager");
        // Entry 6 is expanded first so its child 2002 has an adapter position to select.
        drawer(a).getAdapter().expand(drawer(a).getPosition(6L)); // "About ARM v 5.1" opens its two entries
        drawer(a).setSelection(2002L, true);
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final variables.
        idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null); // started from a worker thread
        assertEquals(ChildActivity.class.getName(), started[0].getComponent().getClassName());
        // ChildActivity.TITLE is a static field set when the child screen is started.
        assertEquals(a.getString(R.string.DrawerAbout), ChildActivity.TITLE);
    }

    @Test
    public void badgesCountTheUnreadReceivedRows() throws Exception {
        MainActivity a = open("E002", "Regional Sales Manager");
        synced(); // the start's sync is over before rows are added
        // Four rows: two INBOXS and one SALES from other employees, plus one PDGITM.
        received("INBOXS", "E005", 100);
        received("INBOXS", "E005", 200);
        received("SALES", "E006", 150);
        received("PDGITM", "E005", 120);
        SyncEngine.listenerMain.onRefresh(); // as at the end of a sync
        // Entry 5 counts the two INBOXS rows and the SALES row, giving 3. Entry 4 counts the
        // PDGITM row, giving 1. Entry 3 has no badge, and the stored total is 3 + 1 = 4.
        assertEquals("3", badge(a, 5L));
        assertEquals("1", badge(a, 4L));
        assertNull(badge(a, 3L));
        assertEquals("4", core.dp().getPersistentInfo("GLOBAL_UNREAD_COUNT", ""));
    }

    /**
     * Returns null when the entry has no badge, so an entry without unread rows can be checked
     * with assertNull.
     */
    private static String badge(MainActivity a, long id) throws Exception {
        PrimaryDrawerItem item = (PrimaryDrawerItem) drawer(a).getDrawerItem(id);
        return item.getBadge() == null ? null : item.getBadge().getText().toString();
    }
}

/*
 * Tests that persistent settings live in the datapool table. A value added as persistent info is
 * still read back after the library's shared preferences are cleared and LibState.restart() is
 * called. A row written straight into datapool is returned even when the default passed is null.
 */
package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.Core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class DataPoolTest {
    @Test
    public void settingOutlivesThePreferences() throws Exception {
        LibState.restart();
        Core core = new Core();
        core.dp().addPersistentInfo("PRM_DATA_RETENTION_DAY", "30");
        // the row is written by a thread of its own
        long end = System.currentTimeMillis() + 10000;
        while (!"30".equals(core.db().getOneFieldString("select Info from datapool where Caption = 'PRM_DATA_RETENTION_DAY'"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // With the preferences cleared, only the datapool row is left, so reading "30" rather than
        // the default "7" shows the value came from the table.
        BaseApplication.getContext().getSharedPreferences("com.seltario.bloomreeflib", Context.MODE_PRIVATE).edit().clear().commit();
        LibState.restart();
        assertEquals("30", new Core().dp().getPersistentInfo("PRM_DATA_RETENTION_DAY", "7"));
    }

    @Test
    public void storedSettingReadWithoutDefault() throws Exception {
        LibState.restart();
        Core core = new Core();
        core.dp();
        core.db().executeSQLNoReturn("replace into datapool (Caption, Info) values ('PRM_NOTE', 'hi')");
        // A null default does not hide a stored value.
        assertEquals("hi", core.dp().getPersistentInfo("PRM_NOTE", null));
    }
}

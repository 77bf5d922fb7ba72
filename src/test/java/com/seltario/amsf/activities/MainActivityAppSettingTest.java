/*
 * Signs in E003 and opens App setting (header item 10007). One click turns the sound toggle, which
 * starts checked, off and stores N. Choosing spinner index 2 stores en and switches the
 * application's strings.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.headerItem;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.seltario.amsf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App setting: the language choice and the notification switches are kept. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAppSettingTest {
    static { TestServer.start(); }

    @Test
    public void languageAndNotificationChoicesAreKept() throws Exception {
        MainActivity a = open("E003", "Area Sales Manager");
        headerItem(a, 10007); // App setting
        Dialog d = dialog();
        ToggleButton sound = d.findViewById(R.id.tbNotificationSound);
        assertEquals(true, sound.isChecked());
        sound.performClick();
        assertEquals("N", core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", ""));

        ((Spinner) d.findViewById(R.id.spnLanguage)).setSelection(2); // English
        // Spinner selection callbacks arrive through the main looper, so it is drained before the
        // stored language is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("en", core.dp().getPersistentInfo("SETTING_LANGUAGE", ""));
        // Read through the application context, so it shows the new language reached more than the
        // dialog.
        assertEquals("Inbox", a.getApplicationContext().getString(R.string.DrawerInbox));
    }
}

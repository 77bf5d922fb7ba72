/*
 * Simulates a camera capture for the employee's profile picture. The profile dialog starts a
 * capture intent, the test writes a small JPEG at the file that intent names, and the result is
 * delivered as RESULT_OK. After save, the test checks four things: the local path and external URL
 * stored in preferences, the URL in the server row, the upload appearing in the server's Files
 * table, and the header icon. NATIVE graphics mode makes Bitmap.compress write real image bytes.
 */
package com.seltario.amsf.activities;

import static com.seltario.amsf.activities.MainActivityFixture.core;
import static com.seltario.amsf.activities.MainActivityFixture.dialog;
import static com.seltario.amsf.activities.MainActivityFixture.header;
import static com.seltario.amsf.activities.MainActivityFixture.idleUntil;
import static com.seltario.amsf.activities.MainActivityFixture.open;
import static com.seltario.amsf.activities.MainActivityFixture.serverRow;
import static com.seltario.amsf.activities.MainActivityFixture.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.seltario.amsf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Manage account: a new photo becomes the profile picture, the server gets its address and the sync uploads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityManageAccountTest {
    static { TestServer.start(); }

    @Test
    public void aNewPhotoBecomesTheProfilePictureAndIsUploaded() throws Exception {
        MainActivity a = open("E003", "Area Sales Manager");
        View current = a.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current);
        current.performClick(); // the employee's own profile
        Dialog d = dialog();
        d.findViewById(R.id.btnTakePhoto).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        // The target file is the app's pictures folder plus the last path segment of the
        // EXTRA_OUTPUT URI, which is where the camera would have written.
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (FileOutputStream os = new FileOutputStream(file)) {
            // Writes a 64×48 JPEG at quality 80, so the file exists when the result arrives.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
        }
        // The result carries no data intent; the activity finds the photo through the path it
        // chose.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        d.findViewById(R.id.btnSave).performClick();
        idleUntil(() -> a.getString(R.string.UpdateSuccess).equals(toast()));
        assertEquals(file.getAbsolutePath(), core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", ""));
        String url = core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", "");
        // The URL is passed as the assertion message, so a failure shows what was stored.
        assertTrue(url, url.endsWith(file.getName()));
        assertEquals(url, serverRow("Employees", "EmployeeCode", "E003").get("_Picture").getAsString());
        idleUntil(() -> TestServer.query("Files").contains(file.getName())); // uploaded by the sync

        // Tapping the header again rebuilds the profile, and its icon must still point at the new
        // file.
        current.performClick(); // a later tap on the header keeps the new picture in place
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(file.getAbsolutePath(), header(a).getActiveProfile().getIcon().getUri().toString());
    }
}

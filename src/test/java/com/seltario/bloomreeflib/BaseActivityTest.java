/*
 * Robolectric tests of BaseActivity's photo and date helpers, run under BaseApplication. The photo
 * test acts in the camera's place: it takes the capture intent, writes a red JPEG into the offered
 * file and returns RESULT_OK. It then checks the path passed to the callback, the stamped corner
 * of the picture and the GPS EXIF tag. The date test picks a day in the latest dialog, confirms it
 * and checks that the field held the date when the listener ran.
 */
package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.seltario.bloomreeflib.core.BaseActivity;
import com.seltario.bloomreeflib.core.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Native graphics mode makes bitmap pixels, JPEG compression and decoding give real values, which
 * the pixel asserts depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseActivityTest {
    @Test
    public void takenPhotoIsStampedGeotaggedAndHandedOn() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final String[] saved = new String[1];
        // The callback stores the path it receives, which must turn out to be the camera's own
        // file.
        activity.baseTakePhoto(true, true, "Budi @Toko Maju", "E001", -6.2, 106.8,
                Arrays.asList("Jl. Sudirman 1", "Jakarta"), path -> saved[0] = path);

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri offered = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes its picture into the offered file
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), offered.getLastPathSegment());
        // A 640×480 all-red picture has green 0 everywhere, so any green found later comes from
        // stamping.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(photo.getAbsolutePath(), saved[0]);
        Bitmap stamped = BitmapFactory.decodeFile(saved[0]);
        // the QR code's white margin now covers the top-left corner
        assertEquals(0xFF, Color.green(stamped.getPixel(2, 2)), 8);
        assertEquals(0x00, Color.green(stamped.getPixel(630, 470)), 24);
        // The latitude passed in (-6.2) must now be present as a GPS EXIF tag.
        assertNotNull(new ExifInterface(saved[0]).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    }

    @Test
    public void dateDialogWritesTheChosenDayThenTellsTheListener() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        EditText etDate = new EditText(activity);
        final boolean[] told = new boolean[1];
        // The listener checks the text at the moment it is called, so told is true only if the
        // date was written before the listener ran.
        activity.baseGetDateDialog(etDate, () -> told[0] = etDate.getText().toString().equals("2024-01-05"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January and the field should read "2024-01-05".
        dialog.updateDate(2024, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
    }
}

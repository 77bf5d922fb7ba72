/*
 * Screen helpers shared by the app's activities: a view with a bold heading over a message, a date
 * picker that writes yyyy-MM-dd into a field, hiding the keyboard, a marquee text line, starting
 * and stopping location updates through the GPSTracker instance, and a camera capture flow. The
 * capture flow is split in two. baseTakePhoto stores the request in fields and starts the camera.
 * onActivityResult reads those fields back to rework the picture and report its path. Each
 * activity also holds its own Core, from which the library helpers are reached.
 */
package com.seltario.bloomreeflib.core;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.singleton.GPSTracker;
import com.seltario.bloomreeflib.utils.CryptoHelper;
import com.seltario.bloomreeflib.utils.LOG;
import com.seltario.bloomreeflib.utils.MultimediaLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    /**
     * onActivityResult matches this request code to recognise the camera's return; any other
     * result passes through untouched.
     */
    private static final int REQUEST_TAKE_PHOTO = 7101;
    private final Core core = new Core();
    /**
     * The fields from here to photoListener carry the pending capture's settings from
     * baseTakePhoto to onActivityResult. A second capture started before the first returns
     * overwrites them.
     */
    private String photoPath;
    private boolean photoStamp, photoGeoTag;
    private String photoTag;
    private double photoLatitude, photoLongitude;
    private List<String> photoAddressLines;
    private Interfaces.TakePhotoListener photoListener;

    public Core core() {
        return core;
    }

    public View baseCustomMessage(String heading, String message) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This is 16 dp in pixels: at density 2.0 the padding is 32 px, and the message then sits
        // 16 px below the heading.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        TextView tvHeading = new TextView(this);
        tvHeading.setText(heading);
        tvHeading.setTextSize(18);
        tvHeading.setTypeface(Typeface.DEFAULT_BOLD);
        TextView tvMessage = new TextView(this);
        tvMessage.setText(message);
        tvMessage.setPadding(0, pad / 2, 0, 0);
        layout.addView(tvHeading);
        layout.addView(tvMessage);
        return layout;
    }

    public void baseGetDateDialog(final EditText editText, final Interfaces.DateListener listener) {
        // The dialog opens on today's date.
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                // month is zero-based in both DatePicker and Calendar, so no offset is needed. The
                // time of day stays that of now, which the date-only format drops.
                chosen.set(year, month, dayOfMonth);
                editText.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(chosen.getTime()));
                // The listener is optional and runs only after the field holds the new text.
                if (listener != null) listener.onDateSet();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void baseHideKeyboard() {
        View view = getCurrentFocus();
        // With no focused view, the decor view's window token is used so the call still reaches
        // this window.
        if (view == null) view = getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void baseSetUpRunningText(Context context, TextView textView, String text) {
        textView.setText(text);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without end. setSelected(true) below is what starts the
        // scrolling, because a marquee runs only on a selected or focused view.
        textView.setMarqueeRepeatLimit(-1);
        textView.setHorizontallyScrolling(true);
        textView.setSelected(true);
    }

    public void baseStartLocationUpdate(Interfaces.LocationListener listener) {
        // This only registers the listener on the tracker; stopping goes through
        // baseStopLocationUpdate.
        GPSTracker.getInstance().setOnLocationChangedListener(listener);
    }

    public void baseStopLocationUpdate() {
        GPSTracker.getInstance().stopUsingGPS();
    }

    /**
     * Opens the camera on a new picture file. When it returns, the picture is brought to at most
     * about 1080 px and upright; with stamp it gets the tag and address lines and a QR code, with
     * geoTag the EXIF position and time; then its path goes to the listener.
     */
    public void baseTakePhoto(boolean stamp, boolean geoTag, String tag, String ownerCode, double latitude,
                              double longitude, List<String> addressLines, Interfaces.TakePhotoListener listener) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // When external storage is unavailable, a Pictures folder under internal files is used
        // instead. mkdirs does nothing when the folder already exists.
        if (dir == null) dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The file name is ownerCode, a dash, CryptoHelper's running number and .jpg.
        File file = new File(dir, ownerCode + "-" + CryptoHelper.generateRunningNumber() + ".jpg");
        // The path is kept in a field because the camera writes to the file and returns only a
        // result code.
        photoPath = file.getAbsolutePath();
        photoStamp = stamp;
        photoGeoTag = geoTag;
        photoTag = tag;
        photoLatitude = latitude;
        photoLongitude = longitude;
        photoAddressLines = addressLines;
        photoListener = listener;
        // The authority must match a declared FileProvider named after the package plus
        // .fileprovider, or getUriForFile throws before the camera is opened.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write the picture through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early for other requests, cancelled captures, and a null pending path, for
        // example when no capture was started on this instance.
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != Activity.RESULT_OK || photoPath == null) return;
        try {
            MultimediaLoader loader = new MultimediaLoader();
            File file = new File(photoPath);
            Bitmap bitmap = MultimediaLoader.decodeFile(photoPath);
            // The picture is decoded, turned upright by the angle read from the file and saved
            // over itself before any stamp is drawn. This order makes the text and QR code land on
            // the upright image.
            loader.saveBitmap(loader.rotate(bitmap, loader.neededRotation(file)), photoPath);
            // One timestamp is shared by the stamp, the QR code and the geotag, so all three
            // agree.
            Date now = new Date();
            if (photoStamp) {
                loader.drawTextToBitmap(photoPath, photoTag, photoAddressLines, now);
                loader.createQRCode(photoPath, photoTag, photoLatitude, photoLongitude, now);
            }
            if (photoGeoTag) loader.markGeoTagImage(photoPath, photoLatitude, photoLongitude, now);
            if (photoListener != null) photoListener.onPhotoSaved(photoPath);
        } catch (Exception e) {
            // Any failure is only logged, and the listener is then not called.
            LOG.saveLOG(e);
        }
    }
}

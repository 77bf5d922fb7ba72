/*
 * Runs the attendance screen where an employee checks in or out at a store. onCreate loads
 * candidate stores from the local database according to the persisted job description, and
 * restores the store used at the last check-in. It then starts a chain of GPS updates that fills
 * latitude, longitude and photoLocationDescr. checkRadius compares those fields with the selected
 * store's calibrated point to enable or disable the photo button. A saved photo enables the IN/OUT
 * button, whose click stores a Cabinet row holding JSON Sender and Timeline objects and then
 * starts a sync. An HR dialog hands off to HRActivity through its static fields.
 */
package com.seltario.amsf.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.Sender;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.Store;
import com.seltario.bloomreeflib.controls.ProportionalImageView;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.singleton.GPSTracker;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.LOG;
import com.seltario.bloomreeflib.utils.PreviewActivity;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.bumptech.glide.Glide;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Spinner item ids are indexes into stores, so the stores list and the spinner items must stay in
 * the same order for checkRadius and the dialogs to find the right Store.
 */
public class AbsenteeActivity extends BasicActivity {

    /**
     * Wait passed to runDelayed between dismissing the HR dialog and setting up and starting
     * HRActivity.
     */
    private static final int DELAY = 600;

    private Button btnAbsentee, btnHRMenu, btnTakePhoto;
    private ImageButton btnCurrentLocation, btnLocationInfo;

    private TextView tvTime, tvDate;
    private TextView tvRunningText;

    /**
     * Single-choice searchable spinner; each item's id is the index of its Store in stores, and it
     * is cast back to int for stores.get.
     */
    private SingleSpinnerSearch spnLocation;
    private ProportionalImageView ivPhoto;


    /**
     * Clock text, refreshed in onCreate, after each saved photo and on every ACTION_TIME_TICK
     * broadcast.
     */
    private final SimpleDateFormat sdfWatchTime = new SimpleDateFormat("HH:mm");
    /**
     * Full date line; onCreate upper-cases the formatted result before showing it.
     */
    private final SimpleDateFormat sdfWatchDate = new SimpleDateFormat("EEEE, d, MMM, yyyy");

    /**
     * One shared reference for whichever dialog was built last; both dialog builders overwrite it,
     * and exit and onBackPressed dismiss it.
     */
    private Dialog dialog = null;
    private AVLoadingIndicatorView aviIndicator;

    /**
     * An empty path means no photo has been taken yet, so the IN/OUT click skips
     * createFileCabinet.
     */
    private String photoFilePath = "";
    /**
     * Zero in either coordinate is treated as "no fix yet" by checkRadius, which then disables the
     * photo button.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private Location photoLocation;
    /**
     * Replaced with a new list on each location update and passed to baseTakePhoto; it also builds
     * the running text after the last update.
     */
    private List<String> photoLocationDescr = new ArrayList<>();

    private List<Store> stores = new ArrayList<>();
    /**
     * Job descriptions checked by containInArray in onCreate; a match disables both the IN/OUT and
     * the photo buttons.
     */
    private String[] tokenAuthorizeID = new String[] {"Supervisor Sub Area","Promotor"};


    /**
     * Body of the newest synced IN or OT event; onCreate rebuilds ABSENTEE_LAST_EVENT_ID from it
     * on every start.
     */
    private String lastEvent;
    private List<String> storeLocationDescr = new ArrayList<>();
    private Location storeLocation;
    /**
     * Counts callbacks in one update chain: values 0 to 2 restart the updates, and the callback
     * that finds 3 resets it to 0 and stops them, so a chain ends on its fourth fix.
     */
    private int locationCounter = 0;

    /**
     * Fills the location info dialog from the selected store and the current fix; without a
     * selected store the current-location text stays NoStoreSelected.
     */
    private void buildDialogLocationInfo(int style) {
        dialog = core().helper().showAnimateDialog(this, R.layout.dialog_location_info, style);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);

        TextView tvCurrentLocationInfo = (TextView) dialog.findViewById(R.id.tvCurrentLocationInfo);
        TextView tvCalibratedRunningText = (TextView) dialog.findViewById(R.id.tvCalibratedRunningText);
        TextView tvCalibratedLocationInfo = (TextView) dialog.findViewById(R.id.tvCalibratedLocationInfo);
        String currentLocationInfo = getString(R.string.NoStoreSelected);
        String calibratedLocationInfo = "";

        Location currentLocation;
        Location calibratedLocation;

        // Each guard must pass before the spinner id is used as an index; otherwise the calibrated
        // text view is left as the layout set it.
        if (stores.size() > 0) {
            if (spnLocation.getSelectedItems().size() > 0) {
                if (spnLocation.getSelectedItems().get(0).getId() >= 0) {
                    Store store = stores.get((int) spnLocation.getSelectedItems().get(0).getId());
                    // A store with latitude, longitude and radius all -1 has no calibration, so
                    // NoInformation is shown instead of a distance.
                    if (store.GPSLatitude == -1 && store.GPSLongitude == -1 && store.Radius == -1) {
                        currentLocationInfo = getString(R.string.NoInformation);
                    } else if (latitude != 0 && longitude != 0 && store.GPSLatitude != 0 && store.GPSLongitude != 0) {
                        currentLocation = new Location("");
                        currentLocation.setLatitude(latitude);
                        currentLocation.setLongitude(longitude);

                        calibratedLocation = new Location("");
                        calibratedLocation.setLatitude(store.GPSLatitude);
                        calibratedLocation.setLongitude(store.GPSLongitude);

                        // distanceTo gives metres as a float, truncated to int and grouped with
                        // commas; for example, 1234.8 becomes "1,234".
                        currentLocationInfo = getString(R.string.CurrentLocation) + "\n" +
                                "Lat: " + latitude + "\n" +
                                "Long: " + longitude + "\n" +
                                getString(R.string.RadiustoCalibrated) + ": " +
                                String.format(Locale.ENGLISH, "%,d",
                                        (int) currentLocation.distanceTo(calibratedLocation));

                        calibratedLocationInfo = getString(R.string.CalibaratedLocation) + "\n" +
                                "Lat: " + store.GPSLatitude + "\n" +
                                "Long: " + store.GPSLongitude + "\n" +
                                getString(R.string.Radius) + ": " +
                                String.format(Locale.ENGLISH, "%,d",
                                        store.Radius);
                        // Scrolling text shows the street address that GPSTracker resolves for the
                        // store's calibrated coordinates.
                        baseSetUpRunningText(this, tvCalibratedRunningText,
                                getString(R.string.CalibaratedLocation) + " " +
                                        GPSTracker.getInstance().getAddress(
                                                store.GPSLatitude,
                                                store.GPSLongitude
                                        ));
                    }
                    // Set even when calibration is missing, which clears the panel to the empty
                    // string.
                    tvCalibratedLocationInfo.setText(calibratedLocationInfo);
                }
            }

        }

        tvCurrentLocationInfo.setText(currentLocationInfo);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    /**
     * Each of the four buttons dismisses the dialog and then, after DELAY, sets a title and a
     * subtype string on HRActivity before starting it and finishing this screen.
     */
    private void buildDialogMenuHR(int style) {
        dialog = core().helper().showAnimateDialog(this, R.layout.dialog_menu_hr, style);

        Button btnOff = (Button) dialog.findViewById(R.id.btnOff);
        Button btnSick = (Button) dialog.findViewById(R.id.btnSick);
        Button btnPermit = (Button) dialog.findViewById(R.id.btnPermit);
        Button btnLeave = (Button) dialog.findViewById(R.id.btnLeave);

        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                core().helper().runDelayed(new Interfaces.HandlerListener() {
                    @Override
                    public void onRun() {
                        // The static fields are assigned before startActivity, so they already
                        // hold this choice when HRActivity is launched.
                        HRActivity.TITLE = getString(R.string.Off);
                        HRActivity.TRANSACTION_SUBTYPE = "OFF";
                        core().helper().startActivity(AbsenteeActivity.this, HRActivity.class);
                        // exit finishes this activity, so the user does not come back to it from
                        // the HR screen.
                        exit();
                    }
                }, DELAY);
            }
        });
        btnSick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                core().helper().runDelayed(new Interfaces.HandlerListener() {
                    @Override
                    public void onRun() {
                        HRActivity.TITLE = getString(R.string.Sick);
                        HRActivity.TRANSACTION_SUBTYPE = "SICK";
                        core().helper().startActivity(AbsenteeActivity.this, HRActivity.class);
                        exit();
                    }
                }, DELAY);
            }
        });
        btnPermit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                core().helper().runDelayed(new Interfaces.HandlerListener() {
                    @Override
                    public void onRun() {
                        HRActivity.TITLE = getString(R.string.Permit);
                        HRActivity.TRANSACTION_SUBTYPE = "PERMIT";
                        core().helper().startActivity(AbsenteeActivity.this, HRActivity.class);
                        exit();
                    }
                }, DELAY);
            }
        });
        btnLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                core().helper().runDelayed(new Interfaces.HandlerListener() {
                    @Override
                    public void onRun() {
                        HRActivity.TITLE = getString(R.string.Leave);
                        HRActivity.TRANSACTION_SUBTYPE = "LEAVE";
                        core().helper().startActivity(AbsenteeActivity.this, HRActivity.class);
                        exit();
                    }
                }, DELAY);
            }
        });
    }

    /**
     * Sets the photo button from the selected store. Uncalibrated stores (all -1) enable it. A
     * missing fix or a zero store coordinate disables it. Otherwise the button is enabled only
     * when the truncated distance is strictly below Radius. With radius 100, a distance of 99.9 m
     * becomes 99 and enables it, while 100.4 m becomes 100 and disables it. With no stores or no
     * selection, the button state is left unchanged.
     */
    private void checkRadius() {
        if (stores.size() > 0) {
            if (spnLocation.getSelectedItems().size() > 0) {
                if (spnLocation.getSelectedItems().get(0).getId() >= 0) {
                    Store store = stores.get((int) spnLocation.getSelectedItems().get(0).getId());
                    if (store.GPSLatitude == -1 && store.GPSLongitude == -1 && store.Radius == -1) {
                        enableButton();
                    } else if (latitude == 0 || longitude == 0 || store.GPSLatitude == 0 || store.GPSLongitude == 0) {
                        disableButton();
                    } else {
                        Location currentLocation = new Location("");
                        currentLocation.setLatitude(latitude);
                        currentLocation.setLongitude(longitude);

                        Location calibratedLocation = new Location("");
                        calibratedLocation.setLatitude(store.GPSLatitude);
                        calibratedLocation.setLongitude(store.GPSLongitude);

                        // The cast drops the fraction before the comparison, so any fix under
                        // Radius+1 metres can pass as inside.
                        int distance = (int) currentLocation.distanceTo(calibratedLocation);

                        if (distance < store.Radius) {
                            enableButton();
                        } else {
                            disableButton();
                        }
                    }
                }
            }
        }
    }

    private void disableButton() {
        btnTakePhoto.setEnabled(false);
    }

    private void enableButton() {
        btnTakePhoto.setEnabled(true);
    }

    /**
     * Shows the "finding location" text and indicator, then starts a location update chain. The
     * photo button is disabled at once, after the listener is registered; only checkRadius enables
     * it again.
     */
    private void setLocationUpdate() {
        tvRunningText.setText(getString(R.string.FindingLocation));
        aviIndicator.smoothToShow();
        baseStartLocationUpdate(new Interfaces.LocationListener() {
            @Override
            public void onLocationUpdated(Location location, final List<String> locationDescription) {
                // An exception here, for example a null location, is swallowed, which leaves the
                // previous coordinates and descriptions in place.
                try {
                    photoLocation = location;
                    latitude = photoLocation.getLatitude();
                    longitude = photoLocation.getLongitude();

                    // A fresh list rather than clear(), so a caller still holding the old list
                    // keeps its contents.
                    photoLocationDescr = new ArrayList<>();
                    if (locationDescription.size() > 0) {
                        photoLocationDescr.addAll(locationDescription);
                    } else {
                        // When no address lines are returned, the raw coordinates become the
                        // description so that the photo stamp and running text are never empty.
                        photoLocationDescr.add("Latitude = " + String.valueOf(latitude));
                        photoLocationDescr.add("Longitude = " + String.valueOf(longitude));
                    }
                } catch (Exception e) {
                    //Ignore exception
                }

                // Restarting the updates three times before stopping gathers several fixes, and
                // the last one is the one kept.
                if (locationCounter < 3) {
                    locationCounter++;
                    setLocationUpdate();
                } else {
                    locationCounter = 0;
                    baseStopLocationUpdate();
                    // The final step touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-evaluates the photo button against the final fix, undoing the
                            // disable done when the chain began.
                            checkRadius();

                            String runningText = getString(R.string.CurrentLocation);

                            aviIndicator.smoothToHide();
                            if (photoLocationDescr != null) {
                                for (int i = 0; i < photoLocationDescr.size(); i++)
                                    runningText += " " + photoLocationDescr.get(i);
                            }

                            baseSetUpRunningText(AbsenteeActivity.this, tvRunningText,
                                    runningText);
                        }
                    });


                }

            }
        });
        disableButton();
    }

    /**
     * Builds the whole screen: it loads stores, restores the last event and store, fills the
     * spinner, sets the IN/OUT mode, starts location updates and wires every button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_absentee);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.TitleAbsentee);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The action bar background uses the theme's primary colour through the resource id.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));

        aviIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();
        tvRunningText = (TextView) findViewById(R.id.tvRunningText);
        btnAbsentee = (Button) findViewById(R.id.btnAbsentee);
        btnHRMenu = (Button) findViewById(R.id.btnHRMenu);
        btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
        btnCurrentLocation = (ImageButton) findViewById(R.id.btnCurrentLocation);
        btnLocationInfo = (ImageButton) findViewById(R.id.btnLocationInfo);

        tvTime = (TextView) findViewById(R.id.tvTime);
        // Both clock views use the same bundled font loaded from the app's assets.
        tvTime.setTypeface(Typeface.createFromAsset(getAssets(), //Asset Manager
                        "fonts/trebucit.ttf") //Font Path
        );
        tvTime.setText(sdfWatchTime.format(new Date()));
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvDate.setTypeface(Typeface.createFromAsset(getAssets(), //Asset Manager
                        "fonts/trebucit.ttf") //Font Path
        );
        tvDate.setText(sdfWatchDate.format(new Date()).toUpperCase());

        spnLocation = (SingleSpinnerSearch)findViewById(R.id.spnLocation);



        Config.checkFakeGPS();

        // Caps how many stores are put in the spinner; it stays 0 if loading throws before being
        // set.
        int sizeStore = 0;
        try {
            //Check if employee is Promotor ?
            if (core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", "")
                    .toUpperCase().contains("Promotor".toUpperCase())) {
                // Stores assigned to this employee whose assignment covers today, with deleted
                // rows excluded, newest assignment first by SyncKey.
                stores = core().db().getDataList("select " +
                        "s.* " +
                        "from Store s " +
                        "inner join EmployeeInStore eis " +
                        "on s.ID = eis.StoreID " +
                        "and eis.EmployeeCode = '" + core().dp()
                        .getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "' " +
                        "where " +
                        "DATE(eis.FromDate) <= '" + Config.sdfDate.format(new Date()) + "' " +
                        "and DATE(eis.ToDate) >= '" + Config.sdfDate.format(new Date()) + "' " +
                        "and s.RecordStatus != 'D' " +
                        "and eis.RecordStatus != 'D' " +
                        "order by eis.SyncKey desc, s.StoreName asc", Store.class);
                // Only the first row, the newest assignment, is offered, and the spinner is locked
                // to it.
                sizeStore = 1;
                spnLocation.setEnabled(false);
            } else {
                // Other roles get every non-deleted store with a non-empty name that is linked to
                // a unit, ordered by name and then by Store's own ordering.
                stores = core().db().getDataList("select " +
                        "s.* " +
                        "from Store s " +
                        "inner join StoreInUnit siu " +
                        "on s.ID = siu.StoreID " +
                        "where s.RecordStatus != 'D' " +
                        "and siu.RecordStatus != 'D' " +
                        "and s.StoreName != '' " +
                        "order by s.StoreName", Store.class);
                Collections.sort(stores);
                sizeStore = stores.size();
            }

        } catch (Exception e) {
            // On failure the error is logged and stores and sizeStore keep their earlier values,
            // so the screen opens with whatever was loaded before.
            LOG.saveLOG(e);
        }

        // -1 means "no store to preselect" for the spinner.
        int selectedIn = -1;


        // Newest synced ('S') IN or OT Cabinet body owned by this employee with no origin owner,
        // dated before now; strftime('%s','now') is seconds since the epoch.
        lastEvent = core().db().getOneFieldString("select Body from Cabinet " +
                "where SyncType = 'S' " +
                "and ifnull(OriginOwnerID,'') = '' " +
                "and OwnerID = '" + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") +
                "' " +
                "and (Body like '%\"EventType\":\"OT\"%' or " +
                "Body like '%\"EventType\":\"IN\"%') " +
                "and EventDateLong < strftime('%s','now') " +
                "order by EventDateLong desc limit 1");

        // Last Event
        if (lastEvent.contains("\"EventType\":\"IN\"")) {
            // Rebuilt from the database on each start, so it overrides whatever the last IN/OUT
            // click persisted.
            core().dp().addPersistentInfo("ABSENTEE_LAST_EVENT_ID", "IN");
        } else {
            core().dp().addPersistentInfo("ABSENTEE_LAST_EVENT_ID", "OT");
        }

        if (core().dp().getPersistentInfo("ABSENTEE_LAST_EVENT_ID", "OT").equals("IN")) {
            // Restores the saved spinner index, but trusts it only if that index still names the
            // saved store. If not, it searches by name. For example, if the saved position is 2
            // but the saved name is now at index 0, then selectedIn becomes 0. A saved index
            // beyond the list gives -1.
            selectedIn = Integer.valueOf(core().dp()
                    .getPersistentInfo("ABSENTEE_LAST_EVENT_POSITION", "0"));
            if (stores.size() > selectedIn) {
                if (stores.size() > 0) {
                    if (!stores.get(selectedIn).StoreName.equals(core().dp()
                            .getPersistentInfo("ABSENTEE_LAST_STORE", ""))) {
                        selectedIn = -1;
                        for (int i = 0; i < stores.size(); i++) {
                            if (stores.get(i).StoreName.equals(core().dp()
                                    .getPersistentInfo("ABSENTEE_LAST_STORE", ""))) {
                                selectedIn = i;
                                break;
                            }
                        }
                    }
                }
            } else {
                selectedIn = -1;
            }
        }


        //Append stores into spinner
        if (stores.size() > 0) {
            // Items take their index as id and are limited by sizeStore, so promoters see one
            // entry.
            List<KeyPairBoolData> storeList = new ArrayList<>();
            for (int i = 0; i < sizeStore && i < stores.size(); i++) {
                KeyPairBoolData store = new KeyPairBoolData();
                store.setId(i);
                store.setName(stores.get(i).StoreName);
                store.setSelected(false);
                storeList.add(store);
            }

            // A single store is always preselected; an index beyond the built items is dropped.
            if (storeList.size() == 1) {
                selectedIn = 0;
            } else if (selectedIn >= storeList.size()) {
                selectedIn = -1;
            }

            spnLocation.setItems(storeList, selectedIn,
                    new SpinnerListener() {
                @Override
                public void onItemsSelected(List<KeyPairBoolData> selectedItems) {
                    // Any selected item triggers checkRadius, so changing the store re-evaluates
                    // the photo button at once.
                    for (int i = 0; i < selectedItems.size(); i++) {
                        if (selectedItems.get(i).isSelected()) {
                            checkRadius();
                        }
                    }
                }
            });

        }

        // For the listed roles, both buttons start disabled; the location chain that follows may
        // still enable the photo button through checkRadius.
        if ( containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC",""), tokenAuthorizeID)) {
            btnAbsentee.setEnabled(false);
            btnTakePhoto.setEnabled(false);
        }

        setLocationUpdate();

        // No open check-in: the button offers IN, the first store is selected, and the spinner
        // stays editable only when more than one store is offered.
        if (!core().dp().getPersistentInfo("ABSENTEE_LAST_EVENT_ID", "OT").equals("IN")) {
            btnAbsentee.setText("IN");
            btnAbsentee.setTag("IN");

            if (stores.size() > 0) {
                spnLocation.setSelection(0);
                if (sizeStore > 1) {
                    spnLocation.setEnabled(true);
                } else {
                    spnLocation.setEnabled(false);
                }
            }
        } else {
            // Open check-in: the button shows OUT, but its tag is "OT", the value persisted and
            // written as the event type.
            btnAbsentee.setText("OUT");
            btnAbsentee.setTag("OT");
            // Repeats the position-and-name restore so that checkout targets the store used at
            // check-in.
            selectedIn = Integer.valueOf(core().dp()
                    .getPersistentInfo("ABSENTEE_LAST_EVENT_POSITION", "0"));
            if (stores.size() > selectedIn) {
                if (stores.size() > 0) {
                    if (!stores.get(selectedIn).StoreName.equals(core().dp()
                            .getPersistentInfo("ABSENTEE_LAST_STORE", ""))) {
                        selectedIn = -1;
                        for (int i = 0; i < stores.size(); i++) {
                            if (stores.get(i).StoreName.equals(core().dp()
                                    .getPersistentInfo("ABSENTEE_LAST_STORE", ""))) {
                                selectedIn = i;
                                break;
                            }
                        }
                    }
                }
            } else {
                selectedIn = -1;
            }
            if (stores.size() > 0) {
                if (selectedIn < spnLocation.getCount()) {
                    try {
                        spnLocation.setSelection(selectedIn);
                    } catch (Exception e) {
                        LOG.saveLOG(e);
                    }
                } else {
                    // Falls back to the first item; the inner retry only runs if getCount now
                    // exceeds selectedIn.
                    spnLocation.setSelection(0);
                    if (selectedIn < spnLocation.getCount()) {
                        try {
                            spnLocation.setSelection(selectedIn);
                        } catch (Exception e) {
                            LOG.saveLOG(e);
                        }
                    }
                }
                // A restored store, or a single offered store, locks the spinner; if the saved
                // store was not found, the user may choose.
                if (sizeStore == 1
                        || (sizeStore > 1 && selectedIn != -1)) {
                    spnLocation.setEnabled(false);
                } else if (sizeStore > 1 && selectedIn == -1) {
                    spnLocation.setEnabled(true);
                }
            }
        }

        // In/Out Button listener
        btnAbsentee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (basicIsTimeSetAuto()) {
                    if (photoFilePath != null && !photoFilePath.equals("")) {
                        // The photo file is filed before the event row is written.
                        createFileCabinet(photoFilePath);
                    }

                    // The tag ("IN" or "OT") becomes both the Timeline event type and the
                    // persisted last-event ID.
                    CharSequence in = btnAbsentee.getTag().toString();
                    // Caption text such as "08:15 IN " followed by the employee name, built from
                    // the clock view and the button label.
                    CharSequence locInfo = tvTime.getText() + " "
                            + btnAbsentee.getText() + " "
                            + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "");
                    String location = "";
                    try {
                        // Left empty if the spinner has no selected item and the call throws.
                        location = spnLocation.getSelectedItem().toString();
                    } catch (Exception e) {

                    }
                    core().dp().addPersistentInfo("ABSENTEE_LAST_EVENT_ID", in.toString());
                    try {
                        if (spnLocation.getSelectedItems().size() > 0) {
                            // Saves the spinner id and name so that the next start can restore and
                            // verify the store; failures are ignored.
                            core().dp()
                                .addPersistentInfo("ABSENTEE_LAST_EVENT_POSITION",
                                        String.valueOf(spnLocation.getSelectedItems()
                                                .get(0).getId()));
                            core().dp()
                                .addPersistentInfo("ABSENTEE_LAST_STORE",
                                        String.valueOf(spnLocation.getSelectedItems()
                                                .get(0).getName()));
                        }
                    } catch (Exception e) {

                    }

                    try {
                        // One timestamp is reused for every date field of the Timeline, so all of
                        // them match.
                        String timestamp = Config.sdfLong.format(Config.getNewDate());

                        Timeline tl = new Timeline(
                                "ABSENTEE",
                                "PRESENT", "PRS",
                                0, 0,
                                timestamp, 0,
                                in.toString(), timestamp, timestamp,
                                1,
                                "", locInfo.toString(),
                                location, timestamp,
                                latitude, longitude,
                                tvRunningText.getText().toString(),
                                B_httpPath);
                        // Identity of the poster, taken from the persisted employee profile
                        // values.
                        Sender s = new Sender(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""),
                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""),
                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""),
                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", ""));

                        // Row type "INBOXS" with the employee code in two fields, holding the JSON
                        // of the sender and of the timeline.
                        Cabinet c = new Cabinet("INBOXS",
                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                                core().helper().json().toJson(s),
                                core().helper().json().toJson(tl),
                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
                        core().db().insert(c);

                    } catch (Exception e) {
                        // An insert failure is only logged; the sync below still runs.
                        LOG.saveLOG(e);
                    }

                    basicExecuteSyncModals();
                } else {
                    core().present().showToast(getString(R.string.NotAutomaticTimeAndZone));
                }
            }
        });

        // Take Photo Button Listener
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String location = "";
                try {
                    // Appends " @" and the store name to the caption, or nothing if no store is
                    // selected.
                    location = " @" + spnLocation.getSelectedItem().toString();
                } catch (Exception e) {
                }
                // Passes the current fix and its description lines so that the photo is stamped
                // with the last known location.
                baseTakePhoto(
                        true, true,
                        core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "") + location,
                        core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                        latitude,
                        longitude,
                        photoLocationDescr,
                        new Interfaces.TakePhotoListener() {
                            @Override
                            public void onPhotoSaved(String filePath) {
                                // A saved photo refreshes the clock, enables IN/OUT and keeps the
                                // path in two places: the tag for preview, and photoFilePath for
                                // the event click.
                                tvTime.setText(sdfWatchTime.format(new Date()));
                                btnAbsentee.setEnabled(true);
                                btnTakePhoto.setTag(filePath);
                                photoFilePath = filePath;
                                try {
                                    // Image load errors are ignored; the path is already stored.
                                    Glide.with(AbsenteeActivity.this).load(filePath)
                                            .into(ivPhoto);
                                } catch (Exception e) {

                                }
                            }
                        });
            }
        });

        // HR Button listener
        btnHRMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog animation style
                buildDialogMenuHR(CustomHelper.ANIMATE_SLIDE_FROM_BOTTOM);
            }
        });

        // Assigned after the photo listener is set up; that listener reads it only once a photo is
        // saved, by which time onCreate has finished.
        ivPhoto = (ProportionalImageView) findViewById(R.id.ivPhoto);
        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag stays null until a photo is saved, so the click does nothing before
                // then.
                if (btnTakePhoto.getTag() != null) {
                    Intent intent = new Intent(AbsenteeActivity.this, PreviewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Path", btnTakePhoto.getTag() + "");
                    startActivity(intent);
                }
            }
        });

        // Current Location btn
        btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                core().present().showToast(getString(R.string.FindingLocation));
                // Starts a new four-fix chain, disabling the photo button until it finishes.
                setLocationUpdate();
            }
        });

        // Location Info btn
        btnLocationInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog animation style
                buildDialogLocationInfo(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
            }
        });
    }

    /**
     * Created in onStart and unregistered in onStop, so it only updates the clock while the screen
     * is visible.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Every menu item, including the home-up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        exit();
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered
        // at runtime.
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    tvTime.setText(sdfWatchTime.format(new Date()));
                }
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers an onStop that runs without a matching onStart registration.
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
    }

    /**
     * Dismisses any open dialog before finishing, then uses no enter animation and the fade_out
     * exit animation.
     */
    public void exit() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {

        }
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * The default back handling runs first; the dialog is then dismissed, with any error ignored.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {

        }
    }
}

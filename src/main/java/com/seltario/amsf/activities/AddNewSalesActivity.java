/*
 * Scans or types a device's serial number and IMEIs, checks each device against the server, and
 * collects the accepted devices into a list that is saved locally as a sales or stock record. The
 * ZXing scanner view fills three labels through handleResult. Both scanning and the manual-input
 * dialog lead into btnAddNewClick, which posts the device to the check endpoint and appends
 * accepted rows to mDeviceSalesList and HMDeviceSalesList. The list keeps a caption row at index 0
 * until saving, so a size of 1 means no device has been accepted. The save button opens
 * buildDialogConfirmation, which writes a Cabinet row and starts sync; appType, taken from the
 * static APP_TYPE at creation, decides the titles, which statuses are accepted and which record is
 * written.
 */
package com.seltario.amsf.activities;

import com.seltario.amsf.BuildConfig;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.DeviceSales;
import com.seltario.amsf.models.api.Salesline;
import com.seltario.amsf.models.api.Sender;
import com.seltario.amsf.models.api.Stockline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.SA_Districts;
import com.seltario.amsf.models.db.SA_Provinces;
import com.seltario.amsf.models.db.SA_Regencies;
import com.seltario.bloomreeflib.controls.ProportionalImageView;
import com.seltario.bloomreeflib.core.GenericAdapter;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.LOG;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.bumptech.glide.Glide;
import com.google.zxing.Result;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class AddNewSalesActivity extends BasicActivity implements ZXingScannerView.ResultHandler {

    /**
     * Set by the caller before starting this activity. onCreate copies it into appType and then
     * resets it to 0, so a later launch that does not set it gets the default title and none of
     * the sales or stock acceptance rules.
     */
    public static int APP_TYPE = 0;

    private static final int ZXING_CAMERA_PERMISSION = 1;
    /**
     * Target activity remembered while the camera permission request is pending;
     * onRequestPermissionsResult starts it only after the permission is granted.
     */
    private Class<?> mClss;

    private ZXingScannerView mScannerView;

    private static final String FLASH_STATE = "FLASH_STATE";

    private boolean mFlash;

    private TextView tvIMEI1;
    private TextView tvIMEI2;
    private TextView tvSN;

    private Button btnReScan;
    private Button btnClear;
    private Button btnAddNew;
    private Button btnSaveMain;
    private Button btnInput;

    /**
     * Mode of this instance: 1 is sales, 2 is stock, and 3 is checked by notCompleted and the save
     * handler; any value other than 1 or 2 gets the guarantee-card title. It survives recreation
     * through onSaveInstanceState.
     */
    int appType = 0;

    ListView elvMain;
    /**
     * Rows shown in elvMain. Index 0 is a DeviceSales holding column captions, so size 1 means no
     * accepted device; the confirmation dialog skips that row and the save handler removes it.
     */
    List<DeviceSales> mDeviceSalesList = new ArrayList<>();
    /**
     * Accepted devices keyed by serial number, IMEI 1 and IMEI 2 concatenated, so btnAddNewClick
     * can skip a device already added. For example serial "A1", IMEI 1 "35" and IMEI 2 "" give the
     * key "A135".
     */
    HashMap<String, DeviceSales> HMDeviceSalesList = new HashMap<>();

    /**
     * Local photo paths set by the photo callbacks in the customer dialog; an empty value makes
     * that dialog show the plus icon instead of a photo.
     */
    String photoFilePath = "";
    String photoDeviceFilePath = "";

    String customerName = "";
    String customerAddress = "";
    String customerAddressProvinceID = "";
    String customerAddressProvince = "";
    String customerAddressRegencyID = "";
    String customerAddressRegency = "";
    String customerAddressDistrictID = "";
    String customerAddressDistrict = "";
    String customerPhoneNumber = "";
    String customerEmailAddress = "";
    /**
     * Spinner positions saved when the customer dialog is confirmed and passed back as the initial
     * selection the next time it is built; -1 until a first selection is saved.
     */
    long provinceLastIndex = -1;
    long regencyLastIndex = -1;
    long districtLastIndex = -1;

    /**
     * Filled from B_httpPath after createFileCabinet; jArrPhoto collects them as {"Photo": path}
     * objects and goes, as a string, into the saved Salesline or Stockline.
     */
    String photoHttpPath = "";
    String photoDeviceHttpPath = "";
    JSONArray jArrPhoto = new JSONArray();

    /**
     * Shared by every dialog builder here, so opening one dialog replaces the reference to the
     * previous one; each button handler dismisses whatever this field holds at that moment.
     */
    Dialog dialog = null;

    /**
     * Province rows ordered by description; a spinner item's id is its index here, which maps a
     * selection back to its ProvinceID.
     */
    List<SA_Provinces> provinces = new ArrayList<>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_add_new_sales);

        // A saved Bundle wins over the static field, so a recreated activity keeps its mode while
        // a fresh launch consumes APP_TYPE.
        appType = state != null ? state.getInt("APP_TYPE") : APP_TYPE;
        APP_TYPE = 0;
        if (state != null) mFlash = state.getBoolean(FLASH_STATE);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Title follows the mode: 1 is sales, 2 is stock, and anything else shows the
        // guarantee-card confirmation title.
        if (appType == 1) getSupportActionBar().setTitle(R.string.AddNewSalesTitle);
        else if (appType == 2) getSupportActionBar().setTitle(R.string.AddNewStockTitle);
        else getSupportActionBar().setTitle(R.string.ConfirmGuaranteeCard);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The scanner view is added in code into the content frame; its camera is started in
        // onResume and stopped in onPause.
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        mScannerView = new ZXingScannerView(this);
        contentFrame.addView(mScannerView);

        tvIMEI1 = (TextView) findViewById(R.id.tvIMEI1);
        tvIMEI2 = (TextView) findViewById(R.id.tvIMEI2);
        tvSN = (TextView) findViewById(R.id.tvSN);

        btnReScan = (Button) findViewById(R.id.btnReScan);
        btnReScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-scan clears only the three labels; devices already accepted stay in the list
                // and map.
                tvIMEI1.setText("");
                tvIMEI2.setText("");
                tvSN.setText("");
            }
        });

        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to a fresh caption row and an empty map, disables save until a device is
                // accepted again, and rebuilds the adapter so the list shows the reset.
                mDeviceSalesList = new ArrayList<>();
                mDeviceSalesList.add(new DeviceSales("SERIAL NUMBER", "IMEI 1", "IMEI 2", "TYPE"));

                HMDeviceSalesList = new HashMap<>();
                btnSaveMain.setEnabled(false);

                initialization();
            }
        });

        // first row acts as the list header
        mDeviceSalesList.add(new DeviceSales("SERIAL NUMBER", "IMEI 1", "IMEI 2", "TYPE"));

        btnAddNew = (Button) findViewById(R.id.btnAddNew);
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnAddNewClick(false);
            }
        });

        btnSaveMain = (Button) findViewById(R.id.btnSave);
        btnSaveMain.setEnabled(false);
        btnSaveMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Proceeds to the confirmation dialog only when the current mode has at least one
                // accepted device; otherwise notCompleted shows a toast.
                if (notCompleted(true)) return;
                buildDialogConfirmation(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
            }
        });

        btnInput = (Button) findViewById(R.id.btnInput);
        btnInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buildDialogManualInput(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
            }
        });

        // The list gets its adapter only in initialization, which runs after a device check or a
        // clear.
        elvMain = (ListView) findViewById(R.id.elvMain);
    }

    /**
     * Customer-details dialog for a sales record. Text fields prefill from the activity fields,
     * the two photo views start photo capture and keep the new path, and three cascading spinners
     * pick province, regency and district from the local database. Confirming copies everything
     * back into the activity fields, builds the photo array and enables the main save button.
     */
    private void buildDialogCustomerInfo(int animStyle) {
        dialog = core().helper().showAnimateDialog(this, R.layout.dialog_cust_info, animStyle);

        final ProportionalImageView ivPhoto = (ProportionalImageView) dialog.findViewById(R.id.ivPhoto);
        final ProportionalImageView ivPhotoDevice = (ProportionalImageView) dialog.findViewById(R.id.ivPhotoDevice);
        final EditText etCustomerName = (EditText) dialog.findViewById(R.id.etCustomerName);
        final EditText etCustomerAddress = (EditText) dialog.findViewById(R.id.etCustomerAddress);
        final EditText etPhoneNumber = (EditText) dialog.findViewById(R.id.etPhoneNumber);
        final EditText etEmailAddress = (EditText) dialog.findViewById(R.id.etEmailAddress);
        final SingleSpinnerSearch spnProvinces = (SingleSpinnerSearch) dialog.findViewById(R.id.spnProvinces);
        final SingleSpinnerSearch spnRegencies = (SingleSpinnerSearch) dialog.findViewById(R.id.spnRegencies);
        final SingleSpinnerSearch spnDistricts = (SingleSpinnerSearch) dialog.findViewById(R.id.spnDistricts);

        // Copied into finals so the anonymous handlers and Glide calls use the paths as they were
        // when the dialog opened.
        final String photoFilePathTmp = photoFilePath;
        final String photoDeviceFilePathTmp = photoDeviceFilePath;

        etCustomerName.setText(customerName);
        etCustomerAddress.setText(customerAddress);
        etPhoneNumber.setText(customerPhoneNumber);
        etEmailAddress.setText(customerEmailAddress);

        // Glide errors are swallowed, so a bad path leaves the image view unchanged instead of
        // stopping the dialog from opening.
        try {
            if (photoFilePathTmp.equals("")) Glide.with(this).load(R.drawable.ic_icon_plus_red).into(ivPhoto);
            else {
                Glide.with(this).load(photoFilePathTmp).into(ivPhoto);
            }

            if (photoDeviceFilePathTmp.equals("")) Glide.with(this).load(R.drawable.ic_icon_plus_red).into(ivPhotoDevice);
            else {
                Glide.with(this).load(photoDeviceFilePathTmp).into(ivPhotoDevice);
            }
        } catch (Exception e) {
        }

        ((Button) dialog.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customerName = etCustomerName.getText().toString();
                customerAddress = etCustomerAddress.getText().toString();
                customerPhoneNumber = etPhoneNumber.getText().toString();
                customerEmailAddress = etEmailAddress.getText().toString();

                // The selected item's id is its list index; storing it lets the next dialog reopen
                // on the same entry.
                if (spnProvinces.getSelectedItems().size() > 0) provinceLastIndex = spnProvinces.getSelectedItems().get(0).getId();
                if (spnRegencies.getSelectedItems().size() > 0) regencyLastIndex = spnRegencies.getSelectedItems().get(0).getId();
                if (spnDistricts.getSelectedItems().size() > 0) districtLastIndex = spnDistricts.getSelectedItems().get(0).getId();

                // notCompleted(false) skips the device-count check in sales mode, so customer info
                // can be confirmed before any device is added.
                if (notCompleted(false)) return;

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // B_httpPath is read right after each createFileCabinet call, so each read pairs
                // with the path passed just before it; reordering these lines would swap the photo
                // and device photo values.
                createFileCabinet(photoFilePath);
                photoHttpPath = B_httpPath;
                createFileCabinet(photoDeviceFilePath);
                photoDeviceHttpPath = B_httpPath;

                try {
                    // Appends two objects to the field-level array, customer photo first and
                    // device photo second.
                    jArrPhoto.put(new JSONObject().put("Photo", photoHttpPath));
                    jArrPhoto.put(new JSONObject().put("Photo", photoDeviceHttpPath));
                } catch (Exception e) {
                }

                btnSaveMain.setEnabled(true);
            }
        });

        ((Button) dialog.findViewById(R.id.btnTakePhoto)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddNewSalesActivity.this, AddPhotoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Photo capture goes through baseTakePhoto with the stored employee code; the
                // callback keeps the new path in the field and shows it in the view.
                baseTakePhoto(false, false, "", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""), 0, 0, null, new Interfaces.TakePhotoListener() {
                    @Override
                    public void onPhotoSaved(String photoFilePathNew) {
                        photoFilePath = photoFilePathNew;

                        try {
                            Glide.with(AddNewSalesActivity.this).load(photoFilePathNew).into(ivPhoto);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        ivPhotoDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the customer photo, storing into photoDeviceFilePath instead.
                baseTakePhoto(false, false, "", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""), 0, 0, null, new Interfaces.TakePhotoListener() {
                    @Override
                    public void onPhotoSaved(String photoDeviceFilePathNew) {
                        photoDeviceFilePath = photoDeviceFilePathNew;

                        try {
                            Glide.with(AddNewSalesActivity.this).load(photoDeviceFilePathNew).into(ivPhotoDevice);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

        try {
            // Rows with RecordStatus 'D' are excluded. If the query throws, the list keeps its
            // previous contents and the spinner is built from them.
            provinces = core().db().getDataList("select * from SA_Provinces where RecordStatus != 'D' order by Description ", SA_Provinces.class);
        } catch (Exception e) {
        }

        List<KeyPairBoolData> items = new ArrayList<>();

        // Item id is the list position, not a database key, so provinces.get(id) recovers the
        // selected row.
        for (int i = 0; i < provinces.size(); i++) {
            KeyPairBoolData provinceTmp = new KeyPairBoolData();
            provinceTmp.setId(i);
            provinceTmp.setName(provinces.get(i).Description);
            provinceTmp.setSelected(false);

            items.add(provinceTmp);
        }

        // Initial selection is 0 when there is exactly one item, otherwise the index saved at the
        // last confirm.
        spnProvinces.setItems(items, items.size() == 1 ? 0 : (int) provinceLastIndex, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> selectedItems) {
                try {
                    if (spnProvinces.getSelectedItems().size() > 0) {
                        // Selecting a province stores its ID and name, then reloads regencies for
                        // that ID and rebuilds the regency spinner; an exception anywhere in this
                        // chain is swallowed and earlier values stay in place.
                        customerAddressProvinceID = provinces.get((int) spnProvinces.getSelectedItems().get(0).getId()).ProvinceID;
                        customerAddressProvince = spnProvinces.getSelectedItems().get(0).getName();

                        // Single quotes are doubled so the ID stays inside the SQL string literal;
                        // for example O'X becomes O''X.
                        final List<SA_Regencies> regencies = core().db().getDataList("select * from SA_Regencies where RecordStatus != 'D' and ProvinceID = '" + customerAddressProvinceID.replace("'", "''") + "' order by Description ", SA_Regencies.class);

                        List<KeyPairBoolData> items = new ArrayList<>();

                        for (int i = 0; i < regencies.size(); i++) {
                            KeyPairBoolData regencyTmp = new KeyPairBoolData();
                            regencyTmp.setId(i);
                            regencyTmp.setName(regencies.get(i).Description);
                            regencyTmp.setSelected(false);

                            items.add(regencyTmp);
                        }

                        // Regency selection repeats the province pattern one level down: store ID
                        // and name, then rebuild districts for that RegencyID.
                        spnRegencies.setItems(items, items.size() == 1 ? 0 : (int) regencyLastIndex, new SpinnerListener() {
                            @Override
                            public void onItemsSelected(List<KeyPairBoolData> selectedItems) {
                                try {
                                    if (spnRegencies.getSelectedItems().size() > 0) {
                                        customerAddressRegencyID = regencies.get((int) spnRegencies.getSelectedItems().get(0).getId()).RegencyID;
                                        customerAddressRegency = spnRegencies.getSelectedItems().get(0).getName();

                                        // Districts are filtered by the chosen regency, with the
                                        // same quote doubling and the same exclusion of 'D' rows.
                                        final List<SA_Districts> districts = core().db().getDataList("select * from SA_Districts where RecordStatus != 'D' and RegencyID = '" + customerAddressRegencyID.replace("'", "''") + "' order by Description ", SA_Districts.class);

                                        List<KeyPairBoolData> items = new ArrayList<>();

                                        for (int i = 0; i < districts.size(); i++) {
                                            KeyPairBoolData districtTmp = new KeyPairBoolData();
                                            districtTmp.setId(i);
                                            districtTmp.setName(districts.get(i).Description);
                                            districtTmp.setSelected(false);

                                            items.add(districtTmp);
                                        }

                                        spnDistricts.setItems(items, items.size() == 1 ? 0 : (int) districtLastIndex, new SpinnerListener() {
                                            @Override
                                            public void onItemsSelected(List<KeyPairBoolData> selectedItems) {
                                                try {
                                                    if (spnDistricts.getSelectedItems().size() > 0) {
                                                        // The district's list index maps back to its
                                                        // DistrictID, the last level of the cascade.
                                                        customerAddressDistrictID = districts.get((int) spnDistricts.getSelectedItems().get(0).getId()).DistrictID;
                                                        customerAddressDistrict = spnDistricts.getSelectedItems().get(0).getName();
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Checks the device in the three labels against the server and adds accepted rows. isAuto is
     * true for scanner results: then the per-device alerts and the failure toast are suppressed,
     * so partial scans stay silent.
     */
    private void btnAddNewClick(final boolean isAuto) {
        // Early exits: this label combination was already accepted, all three labels are empty, or
        // there is no serial number yet. Because of the last one, scanning IMEIs alone never sends
        // a request.
        if (HMDeviceSalesList.containsKey(tvSN.getText().toString() + tvIMEI1.getText().toString() + tvIMEI2.getText().toString())) {
            return;
        }
        if ((tvSN.getText().toString() + tvIMEI1.getText().toString() + tvIMEI2.getText().toString()).equals("")) return;
        if (tvSN.getText().toString().equals("")) return;

        try {
            final ProgressDialog loading = basicWaitDialog();

            // Request body: employee_code plus devices, a JSON array turned into a string that
            // holds one object with serial_number, imei_1 and imei_2.
            final JSONObject jObj = new JSONObject();
            jObj.put("serial_number", tvSN.getText().toString());
            jObj.put("imei_1", tvIMEI1.getText().toString());
            jObj.put("imei_2", tvIMEI2.getText().toString());

            final JSONArray jArr = new JSONArray();
            jArr.put(jObj);

            final JSONObject json = new JSONObject();
            json.put("employee_code", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
            json.put("devices", jArr.toString());

            // Status 1 means success, and result then carries device_result, itself a JSON string
            // of DeviceSales rows.
            core().exec().execute(BuildConfig.PF_IpAdress + "arm/sa_checkdevices", json, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                @Override
                public void onCancelled() {
                }

                @Override
                public void onPostExecuted(int status, String errorCode, String errorMessage, String result) {
                    if (status == 1) {
                        try {
                            JSONObject jRoot = new JSONObject(result);
                            Type listType = new TypeToken<List<DeviceSales>>() {
                            }.getType();

                            final List<DeviceSales> deviceList = core().helper().json().fromJson(jRoot.getString("device_result"), listType);

                            // List and view changes run on the UI thread. The labels are cleared
                            // first, so the next scan starts empty whatever the outcome.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvIMEI1.setText("");
                                    tvIMEI2.setText("");
                                    tvSN.setText("");

                                    for (int i = 0; i < deviceList.size(); i++) {
                                        DeviceSales row = deviceList.get(i);

                                        // Acceptance rule: sales mode takes only status "O"; stock
                                        // mode takes "N" or "O"; other modes accept nothing.
                                        // Accepted rows go into both the map and the list and
                                        // enable save.
                                        if ((appType == 1 && row.Status.equals("O")) || (appType == 2 && (row.Status.equals("N") || row.Status.equals("O")))) {
                                            try {
                                                // The map key is built from the returned row fields,
                                                // while the duplicate check at the top builds it
                                                // from the label text.
                                                HMDeviceSalesList.put(row.SerialNumber + row.IMEI_1 + row.IMEI_2, row);
                                            } catch (Exception e) {
                                            }

                                            mDeviceSalesList.add(row);

                                            if (appType == 1 || appType == 2) btnSaveMain.setEnabled(true);
                                        } else {
                                            // Rejected rows raise an alert only for manual checks.
                                            // The message depends on the status, falling back to
                                            // the raw status text or, for an empty status, to
                                            // device-not-found.
                                            if (appType == 1 && row.Status.equals("N") && !isAuto) {
                                                Config.showAlert("Serial Number: " + row.SerialNumber + "\nIMEI 1: " + row.IMEI_1 + "\nIMEI 2: " + row.IMEI_2 + "\n" + getString(R.string.NotStockedYet), null);
                                            } else if (row.Status.equals("S") && !isAuto) {
                                                Config.showAlert("Serial Number: " + row.SerialNumber + "\nIMEI 1: " + row.IMEI_1 + "\nIMEI 2: " + row.IMEI_2 + "\n" + getString(R.string.HasBeenSold), null);
                                            } else if (row.Status.equals("A") && !isAuto) {
                                                Config.showAlert("Serial Number: " + row.SerialNumber + "\nIMEI 1: " + row.IMEI_1 + "\nIMEI 2: " + row.IMEI_2 + "\n" + getString(R.string.HasBeenActivated), null);
                                            } else if (!row.Status.equals("") && !isAuto) {
                                                Config.showAlert("Serial Number: " + row.SerialNumber + "\nIMEI 1: " + row.IMEI_1 + "\nIMEI 2: " + row.IMEI_2 + "\nStatus: " + row.Status, null);
                                            } else if (!isAuto) {
                                                Config.showAlert("Serial Number: " + row.SerialNumber + "\nIMEI 1: " + row.IMEI_1 + "\nIMEI 2: " + row.IMEI_2 + "\n" + getString(R.string.DeviceNotFound), null);
                                            }
                                        }
                                    }

                                    // Rebuilds the adapter so the list shows any newly accepted
                                    // rows.
                                    initialization();
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else if (!isAuto) core().present().showToast(getString(R.string.SyncFailed));

                    // The wait dialog is dismissed here on both outcomes, which can happen before
                    // the posted UI work has run.
                    if (loading != null)
                        if (loading.isShowing())
                            loading.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Manual entry dialog prefilled from the labels. Saving copies the values back to the labels
     * and runs the same server check as a scan, but with alerts enabled.
     */
    private void buildDialogManualInput(int animStyle) {
        dialog = core().helper().showAnimateDialog(this, R.layout.dialog_manual_input, animStyle);

        final EditText etSerialNumber = (EditText) dialog.findViewById(R.id.etSerialNumber);
        final EditText etIMEI_1 = (EditText) dialog.findViewById(R.id.etIMEI_1);
        final EditText etIMEI_2 = (EditText) dialog.findViewById(R.id.etIMEI_2);

        etIMEI_1.setText(tvIMEI1.getText().toString());
        etIMEI_2.setText(tvIMEI2.getText().toString());
        etSerialNumber.setText(tvSN.getText().toString());

        // In the localhost build flavor, the three fields are overwritten with fixed values after
        // the label text is copied in.
        if (BuildConfig.FLAVOR.equals("localhost")) {
            etIMEI_1.setText("353254094403363");
            etIMEI_2.setText("353254094476369");
            etSerialNumber.setText("S4Z1S31S0BC170272637");
        }

        ((Button) dialog.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank serial number keeps the dialog open and changes nothing.
                if (etSerialNumber.getText().toString().equals("")) return;

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                tvIMEI1.setText(etIMEI_1.getText().toString());
                tvIMEI2.setText(etIMEI_2.getText().toString());
                tvSN.setText(etSerialNumber.getText().toString());

                btnAddNewClick(false);
            }
        });
    }

    /**
     * Returns true and shows a toast when the current mode has no accepted device, that is when
     * only the caption row is left. In sales mode the check runs only if isCheckDevice is true;
     * modes other than 1, 2 and 3 always pass.
     */
    private boolean notCompleted(final boolean isCheckDevice) {
        String errorMessage = "";

        if (appType == 1) {
            if (isCheckDevice && mDeviceSalesList.size() == 1) errorMessage += getString(R.string.MsgNoDevice) + "\n";
        } else if (appType == 2) {
            if (mDeviceSalesList.size() == 1) errorMessage += getString(R.string.MsgNoDeviceStock) + "\n";
        } else if (appType == 3) {
            if (mDeviceSalesList.size() == 1) errorMessage += getString(R.string.MsgNoDeviceConfirmed) + "\n";
        }

        if (!errorMessage.equals("")) {
            core().present().showToast(errorMessage);
            return true;
        }

        return false;
    }

    /**
     * Summary dialog before saving: lists each device's type and shows both photos. Confirming
     * builds the title and device summary, writes the record for the mode and starts sync.
     */
    private void buildDialogConfirmation(int animStyle) {
        dialog = core().helper().showAnimateDialog(this, R.layout.dialog_new_order_confirmation, animStyle);

        TextView tvDetailOrder = (TextView) dialog.findViewById(R.id.tvDetailOrder);
        ProportionalImageView ivPhoto = (ProportionalImageView) dialog.findViewById(R.id.ivPhoto);
        ProportionalImageView ivPhotoDevice = (ProportionalImageView) dialog.findViewById(R.id.ivPhotoDevice);

        String detailOrder = "";
        if (appType == 1) detailOrder += core().helper().getStringRes(R.string.Detail) + ": \n";
        // Starts at 1 to skip the caption row.
        for (int i = 1; i < mDeviceSalesList.size(); i++) {
            detailOrder += getString(R.string.Device) + ": " + mDeviceSalesList.get(i).TypeDescription + "\n";
        }
        tvDetailOrder.setText(detailOrder);

        try {
            Glide.with(this).load(photoFilePath).into(ivPhoto);
            Glide.with(this).load(photoDeviceFilePath).into(ivPhotoDevice);
        } catch (Exception e) {
        }

        ((Button) dialog.findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                String title = "";
                // Sales titles carry the customer name; stock and confirmation modes use fixed
                // strings, and other modes leave the title empty.
                if (appType == 1) title = getString(R.string.Sales) + " " + getString(R.string.Name) + ": " + customerName;
                else if (appType == 2) title = getString(R.string.Stock);
                else if (appType == 3) title = getString(R.string.ConfirmKG);

                // drop the header row before saving
                mDeviceSalesList.remove(0);

                String subDescription = "";
                // One device gives "Device: X" with no newline; several give one line each, each
                // ending in a newline. For example A and B give "Device: A\nDevice: B\n".
                if (mDeviceSalesList.size() == 1) subDescription += getString(R.string.Device) + ": " + mDeviceSalesList.get(0).TypeDescription;
                else for (int i = 0; i < mDeviceSalesList.size(); i++) subDescription += getString(R.string.Device) + ": " + mDeviceSalesList.get(i).TypeDescription + "\n";

                try {
                    // Sales mode writes a "SALES" Cabinet whose payloads are JSON: a Sender built
                    // from the stored employee info, and a Salesline with the customer and address
                    // fields, title, summary, posting date, the photo array string and the device
                    // list without its caption row.
                    if (appType == 1) {
                        final Cabinet saveCabinet;
                        final String postingDate = Config.sdfLong.format(Config.getNewDate());

                        saveCabinet = /* save data sales to db manually */
                                new Cabinet("SALES", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                                        core().helper().json().toJson(new Sender(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""), core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""),
                                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""), core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", ""))),
                                        core().helper().json().toJson(new Salesline("SALES", "NEWORDER", "NORD", 0, customerName, customerAddressProvinceID, customerAddressProvince, customerAddressRegencyID, customerAddressRegency, customerAddressDistrictID, customerAddressDistrict, customerAddress, customerPhoneNumber, customerEmailAddress,
                                                title, subDescription, postingDate, 0d, 0d, "", jArrPhoto.toString(), core().helper().json().toJson(mDeviceSalesList))),
                                        core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
                        core().db().insert(saveCabinet);
                    }
                    else if (appType == 2) {
                        // Stock mode writes a "STOCK" Cabinet with the same Sender and a Stockline
                        // that has no customer fields.
                        final Cabinet saveCabinet;
                        final String postingDate = Config.sdfLong.format(Config.getNewDate());

                        saveCabinet = /* save data stock to db manually */
                                new Cabinet("STOCK", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                                        core().helper().json().toJson(new Sender(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""), core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""),
                                                core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""), core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", ""))),
                                        core().helper().json().toJson(new Stockline("STOCK", "NEWSTOCK", "NSTK", 0, title, subDescription, postingDate, 0d, 0d, "", jArrPhoto.toString(), core().helper().json().toJson(mDeviceSalesList))),
                                        core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
                        core().db().insert(saveCabinet);
                    } else {
                        // Any other mode leaves here without writing or syncing, although the
                        // caption row has already been removed.
                        return;
                    }
                } catch (Exception e) {
                    // A failed insert is only logged; sync below still runs.
                    LOG.saveLOG(e);
                }

                // Sync starts after the local insert so the new Cabinet row is part of it.
                basicExecuteSyncModals();
            }
        });

        ((Button) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    @Override
    public void handleResult(Result rawResult) {
        TextView txtTmp; String txtResult = rawResult.getText().toString().trim();
        // Digit-only text is treated as an IMEI. It fills IMEI 1 if that is empty, otherwise IMEI
        // 2 unless it equals IMEI 1, in which case it is ignored; any other text is the serial
        // number. For example scanning 111, 111, 222 and then S9 leaves IMEI 1 "111", IMEI 2 "222"
        // and SN "S9". The pattern also matches an empty string.
        if (txtResult.matches("^[0-9]*$")) {
            if (tvIMEI1.getText().toString().trim().equals("")) txtTmp = tvIMEI1; else if (!tvIMEI1.getText().toString().trim().equals(txtResult)) txtTmp = tvIMEI2; else txtTmp = null;
        } else txtTmp = tvSN;

        if (txtTmp != null) txtTmp.setText(txtResult);

        // The auto check runs after every scan but returns early until a serial number is present.
        btnAddNewClick(true);

        // The scanner view stops delivering results after one; resumeCameraPreview re-arms it
        // after a 500 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mScannerView.resumeCameraPreview(AddNewSalesActivity.this);
                } catch (Exception e) {
                    LOG.saveLOG(e);
                }
            }
        }, 500);
    }

    /**
     * Rebuilds the adapter over the current list. The holder is stored in the row's tag, so
     * recycled rows skip the findViewById lookups; the caption row renders like any other row.
     */
    public void initialization() {
        elvMain.setAdapter(new GenericAdapter(getApplicationContext(), mDeviceSalesList, R.layout.list_scan_item, new Interfaces.GenericAdapter() {
            @Override
            public View onItemCreated(View itemView, Object object, int position) {
                DeviceViewHolder holder;

                if (itemView.getTag() == null) {
                    holder = new DeviceViewHolder();
                    holder.tvSerialNumber = (TextView) itemView.findViewById(R.id.tvSerialNumber);
                    holder.tvTypeDescription = (TextView) itemView.findViewById(R.id.tvTypeDescription);

                    itemView.setTag(holder);
                } else holder = (DeviceViewHolder) itemView.getTag();

                DeviceSales device = (DeviceSales) object;

                holder.tvSerialNumber.setText(device.SerialNumber);
                holder.tvTypeDescription.setText(device.TypeDescription);

                return itemView;
            }
        }));
    }

    /**
     * Starts the activity directly if the camera permission is held; otherwise it keeps the class
     * and requests the permission, and the start happens in onRequestPermissionsResult.
     */
    public void launchActivity(Class<?> clss) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            mClss = clss;
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, ZXING_CAMERA_PERMISSION);
        } else {
            startActivity(new Intent(this, clss));
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case ZXING_CAMERA_PERMISSION:
                // An empty grantResults array, as when the request is cancelled, is treated like a
                // refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (mClss != null) {
                        startActivity(new Intent(this, mClss));
                    }
                } else {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mScannerView.setResultHandler(this);
            mScannerView.setAspectTolerance(0.2f);
            mScannerView.startCamera();
            mScannerView.setFlash(mFlash);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The camera is stopped whenever the activity pauses, so it is started again in
            // onResume.
            mScannerView.stopCamera();
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flash state and mode are restored by onCreate when the activity is recreated.
        outState.putBoolean(FLASH_STATE, mFlash);
        outState.putInt("APP_TYPE", appType);
    }

    /**
     * Flips the stored flash state and applies it; the value is kept across recreation and
     * reapplied in onResume.
     */
    public void toggleFlash(final View v) {
        mFlash = !mFlash;
        try {
            mScannerView.setFlash(mFlash);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
    }
}

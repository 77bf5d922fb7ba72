/*
 * Shows one cabinet record passed in through the static CABINET field, lets the user act on it,
 * and writes the chosen status back to the local Cabinet table. onCreate wires the buttons and
 * then calls initialization. That method parses the record body into an AdapterHolder by
 * CabinetType, sets the approval and close mode flags, picks which buttons show, fills the photo
 * slider and builds the detail text. Each action button calls updateTimeline with a status code
 * and then exit. updateTimeline parses the body again, may swap the code based on the user's job
 * description for POSM types, appends newly taken photos and runs one SQL update. The cabinet,
 * slideList and jArrPhoto fields carry state between these steps, and initialization fills them
 * before any click can reach updateTimeline.
 */
package com.seltario.amsf.activities;

import com.seltario.amsf.BuildConfig;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.AdapterHolder;
import com.seltario.amsf.models.api.POSMBrandingline;
import com.seltario.amsf.models.api.Salesline;
import com.seltario.amsf.models.api.Stockline;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.PreviewActivity;
import com.bloomreef.slider.model.Slide;
import com.bloomreef.slider.ui.Slider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members used unqualified below, such as core(), baseTakePhoto, createFileCabinet, B_httpPath,
 * containInArray and basicExecuteSyncModals, come from the BasicActivity hierarchy.
 */
public class ApprovalActivity extends BasicActivity {
    Slider slider;
    List<Slide> slideList;
    /**
     * The launching code sets this before starting the activity; onCreate copies it into cabinet
     * and clears it so a later launch cannot pick up a stale record.
     */
    public static Cabinet CABINET;
    private Cabinet cabinet = null;
    private Button btnReject, btnApprove, btnOk, btnChangePrice, btnTakePhoto, btnClose;
    private TextView tvDetail;
    /**
     * isNeedApproval selects approve/reject mode and isNeedToBeClosed selects photo-and-close
     * mode; exit() also reads both to decide whether to finish directly.
     */
    private boolean isNeedApproval = false, isNeedToBeClosed = false;
    private String photoFilePath = "";
    /**
     * Holds the photo entries already stored on the record; its length marks the slide index where
     * photos taken in this session begin, and updateTimeline appends those new photos to it before
     * saving.
     */
    JSONArray jArrPhoto = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cabinet = CABINET;
        CABINET = null;
        if (cabinet == null) exit();
        slider = findViewById(R.id.slider);
        slideList = new ArrayList<>();
        btnReject = findViewById(R.id.btnReject);
        btnApprove = findViewById(R.id.btnApprove);
        btnOk = findViewById(R.id.btnOk);
        btnChangePrice = findViewById(R.id.btnChangePrice);
        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        btnClose = findViewById(R.id.btnClose);
        tvDetail = findViewById(R.id.tvDetail);
        // Each action button writes one status code through updateTimeline and then leaves via
        // exit: reject uses B, approve P, change-price W and close X, while OK only leaves.
        btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeline("B");
                exit();
            }
        });
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeline("P");
                exit();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        btnChangePrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeline("W");
                exit();
            }
        });
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a photo saves nothing to the record by itself; the captured file only
                // becomes a slide, and updateTimeline writes it into the body when Close is
                // pressed.
                baseTakePhoto(false, false, "", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""), 0.0, 0.0, null, new Interfaces.TakePhotoListener() {
                    @Override
                    public void onPhotoSaved(String path) {
                        btnClose.setTag(path);
                        photoFilePath = path;
                        try {
                            // The caption number counts only photos added in this session: with 2
                            // stored photos and 2 slides, the first new photo gets 2 + 1 - 2 = 1
                            // and the next 3 + 1 - 2 = 2. An exception here is swallowed and also
                            // skips enabling Close.
                            slideList.add(new Slide(0, path, getResources().getDimensionPixelSize(R.dimen.slider_image_corner), "Penutupan-" + (slideList.size() + 1 - jArrPhoto.length())));
                            // The slider is rebuilt from the full list each time and posted to the
                            // UI thread, because this code does not fix which thread runs the
                            // callback.
                            ApprovalActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    slider.removeAllSlides();
                                    slider.addSlides(slideList);
                                }
                            });
                            // Close starts disabled in close mode, so at least one photo must be
                            // added before the record can be closed.
                            btnClose.setEnabled(true);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeline("X");
                exit();
            }
        });
        // Runs after all views and listeners are set, because it changes button visibility and
        // reads the cabinet copied above.
        initialization();
    }

    /**
     * The back press is swallowed, so the screen can only be left through the buttons or the
     * toolbar's options item.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * With neither flag set the screen just fades out; in approval or close mode it hands off to
     * basicExecuteSyncModals instead of finishing here.
     */
    private void exit() {
        if (!isNeedApproval && !isNeedToBeClosed) {
            finish();
            overridePendingTransition(0, R.anim.fade_out);
        } else basicExecuteSyncModals();
    }

    /**
     * Any options item, including up, finishes directly with no status update and without the sync
     * path that exit takes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        overridePendingTransition(0, R.anim.fade_out);
        return true;
    }

    /**
     * Any exception in parsing or view setup is caught and ignored, which leaves whatever the
     * layout and earlier steps already set.
     */
    private void initialization() {
        try {
            AdapterHolder adapterHolder = new AdapterHolder();
            // Each CabinetType has its own body model, but every branch copies the same fields
            // into one AdapterHolder, so the rest of this method does not depend on the type;
            // unlisted types fall back to Timeline.
            if (cabinet.CabinetType.equals("SALES")) {
                Salesline jsonObj = new CustomHelper().json().fromJson(cabinet.Body, Salesline.class);
                adapterHolder.TransactionSubType = jsonObj.TransactionSubType;
                adapterHolder.EventHeader = jsonObj.EventHeader;
                adapterHolder.EventDetail = jsonObj.EventDetail;
                adapterHolder.PhotoURL = jsonObj.PhotoURL;
                adapterHolder.Reason = jsonObj.Reason;
                adapterHolder.NeedApproval = jsonObj.NeedApproval;
                adapterHolder.EventDate = jsonObj.EventDate;
                adapterHolder.RecordStatus = jsonObj.RecordStatus;
            } else if (cabinet.CabinetType.equals("STOCK")) {
                Stockline jsonObj = new CustomHelper().json().fromJson(cabinet.Body, Stockline.class);
                adapterHolder.TransactionSubType = jsonObj.TransactionSubType;
                adapterHolder.EventHeader = jsonObj.EventHeader;
                adapterHolder.EventDetail = jsonObj.EventDetail;
                adapterHolder.PhotoURL = jsonObj.PhotoURL;
                adapterHolder.Reason = jsonObj.Reason;
                adapterHolder.NeedApproval = jsonObj.NeedApproval;
                adapterHolder.EventDate = jsonObj.EventDate;
                adapterHolder.RecordStatus = jsonObj.RecordStatus;
            } else if (cabinet.CabinetType.equals("PSMBRD") || cabinet.CabinetType.equals("PDGPBD")) {
                POSMBrandingline jsonObj = new CustomHelper().json().fromJson(cabinet.Body, POSMBrandingline.class);
                adapterHolder.TransactionSubType = jsonObj.TransactionSubType;
                adapterHolder.EventHeader = jsonObj.EventHeader;
                adapterHolder.EventDetail = jsonObj.EventDetail;
                adapterHolder.PhotoURL = jsonObj.PhotoURL;
                // For POSM types the price goes into Reason with an Rp prefix, which the detail
                // text later uses to label it as a price. The pattern "#,000" groups thousands and
                // keeps at least three digits, so 1500000 shows as Rp. 1,500,000 and 5 as Rp. 005.
                adapterHolder.Reason = "Rp. " + new DecimalFormat("#,000").format(jsonObj.TotalPrice);
                adapterHolder.NeedApproval = jsonObj.NeedApproval;
                adapterHolder.EventDate = jsonObj.EventDate;
                adapterHolder.RecordStatus = jsonObj.RecordStatus;
            } else {
                Timeline jsonObj = core().helper().json().fromJson(cabinet.Body, Timeline.class);
                adapterHolder.TransactionSubType = jsonObj.TransactionSubType;
                adapterHolder.EventHeader = jsonObj.EventHeader;
                adapterHolder.EventDetail = jsonObj.EventDetail;
                adapterHolder.PhotoURL = jsonObj.PhotoURL;
                adapterHolder.Reason = jsonObj.Reason;
                adapterHolder.NeedApproval = jsonObj.NeedApproval;
                adapterHolder.EventDate = jsonObj.EventDate;
                adapterHolder.RecordStatus = jsonObj.RecordStatus;
            }
            // Approval mode needs NeedApproval equal to 1, a status found in the pipe-joined list
            // (Z passes, P does not) and one of the two PDG types.
            if (adapterHolder.NeedApproval == 1 && "N|R|E|Z|V|U|".contains(adapterHolder.RecordStatus)) {
                if (cabinet.CabinetType.equals("PDGITM") || cabinet.CabinetType.equals("PDGPBD")) isNeedApproval = true;
            }
            // Close mode applies to the three listed types only while the record status is 8.
            if ((cabinet.CabinetType.equals("REQUES") || cabinet.CabinetType.equals("PSMBRD") || cabinet.CabinetType.equals("PDGPBD"))
                    && "8|".contains(adapterHolder.RecordStatus)) {
                isNeedToBeClosed = true;
                // Rewriting the type sends updateTimeline down the POSM branch, including for
                // REQUES records. The close query does not filter on CabinetType, so the
                // rewritten value does not block that update.
                cabinet.CabinetType = "PSMBRD";
            }
            // Approval mode shows approve and reject, and offers change price only when the status
            // is V.
            if (isNeedApproval) {
                getSupportActionBar().setTitle(R.string.TitleApproval);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                btnApprove.setVisibility(View.VISIBLE);
                btnReject.setVisibility(View.VISIBLE);
                btnOk.setVisibility(View.GONE);
                if (adapterHolder.RecordStatus.equals("V")) btnChangePrice.setVisibility(View.VISIBLE);
            } else if (isNeedToBeClosed) {
                btnApprove.setVisibility(View.GONE);
                btnReject.setVisibility(View.GONE);
                btnOk.setVisibility(View.GONE);
                btnChangePrice.setVisibility(View.GONE);
                btnTakePhoto.setVisibility(View.VISIBLE);
                btnClose.setVisibility(View.VISIBLE);
                btnClose.setEnabled(false);
            } else {
                getSupportActionBar().setTitle(R.string.TitleViewDetails);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                btnApprove.setVisibility(View.GONE);
                btnReject.setVisibility(View.GONE);
                btnOk.setVisibility(View.VISIBLE);
            }
            getSupportActionBar().setSubtitle(adapterHolder.TransactionSubType);
            // PhotoURL holds either a JSON array of objects with Photo and an optional
            // Description, detected by a bracket, or a single plain URL.
            if (adapterHolder.PhotoURL != null && !adapterHolder.PhotoURL.equals("")) {
                // Only the presence of a bracket is checked; a parse failure is printed and leaves
                // the slides added so far.
                boolean multiple = adapterHolder.PhotoURL.contains("[");
                try {
                    if (multiple) {
                        jArrPhoto = new JSONArray(adapterHolder.PhotoURL);
                        for (int i = 0; i < jArrPhoto.length(); i++) {
                            String tempDesc = "";
                            try {
                                tempDesc = jArrPhoto.getJSONObject(i).get("Description").toString();
                            } catch (Exception ignored) {
                            }
                            // Slide ids follow array order. The stored local-host prefix is
                            // replaced by BuildConfig.PF_IpAdress for display, while jArrPhoto
                            // keeps the stored form.
                            slideList.add(new Slide(i, jArrPhoto.getJSONObject(i).get("Photo").toString().replace("http://localhost", BuildConfig.PF_IpAdress), getResources().getDimensionPixelSize(R.dimen.slider_image_corner), tempDesc));
                        }
                    } else {
                        // A single URL gets the caption ID 0 and is wrapped as a one-entry array,
                        // so jArrPhoto's length still equals the number of loaded slides.
                        slideList.add(new Slide(0, adapterHolder.PhotoURL.replace("http://localhost", BuildConfig.PF_IpAdress), getResources().getDimensionPixelSize(R.dimen.slider_image_corner), "ID " + 0));
                        jArrPhoto.put(new JSONObject().put("Photo", adapterHolder.PhotoURL));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ApprovalActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        slider.removeAllSlides();
                        slider.addSlides(slideList);
                    }
                });
                // Tapping a slide opens PreviewActivity and passes that slide's image URL as the
                // Path extra.
                slider.setItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent(getApplicationContext(), PreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("Path", slideList.get(i).getImageUrl());
                        startActivity(intent);
                    }
                });
            }
            // The text is built line by line, and each line is added only when its value is
            // non-empty; an unlisted status yields no status line.
            String finalText = "";
            String status = "";
            // P and Q share the approved label, B and C the rejected one, and E and F the
            // escalated one.
            if (adapterHolder.RecordStatus.equals("P")) status = getString(R.string.Approved);
            else if (adapterHolder.RecordStatus.equals("B")) status = getString(R.string.Rejected);
            else if (adapterHolder.RecordStatus.equals("Q")) status = getString(R.string.Approved);
            else if (adapterHolder.RecordStatus.equals("C")) status = getString(R.string.Rejected);
            else if (adapterHolder.RecordStatus.equals("E") || adapterHolder.RecordStatus.equals("F"))
                status = getString(R.string.Escalated);
            else if (adapterHolder.RecordStatus.equals("R")) status = getString(R.string.Read);
            else if (adapterHolder.RecordStatus.equals("Z"))
                status = getString(R.string.NeedSuperiorApproval);
            else if (adapterHolder.RecordStatus.equals("A"))
                status = getString(R.string.NeedAdminProcess);
            else if (adapterHolder.RecordStatus.equals("V"))
                status = getString(R.string.NeedPriceApproval);
            else if (adapterHolder.RecordStatus.equals("W"))
                status = getString(R.string.NeedChangePrice);
            else if (adapterHolder.RecordStatus.equals("T")) status = getString(R.string.PriceApproved);
            else if (adapterHolder.RecordStatus.equals("U"))
                status = getString(R.string.PriceNeedSuperiorApproval);
            else if (adapterHolder.RecordStatus.equals("8"))
                status = getString(R.string.NeedToBeClosed);
            else if (adapterHolder.RecordStatus.equals("X")) status = getString(R.string.ClosedBySPV);
            else if (adapterHolder.RecordStatus.equals("9")) status = getString(R.string.ClosedByAdmin);
            if (adapterHolder.EventHeader != null && !adapterHolder.EventHeader.equals(""))
                finalText += getString(R.string.Event) + ": " + adapterHolder.EventHeader + "\n";
            if (adapterHolder.EventDetail != null && !adapterHolder.EventDetail.equals(""))
                finalText += getString(R.string.Detail) + ": " + adapterHolder.EventDetail + "\n";
            if (!status.equals("")) finalText += getString(R.string.Status) + ": " + status + "\n";
            if (adapterHolder.Reason != null && !adapterHolder.Reason.equals("")) {
                // A reason starting with Rp is treated as a price from the POSM branch and is
                // dropped entirely for the NEWPOSM subtype.
                if (adapterHolder.Reason.startsWith("Rp")) {
                    if (!adapterHolder.TransactionSubType.equals("NEWPOSM"))
                        finalText += getString(R.string.Price) + ": " + adapterHolder.Reason + "\n";
                } else
                    finalText += getString(R.string.Reason) + ": " + adapterHolder.Reason + "\n";
            }
            // Config.parse reads the stored date string and Config.sdfDate formats it for display.
            if (adapterHolder.EventDate != null && !adapterHolder.EventDate.equals(""))
                finalText += getString(R.string.Date) + ": " + Config.sdfDate.format(Config.parse(adapterHolder.EventDate)) + "\n";
            tvDetail.setText(finalText);
            tvDetail.setFocusable(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses the original body again instead of using AdapterHolder, so every field of the typed
     * model is kept; only RecordStatus changes, plus the approver and photo fields for POSM types.
     */
    private void updateTimeline(String status) {
        Object model = null;
        if (cabinet.CabinetType.equals("SALES")) {
            Salesline jsonObj = new CustomHelper().json().fromJson(cabinet.Body, Salesline.class);
            jsonObj.RecordStatus = status;
            model = jsonObj;
        } else if (cabinet.CabinetType.equals("STOCK")) {
            Stockline jsonObj = new CustomHelper().json().fromJson(cabinet.Body, Stockline.class);
            jsonObj.RecordStatus = status;
            model = jsonObj;
        } else if (cabinet.CabinetType.equals("PSMBRD") || cabinet.CabinetType.equals("PDGPBD")) {
            POSMBrandingline jsonObj = new CustomHelper().json().fromJson(cabinet.Body, POSMBrandingline.class);
            String[] ASM = {"Area Sales Manager"};
            String[] RSM = {"Regional Sales Manager"};
            String[] NSD = {"Nasional Sales Division Head"};
            if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), ASM)) {
                if (status.equals("P") && "N|R|E|".contains(cabinet.RecordStatus)) {
                    status = "Z";
                    jsonObj.ASMID = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                    jsonObj.ASMName = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "");
                }
            }
            if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), RSM)) {
                if (status.equals("P") && "N|R|E|Z|".contains(cabinet.RecordStatus)) {
                    status = "A";
                    jsonObj.RSMID = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                    jsonObj.RSMName = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "");
                }
                //approval price
                if (status.equals("P") && "V|".contains(cabinet.RecordStatus)) {
                    status = "T";
                    jsonObj.RSMID = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                    jsonObj.RSMName = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "");
                }
            }

            // The NSD rules change only the status and store no approver identity.
            if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), NSD)) {
                if (status.equals("P") && "N|R|E|Z|".contains(cabinet.RecordStatus)) {
                    status = "A";
                }

                //approval price
                if (status.equals("P") && "V|U|".contains(cabinet.RecordStatus)) {
                    status = "T";
                }
            }

            jsonObj.RecordStatus = status;
            try {
                // Slides from index lastPhoto onward were taken in this session. With 1 stored
                // photo and 3 slides, indexes 1 and 2 are appended. For each one createFileCabinet
                // is called with its path, and B_httpPath is read right after, so each entry takes
                // the value present after that call.
                int lastPhoto = jArrPhoto.length();
                for (int j = 0; j < slideList.size(); j++) {
                    if (j >= lastPhoto) {
                        //save the slide to cabinet
                        createFileCabinet(slideList.get(j).getImageUrl());
                        jArrPhoto.put(new JSONObject().put("Photo", B_httpPath).put("Description", slideList.get(j).getDescription()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // PhotoURL is always rewritten as a JSON array. A single loaded URL becomes its first
            // entry.
            jsonObj.PhotoURL = jArrPhoto.toString();
            model = jsonObj;
        } else {
            Timeline jsonObj = core().helper().json().fromJson(cabinet.Body, Timeline.class);
            jsonObj.RecordStatus = status;
            model = jsonObj;
        }
        // The default update matches only the same CabinetID, type and owner, a listed status and
        // SyncType R, so a record already moved to another state is left as is; single quotes in
        // the body are doubled for the SQL literal.
        String query = "update Cabinet set RecordStatus = '" + status + "', UpdatedBy = 'N2S', Body = '" + core().helper().json().toJson(model).replace("'", "''") + "' " +
                "where CabinetID = '" + sqlText(cabinet.CabinetID) + "' and RecordStatus in ('N', 'R', 'E', 'F', 'Z', 'V', '8', 'U', 'T') " +
                "and SyncType = 'R' and CabinetType = '" + sqlText(cabinet.CabinetType) + "' and OwnerID = '" + sqlText(cabinet.OwnerID) + "' ";
        // Closing needs the row to be in status 8 only. CabinetType is not compared because it may
        // have been rewritten to PSMBRD in initialization.
        if (status.equals("X")) {
            query = "update Cabinet set RecordStatus = '" + status + "', UpdatedBy = 'N2S', Body = '" + core().helper().json().toJson(model).replace("'", "''") + "' " +
                    "where CabinetID = '" + sqlText(cabinet.CabinetID) + "' and RecordStatus in ('8') and OwnerID = '" + sqlText(cabinet.OwnerID) + "' ";
        }else {
            // The origin owner is matched only when the record has one.
            if (cabinet.OriginOwnerID != null && !cabinet.OriginOwnerID.equals(""))
                query += "and OriginOwnerID = '" + sqlText(cabinet.OriginOwnerID) + "'";
        }
        // Nothing is returned, so this screen cannot tell whether a row was actually updated.
        core().db().executeSQLNoReturn(query);
    }

    /**
     * Doubles each single quote, so a'b becomes a''b; a null value becomes the text null through
     * String.valueOf.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}

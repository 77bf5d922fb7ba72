/*
 * Records a POSM or branding placement. The user picks an item from a grid dialog loaded from the
 * server, may pick a store, enters a count and notes, and takes one or more photos. Each photo
 * becomes a slide in slideList. The item tapped in the dialog is kept in selectedPOSMBrandingItem,
 * and its text goes into tvItemDescription. On save, notCompleted checks the form first. Then the
 * slides, form fields and stored employee data from core().dp() are packed into a POSMBrandingline
 * and a Sender, serialized into one Cabinet row and inserted locally before basicExecuteSyncModals
 * runs. GLOBAL_ITEM_TYPE decides the codes written and whether the grid shows allocated counts.
 */
package com.seltario.amsf.activities;

import com.seltario.amsf.BuildConfig;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.models.api.POSMBrandingItem;
import com.seltario.amsf.models.api.POSMBrandingline;
import com.seltario.amsf.models.api.Sender;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.Store;
import com.seltario.bloomreeflib.controls.ProportionalImageView;
import com.seltario.bloomreeflib.core.GenericAdapter;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.LOG;
import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.androidbuts.multispinnerfilter.SpinnerListener;
import com.bloomreef.slider.model.Slide;
import com.bloomreef.slider.ui.Slider;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class POSMBrandingActivity extends BasicActivity {
    //------------------------------------------------------------------------------------------NON DB VARIABLE
    public static String TITLE  = "";
    /**
     * Holds the photos taken on this screen, in order. Each slide's id is its index when created,
     * and its caption is Photo-n with n starting at 1. The list is created in onCreate.
     */
    List<Slide> slideList;
    //------------------------------------------------------------------------------------------WIDGET
    private Button btnSelect;
    private Button btnSave;
    private Button btnTakePhoto;
    private EditText etItemCount;
    private EditText etNotes;
    private ProportionalImageView ivPhoto;
    private TextView tvItemDescription;
    private SingleSpinnerSearch spnSearchStoreSingle;
    Slider slider;
    //------------------------------------------------------------------------------------------VARIABLE
    Dialog dialog = null;
    /**
     * Holds the path of the most recent photo only. notCompleted requires it to be non-empty,
     * which means at least one photo has been taken.
     */
    private String photoFilePath = "";
    private List<POSMBrandingItem> posmBrandingItems = new ArrayList<>();
    /**
     * Stays null until a grid picture is tapped. That tap also fills tvItemDescription, and in
     * this code the description is set nowhere else. So the non-blank description check in
     * notCompleted is what keeps this non-null when save reads ItemAllocatedCount and ItemCode.
     */
    private POSMBrandingItem selectedPOSMBrandingItem = null;
    /**
     * The values -1 and an empty store name remain when the store spinner is hidden or nothing is
     * picked, and they are saved as they stand.
     */
    private int selectedStoreID = -1;
    private String selectedStore = "";
    /**
     * Filled by initStore. Spinner entry ids are indexes into this list, so it must keep the same
     * order after setItems.
     */
    private List<Store> stores = new ArrayList<>();
    /**
     * Rebuilt at the start of every save press, so photo entries from an earlier press are not
     * appended twice.
     */
    JSONArray jArrPhoto = new JSONArray();
    private String recordStatus = "N";
    //-------------------------------------------------------------------------------------------OVERRIDE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_posm_branding);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // TITLE is read only here, so a value assigned after onCreate does not change the toolbar.
        getSupportActionBar().setTitle(TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        //------------------------------------------------------------------------------------------INITIAL WIDGET
        btnSelect = (Button) findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every press opens a new dialog and fetches the item list from the server again.
                buildDialogItemSelect(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
            }
        });
        tvItemDescription = (TextView) findViewById(R.id.tvItemDescription);

        spnSearchStoreSingle = (SingleSpinnerSearch) findViewById(R.id.spnSearchStoreSingle);

        btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
        btnSave = (Button) findViewById(R.id.btnSave);
        ivPhoto = (ProportionalImageView) findViewById(R.id.ivPhoto);
        etItemCount = (EditText) findViewById(R.id.etItemCount);
        etNotes = (EditText) findViewById(R.id.etNotes);

        slider         = (Slider) findViewById(R.id.slider);
        // The list is created before the photo listener below can append to it.
        slideList       = new ArrayList<>();
        //------------------------------------------------------------------------------------------EVENT
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                baseTakePhoto(
                        false, false, "",
                        core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                        0d, 0d,
                        null,
                        new Interfaces.TakePhotoListener() {
                    @Override
                    public void onPhotoSaved(String filePath) {
                        // The path is kept both as the button tag and in photoFilePath. Each new
                        // photo overwrites both, while slideList keeps every photo.
                        btnTakePhoto.setTag(filePath);
                        photoFilePath = filePath ;

                        try {
                            // Slide id and caption come from the list size before adding. The
                            // first photo gets id 0 and caption Photo-1; the second gets id 1 and
                            // Photo-2.
                            slideList.add(new Slide(
                                    slideList.size(), filePath,
                                    getResources().getDimensionPixelSize(R.dimen.slider_image_corner),
                                    "Photo-" + (slideList.size() + 1))
                            );
                            // runOnUiThread makes the slider update run on the main thread,
                            // whatever thread delivers this callback. Clearing and then adding the
                            // whole list keeps the slider from showing any slide twice.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    slider.removeAllSlides();
                                    slider.addSlides(slideList);
                                }
                            });
                        } catch (Exception e){
                            // If this block fails, photoFilePath is already set even though the
                            // slide may not have been added.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Called after the spinner is looked up, because initStore shows the spinner and gives it
        // items.
        initStore();
        //------------------------------------------------------------------------------------------SAVE
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any field is missing, its message is shown and the save stops with nothing
                // written.
                if (notCompleted()) return;
                //-----------------------------------------------------------------------------------INITIAL
                try {
                    jArrPhoto = new JSONArray();
                    // For each slide, createFileCabinet runs with the slide's image path and
                    // B_httpPath is read right after it. Each Photo entry is thereby paired with
                    // that slide's Photo-n description.
                    for (int i = 0 ; i < slideList.size() ; i++){
                        createFileCabinet(slideList.get(i).getImageUrl());
                        jArrPhoto.put(new JSONObject()
                        .put("Photo", B_httpPath)
                        .put("Description", slideList.get(i).getDescription()));
                    }
                    String nowDate = Config.sdfLong.format(Config.getNewDate());
                    String itemCount = etItemCount.getText().toString().trim();
                    String itemDesc = tvItemDescription.getText().toString();
                    String notes = etNotes.getText().toString();
                    // Example: description "Banner, size: L", count 3 and notes "near door" give
                    // "Banner, size: L 3 near door". Empty notes leave a trailing space.
                    String comment = itemDesc + " " + itemCount + " " + notes;
                    String inboxText = "";
                    String inboxTextCode = "";
                    String dbName = "";
                    // Item type 1, which is also the default when nothing is stored, selects the
                    // branding codes. Any other value selects the POSM codes.
                    if (core().dp().getPersistentInfo("GLOBAL_ITEM_TYPE", "1").equals("1")){
                        inboxText = "BRANDING " + selectedStore;
                        inboxTextCode = "NEWBRND";
                        dbName = "NBRD";
                    } else {
                        inboxText = "POSM " + selectedStore;
                        inboxTextCode = "NEWPOSM";
                        dbName = "NPSM";
                    }

                    if (selectedPOSMBrandingItem.ItemAllocatedCount >= Integer.valueOf(itemCount))
                        recordStatus = "N";
                    else
                        recordStatus = "U";
                    // Integer.valueOf throws on a count that is not a whole number, as it can on
                    // the line above. The exception reaches the catch below, so nothing is
                    // inserted and no sync starts.
                    POSMBrandingline posmBrandingline = new POSMBrandingline(
                            "POSMBRND",
                            inboxTextCode,
                            dbName,
                            1,
                            selectedPOSMBrandingItem.ItemCode,
                            selectedPOSMBrandingItem.ItemType,
                            Integer.valueOf(itemCount),
                            itemDesc,
                            notes,
                            selectedStoreID,
                            selectedStore,
                            Integer.valueOf(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", "0")),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""),
                            inboxText,
                            comment,
                            nowDate,
                            0d,0d,
                            "",
                            jArrPhoto.toString()
                    );

                    // Sender carries the employee's display details, read from the same persistent
                    // info as the line.
                    Sender sender = new Sender(
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", ""),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", ""));

                    // The Sender and the line are turned into JSON text by core().helper().json()
                    // and stored together in one Cabinet row.
                    Cabinet cabinet = new Cabinet(
                            "PSMBRD", // Branding & POSM
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                            core().helper().json().toJson(sender),
                            core().helper().json().toJson(posmBrandingline),
                            core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "")
                    );
                    // A false insert result is turned into an exception so it takes the same path
                    // as other failures: the error is logged, the ProcessFailed toast is shown and
                    // the method returns.
                    if (!core().db().insert(cabinet)) throw new Exception("Cabinet not saved");
                } catch (Exception e) {
                    LOG.saveLOG(e);
                    core().present().showToast(getString(R.string.ProcessFailed));
                    return;
                }
                // Reached only after the Cabinet row is inserted, because every failure above
                // returns first.
                basicExecuteSyncModals();
            }
        });
    }

    /**
     * Returns true and shows one toast when the item description or count is blank or no photo has
     * been taken. The toast lists every missing part, each on its own line; for example, no item
     * and no photo give the NoItemSelected and NoPhoto lines together. Returns false with no toast
     * when all three are present.
     */
    private boolean notCompleted(){
        String msg = "";
        if (tvItemDescription.getText().toString().trim().equals(""))
            msg = getString(R.string.NoItemSelected) + "\n" ;
        if (etItemCount.getText().toString().trim().equals(""))
            msg = msg + getString(R.string.ItemCountBlank) + "\n" ;
        if (photoFilePath.equals(""))
            msg = msg + getString(R.string.NoPhoto) + "\n" ;
        if (!msg.equals("")){
            core().present().showToast(msg);
            return true;
        } else {
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------PRIVATE
    private void initStore(){
        //------------------------------------------------------------------------------------------VARIABLE
        String query = "";
        // Stays true unless the job description matches below, and in that case the spinner is
        // never given items.
        boolean hideStore = true;
        //------------------------------------------------------------------------------------------GET STORE
        if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""),
                new String[] {"Nasional Sales Division Head", "Regional Sales Manager",
                        "Area Sales Manager", "Supervisor"})) {
            //--------------------------------------------------------------------------------------EAS STORE
            query = "select s.* from Store s " +
                    "inner join StoreInUnit siu on s.ID = siu.StoreID " +
                    "where " +
                    "s.RecordStatus != 'D' " +
                    "and siu.RecordStatus != 'D' " +
                    "order by s.StoreName";
            spnSearchStoreSingle.setVisibility(View.VISIBLE);
            hideStore = false;
        }
        try {
            // Any exception from the lookup is ignored and stores keeps its previous list, which
            // starts empty, so the spinner block below is skipped.
            stores = core().db().getDataList(query, Store.class);
        } catch (Exception e){
        }
        if (stores.size() > 0) {
            List<KeyPairBoolData> itemsList = new ArrayList<>();
            for (int i = 0 ; i < stores.size() ; i++){
                KeyPairBoolData item = new KeyPairBoolData();
                // The entry id is the row index, which the listener later uses to find the Store.
                // For example, picking the third entry reads stores.get(2).ID.
                item.setId(i);
                item.setName(stores.get(i).StoreName);
                item.setSelected(false);
                itemsList.add(item);
            }
            if (!hideStore){
                spnSearchStoreSingle.setItems(itemsList, -1, new SpinnerListener() {
                    @Override
                    public void onItemsSelected(List<KeyPairBoolData> items) {
                        try {
                            // Only the first selected entry is used. With none selected, the
                            // previous store choice is kept.
                            if (spnSearchStoreSingle.getSelectedItems().size() > 0) {
                                selectedStore   = spnSearchStoreSingle.getSelectedItems().get(0).getName();
                                selectedStoreID = stores.get((int) spnSearchStoreSingle.getSelectedItems().get(0).getId()).ID;
                            }
                        } catch (Exception e) { }
                    }
                });
            }
        }
    }

    /**
     * Opens the item dialog at once, then asks the server for the items of the stored item type
     * and unit, and fills the dialog's grid when the answer arrives. Each call replaces dialog,
     * which picture taps close, and reloads posmBrandingItems.
     */
    private void buildDialogItemSelect(int animStyle){
        //------------------------------------------------------------------------------------------DIALOG
        dialog = core().helper().showAnimateDialog(POSMBrandingActivity.this, R.layout.dialog_posm_branding_item, animStyle);
        final GridView gvList = (GridView) dialog.findViewById(R.id.gvList);
        try {
            //--------------------------------------------------------------------------------------REQUEST
            JSONObject jObjReq = new JSONObject();
            // Empty strings are sent when the item type or unit has not been stored.
            jObjReq.put("item_type", core().dp().getPersistentInfo("GLOBAL_ITEM_TYPE", ""));
            jObjReq.put("unit_id", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", ""));
            //--------------------------------------------------------------------------------------LOAD ITEM
            core().exec().execute(BuildConfig.PF_IpAdress + "arm/get_posm_branding_item", jObjReq, "", 0, true, true,
                    new Interfaces.CoreAsyncTaskListener() {
                        @Override
                        public void onPostExecuted(int resCode, String resMsg, String syncCode, String tagData) {
                            // Any result code other than 1 leaves the grid empty while the dialog
                            // stays open.
                            if (resCode == 1){
                                try {
                                    JSONObject jObjRes = new JSONObject(tagData);
                                    //---------------------------------------------------------------
                                    Type listType = new TypeToken<List<POSMBrandingItem>>() {}.getType();
                                    // The response must hold the array under POSMBrandingItems. A
                                    // missing key throws, the exception is only printed, and the
                                    // grid stays empty.
                                    posmBrandingItems = core().helper().json().fromJson(jObjRes.getString("POSMBrandingItems"), listType);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The adapter is set on the main thread because it
                                            // changes the grid view.
                                            gvList.setAdapter(new GenericAdapter(POSMBrandingActivity.this, posmBrandingItems,
                                                    R.layout.posm_branding_item,
                                                    new Interfaces.GenericAdapter() {
                                                        @Override
                                                        public View onItemCreated(View convertView, final Object data, int position) {
                                                            ItemViewHolder vh;
                                                            // A row view without a tag is new, so its child
                                                            // views are looked up once and cached in an
                                                            // ItemViewHolder. Recycled rows reuse the cached
                                                            // views.
                                                            if (convertView.getTag() == null) {
                                                                vh = new ItemViewHolder(POSMBrandingActivity.this);
                                                                vh.tvDesc = (TextView) convertView.findViewById(R.id.tvDesc);
                                                                vh.tvDesc.setSelected(true);
                                                                vh.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
                                                                convertView.setTag(vh);
                                                            } else {
                                                                vh = (ItemViewHolder) convertView.getTag();
                                                            }
                                                            final POSMBrandingItem rowItem = (POSMBrandingItem) data;
                                                            String itemCount = "";
                                                            // The allocated count is appended only for item type
                                                            // 2, giving for example "Banner, size: L (5)".
                                                            if (core().dp().getPersistentInfo("GLOBAL_ITEM_TYPE", "").equals("2"))
                                                                itemCount = " (" + String.valueOf(rowItem.ItemAllocatedCount) + ")";
                                                            vh.tvDesc.setText(rowItem.ItemDescription + ", size: " + rowItem.ItemSize + itemCount);
                                                            core().multimedia().loadMultimediaFull(vh.ivPicture, BuildConfig.PF_IpAdress + "arm/binary_data/resources/posm_branding/" + rowItem.ItemImageURL);
                                                            // The listener is set again on every bind, so a
                                                            // recycled row always selects the item it now shows.
                                                            vh.ivPicture.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    // dialog refers to the latest dialog opened by
                                                                    // buildDialogItemSelect, so that is the one closed
                                                                    // here.
                                                                    if (dialog != null && dialog.isShowing())
                                                                        dialog.dismiss();
                                                                    selectedPOSMBrandingItem = rowItem;
                                                                    // This description leaves out the allocated count
                                                                    // shown in the grid, and it is the text that
                                                                    // notCompleted checks.
                                                                    tvItemDescription.setText(rowItem.ItemDescription + ", size: " + rowItem.ItemSize);
                                                                }
                                                            });
                                                            return convertView;
                                                        }
                                                    }));
                                        }
                                    });
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Cancellation does nothing, so the dialog stays open with an empty grid.
                        @Override
                        public void onCancelled() {

                        }
                    });
        } catch (Exception e){

        }
    }

    /**
     * Every menu item, including the toolbar's up arrow, closes the screen with a fade-out and no
     * enter animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        overridePendingTransition(0, R.anim.fade_out);
        return true;
    }
}

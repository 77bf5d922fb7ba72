/*
 * Runs the main screen. On creation it schedules a periodic background sync job, collects device
 * identifiers, pushes the messaging registration token, and builds a MaterialDrawer navigation
 * drawer with an account header and a circular bottom action menu. Drawer clicks configure the
 * timeline, dashboard or cabinet fragments through their static fields and swap them into
 * content_frame, saving the choice as GLOBAL_LAST_FRAGMENT so activateLastFragment can bring it
 * back on the next start. Header entries and menu buttons open animated dialogs, kept one at a
 * time in the shared dialog field; the form dialogs post JSON through core().exec() and report the
 * outcome by toast on the UI thread. Persistent key/value storage through core().dp() is the
 * shared state, and an empty GLOBAL_EMPLOYEE_CODE blocks most features through checkRegistered.
 * onResume sets SyncEngine.listenerMain and onPause clears it, so sync results refresh the unread
 * badges between those two calls.
 */
package com.seltario.amsf.activities;

import com.seltario.amsf.BuildConfig;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.codes.LocaleHelper;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.fragments.DashboardFragment;
import com.seltario.amsf.fragments.DrawerFragment;
import com.seltario.amsf.fragments.TimelineFragment;
import com.seltario.amsf.handler.SlideInAnimationHandler;
import com.seltario.amsf.models.api.DeviceDetail;
import com.seltario.amsf.models.api.EmployeeOwner;
import com.seltario.amsf.models.db.CabinetTypeCount;
import com.seltario.amsf.models.db.Employee;
import com.seltario.amsf.models.db.SA_Provinces;
import com.seltario.amsf.models.db.SA_Regencies;
import com.seltario.amsf.models.db.Store;
import com.seltario.amsf.services.SyncJobService;
import com.seltario.bloomreeflib.controls.ProportionalImageView;
import com.seltario.bloomreeflib.core.BaseFragment;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.singleton.DataPoolHelper;
import com.seltario.bloomreeflib.utils.CustomHelper;
import com.seltario.bloomreeflib.utils.LOG;
import com.androidbuts.multispinnerfilter.MultiSpinnerSearch;
import com.androidbuts.multispinnerfilter.SingleSpinnerSearch;
import com.androidbuts.multispinnerfilter.KeyPairBoolData;
import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BasicActivity {

    /**
     * Filled by the location callback in buildDialogCalibrateStore and sent as the calibrated
     * coordinates. They stay 0 until a fix arrives, but Save is enabled only once storeLocation is
     * non-null.
     */
    private double latitude = 0;
    /**
     * Set to null each time the calibrate dialog opens, and set to the first fix. A non-null value
     * is half of the condition that enables that dialog's Save button.
     */
    private Location storeLocation;
    private double longitude = 0;
    /**
     * Replaced with a new list on each fix, so descriptions from an earlier calibration never pile
     * up in the running text.
     */
    private List<String> storeLocationDescr = new ArrayList<>();

    /**
     * Identifiers for account-header entries, compared in onProfileChanged. They sit in a separate
     * range from the drawer item identifiers (1 to 5, 15, 2002, 2003), so the two listeners never
     * confuse each other's items.
     */
    private static final int PROFILE_SETTING = 100000;
    private static final int MENU_EMPLOYEE = 10004;
    private static final int MENU_STORE = 10005;
    private static final int MANAGE_ACCOUNT = 100001;
    private static final int APP_SETTING = 10007;
    private static final int TAKE_FOTO = 100002;
    private static final int SYNC_PROCESS = 10008;
    private static final int MENU_FRONTLINER = 10009;

    /**
     * Static so it can be set before the activity is created. onCreate copies it into drawerOpen
     * once, and later changes to the static have no effect on this instance.
     */
    public static boolean DRAWER_OPEN = false;
    /**
     * When true, onCreate and onResume open the drawer. Only onBackPressed clears it, so the
     * drawer stays open across resumes until the user backs out of it.
     */
    private boolean drawerOpen = false;
    android.support.v7.app.ActionBar actionBar;

    /**
     * The navigation drawer built in onCreate. updateBadges, onSaveInstanceState, onBackPressed
     * and the item-click handler all use it, so none of them may run before onCreate has built it.
     */
    private com.mikepenz.materialdrawer.Drawer result = null;
    /**
     * Account header above the drawer list. Index 0 holds addAccount, index 1 holds syncProcess,
     * and createProfileMenu inserts setting entries from index 2 onward.
     */
    private com.mikepenz.materialdrawer.AccountHeader headerResult = null;
    /**
     * A field rather than a local so the background runnable in onItemClick can read it. It is
     * reset to null at the start of every click so an earlier launch is never repeated.
     */
    Intent intent = null;
    /**
     * The profile entry at header index 0: either the registration entry or the employee's own
     * profile. The delayed reset in onProfileChanged re-activates whatever this field holds at
     * that moment, so every place that rebuilds the profile reassigns it.
     */
    IProfile addAccount = null;
    /**
     * Created once in onCreate and added again whenever the header profiles are rebuilt, so the
     * sync entry keeps its place at index 1.
     */
    IProfile syncProcess = null;
    LinearLayout llImageBackground;
    com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton darkButton;
    com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu centerBottomMenu;
    ImageView rlIcon1;
    ImageView rlIcon2;
    ImageView rlIcon3;
    ImageView rlIcon4;
    ImageView rlIcon5;
    /**
     * Path of the last photo taken in the manage-account dialog. It starts empty and nothing in
     * this class clears it, so a path from an earlier dialog still counts when Save is pressed.
     */
    String photoFilePath = "";
    /**
     * The one dialog currently shown. Each buildDialog method overwrites it, and button handlers
     * and network callbacks dismiss whatever it holds when they run, which may be a dialog opened
     * later.
     */
    Dialog dialog = null;
    /**
     * Store rows shared by the calibrate and assign dialogs. Spinner item ids are indexes into
     * this list, so it must not be reloaded while one of those dialogs is open.
     */
    List<Store> stores = new ArrayList<>();
    /**
     * Lower bound, in minutes, for the periodic sync job. It matches the platform's minimum period
     * for periodic jobs.
     */
    private static final int MIN_SERVICE_INTERVAL = 15;
    /**
     * Gender sent by the add-frontliner form. buildDialogAddFrontliner resets it to "M" each time
     * it opens, and only the female radio button sets "F".
     */
    private String mGender = "M";
    /**
     * Filled by doGetDeviceDetails in onCreate. The registration dialog reads its serial number
     * and IMEIs, so it must be populated before that dialog can be opened.
     */
    private DeviceDetail deviceDetail;
    /**
     * One engine tied to this activity. execute() is called on drawer clicks, when the action menu
     * opens, after registration and after a profile photo is saved.
     */
    private SyncEngine syncEngine;

    /**
     * Logs the name of a drawer item whose switch was toggled, or just the new state when the item
     * has no name.
     */
    private com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener onCheckedChangeListener = new com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener() {
        public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
            if (drawerItem instanceof Nameable) {
                Log.i("material-drawer", "DrawerItem: " + ((Nameable) drawerItem).getName() + " - toggleChecked: " + isChecked);
            } else {
                Log.i("material-drawer", "toggleChecked: " + isChecked);
            }
        }
    };

    /**
     * Builds the whole screen in a fixed order. It schedules the sync job, collects device
     * details, sends the registration token and starts the location check, then builds the header,
     * the drawer, the action menu and the restored fragment. The drawer has to exist before the
     * selection restore, activateLastFragment and openDrawer, all of which use result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The version suffix is fixed in code and repeated in the About drawer entry and the
        // device log, so a version change needs all three updated.
        getSupportActionBar().setTitle(getResources().getString(R.string.app_name) + " v 5.1");
        drawerOpen = DRAWER_OPEN;

        // This instance uses the activity as its context, while the one-off run below uses the
        // application context.
        syncEngine = new SyncEngine(this);

        // schedule a periodic sync job; the interval is never shorter than MIN_SERVICE_INTERVAL minutes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Starts one sync right away, before the periodic job fires for the first time.
            new SyncEngine(getApplicationContext()).execute();
            ComponentName mServiceComponent = new ComponentName(MainActivity.this, SyncJobService.class);
            // Job id 0 is fixed. Scheduling again with the same id replaces the pending job, so
            // every onCreate reschedules the job instead of adding another.
            JobInfo.Builder builder = new JobInfo.Builder(0, mServiceComponent);
            int _intervalSync = 0;
            // PRM_NEXT_EXECUTION_DELAY is stored as a string of milliseconds. A missing value, "0"
            // or a negative number leaves the delay at 0, which then falls back to the 15-minute
            // minimum.
            if (!core().dp().getPersistentInfo("PRM_NEXT_EXECUTION_DELAY", "0").equals("0") &&
                    Integer.valueOf(core().dp().getPersistentInfo("PRM_NEXT_EXECUTION_DELAY", "0")) > 0) {
                _intervalSync = Integer.valueOf(core().dp().getPersistentInfo("PRM_NEXT_EXECUTION_DELAY", "0"));
            }
            // Integer division turns milliseconds into whole minutes. For example, "1800000" gives
            // 30 minutes, while "600000" gives 10, which the next line raises to 15.
            int _finalInterval = _intervalSync / 60000;
            if (_finalInterval < MIN_SERVICE_INTERVAL) _finalInterval = MIN_SERVICE_INTERVAL;
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // A persisted job survives a device reboot, so the sync keeps running without the app
            // being opened.
            builder.setPersisted(true);
            // API 24 and later take a flex window; passing the same value as the interval lets the
            // job run anywhere in the period. Older versions use the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPeriodic(TimeUnit.MINUTES.toMillis(_finalInterval), TimeUnit.MINUTES.toMillis(_finalInterval));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setPeriodic(TimeUnit.MINUTES.toMillis(_finalInterval));
            }
            JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(builder.build());
        }

        // Must run before any registration attempt, because the registration dialog posts
        // deviceDetail's serial and IMEIs.
        doGetDeviceDetails();
        // Runs at startup so a changed or unsent messaging token reaches the server even when no
        // registration happens in this session.
        signUp();
        // The first location fix only records that the location permission was granted, then stops
        // updates. No coordinates are kept here.
        baseStartLocationUpdate(new Interfaces.LocationListener() {
            @Override
            public void onLocationUpdated(Location location, List<String> locationDescr) {
                core().dp().addPersistentInfo("GLOBAL_PERMISSION_GRANTED", "Y");
                baseStopLocationUpdate();
            }
        });
        llImageBackground = (LinearLayout) findViewById(R.id.llImageBackground);
        // Created before the header so it can be added at index 1 in both branches below and again
        // after registration.
        syncProcess = new ProfileDrawerItem().withName(getString(R.string.SyncProcess)).withIcon(R.drawable.sync_process).withIdentifier(SYNC_PROCESS);
        // the profile icons are URLs: MaterialDrawer shows them through this loader
        com.mikepenz.materialdrawer.util.DrawerImageLoader.init(new com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, android.net.Uri uri, android.graphics.drawable.Drawable placeholder, String tag) {
                Glide.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }
        });
        // The header listener routes each entry by its identifier. Every online feature shows the
        // no-internet toast instead of a dialog when there is no connection.
        headerResult = new com.mikepenz.materialdrawer.AccountHeaderBuilder()
                .withActivity(this)
                .withTranslucentStatusBar(true)
                .withHeaderBackground(R.drawable.header)
                .withOnAccountHeaderListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile iProfile, boolean current) {
                        // Tapping your own profile opens the photo dialog, but only once an
                        // employee code is stored. Unregistered users get no response here.
                        if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == TAKE_FOTO) {
                            if (!core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "").equals("")) {
                                if (!core().cd().isConnectingToInternet()) {
                                    core().present().showToast(getString(R.string.NoInternetMessage));
                                } else {
                                    buildDialogManageAccount(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                                }
                            }
                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == SYNC_PROCESS) {
                            // The sync entry runs the inherited sync with a modal, and needs
                            // neither registration nor a connection check here.
                            basicExecuteSyncModals(false);
                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == PROFILE_SETTING) {
                            // The registration entry shows only while no employee code is stored,
                            // so it skips checkRegistered, which would always reject it.
                            if (core().cd().isConnectingToInternet()) {
                                buildDialogAddNewEmployee(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                            } else {
                                core().present().showToast(getString(R.string.NoInternetMessage));
                            }
                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == MANAGE_ACCOUNT) {
                            // Returning false early skips the delayed profile reset below, so the
                            // tapped setting entry may stay active in the header.
                            if (!checkRegistered()) return false;
                            if (!core().cd().isConnectingToInternet()) {
                                core().present().showToast(getString(R.string.NoInternetMessage));
                            } else {
                                buildDialogManageAccount(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                            }
                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == MENU_EMPLOYEE) {
                            if (!checkRegistered()) return false;
                            if (!core().cd().isConnectingToInternet()) {
                                core().present().showToast(getString(R.string.NoInternetMessage));
                            } else {
                                buildDialogMenuEmployee(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                            }
                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == MENU_STORE) {
                            if (!checkRegistered()) return false;
                            if (!core().cd().isConnectingToInternet()) {
                                core().present().showToast(getString(R.string.NoInternetMessage));
                            } else {
                                buildDialogMenuStore(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                            }
                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == APP_SETTING) {
                            if (!checkRegistered()) return false;
                            if (!core().cd().isConnectingToInternet()) {
                                core().present().showToast(getString(R.string.NoInternetMessage));
                            } else {
                                buildDialogAppSetting(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                            }

                        } else if (iProfile instanceof IDrawerItem && iProfile.getIdentifier() == MENU_FRONTLINER) {
                            if (!checkRegistered()) return false;
                            if (!core().cd().isConnectingToInternet()) {
                                core().present().showToast(getString(R.string.NoInternetMessage));
                            } else {
                                buildDialogMenuFrontliner(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                            }
                        }
                        // Tapping a setting entry makes it the active profile. Five milliseconds
                        // later the header is switched back to addAccount, so the employee's own
                        // profile stays on top whatever was tapped.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                headerResult.setActiveProfile(addAccount);
                            }
                        }, 5);
                        // Returning false leaves the header's default click handling in place.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // With no stored employee code, the header offers the registration entry and the sync
        // entry. With a code, it shows the employee profile, using a server default picture when
        // none is stored, followed by the setting entries.
        if (core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "").equals("")) {
            addAccount = new ProfileDrawerItem().withName(getString(R.string.Registration)).withIcon(BuildConfig.PF_IpAdress + "arm/binary_data/resources/add_profile.png").withIdentifier(PROFILE_SETTING);
            headerResult.addProfiles(new IProfile[]{addAccount, syncProcess});
        } else {
            String propicUrl = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", "");
            if (propicUrl.equals("")) {
                propicUrl = BuildConfig.PF_IpAdress + "arm/binary_data/resources/profile_picture.png";
            }
            addAccount = new ProfileDrawerItem().withNameShown(true).withName(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "")).withEmail(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", "")).withIcon(propicUrl).withIdentifier(TAKE_FOTO);
            headerResult.addProfiles(new IProfile[]{addAccount, syncProcess});
            // Called only for registered users, because the setting entries need the stored job
            // description to decide which ones to add.
            createProfileMenu();
        }
        // Drawer identifiers here must match those in onItemClick, activateLastFragment, the
        // selection restore below and updateBadges: 3, 4 and 5 carry badges, and 15 is News.
        result = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHasStableIds(true)
                .withItemAnimator(new com.mikepenz.itemanimators.AlphaCrossFadeAnimator())
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.DrawerTimeline).withIcon(R.drawable.ic_drawer_timeline).withIdentifier(1L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_timeline_white),
                        new PrimaryDrawerItem().withName(R.string.DrawerDashboard).withIcon(R.drawable.ic_drawer_dashboard).withIdentifier(2L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_dashboard_white),
                        new PrimaryDrawerItem().withName(R.string.DrawerRequest).withIcon(R.drawable.ic_drawer_request).withIdentifier(3L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_request_white).withBadgeStyle(new com.mikepenz.materialdrawer.holder.BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(R.string.DrawerPendingItem).withIcon(R.drawable.ic_drawer_pending_item).withIdentifier(4L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_pending_item_white).withBadgeStyle(new com.mikepenz.materialdrawer.holder.BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(R.string.DrawerInbox).withIcon(R.drawable.ic_drawer_inbox).withIdentifier(5L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_inbox_white).withBadgeStyle(new com.mikepenz.materialdrawer.holder.BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new PrimaryDrawerItem().withName(R.string.DrawerNews).withIcon(R.drawable.ic_drawer_inbox).withIdentifier(15L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_inbox_white).withBadgeStyle(new com.mikepenz.materialdrawer.holder.BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700)),
                        new DividerDrawerItem(),
                        new ExpandableDrawerItem().withName(getString(R.string.DrawerAbout) + " " + getResources().getString(R.string.app_name) + " v 5.1").withIcon(R.drawable.ic_drawer_info).withIdentifier(6L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_info_white)
                                .withSubItems(new SecondaryDrawerItem().withName(getString(R.string.DrawerAbout)).withLevel(2).withIcon(R.drawable.ic_drawer_info).withIdentifier(2002L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_info_white),
                                        new SecondaryDrawerItem().withName(R.string.DrawerCredit).withLevel(2).withIcon(R.drawable.ic_drawer_info).withIdentifier(2003L).withSelectedBackgroundAnimated(false).withSelectedColorRes(R.color.colorAccent).withSelectedIcon(R.drawable.ic_drawer_info_white)
                                )
                )
                .withOnDrawerItemClickListener(new com.mikepenz.materialdrawer.Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Maps the clicked identifier either to a fragment, which replaces
                        // content_frame, or to an intent, which starts ChildActivity. Any
                        // exception is swallowed, so a failure leaves the current content as it
                        // was.
                        BaseFragment fragment = null;
                        String lastFragment = "";
                        if (drawerItem != null) {
                            try {
                                intent = null;
                                // Every drawer click also starts a sync, so the chosen list is
                                // fetched fresh in the background.
                                syncEngine.execute();
                                if (drawerItem.getIdentifier() == 1) {
                                    // The fragment gets its settings through these static fields
                                    // rather than through arguments, so they are assigned before
                                    // it is created. SYNC_TYPE "S" with the four message cabinet
                                    // types gives the timeline.
                                    TimelineFragment.SYNC_TYPE = "S";
                                    TimelineFragment.CABINET_TYPE = "'INBOXS','SALES','STOCK','PSMBRD'";
                                    TimelineFragment.TITLE = getString(R.string.DrawerTimeline);
                                    fragment = new TimelineFragment();
                                    // The upper-cased title becomes GLOBAL_LAST_FRAGMENT. The
                                    // restore code compares against the same upper-cased string
                                    // resources, so changing a title string changes what can be
                                    // restored.
                                    lastFragment = TimelineFragment.TITLE.toUpperCase();
                                } else if (drawerItem.getIdentifier() == 2) {
                                    DashboardFragment.TITLE = getString(R.string.DrawerDashboard);
                                    DashboardFragment.URL = BuildConfig.PF_IpAdress + "arm/dashboard.php?employee_code=" + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                                    fragment = new DashboardFragment();
                                    lastFragment = DashboardFragment.TITLE.toUpperCase();
                                } else if (drawerItem.getIdentifier() == 3) {
                                    // Request reuses TimelineFragment, but with SYNC_TYPE "R" and
                                    // the single REQUES cabinet type.
                                    TimelineFragment.SYNC_TYPE = "R";
                                    TimelineFragment.CABINET_TYPE = "REQUES";
                                    TimelineFragment.TITLE = getString(R.string.DrawerRequest);
                                    fragment = new TimelineFragment();
                                    lastFragment = TimelineFragment.TITLE.toUpperCase();
                                } else if (drawerItem.getIdentifier() == 4) {
                                    DrawerFragment.TITLE = getString(R.string.DrawerPendingItem);
                                    // Pending items and Inbox share DrawerFragment and differ only
                                    // in the cabinet types and title set here.
                                    DrawerFragment.CABINET_TYPE = "'PDGITM','PDGPBD'";
                                    fragment = new DrawerFragment();
                                    lastFragment = DrawerFragment.TITLE.toUpperCase();
                                } else if (drawerItem.getIdentifier() == 5) {
                                    DrawerFragment.TITLE = getString(R.string.DrawerInbox);
                                    DrawerFragment.CABINET_TYPE = "'INBOXS','SALES','STOCK','PSMBRD'";
                                    fragment = new DrawerFragment();
                                    lastFragment = DrawerFragment.TITLE.toUpperCase();
                                } else if (drawerItem.getIdentifier() == 15) {
                                    DashboardFragment.TITLE = getString(R.string.DrawerNews);
                                    DashboardFragment.URL = BuildConfig.PF_IpAdress + "arm/news/news.php?employee_code=" + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                                    // Only News sets IS_USING_CHROME. Nothing in this class sets
                                    // it back, so a Dashboard opened afterwards sees the value
                                    // News left behind.
                                    DashboardFragment.IS_USING_CHROME = true;
                                    fragment = new DashboardFragment();
                                    lastFragment = DashboardFragment.TITLE.toUpperCase();
                                    result.setSelection(15L, false);
                                } else if (drawerItem.getIdentifier() == 2002) {
                                    // About and Credit both open ChildActivity and pass the page
                                    // title through its static TITLE.
                                    ChildActivity.TITLE = getString(R.string.DrawerAbout);
                                    intent = new Intent(MainActivity.this, ChildActivity.class);
                                } else if (drawerItem.getIdentifier() == 2003) {
                                    ChildActivity.TITLE = getString(R.string.DrawerCredit);
                                    intent = new Intent(MainActivity.this, ChildActivity.class);
                                }

                                // Passing false moves the highlight without calling this listener
                                // again.
                                result.setSelection(drawerItem.getIdentifier(), false);
                                if (intent != null) {
                                    // The launch runs through the helper's runner with a fade-out
                                    // transition. Exceptions from starting the activity are
                                    // ignored.
                                    core().helper().runBackground(new Interfaces.HandlerListener() {
                                        @Override
                                        public void onRun() {
                                            try {
                                                startActivity(intent);
                                                overridePendingTransition(0, R.anim.fade_out);
                                            } catch (Exception ignored) {

                                            }
                                        }
                                    });
                                    // Returns before the fragment step, so the content frame and
                                    // GLOBAL_LAST_FRAGMENT stay unchanged when a child activity
                                    // opens.
                                    return false;
                                }
                                if (fragment != null) {
                                    // Hides the background image that shows until the first
                                    // fragment is placed.
                                    if (llImageBackground != null) {
                                        llImageBackground.setVisibility(View.GONE);
                                    }
                                    // Saved before the transaction, so the next start restores
                                    // this screen even if the commit is still pending.
                                    core().dp().addPersistentInfo("GLOBAL_LAST_FRAGMENT", lastFragment);
                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.content_frame, fragment);
                                    transaction.commit();
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        // Returning false lets the drawer close itself after the click.
                        return false;
                    }
                })
                .withSavedInstance(savedInstanceState)
                .withShowDrawerOnFirstLaunch(true)
                .build();

        // Keeps two drawer item views cached so the first opening of the drawer is smoother.
        new com.mikepenz.fastadapter.commons.utils.RecyclerViewCacheUtil<IDrawerItem>().withCacheSize(2).apply(result.getRecyclerView(), result.getDrawerItems());

        // On a fresh start, the highlight follows the remembered screen. News is not matched here
        // and falls back to 1, but activateLastFragment, called below, sets 15. After a
        // recreation, the drawer state comes from withSavedInstance instead.
        if (savedInstanceState == null) {
            if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerTimeline).toUpperCase())) {
                result.setSelection(1L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerDashboard).toUpperCase())) {
                result.setSelection(2L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerRequest).toUpperCase())) {
                result.setSelection(3L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerPendingItem).toUpperCase())) {
                result.setSelection(4L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerInbox).toUpperCase())) {
                result.setSelection(5L, false);
            } else {
                result.setSelection(1L, false);
            }
            // Shows the employee or registration profile as the active header entry on a fresh
            // start.
            headerResult.setActiveProfile(addAccount);
        }

        // activateFAB builds the floating menu, and activateLastFragment uses result, so both must
        // come after the drawer is built.
        activateFAB();
        activateLastFragment();

        // Opens the drawer when DRAWER_OPEN was set before this activity was created.
        if (drawerOpen) {
            result.openDrawer();
        }
    }

    /**
     * Builds a bottom-centre button whose five sub-buttons fan out over a half circle from 0 to
     * -180 degrees. Click handlers exist only while the menu is open: onMenuOpened installs them
     * and onMenuClosed removes them, so a sub-button never reacts while it is hidden.
     */
    private void activateFAB() {
        ImageView centerIcon = new ImageView(this);
        centerIcon.setImageDrawable(getResources().getDrawable(R.drawable.logo_advan_square));
        darkButton = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.Builder(MainActivity.this)
                .setTheme(com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.THEME_LIGHT)
                .setContentView(centerIcon)
                .setPosition(com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton.POSITION_BOTTOM_CENTER)
                .build();
        //INITIALIZE SUB MENUS
        final com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder secondItemBuilder = new com.oguzdev.circularfloatingactionmenu.library.SubActionButton.Builder(MainActivity.this)
                .setTheme(com.oguzdev.circularfloatingactionmenu.library.SubActionButton.THEME_LIGHTER);
        // Kept as fields because the state listener attaches and removes their click handlers each
        // time the menu opens and closes.
        rlIcon1 = new ImageView(MainActivity.this);
        rlIcon2 = new ImageView(MainActivity.this);
        rlIcon3 = new ImageView(MainActivity.this);
        rlIcon4 = new ImageView(MainActivity.this);
        rlIcon5 = new ImageView(MainActivity.this);
        rlIcon1.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_absentee));
        rlIcon2.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_sale));
        rlIcon3.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_meeting));
        rlIcon4.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_request));
        rlIcon5.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_help));
        //BUILDING MENU
        centerBottomMenu = new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder(MainActivity.this)
                .setStartAngle(0)
                .setEndAngle(-180)
                .setAnimationHandler(new SlideInAnimationHandler())
                .addSubActionView(secondItemBuilder.setContentView(rlIcon1).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_action_selector)).build())
                .addSubActionView(secondItemBuilder.setContentView(rlIcon2).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_action_selector)).build())
                .addSubActionView(secondItemBuilder.setContentView(rlIcon3).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_action_selector)).build())
                .addSubActionView(secondItemBuilder.setContentView(rlIcon4).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_action_selector)).build())
                .addSubActionView(secondItemBuilder.setContentView(rlIcon5).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_action_selector)).build())
                .attachTo(darkButton)
                .build();
        // The five icons, in order, are absentee, sales, meeting, request and help.
        centerBottomMenu.setStateChangeListener(new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuClosed(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
                // Removing the handlers on close keeps taps on the collapsed icons from starting
                // actions.
                rlIcon1.setOnClickListener(null);
                rlIcon2.setOnClickListener(null);
                rlIcon3.setOnClickListener(null);
                rlIcon4.setOnClickListener(null);
                rlIcon5.setOnClickListener(null);
            }

            @Override
            public void onMenuOpened(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu) {
                // Opening the menu also starts a sync, so the data behind the chosen action is
                // refreshed.
                syncEngine.execute();
                rlIcon1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every sub-button closes the menu before acting. Closing clears all five
                        // handlers, so each tap acts only once.
                        centerBottomMenu.close(true);
                        if (!checkRegistered()) return;

                        // This is a deny list: absentee opens unless containInArray finds the
                        // stored job description among the listed roles, and those users get the
                        // not-authorized toast instead.
                        String[] accessRole = {"Frontliner"};
                        if (!containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), accessRole)) {
                            core().helper().startActivity(MainActivity.this, AbsenteeActivity.class);
                        } else {
                            core().present().showToast(getString(R.string.NotAuthorize));
                        }

                    }
                });
                rlIcon2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        centerBottomMenu.close(true);
                        if (!checkRegistered()) return;

                        buildDialogMenuSales(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                    }
                });
                // Meeting and help show only the under-construction toast.
                rlIcon3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        centerBottomMenu.close(true);
                        core().present().showToast(getString(R.string.UnderConstruction));
                    }
                });
                rlIcon4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        centerBottomMenu.close(true);
                        if (!checkRegistered()) return;
                        // Requests are refused for both listed roles. Everyone else gets the
                        // POSM/Branding chooser.
                        String[] accessRole = {"Frontliner", "Promotor"};
                        if (!containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), accessRole)) {
                            buildDialogMenuRequest(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                        } else {
                            core().present().showToast(getString(R.string.NotAuthorize));
                        }
                    }
                });
                rlIcon5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        centerBottomMenu.close(true);
                        core().present().showToast(getString(R.string.UnderConstruction));
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the fragment named in GLOBAL_LAST_FRAGMENT, using the same static settings as the
     * drawer click, and selects its drawer item without firing the click listener. Nothing happens
     * when the key is empty or matches no title. Unlike the click handler, it does not write
     * GLOBAL_LAST_FRAGMENT back.
     */
    private void activateLastFragment() {
        if (!core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals("")) {
            BaseFragment fragment = null;
            // Each branch compares the stored value with an upper-cased localized string, so a
            // value saved under another language matches no branch.
            if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerTimeline).toUpperCase())) {
                TimelineFragment.SYNC_TYPE = "S";
                TimelineFragment.CABINET_TYPE = "'INBOXS','SALES','STOCK','PSMBRD'";
                TimelineFragment.TITLE = getString(R.string.DrawerTimeline);
                fragment = new TimelineFragment();
                // A selection with false only moves the highlight, so the fragment has to be
                // placed by the transaction below.
                result.setSelection(1L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerDashboard).toUpperCase())) {
                DashboardFragment.TITLE = getString(R.string.DrawerDashboard);
                DashboardFragment.URL = BuildConfig.PF_IpAdress + "arm/dashboard.php?employee_code=" + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                fragment = new DashboardFragment();
                result.setSelection(2L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerRequest).toUpperCase())) {
                TimelineFragment.SYNC_TYPE = "R";
                TimelineFragment.CABINET_TYPE = "REQUES";
                TimelineFragment.TITLE = getString(R.string.DrawerRequest);
                fragment = new TimelineFragment();
                result.setSelection(3L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerPendingItem).toUpperCase())) {
                DrawerFragment.CABINET_TYPE = "'PDGITM','PDGPBD'";
                DrawerFragment.TITLE = getString(R.string.DrawerPendingItem);
                fragment = new DrawerFragment();
                result.setSelection(4L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerInbox).toUpperCase())) {
                DrawerFragment.CABINET_TYPE = "'INBOXS','SALES','STOCK','PSMBRD'";
                DrawerFragment.TITLE = getString(R.string.DrawerInbox);
                fragment = new DrawerFragment();
                result.setSelection(5L, false);
            } else if (core().dp().getPersistentInfo("GLOBAL_LAST_FRAGMENT", "").equals(getString(R.string.DrawerNews).toUpperCase())) {
                // News is restored here even though the selection restore in onCreate has no
                // branch for it.
                DashboardFragment.TITLE = getString(R.string.DrawerNews);
                DashboardFragment.URL = BuildConfig.PF_IpAdress + "arm/news/news.php?employee_code=" + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                DashboardFragment.IS_USING_CHROME = true;
                fragment = new DashboardFragment();
                result.setSelection(15L, false);
            }

            // With no match, fragment stays null and the background image stays visible.
            if (fragment != null) {
                if (llImageBackground != null) {
                    llImageBackground.setVisibility(View.GONE);
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
            }
        }
    }

    /**
     * Registers this device to an employee. The server checks the employee code against an MD5 of
     * the token; on success the profile fields are stored, local transaction tables are cleared,
     * the header is rebuilt, the messaging token is pushed and a sync starts. Failures are mapped
     * to toasts by the first four characters of the response code.
     */
    private void buildDialogAddNewEmployee(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_add_new_account, animateType);

        final EditText etEmployeeCode = (EditText) dialog.findViewById(R.id.etEmployeeCode);
        final EditText etTokenChallenge = (EditText) dialog.findViewById(R.id.etTokenChallenge);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        // The indicator starts hidden and shows only while a request is in flight.
        aviIndicator.smoothToHide();

        Button btnSignUp = (Button) dialog.findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    aviIndicator.smoothToShow();
                    JSONObject postData = new JSONObject();
                    postData.put("employee_code", etEmployeeCode.getText().toString());
                    // Only the MD5 digest of the token goes to the server. The plain text is kept
                    // in GLOBAL_EMPLOYEE_TOKEN once the server accepts it.
                    postData.put("token_challenge", core().crypto().Md5(etTokenChallenge.getText().toString().getBytes()));
                    // Config.null2String is applied because IMEI_2 is assigned only on API 23 and
                    // later, and the other fields stay null if doGetDeviceDetails threw.
                    postData.put("serial_number", Config.null2String(deviceDetail.SerialNumber));
                    postData.put("imei_1", Config.null2String(deviceDetail.IMEI_1));
                    postData.put("imei_2", Config.null2String(deviceDetail.IMEI_2));
                    core().exec().execute(BuildConfig.PF_IpAdress + "arm/checkemployee", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                            EmployeeOwner employeeOwner;
                            try {
                                if (IO_ERROR_CODE == 1) { // OK
                                    JSONArray responseArr = new JSONObject(RESPONSE_BODY).getJSONArray("employee");
                                    // Only the first element of the employee array is used. An
                                    // empty array throws, which the catch below logs, and the
                                    // dialog stays open.
                                    JSONObject employeeObj = responseArr.getJSONObject(0);
                                    employeeOwner = core().helper().json().fromJson(employeeObj.toString(), EmployeeOwner.class);
                                    if (employeeOwner != null) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Local transaction tables are cleared before the
                                                // new owner's codes are stored, so records from the
                                                // previous account do not carry over.
                                                Config.deleteTransactionTable();
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", employeeOwner.employee_code);
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", etTokenChallenge.getText().toString());
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", employeeOwner.profile_picture_url);
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", employeeOwner.profile_picture_url);
                                                // Each part is trimmed, joined with single spaces,
                                                // trimmed again and upper-cased. With first "a",
                                                // middle "" and last "b", the result is "A  B", with
                                                // two spaces in the middle, because only the ends
                                                // are trimmed.
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_NAME", (employeeOwner.first_name.trim() + " " + employeeOwner.middle_name.trim() + " " + employeeOwner.last_name.trim()).trim().toUpperCase());
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", employeeOwner.job_desc.trim());
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", String.valueOf(employeeOwner.unit_id));
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", employeeOwner.unit_desc.trim());
                                                core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_ID", String.valueOf(employeeOwner.job_id));

                                                // Index 1 is removed before index 0 because removing
                                                // 0 first would shift syncProcess to index 0, and
                                                // the second call would then remove a different
                                                // entry.
                                                headerResult.removeProfile(1);
                                                headerResult.removeProfile(0);
                                                String profilePic = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", "");
                                                if (profilePic.equals("")) {
                                                    profilePic = BuildConfig.PF_IpAdress + "arm/binary_data/resources/profile_picture.png";
                                                }
                                                // The assignment inside the array updates the
                                                // addAccount field, so the delayed active-profile
                                                // reset selects the new entry from now on.
                                                headerResult.addProfiles(new IProfile[]{
                                                        addAccount = new ProfileDrawerItem().withNameShown(true).withName(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "")).withEmail(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", "")).withIcon(profilePic).withIdentifier(TAKE_FOTO),
                                                        syncProcess
                                                });
                                                // Adds the setting entries for the newly stored job
                                                // description after the two base profiles.
                                                createProfileMenu();
                                                // Runs now because a stored employee code is what
                                                // lets signUp post the messaging token.
                                                signUp();

                                                // The database backup is taken right after a
                                                // successful registration.
                                                core().db().backupDatabase();
                                                core().present().showToast(MainActivity.this.getString(R.string.RegistrationSuccess));
                                                syncEngine.execute();
                                            }
                                        });
                                    }
                                } else { // NO SUCCESS
                                    // Only the first four characters of RESPONSE_CODE are
                                    // compared. 1001 and 1002 are connection failures, 1121 to
                                    // 1123 are rejections by the server, and anything else gets
                                    // the generic failure toast.
                                    if (RESPONSE_CODE.substring(0, 4).equals("1001")) {
                                        core().present().showToast(getString(R.string.RegFailedNoConn));
                                    } else if (RESPONSE_CODE.substring(0, 4).equals("1002")) {
                                        core().present().showToast(getString(R.string.RegFailedSlowConn));
                                    } else if (RESPONSE_CODE.substring(0, 4).equals("1121")) {
                                        core().present().showToast(getString(R.string.RegFailedInvalidToken));
                                    } else if (RESPONSE_CODE.substring(0, 4).equals("1122")) {
                                        core().present().showToast(getString(R.string.RegFailedEmployeeTerminated));
                                    } else if (RESPONSE_CODE.substring(0, 4).equals("1123")) {
                                        core().present().showToast(getString(R.string.RegFailedAlreadySignUp));
                                    } else {
                                        core().present().showToast(getString(R.string.RegFailedAll));
                                    }
                                }

                                // The indicator is hidden on the UI thread after both success and
                                // failure. The dialog is then dismissed in both cases, so a
                                // rejected attempt needs the dialog to be reopened.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        aviIndicator.smoothToHide();
                                    }
                                });

                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            } catch (Exception e) {
                                LOG.saveLOG(e);
                            }
                        }
                    });
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Lets the user take a new profile photo and save it. Saving stores the local path, replaces
     * header profile 0 with the new icon, and files the photo through createFileCabinet. The
     * resulting B_httpPath is then saved as the external URL and posted to the server, and a sync
     * starts.
     */
    private void buildDialogManageAccount(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_manage_account, animateType);

        final ProportionalImageView ivPhoto = (ProportionalImageView) dialog.findViewById(R.id.ivPhoto);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        try {
            // Shows the stored picture, or the server default when none is stored. Loading errors
            // are ignored, leaving the view empty.
            String profilePic = core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", "");
            if (profilePic.equals("")) {
                Glide.with(MainActivity.this).load(BuildConfig.PF_IpAdress + "arm/binary_data/resources/profile_picture.png").into(ivPhoto);
            } else {
                Glide.with(MainActivity.this).load(profilePic).into(ivPhoto);
            }
        } catch (Exception e) {

        }

        // Save does nothing until a photo path exists.
        Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photoFilePath != null && !photoFilePath.equals("")) {
                    core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", photoFilePath);
                    // Profile 0 is removed and a rebuilt entry is inserted at index 0 with the
                    // same identifier, so the header keeps its order and the new picture shows
                    // right away.
                    headerResult.removeProfile(0);
                    headerResult.addProfile(
                            addAccount = new ProfileDrawerItem().withNameShown(true).withName(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "")).withEmail(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", "")).withIcon(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", "")).withIdentifier(TAKE_FOTO),
                            0
                    );
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();

                    // B_httpPath is read right after createFileCabinet(photoFilePath). The same
                    // value is stored as the external URL and posted as profile_picture_url, so
                    // the two calls must stay in this order.
                    createFileCabinet(photoFilePath);
                    // The dialog is dismissed before the request is sent, so the indicator below
                    // runs on a view that is no longer shown. The toast is the only visible
                    // result.
                    core().dp().addPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", B_httpPath);

                    try {
                        aviIndicator.smoothToShow();

                        JSONObject postData = new JSONObject();
                        postData.put("employee_code", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
                        postData.put("profile_picture_url", B_httpPath);
                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/updateemployee", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (IO_ERROR_CODE == 1) {
                                            core().present().showToast(getString(R.string.UpdateSuccess));
                                        } else {
                                            core().present().showToast(getString(R.string.UpdateFailed));
                                        }

                                        aviIndicator.smoothToHide();
                                    }
                                });

                                // Dismissing again is harmless, because isShowing is false by
                                // then.
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            }
                        });
                    } catch (Exception e) {

                    }
                    // The sync starts whether or not the post was sent.
                    syncEngine.execute();
                }
            }
        });

        // The photo is saved with the employee code as its label. The listener keeps the saved
        // path and previews it, but nothing is stored until Save is pressed.
        Button btnTakePhoto = (Button) dialog.findViewById(R.id.btnTakePhoto);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                baseTakePhoto(
                        false,
                        false,
                        "",
                        core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""),
                        0,
                        0,
                        null,
                        new Interfaces.TakePhotoListener() {
                            @Override
                            public void onPhotoSaved(String photoFilePathSave) {
                                photoFilePath = photoFilePathSave;
                                try {
                                    Glide.with(MainActivity.this).load(photoFilePath).into(ivPhoto);
                                } catch (Exception e) {

                                }
                            }
                        });
            }
        });
    }

    /**
     * Fills deviceDetail from Build and the telephony service, then writes a log entry with the
     * owner, the app version and the JSON of deviceDetail. If anything throws, such as the
     * telephony calls being denied without phone-state permission, the exception is logged and the
     * fields assigned before it stay set.
     */
    private void doGetDeviceDetails() {
        try {
            deviceDetail = new DeviceDetail();
            // Joins most Build fields into one brace-wrapped string of KEY:value pairs for the
            // server. It is built by concatenation, not as real JSON.
            deviceDetail.DeviceInfo = "{VERSION.RELEASE:" + Build.VERSION.RELEASE +
                    ",VERSION.INCREMENTAL:" + Build.VERSION.INCREMENTAL +
                    ",VERSION.SDK.NUMBER:" + Build.VERSION.SDK_INT +
                    ",BOARD:" + Build.BOARD +
                    ",BOOTLOADER:" + Build.BOOTLOADER +
                    ",BRAND:" + Build.BRAND +
                    ",CPU_ABI:" + Build.CPU_ABI +
                    ",CPU_ABI2:" + Build.CPU_ABI2 +
                    ",DISPLAY:" + Build.DISPLAY +
                    ",FINGERPRINT:" + Build.FINGERPRINT +
                    ",HARDWARE:" + Build.HARDWARE +
                    ",HOST:" + Build.HOST +
                    ",ID:" + Build.ID +
                    ",MANUFACTURER:" + Build.MANUFACTURER +
                    ",MODEL:" + Build.MODEL +
                    ",PRODUCT:" + Build.PRODUCT +
                    ",SERIAL:" + Build.SERIAL +
                    ",TAGS:" + Build.TAGS +
                    ",TIME:" + Build.TIME +
                    ",TYPE:" + Build.TYPE +
                    ",UNKNOWN:" + Build.UNKNOWN +
                    ",USER:" + Build.USER + "}";
            deviceDetail.Brand = Build.BRAND;
            deviceDetail.Model = Build.MODEL;
            deviceDetail.Product = Build.PRODUCT;
            deviceDetail.SerialNumber = Build.SERIAL;
            // The stored messaging registration id travels with the device details. It is empty
            // until signUp has saved one.
            deviceDetail.GCMRegID = DataPoolHelper.getInstance().getPersistentInfo("GLOBAL_GCM_REG_ID", "");
            TelephonyManager telMngr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Before API 23, only the single-SIM getDeviceId is available, so IMEI_2 stays unset.
            // From API 23, slots 0 and 1 are read separately.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                deviceDetail.IMEI_1 = telMngr.getDeviceId();
            } else {
                deviceDetail.IMEI_1 = telMngr.getDeviceId(0);
                deviceDetail.IMEI_2 = telMngr.getDeviceId(1);
            }
        } catch (Exception e) {
            LOG.saveLOG(e);
        }

        // The log entry is written even when collecting details failed, and then holds whatever
        // deviceDetail got.
        String logInfo = "Owner ID: " + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "\nOwner Name: " + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_NAME", "") + "\n" +
                "App Version Name: " + getString(R.string.app_name) + " v 5.1\nApp Version Code: 25";

        logInfo += "\n" + core().helper().json().toJson(deviceDetail);
        // create log to send
        LOG.saveLOG(logInfo);
    }

    /**
     * Inserts the setting entries after the two base profiles, choosing them by job description.
     * The index starts at 1 and goes up before each insert: the four listed management roles get
     * Employee, Frontliner and Store at 2, 3 and 4, then Change picture and App setting at 5 and
     * 6; everyone else gets only those last two, at 2 and 3.
     */
    private void createProfileMenu() {
        int currentMenuIndex = 1;
        String[] accessRole = {"Nasional Sales Division Head", "Regional Sales Manager", "Area Sales Manager", "Supervisor Sub Area"};
        // The match is on the exact role text through containInArray, so a job description that
        // differs from these four texts gets only the two basic entries.
        if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), accessRole)) {
            currentMenuIndex++;
            headerResult.addProfile(new ProfileSettingDrawerItem().withName(getString(R.string.EmployeeMenu)).withIcon(GoogleMaterial.Icon.gmd_key).withIdentifier(MENU_EMPLOYEE), currentMenuIndex);
            currentMenuIndex++;
            headerResult.addProfile(new ProfileSettingDrawerItem().withName(getString(R.string.FrontlinerMenu)).withIcon(GoogleMaterial.Icon.gmd_flip_to_front).withIdentifier(MENU_FRONTLINER), currentMenuIndex);
            currentMenuIndex++;
            headerResult.addProfile(new ProfileSettingDrawerItem().withName(getString(R.string.StoreMenu)).withIcon(GoogleMaterial.Icon.gmd_stop).withIdentifier(MENU_STORE), currentMenuIndex);
        }
        currentMenuIndex++;
        headerResult.addProfile(new ProfileSettingDrawerItem().withName(getString(R.string.ChangeProPic)).withIcon(GoogleMaterial.Icon.gmd_pin_account).withIdentifier(MANAGE_ACCOUNT), currentMenuIndex);
        currentMenuIndex++;
        headerResult.addProfile(new ProfileSettingDrawerItem().withName(getString(R.string.AppSetting)).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(APP_SETTING), currentMenuIndex);
    }

    /**
     * Keeps the messaging registration id on the server up to date. A new id from Config marks it
     * unsent; an unsent id is fetched from the instance-id service if none is stored, then posted
     * with the employee code. GLOBAL_IS_REG_ID_SENT becomes "Y" only after a successful post, so
     * failures are retried on the next call. Any exception is swallowed.
     */
    private void signUp() {
        try {
            // An empty Config id is ignored, so a token already stored is not cleared.
            if (!Config.SP_getRegistrationID().equals("")) {
                if (!Config.SP_getRegistrationID().equals(core().dp().getPersistentInfo("GLOBAL_GCM_REG_ID", ""))) {
                    core().dp().addPersistentInfo("GLOBAL_GCM_REG_ID", Config.SP_getRegistrationID());
                    core().dp().addPersistentInfo("GLOBAL_IS_REG_ID_SENT", "N");
                }
            }

            // The default "N" means a fresh install counts as unsent.
            if (core().dp().getPersistentInfo("GLOBAL_IS_REG_ID_SENT", "N").equals("N")) {
                if (core().dp().getPersistentInfo("GLOBAL_GCM_REG_ID", "").equals("")) {
                    // Falls back to asking the instance-id service directly when nothing has been
                    // stored yet.
                    String regId = FirebaseInstanceId.getInstance().getToken();
                    core().dp().addPersistentInfo("GLOBAL_GCM_REG_ID", regId);
                }

                if (!core().dp().getPersistentInfo("GLOBAL_GCM_REG_ID", "").equals("")) {
                    if (!core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "").equals("")) {
                        JSONObject postData = new JSONObject();
                        postData.put("employee_code", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "").toString());
                        postData.put("reg_id", core().dp().getPersistentInfo("GLOBAL_GCM_REG_ID", "").toString());
                        // Without an employee code the post is skipped and the flag stays "N", so
                        // the id is sent after registration, which calls signUp again.
                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/updateregid", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                if (IO_ERROR_CODE == 1) { // OK
                                    core().dp().addPersistentInfo("GLOBAL_IS_REG_ID_SENT", "Y");
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Starts a new MainActivity as the only activity in a fresh task. The old task is cleared, the
     * new one is kept out of the recents list, and there is no transition animation.
     */
    public static void exitApplicationAnRemoveFromRecent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Adds the drawer's and header's state to the bundle before the framework saves it. onCreate
     * passes the same bundle back through withSavedInstance.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState = result.saveInstanceState(outState);
        //add the values which need to be saved from the drawer to the bundle
        outState = headerResult.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only calls through to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Chooser for the item request screen. Both buttons set a title and a GLOBAL_ITEM_TYPE code,
     * "2" for POSM and "1" for Branding, before starting POSMBrandingActivity.
     */
    private void buildDialogMenuRequest(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_menu_request, animateType);
        Button btnPOSM = (Button) dialog.findViewById(R.id.btnPOSM);
        btnPOSM.setVisibility(View.VISIBLE);
        btnPOSM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                POSMBrandingActivity.TITLE = "POSM";
                // The item type is passed through persistent storage, not the intent, so it must
                // be written before the activity starts.
                core().dp().addPersistentInfo("GLOBAL_ITEM_TYPE", "2");
                core().helper().startActivity(MainActivity.this, POSMBrandingActivity.class);
            }
        });
        ((Button) dialog.findViewById(R.id.btnBranding)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                POSMBrandingActivity.TITLE = "Branding";
                core().dp().addPersistentInfo("GLOBAL_ITEM_TYPE", "1");
                core().helper().startActivity(MainActivity.this, POSMBrandingActivity.class);
            }
        });
    }

    /**
     * Menu for store assignment and calibration. Each button dismisses this menu, then checks
     * registration and connectivity again before opening the next dialog in the shared dialog
     * field.
     */
    private void buildDialogMenuStore(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_menu_store, animateType);
        ((Button) dialog.findViewById(R.id.btnAssignStore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is dismissed before the checks, so a failed check leaves no dialog on
                // screen.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogAssignStore(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });

        ((Button) dialog.findViewById(R.id.btnCalibrateStore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogCalibrateStore(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });
    }

    /**
     * Menu reachable from the frontliner header entry. It opens the add-store, add-frontliner,
     * token and termination dialogs, each behind the same registration and connectivity checks.
     */
    private void buildDialogMenuFrontliner(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_menu_frontliner, animateType);
        ((Button) dialog.findViewById(R.id.btnAddStore)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogAddStore(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });

        ((Button) dialog.findViewById(R.id.btnAddFrontliner)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogAddFrontliner(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });

        ((Button) dialog.findViewById(R.id.btnCreateToken)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogCreateToken(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });

        ((Button) dialog.findViewById(R.id.btnTerminate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogTerminate(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });
    }

    /**
     * A smaller menu offering only token creation and termination. It shares those dialogs with
     * the frontliner menu.
     */
    private void buildDialogMenuEmployee(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_menu_employee, animateType);
        ((Button) dialog.findViewById(R.id.btnCreateToken)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogCreateToken(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });

        ((Button) dialog.findViewById(R.id.btnTerminate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if(!checkRegistered()) return;

                if (!core().cd().isConnectingToInternet()) {
                    core().present().showToast(getString(R.string.NoInternetMessage));
                } else {
                    buildDialogTerminate(CustomHelper.ANIMATE_SLIDE_FROM_LEFT);
                }
            }
        });
    }

    /**
     * Shows the register-first toast and returns false when no employee code is stored. Callers
     * return early on false.
     */
    private boolean checkRegistered() {
        if (core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "").equals("")) {
            core().present().showToast(getString(R.string.RegisterFirst));
            return false;
        }

        return true;
    }

    /**
     * Posts a termination date for an active employee. Process stays disabled until an employee is
     * chosen and a date passes the backdating check; a successful or failed post ends with a toast
     * and the dialog dismissed.
     */
    private void buildDialogTerminate(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_terminate_employee, animateType);

        final SingleSpinnerSearch spnSearch = (SingleSpinnerSearch) dialog.findViewById(R.id.spnSearch);
        final EditText etDate = (EditText) dialog.findViewById(R.id.etDate);
        final Button btnProcess = (Button) dialog.findViewById(R.id.btnProcess);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();

        try {
            // Selects employees whose TerminateDate is 1970-01-01 or later than today in local
            // time, and whose RecordStatus is not 'D', sorted by name.
            String sqlEmployee = "select * from Employee where (strftime('%Y-%m-%d',TerminateDate) = '1970-01-01' or strftime('%Y-%m-%d',TerminateDate) > strftime('%Y-%m-%d',datetime('now','localtime'))) and RecordStatus != 'D' " +
                    " order by FirstName, MiddleName, LastName";
            final List<Employee> employees = core().db().getDataList(sqlEmployee, Employee.class);
            if (employees.size() > 0) {
                List<KeyPairBoolData> listItems = new ArrayList<>();
                for (int employeeIndex = 0; employeeIndex < employees.size(); employeeIndex++) {
                    KeyPairBoolData cd = new KeyPairBoolData();
                    // Spinner item ids are positions in employees, which is how the Process click
                    // maps the selection back to an EmployeeCode.
                    cd.setId(employeeIndex);
                    cd.setName(employees.get(employeeIndex).FirstName.trim() + " " + employees.get(employeeIndex).MiddleName.trim() + " " + employees.get(employeeIndex).LastName.trim());
                    cd.setSelected(false);
                    listItems.add(cd);
                }
                // A single candidate is preselected; with several, nothing is selected (-1).
                int defaultSelect = -1;
                if (listItems.size() == 1) {
                    defaultSelect = 0;
                }
                // Selecting an employee enables Process when a date is already present. No
                // listener disables it again.
                spnSearch.setItems(listItems, defaultSelect, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                    @Override
                    public void onItemsSelected(List<KeyPairBoolData> list) {
                        try {
                            if (spnSearch.getSelectedItems().size() > 0) {
                                if (!etDate.getText().toString().equals("")) {
                                    btnProcess.setEnabled(true);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // The field cannot take focus, so the keyboard never opens; the touch listener shows a
            // date picker instead.
            etDate.setFocusableInTouchMode(false);
            etDate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        baseHideKeyboard();
                        baseGetDateDialog(etDate, new Interfaces.DateListener() {
                            @Override
                            public void onDateSet() {
                                try {
                                    Date serverDate = Config.getNewDate();
                                    Date postDate = Config.sdfDate.parse(etDate.getText().toString());
                                    // The server-provided date is used rather than the device
                                    // clock. A difference of 2 or more from getDateDiff clears the
                                    // field with the backdating alert; 0 or 1 keeps it and may
                                    // enable Process.
                                    long diffDays = getDateDiff(postDate, serverDate);
                                    if (diffDays - 1 > 0) {
                                        etDate.setText("");
                                        showAlertDialog(getString(R.string.TerminateEmployee), getResources().getString(R.string.BackdatedZero));
                                    } else {
                                        if (spnSearch.getSelectedItems().size() > 0) {
                                            if (!etDate.getText().toString().equals("")) {
                                                btnProcess.setEnabled(true);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        // Consuming ACTION_DOWN stops the touch from reaching the EditText. Other
                        // actions return false and pass through.
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Disabled at first, so the selection and date listeners above are the only way to
            // enable it.
            btnProcess.setEnabled(false);
            btnProcess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        aviIndicator.smoothToShow();

                        JSONObject postData = new JSONObject();
                        // Uses the first selected item's id as an index into employees.
                        postData.put("employee_code", employees.get((int) spnSearch.getSelectedItems().get(0).getId()).EmployeeCode);
                        postData.put("terminate_date", etDate.getText().toString());
                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/terminateemployee", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (IO_ERROR_CODE == 1) {
                                            core().present().showToast(getString(R.string.TerminateEmployeeSuccess));
                                        } else {
                                            core().present().showToast(getString(R.string.TerminateEmployeeFailed));
                                        }

                                        aviIndicator.smoothToHide();
                                    }
                                });

                                // Dismissed from the callback after the toast has been queued for
                                // the UI thread.
                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Sets a new challenge token for an active employee. Its MD5 is posted to the server, and on
     * success a message with the employee's name, code and plain token goes to the inherited
     * sending helper. Save is enabled by the spinner when a token is already present, or by
     * Generate when an employee is already chosen.
     */
    private void buildDialogCreateToken(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_create_token, animateType);

        final SingleSpinnerSearch spnSearch = (SingleSpinnerSearch) dialog.findViewById(R.id.spnSearch);
        final Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        final TextView tvEmployeeCode = (TextView) dialog.findViewById(R.id.tvEmployeeCode);
        final EditText etToken = (EditText) dialog.findViewById(R.id.etToken);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();

        try {
            String sqlEmployee = "select * from Employee where (strftime('%Y-%m-%d',TerminateDate) = '1970-01-01' or strftime('%Y-%m-%d',TerminateDate) > strftime('%Y-%m-%d',datetime('now','localtime'))) and RecordStatus != 'D' " +
                    " order by FirstName, MiddleName, LastName";
            final List<Employee> employees = core().db().getDataList(sqlEmployee, Employee.class);
            if (employees.size() > 0) {
                List<KeyPairBoolData> listItems = new ArrayList<>();
                for (int employeeIndex = 0; employeeIndex < employees.size(); employeeIndex++) {
                    KeyPairBoolData cd = new KeyPairBoolData();
                    cd.setId(employeeIndex);
                    cd.setName(employees.get(employeeIndex).FirstName.trim() + " " + employees.get(employeeIndex).MiddleName.trim() + " " + employees.get(employeeIndex).LastName.trim());
                    cd.setSelected(false);
                    listItems.add(cd);
                }
                int defaultSelect = -1;
                if (listItems.size() == 1) {
                    defaultSelect = 0;
                }
                spnSearch.setItems(listItems, defaultSelect, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                    @Override
                    public void onItemsSelected(List<KeyPairBoolData> list) {
                        try {
                            if (spnSearch.getSelectedItems().size() > 0) {
                                // Shows the chosen employee's code and sets Save from the token
                                // field at that moment. Typing a token afterwards does not enable
                                // Save by itself, because no listener watches the text.
                                tvEmployeeCode.setText(getString(R.string.EmployeeCode) + ": " + employees.get((int) spnSearch.getSelectedItems().get(0).getId()).EmployeeCode);
                                if (!etToken.getText().toString().equals("")) {
                                    btnSave.setEnabled(true);
                                } else {
                                    btnSave.setEnabled(false);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }

            // Disabled before listeners can enable it, so a fresh dialog cannot post without an
            // employee.
            btnSave.setEnabled(false);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        aviIndicator.smoothToShow();

                        JSONObject postData = new JSONObject();
                        postData.put("employee_code", employees.get((int) spnSearch.getSelectedItems().get(0).getId()).EmployeeCode);
                        // Like registration, the server receives only the MD5 of the token. The
                        // plain text is kept for the outgoing message.
                        postData.put("token_challenge", core().crypto().Md5(etToken.getText().toString().getBytes()));
                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/updatetokenchallenge", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (IO_ERROR_CODE == 1) {
                                            core().present().showToast(getString(R.string.CreateTokenSuccess));
                                            // The message is composed on success only, from the
                                            // displayed name, the code and the plain token text.
                                            sendViaWhatsapp(spnSearch.getSelectedItems().get(0).getName() + " " + getString(R.string.EmployeeCode) + " " + employees.get((int) spnSearch.getSelectedItems().get(0).getId()).EmployeeCode + " " + getString(R.string.YourASMFToken) + " " + etToken.getText().toString());
                                        } else {
                                            core().present().showToast(getString(R.string.CreateTokenFailed));
                                        }
                                        aviIndicator.smoothToHide();
                                    }
                                });

                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });

            // Fills the token field with generateRandom() and enables Save when an employee is
            // selected.
            Button btnGenerateToken = (Button) dialog.findViewById(R.id.btnGenerateToken);
            btnGenerateToken.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    etToken.setText(generateRandom());
                    if (spnSearch.getSelectedItems().size() > 0) {
                        btnSave.setEnabled(true);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Sends a new store to the server. All text fields must be non-empty and both a province and a
     * regency must be selected; the store is serialized as a JSON string under store_data. The
     * regency spinner is refilled whenever a province is chosen.
     */
    private void buildDialogAddStore(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_add_store, animateType);

        final EditText etStoreName = (EditText) dialog.findViewById(R.id.etStoreName);
        final EditText etOwnerName = (EditText) dialog.findViewById(R.id.etOwnerName);
        final EditText etStoreAddress = (EditText) dialog.findViewById(R.id.etStoreAddress);
        final EditText etPhoneNumber = (EditText) dialog.findViewById(R.id.etPhoneNumber);
        final SingleSpinnerSearch spnProvinces = (SingleSpinnerSearch) dialog.findViewById(R.id.spnProvinces);
        final SingleSpinnerSearch spnRegencies = (SingleSpinnerSearch) dialog.findViewById(R.id.spnRegencies);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();

        Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String storeName = etStoreName.getText().toString().trim();
                String ownerName = etOwnerName.getText().toString().trim();
                String address = etStoreAddress.getText().toString().trim();
                String phoneNumber = etPhoneNumber.getText().toString().trim();
                // -1 marks "nothing selected". Real spinner ids are list positions, starting at 0.
                long provinceId = -1;
                long regencyId = -1;
                if (spnProvinces.getSelectedItems().size() > 0) {
                    provinceId = spnProvinces.getSelectedItems().get(0).getId();
                }
                if (spnRegencies.getSelectedItems().size() > 0) {
                    regencyId = spnRegencies.getSelectedItems().get(0).getId();
                }
                // A blank field or missing selection shows the fixed all-fields-required toast,
                // and nothing is sent.
                if (!storeName.equals("") && !ownerName.equals("") && !phoneNumber.equals("") && !address.equals("") && provinceId != -1 && regencyId != -1) {
                    try {
                        aviIndicator.smoothToShow();

                        JSONObject postData = new JSONObject();
                        postData.put("StoreName", storeName);
                        postData.put("OwnerName", ownerName);
                        postData.put("Address", address);
                        postData.put("City", spnRegencies.getSelectedItems().get(0).getName());
                        postData.put("Province", spnProvinces.getSelectedItems().get(0).getName());
                        postData.put("PhoneNumber", phoneNumber);
                        postData.put("EmployeeCode", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
                        postData.put("UnitID", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", ""));

                        // The server receives the store as one string parameter holding the
                        // serialized object, not as separate fields.
                        JSONObject postDataParam = new JSONObject();
                        postDataParam.put("store_data", postData.toString());
                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/fl_addstore", postDataParam, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (IO_ERROR_CODE == 1) {
                                            core().present().showToast(getString(R.string.ProcessSuccess));
                                            // Dismissed only on success, so a failed post leaves
                                            // the form filled in for another try.
                                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                        } else {
                                            core().present().showToast(getString(R.string.ProcessFailed));
                                        }

                                        aviIndicator.smoothToHide();
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    core().present().showToast("Semua data harus diisi!");
                }
            }
        });

        // Province item ids are positions in provinces, which the listener uses to look up
        // ProvinceID.
        String sqlProvinces = "select * from SA_Provinces where RecordStatus != 'D' order by Description ";
        final List<SA_Provinces> provinces = core().db().getDataList(sqlProvinces, SA_Provinces.class);
        List<KeyPairBoolData> listItems = new ArrayList<>();
        for (int provinceIndex = 0; provinceIndex < provinces.size(); provinceIndex++) {
            KeyPairBoolData cd = new KeyPairBoolData();
            cd.setId(provinceIndex);
            cd.setName(provinces.get(provinceIndex).Description);
            cd.setSelected(false);
            listItems.add(cd);
        }
        // Position 0 is passed as the default selection.
        spnProvinces.setItems(listItems, 0, new com.androidbuts.multispinnerfilter.SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> list) {
                try {
                    if (spnProvinces.getSelectedItems().size() > 0) {
                        String provinceID = provinces.get((int) spnProvinces.getSelectedItems().get(0).getId()).ProvinceID;
                        String provinceDescr = spnProvinces.getSelectedItems().get(0).getName();
                        // Loads the non-deleted regencies of the chosen province, sorted by
                        // description; ProvinceID is inserted into the SQL text as a quoted
                        // literal.
                        String sqlRegencies = "select * from SA_Regencies where RecordStatus != 'D' and ProvinceID = '" + provinceID + "' order by Description ";
                        List<SA_Regencies> regencies = core().db().getDataList(sqlRegencies, SA_Regencies.class);
                        List<KeyPairBoolData> listItemsRegencies = new ArrayList<>();
                        for (int regencyIndex = 0; regencyIndex < regencies.size(); regencyIndex++) {
                            KeyPairBoolData cd = new KeyPairBoolData();
                            cd.setId(regencyIndex);
                            cd.setName(regencies.get(regencyIndex).Description);
                            cd.setSelected(false);
                            listItemsRegencies.add(cd);
                        }
                        // Replacing the items resets the regency choice each time the province
                        // changes. This listener does nothing, because the regency is read only
                        // when Save is pressed.
                        spnRegencies.setItems(listItemsRegencies, 0, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                            @Override
                            public void onItemsSelected(List<KeyPairBoolData> list) {
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Posts the device's current coordinates as a store's location, with an optional radius. Save
     * is enabled only when a location fix has arrived and a store is selected; both the location
     * callback and the store spinner check this, whichever happens last.
     */
    private void buildDialogCalibrateStore(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_calibrate_store, animateType);

        final SingleSpinnerSearch spnSearchStoreSingle = (SingleSpinnerSearch) dialog.findViewById(R.id.spnSearchStoreSingle);
        final Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();

        final TextView tvRunningText = (TextView) dialog.findViewById(R.id.tvRunningText);
        final EditText etRadius = (EditText) dialog.findViewById(R.id.etRadius);
        String strStores = "";
        boolean itemAdded = false;
        btnSave.setEnabled(false);
        // Cleared so a fix from an earlier calibration cannot enable Save in this dialog.
        storeLocation = null;

        tvRunningText.setText(getString(R.string.FindingLocation));
        aviIndicator.smoothToShow();
        // The first fix is stored, updates are stopped, and the address parts are shown as running
        // text after the current-location label.
        baseStartLocationUpdate(new Interfaces.LocationListener() {
            @Override
            public void onLocationUpdated(Location location, List<String> locationDescr) {
                try {
                    storeLocation = location;
                    latitude = storeLocation.getLatitude();
                    longitude = storeLocation.getLongitude();
                    storeLocationDescr = new ArrayList<String>();
                    storeLocationDescr.addAll(locationDescr);
                } catch (Exception ignored) {

                }

                // Updates stop after the first fix, so the coordinates sent are from when the
                // dialog opened, not from when Save is pressed.
                baseStopLocationUpdate();
                runOnUiThread(new Runnable() {
                    public void run() {
                        String spannedText = getString(R.string.CurrentLocation);
                        aviIndicator.smoothToHide();
                        // Joins the description parts with spaces after the label; for example,
                        // parts "A" and "B" give the label followed by " A B".
                        for (int i = 0; i < storeLocationDescr.size(); i++) {
                            spannedText += " " + storeLocationDescr.get(i);
                        }

                        baseSetUpRunningText(MainActivity.this, tvRunningText, spannedText);
                        // Covers the case where the store was chosen before the fix arrived.
                        if (storeLocation != null && spnSearchStoreSingle.getSelectedItems().size() > 0) btnSave.setEnabled(true);
                    }
                });
            }
        });
        // For the four listed roles the store query and the visible spinner are set up. For other
        // roles strStores stays empty and the spinner is never filled, so Save cannot be enabled.
        String[] accessRole = new String[4];
        accessRole[0] = "Nasional Sales Division Head";
        accessRole[1] = "Regional Sales Manager";
        accessRole[2] = "Area Sales Manager";
        accessRole[3] = "Supervisor";
        if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), accessRole)) {
            strStores = "select s.* from Store s " +
                    " inner join StoreInUnit siu on s.ID = siu.StoreID " +
                    " where s.RecordStatus != 'D' and siu.RecordStatus != 'D' order by s.StoreName";
            spnSearchStoreSingle.setVisibility(View.VISIBLE);
            itemAdded = true;
        }

        // Failures are ignored, leaving stores as it was before.
        try {
            stores = core().db().getDataList(strStores, Store.class);
        } catch (Exception e) {

        }

        if (stores.size() > 0) {
            List<KeyPairBoolData> listItems = new ArrayList<>();
            for (int storeIndex = 0; storeIndex < stores.size(); storeIndex++) {
                KeyPairBoolData cd = new KeyPairBoolData();
                cd.setId(storeIndex);
                cd.setName(stores.get(storeIndex).StoreName);
                cd.setSelected(false);
                listItems.add(cd);
            }

            // Store item ids are positions in stores, used by Save to pick the store ID.
            if (itemAdded) {
                spnSearchStoreSingle.setItems(listItems, -1, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                    @Override
                    public void onItemsSelected(List<KeyPairBoolData> list) {
                        try {
                            if (storeLocation != null && spnSearchStoreSingle.getSelectedItems().size() > 0) {
                                btnSave.setEnabled(true);
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }

        // Set again before the click handler is attached. A fix that arrives later and meets the
        // conditions enables it through the runnable above.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    aviIndicator.smoothToShow();

                    JSONObject postData = new JSONObject();
                    // Coordinates are sent as strings from the last fix stored in the fields.
                    postData.put("store_id", stores.get((int) spnSearchStoreSingle.getSelectedItems().get(0).getId()).ID);
                    postData.put("latitude", String.valueOf(latitude));
                    postData.put("longitude", String.valueOf(longitude));

                    // The radius is optional. Parsing and re-formatting it normalizes it, so "050"
                    // is sent as "50"; a non-numeric value throws, and the outer catch drops the
                    // request.
                    if (!etRadius.getText().toString().equals("")) {
                        int radius = Integer.valueOf(etRadius.getText().toString());
                        postData.put("radius", String.valueOf(radius));
                    }
                    core().exec().execute(BuildConfig.PF_IpAdress + "arm/calibratestore", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (IO_ERROR_CODE == 1) {
                                        core().present().showToast(getString(R.string.CalibrateStoreSuccess));
                                    } else {
                                        core().present().showToast(getString(R.string.CalibrateStoreFailed));
                                    }

                                    aviIndicator.smoothToHide();
                                }
                            });

                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Settings for language and notification sound, vibration and lights, saved as persistent
     * values. Controls are set from stored values before their listeners are attached, so opening
     * the dialog does not write the settings back.
     */
    private void buildDialogAppSetting(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_app_setting, animateType);

        final Spinner spnLanguage = (Spinner) dialog.findViewById(R.id.spnLanguage);
        final ToggleButton tbNotificationSound = (ToggleButton) dialog.findViewById(R.id.tbNotificationSound);
        final ToggleButton tbNotificationVibrate = (ToggleButton) dialog.findViewById(R.id.tbNotificationVibrate);
        final ToggleButton tbNotificationLight = (ToggleButton) dialog.findViewById(R.id.tbNotificationLight);

        // Position 0 is a prompt, 1 is Indonesian ("in") and 2 is English ("en"). The listener
        // below maps positions to codes in the same order.
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.ChooseLanguage));
        spinnerArray.add("Bahasa Indonesia");
        spinnerArray.add("English");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLanguage.setAdapter(adapter);

        // Each notification setting defaults to "Y", so they start enabled until the user turns
        // them off.
        if (core().dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("Y")) {
            tbNotificationSound.setChecked(true);
        } else {
            tbNotificationSound.setChecked(false);
        }

        if (core().dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("Y")) {
            tbNotificationVibrate.setChecked(true);
        } else {
            tbNotificationVibrate.setChecked(false);
        }

        if (core().dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("Y")) {
            tbNotificationLight.setChecked(true);
        } else {
            tbNotificationLight.setChecked(false);
        }

        // An unknown or missing language shows the prompt at position 0.
        if (core().dp().getPersistentInfo("SETTING_LANGUAGE", "").equals("in")) {
            spnLanguage.setSelection(1);
        } else if (core().dp().getPersistentInfo("SETTING_LANGUAGE", "").equals("en")) {
            spnLanguage.setSelection(2);
        } else {
            spnLanguage.setSelection(0);
        }

        // Position 0 stores nothing. A selection callback fired for the initial position therefore
        // either does nothing or writes the language already stored.
        spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 1) {
                    core().dp().addPersistentInfo("SETTING_LANGUAGE", "in");
                    LocaleHelper.setLocale(getApplicationContext(), "in");
                } else if (i == 2) {
                    core().dp().addPersistentInfo("SETTING_LANGUAGE", "en");
                    LocaleHelper.setLocale(getApplicationContext(), "en");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Each toggle writes "Y" or "N" at once; there is no Save button.
        tbNotificationSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    core().dp().addPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y");
                } else {
                    core().dp().addPersistentInfo("SETTING_NOTIFICATION_SOUND", "N");
                }
            }
        });
        tbNotificationVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    core().dp().addPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y");
                } else {
                    core().dp().addPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "N");
                }
            }
        });
        tbNotificationLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    core().dp().addPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y");
                } else {
                    core().dp().addPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "N");
                }
            }
        });
    }

    /**
     * Assigns one or more stores to an employee for a date range. For the four listed roles the
     * candidates are promotors and frontliners, with a single-store spinner; otherwise the
     * multi-store spinner is filled. Save is enabled only when an employee, a store and both dates
     * are present, whichever of them is set last.
     */
    private void buildDialogAssignStore(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_assign_store, animateType);

        final SingleSpinnerSearch spnSearchEmployee = (SingleSpinnerSearch) dialog.findViewById(R.id.spnSearchEmployee);
        final MultiSpinnerSearch spnSearchStoreMulti = (MultiSpinnerSearch) dialog.findViewById(R.id.spnSearchStoreMulti);
        final SingleSpinnerSearch spnSearchStoreSingle = (SingleSpinnerSearch) dialog.findViewById(R.id.spnSearchStoreSingle);
        final EditText etFromDate = (EditText) dialog.findViewById(R.id.etFromDate);
        final EditText etToDate = (EditText) dialog.findViewById(R.id.etToDate);
        final Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();

        final List<Employee> employees;
        String strEmployees = "";
        String strStores = "";
        // Records which store spinner got the items. Save decides between single and multi by the
        // single spinner's visibility, not by this flag.
        boolean itemAdded = false;

        String[] accessRole = new String[4];
        accessRole[0] = "Nasional Sales Division Head";
        accessRole[1] = "Regional Sales Manager";
        accessRole[2] = "Area Sales Manager";
        accessRole[3] = "Supervisor";
        // "Supervisor" here differs from "Supervisor Sub Area" in createProfileMenu, so holders of
        // the latter role are not in this list.
        if (containInArray(core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", ""), accessRole)) {
            strEmployees = "select * from Employee where (strftime('%Y-%m-%d',TerminateDate) = '1970-01-01' or strftime('%Y-%m-%d',TerminateDate) > strftime('%Y-%m-%d',datetime('now','localtime'))) and RecordStatus != 'D' " +
                    " and (UPPER(JobDescr) like '%PROMOTOR%' or UPPER(JobDescr) like '%FRONTLINER%') " +
                    " order by FirstName, MiddleName, LastName";
            // Only these roles see the single-store spinner; the multi-store spinner is hidden for
            // them.
            spnSearchStoreSingle.setVisibility(View.VISIBLE);
            spnSearchStoreMulti.setVisibility(View.GONE);
            strStores = "select s.* from Store s " +
                    " inner join StoreInUnit siu on s.ID = siu.StoreID " +
                    " where s.RecordStatus != 'D' and siu.RecordStatus != 'D' and s.StoreName != '' order by s.StoreName";
            itemAdded = true;
        }

        try {
            // For roles outside the list strEmployees is empty. If the query then throws, the
            // outer catch skips every listener below and Save stays without a handler.
            employees = core().db().getDataList(strEmployees, Employee.class);
            if (employees.size() > 0) {
                List<KeyPairBoolData> listItems = new ArrayList<>();
                for (int employeeIndex = 0; employeeIndex < employees.size(); employeeIndex++) {
                    KeyPairBoolData cd = new KeyPairBoolData();
                    cd.setId(employeeIndex);
                    cd.setName(employees.get(employeeIndex).FirstName.trim() + " " + employees.get(employeeIndex).MiddleName.trim() + " " + employees.get(employeeIndex).LastName.trim());
                    cd.setSelected(false);
                    listItems.add(cd);
                }

                int defaultSelected = -1;
                if (listItems.size() == 1) {
                    defaultSelected = 0;
                }
                spnSearchEmployee.setItems(listItems, defaultSelected, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                    @Override
                    public void onItemsSelected(List<KeyPairBoolData> list) {
                        try {
                            if (spnSearchEmployee.getSelectedItems().size() > 0) {
                                // The same enabling condition is repeated in each listener, so
                                // Save turns on from whichever input is completed last.
                                if ((spnSearchStoreSingle.getSelectedItems().size() > 0 || spnSearchStoreMulti.getSelectedItems().size() > 0) && !etFromDate.getText().toString().equals("") && !etToDate.getText().toString().equals("")) {
                                    btnSave.setEnabled(true);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });

                // Loaded only when employees were found, so the store spinners stay empty when no
                // employee qualifies.
                try {
                    stores = core().db().getDataList(strStores, Store.class);
                } catch (Exception e) {

                }

                if (stores.size() > 0) {
                    List<KeyPairBoolData> storeItems = new ArrayList<>();
                    for (int storeIndex = 0; storeIndex < stores.size(); storeIndex++) {
                        KeyPairBoolData cd = new KeyPairBoolData();
                        cd.setId(storeIndex);
                        cd.setName(stores.get(storeIndex).StoreName);
                        cd.setSelected(false);
                        storeItems.add(cd);
                    }

                    // Managers pick a single store; other users can pick several from the
                    // multi-spinner.
                    if (itemAdded) {
                        spnSearchStoreSingle.setItems(storeItems, -1, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                            @Override
                            public void onItemsSelected(List<KeyPairBoolData> list) {
                                try {
                                    if (spnSearchEmployee.getSelectedItems().size() > 0) {
                                        if ((spnSearchStoreSingle.getSelectedItems().size() > 0 || spnSearchStoreMulti.getSelectedItems().size() > 0) && !etFromDate.getText().toString().equals("") && !etToDate.getText().toString().equals("")) {
                                            btnSave.setEnabled(true);
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                    } else {
                        spnSearchStoreMulti.setItems(storeItems, -1, new com.androidbuts.multispinnerfilter.SpinnerListener() {
                            @Override
                            public void onItemsSelected(List<KeyPairBoolData> list) {
                                try {
                                    if (spnSearchEmployee.getSelectedItems().size() > 0) {
                                        if ((spnSearchStoreSingle.getSelectedItems().size() > 0 || spnSearchStoreMulti.getSelectedItems().size() > 0) && !etFromDate.getText().toString().equals("") && !etToDate.getText().toString().equals("")) {
                                            btnSave.setEnabled(true);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }
            }

            // Both date fields use the same picker and backdating check as the termination dialog.
            // A rejected date also disables Save, because the other fields may have enabled it
            // earlier.
            etFromDate.setFocusableInTouchMode(false);
            etFromDate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        baseHideKeyboard();
                        baseGetDateDialog(etFromDate, new Interfaces.DateListener() {
                            @Override
                            public void onDateSet() {
                                try {
                                    Date serverDate = Config.getNewDate();
                                    Date postDate = Config.sdfDate.parse(etFromDate.getText().toString());
                                    long diffDays = getDateDiff(postDate, serverDate);
                                    // A difference of 2 or more from getDateDiff clears the date,
                                    // disables Save and shows the backdating alert.
                                    if (diffDays - 1 > 0) {
                                        etFromDate.setText("");
                                        btnSave.setEnabled(false);
                                        showAlertDialog(getString(R.string.AssignStore), getResources().getString(R.string.BackdatedZero));
                                    } else {
                                        if (spnSearchEmployee.getSelectedItems().size() > 0) {
                                            if ((spnSearchStoreSingle.getSelectedItems().size() > 0 || spnSearchStoreMulti.getSelectedItems().size() > 0) && !etFromDate.getText().toString().equals("") && !etToDate.getText().toString().equals("")) {
                                                btnSave.setEnabled(true);
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            etToDate.setFocusableInTouchMode(false);
            etToDate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        baseHideKeyboard();
                        baseGetDateDialog(etToDate, new Interfaces.DateListener() {
                            @Override
                            public void onDateSet() {
                                try {
                                    Date serverDate = Config.getNewDate();
                                    Date postDate = Config.sdfDate.parse(etToDate.getText().toString());
                                    long diffDays = getDateDiff(postDate, serverDate);
                                    if (diffDays - 1 > 0) {
                                        etToDate.setText("");
                                        btnSave.setEnabled(false);
                                        showAlertDialog(getString(R.string.AssignStore), getResources().getString(R.string.BackdatedZero));
                                    } else {
                                        if (spnSearchEmployee.getSelectedItems().size() > 0) {
                                            if ((spnSearchStoreSingle.getSelectedItems().size() > 0 || spnSearchStoreMulti.getSelectedItems().size() > 0) && !etFromDate.getText().toString().equals("") && !etToDate.getText().toString().equals("")) {
                                                btnSave.setEnabled(true);
                                            }
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Starts disabled, so every input listener above must run before a post is possible.
            btnSave.setEnabled(false);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        aviIndicator.smoothToShow();

                        JSONObject postData = new JSONObject();
                        postData.put("employee_code", employees.get((int) spnSearchEmployee.getSelectedItems().get(0).getId()).EmployeeCode);
                        postData.put("from_date", etFromDate.getText().toString());
                        postData.put("to_date", etToDate.getText().toString());

                        // Builds an array of {"store_id": ID} objects. For example, choosing
                        // multi-spinner positions 0 and 3 sends the IDs of stores.get(0) and
                        // stores.get(3).
                        JSONArray arrayStore = new JSONArray();
                        if (spnSearchStoreSingle.getVisibility() == View.VISIBLE) {
                            int storeIndex = (int) spnSearchStoreSingle.getSelectedItems().get(0).getId();
                            arrayStore.put(new JSONObject().put("store_id", stores.get(storeIndex).ID));
                        } else {
                            for (int storeIndex = 0; storeIndex < spnSearchStoreMulti.getSelectedItems().size(); storeIndex++) {
                                int storeIndexMulti = (int) spnSearchStoreMulti.getSelectedItems().get(storeIndex).getId();
                                arrayStore.put(new JSONObject().put("store_id", stores.get(storeIndexMulti).ID));
                            }
                        }
                        // The array is sent as a string, not a nested JSON array.
                        postData.put("stores", arrayStore.toString());

                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/assignstore", postData, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (IO_ERROR_CODE == 1) {
                                            core().present().showToast(getString(R.string.AssignStoreSuccess));
                                        } else {
                                            core().present().showToast(getString(R.string.AssignStoreFailed));
                                        }

                                        aviIndicator.smoothToHide();
                                    }
                                });

                                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Opens AddNewSalesActivity in one of three modes through the static APP_TYPE: 1 for sales, 2
     * for stock, 3 for the third button. The static must be set before the activity starts.
     */
    private void buildDialogMenuSales(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_menu_sales, animateType);
        ((Button) dialog.findViewById(R.id.btnSales)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                AddNewSalesActivity.APP_TYPE = 1;
                Intent intent = new Intent(getApplicationContext(), AddNewSalesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        ((Button) dialog.findViewById(R.id.btnStock)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                AddNewSalesActivity.APP_TYPE = 2;
                Intent intent = new Intent(getApplicationContext(), AddNewSalesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        Button btnConfirmKG = (Button)dialog.findViewById(R.id.btnConfirmKG);
        // The third button is hidden, so its handler can only run if the view is made visible
        // again.
        btnConfirmKG.setVisibility(View.GONE);
        btnConfirmKG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                AddNewSalesActivity.APP_TYPE = 3;
                Intent intent = new Intent(getApplicationContext(), AddNewSalesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends a new frontliner's name, NIK, birth date, gender, address and phone number together
     * with the current employee's unit, wrapped as a JSON string under frontliner_data. All fields
     * are required; the dialog closes only after a successful post.
     */
    private void buildDialogAddFrontliner(int animateType) {
        dialog = core().helper().showAnimateDialog(MainActivity.this, R.layout.dialog_add_frontliner, animateType);

        final EditText etName = (EditText) dialog.findViewById(R.id.etName);
        final EditText etNIK = (EditText) dialog.findViewById(R.id.etNIK);
        final EditText etBirthDate = (EditText) dialog.findViewById(R.id.etBirthDate);
        final RadioGroup rgGender = (RadioGroup) dialog.findViewById(R.id.rgGender);
        final EditText etAddress = (EditText) dialog.findViewById(R.id.etAddress);
        final EditText etPhoneNumber = (EditText) dialog.findViewById(R.id.etPhoneNumber);
        final AVLoadingIndicatorView aviIndicator = (AVLoadingIndicatorView) dialog.findViewById(R.id.aviIndicator);
        aviIndicator.smoothToHide();

        // Reset because mGender is a field that keeps the last dialog's choice. It matches a radio
        // group whose default is male.
        mGender = "M";
        rgGender.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rbSelectedGender = (RadioButton) group.findViewById(checkedId);
                        // Ignores callbacks with no checked button, such as when the check is
                        // cleared (-1).
                        if (rbSelectedGender != null && checkedId > -1) {
                            if (checkedId == R.id.rbFemale) {
                                mGender = "F";
                            } else {
                                mGender = "M";
                            }
                        }
                    }
                });

        etBirthDate.setFocusableInTouchMode(false);
        etBirthDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    baseHideKeyboard();
                    // The birth date gets no range check; any picked date is accepted.
                    baseGetDateDialog(etBirthDate, new Interfaces.DateListener() {
                        @Override
                        public void onDateSet() {
                        }
                    });
                    return true;
                } else {
                    return false;
                }
            }
        });

        Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = etName.getText().toString().trim();
                String nik = etNIK.getText().toString().trim();
                String birthDate = etBirthDate.getText().toString().trim();
                String address = etAddress.getText().toString().trim();
                String phoneNumber = etPhoneNumber.getText().toString().trim();
                // mGender is never empty here, so that part of the check always passes.
                if (!name.equals("") && !nik.equals("") && !birthDate.equals("") && !mGender.equals("")
                        && !address.equals("") && !phoneNumber.equals("")) {
                    try {
                        aviIndicator.smoothToShow();

                        JSONObject postData = new JSONObject();
                        postData.put("Name", name);
                        postData.put("NIK", nik);
                        postData.put("BirthDate", birthDate);
                        postData.put("Gender", mGender);
                        postData.put("Address", address);
                        postData.put("PhoneNumber", phoneNumber);
                        postData.put("EmployeeCode", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
                        postData.put("UnitID", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", ""));
                        postData.put("UnitDescription", core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", ""));
                        // The frontliner object is sent as a single string parameter, as in the
                        // add-store request.
                        JSONObject postDataParam = new JSONObject();
                        postDataParam.put("frontliner_data", postData.toString());
                        core().exec().execute(BuildConfig.PF_IpAdress + "arm/fl_addfrontliner", postDataParam, "", 0, true, true, new Interfaces.CoreAsyncTaskListener() {
                            @Override
                            public void onCancelled() {
                            }

                            @Override
                            public void onPostExecuted(int IO_ERROR_CODE, String RESPONSE_CODE, String RESPONSE_MESSAGE, String RESPONSE_BODY) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (IO_ERROR_CODE == 1) {
                                            core().present().showToast(getString(R.string.ProcessSuccess));
                                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                                        } else {
                                            core().present().showToast(getString(R.string.ProcessFailed));
                                        }

                                        aviIndicator.smoothToHide();
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    core().present().showToast("Semua data harus diisi!");
                }
            }
        });
    }


    /**
     * Returns the first visible fragment the support manager holds, or null when there is none or
     * the list is null. onResume uses it to forward its resume.
     */
    public Fragment getVisibleFragment() {
        List<Fragment> fragments = MainActivity.this.getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }

    /**
     * Back closes an open drawer first and clears drawerOpen so it does not reopen on the next
     * resume. Otherwise it finishes the activity and removes its task from recents from API 21.
     * Either way, a showing dialog is dismissed afterwards, and exceptions are swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (result != null && result.isDrawerOpen()) {
                drawerOpen = false;
                result.closeDrawer();
            } else {
                // super.onBackPressed already finishes the activity through the overridden finish;
                // the explicit calls that follow repeat that ending.
                super.onBackPressed();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            }
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {

        }
    }

    /**
     * Cleared so sync results stop calling this activity's badge refresh while it is paused.
     * onResume sets it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SyncEngine.listenerMain = null;
    }

    /**
     * Every finish on API 21 and later also removes the task from recents; older versions finish
     * normally.
     */
    @Override
    public void finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    /**
     * Clears notification 0, refreshes the badges, forwards the resume to the visible fragment and
     * registers the sync listener, then reopens the drawer if it was open. Exceptions are
     * swallowed, so a failure part-way leaves the remaining steps undone.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            br.com.goncalves.pugnotification.notification.PugNotification.with(this).cancel(0);
            updateBadges();
            // The visible fragment's onResume is called by hand, in addition to the framework's
            // own call.
            Fragment currentFragment = getVisibleFragment();
            if (currentFragment != null) {
                currentFragment.onResume();
            }
            // The listener may be called off the main thread, so the badge refresh is posted to
            // the UI thread.
            SyncEngine.listenerMain = new Interfaces.ActivityListener() {
                @Override
                public void onRefresh() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateBadges();
                        }
                    });
                }
            };
            // Reopens the drawer when it was open before, since only onBackPressed clears the
            // flag.
            if (drawerOpen) {
                result.openDrawer();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Counts unread records per cabinet type, stores each count and the total as persistent
     * values, then sets the drawer badges and the launcher icon badge. Inbox shows INBOXS plus
     * SALES, Pending shows PDGITM plus PDGPBD, and Request shows REQUES; STOCK and PSMBRD count
     * only toward the total.
     */
    private void updateBadges() {
        // The subquery counts, per origin and type, the received rows (SyncType 'R') whose status
        // counts as unread for that type. The outer query keeps each origin's latest row for the
        // current owner and sums those counts per cabinet type.
        String strSql = "" +
                "select c.CabinetType, sum(cb.MessageCount) as UnreadCount " +
                "from Cabinet c " +
                "inner join (SELECT OriginOwnerID, CabinetType, sum(case when CabinetType in ('PDGITM', 'INBOXS', 'SALES', 'STOCK', 'PSMBRD', 'PDGPBD') and RecordStatus in ('N', 'E', 'Z', 'V') then 1 when CabinetType in ('REQUES') and RecordStatus in ('P', 'B', 'E', '9', 'V', 'U', '8') then 1 else 0 end) as MessageCount from Cabinet where SyncType = 'R' and OriginOwnerID is not null group by OriginOwnerID, CabinetType) cb on c.OriginOwnerID = cb.OriginOwnerID and c.CabinetType = cb.CabinetType " +
                "where c.EventDateLong = (select max(EventDateLong) from Cabinet where OriginOwnerID = c.OriginOwnerID and CabinetType = c.CabinetType) and c.OwnerID = '" + core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "' " +
                "group by c.CabinetType " +
                "order by c.EventDateLong desc";
        List<CabinetTypeCount> typeCounts = new ArrayList<>();
        try {
            typeCounts = core().db().getDataList(strSql, CabinetTypeCount.class);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }

        int totalUnreadCount = 0;
        for (int typeIndex = 0; typeIndex < typeCounts.size(); typeIndex++) {
            // For example, INBOXS 2, SALES 1 and STOCK 4 give a total of 7 and an Inbox badge of
            // 3.
            totalUnreadCount = totalUnreadCount + typeCounts.get(typeIndex).UnreadCount;

            // Only types returned by the query are rewritten, so a type with no rows keeps its
            // previously stored count.
            core().dp().addPersistentInfo(typeCounts.get(typeIndex).CabinetType + "_R_UNREAD_COUNT", String.valueOf(typeCounts.get(typeIndex).UnreadCount));
        }

        core().dp().addPersistentInfo("GLOBAL_UNREAD_COUNT", String.valueOf(totalUnreadCount));

        // Counts are read back from storage, not from typeCounts, so stored values from earlier
        // runs also count.
        int inboxsUnreadCount = Integer.valueOf(core().dp().getPersistentInfo("INBOXS_R_UNREAD_COUNT", "0"));
        inboxsUnreadCount = inboxsUnreadCount + Integer.valueOf(core().dp().getPersistentInfo("SALES_R_UNREAD_COUNT", "0"));

        int pdgItemUnreadCount = Integer.valueOf(core().dp().getPersistentInfo("PDGITM_R_UNREAD_COUNT", "0"));
        pdgItemUnreadCount = pdgItemUnreadCount + Integer.valueOf(core().dp().getPersistentInfo("PDGPBD_R_UNREAD_COUNT", "0"));

        // A count of zero passes null, which removes the badge instead of showing "0".
        int requesUnreadCount = Integer.valueOf(core().dp().getPersistentInfo("REQUES_R_UNREAD_COUNT", "0"));
        if (requesUnreadCount > 0) {
            result.updateBadge(3L, new com.mikepenz.materialdrawer.holder.StringHolder(String.valueOf(requesUnreadCount)));
        } else {
            result.updateBadge(3L, null);
        }

        if (pdgItemUnreadCount > 0) {
            result.updateBadge(4L, new com.mikepenz.materialdrawer.holder.StringHolder(String.valueOf(pdgItemUnreadCount)));
        } else {
            result.updateBadge(4L, null);
        }

        if (inboxsUnreadCount > 0) {
            result.updateBadge(5L, new com.mikepenz.materialdrawer.holder.StringHolder(String.valueOf(inboxsUnreadCount)));
        } else {
            result.updateBadge(5L, null);
        }

        // The launcher icon shows the total of all types, or no badge when it is zero.
        if (totalUnreadCount > 0) {
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(this.getApplicationContext(), totalUnreadCount);
        } else {
            me.leolin.shortcutbadger.ShortcutBadger.removeCount(this.getApplicationContext());
        }

        // The News count is read from NEWS_UNREAD_COUNT, which this method does not compute, and
        // it is not part of the total above.
        int newsCount = Integer.valueOf(core().dp().getPersistentInfo("NEWS_UNREAD_COUNT", "0"));
        if (newsCount > 0) {
            result.updateBadge(15L, new com.mikepenz.materialdrawer.holder.StringHolder(String.valueOf(newsCount)));
        } else {
            result.updateBadge(15L, null);
        }
    }
}

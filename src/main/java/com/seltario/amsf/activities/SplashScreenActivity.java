/*
 * Shows a fading logo, then after a short delay prepares the app on a background thread and hands
 * over to MainActivity. A terminated flag in shared preferences ends the process before anything
 * is shown. On Android M and later, the location, phone state, storage and camera permissions are
 * requested first. Granting and denying both lead to doProcess, which may rebuild the database
 * from assets, sets the language, starts the keep-alive and sync services, and clears the task for
 * MainActivity.
 */
package com.seltario.amsf.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.codes.LocaleHelper;
import com.seltario.amsf.services.GCMKeepAliveService;
import com.seltario.amsf.services.SyncJobService;
import com.seltario.amsf.services.SyncService;
import com.seltario.bloomreeflib.singleton.DatabaseHelper;
import com.intentfilter.androidpermissions.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends BasicActivity {
    //------------------------------------------------------------------------------------------NON-DB VARIABLE
    private final int SPLASH_TIME_OUT = 50; // 1000msec = 1sec , 100msec = 0.1sec
    private static final String AMSF_PREF = "AMSF_PREF";
    private static final String IS_TERMINATED = "IS_TERMINATED";

    /**
     * Returns the IS_TERMINATED flag from the private AMSF_PREF preferences, or false when the key
     * has never been written.
     */
    private boolean SP_getIsTerminated() {
        boolean isTerminated = false;
        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences(AMSF_PREF, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(IS_TERMINATED)) {
            isTerminated = sharedpreferences.getBoolean(IS_TERMINATED, false);
        }
        return isTerminated;
    }

    //-------------------------------------------------------------------------------------------OVERRIDE
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Once attached, the window uses a 32-bit RGBA pixel format.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate so the base class already sees false when its onCreate
        // runs.
        RUN_SYNCSERVICE = false;
        //-------------------------------------------------------------------------------------------SUPER
        super.onCreate(savedInstanceState);
        // A stored terminated flag ends the whole process here, before the layout is set.
        if (SP_getIsTerminated())
            System.exit(0);
        //-------------------------------------------------------------------------------------------VALIDITY OF APP
        Config.checkAppValidity();

        setContentView(R.layout.activity_splashscreen);
        StartAnimations();

        //------------------------------------------------------------------------------------------LOAD
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Before Android M, permissions are granted at install time, so start-up
                        // goes straight on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                            doProcess();
                        } else {
                            // If getting the manager or checking permissions throws, the exception
                            // is ignored and doProcess is not reached from this path.
                            try {
                                PermissionManager permissionUtil = PermissionManager.getInstance(getApplicationContext());
                                List<String> permissionList = new ArrayList<>();
                                //-------------------------------------------------------------------
                                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                permissionList.add(Manifest.permission.READ_PHONE_STATE);
                                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                permissionList.add(Manifest.permission.CAMERA);
                                // Both outcomes continue to doProcess, so start-up goes on without
                                // the permissions, and GLOBAL_PERMISSION_GRANTED is set to Y
                                // either way.
                                permissionUtil.checkPermissions(permissionList, new PermissionManager.PermissionRequestListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        doProcess();
                                    }

                                    @Override
                                    public void onPermissionDenied() {
                                        doProcess();
                                    }
                                });
                            } catch (Exception e) {}

                        }
                    }
                }).start();
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume for the same reason as in onCreate.
        RUN_SYNCSERVICE = false;
        super.onResume();
    }


    private void StartAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // reset and clearAnimation make the fade start from its beginning even if the logo was
        // already animating.
        anim.reset();
        ImageView FirstImage = (ImageView) findViewById(R.id.logo);
        FirstImage.clearAnimation();
        FirstImage.startAnimation(anim);
    }

    //--------------------------------------------------------------------------------------------PROCESS
    private void doProcess() {
        // When the flag is set, the database is rebuilt. Connections are closed before the file is
        // deleted, then a new database is opened and the datapool is reloaded from it, so the file
        // is not deleted while connections to it are open. The language that follows is en only
        // when SETTING_LANGUAGE is exactly en; empty, in or any other value gives in.
        if (DatabaseHelper.COPY_DATABASE_FROM_ASSET){
            //------------------------------------------------------------------------------------------CLOSE CONNECTION
            core().db().closeAllDBConnection();
            //------------------------------------------------------------------------------------------REGENERATE DB
            core().db().deleteOriginalDB();
            //------------------------------------------------------------------------------------------CONNECT DB
            core().db().openDatabase();
            //------------------------------------------------------------------------------------------LOAD
            core().dp().loadDatapool();
        }
        //-------------------------------------------------------------------------------------------VALIDITY CHECKING
        Config.checkFakeGPS();
        //-------------------------------------------------------------------------------------------PERMISSION
        core().dp().addPersistentInfo("GLOBAL_PERMISSION_GRANTED", "Y");
        //-------------------------------------------------------------------------------------------LANGUAGE
        LocaleHelper.setLocale(this, core().dp()
                .getPersistentInfo("SETTING_LANGUAGE","")
                .equals("in") || !core().dp()
                .getPersistentInfo("SETTING_LANGUAGE","")
                .equals("en") ? "in" : "en");
        //-------------------------------------------------------------------------------------------ALIVE
        startService(new Intent(SplashScreenActivity.this, GCMKeepAliveService.class));
        //-------------------------------------------------------------------------------------------SYNC
        //**FOR SDK BELOW LOLLIPOP**
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            startService(new Intent(SplashScreenActivity.this, SyncService.class));
        else
            startService(new Intent(SplashScreenActivity.this, SyncJobService.class));
        //-------------------------------------------------------------------------------------------START-UP
        Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
        // By this point the keep-alive service has been started, along with SyncService below
        // Lollipop or SyncJobService from Lollipop on. NEW_TASK with CLEAR_TASK removes the splash
        // and any older activities of the task, so MainActivity becomes its root and back cannot
        // return here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // This flag also keeps the task out of the recent-apps list.
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(i);
        // finish closes this activity, and the transition override then fades it out with no enter
        // animation for MainActivity.
        finish();
        overridePendingTransition(0, R.anim.fade_out);
    }
}

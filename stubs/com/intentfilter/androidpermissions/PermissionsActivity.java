/*
 * Part of the stand-in for com.intentfilter:android-permissions (see PermissionManager): a screen
 * without content that asks for the permissions it is given and reports the answer to the waiting
 * listener.
 */
package com.intentfilter.androidpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class PermissionsActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static PermissionManager.PermissionRequestListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        PermissionManager.PermissionRequestListener l = listener;
        listener = null;
        if (l == null) return;
        if (granted) l.onPermissionGranted();
        else l.onPermissionDenied();
    }
}

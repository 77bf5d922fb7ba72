/*
 * Stand-in for com.intentfilter:android-permissions 0.1.x (PermissionManager), not served from Maven
 * Central: it checks the permissions and asks the user for the missing ones through its own
 * PermissionsActivity, then calls the listener's granted (all granted) or denied (any refused).
 * Only the members the app calls.
 */
package com.intentfilter.androidpermissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;

public class PermissionManager {
    public interface PermissionRequestListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    private final Context context;

    private PermissionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PermissionManager getInstance(Context context) {
        return new PermissionManager(context);
    }

    public void checkPermissions(Collection<String> permissions, PermissionRequestListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        PermissionsActivity.listener = listener;
        context.startActivity(new Intent(context, PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS, missing.toArray(new String[0]))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

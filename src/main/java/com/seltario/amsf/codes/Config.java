package com.seltario.amsf.codes;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.seltario.amsf.R;
import com.seltario.amsf.models.db.Employee;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.LOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// The app's shared settings and checks: date formats, the app's own SharedPreferences values,
// an alert that can be raised from any thread, and the validity checks run at start and after sync.
public class Config {
    public static final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat sdfLong = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String AMSF_PREF = "AMSF_PREF";
    private static final String IS_TERMINATED = "IS_TERMINATED";
    private static final String REGISTRATION_ID = "REGISTRATION_ID";
    private static final String DATA_MASTER_SYNC_KEY = "DATA_MASTER_SYNC_KEY";

    // The resumed activity an alert is shown on, and an alert still waiting for its OK.
    private static Activity currentActivity;
    private static AlertDialog shownAlert;
    private static String pendingMessage;
    private static Interfaces.HandlerListener pendingListener;

    private static Application trackedApplication;

    static {
        track();
    }

    // Follows the resumed activity of the running application (once per application object).
    private static synchronized void track() {
        Context context = BaseApplication.getContext();
        if (context == null || !(context.getApplicationContext() instanceof Application)
                || context.getApplicationContext() == trackedApplication) return;
        trackedApplication = (Application) context.getApplicationContext();
        currentActivity = null;
        shownAlert = null;
        pendingMessage = null;
        pendingListener = null;
        trackedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                showPendingAlert();
            }
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
                if (shownAlert != null && shownAlert.getOwnerActivity() == activity) {
                    shownAlert.dismiss();
                    shownAlert = null;
                }
            }
        });
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getContext().getSharedPreferences(AMSF_PREF, Context.MODE_PRIVATE);
    }

    public static String null2String(String value) {
        return value == null ? "" : value;
    }

    public static Date getNewDate() {
        return new Date();
    }

    public static Date parse(String date) throws ParseException {
        try {
            return sdfLong.parse(date);
        } catch (ParseException e) {
            return sdfDate.parse(date);
        }
    }

    public static String SP_getRegistrationID() {
        return prefs().getString(REGISTRATION_ID, "");
    }

    public static void SP_setRegistrationID(String registrationID) {
        prefs().edit().putString(REGISTRATION_ID, registrationID).commit();
    }

    public static long SP_getDataMasterSyncKey() {
        return prefs().getLong(DATA_MASTER_SYNC_KEY, 0);
    }

    public static void SP_setDataMasterSyncKey(long syncKey) {
        prefs().edit().putLong(DATA_MASTER_SYNC_KEY, syncKey).commit();
    }

    // The rows the user made and received, and the files waiting for upload; master tables stay.
    public static void deleteTransactionTable() {
        Core core = new Core();
        core.db().executeSQLNoReturn("delete from Cabinet");
        core.db().executeSQLNoReturn("delete from FileCabinet");
    }

    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return service.foreground;
        }
        return false;
    }

    // Shows the message with an OK button on the resumed activity; OK runs the listener. Callable from
    // any thread; when no activity is showing, or the one showing it closes, it waits for the next one.
    public static void showAlert(final String message, final Interfaces.HandlerListener listener) {
        track();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                pendingMessage = message;
                pendingListener = listener;
                if (shownAlert != null) {
                    shownAlert.dismiss();
                    shownAlert = null;
                }
                showPendingAlert();
            }
        });
    }

    private static void showPendingAlert() {
        if (pendingMessage == null || shownAlert != null || currentActivity == null || currentActivity.isFinishing()) return;
        final Interfaces.HandlerListener listener = pendingListener;
        AlertDialog dialog = new AlertDialog.Builder(currentActivity)
                .setMessage(pendingMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        shownAlert = null;
                        pendingMessage = null;
                        pendingListener = null;
                        if (listener != null) listener.onRun();
                    }
                }).create();
        dialog.setOwnerActivity(currentActivity);
        shownAlert = dialog;
        dialog.show();
    }

    // The app stays valid while this device is not locked by a termination (SyncKey -4444) and the
    // registered employee is active by the rule of MainActivity's own employee lists:
    // TerminateDate 1970-01-01, or later than today. Otherwise: Terminated, and the app ends on OK.
    public static void checkAppValidity() {
        track();
        boolean valid = !prefs().getBoolean(IS_TERMINATED, false);
        try {
            Core core = new Core();
            String employeeCode = core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
            if (valid && !employeeCode.equals("")) {
                List<Employee> employees = core.db().getDataList("select * from Employee", Employee.class);
                String today = sdfDate.format(getNewDate());
                for (Employee employee : employees) {
                    if (!employeeCode.equals(employee.EmployeeCode) || employee.TerminateDate == null
                            || employee.TerminateDate.length() < 10) continue;
                    String terminateDate = sdfDate.format(sdfDate.parse(employee.TerminateDate.substring(0, 10)));
                    if (!terminateDate.equals("1970-01-01") && terminateDate.compareTo(today) <= 0) valid = false;
                }
            }
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        if (!valid) showAlert(BaseApplication.getContext().getString(R.string.Terminated), exitListener());
    }

    // A mock location (the developer setting below API 23, or a last known fix that a mock provider
    // gave) stops the app: the alert is shown and the app ends on OK.
    public static void checkFakeGPS() {
        Context context = BaseApplication.getContext();
        boolean fake = false;
        try {
            if (Build.VERSION.SDK_INT < 23)
                fake = "1".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : locationManager.getAllProviders()) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && location.isFromMockProvider()) fake = true;
                } catch (SecurityException e) {
                    LOG.saveLOG(e);
                }
            }
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        if (fake) showAlert(context.getString(R.string.FakeGPSDetected), exitListener());
    }

    private static Interfaces.HandlerListener exitListener() {
        return new Interfaces.HandlerListener() {
            @Override
            public void onRun() {
                System.exit(0);
            }
        };
    }
}

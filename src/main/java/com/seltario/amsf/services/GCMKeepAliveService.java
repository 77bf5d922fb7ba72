/*
 * Sends the GcmKeepAlive broadcasts once per start and then stops itself. It keeps the cycle going
 * by arming a one-shot alarm aimed at GcmKeepAliveBroadcastReceiver four minutes ahead.
 * onStartCommand releases the wakeful intent, broadcasts and calls stopSelf. The resulting
 * onDestroy, like onTaskRemoved, arms that alarm.
 */
package com.seltario.amsf.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.seltario.amsf.broadcastreceiver.GcmKeepAliveBroadcastReceiver;
import com.seltario.amsf.codes.GcmKeepAlive;
import com.seltario.bloomreeflib.utils.LOG;

public class GCMKeepAliveService extends Service {
    /**
     * The delay in milliseconds added to elapsedRealtime for the restart alarm: 240 * 1000 =
     * 240000 ms.
     */
    private static final int NEXT_EXECUTION_DELAY = 240 * 1000; // 4 minutes
    private GcmKeepAlive gcmKeepAlive;
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            restartService();
            System.exit(2);
        }
    };

    private void execute(){
        // A fresh GcmKeepAlive is built on the application context for every run, replacing any
        // earlier instance held in the field.
        gcmKeepAlive = new GcmKeepAlive(getApplicationContext());
        gcmKeepAlive.broadcastIntents();
    }

    /**
     * Schedules the next start rather than starting anything now. Any failure is logged and
     * swallowed, so a missing alarm shows up only in the log.
     */
    private void restartService() {
        Intent restartIntent = new Intent(getApplicationContext(), GcmKeepAliveBroadcastReceiver.class);
        PendingIntent recurringUpdate;
        AlarmManager alarms;

        try {
            restartIntent.setPackage(getPackageName());
            alarms = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Request code 1000 keeps this alarm apart from SyncService's 1002. FLAG_ONE_SHOT lets
            // the PendingIntent fire only once.
            recurringUpdate = PendingIntent.getBroadcast(getApplicationContext(),
                    1000,
                    restartIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            // Below API 19 set() is used. API 19–22 use setExact, since set() may be deferred and
            // batched there. API 23 and up use setAndAllowWhileIdle so the alarm can still fire in
            // Doze. ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device.
            if (Build.VERSION.SDK_INT < 23) {
                if (Build.VERSION.SDK_INT >= 19) {
                    alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + NEXT_EXECUTION_DELAY,
                            recurringUpdate);
                } else {
                    alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + NEXT_EXECUTION_DELAY,
                            recurringUpdate);
                }
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + NEXT_EXECUTION_DELAY,
                        recurringUpdate);
            }
        } catch (Exception ex){
            LOG.saveLOG(ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        try {
            // Releases the receiver's wake lock before doing any work. Unlike SyncService, this
            // passes the intent on without a null check.
            GcmKeepAliveBroadcastReceiver.completeWakefulIntent(intent);

            execute();
            // Stopping right after the broadcast makes each start a single pass. The onDestroy
            // that follows is what arms the next start.
            stopSelf();
        } catch(Exception ex){
            LOG.saveLOG(ex);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every destruction, including the normal stopSelf path, arms the four-minute alarm, and
        // this is what makes the service recur.
        restartService();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent){
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also arms the same restart alarm.
        restartService();
    }
}

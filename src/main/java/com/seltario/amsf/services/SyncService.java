/*
 * Keeps data synchronised through SyncEngine on two triggers. Each onStartCommand runs a sync at
 * once. A single-thread scheduler started in onCreate runs one every NEXT_EXECUTION_DELAY
 * milliseconds, but only within the PRM_START_SYNC to PRM_STOP_SYNC window. The delay is a static
 * field shared by all instances, and each run may override it from the stored
 * PRM_NEXT_EXECUTION_DELAY. On destruction or task removal the service arms a one-shot alarm aimed
 * at SyncBroadcastReceiver, and returning START_STICKY lets the system recreate it as well.
 */
package com.seltario.amsf.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.DummyActivity;
import com.seltario.amsf.broadcastreceiver.SyncBroadcastReceiver;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.bloomreeflib.core.BaseService;
import com.seltario.bloomreeflib.utils.LOG;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncService extends BaseService {
    /**
     * It starts at 15 * 60 * 1000 = 900000 ms and is written from the scheduler thread in execute,
     * which is why it is volatile. onCreate reads it only once for the scheduler period, so a new
     * value affects later alarms and the next creation, not the running timer.
     */
    private static volatile int NEXT_EXECUTION_DELAY = 15 * 60 * 1000; // 15 minutes, customizable
    /**
     * When this is true at destruction, onDestroy clears it and arms the restart alarm 1 ms ahead
     * instead of after the regular delay.
     */
    private static volatile boolean needRunImmediately = false;
    private static final int NOTIFICATION_ID = 1;
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
    private Thread.UncaughtExceptionHandler defaultUEH;
    private ScheduledExecutorService scheduler;
    private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            restartService(false);
            System.exit(2);
        }
    };

    private Notification createNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name) + " is Active")
                .setSmallIcon(R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(this, DummyActivity.class);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        return notificationBuilder.build();
    }

    /**
     * The parameter shadows the static field of the same name. Passing true skips the time-window
     * check.
     */
    private void execute(boolean needRunImmediately) {
        try {
            // Reads PRM_NEXT_EXECUTION_DELAY up to three times. "0" or any non-positive number
            // keeps the current delay, while "600000" sets it to ten minutes. A non-numeric value
            // makes Integer.valueOf throw, which ends the run in the catch before any sync.
            if (!core().dp().getPersistentInfo("PRM_NEXT_EXECUTION_DELAY", "0").equals("0") &&
                    Integer.valueOf(core().dp().getPersistentInfo("PRM_NEXT_EXECUTION_DELAY", "0")) > 0)
                NEXT_EXECUTION_DELAY = Integer.valueOf(core().dp().getPersistentInfo("PRM_NEXT_EXECUTION_DELAY", "0"));

            // Outside the configured sync window only forced runs go through
            if (!needRunImmediately){
                // Both sides go back through the HH:mm format, so only the time of day is
                // compared. At 06:45 with a start of "07:00" the run is skipped. An empty or
                // unparsable stored value makes parse throw, which is logged and also skips the
                // sync.
                if (sdfTime.parse(sdfTime.format(new Date())).getTime() < sdfTime.parse(core().dp().getPersistentInfo("PRM_START_SYNC", "")).getTime())
                    return;

                // The stop time is inclusive, so at 17:00 with "17:00" the run goes ahead. The
                // window does not wrap past midnight: with a start of 22:00 and a stop of 06:00,
                // every unforced run is skipped.
                if (sdfTime.parse(sdfTime.format(new Date())).getTime() > sdfTime.parse(core().dp().getPersistentInfo("PRM_STOP_SYNC", "")).getTime())
                    return;
            }

            // A new SyncEngine is built for every run, and no completion listener is attached.
            SyncEngine syncEngine = new SyncEngine(getApplicationContext());
            syncEngine.execute();
        } catch(Exception ex){
            LOG.saveLOG(ex);
        }
    }

    /**
     * Arms a one-shot wake-up alarm to SyncBroadcastReceiver rather than restarting anything
     * directly. The flag chooses between the regular delay and 1 ms.
     */
    private void restartService(boolean needRunImmediately) {
        Intent restartIntent = new Intent(getApplicationContext(), SyncBroadcastReceiver.class);
        PendingIntent recurringUpdate;
        AlarmManager alarms;

        int interval;
        if (!needRunImmediately)
            interval = NEXT_EXECUTION_DELAY; // Regular delay, may have been changed by PRM_NEXT_EXECUTION_DELAY
        else
            interval = 1; // Requested to run immediately

        try {
            restartIntent.setPackage(getPackageName());
            alarms = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Request code 1002 keeps this alarm apart from GCMKeepAliveService's 1000. Setting an
            // alarm for an equal PendingIntent replaces the pending one, so repeated calls keep
            // only one alarm.
            recurringUpdate = PendingIntent.getBroadcast(getApplicationContext(),
                    1002,
                    restartIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            // This uses the same API split as the keep-alive alarm: set below 19, setExact for
            // 19–22, and setAndAllowWhileIdle from 23 so the alarm can fire in Doze.
            if (Build.VERSION.SDK_INT < 23) {
                if (Build.VERSION.SDK_INT >= 19) {
                    alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + interval,
                            recurringUpdate);
                } else {
                    alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + interval,
                            recurringUpdate);
                }
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + interval,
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
    public void onCreate() {
        super.onCreate();

        // On API 23 and up, the service shows its ongoing notification and enters the foreground,
        // unless Config reports it is already running there.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Config.isServiceRunningInForeground(getApplicationContext(), SyncService.class)) {
                startForeground(NOTIFICATION_ID, createNotification());
            }
        }

        // Scheduler that runs every predetermined time
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run waits one full period, so a fresh instance depends on onStartCommand for
        // its immediate sync. The task catches its own exceptions because an uncaught one would
        // cancel every later run of scheduleAtFixedRate.
        scheduler.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run() {
                try {
                    execute(false);
                } catch(Exception ex) {
                    LOG.saveLOG(ex);
                }
            }
        }, NEXT_EXECUTION_DELAY, NEXT_EXECUTION_DELAY, TimeUnit.MILLISECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The intent is null when the system recreates a sticky service, so the wake lock is
            // released only when an intent is present.
            if (intent != null)
                SyncBroadcastReceiver.completeWakefulIntent(intent);

            // Every start forces a sync outside the window, whether it came from the alarm, a push
            // or a sticky restart.
            execute(true);
        } catch(Exception ex){
            LOG.saveLOG(ex);
        }

        super.onStartCommand(intent, flags, startId);
        // The base class's result is ignored. START_STICKY asks the system to recreate the service
        // after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown cancels this instance's further periodic runs, and a run already in progress is
        // allowed to finish.
        scheduler.shutdown(); // the next creation makes its own timer

        // The flag is read and cleared before the alarm is armed, so only this destruction gets
        // the 1 ms alarm, and later ones fall back to the regular delay.
        if (needRunImmediately) {
            needRunImmediately = false;
            restartService(true); // Restart NOW
        } else
            restartService(false); // Regular restart
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Task removal arms the regular-delay alarm but does not shut down the scheduler, which
        // keeps running for as long as the instance lives.
        restartService(false);
    }
}

package com.seltario.amsf.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.DummyActivity;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.LOG;

import java.text.SimpleDateFormat;
import java.util.Date;

@TargetApi(21)
public class SyncJobService extends JobService {
    private static final int NOTIFICATION_ID = 1;
    private Core core;
    private JobParameters jobParameters;
    private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

    private Notification createNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name) + " is Active")
                .setSmallIcon(R.mipmap.ic_launcher);

        Intent notificationIntent = new Intent(SyncJobService.this, DummyActivity.class);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(SyncJobService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return notificationBuilder.build();
    }

    private void execute(boolean isExecutedByPush) {
        try {
            // Outside the configured sync window only forced runs go through
            if (!isExecutedByPush){
                // Now is formatted to HH:mm and parsed back, so both sides are times on the same
                // reference day. For example, 06:59 against a start of 07:00 returns. An empty or
                // unparsable setting throws, the exception is logged, and no sync runs.
                if (sdfTime.parse(sdfTime.format(new Date())).getTime() < sdfTime.parse(core.dp().getPersistentInfo("PRM_START_SYNC", "")).getTime())
                    return;

                // Both window ends are inclusive. A stop earlier than the start, such as 22:00 to
                // 06:00, blocks every unforced run.
                if (sdfTime.parse(sdfTime.format(new Date())).getTime() > sdfTime.parse(core.dp().getPersistentInfo("PRM_STOP_SYNC", "")).getTime())
                    return;
            }

            SyncEngine syncEngine = new SyncEngine(getApplicationContext());
            syncEngine.syncListener = new Interfaces.SyncListener() {
                @Override
                public void onFinish() {
                    jobFinished(jobParameters, false);
                }
            };
            syncEngine.execute();
        } catch(Exception ex){
            LOG.saveLOG(ex);
        }
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        core = new Core();

        // From API 23 the service runs in the foreground with a notification, unless it is already
        // in the foreground.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Config.isServiceRunningInForeground(getApplicationContext(), SyncJobService.class)) {
                startForeground(NOTIFICATION_ID, createNotification());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * @param params JobParameters
     * @return boolean
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // Always passes true, so the time window never applies to scheduled jobs. The job ends
        // when its sync does.
        jobParameters = params;
        execute(true);

        return true;
    }

    /**
     * @param params JobParameters
     * @return boolean
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}

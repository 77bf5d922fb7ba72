/*
 * Robolectric tests of what starts a sync: the scheduled job, SyncService and its alarm, and a
 * push message. They also cover the keep-alive service and the refreshed push token. Before each
 * test, SyncEngineTest's freshPhone() and phone("E006") prepare a signed-in phone. A sync counts
 * as done once awaitSync() finds PRM_DATA_RETENTION_DAY stored as "30". fireAlarm() checks that a
 * service which reschedules itself is started again when its pending alarm fires.
 */
package com.seltario.amsf.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.seltario.amsf.R;
import com.seltario.amsf.codes.Config;
import com.seltario.amsf.codes.SyncEngineTest;
import com.seltario.bloomreeflib.core.Core;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** What starts a sync: the job, the service with its alarm, a push; and the keep-alive cycle and the token. */
@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SyncEngineTest phones = new SyncEngineTest();

    @Before
    public void signedIn() throws Exception {
        phones.freshPhone();
        phones.phone("E006");
    }

    @Test
    public void scheduledJobSyncsInTheForeground() throws Exception {
        SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
        // The job service posts its foreground notification, titled with the app name plus " is
        // Active", as soon as it is created.
        assertEquals(app.getString(R.string.app_name) + " is Active",
                shadowOf(shadowOf(job).getLastForegroundNotification()).getContentTitle());
        // By the JobService contract, returning true means the work goes on after onStartJob
        // returns. The test waits for the sync, then polls up to 100 × 20 ms = 2 s for the job to
        // report finished.
        assertTrue(job.onStartJob(null));
        awaitSync();
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue("job finished", shadowOf(job).getIsJobFinished());
    }

    @Test
    public void syncServiceSyncsOnStartAndComesBackThroughItsAlarm() throws Exception {
        // Counts timer threads before the service starts, so the check after destroy compares
        // against this baseline rather than zero.
        long timers = timerThreads();
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, new Intent()).create().startCommand(0, 1);
        awaitSync();
        service.destroy();
        // Polls up to 50 × 20 ms = 1 s for the service's timer thread to end.
        for (int i = 0; i < 50 && timerThreads() > timers; i++) Thread.sleep(20);
        assertEquals("its timer ends with it", timers, timerThreads());
        // After destroy, the alarm left pending must bring SyncService back.
        fireAlarm(SyncService.class);
    }

    @Test
    public void pushSayingSyncStartsTheSyncService() {
        // A Firebase MESSAGING_EVENT whose data JSON carries the message "SYNC".
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("data", "{\"message\":\"SYNC\"}");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void keepAliveBeatsAndComesBackEveryFourMinutes() {
        ServiceController<GCMKeepAliveService> service = Robolectric.buildService(GCMKeepAliveService.class, new Intent()).create().startCommand(0, 1);
        // Starting the service sends a GTALK_HEARTBEAT broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.google.android.intent.action.GTALK_HEARTBEAT".equals(i.getAction())));
        service.destroy();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // 240000 ms is four minutes after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 240000, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        fireAlarm(GCMKeepAliveService.class);
    }

    @Test
    public void refreshedTokenIsKeptForRegistration() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // The refreshed token is stored non-empty and matches the token FirebaseInstanceId
        // reports.
        assertFalse(Config.SP_getRegistrationID().isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Config.SP_getRegistrationID());
    }

    /**
     * Counts live threads that have a ScheduledThreadPoolExecutor frame anywhere on their stack.
     */
    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> java.util.Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().contains("ScheduledThreadPoolExecutor"))).count();
    }

    /** The pending alarm goes off: its receiver (from the manifest) starts the service again. */
    void fireAlarm(Class<? extends Service> expected) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling the main looper lets the alarm's receiver run and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips any other started services until one of the expected class turns up; a null result
        // means it was never started.
        while ((started = shadowOf(app).getNextStartedService()) != null && !started.getComponent().getClassName().equals(expected.getName())) { }
        assertTrue(expected.getSimpleName() + " started again", started != null);
    }

    /** The sync ran when the server's parameters are kept on the phone. */
    static void awaitSync() throws InterruptedException {
        Core core = new Core();
        // Waits up to 500 × 20 ms = 10 s, idling the main looper on each turn so work posted to
        // the main thread also runs.
        for (int i = 0; i < 500 && !core.dp().getPersistentInfo("PRM_DATA_RETENTION_DAY", "").equals("30"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("30", core.dp().getPersistentInfo("PRM_DATA_RETENTION_DAY", ""));
    }
}

/*
 * Runs one background sync round for the signed-in employee: local Cabinet rows marked for sending
 * are stamped with a location and posted with the highest SyncKey of each local table, and the
 * reply is merged back into the database. execute() first runs the database updater, then runs
 * doProcess() in the background. doProcess() decides whether to wait for a GPS fix before calling
 * executeSync(), whose network callback does the real work. That callback marks sent rows, prunes
 * old rows, upserts master data, recounts unread items for badges and notifications, uploads
 * queued files and checks pending items for reminders and escalation. The static flags IN_PROCESS
 * and WAIT_FOR_LOCATION are shared by every instance, so one running sync blocks the others, and
 * syncListener.onFinish() tells the caller when a round has ended.
 */
package com.seltario.amsf.codes;

import com.seltario.amsf.BuildConfig;

import br.com.goncalves.pugnotification.notification.Load;
import br.com.goncalves.pugnotification.notification.PugNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;

import com.seltario.amsf.R;
import com.seltario.amsf.activities.MainActivity;
import com.seltario.amsf.models.api.Timeline;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.CabinetTypeCount;
import com.seltario.amsf.models.db.Calendar;
import com.seltario.amsf.models.db.Employee;
import com.seltario.amsf.models.db.EmployeeInStore;
import com.seltario.amsf.models.db.FileCabinet;
import com.seltario.amsf.models.db.Parameter;
import com.seltario.amsf.models.db.SA_Districts;
import com.seltario.amsf.models.db.SA_Provinces;
import com.seltario.amsf.models.db.SA_Regencies;
import com.seltario.amsf.models.db.Store;
import com.seltario.amsf.models.db.StoreInUnit;
import com.seltario.amsf.models.db.TransactionMaster;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.singleton.GPSTracker;
import com.seltario.bloomreeflib.utils.LOG;
import com.seltario.bloomreeflib.utils.UploadFile;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Each instance holds its own context, Core helper, location and captured SyncKeys for one round.
 * The listeners and the two flags below are static, so they outlive the instance and are shared
 * with every other SyncEngine.
 */
@SuppressWarnings("ConstantConditions")
public class SyncEngine {

    /**
     * Gives access to the database, persistent key/value info, JSON, crypto and the HTTP executor
     * that all methods below go through.
     */
    private Core core;

    /**
     * Screens register here to be refreshed after a reply that carried a successful Cabinets
     * section. Both are static, so only the most recent registration of each is kept, across
     * instances.
     */
    public static Interfaces.ActivityListener listenerMain = null;
    public static Interfaces.ActivityListener listenerInbox = null;

    private Context mContext;
    /**
     * Batch size: at most 10 Cabinet rows are sent per request and at most 10 FileCabinet rows are
     * uploaded per round; the rest wait for later rounds.
     */
    private static final int MAX_SYNC_RECORD = 10;
    /**
     * Coordinates written onto outgoing rows. They stay 0 when no new send rows exist, or when a
     * round runs without waiting for a fix.
     */
    private double latitude = 0;
    private double longitude = 0;
    private GPSTracker gpsTracker;
    private Location syncLocation;
    /**
     * Read again from persistent info at the start of each doProcess() call; an empty value stops
     * the round before anything is sent.
     */
    private String employeeCode = "";
    /**
     * SharedPreferences file and key that hold the terminated flag written when the server orders
     * a wipe.
     */
    private static final String AMSF_PREF = "AMSF_PREF";
    private static final String IS_TERMINATED = "IS_TERMINATED";
    /**
     * Counts how many rounds have been kept waiting for a GPS fix. doProcess() raises it, the
     * location callback lowers it, and once it passes 2 a round syncs without a fix.
     */
    private static volatile int WAIT_FOR_LOCATION = 0;
    /**
     * True from the moment doProcess() commits to a round until the reply handling or a failure
     * clears it. Because it is static, it blocks every instance while set.
     */
    private static boolean IN_PROCESS = false;

    /**
     * Set to true only after a successful reply that was not a termination order. It is never
     * reset here, so an instance reused for several rounds keeps true once any round succeeds.
     */
    public boolean RESULT = false;

    /**
     * Called back with onFinish() when a round ends or is skipped. Several failure paths clear
     * IN_PROCESS without calling it.
     */
    public Interfaces.SyncListener syncListener = null;

    /**
     * Highest SyncKey of this employee's sent (S) and received (R) Cabinet rows, captured before
     * the request. They are reported to the server and reused afterwards so retention pruning
     * spares the row holding each maximum.
     */
    private long maxSSyncKey = 0;
    private long maxRSyncKey = 0;

    /**
     * The Core helper is created here and used for every database, storage and network call the
     * instance makes.
     */
    public SyncEngine(Context context){
        mContext = context;
        core = new Core();
    }

    /**
     * Mode 0 opens the preference file privately. commit() writes the flag synchronously, so it is
     * on disk before the wipe alert can end the process.
     */
    private void SP_setIsTerminated(boolean isTerminated){
        SharedPreferences.Editor editor = mContext.getSharedPreferences(AMSF_PREF, 0).edit();
        editor.putBoolean(IS_TERMINATED, isTerminated);
        editor.commit();
    }

    /**
     * Walks open pending items oldest first and does two jobs for each. It raises at most one
     * reminder notification per call, and it marks an item as escalated once its escalation time,
     * pushed back by a whole number of reminder intervals, has passed. The escalated item is
     * rewritten with UpdatedBy 'N2S', which puts it in the next sync batch. A failure on one item
     * is logged and the loop moves on to the next; a failure of the query itself ends the call.
     */
    private void checkPendingItem(){
        try {
            // Only rows of type PDGITM whose status is outside P, B, Q and C are checked. Rows
            // already escalated (E) are still read, so they can still trigger reminders.
            List<Cabinet> cabinets = core.db().getDataList("select * from Cabinet where CabinetType = 'PDGITM' and RecordStatus not in ('P', 'B', 'Q', 'C') order by CreatedAt asc", Cabinet.class);
            boolean needNotification = false;
            if (cabinets.size() > 0) {
                for (int i = 0; i < cabinets.size(); i++) {

                    Cabinet cabinet = cabinets.get(i);

                    if (!cabinet.CabinetType.equals("SALES") && !cabinet.CabinetType.equals("STOCK")){

                        // The row Body holds the item as Timeline JSON; its CreatedAt and
                        // EscalationBeginAt are parsed with Config.sdfLong below.
                        Timeline timeline = core.helper().json().fromJson(cabinet.Body, Timeline.class);

                        // Current time in epoch milliseconds, used against both the stored
                        // last-notification time and the parsed timeline dates.
                        long today = Config.getNewDate().getTime();

                        try{

                            // Once one item has raised a reminder, later items in this call skip
                            // the reminder block, so a call posts no more than one notification.
                            if (!needNotification){

                                // Interval converted from minutes to milliseconds; for example,
                                // NotificationEvery 30 gives 30*60*1000 = 1,800,000.
                                long repeatEvery = timeline.NotificationEvery * 60 * 1000;
                                // A global timestamp shared by all items, written by execNotif()
                                // when it is given a positive time. It defaults to "0" when
                                // nothing has been recorded yet.
                                long lastNotification = Long.valueOf(core.dp().getPersistentInfo("GLOBAL_LAST_NOTIFICATION_TIME", "0"));

                                // With no earlier reminder, the item's own age sets the timing. An
                                // item created at 10:00 with a 30-minute interval first fires on a
                                // call after 10:30.
                                if (lastNotification == 0){
                                    if ((today - Config.sdfLong.parse(timeline.CreatedAt).getTime()) > repeatEvery){
                                        //first push
                                        String firstNotification = mContext.getResources().getString(R.string.NotifPending);
                                        execNotif(today, firstNotification);
                                        needNotification = true;
                                    }
                                }else{
                                    // After that, a reminder repeats only once the last recorded
                                    // reminder, from any item, is older than one interval.
                                    if ((today - lastNotification) > repeatEvery){
                                        //last push + repeat
                                        String lastNotif = mContext.getResources().getString(R.string.NotifPending);
                                        execNotif(today, lastNotif);
                                        needNotification = true;
                                    }
                                }
                            }

                            //escalation
                            long needIncreaseClock = 0;
                            // The extra delay is needed only when escalation would begin less than
                            // 15 minutes after the item was created.
                            if (timeline.EscalationBeginAt != null && Config.sdfLong.parse(timeline.CreatedAt).getTime() + (15 * 60 * 1000) > Config.sdfLong.parse(timeline.EscalationBeginAt).getTime()) {
                                long delta = (Config.sdfLong.parse(timeline.CreatedAt).getTime() + (15 * 60 * 1000)) - Config.sdfLong.parse(timeline.EscalationBeginAt).getTime();
                                // The gap is rounded up to whole intervals. Example: created
                                // 10:00, escalation at 10:05, interval 4 minutes. The gap is 10:15
                                // - 10:05 = 10 minutes, ceil(10/4) = 3, so the delay is 12 minutes
                                // and escalation waits until after 10:17. With a 10-minute
                                // interval, the delay is 10 minutes and escalation waits until
                                // after 10:15.
                                needIncreaseClock = ((long) Math.ceil(delta / (timeline.NotificationEvery * 60 * 1000.0))) * timeline.NotificationEvery * 60 * 1000;
                            }

                            // Escalation needs an escalation time, the NeedEscalation flag set to
                            // 1, and a row not already in status E.
                            if (timeline.EscalationBeginAt != null && timeline.NeedEscalation == 1 && !cabinet.RecordStatus.equals("E")) {
                                // Compares now against EscalationBeginAt plus the rounded-up
                                // delay; with no delay from above, the plain escalation time
                                // applies.
                                if (today > (Config.sdfLong.parse(timeline.EscalationBeginAt).getTime() + needIncreaseClock)) {
                                    timeline.RecordStatus = "E";

                                    // The whole Timeline is re-serialized with status E, and its
                                    // single quotes are doubled so the JSON fits inside the SQL
                                    // string literal. The update only touches received (R) rows
                                    // still in N or R, and UpdatedBy 'N2S' queues the row for the
                                    // next upload.
                                    String query = "update Cabinet set RecordStatus = 'E', UpdatedBy = 'N2S', Body = '" + core.helper().json().toJson(timeline).replace("'", "''") + "'" +
                                            " where CabinetID = '" + cabinet.CabinetID + "' and RecordStatus in ('N', 'R') and SyncType = 'R'" +
                                            " and CabinetType = '" + cabinet.CabinetType + "' and OwnerID = '" + cabinet.OwnerID + "' ";

                                    // Rows carrying an origin owner are matched on it as well, so
                                    // only the row with the same origin is updated.
                                    if (cabinet.OriginOwnerID != null && !cabinet.OriginOwnerID.equals("")){
                                        query += "and OriginOwnerID = '" + cabinet.OriginOwnerID + "'";
                                    }
                                    core.db().executeSQLNoReturn(query);
                                }
                            }

                        }catch (Exception e){
                            // Bad JSON or an unparsable date on one item is logged and skips only
                            // that item.
                            LOG.saveLOG(e);
                        }
                    }
                }
            }

        }catch (Exception e){
            LOG.saveLOG(e);
        }
    }

    /**
     * Gatekeeper for one round. It returns early while another round holds IN_PROCESS, unless
     * enough calls have piled up waiting for a location, and it does nothing without a stored
     * employee code. When unsent S rows exist it needs GLOBAL_PERMISSION_GRANTED = 'Y', and then
     * it waits for one GPS fix before sending. Without unsent S rows it syncs at once with zero
     * coordinates, which still fetches server changes.
     */
    private void doProcess(){
        // Trace of the wait counter while a round waits for a fix (counter 1). The next call sees
        // 1 < 2, raises it to 2 and returns. The call after that sees 2 < 2 as false, raises it to
        // 3 and goes on, and the branch below then resets it to 0 and syncs without a location.
        // While the counter is 0, a busy round always turns the call away.
        try{

            // calls made while a sync waits for a location count toward the fallback below
            if (IN_PROCESS && (WAIT_FOR_LOCATION == 0 || WAIT_FOR_LOCATION++ < 2)){
                // The caller is told the round finished even though nothing ran, so it does not
                // wait on a round it did not start.
                if (syncListener != null) syncListener.onFinish();
                return;
            }

            // An empty code means no employee is stored, for example after a termination wipe.
            employeeCode = core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");

            if (employeeCode.equals("")) {
                if (syncListener != null) syncListener.onFinish();
                return;
            }
            // Set before branching, so a round waiting for a GPS callback already blocks new
            // calls.
            IN_PROCESS = true;

            //Table Cabinet
            List<Cabinet> newSendCabinets = core.db().getDataList("select * from Cabinet where SyncType = 'S' and UpdatedBy = 'N2S' and OwnerID = '" + employeeCode + "' limit " + String.valueOf(MAX_SYNC_RECORD), Cabinet.class);
            // Only rows queued to send (SyncType S, UpdatedBy 'N2S') decide whether a location is
            // needed. executeSync() itself sends every N2S row of this owner, R rows included.
            if (newSendCabinets.size() <= 0){
                //tidak ada data sync baru
                latitude = 0;
                longitude = 0;
                // Coordinates are cleared first so stale values from an earlier round are not
                // written onto anything sent now.
                executeSync();
            }
            else{
                LOG.saveLOG("Sync New Send Cabinet to server with size: " + String.valueOf(newSendCabinets.size()));
                // With new rows to send, the round goes ahead only when this stored flag is 'Y'.
                if (core.dp().getPersistentInfo("GLOBAL_PERMISSION_GRANTED", "N").equals("Y")){
                    //data hanya diizinkan jika berlokasi
                    try{
                        // Reached after repeated calls have pushed the counter past 2 while a fix
                        // was awaited. The counter is reset and the batch is sent with whatever
                        // coordinates are held.
                        if (WAIT_FOR_LOCATION > 2){
                            WAIT_FOR_LOCATION = 0;

                            executeSync();
                        }else{
                            // GPSTracker is a shared singleton, so each waiting round replaces the
                            // listener set here; only the latest listener gets the next fix.
                            gpsTracker = GPSTracker.getInstance();
                            // Counts this round as waiting; the callback lowers it again and
                            // clamps it at 0.
                            WAIT_FOR_LOCATION++;
                            gpsTracker.setOnLocationChangedListener(new Interfaces.LocationListener() {
                                @Override
                                public void onLocationUpdated(Location location, List<String> providers) {
                                    // The first fix ends the wait. Coordinates are copied from it,
                                    // GPS is stopped and the tracker released, and then the batch
                                    // is sent.
                                    WAIT_FOR_LOCATION--;
                                    if (WAIT_FOR_LOCATION < 0) WAIT_FOR_LOCATION = 0;
                                    syncLocation = location;
                                    latitude = syncLocation.getLatitude();
                                    longitude = syncLocation.getLongitude();

                                    if (gpsTracker != null){
                                        gpsTracker.stopUsingGPS();
                                        gpsTracker = null;
                                    }
                                    // Runs on whatever thread the tracker delivers the fix on;
                                    // executeSync() only sets up the request, so the network work
                                    // happens in the executor.
                                    executeSync();
                                }
                            });
                        }

                    }catch (Exception e){
                        //behaviour data gagal di sync
                        IN_PROCESS = false;
                        LOG.saveLOG(e);
                    }
                }else{
                    // unsent rows wait until the permission is granted
                    IN_PROCESS = false;
                    // The round ends at once, with the rows still marked N2S, so a later round
                    // sends them.
                    if (syncListener != null) syncListener.onFinish();
                }
            }

        }catch (Exception e){
            // Any unexpected failure frees the lock and ends the round for the caller.
            IN_PROCESS = false;
            if (syncListener != null) syncListener.onFinish();
        }
    }

    /**
     * Posts one notification that opens MainActivity when tapped. A positive today is stored as
     * the global last-reminder time; reminders from checkPendingItem() pass the current time, and
     * new-message notices pass 0 so they do not move the reminder timer.
     */
    private void execNotif(long today, String notif){
        if (today > 0) core.dp().addPersistentInfo("GLOBAL_LAST_NOTIFICATION_TIME", String.valueOf(today));

        // Flag read by MainActivity, set whenever a notification is posted from here.
        MainActivity.DRAWER_OPEN = true;

        Load newBuilder;
        Load builder;
        // The three settings default to "Y". Each Y/N combination picks sound, vibration and
        // lights to match. If any setting holds a value other than "Y" or "N", no branch matches
        // and no notification is posted.
        if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("Y")){

            // All three on: sound from a raw resource addressed by the android.resource scheme,
            // vibration 1000 ms wait then 1000 ms on, and red lights 1000 ms on and 1000 ms off.
            builder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark).
                    sound(Uri.parse("android.resource://" + mContext.getPackageName() + "/2131492864")).
                    vibrate(new long[]{1000, 1000}).lights(Color.RED, 1000, 1000);

        }else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("Y")) {

            // Each mixed branch starts from the same base builder (title, message, auto-cancel,
            // icons, colour) and chains only the effects whose setting is "Y".
            newBuilder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark);
            builder = newBuilder.vibrate(new long[]{1000, 1000}).lights(Color.RED, 1000, 1000);
        }
        else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("Y")){

            newBuilder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark).
                    sound(Uri.parse("android.resource://" + mContext.getPackageName() + "/2131492864"));

            builder = newBuilder.lights(Color.RED, 1000, 1000);

        } else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("N")){

            newBuilder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark).
                    sound(Uri.parse("android.resource://" + mContext.getPackageName() + "/2131492864"));

            builder = newBuilder.vibrate(new long[]{1000, 1000});
        }
        else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("Y")) {

            newBuilder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark);

            builder = newBuilder.lights(Color.RED, 1000, 1000);
        }
        else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("N")){

            newBuilder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark).
                    sound(Uri.parse("android.resource://" + mContext.getPackageName() + "/2131492864"));

            // Sound only: the base builder with the sound URI is used as it is.
            builder = newBuilder;
        }
        else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("Y") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("N")) {

            newBuilder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark);

            builder = newBuilder.vibrate(new long[]{1000, 1000});
        }
        else if (core.dp().getPersistentInfo("SETTING_NOTIFICATION_SOUND", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_VIBRATE", "Y").equals("N") &&
                core.dp().getPersistentInfo("SETTING_NOTIFICATION_LIGHTS", "Y").equals("N")) {

            // All three off: a silent notification with the base builder only.
            builder = PugNotification.with(mContext).load().title(mContext.getResources().getString(R.string.app_name)).autoCancel(true).message(notif).
                    smallIcon(R.mipmap.ic_launcher).
                    largeIcon(R.mipmap.ic_launcher).color(android.R.color.background_dark);
        }
        else{
            // Reached only for settings outside Y/N; nothing is built or shown.
            return;
        }

        // Tapping opens MainActivity. simple().build() posts the notification.
        builder.click(MainActivity.class).simple().build();
    }

    /**
     * Collects up to 10 N2S rows and the highest SyncKey of each local table, stamps the rows with
     * the held coordinates, and posts them to the synccabinet endpoint. The callback applies the
     * reply. A termination order wipes the employee's data; otherwise sent rows are marked, old
     * rows are pruned, and each reply section with success 1 is upserted. After that, files are
     * uploaded, pending items are checked and the round is closed. Errors thrown before the
     * request is sent clear IN_PROCESS without notifying syncListener.
     */
    private void executeSync(){
        try{
            LOG.saveLOG("Execute Sync Process");
            // A database backup is taken before anything is read or changed.
            core.db().backupDatabaseSync();

            // Only an MD5 hash of this token goes into the request, as token_challenge.
            String employee_token = core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", "");

            // Captured into fields, not locals, because the reply callback needs these values
            // later for retention pruning.
            maxSSyncKey = core.db().getOneField("select max(SyncKey) from Cabinet where SyncType = 'S' and OwnerID = '" + employeeCode + "'");
            maxRSyncKey = core.db().getOneField("select max(SyncKey) from Cabinet where SyncType = 'R' and OwnerID = '" + employeeCode + "'");

            // Table-wide maxima for shared tables. EmployeeInStore alone is filtered to this
            // employee's code.
            long max_sync_key_trx_master = core.db().getOneField("select max(SyncKey) from TransactionMaster");
            long max_sync_key_store = core.db().getOneField("select max(SyncKey) from Store");
            long max_sync_key_parameter = core.db().getOneField("select max(SyncKey) from Parameter");
            long max_sync_key_employee = core.db().getOneField("select max(SyncKey) from Employee");
            long max_sync_key_employee_in_store = core.db().getOneField("select max(SyncKey) from EmployeeInStore where EmployeeCode = '" + employeeCode + "'");
            long max_sync_key_store_in_unit = core.db().getOneField("select max(SyncKey) from StoreInUnit ");
            long max_sync_key_calendar = core.db().getOneField("select max(SyncKey) from Calendar");
            long max_sync_key_sa_provinces = core.db().getOneField("select max(SyncKey) from SA_Provinces");
            long max_sync_key_sa_regencies = core.db().getOneField("select max(SyncKey) from SA_Regencies");
            long max_sync_key_sa_districts = core.db().getOneField("select max(SyncKey) from SA_Districts");

            // Unlike the check in doProcess(), this picks every N2S row of the owner, received (R)
            // rows included, such as the ones checkPendingItem() escalated. The limit is the same
            // 10.
            List<Cabinet> cabinets = core.db().getDataList("select * from Cabinet where UpdatedBy = 'N2S' and OwnerID = '" + employeeCode + "' limit " + String.valueOf(MAX_SYNC_RECORD), Cabinet.class);
            LOG.saveLOG("Sync Cabinet to server with size: " + String.valueOf(cabinets.size()));

            // Writes the coordinates and SyncDate into both the database rows and these objects,
            // so the JSON sent below carries them.
            updateLocationBeforeSent(cabinets);

            // The keys are sent as strings and nested as one JSON string. data_master_sync_key
            // comes from Config.
            JSONObject max_sync_keys = new JSONObject();
            max_sync_keys.put("data_master_sync_key", String.valueOf(Config.SP_getDataMasterSyncKey()));
            max_sync_keys.put("s_max_sync_key", String.valueOf(maxSSyncKey));
            max_sync_keys.put("r_max_sync_key", String.valueOf(maxRSyncKey));
            max_sync_keys.put("transaction_master_max_sync_key", String.valueOf(max_sync_key_trx_master));
            max_sync_keys.put("store_max_sync_key", String.valueOf(max_sync_key_store));
            max_sync_keys.put("parameter_max_sync_key", String.valueOf(max_sync_key_parameter));
            max_sync_keys.put("employee_max_sync_key", String.valueOf(max_sync_key_employee));
            max_sync_keys.put("employee_in_store_max_sync_key", String.valueOf(max_sync_key_employee_in_store));
            max_sync_keys.put("store_in_unit_max_sync_key", String.valueOf(max_sync_key_store_in_unit));
            max_sync_keys.put("calendar_max_sync_key", String.valueOf(max_sync_key_calendar));
            max_sync_keys.put("sa_provinces_max_sync_key", String.valueOf(max_sync_key_sa_provinces));
            max_sync_keys.put("sa_regencies_max_sync_key", String.valueOf(max_sync_key_sa_regencies));
            max_sync_keys.put("sa_districts_max_sync_key", String.valueOf(max_sync_key_sa_districts));

            String cabinet_array = core.helper().json().toJson(cabinets);

            // The Cabinet JSON is percent-encoded as UTF-8 before being placed in the payload, so
            // the value the server receives is an encoded string, not a JSON array.
            cabinet_array = URLEncoder.encode(cabinet_array, "UTF-8");

            JSONObject objParam = new JSONObject();
            objParam.put("cabinets", cabinet_array);
            objParam.put("employee_code", employeeCode);
            objParam.put("token_challenge", core.crypto().Md5(employee_token.getBytes()));
            // The keys object is inserted as its toString() text, not as a nested JSON object.
            objParam.put("max_sync_keys", max_sync_keys.toString());
            objParam.put("app_version_name", mContext.getResources().getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
            objParam.put("app_version_code", BuildConfig.VERSION_CODE);

            // Asynchronous POST to the endpoint built from BuildConfig.PF_IpAdress. Everything
            // after the reply happens in the listener, and IN_PROCESS stays set until that
            // listener finishes or fails.
            core.exec().execute(BuildConfig.PF_IpAdress + "arm/synccabinet", objParam, "", 0,
                    true, true, new Interfaces.CoreAsyncTaskListener() {

                        @Override
                        public void onCancelled() {}

                        // Cancellation does nothing here, so neither IN_PROCESS nor the listener
                        // is reset on that path.
                        @Override
                        public void onPostExecuted(int result, String message, String code, String data) {

                            // Any JSON error, such as a missing key, lands in the catch below.
                            // That clears IN_PROCESS and logs, but skips file upload, pending
                            // checks, the backup and onFinish().
                            try{
                                JSONObject jsonObj = null;
                                // An empty body leaves jsonObj null, so all reply handling is
                                // skipped and only the closing steps run.
                                if (!data.equals("")){
                                    jsonObj = new JSONObject(data);
                                    // Marking, pruning and RESULT depend on result == 1. The
                                    // master-data block below runs whenever the body parsed,
                                    // whatever the result code.
                                    if (result == 1 && jsonObj != null){

                                        LOG.saveLOG("Sync Process Success");

                                        // The server's SyncKey for this batch; one reserved value
                                        // means termination instead.
                                        long sync_key = jsonObj.getLong("SyncKey");

                                        // Termination order: the employee's stored profile and
                                        // unread counters are cleared, transaction tables and all
                                        // database data are deleted after a last backup, the
                                        // terminated flag is saved, and an alert ends the process
                                        // once it is handled.
                                        if (sync_key == -4444) {
                                            LOG.saveLOG("Apps terminated -4444");

                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", "");
                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", "");
                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_NAME", "");
                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", "");
                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", "");
                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_URI", "");
                                            core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_PROPIC_EXTERNAL_URL", "");

                                            core.dp().addPersistentInfo("INBOXS_R_UNREAD_COUNT", "0");
                                            core.dp().addPersistentInfo("PDGITM_R_UNREAD_COUNT", "0");
                                            core.dp().addPersistentInfo("REQUES_R_UNREAD_COUNT", "0");

                                            // Transaction tables are cleared through Config first,
                                            // then the database is backed up and wiped.
                                            Config.deleteTransactionTable();

                                            core.db().backupDatabaseSync();
                                            core.db().deleteAllDB();

                                            // Written before the alert, so the flag persists even
                                            // though the process exits.
                                            SP_setIsTerminated(true);

                                            // System.exit(0) runs only from the alert's handler;
                                            // until then, execution continues below.
                                            Config.showAlert(mContext.getResources().getString(R.string.Terminated), new Interfaces.HandlerListener() {
                                                @Override
                                                public void onRun() {
                                                    System.exit(0);
                                                }
                                            });
                                            jsonObj = null; // nothing of the reply is stored once the phone is wiped

                                        }else{
                                            // Must run before pruning: it moves the sent rows off
                                            // 'N2S' and onto the server key, so the delete filters
                                            // that skip N2S rows no longer protect them.
                                            updateAfterSent(sync_key, cabinets);

                                            // Days are turned into seconds: a stored value of 7
                                            // gives 86400 * 7 = 604,800. A value of "0", a
                                            // negative value or no stored value leaves it at 0 and
                                            // disables both deletes; a non-numeric value throws
                                            // and goes to the catch.
                                            long dataRetentionSeconds = 0;
                                            if (!core.dp().getPersistentInfo("PRM_DATA_RETENTION_DAY", "0").equals("0") &&
                                                    Integer.valueOf(core.dp().getPersistentInfo("PRM_DATA_RETENTION_DAY", "0")) > 0){
                                                dataRetentionSeconds = (60L * 60 * 24) * Integer.valueOf(core.dp().getPersistentInfo("PRM_DATA_RETENTION_DAY", "0"));
                                            }

                                            // Removes this owner's received rows whose
                                            // EventDateLong, compared in seconds, is older than
                                            // now minus the retention. Rows still queued (N2S) are
                                            // kept, and so is the row holding the maximum R key
                                            // captured before sending, so the next request can
                                            // still report that maximum.
                                            String queryDeleteR = "delete from Cabinet where OwnerID = '" + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "0") + "' and SyncType = 'R' and SyncKey != " + maxRSyncKey
                                                    + " and UpdatedBy != 'N2S' and EventDateLong < " + String.valueOf((new Date().getTime() / 1000) - dataRetentionSeconds);

                                            // The query is built either way but runs only when
                                            // retention is positive.
                                            if (dataRetentionSeconds > 0) core.db().executeSQLNoReturn(queryDeleteR);

                                            // Same pruning for sent (S) rows, sparing the row with
                                            // the captured maximum S key.
                                            String queryDeleteS = "delete from Cabinet where OwnerID = '" + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "0") + "' and SyncType = 'S' and SyncKey != " + maxSSyncKey
                                                    + " and UpdatedBy != 'N2S' and EventDateLong < " + String.valueOf((new Date().getTime() / 1000) - dataRetentionSeconds);

                                            if (dataRetentionSeconds > 0) core.db().executeSQLNoReturn(queryDeleteS);

                                            // Marks this instance's round as successful; the
                                            // termination branch does not set it.
                                            RESULT = true;
                                        }
                                    }
                                }

                                // Null here only after an empty body or the termination branch; a
                                // reply with a non-1 result still gets applied.
                                if (jsonObj != null) {
                                    // NEWS_UNREAD_COUNT is written only when the reply has news.
                                    // The value also seeds the global unread total computed
                                    // further down.
                                    int newsCount = jsonObj.getInt("NewsCount");
                                    if (newsCount > 0){
                                        core.dp().addPersistentInfo("NEWS_UNREAD_COUNT", String.valueOf(newsCount));
                                    }

                                    LOG.saveLOG("Processing Sync Result");

                                    // Profile fields are read unconditionally, so each of these
                                    // keys must be present or the whole reply handling aborts.
                                    long data_master_sync_key = jsonObj.getLong("DataMasterSyncKey");

                                    String employee_name = jsonObj.getString("DataMasterEmployeeName");
                                    int job_id = jsonObj.getInt("DataMasterJobID");
                                    String job_desc = jsonObj.getString("DataMasterJobDescr");
                                    int unit_id = jsonObj.getInt("DataMasterUnitID");
                                    String unit_desc = jsonObj.getString("DataMasterUnitDescr");

                                    boolean storeChanged = false;

                                    // The profile is replaced only when the server's master key is
                                    // positive and newer than the stored one. storeChanged then
                                    // turns the table syncs below into full replacements.
                                    if (data_master_sync_key > 0 && data_master_sync_key > Config.SP_getDataMasterSyncKey()) {
                                        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_NAME", employee_name);
                                        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_ID", String.valueOf(job_id));
                                        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", job_desc);
                                        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", String.valueOf(unit_id));
                                        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", unit_desc);

                                        Config.SP_setDataMasterSyncKey(data_master_sync_key);
                                        // Tells the Employee, Store, StoreInUnit and
                                        // EmployeeInStore blocks to drop rows the reply no longer
                                        // lists.
                                        storeChanged = true;
                                    }

                                    LOG.saveLOG("Process JSON from Sync Process");

                                    //Sync Cabinet
                                    JSONObject cabinetObject = new JSONObject(jsonObj.getString("Cabinets"));
                                    // Each section is a JSON string holding a success flag and its
                                    // own payload string. Only sections with success 1 are
                                    // applied, and the others are skipped silently.
                                    if (cabinetObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<Cabinet>>() {}.getType();
                                        // Gson needs the TypeToken to rebuild the generic list of
                                        // Cabinet rows.
                                        List<Cabinet> rCabinet = core.helper().json().fromJson(cabinetObject.getString("Cabinets"), type);


                                        // Set when any received row is of a kind that warrants
                                        // telling the user; it is used below only when the app is
                                        // in the background.
                                        boolean needNotification = false;
                                        for (int i=0; i<rCabinet.size(); i++) {

                                            // The tests use String.contains: a row qualifies when
                                            // its type text occurs within "PDGITM" and its status
                                            // text within "N,E", for received rows only. The same
                                            // pattern is used for REQUES (statuses within
                                            // "P,B,E"), SALES and STOCK.
                                            if ("PDGITM".contains(rCabinet.get(i).CabinetType)
                                                    && "N,E".contains(rCabinet.get(i).RecordStatus)
                                                    && rCabinet.get(i).SyncType.equals("R")){

                                                //pendingan_giat
                                                needNotification = true;
                                            }

                                            if ("REQUES".contains(rCabinet.get(i).CabinetType)
                                                    && "P,B,E".contains(rCabinet.get(i).RecordStatus)
                                                    && rCabinet.get(i).SyncType.equals("R")) {

                                                //request_material
                                                needNotification = true;
                                            }

                                            if ("SALES".contains(rCabinet.get(i).CabinetType)
                                                    && "N,E".contains(rCabinet.get(i).RecordStatus)
                                                    && rCabinet.get(i).SyncType.equals("R")) {

                                                //sell_in / in store
                                                needNotification = true;
                                            }

                                            if ("STOCK".contains(rCabinet.get(i).CabinetType)
                                                    && "N,E".contains(rCabinet.get(i).RecordStatus)
                                                    && rCabinet.get(i).SyncType.equals("R")) {

                                                //sell_in / in store
                                                needNotification = true;
                                            }

                                            // Each received row is written through
                                            // core.db().insert(), whether or not it set the
                                            // notification flag.
                                            core.db().insert(rCabinet.get(i));
                                        }

                                        // For each pair of origin owner and type, the inner query
                                        // counts unread rows among received rows. Types PDGITM,
                                        // INBOXS, SALES, STOCK, PSMBRD and PDGPBD count statuses
                                        // N, E, Z and V; REQUES counts its own status set. The
                                        // outer query keeps the latest row per group for this
                                        // owner and sums the counts per type.
                                        String query = "select c.CabinetType, sum(cb.MessageCount) as UnreadCount from Cabinet c inner join (" +
                                                "SELECT OriginOwnerID, CabinetType, sum(case when CabinetType in ('PDGITM', 'INBOXS', 'SALES', 'STOCK', 'PSMBRD', 'PDGPBD') and RecordStatus in ('N', 'E', 'Z', 'V') then 1 when CabinetType in ('REQUES') and RecordStatus in ('P', 'B', 'E', '9', 'V', 'U', '8') then 1 else 0 end) as MessageCount from Cabinet where SyncType = 'R' and OriginOwnerID is not null group by OriginOwnerID, CabinetType) cb on c.OriginOwnerID = cb.OriginOwnerID and c.CabinetType = cb.CabinetType" +
                                                " where c.EventDateLong = (select max(EventDateLong) from Cabinet where OriginOwnerID = c.OriginOwnerID and CabinetType = c.CabinetType) and c.OwnerID = '" + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "' group by c.CabinetType order by c.EventDateLong desc";

                                        List<CabinetTypeCount> cabinetTypeCounts = new ArrayList<>();
                                        // A failing count query is logged and leaves the list
                                        // empty, so the per-type keys keep their old values and
                                        // the global total falls back to the news count.
                                        try { cabinetTypeCounts = core.db().getDataList(query, CabinetTypeCount.class); }
                                        catch (Exception e) { LOG.saveLOG(e); }

                                        // the global unread count also includes the news count
                                        for (int i=0; i<cabinetTypeCounts.size(); i++){
                                            newsCount += cabinetTypeCounts.get(i).UnreadCount;
                                            // Stored per type, for example PDGITM_R_UNREAD_COUNT.
                                            // Example: news 2, PDGITM 3 and INBOXS 1 give a global
                                            // unread count of 6.
                                            core.dp().addPersistentInfo(cabinetTypeCounts.get(i).CabinetType + "_R_UNREAD_COUNT", String.valueOf(cabinetTypeCounts.get(i).UnreadCount));
                                        }

                                        core.dp().addPersistentInfo("GLOBAL_UNREAD_COUNT", String.valueOf(newsCount));

                                        // Notification is considered only when rows arrived, the
                                        // app is in the background and at least one row qualified
                                        // above.
                                        if (rCabinet.size() > 0) {
                                            boolean backgrounded = core.helper().isAppIsInBackground(mContext);
                                            if (backgrounded && needNotification) {
                                                MainActivity.DRAWER_OPEN = true;
                                                LOG.saveLOG("Activity in Background");
                                                LOG.saveLOG("Activate push message and sound");
                                                String notif = mContext.getResources().getString(R.string.NotifNewMessage);
                                                // Passes 0 so the pending-item reminder timer is
                                                // left as it is.
                                                execNotif(0, notif);
                                            }else {
                                                LOG.saveLOG("Activity in Foreground");
                                            }
                                        }

                                        // Reads the total just stored, so the launcher badge
                                        // matches it.
                                        updateBadges();

                                        // Runs after the database and counters are updated, so
                                        // refreshed screens read the new state.
                                        if (listenerMain != null) listenerMain.onRefresh();
                                        if (listenerInbox != null) listenerInbox.onRefresh();
                                    }

                                    JSONObject employeeObject = new JSONObject(jsonObj.getString("Employees"));
                                    if (employeeObject.getInt("success") == 1) {

                                        Type type = new TypeToken<List<Employee>>() {}.getType();
                                        List<Employee> rEmployees = core.helper().json().fromJson(employeeObject.getString("Employees"), type);

                                        // When storeChanged is set and rows arrived, every
                                        // existing row is set to SyncKey 0, the received rows are
                                        // inserted, and rows still at 0 afterwards are deleted. A
                                        // row the reply no longer lists is removed as long as the
                                        // insert writes the received SyncKey over existing rows.
                                        // With no rows received, the table is left as it is.
                                        if (storeChanged && rEmployees.size() > 0)
                                            core.db().executeSQLNoReturn("update Employee set SyncKey = 0");

                                        for (int i = 0; i < rEmployees.size(); i++) {
                                            core.db().insert(rEmployees.get(i));
                                        }

                                        if (storeChanged && rEmployees.size() > 0)
                                            core.db().executeSQLNoReturn("delete from Employee where SyncKey = 0");

                                        LOG.saveLOG("Sync Employee");
                                    }

                                    JSONObject storesObject = new JSONObject(jsonObj.getString("Stores"));
                                    if (storesObject.getInt("success") == 1) {

                                        Type type = new TypeToken<List<Store>>() {}.getType();
                                        List<Store> rStores = core.helper().json().fromJson(storesObject.getString("Stores"), type);

                                        // Same full-replace pattern for Store, again only when
                                        // master data changed and rows arrived.
                                        if (storeChanged && rStores.size() > 0)
                                            core.db().executeSQLNoReturn("update Store set SyncKey = 0");

                                        for (int i = 0; i < rStores.size(); i++) {
                                            core.db().insert(rStores.get(i));
                                        }

                                        if (storeChanged && rStores.size() > 0)
                                            core.db().executeSQLNoReturn("delete from Store where SyncKey = 0");

                                        LOG.saveLOG("Sync Store");
                                    }

                                    JSONObject storeInUnitsObject = new JSONObject(jsonObj.getString("StoreInUnits"));
                                    if (storeInUnitsObject.getInt("success") == 1) {

                                        Type type = new TypeToken<List<StoreInUnit>>() {}.getType();
                                        List<StoreInUnit> rStoreInUnits = core.helper().json().fromJson(storeInUnitsObject.getString("StoreInUnits"), type);

                                        // Same full-replace pattern for StoreInUnit.
                                        if (storeChanged && rStoreInUnits.size() > 0)
                                            core.db().executeSQLNoReturn("update StoreInUnit set SyncKey = 0");

                                        for (int i = 0; i < rStoreInUnits.size(); i++) {
                                            core.db().insert(rStoreInUnits.get(i));
                                        }

                                        if (storeChanged && rStoreInUnits.size() > 0)
                                            core.db().executeSQLNoReturn("delete from StoreInUnit where SyncKey = 0");

                                        // Runs whenever this section succeeds, even when it brings
                                        // no rows. Rows with this fixed StoreID but a UnitID other
                                        // than the stored employee unit are set to status D; the
                                        // unit ID defaults to "0" when none is stored.
                                        core.db().executeSQLNoReturn("update StoreInUnit set RecordStatus = 'D' where StoreID = 999999999 and UnitID != " + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", "0"));

                                        LOG.saveLOG("Sync StoreInUnit");
                                    }

                                    // Transaction masters are only upserted; rows the reply omits
                                    // are never removed here.
                                    JSONObject TransactionMasterObject = new JSONObject(jsonObj.getString("TransactionMasters"));
                                    if (TransactionMasterObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<TransactionMaster>>() {}.getType();
                                        List<TransactionMaster> rTransactionMaster = core.helper().json().fromJson(TransactionMasterObject.getString("TransactionMasters"), type);

                                        for (int i=0; i<rTransactionMaster.size(); i++) {
                                            core.db().insert(rTransactionMaster.get(i));
                                        }
                                    }

                                    JSONObject ParameterObject = new JSONObject(jsonObj.getString("Parameters"));
                                    if (ParameterObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<Parameter>>() {}.getType();
                                        List<Parameter> rParameter = core.helper().json().fromJson(ParameterObject.getString("Parameters"), type);

                                        for (int i=0; i<rParameter.size(); i++) {
                                            core.db().insert(rParameter.get(i));
                                            // Each parameter is also copied into persistent info
                                            // under its ParamKey, so it can be read as a setting
                                            // by key.
                                            core.dp().addPersistentInfo(rParameter.get(i).ParamKey, rParameter.get(i).ParamValue);
                                        }
                                    }

                                    JSONObject EmployeeInStoreObject = new JSONObject(jsonObj.getString("EmployeeInStores"));
                                    if (EmployeeInStoreObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<EmployeeInStore>>() {}.getType();
                                        List<EmployeeInStore> rEmployeeInStore = core.helper().json().fromJson(EmployeeInStoreObject.getString("EmployeeInStores"), type);

                                        // Same full-replace pattern for EmployeeInStore.
                                        if (storeChanged && rEmployeeInStore.size() > 0)
                                            core.db().executeSQLNoReturn("update EmployeeInStore set SyncKey = 0");

                                        for (int i = 0; i < rEmployeeInStore.size(); i++) {
                                            core.db().insert(rEmployeeInStore.get(i));
                                        }

                                        if (storeChanged && rEmployeeInStore.size() > 0)
                                            core.db().executeSQLNoReturn("delete from EmployeeInStore where SyncKey = 0");

                                        LOG.saveLOG("Sync EmployeeInStore");
                                    }

                                    // Calendars and the three administrative area tables below are
                                    // upsert-only, like transaction masters.
                                    JSONObject CalendarObject = new JSONObject(jsonObj.getString("Calendars"));
                                    if (CalendarObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<Calendar>>() {}.getType();
                                        List<Calendar> rCalendar = core.helper().json().fromJson(CalendarObject.getString("Calendars"), type);

                                        for (int i=0; i<rCalendar.size(); i++) {
                                            core.db().insert(rCalendar.get(i));
                                        }
                                    }

                                    JSONObject AdmDivisionProvinceObject = new JSONObject(jsonObj.getString("SA_Provinces"));
                                    if (AdmDivisionProvinceObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<SA_Provinces>>() {}.getType();
                                        List<SA_Provinces> rAdmDivisions = core.helper().json().fromJson(AdmDivisionProvinceObject.getString("SA_Provinces"), type);

                                        for (int i=0; i<rAdmDivisions.size(); i++) {
                                            core.db().insert(rAdmDivisions.get(i));
                                        }

                                        LOG.saveLOG("Sync SA_Provinces");

                                    }

                                    JSONObject AdmDivisionRegencyObject = new JSONObject(jsonObj.getString("SA_Regencies"));
                                    if (AdmDivisionRegencyObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<SA_Regencies>>() {}.getType();
                                        List<SA_Regencies> rAdmDivisions = core.helper().json().fromJson(AdmDivisionRegencyObject.getString("SA_Regencies"), type);

                                        for (int i=0; i<rAdmDivisions.size(); i++) {
                                            core.db().insert(rAdmDivisions.get(i));
                                        }

                                        LOG.saveLOG("Sync SA_Regencies");

                                    }

                                    JSONObject AdmDivisionDistrictObject = new JSONObject(jsonObj.getString("SA_Districts"));
                                    if (AdmDivisionDistrictObject.getInt("success") == 1) {
                                        Type type = new TypeToken<List<SA_Districts>>() {}.getType();
                                        List<SA_Districts> rAdmDivisions = core.helper().json().fromJson(AdmDivisionDistrictObject.getString("SA_Districts"), type);

                                        for (int i=0; i<rAdmDivisions.size(); i++) {
                                            core.db().insert(rAdmDivisions.get(i));
                                        }

                                        LOG.saveLOG("Sync SA_Districts");
                                    }
                                }

                                // These steps run after every reply that reached this point,
                                // including an empty body and the termination branch. The final
                                // backup captures the merged state.
                                uploadFile();
                                checkPendingItem();
                                core.db().backupDatabaseSync();
                                Config.checkAppValidity();
                                // The listener is called before the lock is released, so a sync
                                // started from onFinish() is turned away as still in progress.
                                if (syncListener != null) syncListener.onFinish();
                                IN_PROCESS = false;

                            }catch (Exception e){
                                // The failure is logged and the lock is released, without
                                // notifying syncListener.
                                IN_PROCESS = false;
                                LOG.saveLOG(e);
                            }

                        }
                    }
            );

        }catch (Exception e){
            // Covers failures while building or sending the request; syncListener is not called on
            // this path.
            IN_PROCESS = false;
            LOG.saveLOG(e);

        }
    }

    /**
     * Builds the quoted, comma-separated ID list for the SQL in (...) clauses, in reverse list
     * order. Example: IDs A then B give ",'A'", then ",'B','A'", and after dropping the first
     * comma, "'B','A'". An empty list yields "", which makes the clause "in ()".
     */
    private String generateCabinetIDList(List<Cabinet> list){
        String ids = "";
        for (int i=0; i<list.size(); i++){
            Cabinet item = list.get(i);
            // Each ID is prepended with its leading comma, so only the first character needs
            // removing at the end.
            ids = ",'" + item.CabinetID + "'" + ids;
        }

        return ids.length() > 0 ? ids.substring(1) : ids;
    }

    /**
     * Moves the sent rows off the send queue. Each gets the server's SyncKey, the current SyncDate
     * and UpdatedAt, and the employee code as UpdatedBy. Once UpdatedBy is no longer 'N2S', later
     * rounds do not pick the row up, and the retention delete may later remove it. Failures are
     * only logged, so on failure the rows stay queued and are sent again.
     */
    private void updateAfterSent(long sync_key, List<Cabinet> list){
        try{
            String query = "update Cabinet set SyncKey = " + sync_key + ", SyncDate = CURRENT_TIMESTAMP,";
            query += " UpdatedAt = CURRENT_TIMESTAMP,";
            query += " UpdatedBy = '" + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "' ";
            // Limited to this batch's IDs and still-N2S rows, so rows queued again while the
            // request was in flight are not overwritten.
            query += " where UpdatedBy = 'N2S' and OwnerID = '" + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "' and CabinetID in (" + generateCabinetIDList(list) + ")";

            core.db().executeSQLNoReturn(query);

        }catch (Exception e){
            LOG.saveLOG(e);
        }
    }

    /**
     * Shows GLOBAL_UNREAD_COUNT as the launcher icon badge through ShortcutBadger.
     */
    private void updateBadges(){
        int counter = Integer.valueOf(core.dp().getPersistentInfo("GLOBAL_UNREAD_COUNT", "0"));
        // A count of 0 or less removes the badge instead of showing zero; a non-numeric stored
        // value throws.
        if (counter > 0)
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(mContext, counter);
        else
            me.leolin.shortcutbadger.ShortcutBadger.removeCount(mContext);
    }

    /**
     * Stamps the batch with the held coordinates (0/0 when no fix was waited for) and the current
     * SyncDate, both in the database and in the passed objects. A failed update is logged, and the
     * objects then go out without the new coordinates.
     */
    private void updateLocationBeforeSent(List<Cabinet> list){
        try{
            // SyncDate is formatted with Config.sdfLong, the same format checkPendingItem() parses
            // timeline dates with.
            String query = "update Cabinet set Latitude = " + latitude + ", Longitude = " + longitude + ", SyncDate = '" + Config.sdfLong.format(Config.getNewDate()) + "' where UpdatedBy = 'N2S' and OwnerID = '" + core.dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", "") + "' and CabinetID in (" + generateCabinetIDList(list) + ")";

            core.db().executeSQLNoReturn(query);
            // Updating the objects too matters because executeSync() serializes these objects, not
            // freshly read rows.
            for (Cabinet item : list) { item.Latitude = latitude; item.Longitude = longitude; }

        }catch (Exception e){
            LOG.saveLOG(e);
        }
    }

    /**
     * Uploads up to 10 queued files (status N) one at a time, waiting for each to finish. Each
     * success sets status S; failures stay N and are retried in a later round. A failure inside
     * the loop is logged and ends the whole batch.
     */
    private void uploadFile() {
        try {
            List<FileCabinet> fCabinet = core.db().getDataList("select * from FileCabinet where RecordStatus = 'N' limit " + String.valueOf(MAX_SYNC_RECORD), FileCabinet.class);

            if (fCabinet.size() > 0){

                for (int i=0; i<fCabinet.size(); i++){

                    FileCabinet item = fCabinet.get(i);
                    UploadFile uploadFile = new UploadFile(item.FilenameWithPath, item.FilenameWithIdentifier, item.URL);
                    // A false result leaves the row unchanged, so there is no retry count and the
                    // same file is tried again next round.
                    boolean result = uploadFile.execute();
                    if (result){
                        String query = "update FileCabinet set RecordStatus = 'S' where GUID = '" + item.GUID + "'";
                        core.db().executeSQLNoReturn(query);
                    }
                }
            }
        }catch (Exception e){
            LOG.saveLOG(e);
        }
    }

    /**
     * Public entry point. Any pending database update runs first, on the calling thread; the sync
     * itself runs in the background only if the update reports success.
     */
    public void execute(){

        LOG.saveLOG("Enter Sync Process");

        DatabaseUpdater updater = new DatabaseUpdater();
        // A false result skips syncing for this call, so a new round is never started on a
        // database the updater could not bring up to date.
        boolean lastResult = updater.executeDatabaseUpdate();

        if (lastResult){
            core.helper().runBackground(new Interfaces.HandlerListener() {
                @Override
                public void onRun() {
                    doProcess();
                }
            });
        }else{
            // The caller is still told the call finished, so it does not wait on a round that
            // never started.
            if (syncListener != null) syncListener.onFinish();
        }
    }
}

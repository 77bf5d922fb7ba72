/*
 * Shared base activity with helpers that subclasses call: timed "sending data" dialogs, running a
 * sync behind a dialog with a five-minute fallback, recording a local file as a FileCabinet
 * database row with its upload and download addresses, sharing text with the com.whatsapp package,
 * and styled alerts. onResume and onPause keep the persistent key MESSAGE_IN_FOREGROUND at "Y" or
 * "N" for screens of this type. onResume also sets the static RUN_SYNCSERVICE flag to true.
 * createFileCabinet fills the B_ fields as a side effect, so a subclass can read them after it
 * returns.
 */
package com.seltario.amsf.activities;

import com.seltario.amsf.BuildConfig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.seltario.amsf.R;
import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.models.db.FileCabinet;
import com.seltario.bloomreeflib.core.BaseActivity;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.seltario.bloomreeflib.utils.LOG;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class BasicActivity extends BaseActivity{
    /**
     * The B_ fields hold the values built by the last createFileCabinet call on an existing file.
     * They are left unchanged when the path is not a regular file.
     */
    protected String B_filename;
    protected String B_filenameWithPath;
    protected String B_filenameWithIdentifier;
    protected String B_URL;
    protected String B_httpPath;

    /**
     * Static, so it is shared by every activity in the process; onResume sets it to true and
     * nothing in this class clears it.
     */
    public static boolean RUN_SYNCSERVICE = true;

    /**
     * Five minutes (300000 ms): a wait dialog still open after this long is treated as a failed
     * sync.
     */
    private static final long WAIT_TIME = DateUtils.MINUTE_IN_MILLIS * 5;

    /**
     * Shows an indeterminate dialog and schedules a check five minutes later. If the dialog is
     * still showing then, it is closed and a sync-failed toast appears, so the caller must dismiss
     * the returned dialog on success.
     */
    public ProgressDialog basicWaitDialog(){
        final ProgressDialog waitDialog = ProgressDialog.show(this, BasicActivity.this.getString(R.string.SendingData), BasicActivity.this.getString(R.string.PleaseWait), true);
        // The no-argument Handler binds to the calling thread's looper, so this must run on a
        // thread with a looper, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    if ((waitDialog != null) && waitDialog.isShowing()) {
                        waitDialog.dismiss();
                        core().present().showToast(getString(R.string.SyncFailed));
                    }
                }
                catch (Exception e){
                }
            }
        }, WAIT_TIME);
        return waitDialog;
    }


    /**
     * Case-insensitive substring test that is true when any element occurs inside text. For
     * example "Report_Final" with {"final"} gives true. The loop keeps going after a match, and a
     * null text or element throws NullPointerException.
     */
    protected boolean containInArray(String text, String[] array){
        boolean b = false;
        for (int i=0; i<array.length; i++){
            if (text.toUpperCase().contains(array[i].toUpperCase())){
                b = true;
            }
        }

        return b;
    }

    /**
     * Only an existing regular file gets a FileCabinet row, and true is returned when the row is
     * written. Missing paths and directories are skipped. An insert failure is logged and not rethrown.
     */
    protected boolean createFileCabinet(String path){
        boolean b = false;
        // The prefix is an eight-digit year, month and day in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        File file = new File(path);

        if (file.isFile()) {
            B_filename = file.getName();
            B_filenameWithPath = file.getAbsolutePath();
            // Putting the current date in front of the name means the same file registered on
            // different days gets different identifiers.
            B_filenameWithIdentifier = dateFormat.format(new Date()) + B_filename;
            B_URL = BuildConfig.PF_IpAdress + "arm/upload_to_server.php";
            // The download path splits the prefix into folders using characters 0-4, 4-6 and 6-8.
            // So for "a.pdf" with prefix YYYYMMDD, the path ends in
            // arm/binary_data/YYYY/MM/DD/YYYYMMDDa.pdf.
            B_httpPath = BuildConfig.PF_IpAdress + "arm/binary_data/" + B_filenameWithIdentifier.substring(0, 4) + "/"
                    + B_filenameWithIdentifier.substring(4, 6) + "/" + B_filenameWithIdentifier.substring(6, 8) + "/" + B_filenameWithIdentifier;

            FileCabinet fileCabinet =
                    new FileCabinet(B_filename, B_filenameWithPath,
                            B_filenameWithIdentifier, B_URL, B_httpPath, core().dp().getPersistentInfo("GLOBAL_EMPLOYEE_CODE", ""));
            try {
                // If insert throws, b stays false; otherwise insert's own result is returned.
                b = core().db().insert(fileCabinet);
            }
            catch (Exception e) {
                LOG.saveLOG(e);
            }
        }

        return b;
    }

    protected String generateRandom()
    {
        Random random = new Random();
        StringBuilder digits = new StringBuilder();
        // we make sure that the first digit is not zero
        digits.append(random.nextInt(9) + 1);
        // Generate a 6 digit integer 100000 <= num <= 999999
        for(int i = 0; i < 5; i++)
            digits.append(random.nextInt(10));
        return  digits.toString();
    }

    /**
     * Counts whole days from date1 to date2 plus one, so both end days are included: the same
     * instant gives 1, and 48 hours later gives 3. Long division truncates toward zero, so partial
     * days are dropped and a date2 up to a day earlier than date1 still gives 1.
     */
    protected int getDateDiff(Date date1, Date date2) {
        long diff = date2.getTime() - date1.getTime();
        return (int)(diff / DateUtils.DAY_IN_MILLIS) + 1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // When one of these screens opens another, this runs before the next screen's onResume
        // sets the flag back to "Y".
        core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "N");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Errors while storing the flag are ignored so resuming cannot fail here.
        try {
            core().dp().addPersistentInfo("MESSAGE_IN_FOREGROUND", "Y");
            RUN_SYNCSERVICE = true;
        }
        catch (Exception e) {

        }

    }

    /**
     * Same as basicExecuteSyncModals(true): the activity closes when the sync ends or times out.
     */
    public void basicExecuteSyncModals(){
        basicExecuteSyncModals(true);
    }

    /**
     * Runs a SyncEngine behind a blocking dialog, and whichever comes first decides the outcome.
     * Either onFinish cancels the pending timeout and closes the dialog, or after five minutes the
     * timeout closes it and shows a failure toast. When exitForm is true, both paths finish the
     * activity with a fade-out.
     */
    public void basicExecuteSyncModals(final boolean exitForm){
        final ProgressDialog waitDialog = ProgressDialog.show(this, BasicActivity.this.getString(R.string.SendingData), BasicActivity.this.getString(R.string.PleaseWait), true);
        SyncEngine syncEngine = new SyncEngine(getApplicationContext());
        final Handler handler = new Handler();
        final Runnable runDialogWait = new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    if ((waitDialog != null) && waitDialog.isShowing())
                        waitDialog.dismiss();

                    core().present().showToast(getString(R.string.SyncFailed));

                    if (exitForm) {
                        finish();
                        overridePendingTransition(0, R.anim.fade_out);
                    }
                }
                catch (Exception e){
                }
            }
        };

        handler.postDelayed(runDialogWait, WAIT_TIME);

        // The listener is attached before execute() so it is in place before the sync can end.
        syncEngine.syncListener = new Interfaces.SyncListener() {
            @Override
            public void onFinish() {
                try {

                    // Cancels the five-minute timer so a sync that finished is not also reported
                    // as failed.
                    handler.removeCallbacks(runDialogWait);

                    if ((waitDialog != null) && waitDialog.isShowing())
                        waitDialog.dismiss();

                    if (exitForm) {
                        finish();
                        overridePendingTransition(0, R.anim.fade_out);
                    }
                }
                catch (Exception e){

                }
            }
        };

        syncEngine.execute();
    }

    /**
     * True when both automatic time and automatic time zone are on. Below API 17, or if reading
     * either setting throws, the result stays at its default of true.
     */
    public boolean basicIsTimeSetAuto(){
        boolean b = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME) == 1 &&
                        Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1)
                    b= true;
                else
                    b= false;
            } catch (Exception e) {
            }
        }

        return b;
    }

    /**
     * If the package is installed, the text goes to its send action through a chooser. If not, a
     * toast is shown and its market details page is opened. Any failure to start an activity is
     * logged, not thrown.
     */
    protected void sendViaWhatsapp(String message){
        boolean b = whatsappInstalledOrNot("com.whatsapp");

        try {
            if (b) {
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.putExtra(Intent.EXTRA_TEXT, message);
                waIntent.setType("text/plain");
                String whatsAppPackage = "com.whatsapp";
                waIntent.setPackage(whatsAppPackage);
                startActivity(Intent.createChooser(waIntent, getString(R.string.ShareWith)));
            } else {
                Toast.makeText(this, R.string.WANotInstalled, Toast.LENGTH_SHORT).show();

                Uri uri = Uri.parse("market://details?id=com.whatsapp");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goToMarket);
            }
        }
        catch (Exception e){
            LOG.saveLOG(e);
        }
    }

    /**
     * True when getPackageInfo finds the given package name; false when it throws
     * NameNotFoundException.
     */
    protected boolean whatsappInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Needs a support action bar to be set first; otherwise getSupportActionBar returns null and
     * this throws.
     */
    public void setActionBarTitle(String title){
        getSupportActionBar().setTitle(title);
    }

    /**
     * The dialog's content is the view from baseCustomMessage, with one OK button that only
     * dismisses it. The button is styled after show() because getButton returns null until the
     * dialog is shown.
     */
    protected void showAlertDialog(final String heading, final String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(baseCustomMessage(heading, message))
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

        // API 16 and later use setBackground; older versions use setBackgroundDrawable, which
        // applies the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(getResources().getDrawable(R.drawable.button_background_selector));
        } else {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_background_selector));
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.white));
    }
}

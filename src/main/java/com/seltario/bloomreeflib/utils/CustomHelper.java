/*
 * Small unrelated helpers for an Android app: counting days since a date, looking up resources,
 * checking whether the app is in the foreground, matching file extensions, building a Gson with
 * its own Date adapter, starting activities, services and a barcode screen, running listeners on a
 * thread or after a delay, and showing an animated dialog. Only getDays uses instance state, the
 * sdfDay formatter, so the other methods can be called in any order. Several methods go through
 * BaseApplication.getContext(), so that context must already be set before they are called.
 */
package com.seltario.bloomreeflib.utils;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.seltario.bloomreeflib.R;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.barcode.activities.QRActivity;
import com.seltario.bloomreeflib.interfaces.Interfaces;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "WeakerAccess"})
public class CustomHelper {

    // These values pick the window animation style in showAnimateDialog; any other value keeps the
    // dialog's default animation.
    public static final int ANIMATE_SLIDE_FROM_BOTTOM = 0;
    public static final int ANIMATE_SLIDE_FROM_TOP = 1;
    public static final int ANIMATE_SLIDE_FROM_LEFT = 2;
    public static final int ANIMATE_SLIDE_FROM_RIGHT = 3;
    public static final int ANIMATE_SLIDE_FADE_INOUT = 4;

    // It uses the default locale and time zone, so a parsed date means local midnight of that day;
    // only getDays reads it.
    private SimpleDateFormat sdfDay = new SimpleDateFormat("yyyy-MM-dd");

    public int getDays(String dt){
        try {

            // A null or unparseable dt throws here and falls through to the return of 0.
            long t0 = sdfDay.parse(dt).getTime();
            long t1 = new Date().getTime();
            // The divisor is 86,400,000 ms, which fits in an int. Integer division truncates
            // toward zero, so a date two days and ten hours back (58 hours) gives 2, and
            // tomorrow's date gives 0 whenever it is less than a day ahead.
            return  (int)((t1-t0)/(1000*60*60*24));

        } catch (Exception e) {
        }

        // Failure returns 0, which is also the result for today's date, so callers cannot tell the
        // two apart.
        return 0;
    }


    public Drawable getDrawableRes(int resId){
        return BaseApplication.getContext().getResources().getDrawable(resId);
    }

    public String getSoftwareVersion(){
        VersionChecker versionChecker = new VersionChecker();
        try {

            // The calling thread waits for the checker's result; any exception, including an
            // interruption, is logged and yields an empty string.
            return versionChecker.execute().get();
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        return "";
    }

    public String getStringRes(int resId){
        try {
            // An unknown resource id throws, and that is logged and turned into an empty string.
            return BaseApplication.getContext().getString(resId);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public boolean isAppIsInBackground(Context context) {
        // The value starts as true, so a missing ActivityManager or no matching process reports
        // the app as being in the background.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // API 21 and later inspect running processes; older versions look at the top task
            // instead.
            if (Build.VERSION.SDK_INT > 20) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                if (runningProcesses != null) {

                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                        // Every foreground process's package list is checked against this app's
                        // package name; one match is enough, and the loop keeps running after it.
                        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            for (String activeProcess : processInfo.pkgList) {
                                if (activeProcess.equals(context.getPackageName())) {
                                    isInBackground = false;
                                }
                            }
                        }
                    }
                }
            } else {
                // Only the top task is requested, and it counts as foreground only when its top
                // activity belongs to this package.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                ComponentName componentInfo = taskInfo.get(0).topActivity;
                if (componentInfo.getPackageName().equals(context.getPackageName())) {
                    isInBackground = false;
                }
            }
        }
        return isInBackground;
    }


    public boolean isImage(String fileName){

        String[] extensions = {".jpg", ".png", ".bmp", ".jpeg", ".gif", ".webp", ".jpeg"};

        for (String ext: extensions){
            // This is a case-insensitive substring match anywhere in the name, so "PHOTO.JPG" and
            // "photo.jpg.txt" both count; a null name throws.
            if (fileName.toLowerCase().contains(ext)){
                return true;
            }
        }

        return false;
    }

    public boolean isVideo(String fileName){

        String[] extensions = {".3gp", ".mp4"};

        for (String ext: extensions){
            // It uses the same substring rule as isImage, so "clip.MP4" matches but ".mkv" does
            // not.
            if (fileName.toLowerCase().contains(ext)){
                return true;
            }
        }

        return false;
    }

    // Each call builds a new Gson in which every Date field is read and written through
    // GmtDateTypeAdapter.
    public Gson json(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new GmtDateTypeAdapter());
        return gsonBuilder.create();
    }

    // A null listener launches nothing. The listener and title go into static fields on QRActivity
    // before the start, and NEW_TASK is required because the start comes from the application
    // context rather than an activity.
    public void readBarCode(String title, Interfaces.BarCodeListener listener){
        if (listener != null) {
            QRActivity.LISTENER = listener;
            QRActivity.BARCODE_SCANNER_TITLE = title;
            Intent i = new Intent(BaseApplication.getContext(), QRActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getContext().startActivity(i);
        }

    }

    // Each call starts a new thread, so onRun executes off the calling thread.
    public void runBackground(final Interfaces.HandlerListener listener){

        if (listener != null) {
            new Thread(new Runnable() {
                public void run() {
                    listener.onRun();
                }
            }).start();
        }
    }

    public void runDelayed(final Interfaces.HandlerListener listener, int timeOut){

        if (listener != null) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one; timeOut is in milliseconds.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    listener.onRun();
                }
            }, timeOut);
        }
    }

    public Dialog showAnimateDialog(Context context, int layout, int animateType){

        Dialog dialog = new Dialog(context, R.style.DialogNoTitle);
        // The content is set before the window is read so that the window is fully created.
        dialog.setContentView(layout);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        int animation = 0;
        if (animateType == ANIMATE_SLIDE_FROM_BOTTOM){
            animation = R.style.AnimationFromBottom;
        } else if (animateType == ANIMATE_SLIDE_FROM_TOP){
            animation = R.style.AnimationFromTop;
        } else if (animateType == ANIMATE_SLIDE_FROM_LEFT){
            animation = R.style.AnimationFromLeft;
        } else if (animateType == ANIMATE_SLIDE_FROM_RIGHT){
            animation = R.style.AnimationFromRight;
        } else if (animateType == ANIMATE_SLIDE_FADE_INOUT){
            animation = R.style.AnimationFadeInOut;
        }

        // An animation of 0 means the animateType was not recognised, and the window's existing
        // animation is left in place.
        if (animation != 0) {
            wlp.windowAnimations = animation;
        }
        // The attributes are applied before show() so that the entry animation is used when the
        // dialog appears.
        window.setAttributes(wlp);
        dialog.show();
        return dialog;
    }

    public void startActivity(Context context, Class<?> activity){

        Intent i = new Intent(context, activity);
        context.startActivity(i);
    }


    public void startActivity(Class<?> activity){

        // It resolves against the application context instead of a caller-supplied one.
        Intent i = new Intent(BaseApplication.getContext(), activity);
        BaseApplication.getContext().startActivity(i);
    }

    public void startService(Context context, Class<?> service){

        Intent i = new Intent(context, service);
        context.startService(i);
    }


    public void startService(Class<?> service){

        Intent i = new Intent(BaseApplication.getContext(), service);
        BaseApplication.getContext().startService(i);
    }

    // The pattern writes 'Z' as a literal letter, and the formatter uses the device's default time
    // zone, so the text holds local time with a trailing Z.
    private static class GmtDateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        private final DateFormat dateFormat;

        private GmtDateTypeAdapter() {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        public synchronized Date deserialize(JsonElement json, Type type,
                                             JsonDeserializationContext context) {
            try {
                synchronized (dateFormat) {
                    // The shared formatter is locked because SimpleDateFormat keeps mutable state
                    // between calls.
                    return dateFormat.parse(json.getAsString());
                }
            } catch (ParseException e) {
                // A parse failure is rethrown as JsonSyntaxException carrying the raw string,
                // which Gson passes on to the caller of fromJson.
                throw new JsonSyntaxException(json.getAsString(), e);
            }
        }

        public synchronized JsonElement serialize(Date src,
                                               Type typeOfSrc, JsonSerializationContext context) {
            synchronized (dateFormat) {
                String dateFormatAsString = dateFormat.format(src);
                return new JsonPrimitive(dateFormatAsString);
            }
        }
    }
}

package com.seltario.bloomreeflib.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.seltario.bloomreeflib.core.BaseApplication;

/**
 * Reads the version name of the installed app off the calling thread.
 */
public class VersionChecker extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
        try {
            Context context = BaseApplication.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LOG.saveLOG(e);
        }
        return "";
    }
}

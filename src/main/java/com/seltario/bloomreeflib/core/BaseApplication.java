/*
 * Keeps a static Context for code that has none at hand. It is set to the base context at attach
 * time and replaced by the application context in onCreate.
 */
package com.seltario.bloomreeflib.core;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}

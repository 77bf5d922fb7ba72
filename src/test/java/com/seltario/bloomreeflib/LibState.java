package com.seltario.bloomreeflib;

import com.seltario.bloomreeflib.singleton.DataPoolHelper;
import com.seltario.bloomreeflib.singleton.DatabaseHelper;
import com.seltario.bloomreeflib.singleton.GPSTracker;

import java.lang.reflect.Field;
import java.util.List;

/** Drops the library's singletons, as a new app process would start without them. */
public final class LibState {
    public static void restart() throws Exception {
        DatabaseHelper.getInstance(0, "", "").closeAllDBConnection();
        Field instances = DatabaseHelper.class.getDeclaredField("mInstances");
        instances.setAccessible(true);
        ((List<?>) instances.get(null)).clear();
        Field pool = DataPoolHelper.class.getDeclaredField("mInstance");
        pool.setAccessible(true);
        pool.set(null, null);
        Field gps = GPSTracker.class.getDeclaredField("mInstance"); // it keeps the context of an earlier test's app
        gps.setAccessible(true);
        gps.set(null, null);
    }
}

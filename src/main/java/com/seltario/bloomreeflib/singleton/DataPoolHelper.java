/*
 * Caption-to-info store kept in three layers: the app's private SharedPreferences, an in-memory
 * map, and the datapool table reached through DatabaseHelper instance 0. A write goes to
 * preferences synchronously, then to the map, then to a database insert on a background thread. A
 * read tries preferences, then the map, then the database, and falls back to the caller's default.
 * Building the singleton replays every table row through addPersistentInfo, and the static isLoad
 * flag keeps those replayed rows from being inserted back into the table.
 */
package com.seltario.bloomreeflib.singleton;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.models.DataPool;
import com.seltario.bloomreeflib.utils.LOG;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DataPoolHelper {
    private static volatile DataPoolHelper mInstance;
    /**
     * True only while loadDatapool replays rows; while it is set, an add from any thread skips the
     * database insert.
     */
    private static volatile boolean isLoad = false;

    /**
     * The first call runs loadDatapool from the constructor, so it needs BaseApplication's context
     * and database to be reachable at that point.
     */
    public static synchronized DataPoolHelper getInstance() {
        if (mInstance==null) {
            mInstance = new DataPoolHelper();
        }
        return mInstance;
    }

    public static synchronized void initInstance() {
        if (mInstance==null) {
            mInstance = new DataPoolHelper();
        }
    }

    private HashMap<String, String> persistentList = new HashMap<>();
    private DataPoolHelper() {
        loadDatapool();
    }

    /**
     * Updates the map first so that reads see the value at once. Unless a load is replaying rows,
     * it then writes the pair on a new thread so the caller does not wait for the database.
     */
    private void _addPersistentInfo(String caption, String info) {
        try {
            if (persistentList == null) persistentList = new HashMap<>();
            persistentList.put(caption, info);
        } catch (Exception e) {
            LOG.saveLOG(e);
        }

        if (!isLoad) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveDatapool(caption, info);
                }
            }).start();
        }
    }

    private String _getPersistentInfo(String caption, String defaultValue) {
        String ret = null;

        try {
            if (persistentList != null) {
                ret = persistentList.get(caption);
            }
        } catch (Exception e) {
            LOG.saveLOG(e);
        }

        // On a map miss it queries the table and caches any non-null result, then reloads the
        // whole table into preferences and the map.
        if (ret == null) {
            try {
                ret = getDatapool(caption);
                if (ret != null) persistentList.put(caption, ret);
                loadDatapool();
            } catch (Exception e) {
                LOG.saveLOG(e);
            }
        }

        // An empty string counts as missing. For example, the table yields "" for an unknown
        // caption, so a default of "0" gives "0"; with a null default the "" or null is returned
        // as it is.
        if (ret != null && !ret.equals("")) {
            //do nothing
        } else {
            if (defaultValue != null) {
                ret = defaultValue;
            }
        }

        return ret;
    }

    /**
     * Returns the Info of the first matching row, "" when no row matches, and null when the query
     * throws.
     */
    private String getDatapool(String caption) {
        String ret ="";
        try{
            // escape single quotes so the caption stays a string literal
            String sql = "SELECT info FROM datapool WHERE caption = '"+String.valueOf(caption).replace("'", "''")+"'";
            List<DataPool> list = DatabaseHelper.getInstance(0, "","").getDataList(sql, DataPool.class);
            if (list.size() > 0) {
                ret = list.get(0).Info;
            }
        } catch (Exception e) {
            LOG.saveLOG(e);
            ret = null;
        }
        return ret;
    }

    private void saveDatapool(final String caption, final String _info) {
        try{
            // A null or empty caption or info is never written to the table; it still reaches the
            // preferences and the map.
            if (caption != null && !caption.equals("") && _info!=null && !_info.equals("")) {
                DataPool item = new DataPool();

                item.Caption = caption;
                item.Info = _info;
                item.CreatedBy = "ADMIN";
                item.CreatedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                DatabaseHelper.getInstance(0, "", "").insert(item);
            }
        } catch(Exception e){
            LOG.saveLOG(e);
        }
    }

    /**
     * Uses commit rather than apply, so the preference write has finished before the method
     * returns.
     */
    public void addPersistentInfo(String caption, String info) {
        //set sharepreferences
        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("com.seltario.bloomreeflib", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(caption, info);
        editor.commit();

        //set database
        _addPersistentInfo(caption, info);
    }

    public String getPersistentInfo(String caption, String defaultValue) {
        SharedPreferences settings = BaseApplication.getContext().getSharedPreferences("com.seltario.bloomreeflib", Context.MODE_PRIVATE);
        String ret = defaultValue;

        //get from sharepreferences
        if (settings.contains(caption)) {
            ret = settings.getString(caption, defaultValue);
        }

        //if sharepreferences does not contain key
        if (ret == null || ret.equals(defaultValue)) {
            ret = _getPersistentInfo(caption, defaultValue);
        }

        return ret;
    }

    /**
     * Each row goes back through the public add, so every table value is also copied into
     * preferences. isLoad is cleared on both the normal and the failure path.
     */
    public void loadDatapool() {
        try{
            String sql = "SELECT caption, info FROM datapool";
            List<DataPool> list = DatabaseHelper.getInstance(0, "","").getDataList(sql, DataPool.class);
            isLoad = true;
            for (DataPool pool : list) {
                addPersistentInfo(pool.Caption, pool.Info);
            }
            isLoad = false;
        } catch (Exception e) {
            LOG.saveLOG(e);
            isLoad = false;
        }
    }
}

package com.seltario.amsf.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.support.v4.content.FileProvider;

import com.seltario.amsf.codes.SyncEngine;
import com.seltario.amsf.models.db.Cabinet;
import com.seltario.amsf.models.db.Store;
import com.seltario.amsf.models.db.StoreInUnit;
import com.seltario.bloomreeflib.LibState;
import com.seltario.bloomreeflib.core.Core;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.util.List;
import java.util.Map;

/** Shared set-up of the sales and attendance tests: the signed-in employee, local rows, waiting. */
final class SalesFixture {
    static final Core core = new Core();

    /** A fresh phone (library singletons dropped, location allowed) with this employee signed in. */
    static void signIn(String code, String name, String jobDesc) throws Exception {
        LibState.restart();
        for (String f : new String[] {"IN_PROCESS", "WAIT_FOR_LOCATION"}) { // a sync left waiting by an earlier test
            Field sync = SyncEngine.class.getDeclaredField(f);
            sync.setAccessible(true);
            sync.set(null, f.equals("IN_PROCESS") ? (Object) false : (Object) 0);
        }
        SyncEngine.listenerMain = null; // screens an earlier test left resumed
        SyncEngine.listenerInbox = null;
        Field paths = FileProvider.class.getDeclaredField("sCache"); // it keeps the folders of an earlier test
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // location off: the sync gets an empty fix at once
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        core.dp().addPersistentInfo("GLOBAL_PERMISSION_GRANTED", "Y");
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_TOKEN", "123456");
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_CODE", code);
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_NAME", name);
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_JOB_DESC", jobDesc);
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_ID", "100");
        core.dp().addPersistentInfo("GLOBAL_EMPLOYEE_UNIT_DESC", "AREA JAKARTA");
    }

    static Store store(int id, String name, double lat, double lng, int radius) {
        core.db().getDataList("select * from Store", Store.class); // insert does not open the database itself
        Store s = new Store();
        s.ID = id; s.StoreName = name; s.GPSLatitude = lat; s.GPSLongitude = lng; s.Radius = radius; s.RecordStatus = "N";
        core.db().insert(s);
        StoreInUnit siu = new StoreInUnit();
        siu.StoreID = id; siu.UnitID = 100; siu.RecordStatus = "N";
        core.db().insert(siu);
        return s;
    }

    static List<Cabinet> cabinets(String type) {
        return core.db().getDataList("select * from Cabinet where CabinetType = '" + type + "'", Cabinet.class);
    }
}

/*
 * Robolectric tests of DatabaseHelper reached through Core, each run after LibState.restart().
 * They cover the first open that copies the shipped database, inserting model objects and mapping
 * rows back into fields, and the boolean results of failed writes. They also check float and
 * boolean columns, null numbers read as 0, and that getInstance returns one helper per index.
 */
package com.seltario.bloomreeflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.seltario.amsf.models.db.CabinetTypeCount;
import com.seltario.amsf.models.db.Store;
import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.Core;
import com.seltario.bloomreeflib.singleton.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class DatabaseTest {
    /**
     * The insert test stores this model in a table named after the class's binary name,
     * "DatabaseTest$Reading", which must be quoted because of the $.
     */
    public static class Reading {
        public String ID;
        public float Level;
        public boolean Done;
    }

    @Before
    public void restart() throws Exception {
        LibState.restart();
    }

    @Test
    public void firstOpenCopiesTheShippedDatabaseThroughTheExport() {
        Context ctx = BaseApplication.getContext();
        // Deleting amsf.db makes the next open a first open.
        new File(ctx.getDatabasePath("amsf").getPath() + ".db").delete();
        DatabaseHelper db = new Core().db();
        // The flag is cleared after the helper is obtained but before the first query; finding it
        // true afterwards shows the copy happened at that query.
        DatabaseHelper.COPY_DATABASE_FROM_ASSET = false;
        assertEquals(0, db.getOneField("select count(*) from datapool"));
        assertTrue(DatabaseHelper.COPY_DATABASE_FROM_ASSET);
        // The copied database holds 13 tables besides android_metadata.
        assertEquals(13, db.getOneField("select count(*) from sqlite_master where type='table' and name != 'android_metadata'"));
        // the exported copy took the place of the copied file: no temporary file is left behind
        assertEquals(0, ctx.getCacheDir().list((d, n) -> n.startsWith("sqlcipherutils")).length);
    }

    @Test
    public void insertedRowComesBackAndSqlChangesIt() {
        DatabaseHelper db = new Core().db();
        db.getOneField("select count(*) from Store");
        Store store = new Store();
        store.ID = 7;
        store.StoreName = "Toko Lama";
        store.GPSLatitude = -6.2001;
        store.Radius = 150;
        // 3000000000 is beyond the int range, so SyncKey must be kept as a long.
        store.SyncKey = 3000000000L;
        db.insert(store);
        store.StoreName = "Toko Baru";
        // A second insert with the same ID replaces the row: one row remains, carrying the new
        // name.
        db.insert(store);

        List<Store> stores = db.getDataList("select * from Store", Store.class);
        assertEquals(1, stores.size());
        assertEquals("Toko Baru", stores.get(0).StoreName);
        assertEquals(-6.2001, stores.get(0).GPSLatitude, 1e-4);
        assertEquals(150, stores.get(0).Radius);

        assertTrue(db.executeSQLNoReturn("update Store set StoreName = 'Toko Pusat' where ID = 7"));
        assertEquals("Toko Pusat", db.getOneFieldString("select StoreName from Store where ID = 7"));
    }

    @Test
    public void writesOnAFreshHelperLandAndFailedWritesSaySo() {
        DatabaseHelper db = new Core().db();
        Store store = new Store();
        store.ID = 9;
        store.StoreName = "Toko";
        // insert returns true when the row is written and false when the model has no table.
        assertTrue(db.insert(store));
        assertEquals(1, db.getOneField("select count(*) from Store where ID = 9"));
        assertFalse(db.insert(new CabinetTypeCount())); // no such table
        // The list form returns false when any of its statements fails.
        assertFalse(db.executeSQLNoReturn(Arrays.asList("delete from Store", "update NoSuchTable set x = 1")));
    }

    @Test
    public void floatAndBooleanFieldsAreInserted() {
        DatabaseHelper db = new Core().db();
        // The test creates the table for Reading itself.
        db.executeSQLNoReturn("create table \"DatabaseTest$Reading\" (ID TEXT, Level REAL, Done INTEGER)");
        Reading reading = new Reading();
        reading.ID = "r1";
        reading.Level = 2.5f;
        reading.Done = true;
        assertTrue(db.insert(reading));
        // The float is stored as 2.5 and true as 1.
        assertEquals("2.5 1", db.getOneFieldString("select Level || ' ' || Done from \"DatabaseTest$Reading\""));
    }

    @Test
    public void rowsMapWithFullValuesAndNullNumbers() {
        DatabaseHelper db = new Core().db();
        // Nine decimals and a SyncKey beyond the int range check that values are read back in
        // full.
        db.executeSQLNoReturn("insert into Store (ID, StoreName, GPSLatitude, SyncKey) values (8, 'Toko', -6.123456789, 3000000000)");
        // Radius is selected as null, and it maps to 0.
        List<Store> stores = db.getDataList("select ID, StoreName, GPSLatitude, SyncKey, null as Radius from Store", Store.class);
        assertEquals(1, stores.size());
        assertEquals(-6.123456789, stores.get(0).GPSLatitude, 1e-12);
        assertEquals(3000000000L, stores.get(0).SyncKey);
        assertEquals(0, stores.get(0).Radius);
    }

    @Test
    public void helperAtASecondIndexIsKept() {
        // The helper at index 1 is the same object on repeated calls and a different object from
        // the one at index 0.
        DatabaseHelper second = DatabaseHelper.getInstance(1, "", "");
        assertSame(second, DatabaseHelper.getInstance(1, "", ""));
        assertNotSame(second, DatabaseHelper.getInstance(0, "", ""));
    }
}

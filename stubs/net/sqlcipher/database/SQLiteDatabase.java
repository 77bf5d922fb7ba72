/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (the served AAR holds only
 * native code for Android devices). It hands every call on to android.database.sqlite (real SQLite
 * under Robolectric). The key is taken and not applied: "ATTACH ... KEY" attaches without it, and
 * sqlcipher_export copies the whole main database into the attached one, as SQLCipher does, unencrypted.
 * Only the members the app calls.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    private static final Pattern ATTACH = Pattern.compile("\\s*ATTACH\\s+DATABASE\\s+'(.*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'.*'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXPORT = Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;
    private final Map<String, String> attached = new HashMap<String, String>();

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; plain SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags);
        db.disableWriteAheadLogging();
        return new SQLiteDatabase(db);
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            attached.put(attach.group(2), attach.group(1));
            db.execSQL("ATTACH DATABASE ? AS " + attach.group(2), new Object[]{attach.group(1)});
        } else if (export.matches()) {
            // VACUUM INTO writes a full copy of main into the (empty) file of the attached database.
            String alias = export.group(1);
            db.execSQL("DETACH DATABASE " + alias);
            db.execSQL("VACUUM INTO ?", new Object[]{attached.get(alias)});
            db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[]{attached.get(alias)});
        } else {
            db.execSQL(sql);
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}

/*
 * Wraps one SQLCipher-encrypted SQLite file per index. The file is created on first use by
 * restoring a backup or by copying a bundled asset and encrypting it, with BaseConfig.InternetData
 * passed as the key. Each public query or write first calls openDatabase; while no handle is held,
 * that runs Initialize (checkDatabase, createDataBase, then a read-write open), and afterwards the
 * shared myDatabase handle is reused. Rows map to and from plain objects by reflection: createList
 * fills declared fields named like the result columns, and insert writes each declared field into
 * a table named after the class. Backups are raw byte copies of the file kept on external storage.
 */
package com.seltario.bloomreeflib.singleton;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;

import com.seltario.bloomreeflib.core.BaseApplication;
import com.seltario.bloomreeflib.core.BaseConfig;
import com.seltario.bloomreeflib.utils.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Written by createDataBase: true after the asset copy ran, false when the auto-restore path
     * was taken and the restore succeeded.
     */
    public static boolean COPY_DATABASE_FROM_ASSET = false;

    private static volatile DatabaseHelper mInstance;
    /**
     * One helper per index passed to getInstance; slots below the highest index used may hold
     * null.
     */
    private static volatile List<DatabaseHelper> mInstances = new ArrayList<DatabaseHelper>();
    private SQLiteDatabase myDatabase;
    /**
     * Formats Date fields on insert, and parses string columns into fields that will not take a
     * String in createList.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String DB_NAME ;
    private String DBBU_NAME ;
    /**
     * The live file that every open, copy and delete in this class acts on.
     */
    private String DB_PATH_FULL;
    /**
     * Backup location on external storage, used by backupDatabaseSync and restoreDatabase.
     */
    private String DBBU_PATH_FULL;


    /**
     * dbpath is expected without ".db". For example, dbname "app" and dbpath ".../databases/app"
     * give the live file ".../databases/app.db", the asset "databases/app.db" and the backup
     * "<external>/<CompanyName>/resources/<PackageName>/databases/appBU.db".
     */
    private DatabaseHelper(String dbname, String dbpath) {
        super(BaseApplication.getContext(), dbpath + ".db", null, 1);

        //get db name
        this.DB_NAME = dbname + ".db";
        this.DBBU_NAME = dbname + "BU.db";
        String DB_PATH = Environment.getExternalStorageDirectory() + "/" + BaseConfig.CompanyName + "/resources/" + BaseConfig.PackageName + "/databases/";

        //create directory if not exist
        File folder = new File(DB_PATH);
        // A failed mkdirs is ignored here; backups to that folder then fail inside their own
        // catch.
        try {
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception ignored) {}

        //get db path
        this.DB_PATH_FULL = dbpath+".db";
        this.DBBU_PATH_FULL = DB_PATH+dbname+"BU.db";

        //load sqlcipher libraries
        SQLiteDatabase.loadLibs(BaseApplication.getContext());
    }

    /*
            UTILITY FUNCTION
            */
    private void Initialize() {
        // Failures are swallowed and myDatabase can stay null. The callers' next use of the handle
        // then throws, and each of them catches that and returns its failure value.
        try {
            createDataBase();
        } catch (Exception ignored) {
        }

        //close the helper connection createDataBase may have opened
        this.closeAllDBConnection();

        try {
            this.myDatabase = SQLiteDatabase.openDatabase(this.DB_PATH_FULL, BaseConfig.InternetData, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception ignored) {
        }
    }

    /**
     * Treats the file as present only if it opens read-only with the key. Any open failure reports
     * false, and createDataBase then rebuilds the file.
     */
    private boolean checkDatabase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(this.DB_PATH_FULL, BaseConfig.InternetData, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception ignored) {
        }
        if (checkDB != null) checkDB.close();
        return checkDB != null;
    }

    /**
     * Copies the asset over the live path in 1 KB chunks and then encrypts it in place. Any error,
     * such as a missing asset, is swallowed and leaves whatever file the helper created.
     */
    private void copyDatabase() {
        try {
            InputStream myInput = BaseApplication.getContext().getAssets().open("databases/" + this.DB_NAME);
            // Path to the just created empty this.DB_NAME
            String outFileName = this.DB_PATH_FULL;
            // Open the empty this.DB_NAME as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            //encrypt database
            encrypt(outFileName, BaseConfig.InternetData);

        } catch (Exception e) {
        }
    }

    /**
     * The helper's own writable open runs first so that the file and its folder exist before
     * restore or copy overwrite them.
     */
    private void createDataBase() {
        if (!checkDatabase()) {
            //By calling this method and empty this.DB_NAME will be created into the default system path
            //of your application so we are gonna be able to overwrite that this.DB_NAME with our this.DB_NAME.

            this.getMyWritableDatabase();

            try {
                boolean isRestore = false;

                // A restore from backup is preferred when enabled; the asset copy runs only when
                // restore is disabled or fails.
                if (BaseConfig.DatabaseAutoRestore) {
                    isRestore = restoreDatabase();
                    COPY_DATABASE_FROM_ASSET = false;
                }

                if (!isRestore) {
                    //copy database from asset
                    this.copyDatabase();
                    COPY_DATABASE_FROM_ASSET = true;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds one new instance per row through the no-argument constructor. Columns are matched to
     * declared fields by exact, case-sensitive name; unmatched columns are skipped and unmatched
     * fields keep their defaults. The cursor is closed here.
     */
    private <T> List<T> createList(Cursor c, Class CLASS) {
        List<T> list = new ArrayList<T>();

        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                do {
                    Class<?> thisClass = Class.forName(CLASS.getName());
                    Object item = thisClass.newInstance();

                    Field[] fields = thisClass.getDeclaredFields();

                    for (int d = 0; d < c.getColumnCount(); d++) {
                        int loc = -1;
                        for (int e = 0; e < fields.length; e++) {
                            if (fields[e].getName().equals(c.getColumnName(d))) {
                                fields[e].setAccessible(true);
                                loc = e;
                                break;
                            }
                        }
                        if (loc >= 0) {
                            int type = c.getType(d);
                            // A NULL column becomes "" for String fields and null for other object
                            // fields.
                            if (type == Cursor.FIELD_TYPE_NULL) {
                                try {
                                    fields[loc].set(item, "");
                                } catch (Exception e) {
                                    // a primitive field keeps its default
                                    if (!fields[loc].getType().isPrimitive()) fields[loc].set(item, null);
                                }
                            } else if (type == Cursor.FIELD_TYPE_STRING) {
                                if (c.getString(d) != null) {
                                    // The literal text "null" is stored as an empty string.
                                    if (c.getString(d).equals("null")) {
                                        fields[loc].set(item, "");
                                    } else {
                                        try {
                                            fields[loc].set(item, c.getString(d));
                                        } catch (Exception e) {
                                            // A String that a field rejects is parsed with sdf, so
                                            // a Date field takes text in "yyyy-MM-dd HH:mm:ss"
                                            // form.
                                            fields[loc].set(item, sdf.parse(c.getString(d)));
                                        }
                                    }
                                } else {
                                    fields[loc].set(item, "");
                                }
                            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                                if (c.getString(d) != null) {
                                    try {
                                        // Picks double when the field's type name contains
                                        // "double", otherwise float. If the field takes neither,
                                        // it retries with a long.
                                        fields[loc].set(item, fields[loc].getGenericType().toString().toLowerCase().contains("double") ? (Object) c.getDouble(d) : c.getFloat(d));
                                    } catch (Exception e) {
                                        fields[loc].set(item, c.getLong(d));
                                    }
                                } else {
                                    fields[loc].set(item, 0);
                                }
                            } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                                if (c.getString(d) != null) {
                                    try {
                                        // "int" matches both int and Integer fields; any other
                                        // field gets a long.
                                        fields[loc].set(item, fields[loc].getGenericType().toString().toLowerCase().contains("int") ? (Object) c.getInt(d) : c.getLong(d));
                                    } catch (Exception e) {
                                        fields[loc].set(item, c.getLong(d));
                                    }
                                } else {
                                    fields[loc].set(item, 0);
                                }
                            } else if (type == Cursor.FIELD_TYPE_BLOB) {

                            }
                        }
                    }
                    list.add((T) item);

                } while (c.moveToNext());
            }

            c.close();

        } catch (Exception e) {
            // Any exception stops the mapping; the rows built so far are still returned.
            LOG.saveLOG(e);
        }

        return list;
    }

    /**
     * Opens the plain file with an empty password, exports it into a temporary file attached with
     * the key, then deletes the plain file and renames the encrypted one into its place. Errors
     * are swallowed.
     */
    private static void encrypt(String dbname, String password) {
        try {
            //create a reference to your database file
            File cipherDbFile = BaseApplication.getContext().getDatabasePath(dbname);

            if (cipherDbFile.exists()) {
                //this file is where we will store our temporarily encrypted db.
                File tempFileName = File.createTempFile("sqlcipherutils", "tmp", BaseApplication.getContext().getCacheDir());

                //open our unencrypted db, pass in an empty password
                SQLiteDatabase unenecryptedDb = SQLiteDatabase.openDatabase(cipherDbFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

                //install the statement to attach a new encrypted database to the unecrypted db
                String sqlAttach = String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", tempFileName.getAbsolutePath(), password);
                unenecryptedDb.rawExecSQL(sqlAttach);

                //export the contents of the unecrypted db to the new, encrypted db
                unenecryptedDb.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                unenecryptedDb.rawExecSQL("DETACH DATABASE encrypted;");

                //store the user version from the unencrypted db so it doesn't get lost
                int version = unenecryptedDb.getVersion();
                unenecryptedDb.close();

                //reopen the new, encrypted database with the supplied password.  Apply the original version
                //before closing it
                SQLiteDatabase encryptedDb = SQLiteDatabase.openDatabase(tempFileName.getAbsolutePath(), password, null, SQLiteDatabase.OPEN_READWRITE);
                encryptedDb.setVersion(version);
                encryptedDb.close();

                //remove the unencrypted db
                cipherDbFile.delete();

                //move the encrypted db to the db file's location
                tempFileName.renameTo(cipherDbFile);

            }

        } catch (Exception e) {

        }
    }

    /**
     * The name and path are only used when the slot is empty; an existing helper is returned as it
     * is. Empty strings select BaseConfig.DatabaseName and the app's database directory.
     */
    public synchronized static DatabaseHelper getInstance(int index, String DbName, String DbPath) {
        mInstance = null;

        try {
            if (index < mInstances.size()) {
                mInstance = mInstances.get(index);
            }
        } catch (Exception ex) {
        }

        if (mInstance == null) {
            if (DbName.equals("")) {
                DbName = BaseConfig.DatabaseName;
            }

            if (DbPath.equals("")) {
                DbPath = BaseApplication.getContext().getDatabasePath(DbName).toString();
            }

            mInstance = new DatabaseHelper(DbName, DbPath);

            //add instance into array, at its index
            while (mInstances.size() <= index) mInstances.add(null);
            mInstances.set(index, mInstance);
        }

        return mInstance;
    }

    /**
     * Goes through SQLiteOpenHelper, which creates an empty file when none exists; onCreate adds
     * no schema.
     */
    private SQLiteDatabase getMyWritableDatabase() {
        try {
            if ((this.myDatabase == null) || !this.myDatabase.isOpen()) {
                this.myDatabase = this.getWritableDatabase(BaseConfig.InternetData);
            }
        } catch (Exception e) {
        }

        return this.myDatabase;
    }
    /*
        DATABASE RESTORE AND BACKUP
         */
    public void backupDatabase() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. After a 1000 ms delay, the copy runs on a new thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                new Thread(){
                    public void run(){
                        backupDatabaseSync();
                    }
                }.start();
            }
        }, 1000);
    }

    /**
     * Copies the live file byte for byte, so the backup stays encrypted with the same key. The
     * open handle is left as it is during the copy.
     */
    public void backupDatabaseSync() {
        try {
            InputStream myInput = new FileInputStream(this.DB_PATH_FULL);
            // Path to the just created empty this.DB_NAME
            String outFileName = this.DBBU_PATH_FULL;
            // Open the empty this.DB_NAME as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (Exception e) {
        }
    }

    /**
     * Closes and drops the handle, so the next openDatabase runs Initialize again.
     */
    public void closeAllDBConnection() {
        try {
            if (this.myDatabase != null) {
                this.myDatabase.close();
                this.myDatabase = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Removes only the files; it does not touch myDatabase, which closeAllDBConnection drops.
     */
    public void deleteAllDB() {
        try {
            String outFileName = this.DB_PATH_FULL;
            File file = new File(outFileName);
            file.delete();

            String backupFileName = this.DBBU_PATH_FULL;
            File backupFile = new File(backupFileName);
            backupFile.delete();
        } catch (Exception ignored) {

        }
    }

    public void deleteOriginalDB() {
        try {
            String outFileName = this.DB_PATH_FULL;
            File file = new File(outFileName);
            file.delete();
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns false after logging when the statement throws.
     */
    public boolean executeSQLNoReturn(String sql) {
        try {
            this.openDatabase();
            this.myDatabase.execSQL(sql);

            return true;
        } catch (Exception exc) {
            LOG.saveLOG(exc);
        }

        // Return default item
        return false;
    }

    /**
     * Runs the statements one by one with a 10 ms pause and no transaction. The first failure
     * stops the loop and returns false, and the statements before it stay applied.
     */
    public boolean executeSQLNoReturn(List<String> lSQL) {
        try {
            this.openDatabase();

            for (int i = 0; i < lSQL.size(); i++) {
                String sql = lSQL.get(i);

                this.myDatabase.execSQL(sql);
                Thread.sleep(10);
            }
        } catch (Exception e) {
            try {
                LOG.saveLOG(e);
            } catch (Exception e1) {
                LOG.saveLOG(e1);
                return false;
            }
            return false;
        }

        return true;
    }

    /**
     * Returns an empty list when opening or the query fails; nothing is logged at this level.
     */
    public <T> List<T> getDataList(String sql, Class CLASS) {
        List<T> ret = new ArrayList<T>();

        try {
            //open writable database
            this.openDatabase();

            //try to execute SQL
            Cursor cursor = this.myDatabase.rawQuery(sql, null);

            //create list
            ret = this.createList(cursor, CLASS);

            //close cursor
            try {cursor.close();} catch (Exception ignored){}
        }
        catch (Exception e) {
            return ret;
        }

        return ret;
    }

    /**
     * Returns the first column of the first row as a long. It returns 0 both when no row matches
     * and on any error.
     */
    public long getOneField(String sql) {
        long ret = 0;

        try{
            // open writable database
            this.openDatabase();

            //try to execute SQL
            Cursor cursor = this.myDatabase.rawQuery(sql, null);

            //populate ret with first record that matches the criteria
            if (cursor!=null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                ret = cursor.getLong(0);
            }

            //close cursor
            cursor.close();
        } catch (Exception ignored) {
        }

        return ret;
    }

    /**
     * Returns "" when no row matches or on error; a NULL value comes back from getString rather
     * than as "".
     */
    public String getOneFieldString(String sql) {
        String ret = "";

        try{
            // open writable database
            this.openDatabase();

            //try to execute SQL
            Cursor cursor = this.myDatabase.rawQuery(sql, null);

            //populate ret with first record that matches the criteria
            if (cursor!=null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                ret = cursor.getString(0);
            }

            //close cursor
            cursor.close();
        } catch (Exception ignored) {
        }

        return ret;
    }

    /**
     * The table name is the simple class name, so a DataPool item writes to "DataPool", and each
     * declared field becomes a column.
     */
    public boolean insert(Object item) {
        try{
            this.openDatabase();
            Class<?> thisClass = item.getClass();
            String className = thisClass.getName();
            className = className.substring(className.lastIndexOf(".")+1);

            Field[] fields = thisClass.getDeclaredFields();

            ContentValues contentValue = new ContentValues();
            for (int d=0;d<fields.length;d++) {
                // Skips names containing "$" and serialVersionUID, so they never become columns.
                if (!fields[d].getName().contains("$") && !fields[d].getName().equals("serialVersionUID")) {
                    // Checks the lowercase type name in this order. A null boxed number or Boolean
                    // throws on unboxing, so the whole insert returns false.
                    if (fields[d].getGenericType().toString().toLowerCase().contains("long")) {
                        long temp = (Long) fields[d].get(item);
                        contentValue.put(fields[d].getName(), temp);
                    } else if (fields[d].getGenericType().toString().toLowerCase().contains("int")) {
                        int temp = (Integer) fields[d].get(item);
                        contentValue.put(fields[d].getName(), temp);
                    } else if (fields[d].getGenericType().toString().toLowerCase().contains("double")) {
                        double temp = (Double) fields[d].get(item);
                        contentValue.put(fields[d].getName(), temp);
                    } else if (fields[d].getGenericType().toString().toLowerCase().contains("float")) {
                        float temp = (Float) fields[d].get(item);
                        contentValue.put(fields[d].getName(), temp);
                    } else if (fields[d].getGenericType().toString().toLowerCase().contains("boolean")) {
                        contentValue.put(fields[d].getName(), (Boolean) fields[d].get(item));
                    } else if (fields[d].getGenericType().toString().toLowerCase().contains("date")) {
                        // A Date that cannot be formatted, such as null, is left out of the row
                        // without failing the insert.
                        try {
                            String temp = sdf.format(fields[d].get(item));
                            contentValue.put(fields[d].getName(), temp);
                        } catch (Exception ignored){}
                    } else {
                        // Any other type is cast to String; a field of a non-String type throws,
                        // and the insert returns false.
                        contentValue.put(fields[d].getName(), (String)fields[d].get(item));
                    }
                }
            }

            //insert into the table named after the class; replace gives -1 when the row is not written
            return this.myDatabase.replace(className, null, contentValue) != -1;
        } catch (Exception e){
            LOG.saveLOG(e);
        }

        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // no source needed here, because app use internal database -- created by copying initial sqlite db from assets
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Initialize runs only while no handle is held; a closed handle is reopened directly with the
     * key.
     */
    public void openDatabase() {
        String myFilePath = this.DB_PATH_FULL;

        try {
            if (this.myDatabase == null) {
                this.Initialize();
            } else if (!this.myDatabase.isOpen()) {
                this.myDatabase = SQLiteDatabase.openDatabase(myFilePath, BaseConfig.InternetData, null, SQLiteDatabase.OPEN_READWRITE);
            }
        } catch (Exception ex) {
            // When the reopen throws, the handle is cleared and the full create-and-open path runs
            // instead.
            this.myDatabase = null;
            this.Initialize();
        }
    }

    /**
     * Overwrites the live file with the backup. Returns false when the backup is missing or the
     * copy throws.
     */
    public boolean restoreDatabase() {
        boolean ret = false;

        try {
            InputStream myInput = new FileInputStream(this.DBBU_PATH_FULL);
            // Path to the just created empty this.DB_NAME
            String outFileName = this.DB_PATH_FULL;
            // Open the empty this.DB_NAME as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            ret = true;
        } catch (Exception ignored) {
        }

        return ret;
    }
}

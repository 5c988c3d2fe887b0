/*
 * Holds the SQLite schema of the app database: a groups table and a templates table that points to
 * a group through an integer group_id column. Both tables are created when the database is first
 * opened. Write-ahead logging is turned off on configure, and an upgrade only logs. The static
 * checkDbIsValid opens any database file read-only and accepts it only when both tables have
 * exactly the columns listed in GroupDAO and TemplateDAO.
 */
package com.belrorio.appdrawerplus.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.appdrawerplus.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = DBHelper.class.getSimpleName();

    public static final String DATABASE_NAME = "app.drawer.plus";

    /**
     * onUpgrade changes no tables, so raising this version leaves an existing schema as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_GROUPS = "groups";
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_NAME = "name";
    public static final String COLUMN_GROUP_DESCRIPTION = "description";
    public static final String COLUMN_GROUP_COLOR = "color";
    public static final String COLUMN_GROUP_INDEX = "position";
    public static final String COLUMN_GROUP_ICON = "icon";

    public static final String TABLE_TEMPLATES = "templates";
    public static final String COLUMN_TEMPLATE_ID = "_id";
    public static final String COLUMN_TEMPLATE_PACKAGE_NAME = "package_name";
    public static final String COLUMN_TEMPLATE_STATUS = "status";
    public static final String COLUMN_TEMPLATE_INDEX = "position";
    public static final String COLUMN_TEMPLATE_NOTIFICATION = "notification";
    public static final String COLUMN_TEMPLATE_APP_NAME = "app_name";
    public static final String COLUMN_TEMPLATE_GROUP_ID = "group_id";

    private static final String SQL_CREATE_TABLE_GROUPS = "CREATE TABLE " + TABLE_GROUPS +
            "(" + COLUMN_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_GROUP_NAME + " TEXT NOT NULL, " +
            COLUMN_GROUP_DESCRIPTION + " TEXT NOT NULL, " +
            COLUMN_GROUP_COLOR + " TEXT NOT NULL, " +
            COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0, " +
            COLUMN_GROUP_ICON + " TEXT NOT NULL " +
            ");";

    private static final String SQL_CREATE_TABLE_TEMPLATES = "CREATE TABLE " + TABLE_TEMPLATES +
            "(" + COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_TEMPLATE_PACKAGE_NAME + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_STATUS + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_INDEX + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_NOTIFICATION + " INTEGER NOT NULL, " +
            COLUMN_TEMPLATE_APP_NAME + " TEXT NOT NULL, " +
            COLUMN_TEMPLATE_GROUP_ID + " INTEGER NOT NULL " +
            ");";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The name and version arguments are ignored; this always opens DATABASE_NAME at
     * DATABASE_VERSION.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE_GROUPS);
        database.execSQL(SQL_CREATE_TABLE_TEMPLATES);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Keeps SQLite in rollback-journal mode, so committed data lives in the main database file
        // rather than a separate -wal file.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG,
                "Upgrading the database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Returns true only when both tables exist and each one's columns match the expected list in
     * both directions; a missing file, table or column ends in false.
     */
    public static boolean checkDbIsValid(File file){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            List<Table> tables = new ArrayList<Table>();

            tables.add(new Table(TABLE_GROUPS, GroupDAO.mAllColumns));
            tables.add(new Table(TABLE_TEMPLATES, TemplateDAO.mAllColumns));

            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            for (Table table: tables){
                // Selects every row of the table with all columns; only the cursor's column names
                // are used.
                cursor = db.query(
                        true,
                        table.getName(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                String[] tableColumns = table.getColumns();
                for (String column: tableColumns){
                    // A missing expected column throws IllegalArgumentException, which the catch
                    // below turns into false.
                    cursor.getColumnIndexOrThrow(column);
                }

                String[] actualColumns =  cursor.getColumnNames();
                // Reverse check: an extra column also fails, so a templates table with one more
                // column than TemplateDAO.mAllColumns is rejected.
                for (String column: actualColumns){
                   if(!Arrays.asList(table.getColumns()).contains(column)){
                       return false;
                   }
                }

               // Closed per table before the next query reuses the variable.
               cursor.close();
            }

            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closed on every path, the early return and an exception included.
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            if (db != null)
                db.close();
        }
    }
}

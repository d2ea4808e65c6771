/*
 * Owns the SQLite file behind AppKeyValue: one lazily created helper opens app_key_value.db and,
 * when the file is first created, builds both tables and their unique indexes.
 */
package com.bririlia.daniubiji.KVS;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper mInstance;

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "app_key_value.db";

    public static final String COMMON_TABLE = "commons";
    public static final String USER_TABLE = "users";

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the helper on the first call and returns that same one afterwards, keeping the
     * context passed the first time.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + COMMON_TABLE + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key TEXT, " +
                "value TEXT" +
                ");"
        );
        // The user column has INTEGER affinity, so numeric strings from AppKeyValue are stored as
        // integers, and SQLite converts bound text the same way when comparing, so lookups still
        // match.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + USER_TABLE + " (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "user INTEGER, " +
                        "key TEXT NOT NULL, " +
                        "sub TEXT, " +
                        "value TEXT" +
                        ");"
        );
        // These unique indexes are what make AppKeyValue's REPLACE INTO overwrite an entry instead
        // of adding a second row.
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "
                + COMMON_TABLE + "_key_index ON " + COMMON_TABLE + "(key);");
        sqLiteDatabase.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "
                + USER_TABLE + "_key_index ON " + USER_TABLE + "(user, key, sub);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}

/*
 * Persists string settings in a local SQLite database reached through the shared DatabaseHelper:
 * the commons table maps a key to a value, and the users table maps a user, key and sub triple to
 * a value. Every static method opens the writable database, runs one parameterized statement, and
 * prints then swallows any SQLiteException, so a failed write is silent and a failed read looks
 * like a missing entry. Reads also open the writable database, which creates the file and tables
 * on first use.
 */
package com.bririlia.daniubiji.KVS;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;

public class AppKeyValue {
    public static void setCommon(Context context, String key, String value) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // REPLACE removes the row whose key collides in the unique index and inserts a fresh
            // one, so calling this twice for key a leaves a single row holding the second value,
            // under a new id.
            db.execSQL("REPLACE INTO " + DatabaseHelper.COMMON_TABLE + " (key, value) VALUES (?, ?)",
                    new String[] { key, value });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static String getCommon(Context context, String key) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        String value = null;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT value FROM " + DatabaseHelper.COMMON_TABLE + " WHERE key = ? LIMIT 1",
                    new String[] { key });
            // LIMIT 1 and the unique key give at most one row; value stays null when nothing
            // matches, when the stored value is null, or after a swallowed error, and callers
            // cannot tell these apart.
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
                cursor.moveToNext();
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void removeCommon(Context context, String key) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // Deleting a key that is absent changes nothing and raises no error.
            db.execSQL("DELETE FROM " + DatabaseHelper.COMMON_TABLE + " WHERE key = ?",
                    new String[] { key });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static void setUser(Context context, String user, String key, String sub, String value) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // Overwrites an existing row for the same user, key and sub, as setCommon does for a
            // key.
            db.execSQL("REPLACE INTO " + DatabaseHelper.USER_TABLE + " (user, key, sub, value) VALUES (?, ?, ?, ?)",
                    new String[] { user, key, sub, value });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static String getUser(Context context, String user, String key, String sub) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        String value = null;
        try {
            // A null or empty user returns null before the database is opened.
            if (user == null || user.isEmpty()) return null;
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT value FROM " + DatabaseHelper.USER_TABLE + " WHERE user = ? AND key = ? AND sub = ? LIMIT 1",
                    new String[] { user, key, sub });
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
                cursor.moveToNext();
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void removeUser(Context context, String user, String key, String sub) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            db.execSQL("DELETE FROM " + DatabaseHelper.USER_TABLE + " WHERE user = ? AND key = ? AND sub = ?",
                    new String[] { user, key, sub });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public static HashMap getUserHash(Context context, String user, String key) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        HashMap value = new HashMap();
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT sub, value FROM " + DatabaseHelper.USER_TABLE + " WHERE user = ? AND key = ?",
                    new String[] { user, key });
            // With rows (u, k, a, 1) and (u, k, b, 2) the loop yields the map {a=1, b=2}; no
            // matching rows gives an empty map, never null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    value.put(cursor.getString(cursor.getColumnIndex("sub")), cursor.getString(cursor.getColumnIndex("value")));
                    cursor.moveToNext();
                }
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (SQLiteException e) {
            // An error during the loop returns the entries read before it.
            e.printStackTrace();
        }
        return value;
    }
}

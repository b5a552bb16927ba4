/*
 * Keeps past search queries in a SQLite table named history, with a unique name and a millisecond
 * time for each row. add inserts with CONFLICT_REPLACE, so repeating a query replaces its row with
 * a fresh time and moves it to the top of getAll. Each method opens the database, runs its one
 * statement and closes the database again.
 */
package com.prirovio.alquran.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The search history: past queries, newest first, each once.
 */
public class QuerySearchHistory extends SQLiteOpenHelper {

    public QuerySearchHistory(Context context) {
        super(context, "searchhistory.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on name is what lets the replace conflict rule in add drop the
        // older copy of a repeated query.
        db.execSQL("CREATE TABLE history(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Rows of {"name": query}, newest first. */
    public ArrayList<HashMap<String, String>> getAll() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The _id breaks ties between rows saved in the same millisecond; a replaced row gets a
        // new, higher _id.
        try (Cursor c = db.rawQuery("SELECT name FROM history ORDER BY time DESC, _id DESC", null)) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                row.put("name", c.getString(0));
                list.add(row);
            }
        }
        db.close();
        return list;
    }

    public void add(String query) {
        ContentValues values = new ContentValues();
        values.put("name", query);
        values.put("time", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // On a name clash, SQLite deletes the old row and inserts this one, so the query keeps a
        // single row with the new time.
        db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void delete(String query) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the row whose name equals the query exactly.
        db.delete("history", "name=?", new String[]{query});
        db.close();
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("history", null, null);
        db.close();
    }
}

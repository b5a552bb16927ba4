/*
 * Keeps a local SQLite history of reading positions (sura, aya, timestamp) in the lastread table,
 * opened through DBLastRead. saveLastRead records a position and trims the table back to 100 rows.
 * getLastRead returns the newest row, and the two list methods return up to 100 rows as
 * LastReadItem objects in either time order. importLastRead replaces the whole table from a JSON
 * array in one transaction, using insertLastRead for each row. Each public method gets its own
 * database handle and closes it before returning.
 */
package com.prirovio.alquran.bookmarkoffline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryLastRead {

    private final DBLastRead dbLastRead;

    public QueryLastRead(Context context) {
        this.dbLastRead = new DBLastRead(context);
    }

    public void saveLastRead(int suraId, int ayaId, long endTimestamp) {
        // define SQLiteDatabase
        SQLiteDatabase db = dbLastRead.getWritableDatabase();
        // define sql
        String sqlQueryCheck = "SELECT COUNT(*) FROM lastread WHERE sura=" + suraId + " AND aya=" + ayaId + " AND date_timestamp=" + endTimestamp;
        // A row counts as a duplicate only when all three values match. Saving the same position
        // with the same timestamp twice adds one row, while the same sura and aya with a new
        // timestamp adds a new row.
        long count = DatabaseUtils.longForQuery(db, sqlQueryCheck, null);
        if (count <= 0) {
            // insert new last read
            ContentValues values = new ContentValues();
            values.put("sura", suraId);
            values.put("aya", ayaId);
            values.put("date_timestamp", String.valueOf(endTimestamp));
            db.insert("lastread", null, values);
            // keep at most 100 last read entries
            // check last read entry in db
            long entries = DatabaseUtils.queryNumEntries(db, "lastread");
            // The trim runs only after an insert and removes every row that shares the smallest
            // timestamp. At 101 rows with a single oldest entry, one row is removed and 100
            // remain.
            if (entries > 100) {
                // delete the old data, based on date_timestamp
                String deleteQuery = "DELETE FROM lastread WHERE date_timestamp = (SELECT MIN(date_timestamp) FROM lastread)";
                db.execSQL(deleteQuery);
            }
        }
        db.close();
    }

    /**
     * Inserts one row on a handle the caller owns, and never opens, closes or starts a transaction
     * on it. No duplicate check or trim is done; importLastRead calls it inside its own
     * transaction.
     */
    public void insertLastRead(SQLiteDatabase db, int suraId, int ayaId, String endTimestamp) {
        // insert new last read
        ContentValues values = new ContentValues();
        values.put("sura", suraId);
        values.put("aya", ayaId);
        values.put("date_timestamp", endTimestamp);
        db.insert("lastread", null, values);
    }

    /**
     * Returns three strings in the order sura, aya, timestamp for the newest row. If the table is
     * empty or SQLite throws, the defaults 1, 1 and 0 remain, so the list still has three entries.
     */
    public ArrayList getLastRead() {
        // query
        String sura = "1";
        String aya = "1";
        String timestamp = "0";
        try {
            // define SQLiteDatabase
            SQLiteDatabase db = dbLastRead.getWritableDatabase();
            // define sql
            String sqlQueryCheck = "SELECT * FROM lastread ORDER BY date_timestamp DESC LIMIT 1";
            Cursor c = db.rawQuery(sqlQueryCheck, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // if available, then update
                    sura = c.getString(c.getColumnIndex("sura"));
                    aya = c.getString(c.getColumnIndex("aya"));
                    timestamp = c.getString(c.getColumnIndex("date_timestamp"));
                }
                c.close();
            }
            db.close();
        } catch (SQLiteException s) {
            // keep the values read so far
        }
        // setup result array
        ArrayList dataArray = new ArrayList();
        dataArray.add(sura);
        dataArray.add(aya);
        dataArray.add(timestamp);
        return dataArray;
    }

    /**
     * Lists up to 100 rows newest first, and an empty table gives an empty list. Each row becomes
     * a LastReadItem of id, sura, aya and timestamp, with the timestamp read back as a long.
     */
    public ArrayList getLastReadsDescending() {
        // setup response array
        SQLiteDatabase db = dbLastRead.getReadableDatabase();
        ArrayList<LastReadItem> lastReadList = new ArrayList<>();
        // specific query with limit of 100 for all types
        String query = "SELECT * FROM lastread ORDER BY date_timestamp DESC LIMIT 100";
        Cursor c = db.rawQuery(query, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int itemId = c.getInt(c.getColumnIndex("_id"));
                    int sura = c.getInt(c.getColumnIndex("sura"));
                    int aya = c.getInt(c.getColumnIndex("aya"));
                    long timestamp = c.getLong(c.getColumnIndex("date_timestamp"));
                    // define result list
                    lastReadList.add(new LastReadItem(itemId, sura, aya, timestamp));
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        return lastReadList;
    }

    /**
     * Same as getLastReadsDescending but oldest first. AuthExport sends this order, and
     * importLastRead reinserts rows in the order it receives them.
     */
    public ArrayList getLastReadsAscending() {
        // setup response array
        SQLiteDatabase db = dbLastRead.getReadableDatabase();
        ArrayList<LastReadItem> lastReadList = new ArrayList<>();
        // specific query with limit of 100 for all types
        String query = "SELECT * FROM lastread ORDER BY date_timestamp ASC LIMIT 100";
        Cursor c = db.rawQuery(query, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int itemId = c.getInt(c.getColumnIndex("_id"));
                    int sura = c.getInt(c.getColumnIndex("sura"));
                    int aya = c.getInt(c.getColumnIndex("aya"));
                    long timestamp = c.getLong(c.getColumnIndex("date_timestamp"));
                    // define result list
                    lastReadList.add(new LastReadItem(itemId, sura, aya, timestamp));
                } while (c.moveToNext());
            }
            c.close();
        }
        db.close();
        return lastReadList;
    }

    /**
     * Returns "0" when every element was inserted, otherwise "14". Each element needs integer sura
     * and aya and a date_timestamp string. A single bad element throws, the transaction ends
     * unmarked, and the DELETE is rolled back, so the old history stays. An empty array commits an
     * empty table.
     */
    public String importLastRead(JSONArray json) {
        SQLiteDatabase db = null;
        try {
            db = dbLastRead.getWritableDatabase();
            db.beginTransaction();// start the transaction
            // delete first
            db.execSQL("DELETE FROM lastread");
            // then insert
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonObject = json.getJSONObject(i);
                // insert one by one
                insertLastRead(db, jsonObject.getInt("sura"), jsonObject.getInt("aya"), jsonObject.getString("date_timestamp"));
            }
            db.setTransactionSuccessful();// finish the transaction
            // The finally block still runs after this return, and it commits because the
            // transaction was marked successful first.
            return "0";
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                if (db.inTransaction()) db.endTransaction();
                db.close();
            }
        }
        return "14";
    }
}

/*
 * Opens lastread.db at version 1 and creates its single lastread table, holding a sura, an aya and
 * a date_timestamp text per row; onUpgrade is empty, so raising DATABASE_VERSION changes no
 * schema.
 */
package com.prirovio.alquran.bookmarkoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBLastRead extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    DBLastRead(Context context) {
        super(context, "lastread.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE lastread(_id INTEGER PRIMARY KEY AUTOINCREMENT,sura INTEGER,aya INTEGER,date_timestamp TEXT)";
        db.execSQL(query);
        query = "CREATE INDEX index_lastread ON lastread (_id)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

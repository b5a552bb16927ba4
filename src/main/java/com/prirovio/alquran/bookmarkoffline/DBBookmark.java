/*
 * Defines the SQLite schema of the local bookmark store in bookmark.db: a folder table and an item
 * table whose rows point to a folder by folder_id, with both tables carrying id_online and a
 * deleted flag. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored
 * version is below DATABASE_VERSION.
 */
package com.prirovio.alquran.bookmarkoffline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBBookmark extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 2;

    DBBookmark(Context context) {
        super(context, "bookmark.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE folder(_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,sort INTEGER DEFAULT 0" +
                ",id_online INTEGER DEFAULT 0,deleted INTEGER DEFAULT 0)";
        db.execSQL(query);
        query = "CREATE TABLE item(_id INTEGER PRIMARY KEY AUTOINCREMENT,folder_id INTEGER,sura INTEGER,aya INTEGER" +
                ",timestamp TEXT,sort INTEGER DEFAULT 0,id_online INTEGER DEFAULT 0,folder_id_online INTEGER DEFAULT 0" +
                ",deleted INTEGER DEFAULT 0)";
        db.execSQL(query);
        query = "CREATE INDEX index_folder ON folder (_id)";
        db.execSQL(query);
        query = "CREATE INDEX index_item ON item (_id,folder_id)";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase runs the same five ALTERs, adding the columns that a fresh onCreate
        // already includes; a newly created database is stamped with version 2 and does not pass
        // through here.
        if (newVersion > oldVersion) {
            db.execSQL("ALTER TABLE folder ADD COLUMN id_online INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE folder ADD COLUMN deleted INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE item ADD COLUMN id_online INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE item ADD COLUMN folder_id_online INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE item ADD COLUMN deleted INTEGER DEFAULT 0;");
        }
    }
}

/*
 * Reads and writes the bookmark folders and items held in DBBookmark, with soft deletion: removing
 * a folder or item sets deleted=1, and the listing methods for display filter on deleted=0, while
 * listAllFoldersWithItems returns every row. Methods that take no database argument open a
 * connection from dbBookmark and close it on their normal path. upsertFolder and upsertItem
 * instead work on the caller's SQLiteDatabase, so importFromJson can run them inside one
 * transaction after wiping both tables. id_online and folder_id_online link local rows to remote
 * ids; clearOnlineIds and markFolderLocal reset those links to 0. Folder names are passed through
 * AndiUtil.normalizeSpaces and escaped with DatabaseUtils.sqlEscapeString before they are
 * compared.
 */
package com.prirovio.alquran.bookmarkoffline;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteAbortException;
import android.database.sqlite.SQLiteAccessPermException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import androidx.preference.PreferenceManager;

import com.prirovio.alquran.utils.AndiUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class QueryBookmark {

    /**
     * Source of every connection this class opens; upsertFolder and upsertItem are the methods
     * that never take one from it.
     */
    private final DBBookmark dbBookmark;
    /**
     * Default shared preferences; the int "bookmarkSort" is the only key read, and it chooses the
     * folder order in the two sorted listing methods.
     */
    private final SharedPreferences preferences;

    /* ------------------------------------------------------------------ */
    /*  Constructor                                                         */
    /* ------------------------------------------------------------------ */

    public QueryBookmark(Context context) {
        dbBookmark  = new DBBookmark(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /* ------------------------------------------------------------------ */
    /*  Helper internal                                                     */
    /* ------------------------------------------------------------------ */

    /**
     * Ambil semua item aktif (deleted = 0) dalam folder tertentu,
     * diurutkan dari yang terbaru ditambahkan.
     */
    private ArrayList listActiveItems(int folderId) {
        SQLiteDatabase db = dbBookmark.getReadableDatabase();
        // timestamp is a TEXT column, so ORDER BY compares strings; for digit strings of equal
        // length, such as the millisecond values addBookmarkIfMissing writes, that matches numeric
        // order.
        String query = "SELECT * FROM item WHERE folder_id=" + folderId
                + " AND deleted=0 ORDER BY timestamp DESC";
        ArrayList list   = new ArrayList();
        Cursor   cursor  = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int  id         = cursor.getInt(cursor.getColumnIndex("_id"));
                    int  sura       = cursor.getInt(cursor.getColumnIndex("sura"));
                    int  aya        = cursor.getInt(cursor.getColumnIndex("aya"));
                    // The stored text is read back as a number through getLong.
                    long timestamp  = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    int  idOnline   = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int  folderOnline = cursor.getInt(cursor.getColumnIndex("folder_id_online"));
                    int  deleted    = cursor.getInt(cursor.getColumnIndex("deleted"));

                    BookmarkItem item = new BookmarkItem(id, sura, aya, timestamp,
                            idOnline, folderOnline, deleted);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Ambil semua item (termasuk deleted = 1) dalam folder tertentu,
     * diurutkan dari yang terlama ditambahkan.
     */
    private ArrayList listAllItems(int folderId) {
        SQLiteDatabase db = dbBookmark.getReadableDatabase();
        // No deleted filter here, so listAllFoldersWithItems receives soft-deleted items as well,
        // each with its deleted flag set.
        String query = "SELECT * FROM item WHERE folder_id=" + folderId
                + " ORDER BY timestamp ASC";
        ArrayList list   = new ArrayList();
        Cursor   cursor  = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int  id         = cursor.getInt(cursor.getColumnIndex("_id"));
                    int  sura       = cursor.getInt(cursor.getColumnIndex("sura"));
                    int  aya        = cursor.getInt(cursor.getColumnIndex("aya"));
                    long timestamp  = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    int  idOnline   = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int  folderOnline = cursor.getInt(cursor.getColumnIndex("folder_id_online"));
                    int  deleted    = cursor.getInt(cursor.getColumnIndex("deleted"));

                    BookmarkItem item = new BookmarkItem(id, sura, aya, timestamp,
                            idOnline, folderOnline, deleted);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Cari _id folder terbaru berdasarkan nama dan status deleted (0 jika tidak ada).
     */
    private int findFolderId(SQLiteDatabase db, String escapedName, int deleted) {
        // escapedName must already be quoted by sqlEscapeString because it is pasted in as an SQL
        // literal. With several matches, ORDER BY _id DESC LIMIT 1 picks the most recently
        // inserted row; the 0 returned for no match is a value AUTOINCREMENT never assigns.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM folder WHERE name=" + escapedName
                        + " AND deleted=" + deleted + " ORDER BY _id DESC LIMIT 1", null);
        int result = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            cursor.close();
        }
        return result;
    }

    /* ------------------------------------------------------------------ */
    /*  CRUD folder                                                         */
    /* ------------------------------------------------------------------ */

    /** Tambah folder baru (atau kembalikan id-nya jika nama sudah ada) */
    public int addFolder(String title) {
        // Normalizing before both the duplicate check and the insert keeps the stored name in the
        // same form that folderExists and renameFolder compare against.
        title = AndiUtil.normalizeSpaces(title);
        String escapedTitle = DatabaseUtils.sqlEscapeString(title);

        SQLiteDatabase db = dbBookmark.getWritableDatabase();
        int id;

        // Only active folders count as duplicates, so a soft-deleted folder with the same name
        // does not block a new row, and the new folder gets its own _id.
        if (DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM folder WHERE name=" + escapedTitle + " AND deleted=0",
                null) == 0) {
            ContentValues values = new ContentValues();
            values.put("name",    title);
            values.put("sort",    0);
            values.put("deleted", 0);
            // insert returns the new rowid, or -1 if the insert fails, narrowed to int.
            id = (int) db.insert("folder", null, values);
        } else {
            // For an existing active folder, the highest matching _id is returned, so calling
            // addFolder("Favourites") twice yields the same id both times.
            id = findFolderId(db, escapedTitle, 0);
        }

        db.close();
        return id;
    }

    /**
     * Upsert folder dengan id_online tertentu.
     *
     * Cari berdasarkan id_online terlebih dulu, lalu berdasarkan nama + deleted.
     * Jika tidak ditemukan sama sekali, INSERT baru.
     *
     * @return _id lokal folder yang baru/terupdate
     */
    public int upsertFolder(SQLiteDatabase db, String name, int onlineId, int deleted) {
        // Uses the caller's db and never closes it, so it can run inside importFromJson's
        // transaction; the caller owns opening, committing and closing.
        name = AndiUtil.normalizeSpaces(name);
        String escapedName = DatabaseUtils.sqlEscapeString(name);

        // Lookup 1: berdasarkan id_online
        long count = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM folder WHERE id_online=" + onlineId, null);

        // A row already linked to this remote id takes precedence over a name match: every row
        // with that id_online is overwritten with the new name, sort 0 and deleted flag, and the
        // _id the cursor lists first is returned.
        if (count != 0) {
            // Update record lokal ini
            ContentValues values = new ContentValues();
            values.put("name",      name);
            values.put("sort",      0);
            values.put("id_online", onlineId);
            values.put("deleted",   deleted);
            db.update("folder", values, "id_online=" + onlineId, null);

            Cursor cursor = db.rawQuery("SELECT * FROM folder WHERE id_online=" + onlineId, null);
            cursor.moveToFirst();
            int localId = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();
            return localId;

        } else {
            // Lookup 2: berdasarkan nama dan status deleted
            long countByName = DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM folder WHERE name=" + escapedName
                            + " AND deleted=" + deleted, null);

            if (countByName == 0) {
                // Tidak ada sama sekali → INSERT baru
                ContentValues values = new ContentValues();
                values.put("name",      name);
                values.put("sort",      0);
                values.put("id_online", onlineId);
                values.put("deleted",   deleted);
                return (int) db.insert("folder", null, values);

            } else {
                // Ada record dengan nama sama → assign id_online ke record tersebut
                int localId = findFolderId(db, escapedName, deleted);
                ContentValues values = new ContentValues();
                values.put("id_online", onlineId);
                values.put("deleted",   deleted);
                // Only id_online and deleted change; the row's name already equals the normalized
                // name, and sort is kept.
                db.update("folder", values, "_id=" + localId, null);
                return localId;
            }
        }
    }

    /**
     * Tambah bookmark jika belum ada.
     *
     * @return true jika sudah ada (tidak ditambah ulang), false jika berhasil ditambah
     */
    public boolean addBookmarkIfMissing(int folderId, int sura, int aya) {
        SQLiteDatabase db = dbBookmark.getWritableDatabase();
        boolean bookmarkExists;

        // Soft-deleted matches are ignored, so re-adding a removed verse inserts a fresh row.
        // Example: folder 3, sura 2, aya 255 with only a deleted=1 row gives count 0, so a row is
        // inserted and false is returned.
        if (DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM item WHERE folder_id=" + folderId
                        + " AND sura=" + sura + " AND aya=" + aya + " AND deleted=0",
                null) <= 0) {
            bookmarkExists = false;
            ContentValues values = new ContentValues();
            values.put("folder_id",        folderId);
            values.put("sura",             sura);
            values.put("aya",              aya);
            // Stored as the decimal text of the current epoch milliseconds; listActiveItems sorts
            // on it and reads it back with getLong.
            values.put("timestamp",        String.valueOf(System.currentTimeMillis()));
            values.put("sort",             0);
            // New local bookmarks start with both online ids at 0, the same value that
            // clearOnlineIds and markFolderLocal write when they unlink rows.
            values.put("id_online",        0);
            values.put("folder_id_online", 0);
            values.put("deleted",          0);
            db.insert("item", null, values);
        } else {
            bookmarkExists = true;
        }

        db.close();
        return bookmarkExists;
    }

    /**
     * Upsert item dengan id_online tertentu.
     */
    public void upsertItem(SQLiteDatabase db, int localFolderId,
                           int sura, int aya, String timestamp,
                           int onlineId, int folderOnlineId, int deleted) {

        // Cek berdasarkan sura, aya, id_online dan folder_id_online
        long count = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM item WHERE sura=" + sura + " AND aya=" + aya
                        + " AND id_online=" + onlineId
                        + " AND folder_id_online=" + folderOnlineId, null);

        // The match ignores the local folder, and the update targets every row with this
        // id_online, setting its links and deleted flag while leaving folder_id and timestamp as
        // they were. Like upsertFolder, this method uses and leaves open the caller's db.
        if (count != 0) {
            // Sudah ada → update status deleted + id_online
            ContentValues values = new ContentValues();
            values.put("id_online",        onlineId);
            values.put("folder_id_online", folderOnlineId);
            values.put("deleted",          deleted);
            db.update("item", values, "id_online=" + onlineId, null);
            return;
        }

        // Cek apakah ada item identik di folder lokal ini
        long countSame = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM item WHERE folder_id=" + localFolderId
                        + " AND sura=" + sura + " AND aya=" + aya
                        + " AND id_online=" + onlineId
                        + " AND folder_id_online=" + folderOnlineId
                        + " AND deleted=" + deleted, null);

        if (countSame == 0) {
            // Benar-benar baru → insert
            ContentValues values = new ContentValues();
            // folder_id ties the row to the local _id that upsertFolder returned, and the incoming
            // timestamp string is stored exactly as it was received.
            values.put("folder_id",        localFolderId);
            values.put("sura",             sura);
            values.put("aya",              aya);
            values.put("timestamp",        timestamp);
            values.put("sort",             0);
            values.put("id_online",        onlineId);
            values.put("folder_id_online", folderOnlineId);
            values.put("deleted",          deleted);
            db.insert("item", null, values);
        }
        // else: item identik sudah ada → skip
    }

    public boolean folderExists(String title) {
        // The name is normalized and escaped as addFolder does it, and only active folders count,
        // which is the same test addFolder uses to choose between insert and reuse.
        title = DatabaseUtils.sqlEscapeString(AndiUtil.normalizeSpaces(title));
        SQLiteDatabase db = dbBookmark.getReadableDatabase();

        boolean exists = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM folder WHERE name=" + title + " AND deleted = 0",
                null) > 0;

        db.close();
        return exists;
    }

    /* ------------------------------------------------------------------ */
    /*  Hapus (soft-delete)                                                 */
    /* ------------------------------------------------------------------ */

    /**
     * Soft-delete folder dan semua item di dalamnya (deleted = 1).
     */
    public void deleteFolder(int folderId) {
        // Rows stay in both tables with deleted=1, so listAllFoldersWithItems still returns them
        // until clearOnlineIds removes them for good.
        SQLiteDatabase db = dbBookmark.getWritableDatabase();

        // Soft-delete folder
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        db.update("folder", values, "_id=" + folderId, null);

        // Soft-delete semua item di dalam folder
        ContentValues itemValues = new ContentValues();
        itemValues.put("deleted", 1);
        // Every item of the folder is flagged, including ones already deleted; an unknown folderId
        // updates no rows in either table.
        db.update("item", itemValues, "folder_id=" + folderId, null);

        db.close();
    }

    /**
     * Soft-delete satu item bookmark (deleted = 1).
     * Jika folder tidak memiliki item aktif tersisa, folder juga di-soft-delete.
     *
     * @return true jika folder juga dihapus (tidak ada lagi item aktif di dalamnya)
     */
    public boolean deleteItem(int folderId, int itemId) {
        SQLiteDatabase db = dbBookmark.getWritableDatabase();

        // Soft-delete item tersebut
        ContentValues itemValues = new ContentValues();
        itemValues.put("deleted", 1);
        // The item is matched by _id only, and folderId is used just for the remaining-count
        // check, so it must be the item's own folder for the returned flag to mean anything.
        db.update("item", itemValues, "_id=" + itemId, null);

        // Cek apakah masih ada item aktif di dalam folder
        long remainingCount = DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM item WHERE folder_id = " + folderId + " AND deleted = 0", null);

        // Example: a folder holds active items 10 and 11. deleteItem(f, 10) leaves 1 active, keeps
        // the folder and returns false; deleteItem(f, 11) then leaves 0, flags the folder and
        // returns true.
        if (remainingCount > 0) {
            db.close();
            return false; // folder tetap ada
        }

        // Tidak ada item aktif lagi → soft-delete folder juga
        ContentValues folderValues = new ContentValues();
        folderValues.put("deleted", 1);
        db.update("folder", folderValues, "_id=" + folderId, null);

        db.close();
        return true;
    }

    /* ------------------------------------------------------------------ */
    /*  Query daftar                                                        */
    /* ------------------------------------------------------------------ */

    /** Ambil semua folder aktif beserta itemnya (hanya item deleted = 0) */
    public ArrayList listFoldersWithItems() {
        // bookmarkSort maps 1 to oldest _id first, 2 to name A to Z and 3 to name Z to A; 0 or any
        // other value gives newest _id first. Only these four fixed clauses can reach the SQL
        // string.
        int sortOrder = preferences.getInt("bookmarkSort", 0);
        String orderBy;

        if (sortOrder == 1)      orderBy = "_id ASC";
        else if (sortOrder == 2) orderBy = "name ASC";
        else if (sortOrder == 3) orderBy = "name DESC";
        else                     orderBy = "_id DESC";

        SQLiteDatabase db = dbBookmark.getReadableDatabase();
        String query = "SELECT * FROM folder WHERE deleted = 0 ORDER BY " + orderBy;
        ArrayList list  = new ArrayList();
        Cursor    cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int    folderId    = cursor.getInt(cursor.getColumnIndex("_id"));
                    String folderName  = cursor.getString(cursor.getColumnIndex("name"));
                    int    folderOnline = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int    folderDel   = cursor.getInt(cursor.getColumnIndex("deleted"));

                    // Each folder costs one more query through listActiveItems, and a folder with
                    // no active items still appears with an empty list.
                    ArrayList items = listActiveItems(folderId);

                    BookmarkFolder folder = new BookmarkFolder(folderId, folderName, items,
                            folderOnline, folderDel);
                    list.add(folder);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * Ambil semua folder (termasuk yang sudah di-soft-delete) beserta semua itemnya.
     */
    public ArrayList listAllFoldersWithItems() {
        SQLiteDatabase db = dbBookmark.getReadableDatabase();
        // No deleted filter and no sort preference: every folder is returned oldest _id first,
        // each with all of its items from listAllItems, so deleted flags at both levels reach the
        // caller.
        String query = "SELECT * FROM folder ORDER BY _id ASC";
        ArrayList list  = new ArrayList();
        Cursor    cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int    folderId     = cursor.getInt(cursor.getColumnIndex("_id"));
                    String folderName   = cursor.getString(cursor.getColumnIndex("name"));
                    int    folderOnline = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int    folderDel    = cursor.getInt(cursor.getColumnIndex("deleted"));

                    ArrayList items = listAllItems(folderId);

                    BookmarkFolder folder = new BookmarkFolder(folderId, folderName, items,
                            folderOnline, folderDel);
                    list.add(folder);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /** Ambil semua folder aktif tanpa mengikutkan itemnya */
    public ArrayList listSortedFolders() {
        // Uses the same ordering rules as listFoldersWithItems, but it builds folders with the
        // four-argument BookmarkFolder constructor and runs no item query.
        int sortOrder = preferences.getInt("bookmarkSort", 0);
        String orderBy;

        if (sortOrder == 1)      orderBy = "_id ASC";
        else if (sortOrder == 2) orderBy = "name ASC";
        else if (sortOrder == 3) orderBy = "name DESC";
        else                     orderBy = "_id DESC";

        SQLiteDatabase db = dbBookmark.getReadableDatabase();
        String query = "SELECT * FROM folder WHERE deleted=0 ORDER BY " + orderBy;
        ArrayList list  = new ArrayList();
        Cursor    cursor = db.rawQuery(query, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int    id       = cursor.getInt(cursor.getColumnIndex("_id"));
                    String name     = cursor.getString(cursor.getColumnIndex("name"));
                    int    idOnline = cursor.getInt(cursor.getColumnIndex("id_online"));
                    int    deleted  = cursor.getInt(cursor.getColumnIndex("deleted"));

                    BookmarkFolder folder = new BookmarkFolder(id, name, idOnline, deleted);
                    list.add(folder);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        db.close();
        return list;
    }

    /* ------------------------------------------------------------------ */
    /*  Import dari JSON                                                    */
    /* ------------------------------------------------------------------ */

    /**
     * Ganti isi folder+item di SQLite lokal dengan data dari JSON.
     *
     * @return "0" jika berhasil, "14" jika gagal
     */
    public String importFromJson(JSONArray folders) {
        // db starts as null so that the finally block can tell whether getWritableDatabase failed
        // before any connection was opened.
        SQLiteDatabase db = null;
        try {
            db = dbBookmark.getWritableDatabase();
            db.beginTransaction();

            // Bersihkan data lama
            db.execSQL("DELETE FROM folder");
            db.execSQL("DELETE FROM item");

            for (int i = 0; i < folders.length(); i++) {
                JSONObject folder = folders.getJSONObject(i);
                // id, name and deleted are read for every folder object, and "item" only for
                // folders that pass the checks below; a missing key throws JSONException, which
                // rolls back the whole import and returns "14".
                int    idOnline = folder.getInt("id");
                String name     = folder.getString("name");
                int    deleted  = folder.getInt("deleted");

                // A folder with an empty name is skipped together with all of its items.
                if (name.isEmpty()) continue;

                int localFolderId = upsertFolder(db, name, idOnline, deleted);

                if (localFolderId == 0) continue;

                // Proses item di dalam folder ini
                JSONArray itemsJson = folder.getJSONArray("item");
                for (int j = 0; j < itemsJson.length(); j++) {
                    JSONObject itemJson  = itemsJson.getJSONObject(j);
                    int     onlineId       = itemJson.getInt("id");
                    int     folderOnlineId = itemJson.getInt("folder_id");
                    int     sura           = itemJson.getInt("sura");
                    int     aya            = itemJson.getInt("aya");
                    int     itemDeleted    = itemJson.getInt("deleted");

                    // Items with sura or aya 0 are skipped before date_timestamp is read, so such
                    // entries need no timestamp key; id, folder_id, sura, aya and deleted must
                    // still be present.
                    if (sura == 0 || aya == 0) continue;

                    String  timestamp      = itemJson.getString("date_timestamp");

                    upsertItem(db, localFolderId, sura, aya, timestamp,
                            onlineId, folderOnlineId, itemDeleted);
                }
            }

            // The deletes and the inserts commit together. An exception inside the loop means
            // this point is never reached, and the old folders and items stay.
            db.setTransactionSuccessful();
            // Returning here still runs finally, where endTransaction commits because the
            // transaction was marked successful.
            return "0";

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // Without setTransactionSuccessful, endTransaction rolls back the deletes and
                // inserts; inTransaction is false only if beginTransaction itself failed.
                if (db.inTransaction()) db.endTransaction();
                db.close();
            }
        }
        // Reached only through a catch block, after the rollback in finally; "14" is the single
        // failure value, and the exception is only printed.
        return "14";
    }

    /* ------------------------------------------------------------------ */
    /*  Operasi lainnya                                                     */
    /* ------------------------------------------------------------------ */

    /** Ganti nama folder, kecuali nama baru sudah dipakai folder aktif lain */
    public void renameFolder(String oldName, String newName) {
        // Only the new name is normalized; oldName is matched exactly as given, against every row
        // with that name, soft-deleted ones included.
        newName = AndiUtil.normalizeSpaces(newName);
        String escapedOldName = DatabaseUtils.sqlEscapeString(oldName);
        String escapedNewName = DatabaseUtils.sqlEscapeString(newName);

        SQLiteDatabase db = dbBookmark.getWritableDatabase();

        // If an active folder already uses the new name, nothing changes and nothing signals it,
        // so a caller that needs feedback can call folderExists first.
        if (DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM folder WHERE name=" + escapedNewName + " AND deleted = 0",
                null) <= 0) {
            ContentValues values = new ContentValues();
            values.put("name", newName);
            db.update("folder", values, "name = " + escapedOldName, null);
        }

        db.close();
    }

    /** Lepas id_online folder (jadi 0), ganti namanya, dan lepas folder_id_online item-nya */
    public void markFolderLocal(int onlineId, String name) {
        // The folder keeps its _id, so the items' folder_id links stay intact and only the remote
        // links are cleared. Rows are matched by id_online alone, so every folder holding onlineId
        // gets the new name.
        name = AndiUtil.normalizeSpaces(name);
        SQLiteDatabase db = dbBookmark.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id_online", 0);
        values.put("name",      name);
        db.update("folder", values, "id_online = " + onlineId, null);

        ContentValues itemValues = new ContentValues();
        itemValues.put("folder_id_online", 0);
        db.update("item", itemValues, "folder_id_online = " + onlineId, null);

        db.close();
    }

    /** Normalisasi spasi semua nama folder di DB lokal */
    public void normalizeFolderNames() {
        // Every row, active or deleted, is rewritten with its normalized name even when unchanged;
        // any exception is printed and swallowed, so the caller cannot tell whether all rows were
        // processed.
        try {
            SQLiteDatabase db = dbBookmark.getReadableDatabase();
            String query = "SELECT * FROM folder ORDER BY name ASC";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int    id   = cursor.getInt(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        name = AndiUtil.normalizeSpaces(name);

                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        db.update("folder", values, "_id = " + id, null);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            db.close();

        } catch (SQLiteAbortException e) {
            e.printStackTrace();
        } catch (SQLiteAccessPermException e) {
            e.printStackTrace();
        } catch (SQLiteDatabaseCorruptException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset semua id_online ke 0.
     * Item/folder yang soft-deleted dihapus permanen dari DB lokal.
     */
    public void clearOnlineIds() {
        // Folders and items are handled independently, each by its own deleted flag. Example:
        // folder 4 active, item 9 deleted and item 10 active: folder 4 stays with id_online 0,
        // item 9 is removed, and item 10 stays with both online ids at 0.
        SQLiteDatabase db = dbBookmark.getWritableDatabase();

        Cursor folderCursor = db.rawQuery("SELECT * FROM folder", null);
        if (folderCursor != null) {
            if (folderCursor.moveToFirst()) {
                do {
                    int id      = folderCursor.getInt(folderCursor.getColumnIndex("_id"));
                    int deleted = folderCursor.getInt(folderCursor.getColumnIndex("deleted"));

                    if (deleted == 0) {
                        ContentValues values = new ContentValues();
                        values.put("id_online", 0);
                        db.update("folder", values, "_id = " + id, null);
                    } else {
                        db.delete("folder", "_id=" + id, null);
                    }
                } while (folderCursor.moveToNext());
            }
            folderCursor.close();
        }

        Cursor itemCursor = db.rawQuery("SELECT * FROM item", null);
        if (itemCursor != null) {
            if (itemCursor.moveToFirst()) {
                do {
                    int id      = itemCursor.getInt(itemCursor.getColumnIndex("_id"));
                    int deleted = itemCursor.getInt(itemCursor.getColumnIndex("deleted"));

                    if (deleted == 0) {
                        ContentValues values = new ContentValues();
                        values.put("id_online",        0);
                        values.put("folder_id_online", 0);
                        db.update("item", values, "_id = " + id, null);
                    } else {
                        db.delete("item", "_id=" + id, null);
                    }
                } while (itemCursor.moveToNext());
            }
            itemCursor.close();
        }

        db.close();
    }
}

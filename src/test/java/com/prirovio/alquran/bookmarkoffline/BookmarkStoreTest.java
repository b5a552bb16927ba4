/*
 * Exercises QueryBookmark and QueryLastRead against the app's local databases. It covers creating,
 * renaming and soft-deleting folders and items, and the four folder orders chosen by the
 * bookmarkSort preference. It also covers imports of server-shaped JSON, which replace the local
 * rows or, given a malformed entry, leave them as they were. names turns a folder list into its
 * names so orders can be compared as strings.
 */
package com.prirovio.alquran.bookmarkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static List<String> names(List<?> folders) {
        List<String> out = new ArrayList<>();
        for (Object f : folders) out.add(((BookmarkFolder) f).getName());
        return out;
    }

    @Test
    public void folderAndItemLifecycle() {
        QueryBookmark q = new QueryBookmark(context);
        // addFolder normalises whitespace, storing "  Morning   prayers " as "Morning prayers".
        // Adding that name again returns the same id rather than a second folder.
        int folder = q.addFolder("  Morning   prayers ");
        assertTrue(q.folderExists("Morning prayers"));
        assertEquals(folder, q.addFolder("Morning prayers"));
        // addBookmarkIfMissing returns false when it adds the bookmark and true when the bookmark
        // was already there.
        assertFalse(q.addBookmarkIfMissing(folder, 2, 255));
        assertTrue(q.addBookmarkIfMissing(folder, 2, 255));
        q.renameFolder("Morning prayers", "Daily");
        BookmarkFolder daily = (BookmarkFolder) q.listFoldersWithItems().get(0);
        assertEquals("Daily", daily.getName());
        BookmarkItem item = daily.getItem(0);
        assertEquals(2, (int) item.getSura());
        assertEquals(255, (int) item.getAya());

        // Once its only item is deleted, the folder no longer appears in listFoldersWithItems.
        // listAllFoldersWithItems still returns it, and its Gson JSON carries "deleted":1.
        q.deleteItem(folder, item.getID());
        assertTrue(q.listFoldersWithItems().isEmpty());
        // soft-deleted: still exported with the deleted flag
        List<?> all = q.listAllFoldersWithItems();
        assertEquals(1, all.size());
        assertTrue(new com.google.gson.Gson().toJson(all).contains("\"deleted\":1"));
    }

    @Test
    public void foldersInEachSortOrder() {
        QueryBookmark q = new QueryBookmark(context);
        q.addFolder("Beta");
        q.addFolder("Alpha");
        q.addFolder("Gamma");
        int[] orders = {0, 1, 2, 3};
        // The folders were added as Beta, Alpha, Gamma. Order 0 lists newest first, 1 lists in
        // insertion order, and 2 and 3 sort by name ascending and descending.
        String[] expected = {"[Gamma, Alpha, Beta]", "[Beta, Alpha, Gamma]", "[Alpha, Beta, Gamma]", "[Gamma, Beta, Alpha]"};
        for (int i = 0; i < orders.length; i++) {
            // commit writes the preference synchronously, so the next query reads the new order.
            // Both a reused and a new QueryBookmark must follow it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("bookmarkSort", orders[i]).commit();
            assertEquals(expected[i], names(q.listSortedFolders()).toString());
            assertEquals(expected[i], names(new QueryBookmark(context).listFoldersWithItems()).toString());
        }
    }

    @Test
    public void importReplacesTheLocalRows() throws Exception {
        QueryBookmark q = new QueryBookmark(context);
        q.addBookmarkIfMissing(q.addFolder("Local"), 1, 1);
        String server = "[{\"id\":7,\"name\":\"Synced\",\"deleted\":0,\"item\":["
                + "{\"id\":70,\"folder_id\":7,\"sura\":36,\"aya\":1,\"deleted\":0,\"date_timestamp\":\"1700000000000\"},"
                + "{\"id\":71,\"folder_id\":7,\"sura\":0,\"aya\":1,\"deleted\":0,\"date_timestamp\":\"1700000000001\"}]},"
                + "{\"id\":8,\"name\":\"Gone\",\"deleted\":1,\"item\":[]}]";
        // The import returns "0" and replaces the local "Local" folder. Folder 8 is flagged
        // deleted and is not listed. Item 71, with sura 0, is dropped, which leaves one item. The
        // rows keep the server ids 7 and 70.
        assertEquals("0", q.importFromJson(new JSONArray(server)));
        List<?> folders = q.listFoldersWithItems();
        assertEquals("[Synced]", names(folders).toString());
        BookmarkFolder synced = (BookmarkFolder) folders.get(0);
        assertEquals(7, synced.getIDOnline());
        assertEquals(1, synced.getItemCount());
        assertEquals(70, synced.getItem(0).getIDOnline());
        assertEquals(7, synced.getItem(0).getFolderIDOnline());
        // an entry without its deleted flag fails the import, and the rows stay as they were
        assertEquals("14", q.importFromJson(new JSONArray("[{\"id\":9,\"name\":\"Broken\",\"item\":[]}]")));
        assertEquals("[Synced]", names(q.listFoldersWithItems()).toString());
    }

    @Test
    public void lastReadsKeepTheNewestHundred() throws Exception {
        QueryLastRead q = new QueryLastRead(context);
        long t = 1700000000000L;
        // Suras cycle as 1 + i % 114, so the last save, i = 105, is sura 106 at t + 105.
        // getLastRead returns strings, with the sura at index 0 and the timestamp at index 2.
        for (int i = 1; i <= 105; i++) q.saveLastRead(1 + i % 114, 1, t + i);
        ArrayList<?> newest = q.getLastRead();
        assertEquals("" + (1 + 105 % 114), newest.get(0));
        assertEquals("" + (t + 105), newest.get(2));
        ArrayList<?> all = q.getLastReadsDescending();
        // Only 100 entries are kept. Of the 105 saves, i = 6 to 105 remain, so the oldest
        // timestamp left is t + 6.
        assertEquals(100, all.size());
        assertEquals(t + 6, ((LastReadItem) all.get(99)).getTimestamp());
        // server-shaped import replaces them
        assertEquals("0", q.importLastRead(new JSONArray("[{\"sura\":18,\"aya\":10,\"date_timestamp\":\"1800000000000\"}]")));
        assertEquals(1, q.getLastReadsAscending().size());
        assertEquals("18", q.getLastRead().get(0));
        // an entry without its aya fails the import, and the history stays as it was
        assertEquals("14", q.importLastRead(new JSONArray("[{\"sura\":2,\"date_timestamp\":\"1900000000000\"}]")));
        assertEquals("18", q.getLastRead().get(0));
    }
}

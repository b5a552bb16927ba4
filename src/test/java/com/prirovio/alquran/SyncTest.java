/*
 * Signs in from ActivityList's bookmark tab and checks that bookmarks, folder renames, deletions
 * and last-read positions reach BookmarkStore on StandInServer. It also checks that a wiped app
 * signed in to the same account imports them back. The server starts once for the class. Before
 * each test the app data is extracted, services are bound and any Firebase user is signed out.
 * After each test the stub.google.account property is cleared. signIn sets that property, opens
 * the bookmark tab, presses sign-in and confirms the dialog; with no property set,
 * noAccountMeansNoCredential expects no user. Server effects are checked with Host.waitFor polls.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.auth.FirebaseAuth;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.stub.BookmarkStore;
import com.prirovio.alquran.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.List;

/** Signing in from the bookmark tab and keeping the bookmarks in step with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void device() throws Exception {
        Host.extractData();
        Host.bindServices();
        // a device without the framework credential service: the manifest's provider answers
        ShadowServiceManager.setServiceAvailability("credential", false);
        // Signing out here means no user from an earlier test is still signed in when the test
        // starts.
        FirebaseAuth.getInstance().signOut();
    }

    @After
    public void noAccount() {
        System.clearProperty("stub.google.account");
        FirebaseAuth.getInstance().signOut();
    }

    static FragmentBookmark bookmarkTab(ActivityList list) {
        ((ViewPager2) list.findViewById(R.id.pagerList)).setCurrentItem(2, false);
        idle();
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentBookmark) return (FragmentBookmark) f;
        }
        throw new AssertionError("no bookmark tab");
    }

    static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static FragmentBookmark signIn(String account) {
        System.setProperty("stub.google.account", account);
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        FragmentBookmark tab = bookmarkTab(list);
        tab.requireView().findViewById(R.id.authButtonSignIn).performClick();
        idle();
        clickPositive();
        return tab;
    }

    private String uid() {
        // getCurrentUser is null when signed out, so uid is only called after a wait for the user.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private BookmarkFolder localFolder() {
        return (BookmarkFolder) new QueryBookmark(context).listFoldersWithItems().get(0);
    }

    @Test
    public void signInSyncsRenamesDeletesAndASecondDeviceImports() throws Exception {
        QueryBookmark bookmarks = new QueryBookmark(context);
        bookmarks.addBookmarkIfMissing(bookmarks.addFolder("Daily"), 2, 255);
        new QueryLastRead(context).saveLastRead(18, 10, 1700000000000L);

        FragmentBookmark tab = signIn("reader@app.example");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        // A non-zero online id marks the folder as uploaded. describe then lists each server
        // folder as its name followed by its sura:aya items in brackets.
        Host.waitFor(() -> localFolder().getIDOnline() != 0);
        assertEquals(List.of("Daily[2:255]"), BookmarkStore.describe(uid()));
        assertEquals(1, BookmarkStore.lastReadCount(uid()));

        // rename the folder on the device
        ListView rows = tab.getListView();
        // Row 0 is the folder row; clicking it opens the rename dialog that holds the folder_name
        // field.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.folder_name);
        name.setText("Evening");
        clickPositive();
        Host.waitFor(() -> BookmarkStore.describe(uid()).equals(List.of("Evening[2:255]")));

        // delete its bookmark
        Host.waitFor(() -> localFolder().getName().equals("Evening") && localFolder().getItem(0).getIDOnline() != 0);
        // Row 1 is the first item under the folder row. A long click asks for confirmation, and
        // the positive button deletes the item, leaving the server folder empty.
        int itemRow = 1;
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(itemRow, null, rows), itemRow, itemRow);
        idle();
        clickPositive();
        Host.waitFor(() -> BookmarkStore.describe(uid()).equals(List.of("Evening[]")));

        // a second device: a fresh app state, the same account
        String account = uid();
        FirebaseAuth.getInstance().signOut();
        // Signing out and deleting both databases leaves no local rows. The last read saved before
        // the first sign-in must then come back from the server, with sura "18" at index 0.
        context.deleteDatabase("bookmark.db");
        context.deleteDatabase("lastread.db");
        signIn("reader@app.example");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals(account, uid());
        Host.waitFor(() -> new QueryLastRead(context).getLastReadsAscending().size() == 1);
        assertEquals("18", new QueryLastRead(context).getLastRead().get(0));
    }

    @Test
    public void aTabOpenedOfflineImportsOnRefreshOnceOnline() throws Exception {
        signIn("traveller@app.example");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        android.net.ConnectivityManager network = context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // The active network is null while ActivityList and its bookmark tab are built, and is
        // restored before the reload tap, so the tab first opens offline.
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(null);
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        bookmarkTab(list);
        org.robolectric.Shadows.shadowOf(network).setActiveNetworkInfo(online);
        // the tap starts an import: the sync icon turns until its result is handled
        list.buttonReloadImport.performClick();
        org.junit.Assert.assertNotNull(list.buttonReloadImport.getAnimation());
        Host.waitFor(() -> list.buttonReloadImport.getAnimation() == null);
    }

    @Test
    public void noAccountMeansNoCredential() throws Exception {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        FragmentBookmark tab = bookmarkTab(list);
        tab.requireView().findViewById(R.id.authButtonSignIn).performClick();
        idle();
        clickPositive();
        // Twenty rounds of a 50 ms sleep and an idle, about a second, give the sign-in attempt
        // time to end. The test then checks that no user exists and the sign-in button is still
        // visible.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, tab.requireView().findViewById(R.id.authButtonSignIn).getVisibility());
    }

    @Test
    public void logoutAndDeleteAccount() throws Exception {
        signIn("leaving@app.example");
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        String account = uid();
        Host.waitFor(() -> BookmarkStore.lastReadCount(account) >= 0 && BookmarkStore.describe(account) != null);

        // ActivityAccountDetail is built directly. A confirmed logout must sign the user out by
        // the time the dialog click returns, and must finish the screen.
        ActivityAccountDetail detail = Robolectric.buildActivity(ActivityAccountDetail.class).setup().get();
        detail.findViewById(R.id.btnLogout).performClick();
        idle();
        clickPositive();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(detail.isFinishing());

        // signed in again, the account is deleted on the server and the user with it
        new QueryBookmark(context).addBookmarkIfMissing(new QueryBookmark(context).addFolder("Keep"), 1, 1);
        signIn("leaving@app.example");
        Host.waitFor(() -> !BookmarkStore.describe(account).isEmpty());
        ActivityAccountDelete delete = Robolectric.buildActivity(ActivityAccountDelete.class).setup().get();
        delete.findViewById(R.id.btnDeleteAccount).performClick();
        idle();
        clickPositive();
        // After the confirmed deletion, the test waits for the sign-out, then checks that the
        // server holds no bookmarks and no last reads for the old uid.
        Host.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() == null);
        assertTrue(BookmarkStore.describe(account).isEmpty());
        assertEquals(0, BookmarkStore.lastReadCount(account));
    }
}

/*
 * Exercises the ways into the reader: privacy acceptance, the sura and juz tabs of ActivityList,
 * its go-to dialog and popup menu, and the last-read history. Each test extracts the data first,
 * and every navigation check goes through assertOpens, which compares the started intent's target
 * class with its PAGING, SURA and AYA extras.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirovio.alquran.bookmarkoffline.QueryLastRead;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.view.ViewGroup;

/** The privacy screen, the sura and juz tabs, the go-to dialog and the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Before
    public void data() throws Exception {
        // Extracted before each test, since the list screens read sura names and counts from the
        // loaded data.
        Host.extractData();
    }

    static void idle() {
        // Runs the main looper's pending tasks so posted dialog, pager and spinner work finishes
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertOpens(Intent intent, Class<?> screen, int paging, int sura, int aya) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Each extra defaults to -1, so a missing extra fails unless -1 is expected.
        assertEquals(paging, intent.getIntExtra("PAGING", -1));
        assertEquals(sura, intent.getIntExtra("SURA", -1));
        assertEquals(aya, intent.getIntExtra("AYA", -1));
    }

    @Test
    public void privacyScreenAcceptsAndOpensHome() {
        ActivityConfirm confirm = Robolectric.buildActivity(ActivityConfirm.class).setup().get();
        // The info text must mention the privacy policy and open ActivityInfoPrivacyPolicy; the
        // button then stores acceptPrivacy, starts Home and finishes.
        assertTrue(((TextView) confirm.findViewById(R.id.confirmInfo)).getText().toString().contains("privacy policy"));
        confirm.findViewById(R.id.confirmInfo).performClick();
        assertEquals(ActivityInfoPrivacyPolicy.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        confirm.findViewById(R.id.confirmButton).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(confirm).getBoolean("acceptPrivacy", false));
        assertEquals(ActivityHome.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirm.isFinishing());
    }

    static RecyclerView pageList(ActivityList list, int page, int id) {
        ViewPager2 pager = list.findViewById(R.id.pagerList);
        // Jumps without smooth scrolling and idles so the chosen page's fragment and its
        // RecyclerView exist before the lookup.
        pager.setCurrentItem(page, false);
        idle();
        RecyclerView rv = list.findViewById(id);
        // Gives the RecyclerView a 1080 by 1920 size and lays it out, because
        // findViewHolderForAdapterPosition only finds holders a layout pass has bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void suraAndJuzTabsOpenTheReader() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        RecyclerView suras = pageList(list, 0, R.id.recyclerSura);
        assertEquals(114, suras.getAdapter().getItemCount());
        // Position 17 is sura 18, Al-Kahf; laying out again after scrolling binds its holder, and
        // the click opens paging 1 at 18:1.
        suras.scrollToPosition(17);
        suras.layout(0, 0, 1080, 1920);
        View kahf = suras.findViewHolderForAdapterPosition(17).itemView;
        assertEquals("Al-Kahf", ((TextView) kahf.findViewById(R.id.sura_name)).getText().toString());
        kahf.performClick();
        assertOpens(shadowOf(list).getNextStartedActivity(), ActivityQuran.class, 1, 18, 1);

        RecyclerView juz = pageList(list, 1, R.id.recyclerJuz);
        assertEquals(30, juz.getAdapter().getItemCount());
        // Position 1 is juz 2, which opens paging 2 at 2:142, the start AppCoreTest asserts.
        juz.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertOpens(shadowOf(list).getNextStartedActivity(), ActivityQuran.class, 2, 2, 142);
    }

    @Test
    public void goToDialogKeepsTheAyaInTheSura() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        list.findViewById(R.id.buttonGoToSura).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppCompatSpinner spinner = dialog.findViewById(R.id.spinner_sura);
        // Position 35 selects sura 36; the test expects typing 84 to leave the aya field empty,
        // while 1 is kept and opens 36:1.
        spinner.setSelection(35);
        idle();
        EditText aya = dialog.findViewById(R.id.edit_aya);
        aya.setText("84");
        assertEquals("", aya.getText().toString());
        aya.setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertOpens(shadowOf(list).getNextStartedActivity(), ActivityQuran.class, 1, 36, 1);
    }

    @Test
    public void menuOpensItsScreens() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        // Each entry pairs a menu label with the screen it must start; the popup is reopened for
        // every entry and the child whose text matches is clicked.
        String[][] entries = {{"Search", ActivitySearch.class.getName()}, {"Settings", ActivitySetting.class.getName()},
                {"About", ActivityInfoApp.class.getName()}};
        for (String[] entry : entries) {
            list.findViewById(R.id.buttonMenu).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewGroup items = (ViewGroup) popup.getContentView();
            for (int i = 0; i < items.getChildCount(); i++) {
                if (((TextView) items.getChildAt(i)).getText().toString().equals(entry[0])) items.getChildAt(i).performClick();
            }
            assertEquals(entry[1], shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
        // last read: none yet, then the newest one
        new com.prirovio.alquran.bookmarkoffline.QueryLastRead(list).saveLastRead(2, 255, 1800000000000L);
        // The popup's second child is taken as the last-read entry; with one entry saved it opens
        // paging 1 at 2:255.
        list.findViewById(R.id.buttonMenu).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1).performClick();
        assertOpens(shadowOf(list).getNextStartedActivity(), ActivityQuran.class, 1, 2, 255);
    }

    @Test
    public void lastReadHistoryOpensTheReaderThere() {
        QueryLastRead history = new QueryLastRead(RuntimeEnvironment.getApplication());
        history.saveLastRead(2, 255, 1700000000000L);
        // Saved with the later time, 36:58 is listed first as "Ya-Sin : 58", so clicking position
        // 1 opens the older 2:255.
        history.saveLastRead(36, 58, 1700000100000L);
        ActivityLastReadHistory screen = Robolectric.buildActivity(ActivityLastReadHistory.class).setup().get();
        android.widget.ListView list = screen.findViewById(R.id.listLastRead);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Ya-Sin : 58"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertOpens(shadowOf(screen).getNextStartedActivity(), ActivityQuran.class, 1, 2, 255);
    }
}

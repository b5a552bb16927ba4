/*
 * Drives ActivitySearch under Robolectric through its search box, result list, sura shortcut,
 * scope radio buttons and history list, and calls the search engines on App.instance directly. The
 * private fields searchView, searchDone and progress are read by reflection, so renaming them in
 * ActivitySearch breaks these tests with NoSuchFieldException. submit blocks until a search has
 * finished, so its results are in place before any assertion. choose answers the latest list
 * dialog; clicking a result row or the sura message opens that dialog before a reader intent is
 * started.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.prirovio.alquran.items.SearchGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityController<ActivitySearch> controller;
    private ActivitySearch search;

    /**
     * Host.extractData runs before the activity is built; setup() then takes the activity through
     * create, start, resume and visible.
     */
    @Before
    public void open() throws Exception {
        Host.extractData();
        controller = Robolectric.buildActivity(ActivitySearch.class).setup();
        search = controller.get();
        idle();
    }

    private SearchView searchView() throws Exception {
        Field f = ActivitySearch.class.getDeclaredField("searchView");
        f.setAccessible(true);
        return (SearchView) f.get(search);
    }

    /**
     * setQuery with submit set to true fires the submit listener as the keyboard's search key
     * does. The poll then needs both searchDone set and the progress dialog no longer showing
     * before the results are read.
     */
    private void submit(String query) throws Exception {
        searchView().setQuery(query, true);
        Field done = ActivitySearch.class.getDeclaredField("searchDone");
        done.setAccessible(true);
        Field progress = ActivitySearch.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // the search has run and its result is shown (the progress dialog is gone)
        Host.waitFor(() -> {
            // The reflective reads throw a checked IllegalAccessException, which the lambda cannot
            // pass on, so it is rethrown as an AssertionError that fails the test.
            try {
                return done.getBoolean(search) && !((android.app.Dialog) progress.get(search)).isShowing();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        idle();
    }

    /**
     * The row view is built from the dialog's own adapter, and row is passed as both position and
     * id, so choose(0) picks the dialog's first option.
     */
    private void choose(int row) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    @Test
    public void aBengaliWordFindsItsAyasPerSura() throws Exception {
        String word = "প্রশংসা";
        submit(word);
        ExpandableListView results = search.findViewById(R.id.expandableSearch);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The expected count comes from the data rather than a fixed number. A sura counts as a
        // group when at least one of its ayas has getText(s, a, 2) containing the word. fatihah
        // keeps the hit count for sura 1, so for example 1 hit gives the label "1 ayas".
        int expectedGroups = 0;
        int fatihah = 0;
        for (int s = 1; s <= 114; s++) {
            int n = 0;
            for (int a = 1; a <= App.instance.metaData.getSura(s).ayaCount; a++) {
                if (App.instance.getText(s, a, 2).contains(word)) n++;
            }
            if (n > 0) expectedGroups++;
            if (s == 1) fatihah = n;
        }
        assertEquals(expectedGroups, results.getExpandableListAdapter().getGroupCount());
        SearchGroup first = (SearchGroup) results.getExpandableListAdapter().getGroup(0);
        assertEquals("Al-Fatihah", first.getTitle());
        assertEquals(fatihah + " ayas", first.getCount());
        // the first aya of the first group: sura or juz view, then the reader at 1:2
        View child = results.getExpandableListAdapter().getChildView(0, 0, false, null, results);
        results.performItemClick(child, 1, 0);
        idle();
        choose(0);
        Intent reader = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityQuran.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("PAGING", 0));
        assertEquals(1, reader.getIntExtra("SURA", 0));
        assertEquals(2, reader.getIntExtra("AYA", 0));
    }

    @Test
    public void aSearchSubmittedWhileAnotherRunsShowsOnlyItsOwnResults() throws Exception {
        // Records the group count of this query searched on its own, as the baseline for the
        // overlapping run below.
        submit("দয়ালু");
        ExpandableListView results = search.findViewById(R.id.expandableSearch);
        int alone = results.getExpandableListAdapter().getGroupCount();
        // Another query is submitted and, without waiting for it, the first query again; only the
        // last search submitted may fill the list.
        searchView().setQuery("প্রশংসা", true);
        submit("দয়ালু");
        Host.waitFor(() -> results.getExpandableListAdapter().getGroupCount() == alone);
        // Once the count matches, the sleep and idle give a late result from the overtaken search
        // time to arrive, so the final assertion catches it if it replaces the list.
        Thread.sleep(300);
        idle();
        assertEquals(alone, results.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aSuraNameOffersThatSuraAsTyped() throws Exception {
        submit("Al-Kahf");
        // what was typed stays in the field and the history; the exact name opens the sura
        assertEquals("Al-Kahf", searchView().getQuery().toString());
        // QuerySearchHistory.getAll lists the newest query first, as historyListsDeletesAndClears
        // shows, so get(0) is the query just submitted.
        assertEquals("Al-Kahf", new com.prirovio.alquran.data.QuerySearchHistory(search).getAll().get(0).get("name"));
        TextView message = search.findViewById(R.id.txtEmptyElement);
        assertEquals("Sura Al-Kahf: click here to open it", message.getText().toString());
        // The underline span marks the message as clickable. Clicking it opens the same choice
        // dialog as a result row, and the dialog's first option starts the reader at sura 18.
        assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), UnderlineSpan.class).length > 0);
        message.performClick();
        idle();
        choose(0);
        Intent reader = shadowOf(search).getNextStartedActivity();
        assertEquals(18, reader.getIntExtra("SURA", 0));
    }

    @Test
    public void theChosenScopeIsKept() {
        search.findViewById(R.id.radioScopeSecond).performClick();
        // The first activity is paused and stopped before the second is built, so the scope must
        // survive into a new instance rather than be read from the old views.
        controller.pause().stop();
        ActivitySearch again = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioScopeSecond)).isChecked());
    }

    @Test
    public void transliterationSpellingsAndWordOrder() {
        // "Ar-Raheem" and "rahim" are one spelling; the data writes "alrraheemi"
        assertEquals("alrahim", com.prirovio.alquran.utils.ReaderFix.fold("Ar-Raheem"));
        // Each search here passes the arguments 1, 1; with 1, 0 instead, the same word finds
        // nothing. get(1).getContent() is "3" for the second of the two hits.
        assertEquals(2, App.instance.primarySearch.search("rahim", 1, 1).size());
        assertEquals("3", App.instance.primarySearch.search("Ar-Raheem", 1, 1).get(1).getContent());
        // a phrase must stand as written; all-words search takes the words in any order
        assertEquals(0, App.instance.primarySearch.search("rahim rahman", 1, 1).size());
        assertEquals(2, App.instance.secondarySearch.search("rahim rahman", 1, 1).size());
        assertEquals(0, App.instance.primarySearch.search("rahim", 1, 0).size());
        assertEquals(2, App.instance.suraFinder.findSura("baqarah"));
        assertEquals(0, App.instance.suraFinder.findSura("rahim"));
    }

    @Test
    public void twoLettersSearchNothing() throws Exception {
        searchView().setQuery("ab", true);
        idle();
        // Two characters are below the minimum length. A toast shows the minimum-length message,
        // and the progress field stays null, so no search was started.
        assertEquals(search.getString(R.string.search_minimum_text), ShadowToast.getTextOfLatestToast());
        Field progress = ActivitySearch.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertNull(progress.get(search));
    }

    @Test
    public void historyListsDeletesAndClears() throws Exception {
        submit("প্রশংসা");
        submit("দয়ালু");
        // A freshly built activity reads the history from storage, so both submitted queries must
        // be listed, the newest at index 0.
        search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
        idle();
        ListView history = search.findViewById(R.id.listHistory);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("দয়ালু", ((java.util.Map<?, ?>) history.getAdapter().getItem(0)).get("name"));
        View row = history.getAdapter().getView(0, null, history);
        // A long click on a row asks for confirmation, and the positive button deletes that entry.
        // The list view is fetched again before its rows are counted.
        history.getOnItemLongClickListener().onItemLongClick(history, row, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        history = search.findViewById(R.id.listHistory);
        assertEquals(1, history.getAdapter().getCount());
        search.findViewById(R.id.buttonClearHistory).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing the history is checked by polling the stored entries rather than asserting
        // straight away.
        Host.waitFor(() -> new com.prirovio.alquran.data.QuerySearchHistory(search).getAll().isEmpty());
    }
}

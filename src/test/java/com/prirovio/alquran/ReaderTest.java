/*
 * Opens ActivityQuran with the PAGING, SURA and AYA extras and checks what its visible
 * FragmentAlQuran shows: rows, tajweed colour spans, page changes, last-read records, bookmarks,
 * sharing and auto scroll. start, open, page, rows and row are static helpers that PlaybackTest
 * uses too. start returns the ActivityController so a test can pause and restart the reader, and
 * page picks the visible fragment. rows lays the RecyclerView out so that row can fetch a bound
 * view holder by adapter position. Data is extracted and services bound before each test.
 */
package com.prirovio.alquran;

import static com.prirovio.alquran.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovio.alquran.arabic.TextViewArabic;
import com.prirovio.alquran.bookmarkoffline.BookmarkFolder;
import com.prirovio.alquran.bookmarkoffline.QueryBookmark;
import com.prirovio.alquran.bookmarkoffline.QueryLastRead;
import com.prirovio.alquran.customviews.MyViewPager;
import com.prirovio.alquran.data.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The reader opened as the list, search and bookmarks open it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void host() throws Exception {
        Host.extractData();
        Host.bindServices();
    }

    static ActivityController<ActivityQuran> start(int paging, int sura, int aya) {
        // In these tests PAGING 1 opens a single sura and PAGING 2 the juz view.
        Intent intent = new Intent().putExtra("PAGING", paging).putExtra("SURA", sura).putExtra("AYA", aya);
        // setup takes the activity through create, start and resume; the idle that follows lets
        // posted work finish before the caller reads views.
        ActivityController<ActivityQuran> reader = Robolectric.buildActivity(ActivityQuran.class, intent).setup();
        idle();
        return reader;
    }

    static ActivityQuran open(int paging, int sura, int aya) {
        return start(paging, sura, aya).get();
    }

    static FragmentAlQuran page(ActivityQuran reader) {
        MyViewPager pager = reader.findViewById(R.id.pagerQuran);
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            // The visible page is the fragment whose user-visible hint is true; the pager is read
            // only for the failure message.
            if (f instanceof FragmentAlQuran && f.getUserVisibleHint()) return (FragmentAlQuran) f;
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    /** The row views of the page's list, laid out. */
    static RecyclerView rows(FragmentAlQuran page) {
        RecyclerView rv = page.getView().findViewById(R.id.recyclerQuran);
        // Measuring and laying out at a fixed 1080×1920 makes the list bind view holders for the
        // positions that fit, even without a real window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static View row(FragmentAlQuran page, int position) {
        RecyclerView rv = rows(page);
        // A position off screen has no holder. Scrolling it to the top and laying out again binds
        // it, and if it is still missing the assertion names the position.
        if (rv.findViewHolderForAdapterPosition(position) == null) {
            page.layoutManager.scrollToPositionWithOffset(position, 0);
            rv = rows(page);
        }
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null; used for
     * dialog fields that have no known id.
     */
    static EditText firstEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void suraOneOpensWithItsAyas() {
        FragmentAlQuran page = page(open(1, 1, 1));
        // Eight items: the sura header at position 0 and seven ayas, so on a one-sura page
        // position n is aya n.
        assertEquals(8, rows(page).getAdapter().getItemCount());
        assertTrue(((TextView) row(page, 0).findViewById(R.id.suraHeaderTitle)).getText().toString().contains("Al-Fatihah"));
        View aya1 = row(page, 1);
        assertTrue(((TextViewArabic) aya1.findViewById(R.id.ayaArabic)).getText().toString().startsWith("بِسۡمِ"));
        assertEquals("Bismi Allahi alrrahmani alrraheemi", ((TextView) aya1.findViewById(R.id.ayaLatin)).getText().toString());
        assertTrue(((TextView) aya1.findViewById(R.id.ayaTranslation)).getText().toString().startsWith("শুরু"));
        assertEquals("7", ((TextView) row(page, 7).findViewById(R.id.ayaNumber)).getText().toString());
    }

    @Test
    public void juzThirtyOpensAtAnNaba() {
        ActivityQuran reader = open(2, 78, 1);
        FragmentAlQuran page = page(reader);
        MetaData.Mark mark = page.getCurrentMark();
        assertEquals(78, mark.sura);
        assertEquals(1, mark.aya);
        // the juz runs to the end of the Quran: 37 suras, each with its header
        int ayas = 0;
        // Each sura from 78 to 114 adds its aya count plus one header row.
        for (int s = 78; s <= 114; s++) ayas += App.instance.metaData.getSura(s).ayaCount + 1;
        assertEquals(ayas, rows(page).getAdapter().getItemCount());
    }

    @Test
    public void goToScrollsToTheAyaWithItsTajweedColours() {
        ActivityQuran reader = open(1, 2, 1);
        // the place of a recitation of another sura is stored; the row is the chosen aya's all the same
        reader.getSharedPreferences("murattal_audio_by_sample", android.content.Context.MODE_PRIVATE).edit()
                .putInt("uwnsl", 1).putInt("mskdj", 3).commit();
        reader.findViewById(R.id.buttonGoToSura).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((AppCompatSpinner) dialog.findViewById(R.id.spinner_sura)).setSelection(1);
        idle();
        ((EditText) dialog.findViewById(R.id.edit_aya)).setText("255");
        // The spinner's index 1 and aya 255 are confirmed with the positive button; the mark then
        // reads sura 2, so the spinner counts from 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        FragmentAlQuran page = page(reader);
        rows(page);
        MetaData.Mark mark = page.getCurrentMark();
        assertEquals(2, mark.sura);
        assertEquals(255, mark.aya);
        CharSequence arabic = ((TextViewArabic) row(page, 255).findViewById(R.id.ayaArabic)).getText();
        // Tajweed colouring appears as ForegroundColorSpans on the Arabic text.
        assertTrue(((Spanned) arabic).getSpans(0, arabic.length(), ForegroundColorSpan.class).length > 0);
    }

    @Test
    public void thePageBesideShowsTheTextLoadedAfterItWasBuilt() throws Exception {
        // Clearing quranText by reflection leaves the app without text, so the reader is built
        // before its text exists.
        ReflectionHelpers.setField(App.instance, "quranText", null);
        ActivityQuran reader;
        // Holding App.instance's monitor while the reader is built makes any code that
        // synchronizes on it wait until the build returns.
        synchronized (App.instance) {
            reader = open(2, 78, 1);
        }
        // Polls until hasText is true, then idles so the pages can react to the loaded text.
        Host.waitFor(App.instance::hasText);
        idle();
        MyViewPager pager = reader.findViewById(R.id.pagerQuran);
        // Pager items run in reverse text order, so one item forward from the juz at 78:1 is the
        // juz starting at 67:1.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idle();
        View aya1 = row(page(reader), 1);
        assertEquals("67:1", page(reader).getCurrentMark().sura + ":" + ((TextView) aya1.findViewById(R.id.ayaNumber)).getText());
        // A non-empty translation shows that the neighbouring page got the text loaded after it
        // was built.
        assertFalse(((TextView) aya1.findViewById(R.id.ayaTranslation)).getText().toString().isEmpty());
    }

    @Test
    public void swipingRecordsTheLastRead() {
        ActivityQuran reader = open(1, 18, 1);
        MyViewPager pager = reader.findViewById(R.id.pagerQuran);
        // With items in reverse order, the item before sura 18 holds sura 19, which becomes the
        // last read, at aya 1.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        idle();
        List<?> last = new QueryLastRead(reader).getLastRead();
        // getLastRead returns the sura and then the aya, both as strings.
        assertEquals("19", last.get(0));
        assertEquals("1", last.get(1));
    }

    @Test
    public void leavingTheReaderKeepsThePlaceOnScreen() {
        ActivityController<ActivityQuran> reader = start(1, 18, 10);
        // Pausing alone is enough for the reader to store 18:10, the place it opened at.
        reader.pause();
        List<?> last = new QueryLastRead(reader.get()).getLastRead();
        assertEquals("18", last.get(0));
        assertEquals("10", last.get(1));
    }

    @Test
    public void settingsChangedFromTheReaderShowOnReturn() {
        ActivityController<ActivityQuran> reader = start(1, 2, 10);
        FragmentAlQuran page = page(reader.get());
        Spanned before = (Spanned) ((TextViewArabic) row(page, 10).findViewById(R.id.ayaArabic)).getText();
        // Characters 74 to 80 of aya 2:10 carry a colour span before the settings change.
        assertTrue(before.getSpans(74, 80, ForegroundColorSpan.class).length > 0);
        // The reader is paused and stopped, not destroyed, so the restart below reuses the same
        // fragment and rows.
        reader.pause().stop();
        ActivitySetting settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        ((EditTextPreference) ((PreferenceFragmentCompat) SettingsTest.shown(settings)).findPreference("fontSizeArabic")).setText("40");
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("tjwIqlab", false).commit();
        // Restarting and resuming must apply both the new font size and tjwIqlab off to rows that
        // were already built.
        reader.restart().start().resume();
        idle();
        TextViewArabic arabic = row(page, 10).findViewById(R.id.ayaArabic);
        // 40 sp converted with scaledDensity, allowing half a pixel of difference.
        assertEquals(40 * settings.getResources().getDisplayMetrics().scaledDensity, arabic.getTextSize(), 0.5);
        // With tjwIqlab false the span over characters 74 to 80 is gone.
        assertEquals(0, ((Spanned) arabic.getText()).getSpans(74, 80, ForegroundColorSpan.class).length);
    }

    @Test
    public void anAyaGoesIntoANewBookmarkFolder() {
        ActivityQuran reader = open(1, 36, 1);
        FragmentAlQuran page = page(reader);
        // On this one-sura page, row 58 is aya 58 of sura 36.
        row(page, 58).findViewById(R.id.ayaBookmark).performClick();
        idle();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = choose.getListView();
        // Taking the first entry of the folder list opens the dialog that names a new folder.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = firstEditText(name.getWindow().getDecorView());
        // The name has three spaces between its words, but the saved name has one, so runs of
        // whitespace are collapsed before saving.
        field.setText("Morning   recital");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        BookmarkFolder folder = (BookmarkFolder) new QueryBookmark(page.requireContext()).listFoldersWithItems().get(0);
        // Index 0 is the only folder made in this test.
        assertEquals("Morning recital", folder.getName());
        assertEquals(reader.getString(R.string.msg_bookmark_added, "Morning recital"), ShadowToast.getTextOfLatestToast());
        assertEquals(58, (int) folder.getItem(0).getAya());
        assertEquals(36, (int) folder.getItem(0).getSura());
    }

    @Test
    public void sharingAnAyaWritesThePictureAndSendsIt() {
        ActivityQuran reader = open(1, 112, 1);
        row(page(reader), 1).findViewById(R.id.ayaShare).performClick();
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityImageShareDetail.class.getName(), share.getComponent().getClassName());
        assertEquals("(QS. Al-Ikhlas : 1)", share.getStringExtra("qs"));
        // The detail screen is built from the very intent the reader sent.
        ActivityImageShareDetail detail = Robolectric.buildActivity(ActivityImageShareDetail.class, share).setup().get();
        idle();
        detail.findViewById(R.id.fabShare).performClick();
        idle();
        // Sharing opens a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Exactly one non-empty picture is written to QuranShare under the app's storage path.
        File[] pictures = new File(App.getStoragePath(detail), "QuranShare").listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].length() > 0);
    }

    @Test
    public void autoScrollStartsSpeedsUpAndStops() {
        ActivityQuran reader = open(1, 2, 1);
        reader.findViewById(R.id.buttonAutoScroll).performClick();
        FragmentAlQuran page = page(reader);
        assertTrue(page.isAutoScrolling);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.autosSrollArea).getVisibility());
        // spausc reads as 10000 when unset; the plus button lowers it by 3000, which the test
        // takes as speeding up.
        float before = reader.getSharedPreferences("murattal_audio_by_sample", 0).getFloat("spausc", 10000);
        reader.findViewById(R.id.btnScrollPlus).performClick();
        assertEquals(before - 3000, reader.getSharedPreferences("murattal_audio_by_sample", 0).getFloat("spausc", 0), 0.1);
        reader.findViewById(R.id.btnScrollStop).performClick();
        assertFalse(page.isAutoScrolling);
        // Stop clears isAutoScrolling and hides the control area with GONE.
        assertEquals(View.GONE, reader.findViewById(R.id.autosSrollArea).getVisibility());
    }
}

package com.prirovio.alquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.PreferenceManager;

import com.prirovio.alquran.configs.MyConfigQuran;
import com.prirovio.alquran.data.MetaData;
import com.prirovio.alquran.tajweed.MyTajweed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void settingsSaveAndLoadBack() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertFalse(app.settings.confirmed);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("acceptPrivacy", true).commit();
        MyConfigQuran c = new MyConfigQuran();
        c.load(app);
        assertTrue(c.confirmed);
        c.theme = 1; c.fullScreen = true; c.keepScreenOn = false; c.fontSizeArabic = 40;
        c.fontSizeLatin = 20; c.fontSizeTranslation = 22; c.arabicFontType = 1; c.latinMode = 1;
        c.dataSource = 2; c.searchScope = 1; c.storageOption = 1; c.reciter = 1;
        c.tajweedGhunna = false; c.tajweedIdghamWithGhunna = false; c.tajweedIdghamWithoutGhunna = false;
        c.tajweedIdghamMimi = false; c.tajweedIqlab = false; c.tajweedIkhfa = false;
        c.tajweedIkhfaSyafawi = false; c.tajweedQalqalah = false;
        c.save(app);
        MyConfigQuran d = new MyConfigQuran();
        d.load(app);
        assertArrayEquals(new Object[]{1, true, false, 40, 20, 22, 1, 1, 2, 1, 1, 1, false, false, false, false, false, false, false, false},
                new Object[]{d.theme, d.fullScreen, d.keepScreenOn, d.fontSizeArabic, d.fontSizeLatin, d.fontSizeTranslation,
                        d.arabicFontType, d.latinMode, d.dataSource, d.searchScope, d.storageOption, d.reciter,
                        d.tajweedGhunna, d.tajweedIdghamWithGhunna, d.tajweedIdghamWithoutGhunna, d.tajweedIdghamMimi,
                        d.tajweedIqlab, d.tajweedIkhfa, d.tajweedIkhfaSyafawi, d.tajweedQalqalah});
        assertFalse(d.isLightTheme(app));
        // the settings page stores font sizes as strings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fontSizeArabic", "33").commit();
        d.load(app);
        assertEquals(33, d.fontSizeArabic);
    }

    @Test
    public void dataUnpacksAndLoads() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertFalse(App.isStorageReady(app));
        App.prepareStorage(app);
        Host.extractData();
        assertTrue(App.isStorageReady(app));
        assertTrue(app.getText(1, 1, 0).startsWith("بِسۡمِ "));
        assertEquals("Bismi Allahi alrrahmani alrraheemi", app.getText(1, 1, 1));
        assertTrue(app.getText(114, 6, 2).length() > 0);
        assertEquals("Al-Fatihah", App.getSuraName(app, 1));
    }

    @Test
    public void suraAndJuzMetadata() {
        MetaData m = App.instance.metaData;
        assertEquals(114, m.getSuraCount());
        assertEquals(286, m.getSura(2).ayaCount);
        assertEquals(30, m.getCount(2));
        MetaData.Mark juz2 = m.getMark(2, 2);
        assertEquals(2, juz2.sura);
        assertEquals(142, juz2.aya);
        assertEquals(2, m.getIndex(2, 2, 200));
        assertEquals(1, m.getIndex(2, 2, 141));
        assertEquals(30, m.getIndex(2, 114, 6));
        assertEquals(18, m.getIndex(1, 18, 5));
    }

    @Test
    public void tajweedColoursFollowTheSwitches() {
        App app = (App) RuntimeEnvironment.getApplication();
        // 2:10, idgham mimi at 13-18 and iqlab at 74-80
        String verse = "فِي قُلُوبِهِم مَّرَضٞ فَزَادَهُمُ ٱللَّهُ مَرَضٗاۖ وَلَهُمۡ عَذَابٌ أَلِيمُۢ بِمَا كَانُواْ يَكۡذِبُونَ";
        SpannableString all = MyTajweed.highlight(app, verse, true, true, true, true, true, true, true, true, true);
        assertEquals(App.getColorCompat(app, R.color.tajwidIqlab), colourAt(all, 76));
        assertEquals(App.getColorCompat(app, R.color.tajwidIdghamMimi), colourAt(all, 13));
        SpannableString dark = MyTajweed.highlight(app, verse, false, true, true, true, true, true, true, true, true);
        assertEquals(App.getColorCompat(app, R.color.tajwidIdghamMimiDark), colourAt(dark, 13));
        SpannableString noIqlab = MyTajweed.highlight(app, verse, true, true, true, true, true, true, true, false, true);
        assertEquals(0, noIqlab.getSpans(74, 80, ForegroundColorSpan.class).length);
    }

    static int colourAt(SpannableString s, int index) {
        ForegroundColorSpan[] spans = s.getSpans(index, index + 1, ForegroundColorSpan.class);
        return spans[spans.length - 1].getForegroundColor();
    }
}

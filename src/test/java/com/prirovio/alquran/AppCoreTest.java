/*
 * Checks that the bundled Quran data becomes readable only after storage is prepared and
 * extracted, then reads aya text, sura names and the sura and juz divisions from the loaded App.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirovio.alquran.data.MetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @Test
    public void dataUnpacksAndLoads() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A fresh application reports storage not ready; prepareStorage and then Host.extractData,
        // which also calls App.instance.prepare, must both run before it turns true.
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
        // Kind 2 has 30 entries and its second starts at 2:142, so 2:141 falls in entry 1, 2:200
        // in entry 2 and 114:6 in entry 30, while kind 1 maps 18:5 to 18.
        assertEquals(30, m.getCount(2));
        MetaData.Mark juz2 = m.getMark(2, 2);
        assertEquals(2, juz2.sura);
        assertEquals(142, juz2.aya);
        assertEquals(2, m.getIndex(2, 2, 200));
        assertEquals(1, m.getIndex(2, 2, 141));
        assertEquals(30, m.getIndex(2, 114, 6));
        assertEquals(18, m.getIndex(1, 18, 5));
    }
}
